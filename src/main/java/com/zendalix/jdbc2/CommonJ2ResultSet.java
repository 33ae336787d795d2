/*
 * Adds JDBC 2 scrolling and type and concurrency reporting on top of CommonJ1ResultSet. It works
 * on the inherited rows Vector, the zero-based current_row index and the loaded this_row. Every
 * cursor move comes down to absolute, beforeFirst or afterLast: absolute sets current_row one
 * before the target and calls next(), while the two edge moves set current_row to -1 or
 * rows.size() and drop this_row. A null rows Vector marks the set closed and makes every scrolling
 * call throw. The added getters either map onto inherited ones (big decimal, character stream) or
 * throw, as every row update does.
 */
package com.zendalix.jdbc2;

import com.zendalix.jdbc.BaseStatement;
import com.zendalix.jdbc.Driver;
import com.zendalix.jdbc.FMSQLException;
import com.zendalix.jdbc.Field;
import com.zendalix.jdbc1.CommonJ1ResultSet;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

/**
 * Parent class which implements methods common to the JDBC 2 implementations of the ResultSet
 * interface. The rows are held in memory, so scrolling works whatever the result set type; row
 * updates are not supported.
 */
public abstract class CommonJ2ResultSet
    extends CommonJ1ResultSet
    implements ResultSet
{

    /**
     * Returned by getType. The first constructor keeps this default; the second replaces it with
     * the caller's value without checking it.
     */
    protected int resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;

    /**
     * CONCUR_READ_ONLY unless the second constructor is given another value; no update method
     * works in either case.
     */
    protected int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;


    public CommonJ2ResultSet(BaseStatement statement, int commandID, Field[] fields, Vector rows,
                             String status, int updateCount, long insertOID, boolean binaryCursor)
    {
        // Keeps the default type and concurrency declared above.
        super(statement, commandID, fields, rows, status, updateCount, insertOID, binaryCursor);
    }


    public CommonJ2ResultSet(BaseStatement statement, Field[] fields, Vector rows, int resultType,
                             int resultConcurrency, int resultFetchDirection, int resultFetchSize)
        throws SQLException
    {
        super(statement, fields, rows, resultType, resultConcurrency, 0, 0);
        // Puts the cursor before the first row, so the first next() or absolute(1) lands on row 1.
        current_row = -1;
        resultSetType = resultType;
        resultSetConcurrency = resultConcurrency;
        setFetchSize(resultFetchSize);
    }


    /*-------------------------------------------------------------------------------*\
    |*                                  Scrolling                                    *|
    \*-------------------------------------------------------------------------------*/

    /**
     * Rows are numbered from 1; a negative number counts back from the last row. A position
     * outside the rows leaves the cursor before the first or after the last row.
     */
    public boolean absolute(int index)
        throws SQLException
    {
        checkOpen();
        // Converts to a zero-based index. With 5 rows, absolute(2) gives 1, absolute(-1) gives 4
        // (the last row) and absolute(-6) gives -1.
        int internalIndex = (index < 0) ? rows.size() + index : index - 1;

        // Zero, and negative numbers that reach past the first row, leave the cursor before the
        // first row and return false. On an empty set, absolute(-1) ends here.
        if(index == 0 || internalIndex < 0)
        {
            beforeFirst();
            return false;
        }
        // With 5 rows, absolute(6) gives 5 and ends after the last row. On an empty set,
        // absolute(1) gives 0 and also ends here.
        if(internalIndex >= rows.size())
        {
            afterLast();
            return false;
        }
        // next() moves onto the row and loads its values
        current_row = internalIndex - 1;
        return next();
    }

    public boolean relative(int rowCount)
        throws SQLException
    {
        checkOpen();
        // Computes the one-based target row. From current_row 2 (row 3), relative(-1) gives 2.
        // From after the last of 5 rows (current_row 5), previous() gives 5, which is the last
        // row.
        int index = current_row + 1 + rowCount;
        // Targets at or before zero must stop here, because absolute would read a negative number
        // as counting back from the end. From row 1, relative(-3) gives -2, which absolute would
        // treat as the second-to-last row.
        if(index <= 0)
        {
            beforeFirst();
            return false;
        }
        return absolute(index);
    }

    public boolean first()
        throws SQLException
    {
        // On an empty set this ends after the last row, through absolute's upper-bound check.
        return absolute(1);
    }

    public boolean last()
        throws SQLException
    {
        // On an empty set, -1 maps to index -1, so the cursor ends before the first row.
        return absolute(-1);
    }

    public boolean previous()
        throws SQLException
    {
        // From the first row, relative computes a target of 0 and returns false with the cursor
        // before the first row.
        return relative(-1);
    }

    public void beforeFirst()
        throws SQLException
    {
        checkOpen();
        current_row = -1;
        // Dropping the loaded row stops the previous row's values from staying current while the
        // cursor is off the rows.
        this_row = null;
    }

    public void afterLast()
        throws SQLException
    {
        checkOpen();
        // rows.size() is one past the last index, and relative and previous count from it.
        current_row = rows.size();
        this_row = null;
    }

    public boolean isBeforeFirst()
        throws SQLException
    {
        checkOpen();
        // The size check makes all four position tests false on an empty set, where current_row
        // can still be -1 or 0.
        return current_row < 0 && rows.size() > 0;
    }

    public boolean isAfterLast()
        throws SQLException
    {
        checkOpen();
        return current_row >= rows.size() && rows.size() > 0;
    }

    public boolean isFirst()
        throws SQLException
    {
        checkOpen();
        return current_row == 0 && rows.size() > 0;
    }

    public boolean isLast()
        throws SQLException
    {
        checkOpen();
        return current_row == rows.size() - 1 && rows.size() > 0;
    }

    public int getRow()
        throws SQLException
    {
        checkOpen();
        // Returns zero when the cursor is before the first or after the last row, and otherwise
        // the one-based row number; with 5 rows and current_row 4, it returns 5.
        return (current_row < 0 || current_row >= rows.size()) ? 0 : current_row + 1;
    }

    private void checkOpen()
        throws SQLException
    {
        // A null rows Vector is treated as closed. The scrolling methods call this first, and
        // first, last and previous reach it through absolute or relative.
        if(rows == null)
            throw new FMSQLException("Cursor has been closed.", "HY000", 27420);
    }

    public int getType()
        throws SQLException
    {
        return resultSetType;
    }

    public int getConcurrency()
        throws SQLException
    {
        return resultSetConcurrency;
    }

    public int getFetchDirection()
        throws SQLException
    {
        // Fixed, whatever direction setFetchDirection was given.
        return ResultSet.FETCH_FORWARD;
    }

    public void setFetchDirection(int direction)
        throws SQLException
    {
        // NO OP: the rows are already in memory
    }

    public Statement getStatement()
        throws SQLException
    {
        // The cast requires the stored statement to implement java.sql.Statement; any other object
        // throws ClassCastException.
        return (Statement)statement;
    }


    /*-------------------------------------------------------------------------------*\
    |*                                   Getters                                     *|
    \*-------------------------------------------------------------------------------*/

    public BigDecimal getBigDecimal(int columnIndex)
        throws SQLException
    {
        // Passes -1 as the scale argument to the inherited two-argument form.
        return getBigDecimal(columnIndex, -1);
    }

    public BigDecimal getBigDecimal(String columnName)
        throws SQLException
    {
        // Column names are resolved by findColumn and then follow the index path;
        // getCharacterStream by name works the same way.
        return getBigDecimal(findColumn(columnName));
    }

    public Reader getCharacterStream(int columnIndex)
        throws SQLException
    {
        String s = getString(columnIndex);
        // An SQL NULL read by getString becomes a null Reader, not an empty one. Otherwise the
        // reader serves the whole string: "abc" gives three characters and then end of stream.
        return (s == null) ? null : new StringReader(s);
    }

    public Reader getCharacterStream(String columnName)
        throws SQLException
    {
        return getCharacterStream(findColumn(columnName));
    }

    public Object getObject(int i, Map map)
        throws SQLException
    {
        // These getters throw whatever Driver.notImplemented() returns instead of returning a
        // value.
        throw Driver.notImplemented();
    }

    public Object getObject(String columnName, Map map)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Ref getRef(int i)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Ref getRef(String columnName)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Blob getBlob(int i)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Blob getBlob(String columnName)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Clob getClob(int i)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Clob getClob(String columnName)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Array getArray(int i)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Array getArray(String columnName)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Date getDate(int columnIndex, Calendar cal)
        throws SQLException
    {
        // The Calendar forms throw instead of falling back to the forms without a calendar.
        throw Driver.notImplemented();
    }

    public Date getDate(String columnName, Calendar cal)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Time getTime(int columnIndex, Calendar cal)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Time getTime(String columnName, Calendar cal)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Timestamp getTimestamp(String columnName, Calendar cal)
        throws SQLException
    {
        throw Driver.notImplemented();
    }


    /*-------------------------------------------------------------------------------*\
    |*                                 Row updates                                   *|
    \*-------------------------------------------------------------------------------*/

    public boolean rowUpdated()
        throws SQLException
    {
        // No row changes in this class, so all three row-state checks return false.
        return false;
    }

    public boolean rowInserted()
        throws SQLException
    {
        return false;
    }

    public boolean rowDeleted()
        throws SQLException
    {
        return false;
    }

    public void cancelRowUpdates()
        throws SQLException
    {
        // Every cancel, insert, delete, refresh and move method of the update API throws, and
        // there is no insert row to move to.
        throw Driver.notImplemented();
    }

    public void deleteRow()
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void insertRow()
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void moveToCurrentRow()
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void moveToInsertRow()
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void refreshRow()
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length)
        throws SQLException
    {
        // Each update method, by index or by label, throws before touching the row, so nothing is
        // stored for updateRow.
        throw Driver.notImplemented();
    }

    public void updateAsciiStream(String columnLabel, InputStream x, int length)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateBigDecimal(String columnLabel, BigDecimal x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateBinaryStream(String columnLabel, InputStream x, int length)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateBoolean(int columnIndex, boolean x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateBoolean(String columnLabel, boolean x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateByte(int columnIndex, byte x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateByte(String columnLabel, byte x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateBytes(int columnIndex, byte[] x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateBytes(String columnLabel, byte[] x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateCharacterStream(String columnLabel, Reader x, int length)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateDate(int columnIndex, Date x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateDate(String columnLabel, Date x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateDouble(int columnIndex, double x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateDouble(String columnLabel, double x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateFloat(int columnIndex, float x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateFloat(String columnLabel, float x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateInt(int columnIndex, int x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateInt(String columnLabel, int x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateLong(int columnIndex, long x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateLong(String columnLabel, long x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateNull(int columnIndex)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateNull(String columnLabel)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateObject(int columnIndex, Object x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateObject(int columnIndex, Object x, int length)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateObject(String columnLabel, Object x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateObject(String columnLabel, Object x, int length)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateRow()
        throws SQLException
    {
        // updateRow throws as well, matching the CONCUR_READ_ONLY that getConcurrency reports by
        // default.
        throw Driver.notImplemented();
    }

    public void updateShort(int columnIndex, short x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateShort(String columnLabel, short x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateString(int columnIndex, String x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateString(String columnLabel, String x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateTime(int columnIndex, Time x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateTime(String columnLabel, Time x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateTimestamp(int columnIndex, Timestamp x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void updateTimestamp(String columnLabel, Timestamp x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }
}
