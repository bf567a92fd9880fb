package org.xx.armory.db.impl;

import org.xx.armory.db.Session;
import org.xx.armory.db.Transaction;

/**
 * The session factory of the provider "derby".
 */
public final class DerbySessionFactory extends AbstractSessionFactory {
    @Override
    protected Session newSession(Transaction transaction) {
        return new DerbySession(transaction);
    }
}
