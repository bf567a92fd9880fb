package org.xx.armory.db.junit;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.xx.armory.commons.SysUtils;
import org.xx.armory.db.DbException;

/**
 * Test helper for loading named data sets from XML or strings, writing them back to the database,
 * and querying rows.
 */
public interface DbUnitHelper
{

    /**
     * 从输入流中读取XML内容
     * 
     * @param name
     *            输入流所代表的数据的名称
     * @param xml
     *            包含XML数据的InputStream
     * @throws XMLStreamException
     *             读取输入流失败时抛出该异常
     */
    void readXml( String name, InputStream xml )
        throws XMLStreamException;

    /**
     * 加载元数据
     * 
     * @param name
     *            元数据的名称
     */
    void loadMetaData( String name );

    /**
     * 加载指定名称的数据
     * 
     * @param name
     *            数据名称
     */
    void load( String name );

    /**
     * 加载指定名称的数据
     * 
     * @param name
     *            数据名称
     * @param predicate
     *            WHERE子句的条件
     * @throws DbException
     *             加载数据失败时抛出该异常
     */
    void load( String name, String predicate )
        throws DbException;

    /**
     * 将数据导出为XML
     * 
     * @param name
     *            数据名称
     * @param xml
     *            数据导出到的输出流
     * @throws XMLStreamException
     *             导出失败时抛出该异常
     */
    void writeXml( String name, OutputStream xml )
        throws XMLStreamException;

    /**
     * 将数据插入到数据库
     * 
     * @param deletePreviousIfExists
     *            如果数据库中已经存在某条记录，是否删除原来的记录
     */
    void insertAll( boolean deletePreviousIfExists );

    /**
     * 清空当前所有数据
     */
    void clearAll();

    /**
     * 执行指定的SQL语句，返回查询结果的一行
     * 
     * @param sql
     *            SQL语句
     * @param parameters
     *            SQL语句的参数列表
     * @return 查询结果的一行数据
     */
    Object[] executeQuery( String sql, Object... parameters );

    /**
     * 执行指定的SQL语句，返回查询结果的所有行
     * 
     * @param sql
     *            SQL语句
     * @param parameters
     *            SQL语句的参数列表
     * @return 以每一行的查询结果作为单个元素，返回整个结果集的行列数据
     * @see #executeQuery(String, Object...)
     */
    List<Object[]> executeQueryList( String sql, Object... parameters );


    /**
     * The type is an int code whose meaning is fixed by the implementation.
     */
    static final class Column
    {

        private final String name;
        private final int type;

        /**
         * 构建一个列
         * 
         * @param name
         *            列的名称
         * @param type
         *            列的数据类型
         */
        public Column( String name, int type )
        {

            this.name = name;
            this.type = type;
        }

        /**
         * 返回列的名称
         */
        public String getName()
        {

            return name;
        }

        /**
         * 返回列的数据类型
         */
        public int getType()
        {

            return type;
        }

    }

    static final class Row
    {

        private final String[] values;

        public Row( String[] values )
        {

            // The column values for one row are all held as strings.
            this.values = SysUtils.clone( values );
        }

        public final String get( int index )
        {

            // The index is zero-based. An index outside 0 to size() minus 1 throws
            // ArrayIndexOutOfBoundsException.
            return values[index];
        }

        public final int size()
        {

            // Number of values in the row. An empty array gives 0.
            return values.length;
        }

    }

}
