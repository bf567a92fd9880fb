/*
 * Holds the DataSource and TransactionProperties that concrete transaction managers use to build
 * transactions. openConnection wraps the data source in a lazy ConnectionRef. That ref opens a
 * JDBC connection on the first execute, keeps it for later calls, and opens a new one after the
 * old one is closed. Both setters reject null.
 */
package org.xx.armory.db.impl;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.ConnectionRef;
import org.xx.armory.db.SqlAction;
import org.xx.armory.db.TransactionManager;
import org.xx.armory.db.TransactionProperties;

/**
 * 抽象的事务管理类
 * 
 */
public abstract class AbstractTransactionManager implements TransactionManager
{

    /**
     * Starts as a default object, and getProperties hands out this same instance. Subclass
     * constructors change it in place, and managers pass it to every transaction they create, so
     * one change shows in all of them.
     */
    private TransactionProperties properties = new TransactionProperties();
    private DataSource dataSource;

    protected AbstractTransactionManager()
    {

    }

    /**
     * Each call builds a new wrapper, and no connection is opened until its first execute; if no
     * data source has been set, the wrapper's constructor rejects the null.
     */
    protected final ConnectionRef openConnection()
    {

        return new ConnectionWrapper( dataSource );
    }

    @Override
    public final DataSource getDataSource()
    {

        return dataSource;
    }

    @Override
    public final void setDataSource( DataSource dataSource )
    {

        this.dataSource = Validators.notNull( dataSource, "dataSource" );
    }

    public final TransactionProperties getProperties()
    {

        return properties;
    }

    @Override
    public final void setProperties( TransactionProperties properties )
    {

        this.properties = Validators.notNull( properties, "properties" );
    }


    private static final class ConnectionWrapper implements ConnectionRef
    {

        private final Object connectionLock;
        private final DataSource dataSource;
        /**
         * volatile so that the lock-free first read in execute and close sees the latest
         * assignment made under the lock.
         */
        private volatile Connection connection;

        ConnectionWrapper( DataSource dataSource )
        {

            this.dataSource = Validators.notNull( dataSource, "dataSource" );
            connectionLock = new Object();
            connection = null;
        }

        private static boolean isAlive( Connection connection )
            throws SQLException
        {

            return ( connection != null ) && !connection.isClosed();
        }

        @Override
        public final <R> R execute( SqlAction<R> action )
            throws SQLException
        {

            // Double-checked locking: a live connection is used without taking the lock, and the
            // re-read under the lock stops two threads from each opening a connection.
            Connection connection = this.connection;
            if ( !isAlive( connection ) )
                synchronized ( connectionLock )
                {
                    connection = this.connection;
                    if ( !isAlive( connection ) )
                    {
                        // If getConnection throws, the field keeps its old value and the
                        // SQLException goes to the caller.
                        connection = dataSource.getConnection();
                        this.connection = connection;
                    }
                }
            // The action runs outside the lock, and the connection stays open after it for the
            // next call.
            return action.call( connection );
        }

        @Override
        public final void close()
            throws SQLException
        {

            // A null connection makes close do nothing; otherwise the field is reset to null, so a
            // later execute opens a fresh connection.
            Connection connection = this.connection;
            if ( connection != null )
                synchronized ( connectionLock )
                {
                    connection = this.connection;
                    if ( connection != null )
                    {
                        connection.close();
                        this.connection = null;
                    }
                }
        }

    }

}
