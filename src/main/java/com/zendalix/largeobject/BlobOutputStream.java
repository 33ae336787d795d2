/*
 * Buffers single-byte writes to a LargeObject in a fixed array, sending it in blocks; array writes
 * flush pending bytes, then go straight through, and close flushes, closes the object and drops
 * it.
 */
package com.zendalix.largeobject;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/*
 * This implements a basic output stream that writes to a FileMaker Large Object
 */
public class BlobOutputStream extends OutputStream
{
  private LargeObject largeObject;
  private byte[] buf ;
  /**
   * Counts the buffered bytes, from 0 up to bsize.
   */
  private int bpos;
  private int bsize;

  public BlobOutputStream(LargeObject lo)
  {
    this(lo, 1024);
  }

  public BlobOutputStream(LargeObject lo, int bsize)
  {
    largeObject = lo;
    this.bsize = bsize;
    buf = new byte[bsize];
    bpos = 0;
  }

  //
  // java.io.OutputStream methods
  //

  public void write(int b) throws java.io.IOException
  {
    try
    {
      // A full buffer is sent only when the next byte arrives, so with bsize 1024 the 1025th
      // single-byte write triggers the first send.
      if(bpos >= bsize)
      {
        largeObject.write(buf);
        bpos = 0;
      }
      buf[bpos++] = (byte)b;
    }
    catch(SQLException se)
    {
      throw new IOException(se.toString());
    }
  }

  public void write(byte[] buf, int off, int len) throws java.io.IOException
  {
    try
    {
      // Pending single bytes go out first so the large object receives data in write order.
      if(bpos > 0)
        flush();
      if(off == 0 && len == buf.length)
        largeObject.write(buf);
      else
        largeObject.write(buf, off, len);
    }
    catch(SQLException se)
    {
      throw new IOException(se.toString());
    }
  }

  public void flush() throws java.io.IOException
  {
    try
    {
      if(bpos > 0)
        largeObject.write(buf, 0, bpos);
      bpos = 0;
    }
    catch(SQLException se)
    {
      throw new IOException(se.toString());
    }
  }

  public void close() throws java.io.IOException
  {
    try
    {
      flush();
      largeObject.close();
      largeObject = null;
    }
    catch(SQLException se)
    {
      throw new IOException(se.toString());
    }
  }

}
