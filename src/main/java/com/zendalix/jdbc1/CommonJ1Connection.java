package com.zendalix.jdbc1;

import com.zendalix.jdbc.BaseConnection;
import com.zendalix.jdbc.BaseResultSet;
import com.zendalix.jdbc.BaseStatement;
import com.zendalix.jdbc.Driver;
import com.zendalix.jdbc.Encoding;
import com.zendalix.jdbc.FMAutoCommitRequest;
import com.zendalix.jdbc.FMConnectionResponse;
import com.zendalix.jdbc.FMDisconnectRequest;
import com.zendalix.jdbc.FMErrorResponse;
import com.zendalix.jdbc.FMLoginRequest;
import com.zendalix.jdbc.FMLoginResponse;
import com.zendalix.jdbc.FMSQLException;
import com.zendalix.jdbc.FMStream;
import com.zendalix.jdbc.FMSuccessResponse;
import com.zendalix.jdbc.FMTransactionRequest;
import com.zendalix.jdbc.FM_API;
import com.zendalix.jdbc.Field;
import com.zendalix.jdbc.MessageBlock;
import com.zendalix.jdbc.MessageBlockBytes;

import java.io.IOException;
import java.net.ConnectException;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/** The common part of a JDBC Connection implementation. **/
public abstract class CommonJ1Connection implements BaseConnection 
{
	/** The output stream to the backend is maintained here. **/
	private FMStream fmStream;
	
	/** @return the output stream to the engine.
	 **/
	public FMStream getFMStream() {return fmStream;}
	
	/** The hostname of the server. **/
	protected String server;
	
	/** The port number to use on the server. **/
	protected int portNumber;
	
	/** The user ID for the connection. **/
	protected String userID;

	/** The file to connect to. **/
	protected String fmDatabase;
	
	/** True if the connection is open, false otherwise **/
	protected boolean fmStatus;
	
	protected String compatible;
	
	/** Set to true if SSL should be used for the connection. **/
	protected boolean useSSL;
		
	/** The protocol version of the listener that we are connected to. **/
	protected short protocolVersion = 0;
		
	/** @return the connection's protocol version.
	 **/
	public short getProtocolVersion() {return protocolVersion;}
	
	/** The encoding for the connection. **/
	private Encoding encoding = Encoding.defaultEncoding();
	
	/** @return the encoding for the connection.
	 **/
	public Encoding getEncoding() throws SQLException 
	{
		if (Driver.logInfo) Driver.info("Encoding encoding = dbc.getEncoding();");
		return encoding;
	}
	
	/** The version number of the database server. **/
	private String dbVersionNumber;

    /** Indicates that the JDBC Connection status is OK **/
	public boolean CONNECTION_OK = true;		
    /** Indicates that the JDBC Connection status is bad **/
	public boolean CONNECTION_BAD = false;   
 
	/** Autocommit for the Connection. **/
    public boolean autoCommit = true;
    
    /** Read-only status for the Connection. **/
    public boolean readOnly = false;
    
	/** The driver used to create this connection. **/
	public Driver this_driver;
	
	/** Return the Driver object that was used create this connection.
	 * @return the Driver instance associated with this connection.
	 **/
	public Driver getDriver() 
	{
		if (Driver.logInfo) Driver.info("driver = dbc.getDriver();");
		return this_driver;
	}
	
	/** The URL with which this connection was created. **/
	private String url;
	
	/** The cursor name for operations with this connection. **/
	private String cursor = null;
	
    /** Chain of warnings. **/
    public SQLWarning firstWarning = null;
    
    /** isolation for the Connection **/
	private int isolationLevel = java.sql.Connection.TRANSACTION_READ_COMMITTED;
	
	/** Last message received from the backend. **/
	int lastMessage = 0;

	/** meta data for the Connection. **/
	protected DatabaseMetaData metadata;
    public abstract DatabaseMetaData getMetaData() throws SQLException;
    
