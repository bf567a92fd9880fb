/*
 * Exercises NameObjectBag's typed put and get methods and PropertiesSection. The first test
 * expects keys to be trimmed, values put as text to be parsed by the typed getters, and an empty
 * string to remove its key. The second expects unparsable text, or a number outside the target
 * range, to yield the given default rather than throw.
 */
package org.xx.armory.commons;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.Date;

import org.junit.Test;
import org.xx.armory.commons.SysUtilsTest.Flag;
import org.xx.armory.config.PropertiesSection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NameObjectBagTest {

    @Test
    public void valuesReadBack() {
        final NameObjectBag bag = new NameObjectBag();
        // createLocalDate clears all fields first, so milliseconds are zero.
        final Date date = DateTimeUtils.createLocalDate(2024, 2, 29, 13, 45, 10).getTime();

        bag.putString(" name ", "armory");
        bag.putInteger("int", -42);
        bag.putLong("long", 1L << 40);
        bag.putString("double", "2.5");
        // "Yes" and "off" are expected to read as booleans, so more spellings than true and false
        // are accepted.
        bag.putString("yes", "Yes");
        bag.putString("no", "off");
        bag.putDate("date", date);
        bag.putDecimal("decimal", new BigDecimal("12.340"));
        bag.putString("bytes", Base64.getEncoder().encodeToString(new byte[] {1, 2, 3}));
        bag.putValueEnum("flag", Flag.C);

        assertEquals("armory", bag.getString("name"));
        assertEquals(-42, bag.getInteger("int", 0));
        assertEquals(1L << 40, bag.getLong("long", 0L));
        assertEquals(2.5, bag.getDouble("double", 0.0), 0.0);
        assertTrue(bag.getBoolean("yes", false));
        assertFalse(bag.getBoolean("no", true));
        // A missing key yields the default passed in.
        assertTrue(bag.getBoolean("missing", true));
        assertEquals(date, bag.getDate("date", null));
        // BigDecimal.equals also compares scale, so this expects the trailing zero to survive.
        assertEquals(new BigDecimal("12.340"), bag.getDecimal("decimal", null));
        assertArrayEquals(new byte[] {1, 2, 3}, bag.getBytes("bytes", null));
        assertEquals(Flag.C, bag.getValueEnum(Flag.class, "flag", null));

        bag.putString("name", "");
        assertFalse(bag.containsKey("name"));
    }

    @Test
    public void malformedValuesFallBackToDefault() {
        final NameObjectBag bag = new NameObjectBag();
        bag.putString("bad", "not a value!");
        // 300 is outside the byte range of -128 to 127, so the default is expected.
        bag.putString("byte", "300");
        bag.putInteger("unknownFlag", 3);

        assertEquals(7, bag.getInteger("bad", 7));
        assertEquals((byte) 9, bag.getByte("byte", (byte) 9));
        assertEquals(BigDecimal.ONE, bag.getDecimal("bad", BigDecimal.ONE));
        assertNull(bag.getDate("bad", null));
        assertArrayEquals(new byte[] {9}, bag.getBytes("bad", new byte[] {9}));
        assertEquals(Flag.A, bag.getValueEnum(Flag.class, "bad", Flag.A));
        // Flag numbers are 1, 2 and 4; 3 matches none of them, so the default comes back.
        assertEquals(Flag.A, bag.getValueEnum(Flag.class, "unknownFlag", Flag.A));
    }

    @Test
    public void propertiesSection() {
        final PropertiesSection section = new PropertiesSection();
        section.setProperty("url", "jdbc:derby:memory:x");
        // A null value is expected to be dropped, leaving one property.
        section.setProperty("empty", null);

        assertEquals("jdbc:derby:memory:x", section.getProperty("url"));
        assertEquals(1, section.properties().size());
        assertEquals("jdbc:derby:memory:x", section.properties().getProperty("url"));
    }
}
