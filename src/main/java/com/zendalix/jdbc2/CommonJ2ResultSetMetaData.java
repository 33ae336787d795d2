/*
 * Answers JDBC result-set metadata from the array of Field objects it is given, one Field per
 * column in order. Every per-column method first goes through getField, so an index outside
 * 1..fields.length throws with SQLState 22023 even where the answer is a constant. Answers that
 * vary come only from the Field's SQL type, type name, length and name. Schema, table and catalog
 * are empty strings, and every column reads as searchable, read-only and of unknown nullability.
 */
package com.zendalix.jdbc2;

import com.zendalix.jdbc.Driver;
import com.zendalix.jdbc.FMSQLException;
import com.zendalix.jdbc.Field;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * Result set metadata answered from the Fields that the listener described.
 */
public class CommonJ2ResultSetMetaData
{
    protected Vector rows;

    /**
     * Index 0 holds column 1. The array's length is the column count, so with an empty array every
     * column index is rejected.
     */
    protected Field[] fields;


    public CommonJ2ResultSetMetaData(Vector rows, Field[] fields)
    {
        this.rows = rows;
        this.fields = fields;
    }

    protected Field getField(int column)
        throws SQLException
    {
        // With three fields, columns 1 to 3 map to fields[0] to fields[2]; 0 or 4 throws an
        // FMSQLException instead of an ArrayIndexOutOfBoundsException.
        if(column < 1 || column > fields.length)
            throw new FMSQLException("The column index is out of range.", "22023", 27421);
        return fields[column - 1];
    }

    public int getColumnCount()
        throws SQLException
    {
        return fields.length;
    }

    public boolean isAutoIncrement(int column)
        throws SQLException
    {
        // Called only for its range check; the same call keeps each fixed answer below from
        // accepting an invalid column.
        getField(column);
        return false;
    }

    public boolean isCaseSensitive(int column)
        throws SQLException
    {
        // Only VARCHAR counts as case-sensitive; every other type code gives false.
        return getField(column).getSQLType() == Types.VARCHAR;
    }

    public boolean isSearchable(int column)
        throws SQLException
    {
        getField(column);
        return true;
    }

    public boolean isCurrency(int column)
        throws SQLException
    {
        getField(column);
        return false;
    }

    public int isNullable(int column)
        throws SQLException
    {
        getField(column);
        return ResultSetMetaData.columnNullableUnknown;
    }

    public boolean isSigned(int column)
        throws SQLException
    {
        // Only DOUBLE is reported signed, so any other numeric type code gives false.
        return getField(column).getSQLType() == Types.DOUBLE;
    }

    public int getColumnDisplaySize(int column)
        throws SQLException
    {
        // A length beyond the int range becomes Integer.MAX_VALUE rather than wrapping to a
        // negative number in the cast.
        return (int)Math.min(getField(column).getLength(), Integer.MAX_VALUE);
    }

    public String getColumnLabel(int column)
        throws SQLException
    {
        return getField(column).getName();
    }

    public String getColumnName(int column)
        throws SQLException
    {
        return getField(column).getName();
    }

    public String getSchemaName(int column)
        throws SQLException
    {
        getField(column);
        return "";
    }

    public int getPrecision(int column)
        throws SQLException
    {
        // Precision is the same clamped length as the display size.
        return getColumnDisplaySize(column);
    }

    public int getScale(int column)
        throws SQLException
    {
        getField(column);
        return 0;
    }

    public String getTableName(int column)
        throws SQLException
    {
        getField(column);
        return "";
    }

    public String getCatalogName(int column)
        throws SQLException
    {
        getField(column);
        return "";
    }

    public int getColumnType(int column)
        throws SQLException
    {
        return getField(column).getSQLType();
    }

    public String getColumnTypeName(int column)
        throws SQLException
    {
        return getField(column).getFMType();
    }

    public boolean isReadOnly(int column)
        throws SQLException
    {
        getField(column);
        return true;
    }

    public boolean isWritable(int column)
        throws SQLException
    {
        getField(column);
        return false;
    }

    public boolean isDefinitelyWritable(int column)
        throws SQLException
    {
        getField(column);
        return false;
    }

    public String getColumnClassName(int column)
        throws SQLException
    {
        // LONGVARBINARY maps to "[B", the JVM name of byte[]. Any type code not listed, VARCHAR
        // included, falls back to java.lang.String.
        switch(getField(column).getSQLType())
        {
            case Types.DOUBLE:          return "java.lang.Double";
            case Types.DATE:            return "java.sql.Date";
            case Types.TIME:            return "java.sql.Time";
            case Types.TIMESTAMP:       return "java.sql.Timestamp";
            case Types.LONGVARBINARY:   return "[B";
        }
        return "java.lang.String";
    }

    public boolean isWrapperFor(Class<?> iface)
        throws SQLException
    {
        return false;
    }

    public <T> T unwrap(Class<T> iface)
        throws SQLException
    {
        throw Driver.notImplemented();
    }
}
