/*
 * Answers JDBC metadata calls for a CommonJ2Connection in three ways. Listener-backed catalogs
 * open a fresh statement on the shared connection, replace null name patterns with "%", and pass
 * only the table and column patterns to FM_API, casting what comes back to ResultSet; catalog,
 * schema, type and flag arguments are not passed on. Empty catalogs go through emptyResultSet,
 * which builds one Field per column name and returns a row-less result set from a new statement.
 * The other methods return constants, except the few that read the URL, user name, version or
 * read-only flag from the connection when called.
 */
package com.zendalix.jdbc2;

import com.zendalix.jdbc.BaseStatement;
import com.zendalix.jdbc.Driver;
import com.zendalix.jdbc.FM_API;
import com.zendalix.jdbc.Field;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * JDBC 2 metadata layer. Tables, columns, primary keys, index info and column privileges come
 * from the listener; the other catalogs answer an empty result set with the JDBC columns, and
 * the capability checks are fixed answers.
 */
public abstract class CommonJ2DatabaseMetaData
{
    /**
     * Every method here that needs the connection uses this one: each statement is created on it,
     * and the URL, user name, version and read-only answers are read from it. It is set once in
     * the constructor and is not reassigned in this class.
     */
    protected CommonJ2Connection connection;


    public CommonJ2DatabaseMetaData(CommonJ2Connection connection)
    {
        this.connection = connection;
    }

    /**
     * The length given to the name columns of the result sets built here.
     */
    public int getMaxNameLength()
        throws SQLException
    {
        // Fixed at 128, so every VARCHAR column that emptyResultSet makes is declared 128 long,
        // for example TABLE_CAT in getCatalogs.
        return 128;
    }


    /*-------------------------------------------------------------------------------*\
    |*                         Catalogs from the listener                            *|
    \*-------------------------------------------------------------------------------*/

    // A null pattern is sent as "%", since a null string parameter is not written at all.
    private static String pattern(String pattern)
    {
        // For example, getColumns(null, null, null, "NAME") sends "%" for the table and "NAME" for
        // the column.
        return (pattern == null) ? "%" : pattern;
    }

