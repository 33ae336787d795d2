package com.zendalix.jdbc;

import java.sql.SQLException;
import java.util.Vector;

/**
 * What the driver's own classes call on a statement.
 */
public interface BaseStatement
{
	public BaseConnection getFMConnection();

	public BaseResultSet createResultSet(int commandID, Field[] fields, Vector tuples, String status,
			int updateCount, long insertOID, boolean binaryCursor) throws SQLException;

	public int getFetchSize();

	public int getMaxRows() throws SQLException;

	public int getMaxFieldSize() throws SQLException;

	public String getFetchingCursorName();

	public int getCommandID();

	public void setCommandID(int commandID);

	public boolean getIsPrepared();

	public void setLastRowID(long lastRowID);
}
