/*
 * Runs a JDBC transaction over a ConnectionRef, with a lifecycle from the base class.
 * setConnection and setProperties must be called before initialize. initialize turns off
 * auto-commit and picks the isolation level. After that, commit and rollback reach the database
 * only if setDirty has been called since the transaction began or since the last commit or
 * rollback. dispose always rolls back and closes the connection. The dirty flag is the shared
 * state behind all of these steps. Subclasses build enrollment on top by handing out
 * getConnection().
 */
package org.xx.armory.db.impl;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.AbstractLifeCycle;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.ConnectionRef;
import org.xx.armory.db.DbException;
import org.xx.armory.db.Transaction;
import org.xx.armory.db.TransactionProperties;

/**
 * 抽象的事务实现类.
 * <p>
 * {@link #isDirty()} 标识了当前事务体是否为脏(更新过)，未更新过的事务在提交和回滚时不做任何操作。
 * 
 */
abstract class AbstractTransaction extends AbstractLifeCycle implements Transaction
{

    private final Logger logger = LoggerFactory.getLogger( AbstractTransaction.class );
    private ConnectionRef connection = null;
    private TransactionProperties properties = null;
    /**
     * Set by setDirty, and cleared by initialize, a successful commit or rollback, and dispose;
     * while it is false, commit and rollback return at once.
     */
    private boolean dirty = false;

    protected AbstractTransaction()
    {

    }

    @Override
    public void initialize() throws Exception
    {

        super.initialize();
        // Inside the lambda, connection is the JDBC Connection passed in by the ConnectionRef, not
        // this field; both fields must already be set, or this line or the properties lookup fails
        // with a NullPointerException.
        connection.execute( ( connection ) -> {

            connection.setAutoCommit( false );
            // Only two levels are ever chosen: serializable properties give
            // TRANSACTION_SERIALIZABLE, and any other give TRANSACTION_READ_COMMITTED.
            connection.setTransactionIsolation( properties.isSerializable() ? Connection.TRANSACTION_SERIALIZABLE
                                                                            : Connection.TRANSACTION_READ_COMMITTED );
            dirty = false;
            logger.trace( "begin transaction {}", connection );
            return null;
        } );
    }

    @Override
    public void dispose() throws Exception
    {

        super.dispose();
        connection.execute( ( connection ) -> {

            try
            {
                //关闭数据库连接时，没提交的修改一定会丢失，不用判断是否自动提交即可回退(但自动提交依然回退就有点问题了)
                if ( isDirty() )
                    logger.trace( "rollback un-committed data before closing transaction {}", this.connection );
                // The rollback runs whatever the flag says; the flag only decides whether the
                // trace message is written.
                connection.rollback();
                dirty = false;
            } finally
            {
                // In the finally block, so the JDBC connection is closed even when rollback
                // throws.
                connection.close();
                logger.trace( "close transaction {}", connection );
            }
            return null;
        } );

    }

    /**
     * 当前事务体是否为脏(更新过).
     * 
     * @return 如果事务是脏的(更新过)，则返回<code>TRUE</code>，否则返回<code>FALSE</code>
     */
    private boolean isDirty()
    {

        return dirty;
    }

    @Override
    public final void setDirty()
    {

        this.dirty = true;
    }

    @Override
    public void commit()
    {

        assertInitialized();

        // A clean transaction returns without touching the database.
        if ( !isDirty() )
            return;

        try
        {
            connection.execute( ( connection ) -> {

                // dirty is cleared only after commit returns, so a failed commit leaves the
                // transaction dirty and a later rollback or dispose still discards the work.
                connection.commit();
                dirty = false;
                logger.trace( "commit transaction {}", connection );
                return null;
            } );
        } catch ( SQLException ex )
        {
            // The checked SQLException from execute is rethrown as the unchecked DbException, so
            // callers of commit need no throws clause.
            throw new DbException( ex );
        }

    }

    @Override
    public void rollback()
    {

        assertInitialized();

        if ( !isDirty() )
            return;

        try
        {
            connection.execute( ( connection ) -> {

                // As with commit, a failed rollback leaves dirty set to true.
                connection.rollback();
                dirty = false;
                logger.trace( "rollback transaction {}", connection );
                return null;
            } );
        } catch ( SQLException ex )
        {
            throw new DbException( ex );
        }

    }

    /**
     * 获取数据库连接信息
     * 
     * @return 返回数据库连接信息
     */
    protected final ConnectionRef getConnection()
    {

        return connection;
    }

    /**
     * 设置数据库连接信息
     * 
     * @param connection
     */
    public final void setConnection( ConnectionRef connection )
    {

        // The connection can be swapped only before initialize, and null is rejected.
        assertNotInitialized();
        this.connection = Validators.notNull( connection, "connection" );
    }

    /**
     * 获取事务属性
     * 
     * @return 返回事务属性
     */
    protected final TransactionProperties getProperties()
    {

        return properties;
    }

    /**
     * 设置事务属性
     * 
     * @param properties
     */
    public final void setProperties( TransactionProperties properties )
    {

        // Same rule as setConnection: only before initialize, and never null.
        assertNotInitialized();
        this.properties = Validators.notNull( properties, "properties" );
    }

}
