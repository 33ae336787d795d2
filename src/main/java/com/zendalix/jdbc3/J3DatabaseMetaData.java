package com.zendalix.jdbc3;

/*
 * JDBC 3 variant of the database metadata object
 */
public class J3DatabaseMetaData extends CommonJ3DatabaseMetaData implements java.sql.DatabaseMetaData
{
  /**
   * Passes the connection on unchanged.
   */
  public J3DatabaseMetaData(J3Connection connection)
  {
    super(connection);
  }
}
