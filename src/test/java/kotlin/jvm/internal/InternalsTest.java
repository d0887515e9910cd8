/*
 * Exercises the static helpers of i and two subclasses of l through the results the asserts
 * expect. The first test expects each failing check to throw a given exception type and message,
 * with a stack trace whose top frame is the caller rather than the helper. The second builds
 * references with a fixed owner type and a chosen name and bound value, then compares them for
 * equality, hash code and text.
 */
package kotlin.jvm.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class InternalsTest {

    /** A property reference as compiled code writes one: owner, name and signature. */
    static class NameRef extends l {
        /**
         * The name feeds both f() and g(), while bound is only returned from b().
         */
        private final String name;
        private final Object bound;

        NameRef(String name, Object bound) {
            this.name = name;
            this.bound = bound;
        }

        @Override public Object e() { return String.class; }
        @Override public String f() { return name; }
        /**
         * For name "size" this gives "getsize()I".
         */
        @Override public String g() { return "get" + name + "()I"; }
        @Override public Object b() { return bound; }
    }

    /** A reference whose reflected callable is another one. */
    static class Reflected extends l {
        private final kotlin.reflect.a target;

        Reflected(kotlin.reflect.a target) {
            this.target = target;
        }

        @Override protected kotlin.reflect.a a() { return target; }
        @Override public Object e() { return Integer.class; }
        @Override public String f() { return "value"; }
        @Override public String g() { return "getValue()I"; }
    }

    /**
     * A separate method, so the expected message names InternalsTest.callCheck with parameter
     * "arg" and the top frame is callCheck.
     */
    private static void callCheck(Object obj) {
        i.b(obj, "arg");
    }

    @Test
    public void checksThrowWithTrimmedTraces() {
        try {
            i.a();
            fail();
        } catch (kotlin.KotlinNullPointerException e) {
            // The top frame is expected to be this test class, so the frames of the helper that
            // threw are not in the trace.
            assertEquals(InternalsTest.class.getName(), e.getStackTrace()[0].getClassName());
        }
        try {
            i.a((Object) null, "value");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("value must not be null", e.getMessage());
            assertEquals("checksThrowWithTrimmedTraces", e.getStackTrace()[0].getMethodName());
        }
        i.a((Object) "x", "value");
        try {
            callCheck(null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Parameter specified as non-null is null: method " + InternalsTest.class.getName()
                    + ".callCheck, parameter arg", e.getMessage());
            assertEquals("callCheck", e.getStackTrace()[0].getMethodName());
        }
        callCheck(1);
        // The four calls cover null and non-null on each side.
        assertTrue(i.a((Object) null, (Object) null));
        assertFalse(i.a((Object) null, (Object) "a"));
        assertFalse(i.a((Object) "a", (Object) null));
        assertTrue(i.a((Object) "a", (Object) "a"));
    }

    @Test
    public void propertyReferences() {
        NameRef a = new NameRef("size", null);
        assertEquals(new NameRef("size", null), a);
        assertEquals(a.hashCode(), new NameRef("size", "receiver").hashCode());
        assertNotEquals(new NameRef("size", "receiver"), a);
        assertNotEquals(new NameRef("length", null), a);
        assertNotEquals("size", a);
        assertEquals("property size (Kotlin reflection is not available)", a.toString());
        kotlin.reflect.e plain = new kotlin.reflect.e() {
            @Override public String toString() { return "val size"; }
        };
        Reflected reflected = new Reflected(plain);
        // Reflected equals the object it wraps but not a NameRef with the same shape.
        assertTrue(reflected.equals(plain));
        assertFalse(reflected.equals(a));
        assertEquals("val size", reflected.toString());
    }
}
