package com.zendalix.jdbc;

import java.sql.SQLException;

import javax.crypto.Cipher;

/**
 * One block on the wire: a 2-byte length, a 2-byte sequence number and a 1-byte type with the high
 * bit set on a message's last block, then parameters. All integers are lowest byte first. When the
 * stream encrypts, everything after the length goes in 16-byte AES units.
 */
public class MessageBlock
{
	/**
	 * 65535 is the largest value the 2-byte length holds. Writers keep 16 bytes spare so padding
	 * to a 16-byte unit never exceeds it.
	 */
	public static final int MAX_MESSAGE_BLOCK_SIZE = 65535;
	public static final int MESSAGE_BLOCK_CHUNK_SIZE = 65535;

	private static final int MAX_ENCRYPTION_BLOCK_SIZE = 16;
	
	// MessageListener Error Codes
	private static final int ERR_LISTENER_SUCCESS = 0;
	private static final int ERR_LISTENER_DISCONNECT = -1;
	private static final int ERR_LISTENER_UNEXPECTED_RESPONSE_TYPE = -2;
	private static final int ERR_LISTENER_UNEXPECTED_REQUEST_TYPE = -3;
	private static final int ERR_LISTENER_PROTOCOL_ERROR = -4;

	public static final short FILEMAKER_PROTOCOL_VERSION_11 = (short)0x09;
	public static final short FILEMAKER_PROTOCOL_VERSION_12 = (short)0x0B;

	public static final short FILEMAKER_PROTOCOL_VERSION = FILEMAKER_PROTOCOL_VERSION_12;
	
	protected int blockLength;
	protected int sequenceNumber;
	protected short blockType;
	public byte[] blockBytes;
	public int byteIndex;
	protected long stringBytesRemaining = 0;
	protected boolean endOfMessage;

	public MessageBlock( int sequenceNumber, short blockType )
	{
		// Bytes 0-1 are kept for the length, which computeBlockSize fills in, so parameters start
		// at byte 5.
		this.blockLength = 2;
		this.sequenceNumber = sequenceNumber;
		this.blockType = blockType;
		this.byteIndex = this.blockLength;
		this.blockBytes = new byte[ MAX_MESSAGE_BLOCK_SIZE ];
		
		this.addParameter16(this.sequenceNumber);
		this.addParameter8(this.blockType);
	}
	
	public MessageBlock( byte[] blockBytes )
	{
		// Reads the header back in the order it was written, leaving byteIndex at 5.
		this.blockBytes = blockBytes;
		this.byteIndex = 0;
		this.stringBytesRemaining = 0;
		
		this.blockLength = this.getParameter16();
		this.sequenceNumber = this.getParameter16();
		this.blockType = this.getParameter8();
	}

	public long getStringBytesRemaining()
	{
		return this.stringBytesRemaining;
	}
	
	/**
	 * Overwrites a 16-bit count at offset, lowest byte first, without changing blockLength.
	 */
	public int setItemCount(int offset, int itemcount)
	{
		for (int i=0; i<2; i++)
		{
			blockBytes[i+offset] = (byte)(itemcount & 0xFF);
			itemcount >>= 8;
		}
		return this.blockLength;
	}

	public short getParameter8()
	{
		short result = 0;
		result = (short)(blockBytes[byteIndex] & 0xFF);
		byteIndex = byteIndex + 1;
		return result;
	}

	/**
	 * Readers do no bounds checks; reading past blockBytes throws ArrayIndexOutOfBoundsException.
	 */
	public int getParameter16()
	{
		int result = 0;
		result = 	  (blockBytes[byteIndex+1] & 0xFF) << 8
				| (blockBytes[byteIndex+0] & 0xFF);
		byteIndex = byteIndex + 2;
		return result;
	}
	
	/**
	 * The result is returned as a long, so lengths of 2^31 and above stay non-negative.
	 */
	public long getParameter32()
	{
		long result = 0;
		result = 	  (long)(blockBytes[byteIndex+3] & 0xFF) << 24
				| (blockBytes[byteIndex+2] & 0xFF) << 16
				| (blockBytes[byteIndex+1] & 0xFF) <<  8
				| (blockBytes[byteIndex+0] & 0xFF);
		byteIndex = byteIndex + 4;
		return result;
	}

