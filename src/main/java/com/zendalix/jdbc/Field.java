package com.zendalix.jdbc;

import java.sql.SQLException;

/**
 * Description of one result column. type holds whatever code the caller passes, and getType() and
 * getSQLType() return the same value.
 */
public class Field {
	// data type codes for detailed column descriptions
	public static final int kDTInvalid		 = 0;
	public static final int kDTText			   = 1;
	public static final int kDTNumber		   = 2;
	public static final int kDTDate			   = 3;
	public static final int kDTTime			   = 4;
	public static final int kDTTimeStamp	 = 5;
	public static final int kDTBinary		   = 6;
	public static final int kDTBoolean		 = 7;
	public static final int kDTStream		   = 8;
	/**
	 * This counts codes 0 through 8, so it can size a table indexed by these codes.
	 */
	public static final int kDTNumberOfDataTypes = 9;

	private String    name;
	private 	  int     type;
	private 	  long   length;
	private 	  int     mod;
	private	  BaseConnection conn;	
	
	/**
	 * Construct a field based on the information fed to it.
	 * 
	 * @param conn	   the connection this field came from;
	 * @param name	   the name of the field;
	 * @param sqlType  the java.sql.Types code for this field;
	 * @param length  the length of this type;
	 * @param mod		  the modifier for this field.
	 */
	public Field(BaseConnection conn, String name, int sqlType, long length, int mod) {
		this.conn = conn;
		this.name = name;
		this.type = sqlType;
		this.length = length;
		this.mod	= mod;
	}
	
	/**
	 * mod defaults to 0.
	 */
	public Field(BaseConnection conn, String name, int sqlType, long length) {
		this(conn,
				 name,
				 sqlType,
				 length,
				 0);
	}
	
	/**
	 * @return the java.sql.Types code of this Field's data type
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * @return the mod for this field
	 */
	public int getMod() {
		return mod;
	}
	
	/**
	 * @return the name of this field
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the binary length of this field
	 */
	public long getLength() {
		return length;
	}
	
	/**
	 * Get the type name for this field
	 * 
	 * @return the type name of this field
	 */
	public String getFMType() throws SQLException {
    // Needs a non-null connection to map the type code to a name.
    return conn.getFMType(type);
	}
	
	// returns the sql type
	public int getSQLType() throws SQLException
	{
		return type;
	}
}
