package org.xx.armory.db;

import javax.sql.DataSource;

/**
 * Hands out the current {@link Transaction} over a data source.
 */
public interface TransactionManager {

    /**
     * Get the current transaction, creating it when there is no active one.
     *
     * @return the current transaction.
     */
    Transaction current();

    DataSource getDataSource();

    void setDataSource(DataSource dataSource);

    void setProperties(TransactionProperties properties);
}
