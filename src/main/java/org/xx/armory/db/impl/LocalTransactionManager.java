/*
 * Hands every caller one shared MonopolyTransaction. That transaction is created lazily under a
 * lock and created again once the current one is no longer active. The constructor turns on
 * auto-commit in the manager's properties, so each revoke on the shared transaction commits. close
 * closes the current transaction if it is active.
 */
package org.xx.armory.db.impl;

import org.xx.armory.commons.SysUtils;
import org.xx.armory.db.DbException;
import org.xx.armory.db.Transaction;
import org.xx.armory.db.TransactionManager;

/**
 * 本地事务管理器.
 * <p>
 * 所有调用者共享同一个{@link MonopolyTransaction}，该事务被设置为自动提交：使用者撤销时即提交数据。
 * 
 */
public final class LocalTransactionManager extends AbstractTransactionManager implements TransactionManager,
                                                                                        AutoCloseable
{

    private final Object transactionLock = new Object();
    private volatile MonopolyTransaction transaction = null;

    public LocalTransactionManager()
    {

        // Changes the shared properties object that current() passes to each new transaction;
        // MonopolyTransaction.revoke reads this flag.
        getProperties().setAutoCommit( true );
    }

    @Override
    public Transaction current()
        throws DbException
    {

        // Read the volatile field once without the lock, then read it again under the lock so only
        // one thread builds the replacement.
        MonopolyTransaction transaction = this.transaction;
        if ( !SysUtils.isActive( transaction ) )
            synchronized ( transactionLock )
            {
                transaction = this.transaction;
                if ( !SysUtils.isActive( transaction ) )
                {
                    try
                    {
                        transaction = new MonopolyTransaction();
                        transaction.setConnection( openConnection() );
                        transaction.setProperties( getProperties() );
                        transaction.initialize();
                        // The field is set only after initialize succeeds, so other threads never
                        // get a transaction that is not initialized.
                        this.transaction = transaction;
                    } catch ( Exception ex )
                    {
                        // Releases the connection that a failed initialize() has already opened.
                        SysUtils.closeQuietly( transaction );
                        throw new IllegalStateException( "cannot create local transaction", ex );
                    }
                }
            }

        return this.transaction;
    }

    @Override
    public void close()
        throws Exception
    {

        Transaction transaction = this.transaction;
        if ( SysUtils.isActive( transaction ) )
            synchronized ( transactionLock )
            {
                transaction = this.transaction;
                if ( SysUtils.isActive( transaction ) )
                {
                    // The field is not cleared; the next current() call builds a new transaction
                    // if SysUtils.isActive reports the closed one as inactive.
                    transaction.close();
                }
            }

    }

}
