package org.xx.armory.db.impl;

import javax.sql.DataSource;

import org.xx.armory.commons.AbstractLifeCycle;
import org.xx.armory.db.DbException;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.Transaction;

import static org.xx.armory.commons.Validators.notNull;

/**
 * Base of the session factories: all sessions share the one transaction of a
 * {@link LocalTransactionManager}, which commits when a session is closed.
 */
public abstract class AbstractSessionFactory extends AbstractLifeCycle implements SessionFactory {
    private DataSource dataSource;
    private LocalTransactionManager transactionManager;

    @Override
    public final void setDataSource(DataSource dataSource) {
        assertNotInitialized();
        this.dataSource = notNull(dataSource, "dataSource");
    }

    @Override
    public void initialize() throws Exception {
        super.initialize();
        transactionManager = new LocalTransactionManager();
        transactionManager.setDataSource(dataSource);
    }

    @Override
    public void dispose() throws Exception {
        super.dispose();
        transactionManager.close();
    }

    @Override
    public final Session newSession() {
        assertInitialized();
        final Session session = newSession(transactionManager.current());
        try {
            session.initialize();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DbException(ex);
        }
        return session;
    }

    /**
     * Make the provider's session.
     *
     * @param transaction  the transaction of the session.
     * @return the session, not yet initialized.
     */
    protected abstract Session newSession(Transaction transaction);
}
