package com.zendalix.largeobject;

import com.zendalix.jdbc.BaseConnection;
import com.zendalix.jdbc.Driver;
import com.zendalix.jdbc.FMSQLException;

import java.sql.ResultSet;
import java.sql.SQLException;

/*
 * Large object interface to FileMaker.
 * The open, create and delete methods are stubs that do nothing.
 */
public class LargeObjectManager
{
  //
  // Constants for create() / open()
  //
  public static final int WRITE = 0x00020000;      // 131072

  public static final int READ = 0x00040000;      // 262144

  // This is equivalent to READ | WRITE
  public static final int READWRITE = READ | WRITE;

  private LargeObjectManager()
  {}

  /**
   * Fails with error code 27227 when the check query returns no result set.
   */
  public LargeObjectManager(BaseConnection conn) throws SQLException
  {
    // Run an initialization query to check that large objects are available
    ResultSet res = conn.createStatement().executeQuery("temp");
    if(res == null)
		  throw new FMSQLException("Failed to initialize Large Object API", 27227);
    res.close();
    if(Driver.logDebug)
      Driver.debug("Large Object initialized");
  }

  // Always returns null
  //
  public LargeObject open(int oid) throws SQLException
  {
    return null;
  }

  // Always returns null
  //
  public LargeObject open(int oid, int mode) throws SQLException
  {
    return null;
  }

  // Always returns 0
  //
  public int create() throws SQLException
  {
    return 0;
  }

  // Always returns 0
  //
  public int create(int mode) throws SQLException
  {
    return 0;
  }

  // Does nothing
  //
  public void delete(int oid) throws SQLException
  {
  }

  /**
   * Same as delete, so it also does nothing.
   */
  public void unlink(int oid) throws SQLException
  {
      delete(oid);
  }
}
