package org.xx.armory.db;

import java.util.Set;

/**
 * A named parameter of a SQL statement or a stored procedure.
 */
public interface Parameter {

    String getName();

    ParameterType getParameterType();

    Set<ParameterDirection> getDirections();

    Object getValue();

    /**
     * Set the value; used for the OUT value of a stored procedure.
     *
     * @param value  the value.
     */
    void setValue(Object value);
}
