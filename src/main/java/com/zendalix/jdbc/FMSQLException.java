package com.zendalix.jdbc;

import java.sql.SQLException;

/**
 * SQL exception carrying a FileMaker error message
 */
public class FMSQLException extends SQLException
{
	public FMSQLException(String reason, String SQLState, int vendorCode)
	{
		// Prefix the message with the driver tag unless it already
		// starts with "[FileMaker]"; an empty or missing message becomes a default one
		super(( reason != null && reason.length() >= 11) ?
			( (reason.substring( 0,  11 ).compareTo( "[FileMaker]" ) == 0 ) ?
			""  : 
			"[FileMaker][FileMaker JDBC] " ) + 
			( (reason.length() == 0 ) ? 
			"FileMaker error" :
			reason ) : 
			( (reason != null && reason.length() > 0 ) ? 
			reason : 
			"FileMaker error" ), SQLState, vendorCode);
	}
	
	public FMSQLException(String reason, int vendorCode)
	{
		// This uses the same message rule as the other constructor, with the SQLState fixed to the
		// general error "HY000".
		super( ( reason != null && reason.length() >= 11) ?
			( (reason.substring( 0,  11 ).compareTo( "[FileMaker]" ) == 0 ) ?
			""  : 
			"[FileMaker][FileMaker JDBC] " ) + 
			( (reason.length() == 0 ) ? 
			"FileMaker error" :
			reason ) : 
			( (reason != null && reason.length() > 0 ) ? 
			reason : 
			"FileMaker error" ), "HY000", vendorCode);
	}
}
