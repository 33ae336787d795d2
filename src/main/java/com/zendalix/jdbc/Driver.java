package com.zendalix.jdbc;

import com.zendalix.jdbc3.J3Connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for URLs of the form jdbc:filemaker://host[:port]/database. It registers itself
 * with the DriverManager when the class is loaded.
 */
public class Driver implements java.sql.Driver
{
	public static final String URL_PREFIX = "jdbc:filemaker://";
	/** The port of the xDBC listener when the URL names none. **/
	public static final int DEFAULT_PORT = 2399;
	public static final int MAJOR_VERSION = 1;
	public static final int MINOR_VERSION = 0;

	public static boolean logInfo = false;
	public static boolean logDebug = false;

	static
	{
		try
		{
			DriverManager.registerDriver(new Driver());
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	/** Returns null for a URL that is not this driver's, as DriverManager expects. **/
	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url)) return null;
		if (logInfo) info("Connection con = driver.connect(\"" + url + "\", info);");
		String rest = url.substring(URL_PREFIX.length());
		int slash = rest.indexOf('/');
		if (slash < 0) throw new FMSQLException("The URL must name a database: " + url, "08001", 27400);
		String host = rest.substring(0, slash);
		int port = DEFAULT_PORT;
		int colon = host.indexOf(':');
		if (colon >= 0)
		{
			try
			{
				port = Integer.parseInt(host.substring(colon + 1));
			}
			catch (NumberFormatException e)
			{
				throw new FMSQLException("Invalid port in URL: " + url, "08001", 27401);
			}
			host = host.substring(0, colon);
		}
		J3Connection con = new J3Connection();
		con.openConnection(host, port, info == null ? new Properties() : info, rest.substring(slash + 1), url, this);
		return con;
	}

	public boolean acceptsURL(String url) throws SQLException
	{
		return url != null && url.startsWith(URL_PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return MAJOR_VERSION;
	}

	public int getMinorVersion()
	{
		return MINOR_VERSION;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}

	/** 1 turns on the info trace, 2 the info and debug traces; any other level turns both off. **/
	public static void setLogLevel(int level)
	{
		logInfo = level == 1 || level == 2;
		logDebug = level == 2;
	}

	public static void info(String msg)
	{
		DriverManager.println(msg);
	}

	public static void debug(String msg)
	{
		DriverManager.println(msg);
	}

	public static String getVersion()
	{
		return "Zendalix JDBC Driver " + MAJOR_VERSION + "." + MINOR_VERSION;
	}

	public static SQLException notImplemented()
	{
		return new FMSQLException("This method is not implemented.", "0A000", 27402);
	}
}
