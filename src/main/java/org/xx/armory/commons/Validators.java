package org.xx.armory.commons;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validation facilities.
 *
 */
public final class Validators
{
  /**
   * Holds only static checks, so it is never instantiated.
   */
  private Validators() {
  }

  /**
   * Test the given value to ensure that it is not <code>null</code>.
   *
   * @param v        the value to validate.
   * @param argName  the attached argument name.
   * @param <T>      the value type.
   * @return the not <code>null</code> value.
   * @throws IllegalArgumentException if the given value is <code>null</code>.
   */
  public static <T> T notNull(T v, String argName) {
    // Every check returns its input on success so it can be used inline, e.g. this.x = notNull(x,
    // "x"). The name is trimmed in the message, and a null name gives a message without one.
    if (v == null) {
      if (argName != null)
        throw new IllegalArgumentException(String.format("argument \"%s\" cannot be null", argName.trim()));
      else
        throw new IllegalArgumentException("argument cannot be null");
    }
    return v;
  }

  /**
   * Test the given string to ensure that it is not an empty string.
   *
   * @param v        the string to validate.
   * @param argName  the attached argument name.
   * @return the not empty string.
   * @throws IllegalArgumentException if the given string is <code>null</code> or empty or composed only by white spaces.
   */
  @SuppressWarnings("UnusedReturnValue")
  public static String notBlank(String v, String argName) {
    // Null and blank get different messages so callers can tell "cannot be null" from "cannot be
    // blank".
    if (v == null) {
      if (argName != null)
        throw new IllegalArgumentException(String.format("argument \"%s\" cannot be null", argName.trim()));
      else
        throw new IllegalArgumentException("argument cannot be null");
    }
    // The trimmed string is what comes back, not the original: "  ab " returns "ab", so callers
    // that keep the result store the trimmed form.
    v = v.trim();
    if (v.isEmpty()) {
      if (argName != null)
        throw new IllegalArgumentException(String.format("argument \"%s\" cannot be blank", argName.trim()));
      else
        throw new IllegalArgumentException("argument cannot be blank");
    }
    return v;
  }

  /**
   * Test the given array to ensure that it is not an empty array.
   *
   * @param v        the array to validate.
   * @param argName  the attached argument name.
   * @param <E>      the array element type.
   * @return the not empty array.
   * @throws IllegalArgumentException if the given array is <code>null</code> or empty.
   */
  public static <E> E[] notEmpty(E[] v, String argName) {
    // Null is checked before length so an absent array reports "cannot be null" rather than
    // failing on v.length.
    if (v == null) {
      if (argName != null)
        throw new IllegalArgumentException(String.format("argument \"%s\" cannot be null", argName.trim()));
      else
        throw new IllegalArgumentException("argument cannot be null");
    }
    // Only the length is checked; an array holding only nulls, e.g. new String[]{null}, passes.
    if (v.length == 0) {
      if (argName != null)
        throw new IllegalArgumentException(String.format("argument \"%s\" cannot be empty", argName.trim()));
      else
        throw new IllegalArgumentException("argument cannot be empty");
    }
    return v;
  }

  /** Like {@link #notEmpty(Object[], String)} but accept a <code>char[]</code> as parameter. */
  public static char[] notEmpty(char[] v, String argName) {
    // Primitive arrays need their own overloads because E[] cannot bind to char[], byte[], int[]
    // or long[]; the rules are the same as for object arrays.
    if (v == null) {
      if (argName != null)
        throw new IllegalArgumentException(String.format("argument \"%s\" cannot be null", argName.trim()));
      else
        throw new IllegalArgumentException("argument cannot be null");
    }
    if (v.length == 0) {
      if (argName != null)
        throw new IllegalArgumentException(String.format("argument \"%s\" cannot be empty", argName.trim()));
      else
        throw new IllegalArgumentException("argument cannot be empty");
    }
    return v;
  }

  /** Like {@link #notEmpty(Object[], String)} but accept a <code>byte[]</code> as parameter. */
  public static byte[] notEmpty(byte[] v, String argName) {
    if (v == null) {
      if (argName != null)
        throw new IllegalArgumentException(String.format("argument \"%s\" cannot be null", argName.trim()));
      else
        throw new IllegalArgumentException("argument cannot be null");
    }
    if (v.length == 0) {
      if (argName != null)
        throw new IllegalArgumentException(String.format("argument \"%s\" cannot be empty", argName.trim()));
      else
        throw new IllegalArgumentException("argument cannot be empty");
    }
    return v;
  }

  /** Like {@link #notEmpty(Object[], String)} but accept a <code>int[]</code> as parameter. */
  public static int[] notEmpty(int[] v, String argName) {
    if (v == null) {
      if (argName != null)
        throw new IllegalArgumentException(String.format("argument \"%s\" cannot be null", argName.trim()));
      else
        throw new IllegalArgumentException("argument cannot be null");
    }
    if (v.length == 0) {
      if (argName != null)
        throw new IllegalArgumentException(String.format("argument \"%s\" cannot be empty", argName.trim()));
      else
        throw new IllegalArgumentException("argument cannot be empty");
    }
    return v;
  }

