/*
 * A message block with sequence number 0. Its setItemCount writes a 16-bit count, low byte first,
 * at the given offset without moving blockLength.
 */
package com.zendalix.jdbc;

public class MessageListItem extends MessageBlock
{	
	public MessageListItem(  short blockType )
		{
			super( 0, blockType );
		}	
	
	public int setItemCount( int offset, int itemcount )
	{
		for ( int i = 0; i < 2; ++i )
		{
			blockBytes[i+offset] = (byte)(itemcount & 0xFF);
			itemcount >>= 8;
		}
		return this.blockLength;
	}
}
