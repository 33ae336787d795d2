package com.zendalix.jdbc1;

import com.zendalix.jdbc.BaseConnection;
import com.zendalix.jdbc.BaseResultSet;
import com.zendalix.jdbc.BaseStatement;
import com.zendalix.jdbc.Driver;
import com.zendalix.jdbc.FMColumnValue;
import com.zendalix.jdbc.FMSQLException;
import com.zendalix.jdbc.FM_API;
import com.zendalix.jdbc.Field;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Vector;

public abstract class CommonJ1ResultSet implements BaseResultSet
{
	protected Field[] fields;
	protected Vector rows;	//The rows already fetched
	protected String  status;
	
	protected boolean binaryCursor = false;
	protected int     updateCount; //How many rows were affected by this result
	protected long    insertOID;   //The OID of the inserted row
	
	protected int    current_row; //index of the current row
	protected FMColumnValue[] this_row;	 //Data for the current row
	
	protected BaseConnection  connection;//the connection we belong to
	protected BaseStatement   statement;
	protected SQLWarning warnings = null;
	
	protected boolean wasNullFlag = false; //the flag for wasNull(), set by the column getters
	protected int commandID = -1;
	protected byte[][] savedRow;  //copy of the raw values of the current row
	protected BaseResultSet next = null;  //For multiple ResultSets from ordinary Statement
	
	private StringBuffer sbuf = null;

	public byte[][] rowBuffer = null; //raw values of the current row
	public StringBuffer getStringBuffer()
	{
		return sbuf;
	}
	//------------------------------------------------------------------
	
	public abstract ResultSetMetaData getMetaData() throws SQLException;
	
	//Constructor
	public CommonJ1ResultSet(BaseStatement _statement, int _commandID, Field _fields[],
							 Vector _tuples, String _status, int _updateCount,
							 long _insertOID, boolean _binaryCursor)
	{
		this.connection = _statement.getFMConnection();
		this.statement = _statement;
		commandID = _commandID;
		fields = _fields;
		rows = _tuples;
		status = _status;
		updateCount = _updateCount;
		insertOID = _insertOID;
		this_row = null;
		current_row = -1;
		binaryCursor = _binaryCursor;
		// A null statement gives a fetch size of 0, but line 63 has already dereferenced the
		// statement by this point.
		fetchSize = lastFetchSize = _statement ==null? 0 : _statement.getFetchSize();
	}

	public CommonJ1ResultSet(BaseStatement _statement, Field _fields[],
							 Vector _tuples, int rsType, int rsConcurr,
							 int rsHoldability, int configFlags) throws SQLException
	{
		this.connection = _statement.getFMConnection();
		this.statement = _statement;
		fields = _fields;
		rows = _tuples;
	}
	
	public BaseStatement getFMStatement(){
		return statement;
	}
	
	public int getCommandID()
	{
		return commandID;
	} 

	public void setStatement(BaseStatement s){};

	//This is a system function designed to reuse a resultset.
	public void reInit(Vector tuples, String status, int updateCount, long insertOID, boolean binaryCursor)
	{
		this.rows = tuples;
		this.status = status;
		this.updateCount = updateCount;
		this.insertOID = insertOID;
		this.this_row = null;
		this.current_row = -1;
		this.binaryCursor = binaryCursor;
	}

	private int fetchSize=0;
	private int lastFetchSize=0;
	public void setFetchSize(int rows) throws SQLException{fetchSize=rows;}
	public int getFetchSize() throws SQLException	
	{
		return fetchSize;
	}

	/**
	 * A closed result set (rows == null) throws instead of returning false.
	 */
	public boolean next() throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.next();");

	    if (rows == null)
	    	throw new FMSQLException("Cursor has been closed.", "HY000", 27090);
	