  /** Like {@link #notEmpty(Object[], String)} but accept a <code>long[]</code> as parameter. */
  public static long[] notEmpty(long[] v, String argName) {
    if (v == null) {
      if (argName != null)
        throw new IllegalArgumentException(String.format("argument \"%s\" cannot be null", argName.trim()));
      else
        throw new IllegalArgumentException("argument cannot be null");
    }
    if (v.length == 0) {
      if (argName != null)
        throw new IllegalArgumentException(String.format("argument \"%s\" cannot be empty", argName.trim()));
      else
        throw new IllegalArgumentException("argument cannot be empty");
    }
    return v;
  }

  /**
   * Test the given index value to ensure that it is within range <code>[0, Integer.MAX]</code>.
   *
   * @param index    the index value to test.
   * @param argName  the attached argument name.
   * @return the valid index value.
   * @throws IndexOutOfBoundsException if the given index value is not within range <code>[0, Integer.MAX]</code>.
   */
  @SuppressWarnings("UnusedReturnValue")
  public static int validIndex(int index, String argName) {
    // Only the lower bound is checked, so any non-negative int up to Integer.MAX_VALUE passes.
    if (index < 0) {
      if (argName == null)
        throw new ArrayIndexOutOfBoundsException(String.format("invalid index : %s", index));
      else
        throw new ArrayIndexOutOfBoundsException(String.format("invalid index value of \"%s\": %s",
                                                               argName, index));
    }
    return index;
  }

  /**
   * Test the given index value to ensure that it is within range <code>[0, upper]</code>.
   *
   * @param index    the index value to test.
   * @param argName  the attached argument name.
   * @param upper    the upper limit of the range, inclusive.
   * @return the valid index value.
   * @throws IndexOutOfBoundsException if the given index value is not within range <code>[0, upper]</code>.
   */
  @SuppressWarnings("UnusedReturnValue")
  public static int validIndex(int index, String argName, int upper) {
    // Both bounds are inclusive: with upper 3, indexes 0 to 3 pass and 4 fails. A negative upper
    // rejects every index.
    if (index < 0 || index > upper) {
      if (argName == null)
        throw new ArrayIndexOutOfBoundsException(String.format("invalid index : %s, upper is %d", index, upper));
      else
        throw new ArrayIndexOutOfBoundsException(String.format("invalid index value of \"%s\": %s, upper is %d",
                                                               argName, index, upper));
    }
    return index;
  }

  /**
   * Test the given integer value to ensure that it is greater than a limit.
   *
   * @param v      the integer value to test.
   * @param name   the attached argument name.
   * @param limit  the limit value.
   * @return the valid integer value.
   * @throws IllegalArgumentException if the given value is less than or equal to the limit.
   */
  public static int greaterThan(int v, String name, int limit) {
    // Strict: a value equal to the limit fails, so greaterThan(0, "n", 0) throws while
    // greaterThan(1, "n", 0) returns 1.
    if (v <= limit) {
      if (name != null)
        throw new IllegalArgumentException(String.format("invalid value of \"%s\": %d, should > %d",
                                                         name, v, limit));
      else
        throw new IllegalArgumentException(String.format("invalid value: %d, should > %d",
                                                         v, limit));
    }
    return v;
  }

  /** Like {@link #greaterThan(int, String, int)} but accept a <code>long</code> input. */
  public static long greaterThan(long v, String name, long limit) {
    // Same strict rule for long; a limit of Long.MAX_VALUE rejects every value.
    if (v <= limit) {
      if (name != null)
        throw new IllegalArgumentException(String.format("invalid value of \"%s\": %d, should > %d",
                                                         name, v, limit));
      else
        throw new IllegalArgumentException(String.format("invalid value: %d, should > %d",
                                                         v, limit));
    }
    return v;
  }

  /** Like {@link #greaterThan(int, String, int)} but accept a <code>int</code> input, with <code>>=</code> semantics. */
  public static int greaterThanOrEqual(int v, String name, int limit) {
    // Non-strict: a value equal to the limit passes, so greaterThanOrEqual(0, "n", 0) returns 0.
    if (v < limit) {
      if (name != null)
        throw new IllegalArgumentException(String.format("invalid value of \"%s\": %d, should >= %d",
                                                         name, v, limit));
      else
        throw new IllegalArgumentException(String.format("invalid value: %d, should >= %d",
                                                         v, limit));
    }
    return v;
  }

  /** Like {@link #greaterThan(int, String, int)} but accept a <code>long</code> input, with <code>>=</code> semantics. */
  public static long greaterThanOrEqual(long v, String name, long limit) {
    if (v < limit) {
      if (name != null)
        throw new IllegalArgumentException(String.format("invalid value of \"%s\": %d, should >= %d",
                                                         name, v, limit));
      else
        throw new IllegalArgumentException(String.format("invalid value: %d, should >= %d",
                                                         v, limit));
    }
    return v;
  }

