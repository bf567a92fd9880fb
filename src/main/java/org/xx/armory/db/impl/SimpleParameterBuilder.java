/*
 * Collects type, directions and value for one named parameter, and on build turns them into a
 * SimpleParameter registered with the given session. Type defaults to STRING and directions to IN.
 * Only a java.util.Date value is shifted by the START_ and END_ types; any other value passes
 * through unchanged.
 */
package org.xx.armory.db.impl;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;

import org.apache.commons.lang3.time.DateUtils;
import org.xx.armory.db.MatchType;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterBuilder;
import org.xx.armory.db.ParameterDirection;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;

import static org.xx.armory.commons.Validators.notBlank;
import static org.xx.armory.commons.Validators.notEmpty;
import static org.xx.armory.commons.Validators.notNull;

/**
 * Builds a {@link SimpleParameter} and adds it to its session. A date of type START_DATE,
 * START_MONTH or START_YEAR moves to the first millisecond of its day, month or year, one of type
 * END_DATE, END_MONTH or END_YEAR to the last (default time zone).
 */
public final class SimpleParameterBuilder implements ParameterBuilder {
    private final Session session;
    private final String name;
    private ParameterType type = ParameterType.STRING;
    private EnumSet<ParameterDirection> directions = EnumSet.of(ParameterDirection.IN);
    private Object value;

    public SimpleParameterBuilder(Session session, String name) {
        this.session = notNull(session, "session");
        this.name = notBlank(name, "name");
    }

    /**
     * Subtracts one millisecond, turning the start of the next period into the last instant of the
     * current one.
     */
    private static Date lastMillisecondBefore(Date date) {
        return DateUtils.addMilliseconds(date, -1);
    }

    @Override
    public ParameterBuilder setType(ParameterType type) {
        this.type = notNull(type, "type");
        return this;
    }

    @Override
    public ParameterBuilder setDirections(ParameterDirection... directions) {
        notEmpty(directions, "directions");
        // EnumSet.of takes the first element plus the whole array again; the repeated first
        // element collapses in the set.
        this.directions = EnumSet.of(directions[0], directions);
        return this;
    }

    @Override
    public ParameterBuilder setValue(Object value) {
        this.value = value;
        return this;
    }

    @Override
    public Parameter build() {
        Object v = value;
        // A Calendar or any non-Date value skips the shift, even for START_ and END_ types.
        if (v instanceof Date d) {
            v = switch (type) {
                case START_DATE -> DateUtils.truncate(d, Calendar.DATE);
                case START_MONTH -> DateUtils.truncate(d, Calendar.MONTH);
                case START_YEAR -> DateUtils.truncate(d, Calendar.YEAR);
                // For a time of 13:45:10, truncating gives 00:00:00.000 of that day, adding a day
                // gives midnight of the next, and the step back yields 23:59:59.999 of the same
                // day.
                case END_DATE -> lastMillisecondBefore(DateUtils.addDays(DateUtils.truncate(d, Calendar.DATE), 1));
                case END_MONTH -> lastMillisecondBefore(DateUtils.addMonths(DateUtils.truncate(d, Calendar.MONTH), 1));
                case END_YEAR -> lastMillisecondBefore(DateUtils.addYears(DateUtils.truncate(d, Calendar.YEAR), 1));
                default -> d;
            };
        }
        // SimpleParameter copies the directions, so reusing this builder cannot change a parameter
        // already built; each build call registers a further parameter.
        final Parameter parameter = new SimpleParameter(name, type, directions, MatchType.EXACT, v);
        session.addParameter(parameter);
        return parameter;
    }
}
