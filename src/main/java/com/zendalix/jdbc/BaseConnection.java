package com.zendalix.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * What the driver's own classes call on a connection.
 */
public interface BaseConnection
{
	public FMStream getFMStream();

	public short getProtocolVersion();

	public Encoding getEncoding() throws SQLException;

	public String getCursorName() throws SQLException;

	public Statement createStatement() throws SQLException;

	public int getSQLType(int FMtype) throws SQLException;

	public String getFMType(int JDBCtype);

	public int getFMTypeFromName(String fmType);
}
