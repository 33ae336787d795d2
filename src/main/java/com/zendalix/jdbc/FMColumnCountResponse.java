package com.zendalix.jdbc;

public class FMColumnCountResponse extends ProtocolMessage
{
	public static final short CMD_FM_COLUMN_COUNT_RESPONSE = 85;
	private int commandID;
	private int columnCount;
	
	public FMColumnCountResponse( int commandID, int columnCount )
	{
		super( CMD_FM_COLUMN_COUNT_RESPONSE );
		this.addParameter16(commandID);
		this.addParameter16(columnCount);
	}
	
	public FMColumnCountResponse( byte[] blockBytes )
	{
		super( blockBytes );
	}
	
	public boolean extract( )
	{
		this.commandID = this.getParameter16();
		this.columnCount = this.getParameter16();
		this.extracted=true;
		return true;
	}
	
	public int getCommandID( )
	{
		if ( !this.extracted ) this.extract( );
		return this.commandID;
	}
	
	public int getColumnCount( )
	{
		if ( !this.extracted ) this.extract( );
		return this.columnCount;
	}
}
