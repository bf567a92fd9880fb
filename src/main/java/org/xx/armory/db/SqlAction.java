package org.xx.armory.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Work done on a JDBC connection.
 */
@FunctionalInterface
public interface SqlAction<R> {

    R call(Connection connection) throws SQLException;
}
