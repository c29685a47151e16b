/*
 * Unit tests for three helpers: a last-in-first-out pool with a capacity, an array helper that
 * keeps the element type and bounds-checks an end index, and a helper that rethrows a checked
 * Failure unwrapped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.exceptions.SneakyThrower;
import arrays.ArrayUtils;
import handling.Failure;
import pool.SimplePool;

import org.junit.Test;

public class LibraryTest {
    @Test
    public void simplePoolIsLastInFirstOut() {
        SimplePool<String> pool = new SimplePool<>(2);
        String a = new String("a");
        String b = new String("b");
        assertTrue(pool.release(a));
        assertTrue(pool.release(b));
        // With capacity 2 a third release returns false. Releasing b again while it is pooled
        // throws. Acquire then gives b before a, and null once empty.
        assertFalse(pool.release(new String("c")));
        assertThrows(IllegalStateException.class, () -> pool.release(b));
        assertSame(b, pool.acquire());
        assertSame(a, pool.acquire());
        assertNull(pool.acquire());
    }

    @Test
    public void arrayUtilsKeepTheElementTypeAndCheckOnlyPastSize() {
        Object[] nulls = ArrayUtils.arrayOfNulls(new String[] {"x"}, 3);
        assertEquals(String[].class, nulls.getClass());
        assertEquals(3, nulls.length);
        // An end index equal to the size passes, and only one past it, 4 against 3, throws.
        ArrayUtils.checkToIndex(3, 3);
        assertThrows(IndexOutOfBoundsException.class, () -> ArrayUtils.checkToIndex(4, 3));
    }

    @Test
    public void sneakyThrowerRethrowsTheCheckedFailureUnwrapped() {
        Failure failure = new Failure();
        // The context may be null here, and the caught object must be the very same Failure.
        assertSame(failure, assertThrows(Failure.class, () -> new SneakyThrower().throwUnchecked(failure, null)));
    }
}
