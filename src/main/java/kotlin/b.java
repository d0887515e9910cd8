package kotlin;

/**
 * 空值异常，由 {@link kotlin.jvm.internal.i#a()} 抛出
 */
public class b extends NullPointerException {
    public b() {
    }
}