    public abstract Statement createStatement() throws SQLException;
    
    
    /** A utility function used by the connection classes to open a connection to the server. **/
	public void openConnection(String server, int port, Properties info,
			String database, String urlString, Driver driver) throws SQLException
	{
		firstWarning = null;
		this_driver = driver;
		url = urlString;
		userID = "";
		String password = "";
		this.server = server;
		portNumber = port;
		fmDatabase = database;

		Enumeration keys = info.propertyNames();
		while (keys.hasMoreElements()) 
		{
			String propName = keys.nextElement().toString();

			// Property names match without regard to case, and ServerName and ServerDataSource
			// override the host and database passed in as arguments.
			if (propName.compareToIgnoreCase("User") == 0)
				userID = info.getProperty(propName);
			else if (propName.compareToIgnoreCase("Password") == 0)
				password = info.getProperty(propName);
			else if (propName.compareToIgnoreCase("ServerName") == 0)
				this.server = info.getProperty(propName);
			else if (propName.compareToIgnoreCase("ServerDataSource") == 0)
				fmDatabase = info.getProperty(propName);

		}
		// An empty user ID is rejected before any socket is opened, so a missing "User" property
		// never reaches the server.
		if (userID.length() == 0) throw new FMSQLException(
				"User ID must be specified", "08004", 27070);

		fmStatus = CONNECTION_BAD;
		useSSL = false;

		String logLevel = info.getProperty("loglevel", "0");

		int logLvl = 0;
		try 
		{
			logLvl = Integer.parseInt(logLevel);
			// Only levels 1 and 2 turn logging on; any other number, or text that does not parse,
			// leaves logging off.
			if (logLvl > 2 || logLvl < 1)
				logLvl = 0;
		} catch (Exception e) 
		{
		}
		if (logLvl > 0) 
		{
			Driver.setLogLevel(logLvl);
			enableDriverManagerLogging();
		}
		
		// The noautoincrement property is read but has no effect.
		info.getProperty("noautoincrement", "0");
		
		if (Driver.logInfo) Driver.info("dbc.openConnection(\"" + this.server + "\"," + port + ",info,\""
				+ fmDatabase + "\",\"" + urlString + "\",driver);");
		if (Driver.logInfo) Driver.info("//" + Driver.getVersion());
		try 
		{
			// FMStream construction opens the socket, so a refused connection is reported
			// separately from other I/O failures.
			fmStream = new FMStream(this.server, port);
		} 
		catch (ConnectException e) 
		{
			throw new FMSQLException("Connection refused. Check that the host address and port are correct and that xDBC sharing is enabled on the host.", "08004", 27071);
		}
		catch (IOException e) 
		{
			throw new FMSQLException(e.getMessage(), "08001", 27072);
		} catch (Exception e) 
		{
			throw new FMSQLException(e.getMessage(), "08001", 27073);
		}
		try 
		{
			// The listener speaks first: it must answer 'C' with its protocol version before any
			// login is sent, and an 'E' here means it refused the session outright.
			MessageBlockBytes rec = MessageBlock.getBlock(fmStream);
			byte[] b = rec.blockBytes;
			int command = rec.commandType;
			if (command == 'C') 
			{
				FMConnectionResponse connResp = new FMConnectionResponse(b);
				protocolVersion = connResp.getProtocolVersion();
				connResp.getServerVersion();
				connResp.getCapabilities();
				// Protocol 9 and every version from 11 up are accepted; 10 and anything below 9
				// are rejected before a login request is built.
				if (protocolVersion != MessageBlock.FILEMAKER_PROTOCOL_VERSION_11
						&& protocolVersion < MessageBlock.FILEMAKER_PROTOCOL_VERSION_12)
					throw new FMSQLException(
							"Driver requires a more recent version of xDBC listener",
							"08004", 27074);
				FMLoginRequest loginReq = new FMLoginRequest(
						protocolVersion,
						0, 
						65534,
						"JDBC",
						fmDatabase,
						userID, 
						password, 
						(short)1
				);
				loginReq.send(fmStream);
				MessageBlockBytes rec2 = MessageBlock.getBlock(fmStream);
				b = rec2.blockBytes;
				command = rec2.commandType;
				if (command == 'G') 
				{
					FMLoginResponse loginResp = new FMLoginResponse(b);
					dbVersionNumber = loginResp.getFileMakerVersion();
				} else if (command == 'E') 
				{
					FMErrorResponse errorResp = new FMErrorResponse(b);
					errorResp.getErrorCode();
					String errorMsg = errorResp.getErrorMessage();
					throw new FMSQLException(errorMsg, "08004", 27077);
				} else
					throw new FMSQLException("Unexpected listener response type " + command, "08S01", 27078);
			} 
			else if (command == 'E') 
			{
				FMErrorResponse errorResp = new FMErrorResponse(b);
				errorResp.getErrorCode();
				String errorMsg = errorResp.getErrorMessage();
				throw new FMSQLException(errorMsg, "08004", 27075);
			} 
			else
				throw new FMSQLException("Problem connecting to host", "08004", 27076);
		} 
		catch (Exception ex)
		{
			// Every failure in the handshake, including the FMSQLExceptions thrown above, lands
			// here, so the stream is closed and the error is rethrown with SQLState 08007; the
			// inner SQLState and code are lost and only the message survives.
			if (fmStream != null) 
			{
				try 
				{
					fmStream.close();
				} catch (Exception e) 
				{
				}
			}

			throw new FMSQLException(ex.getMessage(), "08007", 27079);
		}
		// The status only becomes OK after a 'G' login response; every earlier exit throws and
		// leaves it BAD.
		fmStatus = CONNECTION_OK;
	}

