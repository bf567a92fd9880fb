/*
 * Pins down the contracts of Validators: passing checks hand back the checked value, with notBlank
 * returning it trimmed. Null, blank and out-of-range arguments fail with IllegalArgumentException,
 * bad indexes with IndexOutOfBoundsException, and a false condition with IllegalStateException.
 */
package org.xx.armory.commons;

import java.math.BigDecimal;
import java.util.Date;
import java.util.regex.Pattern;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ValidatorsTest {

    @Test
    public void presenceChecks() {
        assertEquals("x", Validators.notNull("x", "v"));
        assertThrows(IllegalArgumentException.class, () -> Validators.notNull(null, "v"));

        assertEquals("ab", Validators.notBlank("  ab ", "v"));
        assertThrows(IllegalArgumentException.class, () -> Validators.notBlank(" \t", "v"));

        // Only the length is checked, so an array holding a single null passes.
        assertEquals(1, Validators.notEmpty(new String[] {null}, "v").length);
        assertThrows(IllegalArgumentException.class, () -> Validators.notEmpty(new int[0], "v"));
        assertThrows(IllegalArgumentException.class, () -> Validators.notEmpty((byte[]) null, "v"));
    }

    @Test
    public void rangeChecks() {
        // With no upper bound, only negative indexes fail.
        assertEquals(5, Validators.validIndex(5, "i"));
        assertThrows(IndexOutOfBoundsException.class, () -> Validators.validIndex(-1, "i"));
        // The upper bound is inclusive: 3 passes against 3 and 4 fails.
        assertEquals(3, Validators.validIndex(3, "i", 3));
        assertThrows(IndexOutOfBoundsException.class, () -> Validators.validIndex(4, "i", 3));

        assertEquals(1, Validators.greaterThan(1, "n", 0));
        assertThrows(IllegalArgumentException.class, () -> Validators.greaterThan(0L, "n", 0L));
        assertEquals(0, Validators.greaterThanOrEqual(0, "n", 0));
        assertThrows(IllegalArgumentException.class, () -> Validators.greaterThanOrEqual(-1L, "n", 0L));

        assertEquals(new BigDecimal("1.1"), Validators.greaterThan(new BigDecimal("1.1"), "n", BigDecimal.ONE));
        // 1.00 and 1.0 are equal in value, so comparison ignores scale: strictly greater fails
        // here and the next line passes.
        assertThrows(IllegalArgumentException.class,
                     () -> Validators.greaterThan(new BigDecimal("1.00"), "n", new BigDecimal("1.0")));
        Validators.greaterThanOrEqual(new BigDecimal("1.00"), "n", new BigDecimal("1.0"));
        assertThrows(IllegalArgumentException.class, () -> Validators.greaterThanOrEqual(null, "n", BigDecimal.ONE));
    }

    @Test
    public void dateStateAndPatternChecks() {
        // The numbers are milliseconds since the epoch, so later is one second after earlier.
        final Date earlier = new Date(1000L);
        final Date later = new Date(2000L);
        Validators.after(later, earlier, "a", "b");
        // after is strict, while afterOrEqual accepts equal dates.
        assertThrows(IllegalArgumentException.class, () -> Validators.after(later, later, "a", "b"));
        Validators.afterOrEqual(later, later, "a", "b");
        assertThrows(IllegalArgumentException.class, () -> Validators.afterOrEqual(earlier, later, "a", "b"));

        assertTrue(Validators.test(Pattern.compile("[a-z]+"), "abc"));
        // The whole text must match, so the trailing digit fails.
        assertFalse(Validators.test(Pattern.compile("[a-z]+"), "abc1"));

        Validators.satisfy(true, "ok");
        // A false condition is reported as a state error, not an argument error.
        assertThrows(IllegalStateException.class, () -> Validators.satisfy(false, "ok"));
    }
}
