package org.xx.armory.db.junit.impl;

import static org.apache.commons.lang3.time.DateUtils.parseDate;
import static org.slf4j.LoggerFactory.getLogger;
import static org.xx.armory.commons.SysUtils.dumpException;
import static org.xx.armory.commons.Validators.notBlank;
import static org.xx.armory.commons.Validators.notEmpty;
import static org.xx.armory.commons.Validators.notNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.sql.DataSource;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.db.DbException;
import org.xx.armory.db.impl.SimpleDataSource;
import org.xx.armory.db.junit.DbUnitHelper;
import org.xx.armory.db.junit.DbUnitTableReader;
import org.xx.armory.db.junit.DbUnitTableWriter;

/**
 * {@link DbUnitHelper} to use Apache Derby.
 */
public class DerbyDbUnitHelper
  implements DbUnitHelper {
  /**
   * The data source to use.
   */
  private final DataSource dataSource;
  /**
   * The tables.
   */
  private final Map<String, Column[]> tables;
  /**
   * The table rows.
   */
  private final Map<String, Row[]> tableRows;
  /**
   * The {@link Logger}.
   */
  private final Logger logger = LoggerFactory.getLogger(DerbyDbUnitHelper.class);

  /**
   * Constructor.
   *
   * @param dataSource
   * the data source to use
   */
  public DerbyDbUnitHelper(DataSource dataSource) {
    notNull(dataSource, "dataSource");
    this.dataSource = dataSource;
    this.tables = new LinkedHashMap<>();
    this.tableRows = new LinkedHashMap<>();
  }

  /**
   * Constructor.
   *
   * @param url
   * the connection URL
   * @param user
   * the connection user
   * @param password
   * the connection password
   */
  public DerbyDbUnitHelper(String url, String user, String password) {
    SimpleDataSource dataSource = new SimpleDataSource();
    dataSource.setDriverClassName("org.apache.derby.jdbc.EmbeddedDriver");
    dataSource.setUrl(url);
    dataSource.setUsername(user);
    dataSource.setPassword(password);
    this.dataSource = dataSource;
    this.tables = new LinkedHashMap<>();
    this.tableRows = new LinkedHashMap<>();
  }

  /**
   * Create Apache Derby test data.
   *
   * @param url
   * the connection URL
   */
  public static void create(String url) {
    try {
      // Derby's create=true attribute creates the database if it does not exist yet. The
      // connection is only opened for that effect and closed at once. Failures are logged, not
      // thrown.
      DriverManager.getConnection(url + ";create=true").close();
    } catch ( SQLException ex ) {
      getLogger(DerbyDbUnitHelper.class).error("failed to create test data [{}]", url, ex);
    }
  }

  /**
   * Drop Apache Derby test data.
   *
   * @param url
   * the connection URL
   */
  public static void drop(String url) {
    try {
      // Derby's drop=true attribute reports a successful drop by throwing an SQLException, not by
      // returning normally. Any other SQL state is logged and never rethrown.
      DriverManager.getConnection(url + ";drop=true");
    } catch ( SQLException ex ) {
      // SQL state 08006 is reported when the database has been dropped.
      if (!"08006".equals(ex.getSQLState())) {
        getLogger(DerbyDbUnitHelper.class).error("failed to drop test data [{}]", url, ex);
      }
    }
  }

  /**
   * Set a parameter to a prepared statement.
   *
   * @param statement
   * the prepared statement
   * @param columnIndex
   * the column index (one-based)
   * @param columnType
   * the column type
   * @param columnValue
   * the column value
   *
   * @throws SQLException
   * some database error
   * @throws ParseException
   * invalid parameter value
   */
  private static void parameter(PreparedStatement statement, int columnIndex, int columnType, String columnValue)
  throws SQLException, ParseException {
    // Null and the empty string both bind SQL NULL. This mirrors content(), which renders SQL NULL
    // as "", so an empty text value cannot be stored as an empty string.
    if (columnValue == null || columnValue.length() == 0) {
      statement.setNull(columnIndex, columnType);
    } else {
      switch ( columnType ) {
        case Types.ARRAY        ->
          statement.setArray(columnIndex, null);
        // Only the exact strings "true" and "1" give true. "TRUE", "yes" or "2" all give false.
        case Types.BIT, Types.BOOLEAN         ->
          statement.setBoolean(columnIndex, "true".equals(columnValue) || "1".equals(columnValue));
        case Types.TINYINT      ->
          statement.setByte(columnIndex, Byte.parseByte(columnValue));
        case Types.SMALLINT     ->
          statement.setShort(columnIndex, Short.parseShort(columnValue));
        case Types.INTEGER      ->
          statement.setInt(columnIndex, Integer.parseInt(columnValue));
        case Types.BIGINT       ->
          statement.setBigDecimal(columnIndex, new BigDecimal(columnValue));
        case Types.DECIMAL, Types.NUMERIC        ->
          statement.setBigDecimal(columnIndex, new BigDecimal(columnValue));
        case Types.FLOAT        ->
          statement.setFloat(columnIndex, Float.parseFloat(columnValue));
        case Types.REAL, Types.DOUBLE       ->
          statement.setDouble(columnIndex, Double.parseDouble(columnValue));
        case Types.CHAR         ->
          statement.setString(columnIndex, columnValue);
        case Types.VARCHAR, Types.LONGVARCHAR        ->
          statement.setString(columnIndex, columnValue);
        case Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR         ->
          statement.setString(columnIndex, columnValue);
        // The date and time patterns match the ones content() formats with, so values written by
        // writeXml can be read back. Text that does not fit the pattern raises ParseException.
        case Types.DATE         ->
          statement.setDate(columnIndex, new Date(parseDate(columnValue, "yyyy-MM-dd").getTime()));
        case Types.TIME         ->
          statement.setTime(columnIndex, new Time(parseDate(columnValue, "HH:mm:ss").getTime()));
        case Types.TIMESTAMP    ->
          statement.setTimestamp(columnIndex, new Timestamp(parseDate(columnValue, "yyyy-MM-dd HH:mm:ss").getTime()));
        // Binary values are Base64 text; "AQI=" decodes to the two bytes 1 and 2. Invalid Base64
        // throws IllegalArgumentException, which is not a ParseException.
        case Types.BLOB         ->
          statement.setBytes(columnIndex, Base64.getDecoder().decode(columnValue));
        case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY       ->
          statement.setBytes(columnIndex, Base64.getDecoder().decode(columnValue));
        default ->
          statement.setString(columnIndex, columnValue);
      }
    }
  }

  /**
   * Execute a DDL statement.
   *
   * @param sql
   * the DDL statement
   *
   * @throws SQLException
   * some database error
   */
  public final void ddl(String sql)
  throws SQLException {
    logger.trace("DDL SQL: " + sql);
    try (Connection connection = connection();
         Statement statement = connection.createStatement()) {
      try {
        statement.execute(sql);
        connection.commit();
      } catch ( SQLException ex ) {
        connection.rollback();
        throw ex;
      }
    }
  }

  /**
   * Get database connection. Derby refuses to close a connection whose transaction is still
   * active, so a write that fails is rolled back before its connection closes; otherwise the
   * connection stays open and keeps its locks.
   *
   * @return
   * the database connection
   *
   * @throws SQLException
   * some database error
   */
  private Connection connection()
  throws SQLException {
    Connection conn = dataSource.getConnection();
    // Autocommit is off on every connection handed out here. Each caller must commit its writes;
    // readers roll back before closing to end the transaction.
    conn.setAutoCommit(false);
    return conn;
  }

  /**
   * Create an SQL INSERT statement to insert all specified table columns.
   *
   * @param tableName
   * the table name
   * @param columnNames
   * the columns to insert
   *
   * @return
   * the INSERT statement
   */
  private String insertSql(String tableName, String[] columnNames) {
    // Names are uppercased because Derby stores unquoted identifiers in upper case. The column
    // names below are quoted, so they must already be upper case to match.
    tableName = notBlank(tableName, "tableName").trim().toUpperCase();
    notEmpty(columnNames, "columnNames");

    StringBuilder sb = new StringBuilder();
    sb.append("INSERT INTO ").append(tableName).append(" (");
    // For table "t" and columns "a", "b" this builds: INSERT INTO T ("A","B") VALUES (?,?).
    for ( int i = 0; i < columnNames.length; i++ ) {
      String columnName = notBlank(columnNames[i], "columnNames[" + i + "]").trim().toUpperCase();
      sb.append("\"").append(columnName).append("\"");
      if (i < columnNames.length - 1) {
        sb.append(",");
      }
    }
    sb.append(") VALUES (");
    for ( int i = 0; i < columnNames.length; i++ ) {
      sb.append("?");
      if (i < columnNames.length - 1) {
        sb.append(",");
      }
    }
    sb.append(")");

    return sb.toString();
  }

  /**
   * Create an SQL DELETE statement to delete all rows from a table.
   *
   * @param tableName
   * the table name
   *
   * @return
   * the DELETE statement
   */
  private String cleanSql(String tableName) {
    tableName = notBlank(tableName, "tableName").trim().toUpperCase();
    return "DELETE FROM " + tableName;
  }

  /**
   * Create a select statement to query all data from a specified table.
   *
   * @param tableName
   * the table name
   *
   * @return
   * the select statement
   */
  private String selectSql(String tableName) {
    tableName = notBlank(tableName, "tableName").trim().toUpperCase();
    return "SELECT * FROM " + tableName;
  }

  /**
   * Read out meta data of a table.
   *
   * @param tableName
   * the table name
   *
   * @return
   * all columns of the table, should not be empty
   */
  private Column[] metaData(String tableName) {
    tableName = notBlank(tableName, "tableName").trim().toUpperCase();

    try (Connection connection = connection();
         Statement statement = connection.createStatement()) {
      statement.setFetchDirection(ResultSet.FETCH_FORWARD);
      statement.setFetchSize(1);

      // The always-false predicate returns no rows but still yields the column metadata, listed in
      // the table's column order.
      String sql = "SELECT * FROM " + tableName + " WHERE 0 = 1";
      try (ResultSet resultSet = statement.executeQuery(sql)) {
        ResultSetMetaData meta = resultSet.getMetaData();

        int c = meta.getColumnCount();
        Column[] ret = new Column[c];
        for ( int i = 0; i < c; i++ ) {
          ret[i] = new Column(meta.getColumnName(i + 1), meta.getColumnType(i + 1));
        }

        connection.rollback();
        return ret;
      }
    } catch ( SQLException ex ) {
      throw new DbException(ex);
    }
  }

  /**
   * Read out a table result set.
   *
   * @param tableName
   * the table name
   * @param predicate
   * the condition of a WHERE clause, or blank for all rows
   *
   * @return
   * all rows, should not be {@code null} but can be empty
   */
  private Row[] resultSet(String tableName, String predicate) {
    notBlank(tableName, "tableName");
    // The lookup uses the name as given, like loadMetaData; selectSql uppercases it for the SQL.
    Column[] columns = notNull(tables.get(tableName), tableName + ".columns");

    try (Connection connection = connection();
         Statement statement = connection.createStatement()) {
      statement.setFetchDirection(ResultSet.FETCH_FORWARD);
      statement.setFetchSize(0);

      String sql = selectSql(tableName) + (StringUtils.isBlank(predicate) ? "" : " WHERE " + predicate);
      try (ResultSet resultSet = statement.executeQuery(sql)) {
        List<Row> rowList = new ArrayList<>();
        while (resultSet.next()) {
          String[] values = new String[resultSet.getMetaData().getColumnCount()];
          for ( int i = 0; i < values.length; i++ ) {
            // Values are matched to columns by position. This relies on SELECT * returning columns
            // in the same order as metaData() listed them.
            values[i] = content(resultSet, i + 1, columns[i].getType());
          }
          rowList.add(new Row(values));
        }
        connection.rollback();
        return rowList.toArray(new Row[0]);
      }
    } catch ( SQLException ex ) {
      throw new DbException(ex);
    }
  }

  /**
   * Create a string value from a result set value.
   *
   * @param resultSet
   * the result set to extract from
   * @param columnIndex
   * the column index
   * @param columnType
   * the column type
   *
   * @return
   * the content as string, empty for SQL NULL
   *
   * @throws SQLException
   * some low level database error
   */
  private String content(ResultSet resultSet, int columnIndex, int columnType)
  throws SQLException {
    return switch ( columnType ) {
      case Types.BIT, Types.BOOLEAN         -> {
        boolean blValue = resultSet.getBoolean(columnIndex);
        // wasNull() reports on the last value read, so it must be called after the getter. The
        // primitive getters return 0 or false for NULL, and only wasNull() tells the two apart.
        yield resultSet.wasNull() ? "" : blValue ? "true" : "false";
      }
      case Types.TINYINT              -> {
        byte btValue = resultSet.getByte(columnIndex);
        yield resultSet.wasNull() ? "" : String.valueOf(btValue);
      }
      case Types.SMALLINT             -> {
        short shValue = resultSet.getShort(columnIndex);
        yield resultSet.wasNull() ? "" : String.valueOf(shValue);
      }
      case Types.INTEGER              -> {
        int intValue = resultSet.getInt(columnIndex);
        yield resultSet.wasNull() ? "" : String.valueOf(intValue);
      }
      case Types.DECIMAL, Types.NUMERIC, Types.BIGINT  -> {
        BigDecimal biValue = resultSet.getBigDecimal(columnIndex);
        yield resultSet.wasNull() ? "" : biValue.toString();
      }
      case Types.FLOAT                -> {
        double flValue = resultSet.getFloat(columnIndex);
        yield resultSet.wasNull() ? "" : String.valueOf(flValue);
      }
      case Types.REAL, Types.DOUBLE   -> {
        double dbValue = resultSet.getDouble(columnIndex);
        yield resultSet.wasNull() ? "" : String.valueOf(dbValue);
      }
      case Types.CHAR                 -> {
        String chValue = resultSet.getString(columnIndex);
        yield resultSet.wasNull() ? "" : chValue;
      }
      case Types.VARCHAR              -> {
        String sValue = resultSet.getString(columnIndex);
        yield resultSet.wasNull() ? "" : sValue;
      }
      case Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR, Types.LONGVARCHAR -> {
        String sValue = resultSet.getString(columnIndex);
        yield resultSet.wasNull() ? "" : sValue;
      }
      case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY        -> {
        byte[] byValue = resultSet.getBytes(columnIndex);
        yield resultSet.wasNull() ? "" : Base64.getEncoder().encodeToString(byValue);
      }
      case Types.BLOB                 -> {
        byte[] byValue = resultSet.getBytes(columnIndex);
        yield resultSet.wasNull() ? "" : Base64.getEncoder().encodeToString(byValue);
      }
      case Types.DATE                 -> {
        Date dateValue = resultSet.getDate(columnIndex);
        yield resultSet.wasNull() ? "" : DateFormatUtils.format(dateValue, "yyyy-MM-dd");
      }
      case Types.TIME                 -> {
        Time timeValue = resultSet.getTime(columnIndex);
        yield resultSet.wasNull() ? "" : DateFormatUtils.format(timeValue, "HH:mm:ss");
      }
      case Types.TIMESTAMP            -> {
        Timestamp tsValue = resultSet.getTimestamp(columnIndex);
        yield resultSet.wasNull() ? "" : DateFormatUtils.format(tsValue, "yyyy-MM-dd HH:mm:ss");
      }
      case Types.ARRAY                -> {
        java.sql.Array arrayValue = resultSet.getArray(columnIndex);
        if (resultSet.wasNull() || arrayValue == null) {
          yield "";
        }
        // Array elements are joined with commas, for example {1,2,3} becomes "1,2,3".
        Object[] aryValue = (Object[])arrayValue.getArray();
        yield StringUtils.join(aryValue, ',');
      }
      default -> {
        Object objValue = resultSet.getObject(columnIndex);
        yield resultSet.wasNull() ? "" : String.valueOf(objValue);
      }
    };
  }

  /** {@inheritDoc} */
  @Override
  public void readXml(String tableName, InputStream stream)
  throws XMLStreamException {
    // loadMetaData must have been called for this table first; otherwise notNull rejects the
    // missing column list.
    Column[] columns = notNull(tables.get(tableName), tableName + ".columns");

    Row[] rows = DbUnitTableReader.read(stream)
      .stream()
      .map(row -> {
        String[] values = new String[columns.length];
        // XML attributes are matched to columns ignoring case. Attributes with no matching column
        // are dropped. Columns with no attribute stay null, and parameter() binds null as SQL
        // NULL.
        for ( Map.Entry<String, String> item : row.entrySet() ) {
          for ( int j = 0; j < columns.length; j++ ) {
            if (columns[j].getName().equalsIgnoreCase(item.getKey())) {
              values[j] = item.getValue();
            }
          }
        }
        return new Row(values);
      }).toArray(Row[]::new);
    logger.debug("read {} row(s) for {}", rows.length, tableName);

    // This replaces any rows read or loaded earlier for the table.
    tableRows.put(tableName, rows);
  }

  /**
   * Load meta data for a table from the database. Use {@link #load(String)} to prepare row content.
   *
   * @param tableName
   * the table name
   */
  @Override
  public void loadMetaData(String tableName) {
    tables.put(tableName, metaData(tableName));
  }

  /** {@inheritDoc} */
  @Override
  public void load(String tableName) {
    tableRows.put(tableName, resultSet(tableName, null));
  }

  /** {@inheritDoc} */
  @Override
  public void load(String tableName, String predicate) {
    tableRows.put(tableName, resultSet(tableName, predicate));
  }

  /** {@inheritDoc} */
  @Override
  public void writeXml(String tableName, OutputStream stream)
  throws XMLStreamException, FactoryConfigurationError {
    Column[] columns = notNull(tables.get(tableName), tableName + ".columns");
    // The rows may be null when nothing was read or loaded for this table.
    DbUnitTableWriter.write(tableName, columns, tableRows.get(tableName), stream);
  }

  /** {@inheritDoc} */
  @Override
  public void insertAll(boolean clean) {
    // The key order is the order in which loadMetaData was called, because the map is a
    // LinkedHashMap. Tables that others depend on should be registered first. They are then
    // deleted last and filled first.
    String[] tableNames = tables.keySet().toArray(new String[0]);

    // Clean in reverse order.
    if (clean) {
      for ( int i = tableNames.length - 1; i >= 0; i-- ) {
        clear(tableNames[i]);
      }
    }

    // Insert in original order.
    for ( String tableName : tableNames ) {
      Column[] columns = tables.get(tableName);
      Row[] rows = tableRows.get(tableName);
      insert(tableName, columns, rows);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void clearAll() {
    try (Connection connection = connection();
         Statement statement = connection.createStatement()) {
      // Tables are deleted in reverse registration order, children first as in insertAll, and all
      // deletes are committed together once every table has been processed.
      String[] tableNames = tables.keySet().toArray(new String[0]);
      try {
        for ( int i = tableNames.length - 1; i >= 0; i-- ) {
          statement.executeUpdate(cleanSql(tableNames[i]));
        }
        connection.commit();
      } catch ( SQLException ex ) {
        connection.rollback();
        throw ex;
      }
    } catch ( SQLException ex ) {
      throw new DbException(ex);
    }
  }

  /** {@inheritDoc} */
  @Override
  public Object[] executeQuery(String sql, Object... parameters) {
    List<Object[]> rows = executeQueryList(sql, parameters);
    // Both null and an empty result give null, so callers cannot tell "no rows" from any other
    // case.
    if (rows == null) {
      return null;
    } else if (rows.size() == 0) {
      return null;
    } else {
      return rows.get(0);
    }
  }

  /** {@inheritDoc} */
  @Override
  public List<Object[]> executeQueryList(String sql, Object... parameters) {
    try (Connection connection = connection();
         PreparedStatement statement = connection.prepareStatement(sql)) {
      for ( int i = 0; i < parameters.length; i++ ) {
        Object parameter = parameters[i];
        if (parameter == null) {
          // Nulls are rejected because no SQL type can be derived from a null value to bind it.
          throw new NullPointerException("Parameters[" + i + "] is null");
        } else if (parameter instanceof Integer) {
          statement.setInt(i + 1, (Integer)parameter);
        } else if (parameter instanceof Long) {
          // Long values are bound as BigDecimal, so 42L is sent as the decimal 42.
          statement.setBigDecimal(i + 1, BigDecimal.valueOf((Long)parameter));
        } else if (parameter instanceof BigDecimal) {
          statement.setBigDecimal(i + 1, (BigDecimal)parameter);
        } else if (parameter instanceof BigInteger) {
          statement.setBigDecimal(i + 1, new BigDecimal((BigInteger)parameter));
        } else if (parameter instanceof Byte) {
          statement.setByte(i + 1, (Byte)parameter);
        } else if (parameter instanceof Short) {
          statement.setShort(i + 1, (Short)parameter);
        } else if (parameter instanceof Double) {
          statement.setDouble(i + 1, (Double)parameter);
        } else if (parameter instanceof Float) {
          statement.setFloat(i + 1, (Float)parameter);
        } else {
          // Any other type, such as Boolean or a date, is bound as its String.valueOf text.
          statement.setString(i + 1, String.valueOf(parameter));
        }
      }

      try (ResultSet resultSet = statement.executeQuery()) {
        ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
        int l = resultSetMetaData.getColumnCount();

        List<Object[]> ret = new ArrayList<>();
        while (resultSet.next()) {
          Object[] row = new Object[l];
          for ( int i = 0; i < l; i++ ) {
            int columnType = resultSetMetaData.getColumnType(i + 1);
            row[i] = getRowValue(resultSet, i + 1, columnType);
          }
          ret.add(row);
        }

        // The query only reads, so the transaction is rolled back rather than committed before the
        // connection closes.
        connection.rollback();
        return ret;
      }
    } catch ( SQLException ex ) {
      throw new DbException(ex);
    }
  }

  /**
   * Get the JDBC row value.
   *
   * @param resultSet
   * the result set containing the row
   * @param columnIndex
   * the column index (one-based)
   * @param columnType
   * the column type
   *
   * @return
   * the row value
   *
   * @throws SQLException
   * some low level database error
   */
  private Object getRowValue(ResultSet resultSet, int columnIndex, int columnType)
  throws SQLException {
    return switch ( columnType ) {
      case Types.BLOB                 -> {
        // Blob positions are one-based, and the length is cast to int for getBytes. free() runs in
        // the finally block even when reading the bytes throws. BINARY columns are read by getObject.
        Blob blob = resultSet.getBlob(columnIndex);
        if (blob == null) {
          yield null;
        }
        try {
          long blobLength = blob.length();
          yield blob.getBytes(1, (int)blobLength);
        } finally {
          blob.free();
        }
      }
      // JDBC date and time values are converted to plain java.util.Date.
      case Types.DATE         -> plainDate(resultSet.getDate(columnIndex));
      case Types.TIME         -> plainDate(resultSet.getTime(columnIndex));
      case Types.TIMESTAMP    -> plainDate(resultSet.getTimestamp(columnIndex));
      default -> resultSet.getObject(columnIndex);
    };
  }

  /**
   * Convert a JDBC date or time value to a plain {@link java.util.Date}.
   *
   * @param value
   * the JDBC value, {@code null} for SQL NULL
   *
   * @return
   * the plain date, or {@code null} for SQL NULL
   */
  private static java.util.Date plainDate(java.util.Date value) {
    return value == null ? null : new java.util.Date(value.getTime());
  }

  /**
   * INSERT content into a table.
   *
   * @param tableName
   * the table name
   * @param columns
   * the meta data of all columns
   * @param rows
   * the content rows to insert
   */
  private void insert(String tableName, Column[] columns, Row[] rows) {
    // The table name is only trimmed here; insertSql uppercases it for the SQL, while log messages
    // keep the caller's spelling.
    tableName = notBlank(tableName, "tableName").trim();
    notEmpty(columns, "columns");

    String sql = insertSql(tableName, Stream.of(columns).map(Column::getName).toArray(String[]::new));
    logger.trace("INSERT SQL: " + sql);
    try (Connection connection = connection();
         PreparedStatement statement = connection.prepareStatement(sql)) {
      // Null rows mean nothing was read or loaded for this table. The transaction is still
      // committed, with no rows inserted.
      try {
        if (rows != null) {
          for ( Row row : rows ) {
            for ( int i = 0; i < columns.length; i++ ) {
              String obj = row.get(i);
              try {
                // A value that fails to parse is logged at warn level and bound as SQL NULL, so no
                // earlier row's value is kept; processing continues with the next column.
                parameter(statement, i + 1, columns[i].getType(), obj);
              } catch ( ParseException ex ) {
                logger.warn("cannot create parameter[{}] of: {}, {}", i + 1, obj, dumpException(ex));
                statement.setNull(i + 1, columns[i].getType());
              }
            }
            // Each row is its own executeUpdate, but all rows share one transaction. An exception
            // on any row rolls back the rows before it and is thrown before the commit.
            statement.executeUpdate();
          }
          logger.debug("inserted {} row(s) into {}", rows.length, tableName);
        }
        connection.commit();
      } catch ( SQLException | RuntimeException ex ) {
        connection.rollback();
        throw ex;
      }
    } catch ( SQLException ex ) {
      throw new DbException(ex);
    }
  }

  /**
   * DELETE all rows from a table.
   *
   * @param tableName
   * the table name
   */
  private void clear(String tableName) {
    try (Connection connection = connection();
         Statement statement = connection.createStatement()) {
      try {
        // The returned count is the number of deleted rows and is used only for logging.
        int c = statement.executeUpdate(cleanSql(tableName));
        logger.debug("deleted {} row(s) from {}", c, tableName);
        connection.commit();
      } catch ( SQLException ex ) {
        connection.rollback();
        throw ex;
      }
    } catch ( SQLException ex ) {
      throw new DbException(ex);
    }
  }
}
