package org.xx.armory.db;

import java.sql.SQLException;

/**
 * A reference to a JDBC connection, which runs actions on it.
 */
public interface ConnectionRef {

    /**
     * Run an action on the connection.
     *
     * @param action  the action.
     * @return the result of the action.
     * @throws SQLException if the action or the connection fails.
     */
    <R> R execute(SqlAction<R> action) throws SQLException;

    /**
     * Close the connection.
     *
     * @throws SQLException if closing fails.
     */
    void close() throws SQLException;
}
