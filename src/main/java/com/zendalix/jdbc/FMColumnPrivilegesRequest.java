package com.zendalix.jdbc;

public class FMColumnPrivilegesRequest extends ProtocolMessage
{
	private static final short CMD_FM_COLUMN_PRIVILEGES_REQUEST = 118;
	private String tableName;
	private String columnName;
	
	public FMColumnPrivilegesRequest( String tableName, String columnName ) 
	{
		super( CMD_FM_COLUMN_PRIVILEGES_REQUEST );
		this.addParameter(tableName);
		this.addParameter(columnName);
	}
	
	public FMColumnPrivilegesRequest( byte[] blockBytes )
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
