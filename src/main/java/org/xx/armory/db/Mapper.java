package org.xx.armory.db;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Maps one row to one value. The static helpers have the same shape, so Mapper::toLong can be
 * passed where a Mapper<Long> is expected.
 */
@FunctionalInterface
public interface Mapper<T>
{
  /**
   * Parse a row to produce result.
   *
   * @param row  the row to parse.
   * @return the parsed result or <code>null</code>.
   */
  T execute(final DbRow row);

  /**
   * Predefined mapper function: reading first column.
   */
  static Object toObject(final DbRow row) {
    // The single-column helpers read index 0; column indexes here start at 0.
    return row.getObject(0);
  }

  /**
   * Predefined mapper function: reading first column as string.
   */
  static String toStr(final DbRow row) {
    return row.getString(0);
  }

  /**
   * Predefined mapper function: reading first column as long.
   */
  static Long toLong(final DbRow row) {
    return row.getLong(0);
  }

  /**
   * Predefined mapper function: reading first column as int.
   */
  static Integer toInt(final DbRow row) {
    return row.getInteger(0);
  }

  /**
   * Predefined mapper function: reading first column as double.
   */
  static Double toDouble(final DbRow row) {
    return row.getDouble(0);
  }

  /**
   * Predefined mapper function: reading first column as decimal.
   */
  static BigDecimal toDecimal(final DbRow row) {
    return row.getDecimal(0);
  }

  /**
   * Predefined mapper function: reading first column as date.
   */
  static Date toDate(final DbRow row) {
    return row.getDate(0);
  }

  /**
   * Predefined mapper function: reading first column as bool.
   */
  static Boolean toBool(final DbRow row) {
    return row.getBoolean(0);
  }

  /**
   * Predefined mapper function: reading first column as binary.
   */
  static byte[] toBinary(final DbRow row) {
    return row.getBinary(0);
  }

  /**
   * Predefined mapper function: reading all columns as object array.
   */
  static Object[] toObjects(final DbRow row) {
    // One slot per column in column order, row.length() long; a row with no columns gives an empty
    // array.
    Object[] ret = new Object[row.length()];
    for (int i = 0; i < ret.length; ++i)
      ret[i] = row.getObject(i);
    return ret;
  }
}
