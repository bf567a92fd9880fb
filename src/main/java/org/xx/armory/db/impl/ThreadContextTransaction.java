/*
 * Lets any number of users enroll in one transaction, tracked in a plain HashSet. enroll records
 * the user and returns the shared connection. revoke only forgets the user and never commits, so
 * committing is up to the caller.
 */
package org.xx.armory.db.impl;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.NotThreadSafe;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.ConnectionRef;
import org.xx.armory.db.Transaction;

/**
 * 线程上下文事务.
 * <p>
 * 允许多个使用者同时登记。本类不具备线程安全性，不可使用不同的线程来共享<strong>同一个</strong>事务，
 * 每个线程应使用单独的实例。
 * 
 */
@NotThreadSafe
public class ThreadContextTransaction extends AbstractTransaction implements Transaction
{

    private final Logger logger = LoggerFactory.getLogger( ThreadContextTransaction.class );
    private Set<Object> users = new HashSet<>();

    @Override
    public ConnectionRef enroll( Object user )
    {

        Validators.notNull( user, "user" );

        // Enrolling the same or an equal user twice keeps one entry, and one revoke then removes
        // it.
        users.add( user );
        logger.trace( super.toString() + " enroll " + user );
        return getConnection();
    }

    @Override
    public void revoke( Object user )
    {

        Validators.notNull( user, "user" );

        // Removing a user who was never enrolled does nothing.
        users.remove( user );
        logger.trace( super.toString() + " revoke " + user );
    }

    @Override
    public final String toString()
    {

        // getClass() prints with a "class " prefix, followed by the enrolled users joined by
        // commas.
        return getClass() + "{users=[" + StringUtils.join( users, "," ) + "]}";
    }

}
