package com.zendalix.jdbc;

public class FMErrorResponse extends ProtocolMessage
{
	public static final short CMD_FM_ERROR_RESPONSE = 69;
	private int errorCode;
	private String errorMessage;
	
	public FMErrorResponse( int errorCode, String errorMessage )
	{
		super( CMD_FM_ERROR_RESPONSE );
		this.addParameter32(errorCode);
		this.addParameter(errorMessage);
	}
	
	public FMErrorResponse( byte[] blockBytes )
	{
		super( blockBytes );
	}
	
	public boolean extract( )
	{
		this.errorCode = (int)this.getParameter32();
		this.errorMessage = this.getParameter();
		this.extracted=true;
		return true;
	}
	
	public int getErrorCode( )
	{
		if ( !this.extracted ) this.extract( );
		return this.errorCode;
	}
	
	public String getErrorMessage( )
	{
		if ( !this.extracted ) this.extract( );
		return this.errorMessage;
	}
}
