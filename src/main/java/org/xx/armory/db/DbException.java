package org.xx.armory.db;

/**
 * Unchecked exception for failures of the data layer.
 */
public class DbException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DbException(String message) {

        super(message);
    }

    public DbException(Throwable cause) {

        super(cause);
    }
}
