package com.zendalix.jdbc2;

import com.zendalix.jdbc.Driver;
import com.zendalix.jdbc1.CommonJ1Connection;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Parent class which implements methods common to the JDBC 2
 * implementations of the Connection interface.
 */
public abstract class CommonJ2Connection
    extends CommonJ1Connection
{

    /**
     * Map installed by setTypeMap and returned unchanged by getTypeMap; it stays null until a
     * caller sets one.
     */
    protected Map typemap;

    //Type keywords and the SQL types they map to.
    private static final String[] jdbc2Types = { "numeric",
                                                  "decimal",
                                                  "int",
                                                  "varchar",
                                                  "character varying",
                                                  "blob",
                                                  "varbinary",
                                                  "longvarbinary",
                                                  "binary varying",
												  "date",
												  "time",
												  "timestamp"  };

    /**
     * Parallel to jdbc2Types: entry i is the SQL type for keyword i, so both arrays must keep the
     * same length and order. Several keywords share one type, e.g. "blob" and "varbinary" both
     * give BINARY.
     */
    private static final int[] jdbc2Typei = { java.sql.Types.NUMERIC,
                                                java.sql.Types.DECIMAL,
                                                java.sql.Types.INTEGER,
                                                java.sql.Types.VARCHAR,
                                                java.sql.Types.VARCHAR,
                                                java.sql.Types.BINARY,
                                                java.sql.Types.BINARY,
                                                java.sql.Types.BINARY,
                                                java.sql.Types.BINARY,
												java.sql.Types.DATE,
												java.sql.Types.TIME,
												java.sql.Types.TIMESTAMP };
    /*-------------------------------------------------------------------------------*\
    |*                               Abstract Methods                                *|
    |*-----------------------------------------------------------------------------|*|
    |* The following methods are platform specific and are to be implemented by the|*|
    |* subclasses                                                                  |*|
    \*-------------------------------------------------------------------------------*/

    public abstract Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException;
    /**
     * The one-argument overloads below delegate to these with forward-only, read-only settings.
     */
    public abstract PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException;
    public abstract CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException;


    /*-------------------------------------------------------------------------------*\
    |*                             Implemented Methods                               *|
    |*-----------------------------------------------------------------------------|*|
    |* The following methods are platform independent and are implemented here     |*|
    \*-------------------------------------------------------------------------------*/

    public Statement createStatement()
        throws SQLException
    {
		// The logged text is written as the equivalent client call so a trace reads like the
		// calling program.
		if(Driver.logInfo)
			Driver.info("Statement stmt = dbc.createStatement();");

        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }


    /**
     * The SQL text is put into the log message verbatim, including any literal values it contains.
     */
    public PreparedStatement prepareStatement(String sql)
        throws SQLException
    {
		if(Driver.logInfo)
			Driver.info("PreparedStatement stmt = dbc.prepareStatement(\"" + sql + "\");");

        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }




    public CallableStatement prepareCall(String sql)
        throws SQLException
    {
		if(Driver.logInfo)
			Driver.info("CallableStatement stmt = dbc.prepareCall(\"" + sql + "\");");

        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public Map getTypeMap()
        throws SQLException
    {
        return typemap;
    }


    public void setTypeMap(Map typemap)
        throws SQLException
    {
        this.typemap = typemap;
    }


    /**
	* This method enables DriverManager logging into a new log file of its own in the temp
	* directory, falling back to standard output when the file cannot be created.
	*/
	protected void enableDriverManagerLogging() {
		// An existing DriverManager log writer is left alone, so a writer installed by the
		// application takes priority.
		if(DriverManager.getLogWriter() == null) {
			OutputStream out = System.out;
			try {
				// If the file opens, output goes there instead of standard output; a failure keeps
				// out as System.out. The file is created new under a fresh name, so nothing placed there
				// beforehand, such as a link, is written to.
				out = Files.newOutputStream(Files.createTempFile("fmjdbc", ".log"));
			}
			catch(IOException e) {
				System.out.println("Could not create log file.");
			};
			// The PrintWriter is created without autoflush, so entries may sit in its buffer until
			// it is flushed.
			DriverManager.setLogWriter(new PrintWriter(out));
		}
	}


    /**
	* This method converts the FileMaker type string into a SQL type integer.
	*/
	public int getSQLType(String typeName) {
		// Any name not in jdbc2Types, including a case variant such as "INT", yields Types.OTHER.
		int sqlType = java.sql.Types.OTHER;
		for(int i = 0; i < jdbc2Types.length; i++) {
            // The match is exact and case-sensitive, and a null typeName throws
            // NullPointerException.
            if(typeName.equals(jdbc2Types[i])) {
				sqlType = jdbc2Typei[i];
				break;
			}
		}
		return sqlType;
	}
}