	/** Helper method that if necessary will turn on logging in DriverManager
	 **/
	protected void enableDriverManagerLogging()
	{
		// A log stream that is already installed is left in place; System.out is used only when
		// none is set.
		if( DriverManager.getLogStream() == null )
			DriverManager.setLogStream( System.out);
	}	
	
	/** Add a warning to the chain. **/
	public void addWarning(String warning) 
	{
		if (Driver.logInfo) Driver.info("dbc.addWarning(\"" + warning + "\");");
		// A new warning is chained behind the first one through setNextWarning, so getWarnings
		// returns the oldest warning at the head of the chain.
		if (firstWarning != null)	firstWarning.setNextWarning(new SQLWarning(warning));
		else firstWarning = new SQLWarning(warning);
	}
	
	/** Executes a SQL statement. **/
	public BaseResultSet execSQL(String sqlStatement) throws SQLException 
	{
		if (Driver.logInfo) Driver.info("rs = dbc.execSQL(\"" + sqlStatement + "\");");
		Object[] params = new Object[0];
		String[] paramTypes = new String[0];
		// Each call builds a new statement and runs the SQL directly on it with no parameters.
		BaseStatement stmt = (BaseStatement) createStatement();		
		return FM_API.execDirect(new String[] {sqlStatement}, params, paramTypes, stmt);
	}

	/** Sets the cursor name to be used for operations with this connection.
	 * @param name the name of the cursor.
	 * @exception SQLException if the operation is unsuccessful or not supported.
	 **/
	public void setCursorName(String name) throws SQLException
	{  
		if (Driver.logInfo) Driver.info("dbc.setCursorName(\"" + name + "\");");
		cursor = name;
	}
	
	/** @return the cursor name to be used for operations with this connection.
	 * @exception SQLException if the operation is unsuccessful or not supported.
	 **/
	public String getCursorName() throws SQLException 
	{	
		if (Driver.logInfo) Driver.info("String cursorName = dbc.getCursorName();");
		return cursor;
	}
		
	/** @return the url used to create the connection.
	 * @exception SQLException if the operation is unsuccessful or not supported.
	 **/
	public String getURL() throws SQLException 
	{	
		if (Driver.logInfo) Driver.info("String url = dbc.getURL();");
		return url;
	};

	/** @return the username used to create the connection.
	 * @exception SQLException if the operation is unsuccessful or not supported.
	 **/
	public String getUserName() throws SQLException 
	{	
		if (Driver.logInfo) Driver.info("String userName = dbc.getUserName();");
		return userID;
	};
	/** Closes a connection. **/
	public void close() throws SQLException 
	{
		if (Driver.logInfo) Driver.info("dbc.close();");
		// Disconnect is best effort; the stream field is cleared in the finally block whatever
		// happens, so isClosed reports true afterwards and a second close does nothing.
		if (fmStream != null) 
		{
			try 
			{
				FMDisconnectRequest disconnectReq = new FMDisconnectRequest();
				disconnectReq.send(fmStream);
				fmStream.close();
			} catch (IOException e) 
			{
				// If the disconnect request threw an exception, we don't
				// really care. It probably means that the stream is gone
				// anyway.
			} finally 
			{
				fmStream = null;
			}
		}
	}
	
	/** Does nothing.
	 * @exception SQLException if the operation is unsuccessful or not supported.
	 **/
	public void cancelQuery() throws SQLException
	{
		if (Driver.logInfo) Driver.info("dbc.cancelQuery();");
		// Cancellation is not supported in this implementation.
	}

	/** Returns the SQL string unchanged.
	 * @exception SQLException if the operation is unsuccessful or not supported.
	 **/
	public String nativeSQL(String sqlstring) throws SQLException 
	{
		if (Driver.logInfo) Driver.info("String nativeSql = dbc.nativeSQL(\"" + sqlstring + "\");");
		return sqlstring;
	}

