package com.zendalix.jdbc;

public class FMColumnDescriptionResponse extends ProtocolMessage
{
	public static final short CMD_FM_COLUMN_DESCRIPTION_RESPONSE = 68;
	private int commandID;
	private String databaseName;
	private String tableName;
	private String columnName;
	private String originalColumnName;
	private short columnType;
	private int flags;
	private long fieldSize;
	private int decimalDigits;
	
	public FMColumnDescriptionResponse( int commandID, String databaseName, String tableName, String columnName,
		String originalColumnName, short columnType, int flags, long fieldSize, int decimalDigits )
	{
		super( CMD_FM_COLUMN_DESCRIPTION_RESPONSE );
		this.addParameter16(commandID);
		this.addParameter(databaseName);
		this.addParameter(tableName);
		this.addParameter(columnName);
		this.addParameter(originalColumnName);
		this.addParameter8(columnType);
		this.addParameter16(flags);
		this.addParameter64(fieldSize);
		this.addParameter16(decimalDigits);
	}
	
	public FMColumnDescriptionResponse( byte[] blockBytes )
	{
		super( blockBytes );
	}
	
	public boolean extract( )
	{
		this.commandID = this.getParameter16();
		this.databaseName = this.getParameter();
		this.tableName = this.getParameter();
		this.columnName = this.getParameter();
		this.originalColumnName = this.getParameter();
		this.columnType = this.getParameter8();
		this.flags = this.getParameter16();
		this.fieldSize = this.getParameter64();
		this.decimalDigits = this.getParameter16();
		this.extracted=true;
		return true;
	}
	
	public int getCommandID( )
	{
		if ( !this.extracted ) this.extract( );
		return this.commandID;
	}
	
	public String getDatabaseName( )
	{
		if ( !this.extracted ) this.extract( );
		return this.databaseName;
	}
	
	public String getTableName( )
	{
		if ( !this.extracted ) this.extract( );
		return this.tableName;
	}
	
	public String getColumnName( )
	{
		if ( !this.extracted ) this.extract( );
		return this.columnName;
	}
	
	public String getOriginalColumnName( )
	{
		if ( !this.extracted ) this.extract( );
		return this.originalColumnName;
	}
	
	public short getColumnType( )
	{
		if ( !this.extracted ) this.extract( );
		return this.columnType;
	}
	
	public int getFlags( )
	{
		if ( !this.extracted ) this.extract( );
		return this.flags;
	}
	
	public long getFieldSize( )
	{
		if ( !this.extracted ) this.extract( );
		return this.fieldSize;
	}
	
	public int getDecimalDigits( )
	{
		if ( !this.extracted ) this.extract( );
		return this.decimalDigits;
	}
}
