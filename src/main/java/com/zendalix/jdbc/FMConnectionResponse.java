package com.zendalix.jdbc;

public class FMConnectionResponse extends ProtocolMessage
{
	public static final short CMD_FM_CONNECTION_RESPONSE = 67;
	private short protocolVersion;
	private String serverVersion;
	private int capabilities;
	
	public FMConnectionResponse( short protocolVersion, String serverVersion, int capabilities )
	{
		super( CMD_FM_CONNECTION_RESPONSE );
		this.addParameter8(protocolVersion);
		this.addParameter(serverVersion);
		this.addParameter16(capabilities);
	}
	
	public FMConnectionResponse( byte[] blockBytes )
	{
		super( blockBytes );
	}
	
	public boolean extract( )
	{
		this.protocolVersion = this.getParameter8();
		this.serverVersion = this.getParameter();
		this.capabilities = this.getParameter16();
		this.extracted=true;
		return true;
	}
	
	public short getProtocolVersion( )
	{
		if ( !this.extracted ) this.extract( );
		return this.protocolVersion;
	}
	
	public String getServerVersion( )
	{
		if ( !this.extracted ) this.extract( );
		return this.serverVersion;
	}

	public int getCapabilities( )
	{
		if ( !this.extracted ) this.extract( );
		return this.capabilities;
	}
}
