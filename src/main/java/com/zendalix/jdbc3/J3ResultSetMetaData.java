package com.zendalix.jdbc3;

import com.zendalix.jdbc.Field;
import com.zendalix.jdbc2.CommonJ2ResultSetMetaData;

import java.util.Vector;

/*
 * JDBC 3 variant of the result set metadata object
 */
public class J3ResultSetMetaData extends CommonJ2ResultSetMetaData implements java.sql.ResultSetMetaData
{
  /**
   * Adds no behaviour of its own; rows and fields go unchanged to the shared JDBC 2 metadata
   * implementation.
   */
  public J3ResultSetMetaData(Vector rows, Field[] fields)
  {
    super(rows, fields);
  }
}
