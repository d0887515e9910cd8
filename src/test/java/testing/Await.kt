package testing

import org.junit.Assert.assertTrue

/** Waits up to ten seconds for what another thread does, then asserts it. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    assertTrue(condition())
}
