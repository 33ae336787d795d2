package taldevo.commons;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/**
 * SQL utilities
 */
public class SQLUtil
{
  /**
   * Make an SQL string from a normal string
   * @param str 
   *           The input text
   * @param toLower
   *           Set to lower case
   * @return The SQL string
   */
  public static String makeString(String str, boolean toLower)
  {
      if (toLower)
        return "LOWER('" + escapeQuotes(str) + "')";
      else
        return "'" + escapeQuotes(str) + "'";
  }

  /**
   * Escape single quotes for use inside an SQL string literal
   * 
   * @param str
   * @return The escaped string, or null if the input is null
   */
  public static String escapeQuotes(String str)
  {
    if (str == null)
      return null;
    // Doubling is the SQL escape inside a single-quoted literal: O'Brien becomes O''Brien.
    return str.replace("'", "''");
  }
  
  /**
   * Create a column-value field for a set clause of the form
   *    columnName = columnValue
   *    
   * @param columnName
   * @param columnValue
   * @param isNumber
   * @return
   */
  public static String addSetClauseFragment(String columnName, String columnValue, boolean isNumber)
  {
    // A number value goes in as given, neither quoted nor escaped. ("kVp", "120", true) gives
    // kVp=120; with false it gives kVp='120'.
    if (isNumber)
      return columnName + "=" + columnValue;
    else 
      return columnName + "='" + escapeQuotes(columnValue) + "'";
  }

  /**
   * Get a single string value from a result set. It errors out if more
   * than one can be found
   * 
   * @param rs
   * @return
   * @throws Throwable
   */
  public static String getSingleValue(ResultSet rs, String columnName)
      throws Throwable
  {
    // The cursor is rewound first, so the result set must allow beforeFirst. No rows gives null.
    // More than one row throws, after all rows have been read.
    if (rs == null)
      return null;
    //
    rs.beforeFirst();
    String val = null;
    //
    if (rs.next())
    {
      int n = 0;
      do
      {
        val = rs.getString(columnName);
        n++;
      } while (rs.next());
      if (n != 1)
        throw new Exception(
            "Multiple values were found for column " + columnName + 
            " but only one was expected");
    }
    return val;
  }
  
  /**
   * Get first string value from a result set. 
   * 
   * @param rs
   * @return
   * @throws Throwable
   */
  public static String getFirstValue(ResultSet rs, String columnName)
      throws Throwable
  {
    if (rs == null)
      return null;
    //
    rs.beforeFirst();
    String val = null;
    //
    if (rs.next())
    {
      val = rs.getString(columnName);
    } else
    {
      val = null;
    }
    return val;
  }

  public static void listResultSet(ResultSet rs, String column)
      throws Throwable
  {
    // This leaves the cursor after the last row, so any reader that follows must rewind.
    rs.beforeFirst();
    System.out.println(column);
    System.out.println("=======");
    while (rs.next())
      System.out.println(rs.getString(column));
  }
  
  public static void printColumnNames(ResultSet rs)
      throws Throwable
  {
    ResultSetMetaData meta = rs.getMetaData();

    int nCol = meta.getColumnCount();

    for (int i = 0; i < nCol; i++)
    {
      // JDBC column indexes start at 1.
      System.out.println("Column name = " + meta.getColumnName(i + 1));
    }
  }
}
