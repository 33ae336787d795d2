package com.zendalix.jdbc;

import java.util.Vector;

/**
 * One column of a received row. A row carries no null flag: a value of length 0 is SQL NULL.
 * A value of 65535 bytes or more arrives as the list of message blocks that hold its pieces.
 */
public class FMColumnValue
{
	public int columnNumber;
	public short dataType;
	public long totalFieldLength;
	public short isNull;
	public byte[] byteValue;
	public boolean isVector;

	public FMColumnValue(int columnNumber, short dataType, long totalFieldLength, byte[] byteValue)
	{
		this.columnNumber = columnNumber;
		this.dataType = dataType;
		this.totalFieldLength = totalFieldLength;
		this.isNull = (short)(totalFieldLength == 0 ? 1 : 0);
		this.byteValue = byteValue;
		this.isVector = false;
	}

	/**
	 * Each block of the list holds its piece at its read position, except the last one, whose
	 * piece starts at lastBlockIndex. The pieces are joined here, while the positions still hold.
	 */
	public FMColumnValue(int columnNumber, short dataType, long totalFieldLength, Vector blocks, int lastBlockIndex)
	{
		this(columnNumber, dataType, totalFieldLength, new byte[(int)totalFieldLength]);
		this.isVector = true;
		long off = 0;
		for (int i = 0; i < blocks.size(); i++)
		{
			MessageBlock mb = (MessageBlock)blocks.elementAt(i);
			if (i == blocks.size() - 1) mb.byteIndex = lastBlockIndex;
			off = totalFieldLength - mb.getParameter(byteValue, off);
		}
	}

	public byte[] getValue()
	{
		return byteValue;
	}
}
