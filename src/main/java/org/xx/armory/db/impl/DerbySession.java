package org.xx.armory.db.impl;

import org.xx.armory.db.Transaction;

/**
 * A session on Apache Derby.
 */
public final class DerbySession extends AbstractSession {
    public DerbySession(Transaction transaction) {
        super(transaction);
    }
}
