package com.zendalix.jdbc3;

import java.sql.SQLException;
import java.util.Vector;

/*
 * A JDBC 3 result set that stands for a named cursor and remembers its name
 */
public class J3RefCursorResultSet extends J3ResultSet
{
  private String refCursorName;

  public J3RefCursorResultSet(J3Statement statement, String refCursorName) throws SQLException
  {
    // No fields and an empty Vector of rows, with commandID -1, status "OK" and no update count.
    // This set carries only the cursor name.
    super(statement, -1, null, new Vector(), "OK", 0, 0L, false);
    this.refCursorName = refCursorName;
  }

  public String getRefCursor()
  {
    return refCursorName;
  }
}
