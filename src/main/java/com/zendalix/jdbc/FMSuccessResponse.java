/*
 * Carries the success reply to a command: a 16-bit command id, a 64-bit affected-row count and,
 * from the version-12 protocol value on, a 64-bit last row id. One constructor writes these as
 * outgoing parameters. The byte-array constructor keeps a received block, which extract reads in
 * the same order, and each getter runs extract first when it has not yet run.
 */
package com.zendalix.jdbc;

public class FMSuccessResponse extends ProtocolMessage
{
	public static final short CMD_FM_SUCCESS_RESPONSE = 83;
	private short protocolVersion;
	private int commandID;
	private long affectedRowCount;
	private long lastRowID;
	
	public FMSuccessResponse( short protocolVersion, int commandID, long rowCount, long lastRowID ) 
	{
		super( CMD_FM_SUCCESS_RESPONSE );
		this.protocolVersion = protocolVersion;
		this.addParameter16(commandID);
		this.addParameter64(rowCount);
		if (this.protocolVersion >= MessageBlock.FILEMAKER_PROTOCOL_VERSION_12)
			this.addParameter64(lastRowID);
		
	}
	
	/**
	 * Leaves protocolVersion at 0, so an extract on this object reads no last row id.
	 */
	public FMSuccessResponse( )
	{
		super( CMD_FM_SUCCESS_RESPONSE );
	}

	public FMSuccessResponse( short protocolVersion, byte[] blockBytes )
	{
		super( blockBytes );
		this.protocolVersion = protocolVersion;
	}
	
	public boolean extract( )
	{
		this.commandID = this.getParameter16();
		this.affectedRowCount = this.getParameter64();
		// last row id is only sent from protocol version 12 on
		if (this.protocolVersion >= MessageBlock.FILEMAKER_PROTOCOL_VERSION_12)
			this.lastRowID = this.getParameter64();
		this.extracted=true;
		return true;
	}
	
	public long getAffectedRowCount( )
	{
		if ( !this.extracted ) this.extract( );
		return this.affectedRowCount;
	}
	
	public int getCommandID( )
	{
		if ( !this.extracted ) this.extract( );
		return this.commandID;
	}

	public long getLastRowID( )
	{
		if ( !this.extracted ) this.extract( );
		return this.lastRowID;
	}
}
