/*
 * Answers parameter metadata from a stored array of types, returning fixed values for mode,
 * precision, scale, nullability and sign once an index passes the range check.
 */
package com.zendalix.jdbc3;

import com.zendalix.jdbc.BaseConnection;
import com.zendalix.jdbc.FMSQLException;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * Only the length of types is consulted. Every parameter reports mode parameterModeIn and
 * nullability parameterNullableUnknown.
 */
public abstract class CommonJ3ParameterMetaData {
   private final BaseConnection connection;
   /**
    * Holds one entry per parameter, and its length is the parameter count, so an empty array means
    * zero parameters and every index-checked call throws.
    */
   private final int[] types;

   public CommonJ3ParameterMetaData(BaseConnection connection, int[] types) {
      this.connection = connection;
      this.types = types;
   }

   public int getParameterCount() {
      return this.types.length;
   }

   public int getParameterMode(int param) throws SQLException {
      this.checkParamIndex(param);
      return ParameterMetaData.parameterModeIn;
   }

   public int getParameterType(int param) throws SQLException {
      // Neither this method nor getParameterTypeName checks the index, so any index returns 0 or
      // an empty string.
      return 0;
   }

   public String getParameterTypeName(int param) throws SQLException {
      return "";
   }

   public int getPrecision(int param) throws SQLException {
      this.checkParamIndex(param);
      return 0;
   }

   public int getScale(int param) throws SQLException {
      this.checkParamIndex(param);
      return 0;
   }

   public int isNullable(int param) throws SQLException {
      this.checkParamIndex(param);
      return ParameterMetaData.parameterNullableUnknown;
   }

   public boolean isSigned(int param) throws SQLException {
      this.checkParamIndex(param);
      return false;
   }

   private void checkParamIndex(int param) throws SQLException {
      // Indexes are 1-based: with three types, 1 to 3 pass, while 0 and 4 throw with SQLState
      // 22023.
      if (param < 1 || param > this.types.length) {
         throw new FMSQLException("The parameter index is out of range.", "22023", 27225);
      }
   }
}