    private BaseStatement newStatement()
        throws SQLException
    {
        // Each catalog call gets its own new statement, so each returned result set has its own
        // statement. The cast requires createStatement to return a BaseStatement; any other object
        // throws ClassCastException before anything is sent.
        return (BaseStatement)connection.createStatement();
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
        throws SQLException
    {
        // Only the table pattern reaches the listener. catalog, schemaPattern and the types filter
        // are dropped, so asking for types {"VIEW"} returns the same rows as asking for all types.
        return (ResultSet)FM_API.getTables(pattern(tableNamePattern), newStatement());
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
        throws SQLException
    {
        // The two patterns are normalised separately, so a null column pattern with a set table
        // pattern still asks for every column of the matching tables.
        return (ResultSet)FM_API.getColumns(pattern(tableNamePattern), pattern(columnNamePattern), newStatement());
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table)
        throws SQLException
    {
        // table also goes through pattern(), so a null table is sent as "%" instead of reaching
        // the listener as null.
        return (ResultSet)FM_API.getPrimaryKeys(pattern(table), newStatement());
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
        throws SQLException
    {
        // The unique and approximate flags are not sent, so the rows returned do not depend on
        // them.
        return (ResultSet)FM_API.getIndexInfo(pattern(table), newStatement());
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
        throws SQLException
    {
        // As in the other listener-backed calls, catalog and schema are ignored.
        return (ResultSet)FM_API.getColumnPrivileges(pattern(table), pattern(columnNamePattern), newStatement());
    }


    /*-------------------------------------------------------------------------------*\
    |*                               Empty catalogs                                  *|
    \*-------------------------------------------------------------------------------*/

    /**
     * An empty result set whose columns have the given names and java.sql.Types codes.
     */
    protected ResultSet emptyResultSet(String[] names, int[] types)
        throws SQLException
    {
        // names and types are read at the same index, so types must have at least names.length
        // entries. A shorter array throws ArrayIndexOutOfBoundsException inside the loop, and
        // extra entries are ignored.
        Field[] fields = new Field[names.length];
        // VARCHAR columns take their length from getMaxNameLength (128); every other type, whether
        // SMALLINT, INTEGER or BIT, gets 4.
        for(int i = 0; i < names.length; i++)
            fields[i] = new Field(connection, names[i], types[i], (types[i] == Types.VARCHAR) ? getMaxNameLength() : 4);
        // The empty Vector gives a result set that has the declared columns but no rows. Like the
        // listener-backed catalogs, it is made on a new statement.
        return (ResultSet)newStatement().createResultSet(-1, fields, new Vector(), "OK", 1, 0L, false);
    }

    /**
     * These short aliases keep each types array aligned with its names array. BIT is written out
     * in getTypeInfo because it has no alias.
     */
    private static final int V = Types.VARCHAR, S = Types.SMALLINT, I = Types.INTEGER;

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
        throws SQLException
    {
        // Arguments are ignored. The nine names and nine type codes line up by position, and
        // PROCEDURE_TYPE is the only SMALLINT.
        return emptyResultSet(new String[] { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "RESERVED1", "RESERVED2", "RESERVED3", "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME" },
                              new int[] { V, V, V, V, V, V, V, S, V });
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern)
        throws SQLException
    {
        // Twenty names match twenty codes. When adding a column, insert its code at the same
        // position, or every later column gets the wrong type.
        return emptyResultSet(new String[] { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME" },
                              new int[] { V, V, V, V, S, I, V, I, I, S, S, S, V, V, I, I, I, I, V, V });
    }

    public ResultSet getSchemas()
        throws SQLException
    {
        // Two VARCHAR columns, each 128 long, and no rows.
        return emptyResultSet(new String[] { "TABLE_SCHEM", "TABLE_CATALOG" }, new int[] { V, V });
    }

    public ResultSet getCatalogs()
        throws SQLException
    {
        // No catalogs are listed, in line with getCatalogTerm and getCatalogSeparator returning
        // empty strings.
        return emptyResultSet(new String[] { "TABLE_CAT" }, new int[] { V });
    }

    public ResultSet getTableTypes()
        throws SQLException
    {
        // getTables ignores its types argument, so this empty list does not limit what getTables
        // returns.
        return emptyResultSet(new String[] { "TABLE_TYPE" }, new int[] { V });
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
        throws SQLException
    {
        // All seven columns are VARCHAR, and the arguments are ignored.
        return emptyResultSet(new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" },
                              new int[] { V, V, V, V, V, V, V });
    }

    private ResultSet emptyRowColumns()
        throws SQLException
    {
        // getBestRowIdentifier and getVersionColumns share this layout because their JDBC column
        // sets are the same. SCOPE, DECIMAL_DIGITS and PSEUDO_COLUMN are SMALLINT, so each is
        // declared 4 long.
        return emptyResultSet(new String[] { "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN" },
                              new int[] { S, V, I, V, I, I, S, S });
    }

    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
        throws SQLException
    {
        // scope and nullable are ignored, and every call builds a new empty result set.
        return emptyRowColumns();
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table)
        throws SQLException
    {
        return emptyRowColumns();
    }

    private ResultSet emptyKeys()
        throws SQLException
    {
        // The imported, exported and cross-reference calls share these fourteen columns. KEY_SEQ,
        // the two rule columns and DEFERRABILITY are SMALLINT.
        return emptyResultSet(new String[] { "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY" },
                              new int[] { V, V, V, V, V, V, V, V, S, S, S, V, V, S });
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table)
        throws SQLException
    {
        // Arguments are ignored, and each key method returns a new empty set from emptyKeys.
        return emptyKeys();
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table)
        throws SQLException
    {
        return emptyKeys();
    }

    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable)
        throws SQLException
    {
        // Both table triples are ignored, so any parent and foreign pair returns the same empty
        // layout as getImportedKeys.
        return emptyKeys();
    }

    public ResultSet getTypeInfo()
        throws SQLException
    {
        // Types.BIT is used for the four yes/no columns: CASE_SENSITIVE, UNSIGNED_ATTRIBUTE,
        // FIXED_PREC_SCALE and AUTO_INCREMENT. Because there are no rows, callers learn no type
        // mappings from this call.
        return emptyResultSet(new String[] { "TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX", "LITERAL_SUFFIX", "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE", "AUTO_INCREMENT", "LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "NUM_PREC_RADIX" },
                              new int[] { V, I, I, V, V, V, S, Types.BIT, S, Types.BIT, Types.BIT, Types.BIT, V, S, S, I, I, I });
    }

    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
        throws SQLException
    {
        // The int[] types filter and the name patterns are ignored. BASE_TYPE is the only SMALLINT
        // column.
        return emptyResultSet(new String[] { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "CLASS_NAME", "DATA_TYPE", "REMARKS", "BASE_TYPE" },
                              new int[] { V, V, V, V, I, V, S });
    }

    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
        throws SQLException
    {
        // Twelve columns. COLUMN_USAGE is VARCHAR, while the size and radix columns are INTEGER.
        return emptyResultSet(new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "COLUMN_SIZE", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "COLUMN_USAGE", "REMARKS", "CHAR_OCTET_LENGTH", "IS_NULLABLE" },
                              new int[] { V, V, V, V, I, I, I, I, V, V, I, V });
    }


    /*-------------------------------------------------------------------------------*\
    |*                                Fixed answers                                  *|
    \*-------------------------------------------------------------------------------*/

    public boolean allProceduresAreCallable()
        throws SQLException
    {
        // From here on, none of the constant answers reads the connection or its arguments, so
        // changing one changes what every caller is told.
        return false;
    }

    public boolean allTablesAreSelectable()
        throws SQLException
    {
        return true;
    }

    public boolean dataDefinitionCausesTransactionCommit()
        throws SQLException
    {
        return false;
    }

    public boolean dataDefinitionIgnoredInTransactions()
        throws SQLException
    {
        return false;
    }

    public boolean deletesAreDetected(int type)
        throws SQLException
    {
        return false;
    }

    public boolean doesMaxRowSizeIncludeBlobs()
        throws SQLException
    {
        return false;
    }

    public boolean generatedKeyAlwaysReturned()
        throws SQLException
    {
        return false;
    }

    public String getCatalogSeparator()
        throws SQLException
    {
        // An empty separator, consistent with every supportsCatalogsIn... answer below being
        // false.
        return "";
    }

    public String getCatalogTerm()
        throws SQLException
    {
        return "";
    }

    public Connection getConnection()
        throws SQLException
    {
        // The cast requires the CommonJ2Connection object to also be a java.sql.Connection; any
        // other object throws ClassCastException here.
        return (Connection)connection;
    }

    public String getDatabaseProductName()
        throws SQLException
    {
        return "xDBC";
    }

    public String getDatabaseProductVersion()
        throws SQLException
    {
        // Read from the connection on each call, so it returns whatever version string the
        // connection holds at that moment.
        return connection.getDBVersionNumber();
    }

    public int getDefaultTransactionIsolation()
        throws SQLException
    {
        // Matches supportsTransactionIsolationLevel, which accepts only this level.
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    public int getDriverMajorVersion()
    {
        return Driver.MAJOR_VERSION;
    }

    public int getDriverMinorVersion()
    {
        return Driver.MINOR_VERSION;
    }

    public String getDriverName()
        throws SQLException
    {
        return "Zendalix JDBC Driver";
    }

    public String getDriverVersion()
        throws SQLException
    {
        // The first int is joined to "." before the second int is added, so the result is text,
        // not a sum: major 3 and minor 1 give "3.1".
        return Driver.MAJOR_VERSION + "." + Driver.MINOR_VERSION;
    }

    public String getExtraNameCharacters()
        throws SQLException
    {
        return "";
    }

    public String getIdentifierQuoteString()
        throws SQLException
    {
        // A single double-quote character, escaped in the Java literal.
        return "\"";
    }

    public int getMaxBinaryLiteralLength()
        throws SQLException
    {
        // Zero is returned by every getMax* limit below. Under the JDBC convention, zero means no
        // limit or an unknown limit; getMaxNameLength, by contrast, returns 128.
        return 0;
    }

    public int getMaxCatalogNameLength()
        throws SQLException
    {
        return 0;
    }

    public int getMaxCharLiteralLength()
        throws SQLException
    {
        return 0;
    }

    public int getMaxColumnNameLength()
        throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInGroupBy()
        throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInIndex()
        throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInOrderBy()
        throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInSelect()
        throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInTable()
        throws SQLException
    {
        return 0;
    }

    public int getMaxConnections()
        throws SQLException
    {
        return 0;
    }

    public int getMaxCursorNameLength()
        throws SQLException
    {
        return 0;
    }

    public int getMaxIndexLength()
        throws SQLException
    {
        return 0;
    }

    public int getMaxProcedureNameLength()
        throws SQLException
    {
        return 0;
    }

    public int getMaxRowSize()
        throws SQLException
    {
        return 0;
    }

    public int getMaxSchemaNameLength()
        throws SQLException
    {
        return 0;
    }

    public int getMaxStatementLength()
        throws SQLException
    {
        return 0;
    }

    public int getMaxStatements()
        throws SQLException
    {
        return 0;
    }

    public int getMaxTableNameLength()
        throws SQLException
    {
        return 0;
    }

    public int getMaxTablesInSelect()
        throws SQLException
    {
        return 0;
    }

    public int getMaxUserNameLength()
        throws SQLException
    {
        return 0;
    }

    public String getNumericFunctions()
        throws SQLException
    {
        return "";
    }

    public String getProcedureTerm()
        throws SQLException
    {
        return "";
    }

    public String getSQLKeywords()
        throws SQLException
    {
        return "";
    }

    public String getSchemaTerm()
        throws SQLException
    {
        return "";
    }

    public String getSearchStringEscape()
        throws SQLException
    {
        // The Java literal "\\" is one backslash character. It is the escape callers are told to
        // put before % or _ in name patterns.
        return "\\";
    }

    public String getStringFunctions()
        throws SQLException
    {
        return "";
    }

    public String getSystemFunctions()
        throws SQLException
    {
        return "";
    }

    public String getTimeDateFunctions()
        throws SQLException
    {
        return "";
    }

    public String getURL()
        throws SQLException
    {
        // Delegated to the connection each time and not cached here.
        return connection.getURL();
    }

    public String getUserName()
        throws SQLException
    {
        return connection.getUserName();
    }

    public boolean insertsAreDetected(int type)
        throws SQLException
    {
        return false;
    }

    public boolean isCatalogAtStart()
        throws SQLException
    {
        return false;
    }

    public boolean isReadOnly()
        throws SQLException
    {
        // Read from the connection when called, not stored by this class.
        return connection.isReadOnly();
    }

    public boolean nullPlusNonNullIsNull()
        throws SQLException
    {
        return true;
    }

    public boolean nullsAreSortedAtEnd()
        throws SQLException
    {
        // All four null-sorting answers are false, so callers are given no ordering for nulls.
        return false;
    }

    public boolean nullsAreSortedAtStart()
        throws SQLException
    {
        return false;
    }

    public boolean nullsAreSortedHigh()
        throws SQLException
    {
        return false;
    }

    public boolean nullsAreSortedLow()
        throws SQLException
    {
        return false;
    }

    public boolean othersDeletesAreVisible(int type)
        throws SQLException
    {
        // Every visibility and detection method here ignores its type argument and returns false
        // for every result set type.
        return false;
    }

    public boolean othersInsertsAreVisible(int type)
        throws SQLException
    {
        return false;
    }

    public boolean othersUpdatesAreVisible(int type)
        throws SQLException
    {
        return false;
    }

    public boolean ownDeletesAreVisible(int type)
        throws SQLException
    {
        return false;
    }

    public boolean ownInsertsAreVisible(int type)
        throws SQLException
    {
        return false;
    }

    public boolean ownUpdatesAreVisible(int type)
        throws SQLException
    {
        return false;
    }

    public boolean storesLowerCaseIdentifiers()
        throws SQLException
    {
        return false;
    }

    public boolean storesLowerCaseQuotedIdentifiers()
        throws SQLException
    {
        return false;
    }

    public boolean storesMixedCaseIdentifiers()
        throws SQLException
    {
        return false;
    }

    public boolean storesMixedCaseQuotedIdentifiers()
        throws SQLException
    {
        return false;
    }

    /**
     * Unquoted identifiers are reported as stored in upper case; this is the only stores* method
     * that returns true.
     */
    public boolean storesUpperCaseIdentifiers()
        throws SQLException
    {
        return true;
    }

    public boolean storesUpperCaseQuotedIdentifiers()
        throws SQLException
    {
        return false;
    }

    public boolean supportsANSI92EntryLevelSQL()
        throws SQLException
    {
        return true;
    }

    public boolean supportsANSI92FullSQL()
        throws SQLException
    {
        return false;
    }

    public boolean supportsANSI92IntermediateSQL()
        throws SQLException
    {
        return false;
    }

    public boolean supportsAlterTableWithAddColumn()
        throws SQLException
    {
        return true;
    }

    public boolean supportsAlterTableWithDropColumn()
        throws SQLException
    {
        return false;
    }

    public boolean supportsBatchUpdates()
        throws SQLException
    {
        return true;
    }

    public boolean supportsCatalogsInDataManipulation()
        throws SQLException
    {
        // Every catalogs-in and schemas-in answer is false, matching the way the listener-backed
        // calls above ignore their catalog and schema arguments.
        return false;
    }

    public boolean supportsCatalogsInIndexDefinitions()
        throws SQLException
    {
        return false;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions()
        throws SQLException
    {
        return false;
    }

    public boolean supportsCatalogsInProcedureCalls()
        throws SQLException
    {
        return false;
    }

    public boolean supportsCatalogsInTableDefinitions()
        throws SQLException
    {
        return false;
    }

    public boolean supportsColumnAliasing()
        throws SQLException
    {
        return true;
    }

    public boolean supportsConvert()
        throws SQLException
    {
        return false;
    }

    public boolean supportsConvert(int fromType, int toType)
        throws SQLException
    {
        // Neither form reports any conversion; the type codes are not checked, so every pair
        // returns false.
        return false;
    }

    public boolean supportsCoreSQLGrammar()
        throws SQLException
    {
        return true;
    }

    public boolean supportsCorrelatedSubqueries()
        throws SQLException
    {
        return true;
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions()
        throws SQLException
    {
        return false;
    }

    public boolean supportsDataManipulationTransactionsOnly()
        throws SQLException
    {
        // Together with supportsDataDefinitionAndDataManipulationTransactions returning false,
        // this tells callers that only data manipulation statements belong in transactions.
        return true;
    }

    public boolean supportsDifferentTableCorrelationNames()
        throws SQLException
    {
        return false;
    }

    public boolean supportsExpressionsInOrderBy()
        throws SQLException
    {
        return true;
    }

    public boolean supportsExtendedSQLGrammar()
        throws SQLException
    {
        return false;
    }

    public boolean supportsFullOuterJoins()
        throws SQLException
    {
        return false;
    }

    public boolean supportsGroupBy()
        throws SQLException
    {
        return true;
    }

    public boolean supportsGroupByBeyondSelect()
        throws SQLException
    {
        return true;
    }

    public boolean supportsGroupByUnrelated()
        throws SQLException
    {
        return true;
    }

    public boolean supportsIntegrityEnhancementFacility()
        throws SQLException
    {
        return false;
    }

    public boolean supportsLikeEscapeClause()
        throws SQLException
    {
        return true;
    }

    public boolean supportsLimitedOuterJoins()
        throws SQLException
    {
        // Limited outer joins are reported as supported, while supportsFullOuterJoins returns
        // false.
        return true;
    }

    public boolean supportsMinimumSQLGrammar()
        throws SQLException
    {
        return true;
    }

    public boolean supportsMixedCaseIdentifiers()
        throws SQLException
    {
        return false;
    }

    public boolean supportsMixedCaseQuotedIdentifiers()
        throws SQLException
    {
        return true;
    }

    public boolean supportsMultipleResultSets()
        throws SQLException
    {
        return false;
    }

    public boolean supportsMultipleTransactions()
        throws SQLException
    {
        return true;
    }

    public boolean supportsNonNullableColumns()
        throws SQLException
    {
        return true;
    }

    public boolean supportsOpenCursorsAcrossCommit()
        throws SQLException
    {
        return false;
    }

    public boolean supportsOpenCursorsAcrossRollback()
        throws SQLException
    {
        return false;
    }

    public boolean supportsOpenStatementsAcrossCommit()
        throws SQLException
    {
        // Statements stay open across commit and rollback, although by the two answers above their
        // cursors do not.
        return true;
    }

    public boolean supportsOpenStatementsAcrossRollback()
        throws SQLException
    {
        return true;
    }

    public boolean supportsOrderByUnrelated()
        throws SQLException
    {
        return true;
    }

    public boolean supportsOuterJoins()
        throws SQLException
    {
        return true;
    }

    public boolean supportsPositionedDelete()
        throws SQLException
    {
        return false;
    }

    public boolean supportsPositionedUpdate()
        throws SQLException
    {
        return false;
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency)
        throws SQLException
    {
        // True only when both checks pass. (TYPE_FORWARD_ONLY, CONCUR_READ_ONLY) is true,
        // (TYPE_SCROLL_SENSITIVE, CONCUR_READ_ONLY) is false, and any CONCUR_UPDATABLE request is
        // false.
        return concurrency == ResultSet.CONCUR_READ_ONLY && supportsResultSetType(type);
    }

    public boolean supportsResultSetType(int type)
        throws SQLException
    {
        // Only TYPE_SCROLL_SENSITIVE is refused. Every other code is accepted, including codes
        // that are not JDBC result set types.
        return type != ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    public boolean supportsSchemasInDataManipulation()
        throws SQLException
    {
        return false;
    }

    public boolean supportsSchemasInIndexDefinitions()
        throws SQLException
    {
        return false;
    }

    public boolean supportsSchemasInPrivilegeDefinitions()
        throws SQLException
    {
        return false;
    }

    public boolean supportsSchemasInProcedureCalls()
        throws SQLException
    {
        return false;
    }

    public boolean supportsSchemasInTableDefinitions()
        throws SQLException
    {
        return false;
    }

    public boolean supportsSelectForUpdate()
        throws SQLException
    {
        return false;
    }

    public boolean supportsStoredProcedures()
        throws SQLException
    {
        // No stored procedures, consistent with getProcedures and getProcedureColumns returning no
        // rows and allProceduresAreCallable returning false.
        return false;
    }

    public boolean supportsSubqueriesInComparisons()
        throws SQLException
    {
        return true;
    }

    public boolean supportsSubqueriesInExists()
        throws SQLException
    {
        return true;
    }

    public boolean supportsSubqueriesInIns()
        throws SQLException
    {
        return true;
    }

    public boolean supportsSubqueriesInQuantifieds()
        throws SQLException
    {
        return false;
    }

    public boolean supportsTableCorrelationNames()
        throws SQLException
    {
        return true;
    }

    public boolean supportsTransactionIsolationLevel(int level)
        throws SQLException
    {
        // Only READ_COMMITTED is accepted; any other level code, including unknown ones, returns
        // false.
        return level == Connection.TRANSACTION_READ_COMMITTED;
    }

    public boolean supportsTransactions()
        throws SQLException
    {
        return true;
    }

    public boolean supportsUnion()
        throws SQLException
    {
        return true;
    }

    public boolean supportsUnionAll()
        throws SQLException
    {
        return true;
    }

    public boolean updatesAreDetected(int type)
        throws SQLException
    {
        return false;
    }

    public boolean usesLocalFilePerTable()
        throws SQLException
    {
        return false;
    }

    public boolean usesLocalFiles()
        throws SQLException
    {
        // The only file-related answer that is true; usesLocalFilePerTable stays false.
        return true;
    }
}
