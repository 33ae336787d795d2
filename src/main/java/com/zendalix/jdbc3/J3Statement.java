/*
 * Statement class implementing CallableStatement that builds the JDBC 3 result set types, both for
 * query results and for ref cursors, so the statement logic inherited from CommonJ3Statement hands
 * back J3 objects.
 */
package com.zendalix.jdbc3;

import com.zendalix.jdbc.BaseResultSet;
import com.zendalix.jdbc.Field;

import java.sql.SQLException;
import java.util.Vector;

/*
 * JDBC 3 specific variant of the statement object
 */
public class J3Statement extends CommonJ3Statement implements java.sql.CallableStatement
{

  public J3Statement(J3Connection connection)
  {
    super(connection);
  }

  /**
   * The same object serves PreparedStatement and CallableStatement, built from its SQL.
   */
  public J3Statement(J3Connection connection, String sql) throws SQLException
  {
    super(connection, sql);
  }

  /**
   * Wraps the fields, tuples, status, update count and insert OID in a J3ResultSet bound to this
   * statement, passing every argument through unchanged.
   */
  public BaseResultSet createResultSet(
      int commandID,
      Field[] fields,
      Vector tuples,
      String status,
      int updateCount,
      long insertOID,
      boolean binaryCursor)
      throws SQLException
  {
    return new J3ResultSet(this,
                          commandID,
                          fields,
                          tuples,
                          status,
                          updateCount,
                          insertOID,
                          binaryCursor);
  }

  /**
   * Returns a result set over the named cursor, bound to this statement.
   */
  public J3RefCursorResultSet createRefCursorResultSet(String cursor) throws SQLException
  {
    return new J3RefCursorResultSet(this, cursor);
  }
}
