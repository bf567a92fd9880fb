package org.xx.armory.db.junit;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xx.armory.db.junit.DbUnitHelper.Column;
import org.xx.armory.db.junit.DbUnitHelper.Row;

import static org.xx.armory.commons.Validators.notBlank;
import static org.xx.armory.commons.Validators.notNull;

/**
 * Writes a table as a flat XML data set, which {@link DbUnitTableReader} reads back.
 */
public final class DbUnitTableWriter {

    private DbUnitTableWriter() {

        throw new UnsupportedOperationException();
    }

    /**
     * 将表的所有行写为XML
     *
     * @param tableName 表名，即每行元素的名称
     * @param columns   列
     * @param rows      行，{@code null}视为没有行
     * @param stream    输出流，写完后不关闭
     * @throws XMLStreamException 写入失败时抛出该异常
     */
    public static void write(String tableName, Column[] columns, Row[] rows, OutputStream stream)
            throws XMLStreamException {

        notBlank(tableName, "tableName");
        notNull(columns, "columns");
        notNull(stream, "stream");

        final XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "UTF-8");
        try {

            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeCharacters("\n");
            writer.writeStartElement("dataset");
            if(rows != null) {

                for(final Row row : rows) {

                    writer.writeCharacters("\n  ");
                    writer.writeEmptyElement(tableName);
                    // A null or empty value is left out, and is read back as NULL.
                    for(int i = 0; i < columns.length; i++) {

                        final String value = row.get(i);
                        if(value != null && !value.isEmpty())
                            writer.writeAttribute(columns[i].getName(), value);
                    }
                }
            }
            writer.writeCharacters("\n");
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.flush();
        } finally {

            writer.close();
        }
    }
}
