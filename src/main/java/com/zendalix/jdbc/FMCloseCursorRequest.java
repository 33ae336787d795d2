package com.zendalix.jdbc;

public class FMCloseCursorRequest extends ProtocolMessage {
	private static final short CMD_FM_CLOSE_CURSOR_REQUEST = 99;
	private int commandID;
	private short closeType;
	
	public FMCloseCursorRequest (int commandID, short closeType) {
		super(CMD_FM_CLOSE_CURSOR_REQUEST);
		this.addParameter16(commandID);
		this.addParameter8(closeType);
	}
	
	public FMCloseCursorRequest (byte[] blockBytes) {
		super(blockBytes);
	}
	
	public boolean extract( ) {
		this.commandID = this.getParameter16();
		this.closeType = this.getParameter8();
		this.extracted=true;
		return true;
	}

	public int getCommandID() {
		if (!this.extracted) this.extract();
		return this.commandID;
	}

	public short getCloseType() {
		if (!this.extracted) this.extract();
		return this.closeType;
	}
}
