/*
 * Asks for table information by name: the outgoing constructor writes the name as one string
 * parameter, and on a received block getTableName reads it back, extracting on first use.
 */
package com.zendalix.jdbc;

public class FMTablesRequest extends ProtocolMessage
{
	private static final short CMD_FM_TABLES_REQUEST = 116;
	private String tableName;
	
	public FMTablesRequest( String tableName ) 
	{
		super( CMD_FM_TABLES_REQUEST );
		this.addParameter(tableName);
	}
	
	public FMTablesRequest( byte[] blockBytes )
	{
		super( blockBytes );
	}
	
	public boolean extract( )
	{
		this.tableName = this.getParameter();
		this.extracted=true;
		return true;
	}
	
	public String getTableName()
	{
		if (!this.extracted) this.extract();
		return this.tableName;
	}
}
