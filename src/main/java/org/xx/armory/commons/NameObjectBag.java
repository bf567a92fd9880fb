package org.xx.armory.commons;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 名值对存储结构，相当于<code>Map&lt;String, String&gt;的封装</code>
 */
@NotThreadSafe("对数据的存取访问需要同步")
public class NameObjectBag implements Iterable<String> {

    /**
     * Entries written through putString have trimmed keys and non-empty values. The copying
     * constructor takes the given map as it is.
     */
    private final Map<String, String> data;

    public NameObjectBag() {
        this.data = new HashMap<>();
    }

    public NameObjectBag(final Map<String, String> map) {
        // The map is copied, so later changes to the caller's map do not reach this bag. A null
        // map gives an empty bag.
        this.data = map != null ? new HashMap<>(map) : new HashMap<>();
    }

    /**
     * 返回数据集大小
     *
     * @return 数据集大小
     */
    public final int size() {

        return this.data.size();
    }

    /**
     * 判断数据集是否为空
     *
     * @return true或者false
     */
    public final boolean isEmpty() {

        return this.data.isEmpty();
    }

    /**
     * 判断是否包含某个名称为key的项
     *
     * @param key key
     * @return true或者false
     */
    public final boolean containsKey(String key) {

        // Keys are trimmed, so " a" and "a" address the same entry.
        key = Validators.notBlank(key, "key").trim();
        return this.data.containsKey(key);
    }

    /**
     * 添加数据集
     *
     * @param m 待添加数据集
     */
    public final void addAll(Map<? extends String, ? extends String> m) {

        Validators.notNull(m, "m");
        // Each entry goes through putString, so keys are trimmed and null or empty values remove
        // the key. Entries applied before a blank key is rejected stay in the bag.
        m.forEach(this::putString);
    }

    /**
     * 清空数据集
     */
    public final void clear() {

        this.data.clear();
    }

    /**
     * 移除名称为key的项
     *
     * @param key key
     * @return 被移除的值（去除首尾空白），如果之前不存在该键则返回空字符串
     */
    public final String remove(String key) {

        key = Validators.notBlank(key, "key").trim();
        return StringUtils.trimToEmpty(this.data.remove(key));
    }

    /**
     * 获取名称为key的string项
     *
     * @param key key
     * @return 获取名称为key的string项
     */
    public final String getString(String key) {

        key = Validators.notBlank(key, "key").trim();
        return this.data.getOrDefault(key, "");
    }

    /**
     * 设置名称为key的string项，值为{@code null}或空字符串时移除该项
     *
     * @param key    key
     * @param value  string项的值
     * @return 给定的值
     */
    public final String putString(String key, String value) {

        key = Validators.notBlank(key, "key").trim();

        // Removing on empty means a present key written here always carries text. getString
        // therefore returns "" for both a missing key and an empty write. Whitespace-only values
        // are stored as given.
        if(value == null || value.isEmpty())
            this.data.remove(key);
        else
            this.data.put(key, value);

        return value;
    }

    /**
     * 获取名称为key的string项
     *
     * @param key key
     * @param defaultValue 如果没有找到对应名称的项返回这个值
     * @return 获取名称为key的string项
     */
    public final String getString(String key, String defaultValue) {

        key = Validators.notBlank(key, "key").trim();
        return this.data.getOrDefault(key, defaultValue);
    }

    /**
     * 获取名称为key的byte项
     *
     * @param key           key
     * @param defaultValue  默认值
     * @return 名称为key的byte项
     */
    public final byte getByte(String key, byte defaultValue) {

        // NumberUtils returns defaultValue for empty or unparsable text and for out-of-range
        // numbers. For example, "300" gives defaultValue here.
        return NumberUtils.toByte(getString(key).trim(), defaultValue);
    }

    /**
     * 获取名称为key的short项
     *
     * @param key           key
     * @param defaultValue  默认值
     * @return 名称为key的short项
     */
    public final short getShort(String key, short defaultValue) {

        return NumberUtils.toShort(getString(key).trim(), defaultValue);
    }

    /**
     * 获取名称为key的int项
     *
     * @param key           key
     * @param defaultValue  默认值
     * @return 名称为key的int项
     */
    public final int getInteger(String key, int defaultValue) {

        return NumberUtils.toInt(getString(key).trim(), defaultValue);
    }

    /**
     * 获取名称为key的long项
     *
     * @param key           key
     * @param defaultValue  默认值
     * @return 名称为key的long项
     */
    public final long getLong(String key, long defaultValue) {

        return NumberUtils.toLong(getString(key).trim(), defaultValue);
    }

    /**
     * 获取名称为key的double项
     *
     * @param key           key
     * @param defaultValue  默认值
     * @return 名称为key的double项
     */
    public final double getDouble(String key, double defaultValue) {

        return NumberUtils.toDouble(getString(key).trim(), defaultValue);
    }

