/*
 * Holds the result of MessageBlock.getBlock for one received block: the decoded bytes with the
 * two-byte length kept in front, the sequence number, and the command type with its 0x80 bit moved
 * into endOfMessage.
 */
package com.zendalix.jdbc;

public class MessageBlockBytes
{
	public byte[] blockBytes;
	public short commandType;
	public int sequenceNumber;
	public boolean endOfMessage;
	public short errorCode;

	public MessageBlockBytes ( byte[] blockBytes, short commandType, int sequenceNumber, boolean endOfMessage, short errorCode )
	{
		this.blockBytes = blockBytes;
		this.commandType = commandType;
		this.sequenceNumber = sequenceNumber;
		this.endOfMessage = endOfMessage;
		this.errorCode = errorCode;
	}
}