  /**
   * Test the given object value to ensure that it is greater than a limit.
   *
   * @param v      the object value to test.
   * @param name   the attached argument name.
   * @param limit  the limit value.
   * @param <T>    the object type.
   * @return the valid object value.
   * @throws IllegalArgumentException if the given value is less than or equal to the limit,
   *                                  or if the value is <code>null</code>.
   */
  public static <T extends Comparable<T>> T greaterThan(T v, String name, T limit) {
    // v is null-checked first so a null value raises IllegalArgumentException; limit is handed to
    // compareTo without a check.
    notNull(v, name);
    // Order comes from compareTo, not equals: BigDecimal 1.00 and 1.0 compare equal, so
    // greaterThan(1.00, "n", 1.0) fails.
    if (v.compareTo(limit) <= 0) {
      if (name != null)
        throw new IllegalArgumentException(String.format("invalid value of \"%s\": %s, should > %s",
                                                         name, v, limit));
      else
        throw new IllegalArgumentException(String.format("invalid value: %s, should > %s",
                                                         v, limit));
    }
    return v;
  }

  /** Like {@link #greaterThan(Comparable, String, Comparable)} but with <code>>=</code> semantics. */
  public static <T extends Comparable<T>> T greaterThanOrEqual(T v, String name, T limit) {
    notNull(v, name);
    // Passes when compareTo returns zero or more, so equal values are accepted.
    if (v.compareTo(limit) < 0) {
      if (name != null)
        throw new IllegalArgumentException(String.format("invalid value of \"%s\": %s, should > %s",
                                                         name, v, limit));
      else
        throw new IllegalArgumentException(String.format("invalid value: %s, should > %s",
                                                         v, limit));
    }
    return v;
  }

  /**
   * Test if the first date is after the second date(strict).
   *
   * @param d1        the first date to test.
   * @param d2        the second date to test.
   * @param d1ArgName the first date attached argument name.
   * @param d2ArgName the second date attached argument name.
   * @throws IllegalArgumentException if the first date is equals or before the second date,
   *                                  or if any of the values are <code>null</code>.
   */
  public static void after(Date d1, Date d2, String d1ArgName, String d2ArgName) {
    // Both dates are null-checked before getTime is read, each reported under its own argument
    // name.
    notNull(d1, d1ArgName);
    notNull(d2, d2ArgName);

    // Dates are compared as epoch milliseconds, so two dates in the same millisecond count as
    // equal and fail this strict check.
    long ts1 = d1.getTime();
    long ts2 = d2.getTime();
    if (ts1 <= ts2)
      throw new IllegalArgumentException(String.format("invalid value of \"%s\": %s and \"%s\": %s, first should after second",
                                                       d1ArgName, d1, d2ArgName, d2));
  }

  /**
   * Test if the first date is after or equal the second date(non-strict).
   *
   * @param d1        the first date to test.
   * @param d2        the second date to test.
   * @param d1ArgName the first date attached argument name.
   * @param d2ArgName the second date attached argument name.
   * @throws IllegalArgumentException if the first date is before the second date,
   *                                  or if any of the values are <code>null</code>.
   */
  public static void afterOrEqual(Date d1, Date d2, String d1ArgName, String d2ArgName) {
    notNull(d1, d1ArgName);
    notNull(d2, d2ArgName);

    long ts1 = d1.getTime();
    long ts2 = d2.getTime();
    // Equal millisecond values pass here, unlike in after.
    if (ts1 < ts2)
      throw new IllegalArgumentException(String.format("invalid value of \"%s\": %s and \"%s\": %s, first should after or equal second",
                                                       d1ArgName, d1, d2ArgName, d2));
  }

  /**
   * Try to match a pattern to a char sequence(exact match).
   *
   * @param pattern  the pattern used for test.
   * @param value    the char sequence value to test.
   * @return <code>true</code> is successful, otherwise <code>false</code>.
   * @throws IllegalArgumentException if the given pattern is <code>null</code>.
   */
  public static boolean test(final Pattern pattern, CharSequence value) {
    notNull(pattern, "pattern");
    // A null value is tested as the empty string, so a pattern that matches "" accepts null.
    if (value == null) value = "";

    Matcher m = pattern.matcher(value);
    return m.matches() && m.start() == 0 && m.end() == value.length(); // enforce exact matching
  }

  /**
   * Test a state.
   *
   * @param state       the state of something.
   * @param description the description of the expected state, may be <code>null</code>.
   * @throws IllegalStateException if the state is <code>false</code>.
   */
  public static void satisfy(boolean state, String description) {
    // Raises IllegalStateException rather than IllegalArgumentException, since this checks a
    // condition rather than one argument; description may be null.
    if (!state) {
      if (description == null)
        throw new IllegalStateException("condition not satisfied");
      else
        throw new IllegalStateException("condition \"" + description + "\" not satisfied");
    }
  }
}
