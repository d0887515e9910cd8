/*
 * Null and equality checks that throw exceptions whose stack traces are trimmed so they start at
 * the calling code, not inside this class. Each throwing path builds its exception, passes it
 * through the trimming helper with this class's name, and then throws it.
 */
package kotlin.jvm.internal;

import java.util.Arrays;

/**
 * 检查工具类
 */
public class i {
    private i() {
    }

    private static <T extends Throwable> T a(T ex) {
        return a(ex, i.class.getName());
    }

    /**
     * Finds the last frame whose class name matches and drops it and every frame above it. For
     * example, frames [i, i, Caller, Main] give lastIntrinsic 1 and keep [Caller, Main]. With no
     * match, startFrom is 0 and the whole trace is kept.
     */
    static <T extends Throwable> T a(T ex, String checksClassName) {
        StackTraceElement[] stackTrace = ex.getStackTrace();
        int size = stackTrace.length;
        int lastIntrinsic = -1;
        for (int i = 0; i < size; i++) {
            if (checksClassName.equals(stackTrace[i].getClassName())) {
                lastIntrinsic = i;
            }
        }

        int startFrom = lastIntrinsic + 1; // trim this class' stack trace elements as well
        ex.setStackTrace(Arrays.copyOfRange(stackTrace, startFrom, size));
        return ex;
    }

    public static void a() {
        throw a(new kotlin.KotlinNullPointerException());
    }

    public static void a(Object obj, String msg) {
        if (obj == null) {
            throw a(new IllegalStateException(msg + " must not be null"));
        }
    }

    public static boolean a(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static void b(Object parameter, String parameterName) {
        if (parameter == null) {
            // Index 0 is getStackTrace, 1 this method, 2 the method whose parameter is checked.
            StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
            String className = caller.getClassName();
            String methodName = caller.getMethodName();

            throw a(new IllegalArgumentException(
                    "Parameter specified as non-null is null: method " + className + "." + methodName +
                            ", parameter " + parameterName
            ));
        }
    }
}