	public long getParameter64()
	{
		long result = 0;
		result = 	  (long)(blockBytes[byteIndex+7] & 0xFF) << 56
				| (long)(blockBytes[byteIndex+6] & 0xFF) << 48
				| (long)(blockBytes[byteIndex+5] & 0xFF) << 40
				| (long)(blockBytes[byteIndex+4] & 0xFF) << 32
				| (long)(blockBytes[byteIndex+3] & 0xFF) << 24
				| (long)(blockBytes[byteIndex+2] & 0xFF) << 16
				| (long)(blockBytes[byteIndex+1] & 0xFF) << 8
				| (long)(blockBytes[byteIndex+0] & 0xFF);
		byteIndex += 8;

		return result;
	}

	// whether a number, or a value's length, of this size was written in this block: the writer
	// starts a new block for one that would end past the block's room for data, and a received
	// block holds no more than its length
	public boolean holds(int size)
	{
		return byteIndex + size + MAX_ENCRYPTION_BLOCK_SIZE <= MAX_MESSAGE_BLOCK_SIZE && byteIndex + size <= blockLength;
	}

	public String getParameter()
	{
		String result = "";
		long size;
		try {
			size = this.getParameter32();
			long maxSize = 0;
			// the string is truncated at the end of the message block;
			// the number of bytes left over is kept in stringBytesRemaining.
			// Each byte is kept as one char (ISO-8859-1): ProtocolMessage decodes the joined
			// pieces as UTF-8, so a character split between two blocks stays whole.
			if ( (long)byteIndex + size + (long)MAX_ENCRYPTION_BLOCK_SIZE <= (long)MessageBlock.MAX_MESSAGE_BLOCK_SIZE ) maxSize = size;
			else maxSize = (long)(MessageBlock.MESSAGE_BLOCK_CHUNK_SIZE - MAX_ENCRYPTION_BLOCK_SIZE - this.byteIndex);
			// a length that ends past the block's room for data leaves the whole value to the next block
			if ( maxSize < 0 ) maxSize = 0;
			
			// With byteIndex 65500 and size 100, 65500+100+16 exceeds 65535, so 65535-16-65500 =
			// 19 bytes are taken here and 81 remain.
			result = new String(blockBytes, byteIndex, (int)maxSize, "ISO-8859-1");
			this.stringBytesRemaining = size - maxSize; 

			this.byteIndex += (int)maxSize;
		} catch (Exception e) {}
		return result;
	}
	
	/**
	 * Same split as getParameter(), but copies raw bytes into buf at off. The return value is the
	 * count left for the next block.
	 */
	public long getParameter(byte[] buf, long off)
	{
		long size;
		long retval = 0;
		
		try {
			// get the 32 bit len of the string
			size = this.getParameter32();
			long copySize = 0;

			// not all of the data will be present, so we need to do some checking 
			if ( (long)byteIndex + size + (long)MAX_ENCRYPTION_BLOCK_SIZE <= (long)MessageBlock.MAX_MESSAGE_BLOCK_SIZE ) copySize = size;
			else copySize = (long)(MessageBlock.MESSAGE_BLOCK_CHUNK_SIZE - MAX_ENCRYPTION_BLOCK_SIZE - this.byteIndex);
			if ( copySize < 0 ) copySize = 0;

			//copy the string
			System.arraycopy(blockBytes, byteIndex, buf, (int)off, (int)copySize);
			
			retval = size - copySize;
			// set to update to the new index 
			byteIndex += copySize;
		} catch (Exception e) {}
		return retval;
	}

	// adds the bytes from off to len, as much as fits into the block;
	// returns the number of bytes that were not copied
	public long addParameter(byte[] buf, long off, long len)
	{
		long retval = 0; 
		// len is an end index: off 10 and len 30 give 20 bytes.
		long fullLen = len - off;
		// If the 4-byte length does not fit, nothing is written and every byte is reported as not
		// copied.
		if ( this.addParameter32(fullLen) == false )
		{
			return fullLen;
		}

		long copyLen;
		// blockLength already includes the 4-byte length. At 65000 with 1000 bytes, 519 are copied
		// and 481 returned.
		if ( (long)this.blockLength + fullLen + (long)MAX_ENCRYPTION_BLOCK_SIZE <= (long)MAX_MESSAGE_BLOCK_SIZE ) copyLen = fullLen;
		else copyLen = (long)(MESSAGE_BLOCK_CHUNK_SIZE - MAX_ENCRYPTION_BLOCK_SIZE - this.blockLength); 
		if ( copyLen < 0 ) copyLen = 0;
		
		System.arraycopy(buf, (int)off, blockBytes, this.blockLength, (int)copyLen);
		
		//set the return len to the requested len minus the copied len
		retval = fullLen - copyLen;
		this.blockLength += (int)copyLen;
		
		return retval;
	}

