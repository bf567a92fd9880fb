package org.xx.armory.db;

/**
 * How a {@link Parameter} value is matched.
 */
public enum MatchType {
    EXACT
}