	/** @return the first warning associated with this connection.
	 * @exception SQLException if the operation is unsuccessful or not supported.
	 **/
	public SQLWarning getWarnings() throws SQLException 
	{
		if (Driver.logInfo) Driver.info("SQLWarning warnings = dbc.getWarnings();");
		return firstWarning;
	}

	/** Clears all warnings associated with this connection.
	 * @exception SQLException if the operation is unsuccessful or not supported.
	 **/
	public void clearWarnings() throws SQLException {
		if (Driver.logInfo) Driver.info("dbc.clearWarnings();");
		firstWarning = null;
	}

	/** @exception SQLException if the operation is unsuccessful or not supported.
	 **/
	public void setReadOnly(boolean readOnly) throws SQLException 
	{
		if (Driver.logInfo) Driver.info("dbc.setReadOnly("+readOnly+");");
		this.readOnly = readOnly;
	}

	/** @exception SQLException if the operation is unsuccessful or not supported.
	 **/
	public boolean isReadOnly() throws SQLException 
	{
		if (Driver.logInfo) Driver.info("boolean readOnly = dbc.isReadOnly();");
		return readOnly;
	}

	/** @return true if the connection is closed, false otherwise.
	 * @exception SQLException if the operation is unsuccessful or not supported.
	 **/
	public boolean isClosed() throws SQLException 
	{
		if (Driver.logInfo) Driver.info("boolean isClosed = dbc.isClosed();"); 
		// A connection counts as closed exactly when it has no stream; the status flag is not
		// consulted.
		return (fmStream == null); 
	};

	/** Set autocommit value.
	 * @exception SQLException if the operation is unsuccessful or not supported.
	 **/
	public void setAutoCommit(boolean autoCommit) throws SQLException 
	{
		if (Driver.logInfo) Driver.info("dbc.setAutoCommit("+autoCommit+");");

		// No request is sent when the mode is unchanged, and the field changes only after the
		// listener answers 'S', so a failed switch keeps the old mode.
		if (this.autoCommit == autoCommit) return;
		FMAutoCommitRequest cmd = new FMAutoCommitRequest((short) (autoCommit ? 1 : 0));
		cmd.send(fmStream);
		MessageBlockBytes rec = MessageBlock.getBlock(fmStream);
		byte[] b = rec.blockBytes;
		int command = rec.commandType;
		if (command == 'S') 
		{
			// The response is parsed only so that a malformed success block throws; the object
			// itself is not kept.
			new FMSuccessResponse(protocolVersion, b);
			this.autoCommit = autoCommit;
		} else if (command == 'E') 
		{
			FMErrorResponse errorResp = new FMErrorResponse(b);
			errorResp.getErrorCode();
			String errorMsg = errorResp.getErrorMessage();
			throw new FMSQLException(errorMsg, "HY000", 27080);
		} else throw new FMSQLException("Unexpected listener response type "
				+ command, "08S01", 27081);
	}

	/** @return true if auto commit is on, false otherwise.
	 **/
	public boolean getAutoCommit() 
	{
		if (Driver.logInfo) Driver.info("boolean autoCommit = dbc.getAutoCommit();");
		return autoCommit;
	}

	/** Commits all transactions.
	 * @exception SQLException if the operation is unsuccessful or not supported.
	 **/
	public void commit() throws SQLException 
	{
		if (Driver.logInfo) Driver.info("dbc.commit();");
		// In auto-commit mode there is no open transaction, so commit returns without any round
		// trip to the listener.
		if (autoCommit) return;
		// Transaction request 0 commits; rollback below sends 1.
		FMTransactionRequest cmd = new FMTransactionRequest((short) 0);
		cmd.send(fmStream);
		MessageBlockBytes rec = MessageBlock.getBlock(fmStream);
		byte[] b = rec.blockBytes;
		int command = rec.commandType;
		if (command == 'S') 
		{
			new FMSuccessResponse(protocolVersion, b);
		} else if (command == 'E') 
		{
			FMErrorResponse errorResp = new FMErrorResponse(b);
			errorResp.getErrorCode();
			String errorMsg = errorResp.getErrorMessage();
			throw new FMSQLException(errorMsg, "HY000", 27082);
		} else
			throw new FMSQLException(
					"Unexpected listener response type " + command,
					"08S01", 27083);
	}
	
