/*
 * Reports database capabilities to JDBC callers on top of the inherited metadata. It gives fixed
 * answers for features such as savepoints, named parameters, statement pooling and row ids, reads
 * the server version numbers from the connection, and reports a JDBC level of 3.0. Generated-key
 * support is the one flag that varies, and it depends on the connection's protocol version. The
 * catalog queries added here never contact the server: each declares its column layout as Field
 * objects, pairs it with an empty row vector and has a new statement from the connection wrap both
 * in a result set, so callers always get the standard columns with zero rows.
 */
package com.zendalix.jdbc3;

import com.zendalix.jdbc.BaseStatement;
import com.zendalix.jdbc.Driver;
import com.zendalix.jdbc.Field;
import com.zendalix.jdbc.MessageBlock;
import com.zendalix.jdbc2.CommonJ2DatabaseMetaData;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * Abstract, so it is only used through a concrete subclass; the connection passed in goes to the
 * parent, and every method here reads it through the inherited connection field.
 */
public abstract class CommonJ3DatabaseMetaData extends CommonJ2DatabaseMetaData {
   public CommonJ3DatabaseMetaData(CommonJ3Connection connection) {
      super(connection);
   }

   public boolean supportsSavepoints() throws SQLException {
      return false;
   }

   public boolean supportsNamedParameters() throws SQLException {
      return false;
   }

   public boolean supportsMultipleOpenResults() throws SQLException {
      return true;
   }

   public boolean supportsGetGeneratedKeys() throws SQLException {
      // Generated keys are reported as supported for every protocol version except the one named
      // by the constant, and with that version callers are told to expect none. The comparison
      // runs on each call, so nothing is cached here.
      return this.connection.getProtocolVersion() != MessageBlock.FILEMAKER_PROTOCOL_VERSION_11;
   }

