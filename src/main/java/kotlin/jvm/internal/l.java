/*
 * Gives subclasses value-based equals, hashCode and toString, built from four inherited accessors.
 * When compared with other kotlin.reflect.e objects, it defers to the object returned by c().
 */
package kotlin.jvm.internal;

/**
 * 父类
 */
public abstract class l extends c implements kotlin.reflect.e {
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof l) {
            l that = (l) obj;
            return e().equals(that.e()) &&
                    f().equals(that.f()) &&
                    g().equals(that.g()) &&
                    i.a(b(), that.b());
        }
        // Any other kotlin.reflect.e is compared by calling its equals with c() as the argument.
        if (obj instanceof kotlin.reflect.e) {
            return obj.equals(c());
        }
        return false;
    }

    protected final kotlin.reflect.e h() {
        return ((kotlin.reflect.e) super.d());
    }

    @Override
    public int hashCode() {
        // b() is left out of the hash; objects that are equal still hash alike, because equals
        // also requires e, f and g to match.
        return ((e().hashCode() * 31) + f().hashCode()) * 31 + g().hashCode();
    }

    @Override
    public String toString() {
        kotlin.reflect.a reflected = c();
        if (reflected != this) {
            return reflected.toString();
        }
        return "property " + f() + " (Kotlin reflection is not available)";
    }
}
