package com.zendalix.jdbc;

public class FMDisconnectRequest extends ProtocolMessage {
	private static final short CMD_FM_DISCONNECT_REQUEST = 100;
	
	public FMDisconnectRequest () {
		super(CMD_FM_DISCONNECT_REQUEST);
	}
}
