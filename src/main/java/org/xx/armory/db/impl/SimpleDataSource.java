/*
 * A DataSource without pooling: every getConnection call asks DriverManager for a new connection
 * with the current URL and credentials, and the caller must close it. Setters take effect on the
 * next call because nothing is cached. Log writer and login timeout settings go to DriverManager,
 * so they apply across the JVM, not just to this object.
 */
package org.xx.armory.db.impl;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.xx.armory.commons.AbstractLifeCycle;

import static org.xx.armory.commons.Validators.notBlank;

/**
 * A {@link DataSource} that opens a new connection from {@link DriverManager} for each call.
 * {@link #initialize()} loads the driver class.
 */
public class SimpleDataSource extends AbstractLifeCycle implements DataSource {
    private String driverClassName;
    private String url;
    private String username;
    private String password;

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void initialize() throws Exception {
        // The base check runs first, so a second initialize throws before the driver class is
        // loaded again.
        super.initialize();
        // Loading the class lets a driver register itself with DriverManager; a blank name throws
        // instead.
        Class.forName(notBlank(driverClassName, "driverClassName"));
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Null username and password are passed through as they are.
        return getConnection(username, password);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // The URL is checked on every call, so a missing one fails here, not at initialize.
        return DriverManager.getConnection(notBlank(url, "url"), username, password);
    }

    @Override
    public PrintWriter getLogWriter() {
        return DriverManager.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) {
        DriverManager.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) {
        DriverManager.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() {
        return DriverManager.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself can be unwrapped; it wraps no other data source.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("not a wrapper for " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
