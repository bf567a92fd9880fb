package org.xx.armory.db;

/**
 * Builds a {@link Parameter} of a {@link Session}.
 */
public interface ParameterBuilder {

    /**
     * @param type  the type, {@link ParameterType#STRING} when not set.
     */
    ParameterBuilder setType(ParameterType type);

    /**
     * @param directions  the directions, {@link ParameterDirection#IN} when not set.
     */
    ParameterBuilder setDirections(ParameterDirection... directions);

    ParameterBuilder setValue(Object value);

    /**
     * Build the parameter and add it to the session.
     *
     * @return the parameter, whose OUT value can be read after the call.
     */
    Parameter build();
}
