package com.zendalix.jdbc;

public class FMEndStatementRequest extends ProtocolMessage {
	private static final short CMD_FM_END_STATEMENT_REQUEST = 102;
	private int commandID;
	
	public FMEndStatementRequest (int commandID) {
		super(CMD_FM_END_STATEMENT_REQUEST);
		this.addParameter16(commandID);
	}
	
	public FMEndStatementRequest (byte[] blockBytes) {
		super(blockBytes);
	}
	
	public boolean extract( ) {
		this.commandID = this.getParameter16();
		this.extracted=true;
		return true;
	}

	public int getCommandID() {
		if (!this.extracted) this.extract();
		return this.commandID;
	}
}
