/*
 * Creates J3Statement objects with the requested result set type and concurrency, and builds the
 * database metadata object once per connection.
 */
package com.zendalix.jdbc3;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/*
 * JDBC 3 variant of the connection object, the one the Driver opens
 */
public class J3Connection extends CommonJ3Connection implements java.sql.Connection
{

  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
  {
    J3Statement s = new J3Statement(this);
    s.setResultSetType(resultSetType);
    s.setResultSetConcurrency(resultSetConcurrency);
    return s;
  }

  /**
   * A PreparedStatement and a CallableStatement are the same J3Statement, built from the SQL.
   */
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
  {
    J3Statement s = new J3Statement(this, sql);
    s.setResultSetType(resultSetType);
    s.setResultSetConcurrency(resultSetConcurrency);
    return s;
  }

  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
  {
    // The cast holds only because J3Statement also implements CallableStatement; otherwise it
    // would throw ClassCastException.
    return (CallableStatement)prepareStatement(sql, resultSetType, resultSetConcurrency);
  }

  public DatabaseMetaData getMetaData() throws SQLException
  {
    // metadata is an inherited field. The first call fills it, and later calls return the same
    // object.
    if (metadata == null)
      metadata = new J3DatabaseMetaData(this);
    return metadata;
  }
}
