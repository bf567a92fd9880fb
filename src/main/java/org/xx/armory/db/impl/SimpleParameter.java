/*
 * Holds one named parameter. Everything but the value is fixed and checked at construction. The
 * value stays settable so an OUT result can be written back after a call.
 */
package org.xx.armory.db.impl;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.xx.armory.db.MatchType;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterDirection;
import org.xx.armory.db.ParameterType;

import static org.xx.armory.commons.Validators.notBlank;
import static org.xx.armory.commons.Validators.notNull;

/**
 * A plain {@link Parameter}.
 */
public final class SimpleParameter implements Parameter {
    private final String name;
    private final ParameterType parameterType;
    private final Set<ParameterDirection> directions;
    private final MatchType matchType;
    private Object value;

    public SimpleParameter(String name, ParameterType parameterType, Set<ParameterDirection> directions,
                           MatchType matchType, Object value) {
        // The name is stored as notBlank returns it, which ValidatorsTest expects to be trimmed.
        this.name = notBlank(name, "name");
        this.parameterType = notNull(parameterType, "parameterType");
        // The directions are copied, so later changes to the caller's set do not reach this
        // parameter; EnumSet.copyOf rejects an empty collection that is not itself an EnumSet.
        this.directions = Collections.unmodifiableSet(EnumSet.copyOf(notNull(directions, "directions")));
        this.matchType = notNull(matchType, "matchType");
        // A null value is allowed.
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ParameterType getParameterType() {
        return parameterType;
    }

    @Override
    public Set<ParameterDirection> getDirections() {
        return directions;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "{name=" + name + ", type=" + parameterType + ", directions=" + directions + ", match=" + matchType
                + ", value=" + value + "}";
    }
}
