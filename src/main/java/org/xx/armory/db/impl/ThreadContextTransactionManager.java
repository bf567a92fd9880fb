/*
 * Gives each thread its own ThreadContextTransaction through a ThreadLocal, with auto-commit
 * turned off. current() initializes the calling thread's instance whenever it is not active, using
 * a new connection and the shared properties. close only touches the calling thread's transaction
 * and drops it from the ThreadLocal.
 */
package org.xx.armory.db.impl;

import org.xx.armory.commons.SysUtils;
import org.xx.armory.db.DbException;
import org.xx.armory.db.Transaction;
import org.xx.armory.db.TransactionManager;

/**
 * 基于线程上下文的事务管理器.
 * <p>
 * 通过为每个线程单独设置自己的事务上下文来为各个并发的线程实现独立事务控制。
 * 
 */
public final class ThreadContextTransactionManager extends AbstractTransactionManager
    implements
    TransactionManager,
    AutoCloseable
{

    private final ThreadLocal<ThreadContextTransaction> transactionRef;

    public ThreadContextTransactionManager()
    {

        getProperties().setAutoCommit( false );
        // Each thread gets a new, uninitialized instance the first time it calls get().
        transactionRef = ThreadLocal.withInitial( ThreadContextTransaction::new );
    }

    @Override
    public Transaction current()
        throws DbException
    {

        ThreadContextTransaction transaction = transactionRef.get();

        // An inactive instance is set up and initialized in place; a failure closes it quietly and
        // rethrows, wrapped in an IllegalStateException.
        if ( !SysUtils.isActive( transaction ) )
        {
            try
            {
                transaction.setConnection( openConnection() );
                transaction.setProperties( getProperties() );
                transaction.initialize();
            } catch ( Exception ex )
            {
                // Releases the connection that a failed initialize() has already opened.
                SysUtils.closeQuietly( transaction );
                throw new IllegalStateException( "cannot create thread context transaction", ex );
            }

        }

        return transaction;
    }

    @Override
    public void close()
        throws Exception
    {

        ThreadContextTransaction transaction = transactionRef.get();
        // Removed before closing, so the next current() on this thread starts from a new instance
        // even if close throws.
        transactionRef.remove();

        if ( SysUtils.isActive( transaction ) )
            transaction.close();
    }

}
