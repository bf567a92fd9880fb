package org.xx.armory.db;

/**
 * The properties of a {@link Transaction}.
 *
 */
public final class TransactionProperties
{
  /**
   * Both flags default to false: a new instance describes a transaction that is neither
   * serializable nor auto-committing. This is a plain mutable holder with no synchronization.
   */
  private boolean serializable = false;
  private boolean autoCommit   = false;

  /**
   * Query whether the transaction is having serializable feature.
   *
   * @return <code>true</code> if the transaction is having serializable feature, otherwise <code>false</code>.
   */
  public boolean isSerializable() {
    return serializable;
  }

  /**
   * Set whether the transaction is having serializable feature.
   *
   * @param serializable  <code>true</code> if the transaction is having serializable feature, otherwise <code>false</code>.
   */
  public void setSerializable(boolean serializable) {
    this.serializable = serializable;
  }

  /**
   * Query whether the transaction is having autocommit feature.
   *
   * @return <code>true</code> if the transaction is having autocommit feature, otherwise <code>false</code>.
   */
  public boolean isAutoCommit() {
    return autoCommit;
  }

  /**
   * Set whether the transaction is having autocommit feature.
   *
   * @param autoCommit  <code>true</code> if the transaction is having autocommit feature, otherwise <code>false</code>.
   */
  public void setAutoCommit(boolean autoCommit) {
    this.autoCommit = autoCommit;
  }
}
