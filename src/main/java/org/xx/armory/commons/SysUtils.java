/*
 * Provides static helpers for strings, streams, collections, files, reflection, exceptions and
 * enum bit masks, plus functional interfaces whose methods may throw checked exceptions. Most
 * helpers turn null or blank input into an empty result rather than failing, while a few check
 * arguments through Validators and throw instead. Regex replacement is centralised in
 * replaceByRegex, which format and expandPath feed with their own patterns and per-match
 * producers. No state is shared between calls apart from the precompiled patterns and constants.
 */
package org.xx.armory.commons;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class SysUtils {


    /**
     * Matches a literal comma, so split never treats its input as a regex.
     */
    private static final Pattern SPLIT_PATTERN = Pattern.compile(",", Pattern.LITERAL);

    /**
     * Covers '/', '*', '%', '=', '+' and '-' (the trailing '-' is literal); uniqueHash turns each
     * of these into '-'.
     */
    private static final Pattern HASH_NORM_FILTER = Pattern.compile("[/*%=+-]");

    private static final String CLASS_PATH_PREFIX = "classpath://";

    /**
     * Matches "${NAME}", with group 1 holding the name; because of CASE_INSENSITIVE the name may
     * also hold uppercase letters, e.g. "${JAVA_HOME}".
     */
    private static final Pattern ENV_VARIABLE_NAME = Pattern.compile("\\$\\{([a-z0-9_.-]+)}", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Matches "{}" only when it does not follow another "{", so "{{}" is not treated as a
     * placeholder.
     */
    private static final Pattern STRING_FORMAT_PLACEHOLDER = Pattern.compile("(?<!\\{)\\{}", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);



    private SysUtils() {

        // Throws even when the constructor is reached through reflection, so no instance can
        // exist.
        throw new UnsupportedOperationException();
    }

    /**
     * 连接字符串
     *
     * @param first  第一个字符串
     * @param others 其余字符串
     * @return 拼接后的字符串
     */
    public static String concat(String first, String ...others) {

        // With a null varargs array, the result is first, or "" when first is also null.
        if(others == null)
            return first != null ? first : "";

        // Adds up the lengths first so the builder is sized exactly; null parts count as zero and
        // are skipped when appending.
        int l = first != null ? first.length() : 0;
        for(String s : others) {

            l += s != null ? s.length() : 0;
        }

        final StringBuilder sb = new StringBuilder(l);
        if(first != null)
            sb.append(first);

        for(final String s : others) {

            if(s != null)
                sb.append(s);
        }

        return sb.toString();
    }

    /**
     * 将字符串拆分为字符串集，当字符串基本为空时返回空字符串集
     *
     * @param s 待拆分字符串
     * @return 字符串集
     */
    public static Collection<String> split(String s) {

        if(s == null)
            return Collections.emptyList();

        // Literal split on ',', so "a, ,b," gives "a", " ", "b"; trimming and the empty check
        // below reduce that to [a, b].
        final String [] ss = SPLIT_PATTERN.split(s);
        final ArrayList<String> ret = new ArrayList<>(ss.length);
        for(final String term : ss) {

            final String term1 = term.trim();
            if(!term1.isEmpty())
                ret.add(term1);
        }

        return ret;
    }

    /**
     * 安静的关闭实现了{@link AutoCloseable}接口的对象，传入 {@code null} 时不做任何操作
     *
     * @param closable {@link AutoCloseable}对象实例
     */
    public static void closeQuietly(AutoCloseable closable) {

        if(closable == null)
            return;

        try {

            // Any exception from close is printed and swallowed, never rethrown.
            closable.close();
        } catch(final Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * 安静的关闭SQL Connection
     *
     * @param connection SQL Connection
     */
    public static void closeQuietly(Connection connection) {

        if(connection == null)
            return;

        try {

            // Connection, Statement and ResultSet are AutoCloseable too, but overload resolution
            // picks these more specific overloads, which catch only SQLException, so runtime
            // exceptions still propagate.
            connection.close();
        } catch(final SQLException ex) {

            ex.printStackTrace();
        }
    }

    /**
     * 安静的关闭SQL Statement
     *
     * @param statement SQL Statement
     */
    public static void closeQuietly(Statement statement) {

        if(statement == null)
            return;

        try {

            statement.close();
        } catch(final SQLException ex) {

            ex.printStackTrace();
        }
    }

    /**
     * 安静的关闭SQL ResultSet
     *
     * @param rs SQL ResultSet
     */
    public static void closeQuietly(ResultSet rs) {

        if(rs == null)
            return;

        try {

            rs.close();
        } catch(final SQLException ex) {

            ex.printStackTrace();
        }
    }

    /**
     * {@link InputStream}的二进制数据读取操作
     *
     * @param stream  输入流
     * @param maxSize 最大长度，未使用
     * @return 读取的二进制数据
     * @throws IOException     当发生读取错误时抛出该异常
     */
    public static byte[] read(InputStream stream, long maxSize) throws IOException {

        if (stream == null)
            return new byte[0];

        // Copies the stream in 1024-byte chunks until read returns -1; the input stream is left
        // open for the caller to close.
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        final int BUFFER_SIZE = 1024;
        final byte[] buffer = new byte[BUFFER_SIZE];

        try {

            for (int rl = stream.read(buffer); rl != -1; rl = stream.read(buffer)) {

                outputStream.write(buffer, 0, rl);
            }
        } finally {

            try {

                // Closing a ByteArrayOutputStream has no effect, so toByteArray below still
                // returns every byte written.
                outputStream.close();
            } catch (final IOException ex) {

                ex.printStackTrace();
            }
        }

        return outputStream.toByteArray();
    }

    /**
     * {@link InputStream}的二进制数据读取操作
     *
     * @param stream 输入流
     * @return 读取的二进制数据
     * @throws IOException     当发生读取错误时抛出该异常
     */
    public static byte[] read(InputStream stream) throws IOException {

        return read(stream, -1);
    }

    public static String readString(InputStream stream) throws IOException {

        // Goes through the charset-name overload, so the name is validated and resolved with
        // Charset.forName.
        return readString(stream, "UTF-8");
    }

    public static String readString(InputStream stream, Charset charset) throws IOException {

        if(stream == null)
            return "";

        final int BUFFER_SIZE = 1024;
        final char [] buffer = new char[BUFFER_SIZE];

        final StringBuilder sb = new StringBuilder();

        // The reader wraps the caller's stream but is not closed here, so the stream stays open
        // and owned by the caller.
        final Reader r = new BufferedReader(new InputStreamReader(stream, charset));
        for(int rl = r.read(buffer); rl != -1; rl = r.read(buffer))
            sb.append(buffer, 0, rl);

        return sb.toString();
    }

    public static String readString(InputStream stream, String charsetName) throws IOException {

        charsetName = Validators.notBlank(charsetName, "charsetName").trim();
        return readString(stream, Charset.forName(charsetName));
    }

    public static String readString(Reader r) throws IOException {

        if(r == null)
            return "";

        final int BUFFER_SIZE = 1024;
        final char [] buffer = new char[BUFFER_SIZE];

        final StringBuilder sb = new StringBuilder();
        for(int rl = r.read(buffer); rl != -1; rl = r.read(buffer))
            sb.append(buffer, 0, rl);

        return sb.toString();
    }

    /**
     * 合并两个集合，返回一个新的集合
     *
     * @param c1  数据集1
     * @param c2  数据集2
     * @param <V> 数据集存储的数据类型
     * @return 合并后的集合，如果输入集合都为<code>null</code>，合并的结果为一个空集合
     */
    public static <V> Set<? super V> merge(Collection<? extends V> c1, Collection<? extends V> c2) {

        // LinkedHashSet keeps c1's order followed by new elements of c2, and drops duplicates; for
        // example [a,b] and [b,c] give [a,b,c].
        final Set<V> ret = new LinkedHashSet<>();

        if(c1 != null)
            ret.addAll(c1);
        if(c2 != null)
            ret.addAll(c2);

        return ret;
    }

    /**
     * 合并若干个对象为Map，一般来说，该方法兼容所有的Java Bean，但不能合并多层结构的Java Bean，只会将对象的一级属性合并到Map，其中Key为属性名
     *
     * @param entities 待合并的对象集
     * @return 合并后的Map
     */
    public static Map<String, Object> merge(Object ...entities) {

        final Map<String, Object> ret = new HashMap<>();

        if(entities != null) {

            for(final Object entity : entities) {

                if(entity != null) {

                    final Class<?> entityClass = entity.getClass();
                    // getMethods returns public methods only, inherited ones included, so public
                    // getters from superclasses are merged too.
                    final Method [] methods = entityClass.getMethods();
                    for(final Method m : methods) {

                        if((m.getModifiers() & Modifier.STATIC) != 0)
                            continue;

                        if(m.getParameterTypes().length != 0)
                            continue;

                        final String mName = m.getName();
                        // Excluded because "get" and "is" have no property name after the prefix,
                        // and getClass is not a bean property.
                        if("get".equals(mName) || "is".equals(mName) || "getClass".equals(mName))
                            continue;

                        final String pName;
                        // Lowercases the first letter after the prefix: "getUserName" gives
                        // "userName", "getX" gives "x", and "isActive" gives "active".
                        if(mName.startsWith("get")) {

                            if(mName.length() > 4)
                                pName = mName.substring(3, 4).toLowerCase() + mName.substring(4);
                            else
                                pName = mName.substring(3, 4).toLowerCase();
                        } else if(mName.startsWith("is")) {

                            if(mName.length() > 3)
                                pName = mName.substring(2, 3).toLowerCase() + mName.substring(3);
                            else
                                pName = mName.substring(2, 3).toLowerCase();
                        } else {

                            continue;
                        }

                        m.setAccessible(true);
                        try {

                            // A later entity overwrites an earlier one whose property has the same
                            // name; a getter that fails is printed and leaves its key out.
                            ret.put(pName, m.invoke(entity));
                        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {

                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        // Returned read-only, so callers cannot add keys to the merged view.
        return Collections.unmodifiableMap(ret);
    }

    /**
     * 打开资源/本地文件输入流
     *
     * @param fileName 文件路径
     * @return 输入流对象
     * @throws FileNotFoundException 当资源/本地文件不存在时抛出该异常
     * @throws SecurityException     当打开资源/本地文件操作权限不足时产生该异常
     */
    public static InputStream openInputStream(String fileName) throws FileNotFoundException, SecurityException {

        fileName = Validators.notBlank(fileName, "fileName").trim();

        if(StringUtils.startsWithIgnoreCase(fileName, CLASS_PATH_PREFIX)) {

            final String resourceName = fileName.substring(CLASS_PATH_PREFIX.length());
            final InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
            if (stream != null) {

                return stream;
            } else {

                throw new FileNotFoundException("cannot find resource " + fileName);
            }
        } else {

            // Any other value is a file-system path; the caller owns and must close the returned
            // stream.
            return new FileInputStream(new File(fileName));
        }
    }

    /**
     * 创建目录，不论目录是否已经创建
     *
     * @param dir  待创建的目录
     * @return 如果目录创建成功，或者目录已经存在，那么这个方法返回true，否则返回false
     */
    public static boolean mkdirs(File dir) {

        Validators.notNull(dir, "dir");

        // mkdirs returns false when the directory already exists, so the fallback reports success
        // for an existing directory but not for an existing plain file.
        return dir.mkdirs() || dir.exists() && dir.isDirectory();
    }

    /**
     * 尝试生成某些对象的唯一散列值
     *
     * @param srcObjects  源对象集合
     * @return 尽可能唯一的散列值
     */
    public static byte [] uniqueHashBytes(Object [] srcObjects) {

        Validators.notNull(srcObjects, "srcObjects");

        // Folds the hash codes as 31 * r + h starting at 17, with null counting as 0 and int
        // overflow wrapping; for example a single null gives 31 * 17 = 527.
        int r = 17;
        for(Object src : srcObjects)
            r = 31 * r + (src == null ? 0 : src.hashCode());

        return CryptographicUtils.hash(r);
    }

    /**
     * 尝试生成某些对象的唯一散列值的字符串形式
     *
     * @param srcObjects  源对象集合
     * @return 尝试得到的唯一散列值的字符串形式
     */
    public static String uniqueHash(Object [] srcObjects) {

        return HASH_NORM_FILTER.matcher(Base64.getEncoder().encodeToString(uniqueHashBytes(srcObjects)).substring(2, 8)).replaceAll("-");
    }

    /**
     * 复制字符串数组
     *
     * @param src 原始字符串数组
     * @return 复制的字符串数组，不会返回<code>null</code>
     */
    public static String[] clone(String[] src) {

        if(src == null)
            return new String[0];

        final String [] ret = new String[src.length];
        // Copies references only, which is enough because strings are immutable.
        System.arraycopy(src, 0, ret, 0, ret.length);
        return ret;
    }

    /**
     * 如果传入的数组不为空那么返回true，该方法将{@code null}数组视为非空
     *
     * @param array  待检测的数组
     * @return 如果传入的数组不为空那么返回true
     */
    public static boolean notEmpty(Object array) {

        return array == null || Array.getLength(array) != 0;
    }

    /**
     * 判断两个字符串是否相等，两个为<code>null</code>也将被认为字符相等
     *
     * @param s1 字符串1
     * @param s2 字符串2
     * @return 如果两个字符串相等，返回true，否则返回false
     */
    public static boolean stringEquals(String s1, String s2) {

        return s1 != null ? s1.equals(s2) : s2 == null;
    }

    /**
     * 判断两个字符串是否不区分大小写的相等，两个为<code>null</code>也将被认为字符相等
     *
     * @param s1 字符串1
     * @param s2 字符串2
     * @return 如果两个字符串相等，返回true，否则返回false
     */
    public static boolean stringEqualsIgnoreCase(String s1, String s2) {

        return s1 != null ? s1.equalsIgnoreCase(s2) : s2 == null;
    }

    /**
     * 去除字符串中所有不是数字的字符，如果传入的字符串为{@code null}，返回空字符串
     *
     * @param s 来源字符串
     * @return 去除所有非数字的字符串
     */
    public static String removeNonDigit(String s) {

        // The pattern keeps '+', '-' and '.' as well as digits, so "-1.5kg" becomes "-1.5".
        return s == null ? "" : StringUtils.removePattern(s, "[^\\d+\\-.]");
    }

    /**
     * 判断指定的BigDecimal对象是否为零
     *
     * @param d 等待判断的BigDecimal对象
     * @return 指定的BigDecimal对象为零时返回true
     */
    public static boolean isZero(BigDecimal d) {

        Validators.notNull(d, "d");
        // signum ignores scale, so 0.00 counts as zero here even though BigDecimal.equals would
        // not match it against BigDecimal.ZERO.
        return d.signum() == 0;
    }

    public static String replaceByRegex(Pattern pattern, String src, ReplacementProducer producer) {

        Validators.notNull(pattern, "pattern");
        Validators.notNull(producer, "producer");
        if(src == null)
            return "";

        // StringBuffer is used because that is the buffer type Matcher.appendReplacement accepts.
        final StringBuffer buffer = new StringBuffer();
        final Matcher matcher = pattern.matcher(src);

        int i = 0;
        String lastMatched = "";
        while(matcher.find()) {

            // i counts matches from 0, and lastMatched is the previous match's text ("" for the
            // first); the producer's result is read as a replacement pattern, so '$' and '\' in it
            // must be escaped.
            matcher.appendReplacement(buffer, producer.execute(i++, matcher, lastMatched));
            lastMatched = matcher.group();
        }

        // Appends the text after the last match; with no matches, src comes back unchanged.
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * 该方法将List就地修改为指定的长度 {@code newSize}。 如果该List原来的长度大于
     * {@code newSize}， 那么超出{@code newSize}
     * 的元素将被移除，反之，如果该List原来的长度小于 {@code newSize}，那么该List将被填充为{@code null}
     * 
     * @param list 原始的List对象
     * @param newSize 新长度
     */
    public static void resize(List<?> list, int newSize) {

        Validators.notNull(list, "list");
        Validators.greaterThanOrEqual(newSize, "newSize", 0);

        // Clearing for zero makes sizes equal, so the branch below does nothing in that case.
        if(newSize == 0)
            list.clear();
        if(newSize != list.size()) {

            if(newSize > list.size()) {

                // Growing appends nulls, e.g. [a,b,c] resized to 5 gives [a,b,c,null,null];
                // shrinking removes from the end.
                for(int i = list.size(); i < newSize; i++)
                    list.add(null);
            } else {

                while(list.size() > newSize)
                    list.remove(list.size() - 1);
            }
        }
    }

    public static <E> void copyWithDefault(Collection<E> src, Supplier<E> defaultSupplier, List<E> dst) {

        Validators.notNull(dst, "dst");

        int i = 0;

        if(src != null) {

            // dst keeps its size: src elements are written in iteration order until dst is full,
            // and any extra ones are ignored.
            for(final E srcElement : src) {

                if(i >= dst.size())
                    break;

                dst.set(i++, srcElement);
            }
        }

        // Remaining slots get one supplier call each, or null with no supplier; e.g. src [1,2]
        // into a dst of size 4 gives [1,2,d,d].
        for(; i < dst.size(); i++) {

            dst.set(i, defaultSupplier != null ? defaultSupplier.get() : null);
        }
    }

    public static <T> T getOrDefault(T [] array, int index, T defaultValue) {

        Validators.notNull(array, "array");
        if(index < 0)
            throw new ArrayIndexOutOfBoundsException(index);

        if(index >= array.length)
            return defaultValue;

        // A null element at a valid index is returned as null, not replaced by the default.
        return array[index];
    }

    public static <T> T getOrDefault(Collection<T> array, int index, T defaultValue) {

        Validators.notNull(array, "array");
        if(index < 0)
            throw new ArrayIndexOutOfBoundsException(index);

        if(index >= array.size())
            return defaultValue;

        final Iterator<T> iterator = array.iterator();
        T result = defaultValue;
        // Starting at -1 calls next exactly index + 1 times, so the last value taken is the
        // element at index; index 2 takes three elements.
        for(int i = -1; i < index; i++)
            result = iterator.next();

        return result;
    }

    public static String format(String f, Object ...values) {

        if(f == null)
            return "";

        // The i-th placeholder takes values[i]. Missing or null arguments become "". Backslashes
        // and dollar signs are escaped because appendReplacement treats the returned text as a
        // replacement pattern, not literal text. Braces are doubled so that the collapse of "{{"
        // and "}}" below gives the argument's text back unchanged.
        return replaceByRegex(STRING_FORMAT_PLACEHOLDER, f, (i, m, last) -> {

            // Placeholders without a matching value become "", e.g. format("a{}b{}", 1) gives
            // "a1b".
            if(values == null)
                return "";
            if(values.length <= i)
                return "";

            Object value = values[i];
            return value != null ? String.valueOf(value).replace("\\", "\\\\").replace("$", "\\$")
                                                        .replace("{", "{{").replace("}", "}}") : "";
        }).replace("{{", "{").replace("}}", "}");
    }

    public static String expandPath(String path) {

        path = StringUtils.trimToEmpty(path);
        if(path.isEmpty())
            return "";

        // Only a leading "~" is expanded, to the user.home property, so "~/logs" becomes the home
        // directory plus "/logs".
        if(path.startsWith("~"))
            path = System.getProperty("user.home", "") + StringUtils.substring(path, 1);

        String expanded = replaceByRegex(ENV_VARIABLE_NAME, path, (index, matcher, lastMatched) -> {

            // An unset variable expands to "", and '\' and '$' are escaped so the value is
            // inserted literally.
            final String value = StringUtils.trimToEmpty(System.getenv(matcher.group(1)));
            return value.replace("\\", "\\\\").replace("$", "\\$");
        });

        try {

            // Canonicalising resolves "." and ".." parts; if that fails with an IOException, the
            // expanded path is returned as it is.
            return new File(expanded).getCanonicalPath();
        } catch(final IOException ex) {

            return expanded;
        }
    }

    @SuppressWarnings("varargs")
    @SafeVarargs
    public static <T extends Enum<T>> Set<T> extendEnumSet(Class<T> clazz, Set<T> src, T ...newElements) {

        Validators.notNull(clazz, "clazz");

        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so an empty or null
        // src starts from noneOf(clazz); either way src itself is not modified.
        final Set<T> ret = src == null || src.isEmpty() ? EnumSet.noneOf(clazz) : EnumSet.copyOf(src);
        if(newElements != null) {

            for(final T t : newElements) {

                if(t != null)
                    ret.add(t);
            }
        }

        return ret;
    }

    public static <T> T tryCast(Object t, Class<T> clazz) {

        Validators.notNull(clazz, "clazz");

        if(t != null) {

            // Returns null both for a null input and for an incompatible type, so callers cannot
            // tell the two apart.
            if(clazz.isAssignableFrom(t.getClass()))
                return clazz.cast(t);
            else
                return null;
        }

        return null;
    }

    public static Map<String, String> flatJoinMap(Map<String, List<String>> src) {

        Validators.notNull(src, "src");

        final Map<String, String> ret = new HashMap<>(src.size());
        for(final Map.Entry<String, List<String>> entry : src.entrySet()) {

            final String key = StringUtils.trimToEmpty(entry.getKey());
            final Collection<String> values = entry.getValue();
            // Values are joined with commas, e.g. " a " -> ["1","2"] gives "a" -> "1,2"; blank
            // keys and empty results are dropped, and keys that trim to the same text overwrite
            // each other.
            final String value = String.join(",", values);

            if(!key.isEmpty() && !value.isEmpty())
                ret.put(key, value);
        }

        return ret;
    }

    public static String getRootCauseMessage(Throwable t) {

        if(t == null)
            return "";

        // Walks to the deepest cause, whose message is reported rather than the outer wrapper's.
        while(t.getCause() != null)
            t = t.getCause();

        // Falls back to toString when there is no message, so the result is never null.
        return Optional.ofNullable(t.getLocalizedMessage()).map(String::trim).orElse(t.toString());
    }

    public static String dumpException(Throwable t) {

        if(t == null)
            return "";

        final StringWriter out = new StringWriter();
        // Autoflush makes sure the whole trace reaches the StringWriter before it is read.
        t.printStackTrace(new PrintWriter(out, true));

        return out.toString();
    }

    public static void forceMkDirs(File file) {

        Validators.notNull(file, "file");

        if(file.isFile())
            throw new IllegalArgumentException("file " + file + " already exists");

        if(file.isDirectory())
            return;

        // Succeeds if mkdirs created the directory or if it exists by the time of the second
        // check.
        if(!file.mkdirs() && !file.isDirectory())
            throw new IllegalStateException("cannot make directory " + file);
    }

    /**
     * 创建临时文件，这里总是返回一个当前在磁盘上不存在的文件
     *
     * @return 临时文件
     */
    public static File createTemporaryFile() {

        String tempDirProperty = StringUtils.trimToEmpty(System.getProperty("java.io.tmpdir"));
        if(tempDirProperty.isEmpty())
            throw new IllegalStateException("cannot find temp directory");

        File tempDir = new File(tempDirProperty);
        if(!tempDir.isDirectory())
            throw new IllegalStateException("temp directory \"" + tempDir + "\" is not a directory");

        // Only a path is built: the file "temp-" plus a random UUID is not created on disk, and a
        // leftover file with that name is deleted first.
        String tempFileName = "temp-" + UUID.randomUUID();
        File ret = new File(tempDir, tempFileName);

        if(ret.exists() && !ret.delete())
            throw new IllegalStateException("cannot delete exists temp file: " + ret);

        return ret;
    }

    /**
     * 判断目标组件是否为激活状态
     *
     * @param obj 目标组件
     * @return 当且仅当目标组件不为空并且为激活状态时，返回真，否则返回假
     */
    public static boolean isActive(LifeCycle obj) {

        return obj != null && obj.isActive();
    }

    /**
     * 判断一个枚举比特是否在合集里
     *
     * @param mask 枚举比特合集
     * @param e    枚举
     * @param <T>  枚举类型
     * @return 当且仅当该枚举存在时，返回真，否则返回假
     */
    public static <T extends Enum<T> & ValueEnum> boolean isEnumSet(long mask, T e) {

        Validators.notNull(e, "e");
        // Tests the enum's longValue as a bit mask, e.g. mask 5 (binary 101) with a value of 4
        // gives true.
        return (e.longValue() & mask) != 0;
    }

    /**
     * 向枚举比特合集添加一个或者多个枚举
     *
     * @param mask  枚举比特合集
     * @param enums 枚举
     * @param <T>   枚举类型
     * @return 添加枚举后的枚举比特合集
     */
    @SafeVarargs
    public static <T extends Enum<T> & ValueEnum> long setEnum(long mask, T ...enums) {

        if(enums == null)
            return mask;

        // ORs each value into the mask, e.g. mask 1 plus values 2 and 4 gives 7.
        for(T e : enums)
            mask |= e.longValue();

        return mask;
    }

    /**
     * 从枚举比特合集中移除一个或者多个枚举
     *
     * @param mask  枚举比特合集
     * @param enums 枚举
     * @param <T>   枚举类型
     * @return 移除枚举后的枚举比特合集
     */
    @SafeVarargs
    public static <T extends Enum<T> & ValueEnum> long unsetEnum(long mask, T ...enums) {

        if(enums == null)
            return mask;

        // Clears each value's bits, e.g. mask 7 minus value 2 gives 5.
        for(T e : enums)
            mask &= ~e.longValue();

        return mask;
    }



    /**
     * Counterpart of Predicate whose test may throw a checked exception.
     */
    @FunctionalInterface
    public interface PredicateThrowsException<T> {

        /**
         * 判断一个对象
         *
         * @param t 等待判断的对象
         * @return 结果
         *
         * @throws Exception 判断对象过程中出现的异常
         */
        boolean test(T t) throws Exception;
    }

    /**
     * Counterpart of Function whose apply may throw a checked exception.
     */
    @FunctionalInterface
    public interface FunctionThrowsException<T, R> {

        R apply(T t) throws Exception;
    }

    /**
     * Unary operator whose single method, named identity, takes and returns the same type and may
     * throw.
     */
    @FunctionalInterface
    public interface UnaryOperatorThrowsException<T> {

        T identity(T t) throws Exception;
    }

    /**
     * Counterpart of Supplier whose get may throw a checked exception.
     */
    @FunctionalInterface
    public interface SupplierThrowsException<T> {

        T get() throws Exception;
    }

    /**
     * Counterpart of Consumer whose accept may throw a checked exception.
     */
    @FunctionalInterface
    public interface ConsumerThrowsException<T> {

        void accept(T t) throws Exception;
    }

    /**
     * Counterpart of Runnable whose run may throw a checked exception.
     */
    @FunctionalInterface
    public interface RunnableThrowsException {

        void run() throws Exception;
    }

    /**
     * Called once per match by replaceByRegex, in match order, to supply that match's replacement.
     */
    @FunctionalInterface
    public interface ReplacementProducer {

        /**
         * 得到一次替换过程中须要使用的字符串
         *
         * @param replacementCount 第几次匹配替换
         * @param matcher 字符串匹配器
         * @param lastMatched 最后匹配的字符串
         * @return 替换过程中须要使用的字符串
         */
        String execute(int replacementCount, Matcher matcher, String lastMatched);
    }
}