    /**
     * 获取名称为key的boolean项
     *
     * @param key           key
     * @param defaultValue  没有该项时返回的默认值
     * @return 名称为key的boolean项
     */
    public final boolean getBoolean(String key, boolean defaultValue) {

        // Lowercased so "TRUE", "Yes" and "ON" match. Any other non-empty value reads as false,
        // not as defaultValue.
        final String value = getString(key).trim().toLowerCase();
        if(value.isEmpty())
            return defaultValue;

        return "yes".equals(value) || "true".equals(value) || "on".equals(value) || "1".equals(value);
    }

    /**
     * 获取名称为key的decimal(BigDecimal)项
     *
     * @param key           key
     * @param defaultValue  默认值
     * @return 名称为key的decimal项
     */
    public final BigDecimal getDecimal(String key, BigDecimal defaultValue) {

        final String s = getString(key).trim();
        if(s.isEmpty())
            return defaultValue;

        try {

            return new BigDecimal(s);
        } catch(final NumberFormatException ex) {

            return defaultValue;
        }
    }

    /**
     * 获取名称为key的date(Date)项
     *
     * @param key          key
     * @param defaultValue 默认值
     * @return 名称为key的date项
     */
    public final Date getDate(String key, Date defaultValue) {

        final String s = getString(key);
        if(s.isEmpty())
            return defaultValue;

        try {

            // The first pattern has no offset and is read in the default time zone. The second
            // matches what putDate writes.
            return DateUtils.parseDate(s, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss Z");
        } catch(final ParseException ex) {

            return defaultValue;
        }
    }

    /**
     * 获取名称为key的bytes(byte[])项，值以Base64形式存储
     *
     * @param key          key
     * @param defaultValue 默认值
     * @return 名称为key的bytes项
     */
    public final byte[] getBytes(String key, byte[] defaultValue) {

        final String s = getString(key).trim();
        if(s.isEmpty())
            return defaultValue;

        try {

            // Uses the basic Base64 alphabet. Malformed text falls back to defaultValue.
            return Base64.getDecoder().decode(s);
        } catch(final IllegalArgumentException ex) {

            return defaultValue;
        }
    }

    /**
     * 获取名称为key的数字型枚举项
     *
     * @param clazz        枚举类型，枚举类型需要实现{@link ValueEnum}接口
     * @param key          key
     * @param defaultValue 默认值
     * @return 名称为key的数字型枚举项
     */
    public final <T extends Enum<T> & ValueEnum> T getValueEnum(final Class<T> clazz, final String key, T defaultValue) {

        final String s = getString(key);
        if(s.isEmpty())
            return defaultValue;

        try {

            final T ret = Converter.toValueEnum(clazz, Integer.parseInt(s));
            // A null result from Converter.toValueEnum also yields defaultValue.
            return ret != null ? ret : defaultValue;
        } catch(final NumberFormatException ex) {

            return defaultValue;
        }
    }

    /**
     * 设置名称为key的整型项
     *
     * @param key key
     * @param v   int项的值
     * @return 写入的字符串值
     */
    public final String putInteger(String key, int v) {

        return this.putString(key, String.valueOf(v));
    }

    /**
     * 设置名称为key的长整型项
     *
     * @param key key
     * @param v   long项的值
     * @return 写入的字符串值
     */
    public final String putLong(String key, long v) {

        return this.putString(key, String.valueOf(v));
    }

    /**
     * 设置名称为key的数字型枚举项
     *
     * @param key 名称key
     * @param v   值
     * @return 写入的字符串值，如果值为{@code null}则不做修改并返回空字符串
     */
    public final <T extends Enum<T> & ValueEnum> String putValueEnum(final String key, final T v) {

        // A null value leaves any existing entry untouched, unlike putString(key, null), which
        // removes it.
        if(v != null)
            return this.putInteger(key, v.value());
        else
            return "";
    }

    /**
     * 设置名称为key的日期型项
     *
     * @param key key
     * @param d   Date项的值
     * @return 写入的字符串值，如果值为{@code null}则不做修改并返回空字符串
     */
    public final String putDate(String key, Date d) {

        if(d != null)
            return this.putString(key, DateFormatUtils.format(d, "yyyy-MM-dd HH:mm:ss Z"));
        else
            return "";
    }

    /**
     * 设置名称为key的定点数项
     *
     * @param key key
     * @param d   定点数项的值
     * @return 写入的字符串值，如果值为{@code null}则不做修改并返回空字符串
     */
    public final String putDecimal(String key, BigDecimal d) {

        if(d != null)
            return this.putString(key, d.toPlainString());
        else
            return "";
    }

    /**
     * 返回当前名值对结构的不可修改映射
     *
     * @return 当前名值对结构的不可修改映射
     */
    public final Map<String, String> map() {

        // This is a read-only view, not a copy, so later writes to this bag show through.
        return Collections.unmodifiableMap(this.data);
    }

    /**
     * 对该名值对结构中所有的key的迭代
     * 
     * @return 迭代器
     */
    @Override
    public Iterator<String> iterator() {

        // Iterates the live key set. Removing through the iterator removes entries, while other
        // changes during iteration fail under HashMap's fail-fast rule.
        return this.data.keySet().iterator();
    }
}