	/** Rollback all transactions.
	 * @exception SQLException if the operation is unsuccessful or not supported.
	 **/
	public void rollback() throws SQLException {
		if (Driver.logInfo) Driver.info("dbc.rollback();");
		// Like commit, rollback is a no-op while auto-commit is on.
		if (autoCommit) return;
		FMTransactionRequest cmd = new FMTransactionRequest((short) 1);
		cmd.send(fmStream);
		MessageBlockBytes rec = MessageBlock.getBlock(fmStream);
		byte[] b = rec.blockBytes;
		int command = rec.commandType;
		if (command == 'S') {
			new FMSuccessResponse(protocolVersion, b);
		} else if (command == 'E') {
			FMErrorResponse errorResp = new FMErrorResponse(b);
			errorResp.getErrorCode();
			String errorMsg = errorResp.getErrorMessage();
			throw new FMSQLException(errorMsg, "HY000", 27084);
		} else
			throw new FMSQLException(
					"Unexpected listener response type " + command,
					"08S01", 27085);
	}
	
	/** @return always TRANSACTION_READ_COMMITTED.
	 * @exception SQLException if the operation is unsuccessful or not supported.
	 **/
	public int getTransactionIsolation() throws SQLException 
	{
		if (Driver.logInfo) Driver.info("int level = dbc.getTransactionIsolation();");
		// The stored isolation level is ignored here; the answer is always read committed,
		// whatever setTransactionIsolation was given.
		return java.sql.Connection.TRANSACTION_READ_COMMITTED;
	}
	/** @exception SQLException if the operation is unsuccessful or not supported.
	 **/
	public void setTransactionIsolation(int level) throws SQLException 
	{
		if (Driver.logInfo) Driver.info("dbc.setTransactionIsolation(" + level + ");");
		isolationLevel = level;
	}

	/** Does nothing. (Catalogs are not supported in this implementation.)
	 * @exception SQLException if the operation is unsuccessful or not supported.
	 **/
	public void setCatalog(String catalogString) throws SQLException 
	{
		if (Driver.logInfo) Driver.info("dbc.setCatalog(" + catalogString + ");");
		// we don't support catalogs
	}

	/** @return null. (Catalogs are not supported in this implementation.)
	 * @exception SQLException if the operation is unsuccessful or not supported.
	 **/
	public String getCatalog() throws SQLException 
	{
		if (Driver.logInfo) Driver.info("String catalog = dbc.getCatalog();");
		// we don't support catalogs
		return null;
	}
	/** Closes the connection when the object is finalized.
	 * @exception Throwable if the operation is unsuccessful or not supported.
	 **/
	public void finalize() throws Throwable
	{
		if (Driver.logInfo) Driver.info("dbc.finalize();");

		// The stream is also released through close when the object is finalized; close tolerates
		// a null stream, so an explicit close before this is harmless.
		close();
	}
	/** @return the version number of the server.
	 **/
	public String getDBVersionNumber()
	{
		if (Driver.logInfo) Driver.info("String versionNumber = dbc.getDBVersionNumber();");
		return dbVersionNumber;
	}
	/** @return the second whitespace-separated token of the given version string.
	 **/
	private static String extractVersionNumber(String dbVersionNumber) 
	{
		// Expects at least two whitespace-separated tokens; with fewer, nextToken throws
		// NoSuchElementException. For example, "Server 7.0v3" yields "7.0v3".
		StringTokenizer tokenizer = new StringTokenizer(dbVersionNumber);
		tokenizer.nextToken();
		return tokenizer.nextToken();
	}
	/** Get the first run of digits in a string as an integer, or 0 if there is none.
	 */
	private static int integerPart(String versionPart) 
	{
		// Skips any leading non-digits and then reads the digits that follow, so "v12b" gives 12
		// and "abc" gives 0. A digit run too long for an int makes parseInt throw.
		int start = 0;
		while (start < versionPart.length()
				&& !Character.isDigit(versionPart.charAt(start)))
			start++;
		int end = start;
		while (end < versionPart.length()
				&& Character.isDigit(versionPart.charAt(end)))
			end++;
		if (start == end)
			return 0;
		else
			return Integer.parseInt(versionPart.substring(start,
					end));
	}
	/** @return the server's major version number.
	 **/
	public int getServerMajorVersion() 
	{
		if (Driver.logInfo) Driver.info("int majorVersion = dbc.getServerMajorVersion();");
		try {
			// The version string is split on dots, and the major number is the digit run in the
			// first piece, so "7.0v3" gives 7. A null version string throws a
			// NullPointerException, which this catch does not handle.
			StringTokenizer tokenizer = new StringTokenizer(dbVersionNumber,
					".");
			return integerPart(tokenizer.nextToken());
		} catch (NoSuchElementException e) 
		{
			return 0;
		}
	}
   /** @return the server's minor version number.
	 **/
	public int getServerMinorVersion() 
	{
		if (Driver.logInfo) Driver.info("int minorVersion = dbc.getServerMinorVersion();");
		try {
			StringTokenizer tokenizer = new StringTokenizer(dbVersionNumber,
					".");
			// The minor number is the digit run in the second dot-separated piece, so "7.0v3"
			// gives 0 and "12.3a" gives 3; a version string with no dot gives 0.
			tokenizer.nextToken();
			return integerPart(tokenizer.nextToken());
		} catch (NoSuchElementException e) 
		{
			return 0;
		}
	}
	
