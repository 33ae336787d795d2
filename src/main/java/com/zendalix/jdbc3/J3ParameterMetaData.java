/*
 * Completes the inherited parameter metadata with a class-name answer and the Wrapper methods.
 */
package com.zendalix.jdbc3;

import com.zendalix.jdbc.BaseConnection;
import com.zendalix.jdbc.Driver;

import java.sql.SQLException;

/*
 * JDBC 3 variant of the parameter metadata object
 */
public class J3ParameterMetaData extends CommonJ3ParameterMetaData implements java.sql.ParameterMetaData
{
  public J3ParameterMetaData(BaseConnection connection, int[] types)
  {
    super(connection, types);
  }

  public String getParameterClassName(int param) throws SQLException
  {
    // Anything getParameterMode throws for param is thrown here first. Otherwise the answer is
    // java.lang.String for every parameter.
    getParameterMode(param);
    return "java.lang.String";
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    return false;
  }

  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    throw Driver.notImplemented();
  }
}
