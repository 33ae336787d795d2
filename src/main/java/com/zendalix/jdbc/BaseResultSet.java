package com.zendalix.jdbc;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Vector;

/**
 * What the driver's own classes call on a result set.
 */
public interface BaseResultSet
{
	public BaseStatement getFMStatement();

	public void setStatement(BaseStatement s);

	public int getCommandID();

	public void reInit(Vector tuples, String status, int updateCount, long insertOID, boolean binaryCursor);

	public boolean reallyResultSet();

	public java.sql.ResultSet getNext();

	public void append(BaseResultSet newResult);

	public int getResultCount();

	public int getTupleCount();

	public int getColumnCount();

	public String getStatusString();

	public String getString(int columnIndex) throws SQLException;

	public Object getObject(int columnIndex) throws SQLException;

	public String getCursorName() throws SQLException;

	public StringBuffer getStringBuffer();

	public SimpleDateFormat getTimestampTZFormat();

	public SimpleDateFormat getTimestampFormat();

	public SimpleDateFormat getDateFormat();
}
