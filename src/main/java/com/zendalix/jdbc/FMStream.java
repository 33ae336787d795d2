/*
 * Wraps one TCP socket in buffered streams and offers typed reads and writes for the wire
 * protocol: fixed-width integers in either byte order, NUL-terminated strings, exact byte runs and
 * zero-padded writes. Writes collect in an 8 KB buffer until flush is called, so a sender must end
 * each block with flush. Reads block until the requested bytes arrive, and an early end of stream
 * becomes an FMSQLException with SQL state 08S01. The constructor also builds a pair of AES
 * ciphers and decides whether encryption is on, and MessageBlock reads all of these through the
 * getters.
 */
package com.zendalix.jdbc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.sql.SQLException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FMStream
{
	public String host;
	public int port;
	public Socket connection;
	public InputStream fm_input;
	public BufferedOutputStream fm_output;
	
	// buffers for network i/o
	private byte[] byte_buf = new byte[65536];
	/**
	 * Scratch arrays shared by the 2-, 4- and 8-byte send and receive methods, so each of those
	 * calls overwrites what the last one left there.
	 */
	private final byte[] _int8buf;	
	private final byte[] _int4buf;
	private final byte[] _int2buf;

	// encryption stuff
	private Cipher decryptCipher;
	private Cipher encryptCipher;
	/**
	 * Set once in the constructor. It is false only when the socket's local address equals the
	 * remote address, as on a connection to the host's own address. MessageBlock checks it before
	 * running each 16-byte piece through a cipher.
	 */
	private boolean doEncrypt;
	
	public FMStream(String host, int port)
	throws Exception
	{
		this.host = host;
		this.port = port;
		this.connection = new Socket(this.host, this.port);
		
		//the first one is the address of the client, and the second one is the address where the client is connecting to
		if (connection.getLocalAddress().equals(connection.getInetAddress()))
			this.doEncrypt = false;
		else
			this.doEncrypt = true;

		this._int2buf = new byte[2];
		this._int4buf = new byte[4];
		this._int8buf = new byte[8];
		
		// Turns off Nagle's algorithm, so each small flushed block goes out at once instead of
		// waiting to be merged with later data.
		connection.setTcpNoDelay(true);
		this.fm_input = new BufferedInputStream(connection.getInputStream(), 8192);
		this.fm_output = new BufferedOutputStream(connection.getOutputStream(), 8192);

		// the fixed AES-128 key (placeholder)
		byte cpe[] = { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };

		// generate aes key for full session
		SecretKeySpec keySpec = new SecretKeySpec(cpe, "AES");
		
		// set up ciphers for encrypt and decrypt
		decryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
		// With ECB and no padding, each doFinal call must get whole 16-byte blocks. MessageBlock
		// zero-fills every piece to 16 bytes before it calls the cipher.
		decryptCipher.init(Cipher.DECRYPT_MODE, keySpec );
		
		encryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
		encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec );		
	}
	
	//************************************************************
	// OUTPUT ACCESS METHODS
	//************************************************************

	public Cipher getDecryptCipher() {
		return decryptCipher;
	}
	
	public Cipher getEncryptCipher() {
		return encryptCipher;
	}
	
	public boolean getEncryption() {
		return doEncrypt;
	}
	
	/**
	 * Only the low 8 bits of val go out, so 0x141 is sent as 0x41.
	 */
	public void SendChar(int val)
		throws IOException
	{
		this.fm_output.write((byte)val);
	}
	
	/**
	 * Fills buf from its last index down, so the most significant byte comes first: val 0x1234
	 * with bytes 2 gives 0x12 0x34. After four shifts val is 0 or -1, so any further leading bytes
	 * are 0x00 or 0xFF.
	 */
	public void SendInteger(int val, int bytes)
		throws IOException
	{
		byte buf[] = new byte[bytes];
		while ( bytes-- > 0 ) {
			buf[bytes] = (byte)(val & 0xFF);
			val >>= 8;
		}
		Send(buf);
	}
	
	/**
	 * Least significant byte first: 0x1234 with bytes 2 gives 0x34 0x12, the order that
	 * ReceiveInteger reads back.
	 */
	public void SendIntegerR(int val, int bytes)
		throws IOException
	{
		byte buf[] = new byte[bytes];

		for (int i = 0; i < bytes; ++i) {
			buf[i] = (byte)(val & 0xFF);
			val >>= 8;
		}

		Send(buf);
	}
	
	// send a 32 bit integer responding to the htonl macro
	// in this case, we just reverse the byte order of a 32-bit int
	public void SendInteger4(int val)
		throws IOException
	{
		// Index 0 gets the low byte, so 0x01020304 goes out as 04 03 02 01, the layout
		// ReceiveInteger4 expects.
		_int4buf[3] = (byte)(val >>> 24);
		_int4buf[2] = (byte)(val >>> 16);
		_int4buf[1] = (byte)(val >>>  8);
		_int4buf[0] = (byte)val;
		this.fm_output.write(_int4buf);
	}
	
	// send a 64 bit integer, lowest byte first
	public void SendInteger8(long val)
		throws IOException
	{
		// As in the 4-byte form, the low byte goes first, and ReceiveInteger8 rebuilds the value
		// from the same order.
		_int8buf[7] = (byte)(val >>> 56);
		_int8buf[6] = (byte)(val >>> 48);
		_int8buf[5] = (byte)(val >>> 40);
		_int8buf[4] = (byte)(val >>> 32);
		_int8buf[3] = (byte)(val >>> 24);
		_int8buf[2] = (byte)(val >>> 16);
		_int8buf[1] = (byte)(val >>>  8);
		_int8buf[0] = (byte)val;
		this.fm_output.write(_int8buf);
	}
	
	// send a 16-bit integer, performing htons on the value
	public void SendInteger2(int val)
		throws IOException
	{
		// 0x1234 goes out as 0x34 0x12, which is what ReceiveInteger2 expects.
		_int2buf[1] = (byte)(val >>> 8);
		_int2buf[0] = (byte)val;
		this.fm_output.write(_int2buf);
	}

	public void Send(byte[] buf)
		throws IOException
	{
		this.fm_output.write(buf);
	}
	
	public void Send(byte[] buf, int len)
		throws IOException
	{
		Send(buf, 0, len);
	}
	
	/**
	 * The stream always gets exactly len bytes: the method writes what the array holds after off,
	 * then zeros for the rest. With a 10-byte buf, off 4 and len 8, six array bytes and two zeros
	 * are sent.
	 */
	public void Send(byte[] buf, int off, int len)
		throws IOException
	{
		this.fm_output.write(buf, off, (buf.length - off < len ? buf.length - off : len) );
		
		// Special handling required when the supplied length is longer than the array being written.
		if (buf.length - off < len)
		{
			for (int _idx = buf.length - off; _idx < len; _idx++)
				this.fm_output.write( (byte)0 );
		}
	}
	
	//************************************************************
	// INPUT ACCESS METHODS
	//************************************************************
	public int ReceiveChar()
		throws SQLException
	{
		try
		{
			int ch = this.fm_input.read();
			// read returns -1 only at end of stream. That is reported as a connection failure, not
			// returned as a value.
			if ( ch < 0 )
			{
				throw new FMSQLException("Unexpected end of data.", "08S01", 27003);  // Connection failure
			}
			return ch;
		}
		catch (IOException ex)
		{
			throw new FMSQLException(ex.getMessage(), "08S01", 27004);  // Connection failure
		}
	}
	
	/**
	 * Builds the value low byte first, the reverse of SendIntegerR: 0x34 then 0x12 with bytes 2
	 * gives 0x1234. With four bytes and the top bit set, the int comes out negative.
	 */
	public int ReceiveInteger(int bytes)
		throws SQLException
	{
		try
		{
			int n = 0;
			for ( int i = 0 ; i < bytes ; ++i ) {
				int b = this.fm_input.read();
				if ( b < 0 ) {
					throw new FMSQLException("Unexpected end of data.", "08S01", 27005);  // Connection failure
				}

				n |= (b << 8 * i);
			}
			return n;
		}
		catch (IOException ex)
		{
			throw new FMSQLException(ex.getMessage(), "08S01", 27006);  // Connection failure
		}
	}
	
	/**
	 * Shifts earlier bytes up, so the most significant byte comes first, the reverse of
	 * SendInteger: 0x12 then 0x34 gives 0x1234.
	 */
	public int ReceiveIntegerR(int bytes)
		throws SQLException
	{
		try
		{
			int n = 0;

			for ( int i = 0 ; i < bytes ; ++i ) {
				int b = this.fm_input.read();
				if ( b < 0 ) {
					throw new FMSQLException("Unexpected end of data.", "08S01", 27007);  // Connection failure
				}

				n = (n << 8) | b;
			}

			return n;
		}
		catch (IOException ex)
		{
			throw new FMSQLException(ex.getMessage(), "08S01", 27008);  // Connection failure
		}
	}
	/**
	 * readNBytes blocks until it has 8 bytes or reaches end of stream, so a short count means the
	 * peer closed in the middle of the value. An I/O error here escapes as IOException, not
	 * FMSQLException.
	 */
	public long ReceiveInteger8()
		throws SQLException, IOException
	{
		if (this.fm_input.readNBytes(this._int8buf, 0, 8) != 8)
		{
			throw new FMSQLException("Unexpected end of data.", "08S01", 27009);  // Connection failure
		}
		// ntohl equivilant
		return  (long)((_int8buf[7] & 0xFF)) << 56 | (long)((_int8buf[6] & 0xFF)) << 48 |
			(long)((_int8buf[5] & 0xFF)) << 40 | (long)((_int8buf[4] & 0xFF)) << 32 |
			(long)((_int8buf[3] & 0xFF)) << 24 | (long)((_int8buf[2] & 0xFF)) << 16 |
			(long)((_int8buf[1] & 0xFF)) <<  8 | (long)((_int8buf[0] & 0xFF));
	}
	
	/**
	 * Bytes 04 03 02 01 give 0x01020304. A last byte of 0x80 or more gives a negative int.
	 */
	public int ReceiveInteger4()
		throws SQLException, IOException
	{
		if (this.fm_input.readNBytes(this._int4buf, 0, 4) != 4)
		{
			throw new FMSQLException("Unexpected end of data.", "08S01", 27010);  // Connection failure
		}
		// ntohl equivilant
		return  ((_int4buf[3] & 0xFF)) << 24 | ((_int4buf[2] & 0xFF)) << 16 |
			((_int4buf[1] & 0xFF)) <<  8 | ((_int4buf[0] & 0xFF));
	}
	
	public int ReceiveInteger2()
		throws SQLException, IOException
	{
		if (this.fm_input.readNBytes(this._int2buf, 0, 2) != 2)
		{
			throw new FMSQLException("Unexpected end of data.", "08S01", 27011);  // Connection failure
		}
		// No sign is kept, so the result is always between 0 and 65535.
		return ((_int2buf[1] & 0xFF) << 8) | (_int2buf[0] & 0xFF);
	}
	
	/**
	 * Keeps the bytes before a NUL, or stops once maxlength bytes are kept, whichever comes first.
	 * When the cap ends the read, the rest of the string and its NUL stay in the stream: with
	 * maxlength 3 and input abcd followed by NUL, it returns abc and leaves d and the NUL for the
	 * next read.
	 */
	public String ReceiveString(Encoding enc, int maxlength)
		throws SQLException
	{
		int rp = 0;
		boolean done = false;
		// Starts in the shared 64 KB array. Growing it replaces only this local reference, so the
		// field keeps its first size for later calls, and the bytes are decoded before the method
		// returns.
		byte[] buf = this.byte_buf;
		
		
		try
		{
			int bufsize = buf.length;
			// A cap of zero or less reads nothing from the stream and decodes zero bytes.
			if( maxlength<=0 )
			{
				buf[rp] = 0;
				done = true;
			}

			while (!done)
			{
				while (rp < bufsize)
				{
					int ch = this.fm_input.read();
					if (ch < 0)
						throw new FMSQLException("Unexpected end of data.", "08S01", 27012);  // Connection failure
					
					if (ch == 0)
					{
						buf[rp] = 0;
						done = true;
						break;
					}
					else
					{
						buf[rp++] = (byte)ch;
						//截断
						if(rp >= maxlength)
						{
							// The check stops the terminator write from running past the array
							// when the cap equals the current buffer size.
							if (rp < bufsize) buf[rp] = 0;
							done = true;
							break;
						}
					}
					
					// Growing inside the inner loop keeps rp below bufsize, so the next byte
					// always has room. A 70000-byte string grows the buffer once, from 65536 to
					// 131072.
					if (rp >= bufsize)
					{
						// realloc
						bufsize *= 2;
						
						byte[] newBuf = new byte[bufsize];
						System.arraycopy(buf, 0, newBuf, 0, rp);
						buf = newBuf;
					}
				}
			}
		}
		catch (IOException ex)
		{
			throw new FMSQLException(ex.getMessage(), "08S01", 27013);  // Connection failure
		}
		//Decode the result.
		return enc.decode(buf,0,rp);
	}
	
	/**
	 * The same read without a cap: it always consumes the string up to its NUL, however long it
	 * is.
	 */
	public String ReceiveString(Encoding enc)
		throws SQLException
	{
		int rp = 0;
		boolean done = false;
		byte[] buf = this.byte_buf;

		try
		{
			int bufsize = buf.length;

			while (!done)
			{
				while (rp < bufsize)
				{
					int ch = this.fm_input.read();
					if (ch < 0)
						throw new FMSQLException("Unexpected end of data.", "08S01", 27014);  // Connection failure
					
					if (ch == 0)
					{
						buf[rp] = 0;
						done = true;
						break;
					}
					else
					{
						buf[rp++] = (byte)ch;
					}
						
					if (rp >= bufsize)
					{
						// realloc
						bufsize *= 2;
						
						byte[] newBuf = new byte[bufsize];
						System.arraycopy(buf, 0, newBuf, 0, rp);
						buf = newBuf;
					}
				}
			}
		}
		catch (IOException ex)
		{
			throw new FMSQLException(ex.getMessage(), "08S01", 27015);  // Connection failure
		}
		
		return enc.decode(buf,0,rp);
	}

	/**
	 * Allocates exactly siz bytes. A negative siz fails at the array creation.
	 */
	public byte[] Receive(int siz)
		throws SQLException
	{
		byte[] buf = new byte[siz];	
		Receive(buf, 0, siz);
		
		return buf;
	}
	
	/**
	 * Loops because one read may return fewer bytes than asked for. It returns only when buf holds
	 * exactly siz new bytes starting at off, and a siz of 0 reads nothing.
	 */
	public void Receive(byte[] buf, int off, int siz)
		throws SQLException
	{		
		try
		{
			int s = 0;
			while (s < siz)
			{
				int w = this.fm_input.read(buf, off + s, siz - s);
				if (w < 0)
					throw new FMSQLException("Unexpected end of data.", "08S01", 27016);  // Connection failure
				s += w;
			}
		}
		catch (IOException ex)
		{
			throw new FMSQLException(ex.getMessage(), "08S01", 27017);  // Connection failure
		}
	}
	
	/**
	 * Required after each send, because the buffered output writes to the socket on its own only
	 * when its 8192 bytes fill up.
	 */
	public void flush()
		throws SQLException
	{
		try
		{
			this.fm_output.flush();
		}
		catch (IOException ex)
		{
			throw new FMSQLException(ex.getMessage(), "08S01", 27018);  // Connection failure
		}
	}
	
	public void close()
		throws IOException
	{
		// Closing the output first flushes any buffered bytes before the socket goes away.
		this.fm_output.close();
		this.fm_input.close();
		this.connection.close();
	}
}
