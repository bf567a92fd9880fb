/*
 * Runs SQL text and stored-procedure calls over a connection that it gets from a Transaction, and
 * turns the results into mapped lists or single values. Callers add named parameters, then call
 * query, update or a proc variant; prepareSQL or prepareProc turns the text and parameters into
 * JDBC text plus an ordered parameter list, prepareStatement or prepareCall binds that list
 * through addParameter, and the result set is read through the InnerDbRow view. The parameter
 * list, row window, fetch size and auto-key setting are shared state of the session. They hold
 * only until the next execution, because each query resets them and each update clears the
 * parameters. initialize must run before any execution, since that is where the connection is
 * enrolled.
 */
package org.xx.armory.db.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.AbstractLifeCycle;
import org.xx.armory.commons.SysUtils;
import org.xx.armory.db.ConnectionRef;
import org.xx.armory.db.DbException;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.MatchType;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterBuilder;
import org.xx.armory.db.ParameterDirection;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.Transaction;

import static org.xx.armory.commons.Validators.greaterThanOrEqual;
import static org.xx.armory.commons.Validators.notBlank;
import static org.xx.armory.commons.Validators.notNull;
import static org.xx.armory.commons.Validators.validIndex;

abstract class AbstractSession extends AbstractLifeCycle implements Session {
    private final Logger logger = LoggerFactory.getLogger(AbstractSession.class);
    /**
     * Group 2 captures the name in #name#, which becomes a bound "?" placeholder. Group 4 captures
     * the name in $name$, whose value is pasted straight into the SQL text.
     */
    private static final Pattern PARAMETER_PLACEHOLDER = Pattern.compile(
            "(#([a-zA-Z_][a-zA-Z0-9_]*)#)|(\\$([a-zA-Z_][a-zA-Z0-9_]*)\\$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private final Transaction transaction;
    private final List<Parameter> parameters;
    /**
     * Stays null until initialize enrolls this session with the transaction. Every prepare call
     * goes through it.
     */
    private ConnectionRef connection;
    /**
     * Holds the generated key from the most recent update. When no auto key is configured, that
     * update sets it to null.
     */
    private Object lastRowId;
    /**
     * Counts rows to skip in map(). Only rows the mapper turns into non-null values are counted.
     */
    private int startRowIndex;
    /**
     * Caps the rows map() returns, where 0 means no limit. query and the proc queries reset it to
     * 0 afterwards.
     */
    private int maximumRows;
    /**
     * Applied to the statement only when positive. It is not reset after a query, unlike the row
     * window.
     */
    private int fetchSize;
    /**
     * Trimmed to "" by the setter and never null. Blank means no generated keys, "*" means the
     * driver's default keys, and any other value names the key column.
     */
    private String autoKey;

    AbstractSession(Transaction transaction) {
        this.transaction = notNull(transaction, "transaction");
        this.connection = null;
        this.autoKey = "";
        this.lastRowId = null;
        this.parameters = new ArrayList<>();
        this.startRowIndex = 0;
        this.maximumRows = 0;
        this.fetchSize = 0;
    }

    /**
     * Finds the first parameter whose name matches, ignoring case, and skips null entries. With
     * parameters "Id" and "id", a lookup for "ID" returns the first one. The method returns null
     * rather than throwing, so callers decide how to report an unknown name.
     */
    private static Parameter getParameterByName(String parameterName, Collection<? extends Parameter> parameters) {
        notBlank(parameterName, "parameterName");
        if (parameters == null || parameters.size() == 0) {
            return null;
        }
        for (Parameter parameter : parameters) {
            if (parameter != null && parameterName.equalsIgnoreCase(parameter.getName())) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * Copies OUT values back into the Parameter objects after a call has run. Position i + 1
     * matches the index addParameters used when it registered the same list, so the list passed
     * here must be the one that was bound. Numeric values are read as BigDecimal so that SQL NULL
     * stays null instead of becoming 0. A BOOLEAN is true for any nonzero number, so 2 gives true
     * and 0 gives false. A BLOB is copied into a byte array and then freed.
     */
    private static void retrieveOutParameters(CallableStatement statement,
                                              List<? extends Parameter> parameters) throws SQLException {
        notNull(statement, "statement");
        notNull(parameters, "parameters");
        for (int i = 0; i < parameters.size(); i++) {
            Parameter parameter = parameters.get(i);
            if (parameter.getDirections().contains(ParameterDirection.OUT)) {
                BigDecimal iv;
                switch (parameter.getParameterType()) {
                    case STRING: {
                        parameter.setValue(statement.getString(i + 1));
                        break;
                    }
                    case INTEGER: {
                        iv = statement.getBigDecimal(i + 1);
                        parameter.setValue(iv == null ? null : iv.longValue());
                        break;
                    }
                    case DECIMAL: {
                        parameter.setValue(statement.getBigDecimal(i + 1));
                        break;
                    }
                    case DATETIME:
                    case START_DATE:
                    case START_MONTH:
                    case START_YEAR:
                    case END_DATE:
                    case END_MONTH:
                    case END_YEAR: {
                        parameter.setValue(statement.getTimestamp(i + 1));
                        break;
                    }
                    case DOUBLE: {
                        iv = statement.getBigDecimal(i + 1);
                        parameter.setValue(iv == null ? null : iv.doubleValue());
                        break;
                    }
                    case BOOLEAN: {
                        BigDecimal booleanValue = statement.getBigDecimal(i + 1);
                        parameter.setValue(booleanValue == null ? null : booleanValue.intValue() != 0);
                        break;
                    }
                    case BINARY: {
                        Blob blobValue = statement.getBlob(i + 1);
                        if (blobValue != null) {
                            try {
                                // The blob length is cast to int, so only blobs up to
                                // Integer.MAX_VALUE bytes fit in one array.
                                parameter.setValue(blobValue.getBytes(1, (int)blobValue.length()));
                            } finally {
                                blobValue.free();
                            }
                        }
                        break;
                    }
                    case RESULT_SET: {
                        Object resultSetValue = statement.getObject(i + 1);
                        // Only a real ResultSet is kept, so a cursor column the driver returns as
                        // some other object becomes null.
                        if (resultSetValue instanceof ResultSet) {
                            parameter.setValue(resultSetValue);
                        } else {
                            parameter.setValue(null);
                        }
                        break;
                    }
                    default: {
                        throw new IllegalArgumentException("illegal parameter type: " + parameter.getParameterType());
                    }
                }
            }
        }
    }

    /**
     * Builds an array of column values from the current row, picking a getter by JDBC type.
     * Integer-like and boolean columns become Long, binary and CLOB columns become byte arrays,
     * DATE and TIMESTAMP become Calendar, and any other type becomes a String.
     */
    private static Object[] mapRow(ResultSet resultSet, ResultSetMetaData resultSetMetaData) throws SQLException {
        notNull(resultSet, "rs");
        notNull(resultSetMetaData, "resultSetMetaData");
        final int colCount = resultSetMetaData.getColumnCount();
        Object[] row = new Object[colCount];
        for (int i = 1; i <= colCount; ++i) {
            final int colType = resultSetMetaData.getColumnType(i);
            Object value;
            switch (colType) {
                case Types.BIT:
                case Types.TINYINT:
                case Types.BIGINT:
                case Types.INTEGER:
                case Types.BOOLEAN: {
                    value = resultSet.getLong(i);
                    break;
                }
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BLOB:
                case Types.CLOB: {
                    value = resultSet.getBytes(i);
                    break;
                }
                case Types.DECIMAL: {
                    value = resultSet.getBigDecimal(i);
                    break;
                }
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE: {
                    value = resultSet.getDouble(i);
                    break;
                }
                case Types.DATE:
                case Types.TIMESTAMP: {
                    final Timestamp timestamp = resultSet.getTimestamp(i);
                    Calendar c = null;
                    if (timestamp != null) {
                        c = Calendar.getInstance();
                        c.setTime(new Date(timestamp.getTime()));
                    }
                    value = c;
                    break;
                }
                default: {
                    value = resultSet.getString(i);
                    break;
                }
            }
            // wasNull reports on the getter just called, so a NULL read as getLong's 0 or
            // getDouble's 0.0 is stored as null.
            row[i - 1] = resultSet.wasNull() ? null : value;
        }
        return row;
    }

    /**
     * Close failures are printed instead of thrown, so a close in a finally block cannot replace
     * the exception that caused the exit.
     */
    private static void closeQuietly(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void closeQuietly(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole CLOB into a String and always frees it. A read failure becomes a
     * DbException, and a failure to free is only printed.
     */
    private static String clobToString(Clob clob) {
        if (clob == null) {
            return null;
        }
        try {
            return SysUtils.readString(clob.getCharacterStream());
        } catch (SQLException | IOException ex) {
            throw new DbException(ex);
        } finally {
            try {
                clob.free();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * When several generated-key rows come back, the loop keeps column 1 of the last one. A
     * configured key with no rows returned is logged as a warning and yields null.
     */
    private Object getGeneratedKey(Statement statement, String autoKey) throws SQLException {
        Object ret = null;
        if (autoKey != null && !autoKey.isEmpty()) {
            try (ResultSet resultSet = statement.getGeneratedKeys()) {
                if (resultSet != null) {
                    while (resultSet.next()) {
                        ret = resultSet.getObject(1);
                    }
                }
            }
            if (ret != null) {
                logger.trace("auto generated key \"{}\": \"{}\" found", autoKey, ret);
            } else {
                logger.warn("auto generated key \"{}\" not found", autoKey);
            }
        }
        return ret;
    }

    /**
     * super.initialize runs first, and then the transaction hands out the connection this session
     * uses for every statement.
     */
    @Override
    public void initialize() throws Exception {
        super.initialize();
        this.connection = transaction.enroll(this);
    }

    @Override
    public void dispose() throws Exception {
        // The session is revoked from its transaction after the parent lifecycle has been
        // disposed.
        super.dispose();
        transaction.revoke(this);
    }

    /**
     * Binds the list in order at JDBC positions 1..n. A null entry is skipped and leaves its
     * position unset, yet it still uses up its index.
     */
    private void addParameters(PreparedStatement statement, List<? extends Parameter> parameters) throws SQLException {
        notNull(statement, "statement");
        try {
            if (parameters != null && parameters.size() > 0) {
                for (int i = 0; i < parameters.size(); i++) {
                    Parameter parameter = parameters.get(i);
                    if (parameter != null) {
                        addParameter(statement, i + 1, parameter);
                    }
                }
            }
        } catch (SQLException | RuntimeException ex) {
            // The caller never receives a statement whose binding failed, so it is closed here.
            closeQuietly(statement);
            throw ex;
        }
    }

    /**
     * The autoKey setting decides how the driver is asked for generated keys. Blank asks for none,
     * "*" sets RETURN_GENERATED_KEYS, and a column name asks for just that column. update reads
     * the key back with getGeneratedKey.
     */
    private PreparedStatement prepareStatement(String sql, List<? extends Parameter> parameters) throws SQLException {
        final PreparedStatement statement;
        if (StringUtils.isBlank(autoKey)) {
            statement = connection.execute(conn -> conn.prepareStatement(sql, Statement.NO_GENERATED_KEYS));
        } else if ("*".equals(autoKey)) {
            statement = connection.execute(conn -> conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS));
        } else {
            statement = connection.execute(conn -> conn.prepareStatement(sql, new String[] {autoKey}));
        }
        addParameters(statement, parameters);
        return statement;
    }

    /**
     * Only the statement prepared here can register OUT parameters, because addParameter checks
     * for CallableStatement.
     */
    private CallableStatement prepareCall(String sql, List<? extends Parameter> parameters) throws SQLException {
        final CallableStatement statement = connection.execute(connection -> connection.prepareCall(sql));
        addParameters(statement, parameters);
        return statement;
    }

    @Override
    public ParameterBuilder newParameter(String name) {
        return new SimpleParameterBuilder(this, name);
    }

    @Override
    public void addParameter(Parameter parameter) {
        parameters.add(notNull(parameter, "parameter"));
    }

    @Override
    public Session clearParameters() {
        parameters.clear();
        return this;
    }

    @Override
    public Session setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
        return this;
    }

    @Override
    public Session setMaximumRows(int maximumRows) {
        this.maximumRows = maximumRows;
        return this;
    }

    @Override
    public Session setFetchSize(int fetchSize) {
        greaterThanOrEqual(fetchSize, "fetchSize", 0);
        this.fetchSize = fetchSize;
        return this;
    }

    @Override
    public Session setAutoKey(String autoKey) {
        this.autoKey = StringUtils.trimToEmpty(autoKey);
        return this;
    }

    /**
     * The finally block always closes the result set and then the statement, and then resets the
     * row window and parameters, whether the query succeeds or throws. That makes every setting a
     * one-shot value.
     */
    @Override
    public <T> List<T> query(String sql, Mapper<T> mapper) {
        notBlank(sql, "sql");
        notNull(mapper, "mapper");
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            // The rewritten SQL and the parameter order both come from the placeholders in the
            // text, not from the order in which parameters were added.
            final ImmutablePair<String, List<Parameter>> pair = prepareSQL(sql);
            logSql(pair.left, pair.right);
            statement = prepareStatement(pair.left, pair.right);
            statement.setFetchDirection(ResultSet.FETCH_FORWARD);
            if (fetchSize > 0) {
                statement.setFetchSize(fetchSize);
            }
            resultSet = statement.executeQuery();
            return map(resultSet, mapper);
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            closeQuietly(resultSet);
            closeQuietly(statement);
            reset();
        }
    }

    @Override
    public <T> Optional<T> querySingle(String sql, Mapper<T> mapper) {
        notBlank(sql, "sql");
        notNull(mapper, "mapper");
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            final ImmutablePair<String, List<Parameter>> pair = prepareSQL(sql);
            logSql(pair.left, pair.right);
            statement = prepareStatement(pair.left, pair.right);
            statement.setFetchDirection(ResultSet.FETCH_FORWARD);
            // Fetch size 1 is enough because mapSingle reads at most the first row.
            statement.setFetchSize(1);
            resultSet = statement.executeQuery();
            return mapSingle(resultSet, mapper);
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            closeQuietly(resultSet);
            closeQuietly(statement);
            reset();
        }
    }

    /**
     * Marks the transaction dirty only after executeUpdate returns, then reads the generated key
     * while the statement is still open. Only the parameters are cleared afterwards; the row
     * window is left alone.
     */
    @Override
    public int update(String sql) {
        notBlank(sql, "sql");
        PreparedStatement statement = null;
        try {
            final ImmutablePair<String, List<Parameter>> pair = prepareSQL(sql);
            logSql(pair.left, pair.right);
            statement = prepareStatement(pair.left, pair.right);
            int ret = statement.executeUpdate();
            transaction.setDirty();
            // The key has to be read before the finally block closes the statement.
            lastRowId = autoKey.isEmpty() ? null : getGeneratedKey(statement, autoKey);
            return ret;
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            closeQuietly(statement);
            parameters.clear();
        }
    }

    /**
     * prepareProc with true puts a RESULT_SET OUT parameter at position 1. After the call, that
     * parameter's value is the cursor that gets mapped. The transaction is marked dirty even for
     * queries, since a procedure call may change data.
     */
    @Override
    public <T> List<T> queryProc(String procedure, Mapper<T> mapper) {
        notBlank(procedure, "procedure");
        notNull(mapper, "mapper");
        CallableStatement statement = null;
        ResultSet resultSet = null;
        try {
            final ImmutablePair<String, List<Parameter>> pair = prepareProc(procedure, true);
            logSql(pair.left, pair.right);
            statement = prepareCall(pair.left, pair.right);
            statement.execute();
            transaction.setDirty();
            retrieveOutParameters(statement, pair.getRight());
            // Entry 0 is always the synthetic cursor parameter here. If the procedure returned no
            // ResultSet, the value is null and map returns an empty list.
            resultSet = (ResultSet)pair.getRight().get(0).getValue();
            return map(resultSet, mapper);
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            closeQuietly(resultSet);
            closeQuietly(statement);
            reset();
        }
    }

    @Override
    public <T> Optional<T> querySingleProc(String procedure, Mapper<T> mapper) {
        notBlank(procedure, "procedure");
        notNull(mapper, "mapper");
        CallableStatement statement = null;
        ResultSet resultSet = null;
        try {
            final ImmutablePair<String, List<Parameter>> pair = prepareProc(procedure, true);
            logSql(pair.left, pair.right);
            statement = prepareCall(pair.left, pair.right);
            statement.execute();
            transaction.setDirty();
            retrieveOutParameters(statement, pair.getRight());
            resultSet = (ResultSet)pair.getRight().get(0).getValue();
            return mapSingle(resultSet, mapper);
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            closeQuietly(resultSet);
            closeQuietly(statement);
            reset();
        }
    }

    /**
     * No cursor parameter is added, so the list holds only the session parameters. OUT values are
     * copied back before the update count is returned. Per JDBC, getUpdateCount gives -1 when the
     * call produced a result set or no count.
     */
    @Override
    public int updateProc(String procedure) {
        notBlank(procedure, "procedure");
        CallableStatement statement = null;
        try {
            final ImmutablePair<String, List<Parameter>> pair = prepareProc(procedure, false);
            logSql(pair.left, pair.right);
            statement = prepareCall(pair.left, pair.right);
            statement.execute();
            transaction.setDirty();
            retrieveOutParameters(statement, pair.getRight());
            return statement.getUpdateCount();
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            closeQuietly(statement);
            parameters.clear();
        }
    }

    @Override
    public final Object getLastRowId() {
        return lastRowId;
    }

    /**
     * A single InnerDbRow is reused for every row, because it reads from the cursor's current
     * position. The skip loop consumes rows until startRowIndex non-null mapped values have been
     * seen. For example, with startRowIndex 2 and maximumRows 3, the first two non-null rows are
     * dropped and the next three non-null rows are returned. Rows the mapper maps to null count
     * toward neither limit.
     */
    private <T> List<T> map(ResultSet resultSet, Mapper<T> mapper) throws SQLException {
        notNull(mapper, "mapper");
        if (resultSet != null) {
            final ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
            final List<T> ret = new ArrayList<>();
            int i = 0;
            final DbRow row = new InnerDbRow(resultSet, resultSetMetaData);
            while (i < startRowIndex && resultSet.next()) {
                T ele = mapper.execute(row);
                if (ele != null) {
                    ++i;
                }
            }
            i = 0;
            // next() is called before the limit check, so once the limit is reached the cursor
            // moves one row further without mapping it.
            while (resultSet.next() && (maximumRows == 0 || i < maximumRows)) {
                T ele = mapper.execute(row);
                if (ele != null) {
                    ret.add(ele);
                    ++i;
                }
            }
            return ret;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Maps only the first row, and a null from the mapper becomes an empty Optional. The row
     * window settings are not applied here.
     */
    private <T> Optional<T> mapSingle(ResultSet resultSet, Mapper<T> mapper) throws SQLException {
        notNull(mapper, "mapper");
        if (resultSet != null) {
            final ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
            if (resultSet.next()) {
                return Optional.ofNullable(mapper.execute(new InnerDbRow(resultSet, resultSetMetaData)));
            } else {
                return Optional.empty();
            }
        } else {
            return Optional.empty();
        }
    }

    private void reset() {
        startRowIndex = 0;
        maximumRows = 0;
        parameters.clear();
    }

    /**
     * Walks the text match by match, copying the literal text between matches. #name# becomes "?"
     * and its parameter is added to the bound list, while $name$ is replaced by the parameter's
     * value as text. For example, "select * from t where id = #id# order by $col$" with col =
     * "name" becomes "select * from t where id = ? order by name", with the bound list [id]. A
     * name used twice adds the same parameter twice, and an unknown name throws a DbException.
     */
    private ImmutablePair<String, List<Parameter>> prepareSQL(String sql) {
        notBlank(sql, "sql");
        final StringBuilder sqlBuilder = new StringBuilder();
        final Matcher matcher = PARAMETER_PLACEHOLDER.matcher(sql);
        int pos = 0;
        final List<Parameter> plist = new ArrayList<>();
        while (matcher.find()) {
            if (pos < matcher.start()) {
                sqlBuilder.append(sql, pos, matcher.start());
            }
            pos = matcher.end();
            final String boundName = matcher.group(2);
            final String inlineName = matcher.group(4);
            if (boundName != null && !boundName.isEmpty()) {
                sqlBuilder.append("?");
                final Parameter parameter = getParameterByName(boundName, parameters);
                if (parameter != null) {
                    plist.add(parameter);
                } else {
                    throw new DbException("unknown parameter \"" + boundName + "\"");
                }
            } else if (inlineName != null && !inlineName.isEmpty()) {
                final Parameter parameter = getParameterByName(inlineName, parameters);
                if (parameter != null) {
                    sqlBuilder.append(parameter.getValue());
                } else {
                    throw new DbException("unknown parameter \"" + inlineName + "\"");
                }
            } else {
                assert false : String.format("matcher: \"%s\" <--> \"%s\".", sql, matcher.group());
            }
        }
        // Appends the text after the last placeholder. Text with no placeholders at all is copied
        // whole.
        if (pos < sql.length()) {
            sqlBuilder.append(sql.substring(pos));
        }
        return ImmutablePair.of(sqlBuilder.toString(), plist);
    }

    /**
     * Builds JDBC escape syntax with the procedure name upper-cased and one "?" per parameter. For
     * example, "proc" with hasResult true and two session parameters becomes "{call PROC(?, ?,
     * ?)}", with the cursor parameter first. The session parameters are kept in the order they
     * were added, since no names appear in the call text.
     */
    private ImmutablePair<String, List<Parameter>> prepareProc(String procedure, boolean hasResult) {
        notBlank(procedure, "procedure");
        final StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("{call ");
        sqlBuilder.append(procedure.toUpperCase());
        sqlBuilder.append("(");
        List<Parameter> plist = new ArrayList<>();
        if (hasResult) {
            plist.add(0, new SimpleParameter("_", ParameterType.RESULT_SET, EnumSet.of(ParameterDirection.OUT),
                                             MatchType.EXACT, null));
        }
        plist.addAll(parameters);
        sqlBuilder.append(StringUtils.repeat("?", ", ", plist.size()));
        sqlBuilder.append(")}");
        return ImmutablePair.of(sqlBuilder.toString(), plist);
    }

    /**
     * The anonymous object's toString runs only when SLF4J formats the message, so the parameter
     * dump is built only when debug logging is on.
     */
    private void logSql(final String sql, List<? extends Parameter> parameters) {
        notNull(parameters, "parameters");
        logger.debug("execute sql: {}", new Object() {
            @Override
            public String toString() {
                final StringBuilder s = new StringBuilder();
                s.append("\n").append("text: ").append(sql);
                for (int i = 0; i < parameters.size(); ++i) {
                    s.append("\n").append("parameter: ").append(i + 1).append(parameters.get(i));
                }
                return s.toString();
            }
        });
    }

    /**
     * An OUT parameter is registered only on a CallableStatement. On a plain PreparedStatement it
     * is logged and left unbound. A pure OUT parameter stops after registration, while an IN/OUT
     * one goes on to bind its value too. A null value is bound with setNull and the SQL type from
     * toSqlType.
     */
    protected void addParameter(PreparedStatement statement, int index, Parameter parameter) throws SQLException {
        notNull(statement, "statement");
        greaterThanOrEqual(index, "index", 1);
        notNull(parameter, "parameter");
        final Object value = parameter.getValue();
        final ParameterType pType = parameter.getParameterType();
        final int sqlType = toSqlType(pType);
        final Set<ParameterDirection> pDir = parameter.getDirections();
        if (pDir.contains(ParameterDirection.OUT)) {
            if (!(statement instanceof CallableStatement)) {
                logger.warn("statement does not support out parameter[{}]", index);
                return;
            }
            //noinspection resource
            ((CallableStatement)statement).registerOutParameter(index, sqlType);
            if (!pDir.contains(ParameterDirection.IN)) {
                return;
            }
        }
        if (value == null) {
            statement.setNull(index, sqlType);
        } else {
            switch (pType) {
                case STRING: {
                    statement.setString(index, value.toString());
                    break;
                }
                case INTEGER: {
                    statement.setLong(index, ((Number)value).longValue());
                    break;
                }
                case DECIMAL: {
                    statement.setBigDecimal(index, (BigDecimal)value);
                    break;
                }
                case DATETIME:
                case START_DATE:
                case START_MONTH:
                case START_YEAR:
                case END_DATE:
                case END_MONTH:
                case END_YEAR: {
                    // Any Date value is turned into a Timestamp through its epoch milliseconds, so
                    // every date-like type binds the full instant.
                    statement.setTimestamp(index, new Timestamp(((Date)value).getTime()));
                    break;
                }
                case DOUBLE: {
                    statement.setDouble(index, ((Number)value).doubleValue());
                    break;
                }
                case BOOLEAN: {
                    // Booleans are bound as 1 or 0, which matches the BIGINT type that toSqlType
                    // reports for BOOLEAN and the nonzero test in retrieveOutParameters.
                    statement.setBigDecimal(index, ((Boolean)value) ? BigDecimal.ONE : BigDecimal.ZERO);
                    break;
                }
                case BINARY: {
                    statement.setBlob(index, new ByteArrayInputStream((byte[])value));
                    break;
                }
                case RESULT_SET: {
                    // nothing for callable statement
                    break;
                }
                default: {
                    throw new IllegalArgumentException("illegal parameter type: " + pType);
                }
            }
        }
    }

    /**
     * Maps each ParameterType to the JDBC type used for setNull and for OUT registration. All
     * seven date-like kinds share TIMESTAMP. The method is package-private and not final, so
     * subclasses in this package can override it.
     */
    int toSqlType(ParameterType pType) {
        switch (pType) {
            case STRING: {
                return Types.VARCHAR;
            }
            case INTEGER: {
                return Types.BIGINT;
            }
            case DECIMAL: {
                return Types.DECIMAL;
            }
            case DATETIME:
            case START_DATE:
            case START_MONTH:
            case START_YEAR:
            case END_DATE:
            case END_MONTH:
            case END_YEAR: {
                return Types.TIMESTAMP;
            }
            case DOUBLE: {
                return Types.DOUBLE;
            }
            case BOOLEAN: {
                return Types.BIGINT;
            }
            case BINARY: {
                return Types.BLOB;
            }
            case RESULT_SET: {
                return Types.REF_CURSOR;
            }
            default: {
                throw new IllegalArgumentException("invalid argument \"pType\": " + pType);
            }
        }
    }

    /**
     * Offers zero-based, typed access to the current row of a live ResultSet. Each getter adds 1
     * to the index for JDBC, and any index at or past the column count returns null instead of
     * failing. The view is only valid while its result set is open and positioned on a row.
     */
    private static final class InnerDbRow implements DbRow {
        private final ResultSet rs;
        private final ResultSetMetaData resultSetMetaData;
        private final int columnCount;

        InnerDbRow(ResultSet resultSet, ResultSetMetaData resultSetMetaData) {
            notNull(resultSet, "rs");
            this.rs = resultSet;
            this.resultSetMetaData = resultSetMetaData;
            try {
                columnCount = this.resultSetMetaData.getColumnCount();
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }

        @Override
        public String getString(int index) {
            validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                // CLOB columns are read through clobToString, which reads the text and frees the
                // CLOB. Other types use getString.
                if (resultSetMetaData.getColumnType(index + 1) == Types.CLOB) {
                    Clob clob = rs.getClob(index + 1);
                    return this.rs.wasNull() ? null : AbstractSession.clobToString(clob);
                } else {
                    String str = rs.getString(index + 1);
                    return this.rs.wasNull() ? null : str;
                }
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }

        @Override
        public Integer getInteger(int index) {
            validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                int i = this.rs.getInt(index + 1);
                return !this.rs.wasNull() ? i : null;
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }

        @Override
        public Long getLong(int index) {
            validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                long l = this.rs.getLong(index + 1);
                return !this.rs.wasNull() ? l : null;
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }

        /**
         * The driver's value is returned as is, because getBigDecimal already returns null for SQL
         * NULL.
         */
        @Override
        public BigDecimal getDecimal(int index) {
            validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                return this.rs.getBigDecimal(index + 1);
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }

        @Override
        public Double getDouble(int index) {
            validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                double d = this.rs.getDouble(index + 1);
                return !this.rs.wasNull() ? d : null;
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }

        @Override
        public Date getDate(int index) {
            validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                Timestamp timestamp = this.rs.getTimestamp(index + 1);
                // wasNull is checked before the timestamp is dereferenced, so a NULL column
                // returns null instead of failing on timestamp.getTime().
                return !this.rs.wasNull() ? new Date(timestamp.getTime()) : null;
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }

        @Override
        public Boolean getBoolean(int index) {
            validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                boolean b = this.rs.getBoolean(index + 1);
                return !this.rs.wasNull() ? b : null;
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }

        @Override
        public byte[] getBinary(int index) {
            validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                return this.rs.getBytes(index + 1);
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }

        @Override
        public Object getObject(int index) {
            validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                return this.rs.getObject(index + 1);
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }

        /**
         * Reports the column count taken from the metadata when the row view was built.
         */
        @Override
        public int length() {
            return columnCount;
        }
    }
}
