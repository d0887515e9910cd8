/*
 * A callable reference that holds an optional receiver and caches the kotlin.reflect.a returned by
 * a(). c() fills the cache on its first call, and d() reads through the same cache.
 */
package kotlin.jvm.internal;

/**
 * 可调用对象的引用
 */
public abstract class c implements kotlin.reflect.a {
    /**
     * Transient, so Java serialization leaves it out and c() rebuilds it after deserialization.
     */
    private transient kotlin.reflect.a reflected;
    protected final Object receiver;

    public c() {
        this(null);
    }

    protected c(Object receiver) {
        this.receiver = receiver;
    }

    /**
     * Without Kotlin reflection the reference stands for itself.
     */
    protected kotlin.reflect.a a() {
        return this;
    }

    public Object b() {
        return receiver;
    }

    public kotlin.reflect.a c() {
        kotlin.reflect.a result = reflected;
        if (result == null) {
            result = a();
            reflected = result;
        }
        return result;
    }

    protected kotlin.reflect.a d() {
        return c();
    }

    public abstract Object e();

    public abstract String f();

    public abstract String g();
}
