package org.xx.armory.db;

import javax.sql.DataSource;

import org.xx.armory.commons.LifeCycle;

/**
 * Makes {@link Session}s over a data source. Set the data source, initialize, then open sessions.
 */
public interface SessionFactory extends LifeCycle, AutoCloseable {

    void setDataSource(DataSource dataSource);

    /**
     * Open a session.
     *
     * @return an initialized session; closing it ends its use of the transaction.
     */
    Session newSession();
}
