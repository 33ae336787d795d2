package com.zendalix.largeobject;

import java.sql.SQLException;

/*
 * A large object that BlobOutputStream writes to; the caller hands it in.
 */
public interface LargeObject
{
  public void write(byte[] buf) throws SQLException;

  /**
   * Writes buf[off] through buf[off + len - 1].
   */
  public void write(byte[] buf, int off, int len) throws SQLException;

  public void close() throws SQLException;
}
