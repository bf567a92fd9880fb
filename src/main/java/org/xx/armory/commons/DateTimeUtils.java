package org.xx.armory.commons;

import java.util.Calendar;

/**
 * Date and time helpers.
 */
public final class DateTimeUtils {

    private DateTimeUtils() {

        throw new UnsupportedOperationException();
    }

    /**
     * 按本地时区生成日期
     *
     * @param year   年
     * @param month  月，1 - 12
     * @param day    日
     * @param hour   时，0 - 23
     * @param minute 分，0 - 59
     * @param second 秒，0 - 59
     * @return 默认时区的日历，毫秒为0
     */
    public static Calendar createLocalDate(int year, int month, int day, int hour, int minute, int second) {

        final Calendar ret = Calendar.getInstance();
        ret.clear();
        ret.set(year, month - 1, day, hour, minute, second);
        return ret;
    }
}
