package org.xx.armory.db;

/**
 * The direction of a {@link Parameter}.
 */
public enum ParameterDirection {
    IN,
    OUT
}
