package com.zendalix.jdbc;

public class FMAutoCommitRequest extends ProtocolMessage {
	private static final short CMD_FM_AUTO_COMMIT_REQUEST = 97;
	private short autoCommit;
	
	public FMAutoCommitRequest (short autoCommit) {
		super(CMD_FM_AUTO_COMMIT_REQUEST);
		this.addParameter8(autoCommit);
	}
	
	public FMAutoCommitRequest (byte[] blockBytes) {
		super(blockBytes);
	}
	
	public boolean extract( ) {
		this.autoCommit = this.getParameter8();
		this.extracted=true;
		return true;
	}

	public short getAutoCommit() {
		if (!this.extracted) this.extract();
		return this.autoCommit;
	}
}