	/**
	 * Writes val lowest byte first; bits above size bytes are dropped.
	 */
	public boolean addParameterInteger(long val, int size)
	{
		// make sure we don't overflow the buffer, nor the 2-byte length once send() pads the block
		if ( this.blockLength + size + MAX_ENCRYPTION_BLOCK_SIZE > MESSAGE_BLOCK_CHUNK_SIZE ) return false;
		
		for ( int i = 0 ; i < size ; ++i )
		{
			blockBytes[this.blockLength + i] = (byte)(val & 0xFFl);
			val >>= 8;
		}
		this.blockLength += size;

		return true;
	}
	
	public boolean addParameter8(short val)
	{
		return addParameterInteger(val, 1);
	}
	
	public boolean addParameter16(int val)
	{
		return addParameterInteger(val, 2);
	}	
	
	public boolean addParameter32(long val)
	{
		return addParameterInteger(val, 4);
	}
	
	public boolean addParameter64(long val)
	{
		return addParameterInteger(val, 8);
	}

	/**
	 * Fills the length into bytes 0-1 and the type, with the end flag, into byte 4. Call it again
	 * whenever blockLength changes.
	 */
	public int computeBlockSize()
	{
		int len = this.blockLength;
		this.blockBytes[0] = (byte)len;
		this.blockBytes[1] = (byte)(len>>>8);

		int bt = this.blockType;
		if ( this.endOfMessage ) {
			bt = this.blockType | 0x80;
		}
		this.blockBytes[4] = (byte)bt;

		return this.blockLength;
	}
	
	public short getBlockType()
	{
		return this.blockType;
	}

	public boolean send( FMStream stream, boolean endOfMessage )
	{
		this.endOfMessage = endOfMessage;
		// Now we set the blockLength, blocktype and end of message params
		this.computeBlockSize();

		//copy both the length and the tos
		byte sendBuf[] = new byte[this.blockLength+MAX_ENCRYPTION_BLOCK_SIZE];
		byte encryptBuf[] = new byte[MAX_ENCRYPTION_BLOCK_SIZE];

		//get the ciphers
		Cipher cph = stream.getEncryptCipher();
		int j;
			
		// Payload after the length goes out in 16-byte units. Unencrypted, only the real bytes are
		// copied and the tail of sendBuf stays zero.
		for	(j = 2; j < this.blockLength;j+=MAX_ENCRYPTION_BLOCK_SIZE) {

			//pack up the block to cipher
			int tl = MAX_ENCRYPTION_BLOCK_SIZE;
			if ((j+MAX_ENCRYPTION_BLOCK_SIZE)>=this.blockLength) {
				tl = (this.blockLength-j);
			}
			
			System.arraycopy(this.blockBytes, j, encryptBuf, 0, tl);

			for	(int x=tl; x<MAX_ENCRYPTION_BLOCK_SIZE; x++) {
				encryptBuf[x] = (byte)0;
			}

			// see if we need to do the cipher
			if ( stream.getEncryption() ) {
				byte[] newBuf;
				try{
					newBuf = cph.doFinal(encryptBuf);
				}
				catch(Exception e)
				{
					return false;
				}
				System.arraycopy(newBuf, 0, sendBuf, j, MAX_ENCRYPTION_BLOCK_SIZE);
			}
			else {
				System.arraycopy(encryptBuf, 0, sendBuf, j, tl);
			}
		}
		
		// blockLength becomes 2 plus the payload rounded up to 16: a 37-byte block becomes 50, and
		// the length field is rewritten to match.
		this.blockLength = j;
		this.computeBlockSize();
		
		// copy over the first 2 bytes since we do not encerypt the block length
		sendBuf[0] = this.blockBytes[0];
		sendBuf[1] = this.blockBytes[1];
		
		// send through more that 1 block if necessary
		// since blockLength is only 2 bytes, we cannot send out more than 65534 bytes in one block
		int curOffset=0;
		// Send writes the whole remainder in one call, so one pass sets curOffset to blockLength
		// and ends the loop.
		while (curOffset<this.blockLength)
		{
			try
			{

				stream.Send( sendBuf, curOffset, this.blockLength-curOffset );
				stream.flush();
			}
			catch ( Exception e )
			{
				return false;
			}
			
			curOffset = this.blockLength - curOffset;
			if(curOffset<=0)
				return false;
		}

		return true;
	}
	
