package com.zendalix.jdbc2;

import com.zendalix.jdbc.Driver;
import com.zendalix.jdbc.FMSQLException;
import com.zendalix.jdbc1.CommonJ1Statement;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

/**
 * Parent class which implements methods common to the JDBC 2
 * implementations of the Statement, PreparedStatement and CallableStatement interfaces.
 */
public abstract class CommonJ2Statement
    extends CommonJ1Statement
{

    protected int concurrency;

    /**
     * Each element is an Object[3] holding SQL fragments, bind values and bind types. The field is
     * created lazily and set back to null by clearBatch.
     */
    protected Vector batch = null;

    protected int resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;



    /*------------------------------------------------------------------------*\
    |*                           Constructors                                 *|
    \*------------------------------------------------------------------------*/

    /**
     * Constructor with inherited CommonJ2Connection passed in
     */
    public CommonJ2Statement(CommonJ2Connection connection)
    {
        super(connection);

        try {
            // setResultSetType only assigns the field, so the empty catch exists solely to satisfy
            // the declared SQLException.
            setResultSetType(ResultSet.TYPE_FORWARD_ONLY);
        } catch (SQLException e) {}

        concurrency = ResultSet.CONCUR_READ_ONLY;
    }


    /**
     * This constructor leaves concurrency at 0 and resultSetType at TYPE_SCROLL_INSENSITIVE,
     * unlike the connection-only constructor.
     */
    public CommonJ2Statement(CommonJ2Connection conn, String sql)
        throws SQLException
    {
        super(conn, sql);
    }


    protected boolean useCursorFetch()
    {
        // A cursor fetch is used only for a single SELECT whose concurrency is CONCUR_UPDATABLE.
        if(isSingleSelect() && concurrency == ResultSet.CONCUR_UPDATABLE)
            return true;
        else
            return false;
    }


    /**
     * Execute Statement - with result assigned
     *
     */
    public boolean execute()
        throws SQLException
    {
        boolean res = super.execute();
        // The result set is linked back to this statement after the inherited execute has produced
        // it.
        result.setStatement(this);
        return res;
    }


    /**
     * Add Batch
     *
     * Add the following statement(SQL) to the batch to be executed
     */
    public void addBatch(String s)
        throws SQLException
    {
        if(batch == null)
            batch = new Vector();

        Object[] batchElement = new Object[3];
        // Plain SQL is stored as a one-fragment array with no binds. executeBatch recognises the
        // length of 1 and applies replaceProcessing to it.
        batchElement[0] = new String[] { s };
        batchElement[1] = new Object[0];
        batchElement[2] = new String[0];
        batch.addElement(batchElement);
    }

    /**
     * Clear Batch
     *
     * Clear the batch so it doesn't get executed
     */
    public void clearBatch()
        throws SQLException
    {
        batch = null;
    }


    /**
     * Execute the entire batch
     *
     * @returns int[]
     *              The number of rows updated for each statement
     */
    public int[] executeBatch()
        throws SQLException
    {
        if(batch == null)
            batch = new Vector();

        int size = batch.size();

        int[] results = new int[size];

        int i = 0;
        // The statement's own fragments and binds are saved here because each batch entry
        // temporarily overwrites them.
        String[] savedSqlFragments = super.m_sqlFragments;
        Object[] savedBinds = super.m_binds;
        String[] savedBindTypes = super.m_bindTypes;
        try
        {
            for(i = 0; i < size; i++)
            {
                Object[] batchE = (Object[])batch.elementAt(i);

                super.m_sqlFragments = (String[])batchE[0];

                // Only one-fragment entries are escape-processed. Entries from addBatch() with
                // several fragments are run as they were stored.
                if (super.m_sqlFragments.length == 1) {
                  String sql = replaceProcessing(super.m_sqlFragments[0]);
                  super.m_sqlFragments = new String[] { sql };
                }

                super.m_binds = (Object[])batchE[1];
                super.m_bindTypes = (String[])batchE[2];

                // Each entry runs through executeUpdate, so the count it returns is recorded per
                // entry in batch order.
                results[i] = executeUpdate();
            }
        }
        catch(FMSQLException fe)
        {
            // i is the index of the failing entry, so this holds the counts of the entries that
            // completed before it, which the thrown BatchUpdateException carries.
            int[] intResults = new int[i];
            System.arraycopy(results, 0, intResults, 0, i);
            FMSQLException newfe = new FMSQLException("Batch entry stopped.",
                                                        27209);
            BatchUpdateException bue = new BatchUpdateException(newfe.getMessage(),
                                                        newfe.getSQLState(), newfe.getErrorCode(), intResults);
            // The original failure is chained behind the generic "Batch entry stopped." error.
            bue.setNextException(fe);
            throw bue;
        }
        finally
        {
            // The statement's own state is restored and the batch is emptied whether or not
            // execution succeeds, so a failed batch cannot be re-run as-is.
            super.m_sqlFragments = savedSqlFragments;
            super.m_binds = savedBinds;
            super.m_bindTypes = savedBindTypes;
            batch.removeAllElements();
        }

        return results;
    }

    /**
     * Cancel Statement
     *
     */
    public void cancel()
        throws SQLException
    {
        connection.cancelQuery();
    }


    /**
     * Get Connection
     *
     * @returns java.sql.Connection
     */
    public Connection getConnection()
        throws SQLException
    {
        return (Connection)super.connection;
    }


    public int getFetchDirection()
        throws SQLException
    {
        throw new FMSQLException("getFetchDirection not implemented",
                                  "0A000",
                                  27210);
    }


    /**
     * Get Result Set Concurrency
     *
     * @returns int
     *              Concurrency of the Statement object
     */
    public int getResultSetConcurrency()
        throws SQLException
    {
        return concurrency;
    }


    /**
     * Get Result Set Type
     *
     * @returns int
     *              Type of the Statement object
     */
    public int getResultSetType()
        throws SQLException
    {
        return resultSetType;
    }


    public void setFetchDirection(int dir)
        throws SQLException
    {
        // NO OP
    }


    /**
     * Set fetch size
     *
     * @param fetchSize
     *          The new fetch size
     */
    public void setFetchSize(int fetchSize)
        throws SQLException
    {
        // Zero is accepted, and no upper bound is checked.
        if(fetchSize < 0)
        {
            throw new FMSQLException("Fetch size must be a value greater than or equal to 0.",
                                      27228);
        }

        super.fetchSize = fetchSize;
    }


    /**
     * Set Result Set Concurrency
     *
     * Set The new concurrency for the Statement object
     *
     * @param   con New concurrency to set
     */
    public void setResultSetConcurrency(int con)
        throws SQLException
    {
        // No validation is done; any int is stored and later compared against CONCUR_UPDATABLE in
        // useCursorFetch.
        concurrency = con;
    }


    /**
     * Set Result Set Type
     *
     * Set The new type for the Statement object
     *
     * @param   rstype New type to set
     */
    public void setResultSetType(int rstype)
        throws SQLException
    {
        resultSetType = rstype;
    }


    /**
     * Add Batch
     *
     * Add the current statement and its bound parameters to the batch to be executed
     */
    public void addBatch()
        throws SQLException
    {
        if(batch == null)
            batch = new Vector();

        String[] fragcp = null;

        // A statement without SQL fragments is queued with a null first element.
        if(m_sqlFragments != null)
        {
            fragcp = new String[m_sqlFragments.length];
            System.arraycopy(m_sqlFragments, 0, fragcp, 0, m_sqlFragments.length);      
        }

        // Copies are taken so later parameter changes on this statement do not alter the queued
        // entry. This is a shallow copy, so mutable bind values are still shared.
        Object[] bindcp = new Object[m_binds.length];
        System.arraycopy(m_binds, 0, bindcp, 0, m_binds.length);        

        String[] bindtcp = new String[m_bindTypes.length];
        System.arraycopy(m_bindTypes, 0, bindtcp, 0, m_bindTypes.length);

        
        Object[] batchElement = new Object[3];
        batchElement[0] = fragcp;
        batchElement[1] = bindcp;
        batchElement[2] = bindtcp;
        batch.addElement(batchElement);
    }


    public ResultSetMetaData getMetaData()
        throws SQLException
    {
        ResultSet rs = getResultSet();

        if(rs != null)
            return rs.getMetaData();

        return null;
    }




    /*-------------------------------------------------------------------------------*\
    |*                               Implemented Methods                             *|
    |*-----------------------------------------------------------------------------|*|
    |* The following methods are platform independent, but are implemented here    |*|
    \*-------------------------------------------------------------------------------*/

    /**
     * Sets Array
     *
     * Converts the Array's string representation into a String which
     * is then set.
     */
    public void setArray(int i, java.sql.Array a)
        throws SQLException
    {
        // The array is bound as text through its toString() value, not element by element.
        setString(i, a.toString());
    }


    /**
     * Set Blob
     *
     * Not supported; the value is ignored.
     */
    public void setBlob(int parameterIndex, Blob x)
        throws SQLException
    {
    }

 
    /**
     * Sets the designated parameter to the characters read from the given reader.
     *
     * @param parameterIndex
     * @param reader source of the characters
     * @param length number of characters to read
     */
    public void setCharacterStream(int parameterIndex, Reader reader, int length)
        throws SQLException
    {
        // Reads until length characters arrive or the stream ends, so a shorter stream binds only
        // what was read. A negative length throws NegativeArraySizeException.
        char[] chars = new char[length];
        int lengthSet = 0;
        try
        {
            while (lengthSet < length) {
                int count = reader.read(chars, lengthSet, length - lengthSet);
                if (count < 0)
                    break;
                lengthSet += count;
            }
        } catch (IOException e) {
            throw new FMSQLException(e.getMessage(), 27211);
        }

        String charStr = new String(chars, 0, lengthSet);
        setString(parameterIndex, charStr);
    }

    /**
     * Set Clob
     *
     * Not supported; the value is ignored.
     */
    public void setClob(int parameterIndex, Clob x)
        throws SQLException
    {
    }

	public void setNull(int parameterIndex, int sqlType, String typeName)
        throws SQLException
    {
        setNull(parameterIndex, sqlType);
    }

    public void setRef(int i, Ref x)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void setDate(int parameterIndex, Date x, Calendar cal)
        throws SQLException
    {
        // With a null Calendar or value the value is bound unchanged.
        if (cal == null || x == null)
            setDate(parameterIndex, x);
        else {
            // The value is bound as the date it shows in the Calendar's time zone.
            setDate(parameterIndex, Date.valueOf(Instant.ofEpochMilli(x.getTime())
                .atZone(cal.getTimeZone().toZoneId()).toLocalDate()));
        }
    }

    public void setTime(int parameterIndex, Time x, Calendar cal)
        throws SQLException
    {
        if (cal == null || x == null)
            setTime(parameterIndex, x);
        else {
            setTime(parameterIndex, Time.valueOf(Instant.ofEpochMilli(x.getTime())
                .atZone(cal.getTimeZone().toZoneId()).toLocalTime()));
        }
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
        throws SQLException
    {
        if (cal == null || x == null)
            setTimestamp(parameterIndex, x);
        else {
            setTimestamp(parameterIndex, Timestamp.valueOf(x.toInstant()
                .atZone(cal.getTimeZone().toZoneId()).toLocalDateTime()));
        }
    }


    /**
     * Get Array
     *
     * Not implemented.
     */
    public java.sql.Array getArray(int i)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    /*
     * Different signature with no Scale parameter.
     */
    public BigDecimal getBigDecimal(int parameterIndex)
        throws SQLException
    {
        checkIndex(parameterIndex, java.sql.Types.NUMERIC, "BigDecimal");
        // Returns the last call result cast to BigDecimal after checkIndex has validated the index
        // and type.
        return (BigDecimal)super.callResult;
    }

    public Blob getBlob(int i)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Clob getClob(int i)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Object getObject(int i, Map map)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Ref getRef(int i)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Date getDate(int parameterIndex, Calendar cal)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Time getTime(int parameterIndex, Calendar cal)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public Timestamp getTimestamp(int parameterIndex, Calendar cal)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    public void registerOutParameter(int paramterIndex, int sqlType, String typeName)
        throws SQLException
    {
        throw Driver.notImplemented();
    }

    protected String[] getSqlFragments() {
        return super.m_sqlFragments;
    }

}