		// At the end of the buffered rows, more are fetched only when the statement has a fetching
		// cursor. Without one, the position is parked just past the last row and false is
		// returned.
		if (current_row + 1 >= rows.size())
		{
			String fetchingCursorName = statement.getFetchingCursorName();

			if (fetchingCursorName == null)
			{
				current_row = rows.size();
				return false;
			}
			else
			{	
				// fetch the next block of rows into this result set
				FM_API.execDirect(new String[]
					{fetchSize==0 ? "FETCH next FROM "+fetchingCursorName 
						: "FETCH next FROM " + fetchingCursorName},
						new String[0], this);
				
				lastFetchSize = fetchSize;

				if (rows.size() == 0) return false;

				current_row = 0;

			}

		}
		else
			current_row++;

		this_row = (FMColumnValue[])rows.elementAt(current_row);
		
		// rowBuffer and savedRow are separate arrays that start out pointing at the same column
		// byte arrays. Vector-valued columns are left null in both.
		rowBuffer = new byte[this_row.length][];
		 for (int i=0; i<this_row.length; i++)	
		 	if (!this_row[i].isVector)
		 		rowBuffer[i] = this_row[i].byteValue;
		 		
		savedRow = new byte[this_row.length][];
		 for (int i=0; i<this_row.length; i++)	
		 	if (!this_row[i].isVector)
		 		savedRow[i] = this_row[i].byteValue;		 		