	/**
	 * Reads one block: a 2-byte length that counts itself, then len-2 bytes decrypted in 16-byte
	 * units. Returns null if decryption fails. A len of 0 or less is recorded in errorCode.
	 */
	public static MessageBlockBytes getBlock( FMStream stream )
		throws SQLException
	{
		int len=0;
		boolean endOfMessage = false;
		int sequence = 0;
		short commandType = 0;
		short errorCode = ERR_LISTENER_SUCCESS;
		byte[] blockBytes = null;
	
		// lets set up the buffers
		byte[] rbuf = null;
		byte[] decryptBuf = new byte[MAX_ENCRYPTION_BLOCK_SIZE];
				
		try
		{
			len = stream.ReceiveInteger(2);
		}
		catch ( Exception e )
		{
			throw new FMSQLException(e.getMessage(), "08S01", 27019);  // Connection failure
		}
	
		if ( len <= 0 ) errorCode = ERR_LISTENER_PROTOCOL_ERROR;
		
		blockBytes = new byte[len + 2];
		rbuf = new byte[len+2]; 
	
		// stream.Receive throws an exception if
		// it is imposible to complete the read
		// so we need to catch that exception and do something with it
		// at this level of the code.
				
		int totlen = len - 2;
		int curoff = 0;
		while (curoff<totlen)
		{
			try
			{
				// Receive blocks until all requested bytes arrive, so one pass makes curoff equal
				// totlen.
				stream.Receive( rbuf, 2+curoff, (totlen-curoff) );
			}
			catch ( Exception e )
			{
				throw new FMSQLException(e.getMessage(), "08S01", 27020);  // Connection failure
			}
			
			curoff = totlen - curoff;
			if (curoff<=0)
			{
				errorCode = ERR_LISTENER_PROTOCOL_ERROR;
				return null;
			}
		}

		Cipher cph = stream.getDecryptCipher();
		
		int j;
		try
		{
			// first, 0-1 (length) is NOT ENCRYPTED so we need to pass it out
			blockBytes[0] = (byte)len;
			blockBytes[1] = (byte)(len>>8);
			for	(j = 2; j < len;j+=MAX_ENCRYPTION_BLOCK_SIZE)
			{			
				int tl = MAX_ENCRYPTION_BLOCK_SIZE;
				
				if ((j+MAX_ENCRYPTION_BLOCK_SIZE)>=len)
				{
					tl = (len-j);
				}
				
				System.arraycopy(rbuf, j, decryptBuf, 0, tl);
				
				for	(int x=tl; x<MAX_ENCRYPTION_BLOCK_SIZE; x++)
					decryptBuf[x] = (byte)0;
	
				// see if we need to do the cipher
				if ( stream.getEncryption() )
				{
					byte [] cpy = cph.doFinal(decryptBuf);
					System.arraycopy(cpy, 0, blockBytes, j, tl);
				}
				else
				{
					System.arraycopy( decryptBuf, 0, blockBytes, j, tl );
				}
			}
		}
		catch(Exception e)
		{
			return null;
		}

		// set some block params
		sequence  = ((blockBytes[3] & 0xff) <<  8)
		 | (blockBytes[2] & 0xff);
		
		// Byte 4 is signed, so a set end flag makes it negative. Adding 0x80 restores the type:
		// 0xD3 reads as -45, which becomes 83.
		commandType = (short)blockBytes[4];

		// flag end-of-message				
		if ( commandType < 0x00 )
		{
			endOfMessage = true;
			commandType = (short)(commandType + 0x80);
		}
		else
		{
			endOfMessage = false;						
		}
		
		return new MessageBlockBytes( blockBytes, commandType, sequence, endOfMessage, errorCode );
	}
}