	/** Convert FileMaker type to JDBC type.
	 * @return the Java type corresponding to the given FileMaker/JDBC type.
	 * @exception SQLException if the operation is unsuccessful or not supported.
	 **/ 
	public int getSQLType(int FMtype) throws SQLException
	{
		// Codes 2 and 7 both map to DOUBLE, and unknown codes fall back to VARCHAR rather than
		// raising an error.
		switch (FMtype)
		{
			case Field.kDTText:	return Types.VARCHAR;
			case Field.kDTNumber:	return Types.DOUBLE;
			case Field.kDTDate:	return Types.DATE;
			case Field.kDTTime:	return Types.TIME;
			case Field.kDTTimeStamp:	return Types.TIMESTAMP;
			case Field.kDTBinary:	return Types.LONGVARBINARY;
			case Field.kDTBoolean:	return Types.DOUBLE;
		}
		return Types.VARCHAR;
	}
	
	/** Convert a type name to a <code>java.sql.Types</code> value. **/
	public int getFMType(String sqlType)
	{
		if (sqlType.equalsIgnoreCase("varchar"))	return Types.VARCHAR;
		if (sqlType.equalsIgnoreCase("numeric"))	return Types.DOUBLE;
		if (sqlType.equalsIgnoreCase("date"))	return Types.DATE;
		if (sqlType.equalsIgnoreCase("time"))	return Types.TIME;
		if (sqlType.equalsIgnoreCase("timestamp"))	return Types.TIMESTAMP;
		if (sqlType.equalsIgnoreCase("blob"))	return Types.LONGVARBINARY;
		// Names that are not recognised, including "int", map to VARCHAR.
		return Types.VARCHAR;
	}

	/** Convert a type name to a FileMaker type code. **/
	public int getFMTypeFromName(String fmType)
	{
		// "int" and "numeric" share code 2, "stream" maps to 8, and unknown names fall back to 1.
		if (fmType.equalsIgnoreCase("varchar"))	return Field.kDTText;
		if (fmType.equalsIgnoreCase("numeric")) return Field.kDTNumber;
		if (fmType.equalsIgnoreCase("int"))		return Field.kDTNumber;
		if (fmType.equalsIgnoreCase("date"))	return Field.kDTDate;
		if (fmType.equalsIgnoreCase("time"))	return Field.kDTTime;
		if (fmType.equalsIgnoreCase("timestamp"))	return Field.kDTTimeStamp;
		if (fmType.equalsIgnoreCase("blob"))	return Field.kDTBinary;
		if (fmType.equalsIgnoreCase("stream"))	return Field.kDTStream;
		return Field.kDTText;
	}
	/** Convert a JDBC type to a FileMaker type name.
	 * @param JDBCtype a constant in <code>java.sql.Types</code>
	 * @return the type name corresponding to the java.sql.Types type passed in.
	 */
	public String getFMType(int JDBCtype)
	{		
		switch (JDBCtype)
		{
			// The smallint and tinyint names come only from this direction; getFMTypeFromName maps
			// them to code 1.
			case Types.VARCHAR:			return "varchar";
			case Types.DOUBLE:			return "numeric";
			case Types.DATE:			return "date";
			case Types.TIME:			return "time";
			case Types.TIMESTAMP:		return "timestamp";
			case Types.LONGVARBINARY:	return "blob";
			case Types.INTEGER:			return "int";
			case Types.SMALLINT:		return "smallint";
			case Types.TINYINT:			return "tinyint";
		}
		return "varchar";
	}
	
	/** Same as <code>getFMType(String)</code>.
	 * @param sqlType a type name
	 * @return the <code>java.sql.Types</code> value corresponding to the type name.
	 */
	public int getSQLType(String sqlType) 
	{
		return getFMType( sqlType);
	}
	}