   public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
      // Six VARCHAR columns, each sized by getMaxNameLength(). Because the row vector is never
      // filled, every call returns zero rows whatever catalog, schema or type-name pattern is
      // given, including null.
      Field[] fields = new Field[]{new Field(this.connection, "TYPE_CAT", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "TYPE_SCHEM", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "TYPE_NAME", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "SUPERTYPE_CAT", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "SUPERTYPE_SCHEM", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "SUPERTYPE_NAME", Types.VARCHAR, this.getMaxNameLength())};
      Vector rows = new Vector();
      // A new statement is created on every call, and the cast to BaseStatement is what gives
      // access to createResultSet, which receives the in-memory fields and rows.
      BaseStatement statement = (BaseStatement)this.connection.createStatement();
      // The remaining arguments are the fixed values -1, "OK", 1, 0L and false, repeated unchanged
      // by each catalog method in this class.
      return (ResultSet)statement.createResultSet(-1, fields, rows, "OK", 1, 0L, false);
   }

   public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
      // Four VARCHAR columns; the patterns are ignored, so no table ever reports a supertable.
      Field[] fields = new Field[]{new Field(this.connection, "TABLE_CAT", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "TABLE_SCHEM", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "TABLE_NAME", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "SUPERTABLE_NAME", Types.VARCHAR, this.getMaxNameLength())};
      Vector rows = new Vector();
      BaseStatement statement = (BaseStatement)this.connection.createStatement();
      return (ResultSet)statement.createResultSet(-1, fields, rows, "OK", 1, 0L, false);
   }

   public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
      // Twenty-one columns in the order callers may read by index. Numeric columns pass a width of
      // 2 for SMALLINT and 4 for INTEGER instead of getMaxNameLength().
      Field[] fields = new Field[]{new Field(this.connection, "TYPE_CAT", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "TYPE_SCHEM", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "TYPE_NAME", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "ATTR_NAME", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "DATA_TYPE", Types.SMALLINT, 2L), new Field(this.connection, "ATTR_TYPE_NAME", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "ATTR_SIZE", Types.INTEGER, 4L), new Field(this.connection, "DECIMAL_DIGITS", Types.INTEGER, 4L), new Field(this.connection, "NUM_PREC_RADIX", Types.INTEGER, 4L), new Field(this.connection, "NULLABLE", Types.INTEGER, 4L), new Field(this.connection, "REMARKS", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "ATTR_DEF", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "SQL_DATA_TYPE", Types.INTEGER, 4L), new Field(this.connection, "SQL_DATETIME_SUB", Types.INTEGER, 4L), new Field(this.connection, "CHAR_OCTET_LENGTH", Types.INTEGER, 4L), new Field(this.connection, "ORDINAL_POSITION", Types.INTEGER, 4L), new Field(this.connection, "IS_NULLABLE", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "SCOPE_CATALOG", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "SCOPE_SCHEMA", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "SCOPE_TABLE", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "SOURCE_DATA_TYPE", Types.SMALLINT, 2L)};
      Vector rows = new Vector();
      BaseStatement statement = (BaseStatement)this.connection.createStatement();
      return (ResultSet)statement.createResultSet(-1, fields, rows, "OK", 1, 0L, false);
   }

   public boolean supportsResultSetHoldability(int holdability) throws SQLException {
      // Returns false for every holdability argument without inspecting it.
      return false;
   }

   public int getResultSetHoldability() throws SQLException {
      // Fixed constant; it does not consult the connection or any open result set.
      return ResultSet.HOLD_CURSORS_OVER_COMMIT;
   }

   public int getDatabaseMajorVersion() throws SQLException {
      // Both version numbers are read from the connection on each call rather than being cached
      // here.
      return this.connection.getServerMajorVersion();
   }

   public int getDatabaseMinorVersion() throws SQLException {
      return this.connection.getServerMinorVersion();
   }

   public int getJDBCMajorVersion() throws SQLException {
      // Together with getJDBCMinorVersion this reports JDBC 3.0.
      return 3;
   }

   public int getJDBCMinorVersion() throws SQLException {
      return 0;
   }

   /**
    * DatabaseMetaData.sqlStateXOpen, the convention callers should expect in SQLState strings.
    */
   public int getSQLStateType() throws SQLException {
      return DatabaseMetaData.sqlStateXOpen;
   }

   public boolean locatorsUpdateCopy() throws SQLException {
      return true;
   }

   public boolean supportsStatementPooling() throws SQLException {
      return false;
   }

   public RowIdLifetime getRowIdLifetime() throws SQLException {
      // Matches the result set class, whose getRowId and updateRowId both throw.
      return RowIdLifetime.ROWID_UNSUPPORTED;
   }

   public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
      // Both arguments are ignored, and the two-column result is always empty.
      Field[] fields = new Field[]{new Field(this.connection, "TABLE_SCHEM", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "TABLE_CATALOG", Types.VARCHAR, this.getMaxNameLength())};
      Vector rows = new Vector();
      BaseStatement statement = (BaseStatement)this.connection.createStatement();
      return (ResultSet)statement.createResultSet(-1, fields, rows, "OK", 1, 0L, false);
   }

   public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
      return false;
   }

   public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
      return false;
   }

   public ResultSet getClientInfoProperties() throws SQLException {
      // MAX_LEN uses width 4 as an INTEGER; no client info property is ever listed.
      Field[] fields = new Field[]{new Field(this.connection, "NAME", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "MAX_LEN", Types.INTEGER, 4L), new Field(this.connection, "DEFAULT_VALUE", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "DESCRIPTION", Types.VARCHAR, this.getMaxNameLength())};
      Vector rows = new Vector();
      BaseStatement statement = (BaseStatement)this.connection.createStatement();
      return (ResultSet)statement.createResultSet(-1, fields, rows, "OK", 1, 0L, false);
   }

   public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
      Field[] fields = new Field[]{new Field(this.connection, "FUNCTION_CAT", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "FUNCTION_SCHEM", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "FUNCTION_NAME", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "REMARKS", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "FUNCTION_TYPE", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "SPECIFIC_NAME", Types.VARCHAR, this.getMaxNameLength())};
      Vector rows = new Vector();
      BaseStatement statement = (BaseStatement)this.connection.createStatement();
      return (ResultSet)statement.createResultSet(-1, fields, rows, "OK", 1, 0L, false);
   }

   public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
      Vector rows = new Vector();
      // Seventeen columns. The row vector is created first here, but as in the other catalog
      // methods it is never filled, so the result is empty for any function or column pattern.
      Field[] fields = new Field[]{new Field(this.connection, "FUNCTION_CAT", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "FUNCTION_SCHEM", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "FUNCTION_NAME", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "COLUMN_NAME", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "COLUMN_TYPE", Types.SMALLINT, 2L), new Field(this.connection, "DATA_TYPE", Types.INTEGER, 4L), new Field(this.connection, "TYPE_NAME", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "PRECISION", Types.INTEGER, 4L), new Field(this.connection, "LENGTH", Types.INTEGER, 4L), new Field(this.connection, "SCALE", Types.SMALLINT, 2L), new Field(this.connection, "RADIX", Types.SMALLINT, 2L), new Field(this.connection, "NULLABLE", Types.SMALLINT, 2L), new Field(this.connection, "REMARKS", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "CHAR_OCTET_LENGTH", Types.INTEGER, 4L), new Field(this.connection, "ORDINAL_POSITION", Types.INTEGER, 4L), new Field(this.connection, "IS_NULLABLE", Types.VARCHAR, this.getMaxNameLength()), new Field(this.connection, "SPECIFIC_NAME", Types.VARCHAR, this.getMaxNameLength())};
      BaseStatement statement = (BaseStatement)this.connection.createStatement();
      return (ResultSet)statement.createResultSet(-1, fields, rows, "OK", 1, 0L, false);
   }

   public boolean isWrapperFor(Class<?> iface) throws SQLException {
      // Answers false for any interface, so a caller that checks first never reaches unwrap, which
      // throws the driver's not-implemented exception.
      return false;
   }

   public <T> T unwrap(Class<T> iface) throws SQLException {
      throw Driver.notImplemented();
   }
}
