/*
 * Sends a transaction command that carries one 8-bit parameter, IsRollBack. On a received block,
 * getIsRollBack reads that byte back and runs extract on its first use.
 */
package com.zendalix.jdbc;

public class FMTransactionRequest extends ProtocolMessage {
	private static final short CMD_FM_TRANSACTION_REQUEST = 120;
	private short IsRollBack;
	
	public FMTransactionRequest (short IsRollBack) {
		super(CMD_FM_TRANSACTION_REQUEST);
		this.addParameter8(IsRollBack);
	}
	
	public FMTransactionRequest (byte[] blockBytes) {
		super(blockBytes);
	}
	
	public boolean extract( ) {
		this.IsRollBack = this.getParameter8();
		this.extracted=true;
		return true;
	}

	public short getIsRollBack() {
		if (!this.extracted) this.extract();
		return this.IsRollBack;
	}
}
