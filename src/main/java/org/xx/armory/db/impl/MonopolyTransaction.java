/*
 * Lets one user hold the transaction at a time, using an atomic reference for lock-free checks.
 * enroll claims the free slot and returns the connection. revoke frees the slot when the given
 * user holds it, then commits if the properties ask for auto-commit.
 */
package org.xx.armory.db.impl;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.ConnectionRef;
import org.xx.armory.db.Transaction;

/**
 * 独占式事务<br>
 * 同一时间只允许一个使用者登记，使用者撤销后如果设置了自动提交，则提交数据。
 * 
 */
public class MonopolyTransaction extends AbstractTransaction implements Transaction
{

    private final Logger logger = LoggerFactory.getLogger( MonopolyTransaction.class );
    private final AtomicReference<Object> user = new AtomicReference<>();

    @Override
    public final ConnectionRef enroll( Object user )
    {

        Validators.notNull( user, "user" );

        // Stores the user only when the slot is empty and returns the earlier value; for example,
        // with A enrolled, enroll(B) sees A, leaves A in place and throws.
        final Object oldUser = this.user.getAndUpdate( ( u ) -> u == null ? user : u );
        if ( oldUser != null )
            throw new IllegalStateException( "user " + this.user.get() + " already exists" );

        logger.trace( super.toString() + " enroll " + user );
        return getConnection();
    }

    @Override
    public final void revoke( Object user )
    {

        Validators.notNull( user, "user" );

        // Clears the slot only if the current holder equals user; when nobody is enrolled the
        // result is also null, so the call still goes on to the commit step.
        final Object newUser = this.user.updateAndGet( ( u ) -> Objects.equals( u, user ) ? null : u );
        if ( newUser != null )
            throw new IllegalStateException( "user " + this.user.get() + " already exists" );
        logger.trace( super.toString() + " revoke " + user );

        if ( getProperties().isAutoCommit() )
        {
            logger.trace( super.toString() + " commit automatically" );
            // The commit reaches the database only if setDirty was called since the last commit or
            // rollback.
            commit();
        }
    }

}
