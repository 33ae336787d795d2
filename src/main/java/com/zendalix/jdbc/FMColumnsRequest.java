package com.zendalix.jdbc;

public class FMColumnsRequest extends ProtocolMessage
{
	private static final short CMD_FM_COLUMNS_REQUEST = 108;
	private String tableName;
	private String columnName;
	
	public FMColumnsRequest( String tableName, String columnName ) 
	{
		super( CMD_FM_COLUMNS_REQUEST );
		this.addParameter(tableName);
		this.addParameter(columnName);
	}
	
	public FMColumnsRequest( byte[] blockBytes )
	{
		super( blockBytes );
	}
	
	public boolean extract( )
	{
		this.tableName = this.getParameter();
		this.columnName = this.getParameter();
		this.extracted=true;
		return true;
	}
	
	public String getTableName()
	{
		if (!this.extracted) this.extract();
		return this.tableName;
	}

	public String getColumnName()
	{
		if (!this.extracted) this.extract();
		return this.columnName;
	}
}
