package org.xx.armory.db.impl;

import org.xx.armory.db.Session;
import org.xx.armory.db.Transaction;

/**
 * The session factory of the provider "oracle".
 */
public final class OracleSessionFactory extends AbstractSessionFactory {
    @Override
    protected Session newSession(Transaction transaction) {
        return new OracleSession(transaction);
    }
}
