package org.xx.armory.db;

/**
 * The type of a {@link Parameter}. The START_ and END_ types move a date to the first or the last
 * millisecond of its day, month or year.
 */
public enum ParameterType {
    STRING,
    INTEGER,
    DECIMAL,
    DATETIME,
    START_DATE,
    START_MONTH,
    START_YEAR,
    END_DATE,
    END_MONTH,
    END_YEAR,
    DOUBLE,
    BOOLEAN,
    BINARY,
    RESULT_SET
}
