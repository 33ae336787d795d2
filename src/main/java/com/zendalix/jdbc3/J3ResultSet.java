/*
 * Wraps the inherited result set, adding a metadata getter and typed getObject overloads that
 * throw the driver's not-implemented exception.
 */
package com.zendalix.jdbc3;

import com.zendalix.jdbc.BaseStatement;
import com.zendalix.jdbc.Driver;
import com.zendalix.jdbc.Field;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

/*
 * JDBC 3 variant of the result set object
 */
public class J3ResultSet extends CommonJ3ResultSet implements java.sql.ResultSet
{
  public J3ResultSet(BaseStatement statement, int commandID, Field[] fields, Vector tuples, String status,
                     int updateCount, long insertOID, boolean binaryCursor)
  {
    super(statement, commandID, fields, tuples, status, updateCount, insertOID, binaryCursor);
  }

  public ResultSetMetaData getMetaData() throws SQLException
  {
    // Builds a new J3ResultSetMetaData on every call from the inherited rows and fields, so
    // repeated calls give different objects.
    return new J3ResultSetMetaData(rows, fields);
  }


  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
  {
    throw Driver.notImplemented();
  }

  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
  {
    throw Driver.notImplemented();
  }
}