		return true;
	}

	public void close() throws SQLException
	{
		if (Driver.logInfo) Driver.info("rs.close();");
		if (rows != null)
		{
			// Clearing rows is what marks the result set closed. checkResultSet and next() both
			// test it.
			rows = null;
			
			if (statement != null)
			{
				int cid = statement.getCommandID();
				
				// Prepared statements keep their buffers on close so they can be executed again.
				boolean freeBuffers = true;
				if (statement.getIsPrepared())
					freeBuffers = false;
				
				// A command id of -1 means no server cursor was opened, so there is nothing to
				// close.
				if (cid != -1) FM_API.closeCursor(cid, freeBuffers, statement);
			}
		}
	}

	/**
	 * Reports whether the last column value read was SQL NULL.
	 */
	public boolean wasNull() throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.wasNull();");

		return wasNullFlag;
	}

	@Override
	public String getString(int columnIndex) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getString("+columnIndex+");");
		checkResultSet(columnIndex);
		// Every getter sets wasNullFlag before returning, so wasNull() always refers to the most
		// recent column read.
		wasNullFlag = this_row[columnIndex - 1].isNull == 1;
		if (wasNullFlag)
			return null;
		else
			return trimString(columnIndex, connection.getEncoding().decode(this_row[columnIndex - 1].getValue()));
	}

	public boolean getBoolean(int columnIndex) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getBoolean("+columnIndex+");");
		String s;
		// Any SQLException from the read is reported as an invalid boolean. The column is read
		// again to build the message.
		try {
			s = getString(columnIndex);
			return toBoolean(s);
		} catch (SQLException se) {
			throw new FMSQLException("Invalid value for getBoolean(): '"+getString(columnIndex)+"'", 27300);
		}
	}

	public byte getByte(int columnIndex) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getByte("+columnIndex+");");
		String s = getString(columnIndex);
		int idx;
		if (s != null)
		{
			try
			{
				switch(fields[columnIndex - 1].getSQLType()) {
				case Types.CHAR:
					// we want to strip trailing space
					s = s.trim();
					break;
				case Types.NUMERIC:
				case Types.DECIMAL:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					// look for a decimal, and if found, make sure everything after is zero.
					idx = s.indexOf(".");
					if (idx != -1 && Integer.parseInt(s.substring(idx + 1, s.length())) == 0) {
						s = s.substring(0, idx);
					}
					break;
				}
				return Byte.parseByte(s);
			}
			catch(NumberFormatException e)
			{throw new FMSQLException("Invalid value for getByte(): '"+s+"'", 27301);}
		}
		// SQL NULL reads as 0. Callers tell it apart from a real 0 through wasNull().
		return 0;
	}

	public short getShort(int columnIndex) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getShort("+columnIndex+");");
		String s = getString(columnIndex);
		int idx;
		
		if (s != null)
		{
			try
			{
				switch(fields[columnIndex - 1].getSQLType()) {
				case Types.CHAR:
					// we want to strip trailing space
					s = s.trim();
					break;
				case Types.NUMERIC:
				case Types.DECIMAL:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					// look for a decimal, and if found, make sure everything after is zero.
					idx = s.indexOf(".");
					if (idx != -1 && Integer.parseInt(s.substring(idx + 1, s.length())) == 0) {
						s = s.substring(0, idx);
					}
					break;
				}
				return Short.parseShort(s);
			}
			catch(NumberFormatException e)
			{throw new FMSQLException("Invalid value for getShort(): '"+s+"'", 27302);}
		}
		return 0;
	}

	public int getInt(int columnIndex) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getInt("+columnIndex+");");
		try {return toInt(getString(columnIndex));}
		catch(SQLException se)
		{throw new FMSQLException("Invalid value for getInt(): '"+getString(columnIndex)+"'", 27303);}
	}

	public long getLong(int columnIndex) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getLong("+columnIndex+");");
	    try{return toLong(getString(columnIndex));}
		catch(SQLException se)
		{throw new FMSQLException("Invalid value for getLong(): '"+getString(columnIndex)+"'", 27304);}
	}

	public float getFloat(int columnIndex) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getFloat("+columnIndex+");");

	    try{return toFloat(getString(columnIndex));}
		catch(SQLException se)
		{throw new FMSQLException("Invalid value for getFloat(): '"+getString(columnIndex)+"'", 27305);}
	}

	public double getDouble(int columnIndex) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getDouble("+columnIndex+");");

	    try{return toDouble(getString(columnIndex));}
		catch(SQLException se)
		{throw new FMSQLException("Invalid value for getDouble(): '"+getString(columnIndex)+"'", 27306);}
	}

	/**
	* @deprecated
	**/
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getDouble("+columnIndex+", "+scale+");");

	    try{return toBigDecimal(getString(columnIndex), scale);}
		catch(SQLException se)
		{throw new FMSQLException("Invalid value for getBigDecimal(): '"+getString(columnIndex)+"'", 27307);}
	}

	public byte[] getBytes(int columnIndex) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getBytes("+columnIndex+");");

	    checkResultSet(columnIndex);
	    wasNullFlag = this_row[columnIndex - 1].isNull == 1;
	    if (wasNullFlag)
	    	return null;
	    	
	    // A binary cursor returns the raw bytes untruncated. Otherwise the maximum field size
	    // applies.
	    if (binaryCursor) {
	    	return this_row[columnIndex - 1].getValue();
	    } else {
	    	return trimBytes(columnIndex, this_row[columnIndex - 1].getValue());
	    }
	}

	public Date getDate(int columnIndex) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getDate("+columnIndex+");");

		try
		{
			return toDate(getString(columnIndex));
		} catch (SQLException se) 
		{throw new FMSQLException("Invalid value for getDate(): '"+getString(columnIndex)+"'", 27308);}
	}

	public Time getTime(int columnIndex) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getTime("+columnIndex+");");

		try
		{return toTime(getString(columnIndex), this, fields[columnIndex - 1].getFMType());}
		catch(SQLException se)
		{throw new FMSQLException("Invalid value for getTime(): '"+getString(columnIndex)+"'", 27309);}
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getTimestamp("+columnIndex+");");

		try{return toTimestamp(getString(columnIndex), this, fields[columnIndex - 1].getFMType());}
		catch(SQLException se)
		{throw new FMSQLException("Invalid value for getTimestamp(): '"+getString(columnIndex)+"'", 27310);}
	}

	public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getAsciiStream("+columnIndex+");");

		checkResultSet(columnIndex);
	    wasNullFlag = this_row[columnIndex - 1].isNull == 1;
	    if (wasNullFlag)
	    	return null;
		return this.getBinaryStream(columnIndex);
	}

	public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getUnicodeStream("+columnIndex+");");
		checkResultSet(columnIndex);
	    wasNullFlag = this_row[columnIndex - 1].isNull == 1;
	    if (wasNullFlag)
	    	return null;
	    return this.getBinaryStream(columnIndex);
	}

	public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getBinaryStream("+columnIndex+");");
	    checkResultSet(columnIndex);
	    wasNullFlag = this_row[columnIndex - 1].isNull == 1;
	    if (wasNullFlag)
	    	return null;
	    return new FMInputStream(this_row[columnIndex - 1]);
	}

	public String getString(String columnName) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getString("+columnName+");");

		return getString(findColumn(columnName));
	}

	public boolean getBoolean(String columnName) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getBoolean("+columnName+");");

		return getBoolean(findColumn(columnName));

	}

	public byte getByte(String columnName) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getByte("+columnName+");");

		return getByte(findColumn(columnName));
	}

	public short getShort(String columnName) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getShort("+columnName+");");

		return getShort(findColumn(columnName));
	}

	public int getInt(String columnName) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getInt("+columnName+");");

		return getInt(findColumn(columnName));
	}

	public long getLong(String columnName) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getLong("+columnName+");");

		return getLong(findColumn(columnName));
	}

	public float getFloat(String columnName) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getFloat("+columnName+");");

		return getFloat(findColumn(columnName));
	}

	public double getDouble(String columnName) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getDouble("+columnName+");");

		return getDouble(findColumn(columnName));
	}

	/**
	* @deprecated
	**/
	public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getBigDecimal("+columnName+");");

		return getBigDecimal(findColumn(columnName), scale);
	}

	public byte[] getBytes(String columnName) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getBytes("+columnName+");");

		return getBytes(findColumn(columnName));
	}

	public Date getDate(String columnName) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getDate("+columnName+");");

		return getDate(findColumn(columnName));
	}

	public Time getTime(String columnName) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getTime("+columnName+");");

		return getTime(findColumn(columnName));
	}

	public Timestamp getTimestamp(String columnName) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getTimestamp("+columnName+");");

		return getTimestamp(findColumn(columnName));
	}

	public java.io.InputStream getAsciiStream(String columnName) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getAsciiStream("+columnName+");");

		return getAsciiStream(findColumn(columnName));
	}

	/**
	* @deprecated
	**/
	public java.io.InputStream getUnicodeStream(String columnName) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getUnicodeStream("+columnName+");");

		return getUnicodeStream(findColumn(columnName));
	}

	public java.io.InputStream getBinaryStream(String columnName) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getBinaryStream("+columnName+");");

		return getBinaryStream(findColumn(columnName));
	}

	/**
	* Get the first SQLWarning reported by calls on this ResultSet.
	* Subsequent ResultSet warnings will be chained to this
	* SQLWarning.

	* <p><B>Note:</B> this will not get any Statement warnings.
	*
	* @return the first SQLWarning or null
	*/
	public SQLWarning getWarnings() throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getWarnings();");
		return warnings;
	}

	public void clearWarnings() throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.clearWarnings();");
		warnings = null;
	}

	/**
	 * The first warning is kept as the head, and later ones are chained behind it.
	 */
	public void addWarnings(SQLWarning sw)
	{
		if (warnings != null)
			warnings.setNextWarning(sw);
		else
			warnings = sw;
	}

	@Override
	public String getCursorName() throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getCursorName();");

		return connection.getCursorName();
	}

	/**
	* Get the value of a column in the current row as a Java object
	*
	* <p>This method will return the value of the given column as a
	* Java object.  The type of the Java object will be the default
	* Java Object type corresponding to the column's SQL type,
	* following the mapping specified in the JDBC specification.
	*
	* <p>This method may also be used to read database specific abstract
	* data types.
	*
	* @param columnIndex the first column is 1, the second is 2, ...
	* @return a Object holding the column value
	* @exception SQLException if a database error occurs
	*/
	@Override
	public Object getObject(int columnIndex) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getObject("+columnIndex+");");

		if (columnIndex < 1 || columnIndex > fields.length)
			throw new FMSQLException("The column index is out of range.", "07006", 27094);


		Field field = fields[columnIndex - 1];

		// some fields can be null
		if (field == null)
		{
			wasNullFlag = true;
			return null;
		}

		// SQL NULL reads as null whatever the column's type
		if (getString(columnIndex) == null)
			return null;

		switch (field.getSQLType())
		{
		case Types.BIT:
			return getBoolean(columnIndex) ? Boolean.TRUE : Boolean.FALSE;

		case Types.SMALLINT:
			return new Short(getShort(columnIndex));

		case Types.INTEGER:
			return new Integer(getInt(columnIndex));

		case Types.BIGINT:
			return new Long(getLong(columnIndex));

		case Types.NUMERIC:
			// The column modifier carries the scale. For example, a modifier of 6 gives (6 - 4) &
			// 0xffff = 2 decimal places. -1 means no modifier, so the value keeps its own scale.
			return getBigDecimal(columnIndex, field.getMod() == -1 ? -1 : ((field.getMod() - 4) & 0xffff));

		case Types.REAL:
			return new Float(getFloat(columnIndex));

		case Types.DOUBLE:
			return new Double(getDouble(columnIndex));

		case Types.CHAR:
		case Types.VARCHAR:
			return getString(columnIndex);

		case Types.DATE:
			return getDate(columnIndex);

		case Types.TIME:
			return getTime(columnIndex);

		case Types.TIMESTAMP:
			return getTimestamp(columnIndex);
		case Types.BINARY:
		case Types.VARBINARY:
			return getBytes(columnIndex);
		// Unlisted SQL types fall back to their string form.
		default:
			field.getFMType();
			return getString(columnIndex);
		}
	}

	/**
	* Get the value of a column in the current row as a Java object
	*
	* <p>This method will return the value of the given column as a
	* Java object.  The type of the Java object will be the default
	* Java Object type corresponding to the column's SQL type,
	* following the mapping specified in the JDBC specification.
	*
	* <p>This method may also be used to read database specific abstract
	* data types.
	*
	* @param columnName is the SQL name of the column
	* @return a Object holding the column value
	* @exception SQLException if a database error occurs
	*/
	public Object getObject(String columnName) throws SQLException
	{
	    if (Driver.logInfo) Driver.info("rs.getObject("+columnName+");");

		return getObject(findColumn(columnName));
	}

	/**
	* Map a ResultSet column name to a ResultSet column index
	*
	* @param columnName the name of the column
	* @return the column index
	* @exception SQLException if a database error occurs
	*/
	public int findColumn(String columnName) throws SQLException
	{
		// Names match without regard to case, and the first matching column wins. The returned
		// index is 1-based.
		int i, cols = fields.length;
		for (i = 0; i < cols; i++)
		{
			if (fields[i].getName().equalsIgnoreCase(columnName))
				return (i + 1);
		}
		throw new FMSQLException("Column name not found: "+columnName, 27095);
	}

	/**
	 * Every column read must pass these checks: the result set is open, positioned on a row, and
	 * the index is 1-based and within the column count.
	 */
	protected void checkResultSet(int columnIndex) throws SQLException
	{
		if (rows == null)
			throw new FMSQLException("Cursor has been closed.", 27096);

		if (this_row == null)
			throw new FMSQLException("Cursor is not positioned.", 27097);

		if (columnIndex < 1 || columnIndex > fields.length)
			throw new FMSQLException("The column index is out of range.",  "22023", 27098);
	}

    /*
     * Returns true if this ResultSet is really a resultset, and not just
     * a status.
     *
     * This is not part of the JDBC API.
     *
     * @return true if this is a real resultset
     */
	@Override
    public boolean reallyResultSet()
    {
		return fields != null;
    }

    /*
     * getNext returns the next ResultSet in this resultSet chain.
     *
     * This is not part of the JDBC API.
     *
     * @return the next ResultSet or null if there are no more ResultSets.
     */
	@Override
    public java.sql.ResultSet getNext()
    {
		return (java.sql.ResultSet) next;
    }

    /*
     * append adds an additional ResultSet on the end of this ResultSet chain.
     *
     * This is not part of the JDBC API.
	 *
	 * @param newResult an additional ResultSet for this chain.
	 */
	@Override
	public void append(BaseResultSet newResult)
	{
		// Walks to the tail of the chain, so result sets come back from getNext in the order they
		// were appended.
		if (next == null)
			next = newResult;
		else
			next.append(newResult);
	}

    /*
     * getResultCount returns the insert/delete/update count for this result
     *
     * This is not part of the JDBC API.
     *
     * @return the result count
     */
	@Override
	public int getResultCount()
    {
		return updateCount;
    }

    /*
     * getTupleCount returns the number of tuples/Vectors
     *
     * This is not part of the JDBC API.
     *
     * @return the tuple (row) count
     */
	@Override
	public int getTupleCount()
    {
		return rows.size();
    }

    /*
     * getColumnCount returns the number column of values in each tuple/row.
     *
     * This is not part of the JDBC API.
     *
     * @return the column count in each row
     */
	@Override
	public int getColumnCount()
	{
		return fields.length;
	}

    /*
     * getStatusString returns the message, if any, associated with this
     * result.
     *
     * This is not part of the JDBC API.
     *
     * @return the status string
     */
	@Override
	public String getStatusString()
    {
		return status;
    }

    /*
     * getColumnType saves getting all of the fields data.. and returns
     * just the type of the column
     *
     * This is not part of the JDBC API.
     *
     * @param field_index is the column to get the type for
     * @return the type of the column
     */
	public int getColumnType(int field_index)
	{
		return fields[field_index - 1].getType();
	}
	

    /*
     * getInsertedOID returns the OID of the inserted row
     *
     * This is not part of the JDBC API.
     *
     */
	public int getInsertedOID()
	{
		// The long insert value is narrowed to int, so values beyond the int range wrap.
		return (int) getLastOID();
	}
	public long getLastOID() {
		return insertOID;
	}
	
	/**
	 * Only "true"/"t" in any case, or any number equal to 1 (for example "1.0"), is true. Null,
	 * other text and other numbers are false and never throw.
	 */
	public static boolean toBoolean(String s)
	{
		if (s != null)
		{
			s = s.trim();
			if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t"))
				return true;

			try
			{
				if (Double.valueOf(s).doubleValue() == 1.0)
					return true;
				else
					return false;
			}
			catch(NumberFormatException e)
			{}
		}
		return false;
	}

	/**
	 * A null string (SQL NULL) yields 0 rather than an error. Surrounding whitespace is ignored.
	 */
	static public int toInt(String s) throws SQLException
	{
		if (s != null)
		{
			try
			{
				s = s.trim();
				return Integer.parseInt(s);
			}
			catch(NumberFormatException e)
			{throw new FMSQLException(e.getMessage() + ": " + s, "22003", 27099);}
		}
		return 0;
	}

	static public long toLong(String s) throws SQLException
	{
		if (s != null)
		{
			try
			{
				s = s.trim();
				return Long.parseLong(s);
			}
			catch(NumberFormatException e)
			{throw new FMSQLException(e.getMessage() + ": " + s, "22003", 27100);}
		}
		return 0;
	}

	/**
	 * A scale of -1 returns the value as parsed. Any other scale is applied without rounding, so
	 * "1.25" at scale 1 throws instead of losing a digit.
	 */
	static public BigDecimal toBigDecimal(String s, int scale) throws SQLException
	{
		if (s != null)
		{
			BigDecimal val;
			try
			{
				s = s.trim();
				val = new BigDecimal(s);
			}
			catch(NumberFormatException e)
			{throw new FMSQLException(e.getMessage() + ": " + s, "22003", 27101);}
			if (scale == -1)
				return val;
			try
			{
				return val.setScale(scale);
			}
			catch (ArithmeticException e)
			{throw new FMSQLException(e.getMessage() + ": " + s, "22003", 27102);}
		}
		return null;
	}

	static public float toFloat(String s) throws SQLException
	{
		if (s != null)
		{
			try
			{
				s = s.trim();
				return Float.valueOf(s).floatValue();
			}
			catch(NumberFormatException e)
			{throw new FMSQLException(e.getMessage() + ": " + s, "22003", 27103);}
		}
		return 0;
	}

	static public double toDouble(String s) throws SQLException
	{
		if (s != null)
		{
			try
			{
				s = s.trim();
				return Double.valueOf(s).doubleValue();
			}
			catch(NumberFormatException e)
			{throw new FMSQLException(e.getMessage() + ": " + s, "22003", 27104);}
		}
		return 0;
	}

	static public Date toDate(String s) throws SQLException
	{
		if (s == null)
			return null;

		try
		{
			s = s.trim();
			// At least "yyyy-MM-dd" is required. Anything after the first 10 characters, such as a
			// time part, is ignored.
			if (s.length() < 10)
				throw new FMSQLException("Invalid value for toDate(): '"+s+"'", 27105);

			return Date.valueOf(s.length() == 10 ? s : s.substring(0, 10));
		}
		catch(NumberFormatException e)
		{throw new FMSQLException(e.getMessage() + ": " + s, "22003", 27105);}
	}

	static public Time toTime(String s, BaseResultSet rs, String fmType) throws SQLException
	{
		if (s == null)
			return null;

		try
		{
			s = s.trim();
			// An exact "HH:mm:ss" value is parsed directly. A value with '.' at index 8 carries
			// fractional seconds. Anything else, such as a full timestamp, goes through
			// toTimestamp.
			if (s.length() == 8)
			{
				return Time.valueOf(s);
			}
			else if (s.indexOf(".") == 8){
				Time t = Time.valueOf(s.substring(0, 8));
				// milliseconds
				String millis = s.substring(9);
				
				// keep at most 3 digits
				if (millis.length() > 3) {
					millis = millis.substring(0,3);
				}

				int fraction = Integer.parseInt(millis);
				
				// we have to make up the difference for 0's
				// for two digits, we multiply by 10,
				// for one digit, we multiply by 100
				if (millis.length() == 1) {
					fraction = fraction * 100;
				} else if (millis.length() == 2) {
					fraction = fraction * 10;
				}
				return new Time(t.getTime() + fraction);
			}
			/* Convert the string to a Timestamp. */
			return new Time(toTimestamp(s, rs, fmType).getTime());
		}
		catch(NumberFormatException e)
		{throw new FMSQLException(e.getMessage() + ": " + s, "22003", 27106);}
	}

	static public Timestamp toTimestamp(String in, BaseResultSet rs, String fmType) throws SQLException
	{
		if (in == null)
			return null;

		in = in.trim();

		// The string buffer and the cached SimpleDateFormat instances belong to rs and are reused
		// between calls. SimpleDateFormat holds mutable parse state, so parsing is serialized per
		// result set.
		synchronized (rs) {
			StringBuffer sbuf = rs.getStringBuffer();
			Timestamp result = null;
			SimpleDateFormat tz_df = null;
			int offset = 19;
			char sgn = ' ';
			int fractionSeconds = 0;

			if (Driver.logDebug)
				Driver.debug("the data from the DB is "+in);

			if (sbuf == null)
				sbuf = new StringBuffer(32);
			else
				sbuf.setLength(0);
			sbuf.append(in);

			int start = 0;
			int len = in.length();

			// 19 is the length of "yyyy-MM-dd HH:mm:ss", so anything past it is fractional seconds
			// and/or a time zone. A value of exactly 19 characters has neither. A shorter value is
			// treated as a bare date.
			if (len > offset)
			{
				// Parse fractional seconds if any.
				sbuf.setLength(offset);
				sgn = in.charAt(offset++);

				if (sgn == '.')
				{
					start = offset;
					// Scan the digits after '.'. sgn ends on the first non-digit, which is taken
					// as the zone sign, or on the last digit when the fraction runs to the end of
					// the string.
					do
					{
						sgn = in.charAt(offset++);
					}
					while(Character.isDigit(sgn) && offset != len);
					// When the fraction ends the string, bump offset so that offset - 1 is still
					// one past the last digit. That keeps the substring below uniform for both
					// cases.
					if (offset == len && Character.isDigit(sgn))
						offset++;

					// Now get the use digits as an int.
					try
					{
						fractionSeconds = Integer.parseInt(in.substring(start, offset - 1));
					}
					catch (NumberFormatException nfe)
					{
						throw new FMSQLException(nfe.getMessage(), 27160);
					}

					// Now scale the digits to nanoseconds.
					int nanosSize = 9 - (offset - 1 - start);
					while (nanosSize > 0)
					{
						fractionSeconds *= 10;

						--nanosSize;
					}
				}

				if (offset < len)
				{
					// append the time zone offset as " GMT<sign><offset>"
					sbuf.append(" GMT");
					sbuf.append(sgn);
					sbuf.append(in.substring(offset, len));

					// A short zone such as "+05" (2 characters after the sign) gets ":00" added,
					// giving "GMT+05:00" for the "z" pattern.
					if ((len - offset) < 5)
					{
						sbuf.append(":00");
						tz_df = rs.getTimestampTZFormat();
					}
					else
						tz_df = rs.getTimestampTZFormat();
				}
				else
				{
					// No time zone specified in the incoming value.  If the target type
					// is timestamp with time zone, we'll treat the timestamp as
					// its value at GMT.

					if (fmType.equals("timestamptz"))
					{
						sbuf.append(" GMT");
						tz_df = rs.getTimestampTZFormat();
					}
					else
						tz_df = rs.getTimestampFormat();
				}
			}
			else if (len == offset)
			{
				if (fmType.equals("timestamptz"))
				{
					sbuf.append(" GMT");
					tz_df = rs.getTimestampTZFormat();
				}
				else
					tz_df = rs.getTimestampFormat();
			}
			else
			{
				//No time portion of the value is given, so truncate the
				//parsing format to just the date.
				if (len == 8 && in.equals("infinity"))
					in = "9999-01-01";

				if (len == 9 && in.equals("-infinity"))
					in = "0001-01-01";
				sbuf.setLength(0);
				sbuf.append(in);
				tz_df = rs.getDateFormat();
			}

			try
			{
				if (Driver.logDebug)
					Driver.debug("the data after parsing is "+sbuf.toString()+" with "+fractionSeconds+" nanos");
				java.util.Date d = tz_df.parse(sbuf.toString());
				result = new Timestamp(d.getTime());
				// Setting nanos replaces the milliseconds taken from the parsed Date. The whole
				// sub-second part therefore comes from the fraction digits alone.
				result.setNanos(fractionSeconds);
			}
			catch (ParseException ex)
			{
				throw new FMSQLException("Timestamp format error: "+in, "22007", 27107);
			}
			return result;
		}
	}

	private boolean isColumnTrimmable(int columnIndex) throws SQLException
	{
		switch (fields[columnIndex-1].getSQLType()) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return true;
		}
		return false;
	}

	/**
	 * A max field size of 0 or less means no limit. Only character and binary column types are
	 * ever truncated.
	 */
	private byte[] trimBytes(int columnIndex, byte[] bytes) throws SQLException
	{
	    // we need to trim if maxsize is set and the length is greater than maxsize and the
	    // type of this column is a candidate for trimming
	    int maxsize = statement.getMaxFieldSize();
	    if (maxsize > 0 && bytes.length > maxsize && isColumnTrimmable(columnIndex))
		{
			byte[] newbytes = new byte[maxsize];
			System.arraycopy(bytes, 0, newbytes, 0, maxsize);
			return newbytes;
		}
		else
			return bytes;
	}

	private String trimString(int columnIndex, String s) throws SQLException
	{
	    // we need to trim if maxsize is set and the length is greater than maxsize and the
	    // type of this column is a candidate for trimming
	    int maxsize = statement.getMaxFieldSize();
	    if (maxsize > 0 && s.length() > maxsize && isColumnTrimmable(columnIndex))
		{
			return s.substring(0, maxsize);
		}
		else
			return s;
	}
	
	/**
	 * Formats are created lazily, once per result set, and then shared by every toTimestamp call
	 * that passes this result set.
	 */
	private SimpleDateFormat m_tsFormat=null, m_tstzFormat=null, m_dateFormat=null;
	public SimpleDateFormat getTimestampTZFormat(){
		if (m_tstzFormat==null)
			m_tstzFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
		return m_tstzFormat;
	}
	public SimpleDateFormat getTimestampFormat(){
		if (m_tsFormat==null)
			m_tsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return m_tsFormat;
	}
	
	public SimpleDateFormat getDateFormat(){
		if (m_dateFormat==null)
			m_dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return m_dateFormat;
	}
	
	
}
