package org.xx.armory.db;

import org.xx.armory.commons.LifeCycle;

/**
 * A database transaction which enrolls resources and commits or rolls back them.
 *
 */
public interface Transaction extends AutoCloseable, LifeCycle
{
  /**
   * Enroll a resource in the transaction.
   *
   * @param resource  resource to be enrolled.
   * @return the connection.
   */
  ConnectionRef enroll(Object resource);

  /**
   * Un-Enroll a resource in the transaction
   *
   * @param resource  resource to be revoked.
   */
  void revoke(Object resource);

  /**
   * Mark the transaction as dirty.
   */
  void setDirty();

  /**
   * Commit the transaction.
   */
  void commit();

  /**
   * Rollback the transaction.
   */
  void rollback();
}
