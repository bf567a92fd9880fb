package org.xx.armory.db;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One row of a result, read by a {@link Mapper}. Column indexes start at 0.
 */
public interface DbRow {

    String getString(int index);

    Integer getInteger(int index);

    Long getLong(int index);

    BigDecimal getDecimal(int index);

    Double getDouble(int index);

    Date getDate(int index);

    Boolean getBoolean(int index);

    byte[] getBinary(int index);

    Object getObject(int index);

    /**
     * @return the number of columns.
     */
    int length();
}
