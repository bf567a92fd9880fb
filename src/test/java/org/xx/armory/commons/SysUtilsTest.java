/*
 * Checks SysUtils text, path, hash, bit-mask and merge helpers. Flag and Bean are fixtures, and
 * Flag is also used by NameObjectBagTest.
 */
package org.xx.armory.commons;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class SysUtilsTest {

    enum Flag implements ValueEnum {
        /**
         * Each number is a distinct bit, so flags can be combined in one long mask.
         */
        A(1), B(2), C(4);

        private final int value;

        Flag(int value) {
            this.value = value;
        }

        @Override
        public int value() {
            return value;
        }
    }

    public static class Bean {
        private final String name;
        private final boolean open;

        Bean(String name, boolean open) {
            this.name = name;
            this.open = open;
        }

        public String getName() {
            return name;
        }

        public boolean isOpen() {
            return open;
        }
    }

    @Test
    public void textHelpers() throws Exception {
        // Placeholders take arguments in order, and {{}} yields a literal {}. The fourth
        // placeholder has no argument and becomes empty, which leaves the trailing space.
        assertEquals("1 + 2 = {} c:\\x ", SysUtils.format("{} + {} = {{}} {} {}", 1, 2, "c:\\x"));
        // A $ in an argument is kept as literal text.
        assertEquals("cost $1", SysUtils.format("cost {}", "$1"));
        assertEquals(Arrays.asList("a", "b"), SysUtils.split(" a, ,b,"));
        assertTrue(SysUtils.split(null).isEmpty());
        assertEquals("ab", SysUtils.concat("a", null, "b"));
        // Expected: the input is trimmed, ~ becomes the user home, an unset variable becomes
        // empty, and x/.. cancels out, giving y under the home directory.
        assertEquals(new File(System.getProperty("user.home"), "y").getCanonicalPath(),
                     SysUtils.expandPath(" ~/${ARMORY_UNSET_VARIABLE}x/../y "));

        final String hash = SysUtils.uniqueHash(new Object[] {"a", 1});
        // The hash is six characters from letters, digits and -, the same for equal input and
        // different here for different input.
        assertTrue(hash, hash.matches("[A-Za-z0-9-]{6}"));
        assertEquals(hash, SysUtils.uniqueHash(new Object[] {"a", 1}));
        assertNotEquals(hash, SysUtils.uniqueHash(new Object[] {"b", 1}));
    }

    @Test
    public void enumBitMasks() {
        // A is 1 and C is 4, so the mask is 1 | 4 = 5; clearing A leaves 4.
        final long mask = SysUtils.setEnum(0L, Flag.A, Flag.C);
        assertEquals(5L, mask);
        assertTrue(SysUtils.isEnumSet(mask, Flag.C));
        assertFalse(SysUtils.isEnumSet(mask, Flag.B));
        assertEquals(4L, SysUtils.unsetEnum(mask, Flag.A));
    }

    @Test
    public void mergeCollectionsAndBeans() {
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(SysUtils.merge(Arrays.asList(1, 2), Arrays.asList(2, 3)).toArray()));

        // The null bean is skipped and the later bean's properties overwrite the earlier ones,
        // giving one entry each for name and open.
        final Map<String, Object> merged = SysUtils.merge(new Bean("first", false), null, new Bean("second", true));
        assertEquals(2, merged.size());
        assertEquals("second", merged.get("name"));
        assertEquals(true, merged.get("open"));
    }
}
