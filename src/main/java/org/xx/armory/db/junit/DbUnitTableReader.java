/*
 * Streams a flat XML data set with StAX and returns each row as an ordered map from attribute name
 * to text. The row element's name is not kept.
 */
package org.xx.armory.db.junit;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import static org.xx.armory.commons.Validators.notNull;

/**
 * Reads a flat XML data set: a root <code>&lt;dataset&gt;</code> holding one element a row, with
 * one attribute a column.
 */
public final class DbUnitTableReader {

    private DbUnitTableReader() {

        throw new UnsupportedOperationException();
    }

    /**
     * 读取所有行
     *
     * @param stream 包含XML数据的输入流
     * @return 每行一个从列名到值的映射，按文档中的顺序
     * @throws XMLStreamException 读取失败时抛出该异常
     */
    public static List<Map<String, String>> read(InputStream stream) throws XMLStreamException {

        notNull(stream, "stream");

        final XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(stream);
        final List<Map<String, String>> ret = new ArrayList<>();
        try {

            // The root element is depth 1, so only elements at depth 2 are rows; anything nested
            // deeper is skipped.
            int depth = 0;
            while(reader.hasNext()) {

                final int event = reader.next();
                // The increment sits on the right of the && and runs only for start tags; every
                // end tag decrements.
                if(event == XMLStreamConstants.START_ELEMENT && ++depth == 2) {

                    final Map<String, String> row = new LinkedHashMap<>();
                    for(int i = 0; i < reader.getAttributeCount(); i++)
                        row.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                    ret.add(row);
                } else if(event == XMLStreamConstants.END_ELEMENT) {

                    --depth;
                }
            }
        } finally {

            reader.close();
        }

        return ret;
    }
}
