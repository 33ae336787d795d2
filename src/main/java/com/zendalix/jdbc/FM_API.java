package com.zendalix.jdbc;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.Vector;

/**
 * This class makes the calls directly to the FMS JDBC driver server.
 * It also retrieves the replies from the server and updates the
 * appropriate BaseResultSet, Field and FMStatement objects.
 */

public class FM_API
{
  // Public fields
  public static final short ROW_BUFFER_SIZE = 5000;

  // Private fields

  private String   m_sqlFrags[] = null;
  private Object   m_binds[]    = null;
  private String   m_bindTypes[]    = null;

  private BaseStatement  statement  = null;
  /**
   * rs is either handed in by the caller, which makes this call refill an existing result set, or
   * left null and then built by getColumnDefinitions; getAllResults and next call rs.reInit with
   * no null check, so rs must be set before they run.
   */
  private BaseResultSet  rs  = null;
  private BaseConnection connection  = null;
  private FMStream       fmStream = null;

  private short          protocolVersion = 0;
  private Field          fields[]    = null;
  private Vector         tuples      = new Vector( );
  private boolean        binaryCursor = false;
  private String         status   = null;
  private int            update_count  = 0;
  private long           insertOID = 0;
  private long           maxRows = 0;
  private long	         protocolFetchSize = ROW_BUFFER_SIZE;
  private int            columnCount = 0;
  private int            commandID = -1;

  /**
   * This is never set or read in the code of this class.
   */
  boolean                forwardOnly = false;

  // Public static methods

  /*
   * Call this method when you want to retrieve the table names
   * from the database.
   */
  public static
  BaseResultSet getTables( String tableName, BaseStatement stmt ) throws SQLException
  {
    // Every static entry point builds a new FM_API per call, so the field state (tuples,
    // commandID, update_count) never carries over between requests; only the BaseStatement and
    // BaseResultSet outlive the call.
    FM_API fm_api = new FM_API( stmt.getFMConnection( ), stmt, null );

    return fm_api.getTables( tableName, fm_api.connection.getEncoding() );
  }

  /*
   * Call this when you want to retrieve the primary key names
   * for a specified table from the database.
   */
  public static
  BaseResultSet getPrimaryKeys( String tableName, BaseStatement stmt ) throws SQLException
  {
    FM_API fm_api = new FM_API( stmt.getFMConnection( ), stmt, null );

    return fm_api.getPrimaryKeys( tableName, fm_api.connection.getEncoding() );
  }

  /*
   * Call this when you want to retrieve the columns that are part of
   * the index for a specified table.
   */
  public static
  BaseResultSet getIndexInfo( String tableName, BaseStatement stmt ) throws SQLException
  {
    FM_API fm_api = new FM_API( stmt.getFMConnection( ), stmt, null );

    return fm_api.getIndexInfo( tableName, fm_api.connection.getEncoding() );
  }

  /*
   * Call this when you want to retrieve column information
   * for the specified table, optionally restricted by columnName.
   */
  public static
  BaseResultSet getColumns( String tableName, String columnName, BaseStatement stmt ) throws SQLException
  {
    FM_API fm_api = new FM_API( stmt.getFMConnection( ), stmt, null );

    return fm_api.getColumns( tableName, columnName, fm_api.connection.getEncoding() );
  }

  /*
   * This method retrieves the column privileges for the tableName
   * specified, optionally restricted by columnName.
   */
  public static
  BaseResultSet getColumnPrivileges( String tableName, String columnName, BaseStatement stmt ) throws SQLException
  {
    FM_API fm_api = new FM_API( stmt.getFMConnection( ), stmt, null );

    return fm_api.getColumnPrivileges( tableName, columnName, fm_api.connection.getEncoding() );
  }


  /*
   * This method _combines_ the original sqlFrags and binds
   * strings and returns the results.
   */
  public static
  BaseResultSet execDirect( String sqlFrags[], Object binds[], String[] bindTypes, BaseStatement stmt ) throws SQLException
  {
    // Called with a null result set, so getColumnDefinitions creates it from the column
    // descriptions before getAllResults fills it.
    FM_API fm_api = new FM_API( stmt.getFMConnection( ), stmt, null );

    fm_api.m_sqlFrags = sqlFrags;
    fm_api.m_binds    = binds;
    fm_api.m_bindTypes = bindTypes;

    return  fm_api.execDirect( );
  }

  /*
   * This method prepares the combination of sqlFrags and
   * binds for execution on the server. It returns the command ID
   * of the prepared statement, which can be used later to execute
   * the statement.
   */
  public static
  int prepare( String sqlFrags[], Object binds[], BaseStatement stmt ) throws SQLException
  {
    FM_API fm_api = new FM_API( stmt.getFMConnection( ), stmt, null );

    fm_api.m_sqlFrags = sqlFrags;
    fm_api.m_binds    = binds;

    return  fm_api.prepare( );
  }

  /*
   * This method prepares the combination of sqlFrags and
   * binds for execution on the server. It returns the
   * statement as a BaseResultSet.
   */

  public static
  BaseResultSet prepareRS( String sqlFrags[], Object binds[], BaseStatement stmt ) throws SQLException
    {
     FM_API fm_api = new FM_API( stmt.getFMConnection( ), stmt, null );

    fm_api.m_sqlFrags = sqlFrags;
    fm_api.m_binds    = binds;

    return  fm_api.prepareRS( );
  }

  /*
   * Given a prepared statement command ID, execute that statement
   * on the server. Set the binds of the statement based on the binds
   * array. Return the result as a BaseResultSet.
   */
  public static
  BaseResultSet execute( int commandID, Object binds[], String[] bindTypes, BaseStatement stmt ) throws SQLException
  {
    FM_API fm_api = new FM_API( stmt.getFMConnection( ), stmt, null );

    fm_api.m_binds      = binds;
    fm_api.m_bindTypes  = bindTypes;

    return  fm_api.execute( commandID );
  }

  /*
   * Given a prepared statement command ID, execute that statement
   * on the server. Set the binds of the statement based on the binds
   * array. The results are stored in the existing BaseResultSet.
   */
  public static
  void execute( int commandID, Object binds[], String[] bindTypes, BaseResultSet rs ) throws SQLException
  {
    // Passing the existing rs makes getColumnDefinitions skip creating a result set; the
    // constructor also takes columnCount from it when reallyResultSet() is true.
    FM_API fm_api = new FM_API( rs.getFMStatement( ).getFMConnection( ), rs.getFMStatement( ), rs );

    fm_api.m_binds      = binds;
    fm_api.m_bindTypes  = bindTypes;

    fm_api.execute( commandID );
  }

  /*
   * This method _combines_ the original sqlFrags with the binds
   * strings and submits the results to the server for execution.
   * The results are stored in the existing BaseResultSet.
   */
  public static
  void execDirect( String sqlFrags[], Object binds[], BaseResultSet rs ) throws SQLException
  {
    // This overload sets no bind types, so m_bindTypes stays null; execDirect() reads
    // m_bindTypes[idx] for each bind, so it only succeeds when binds is empty.
    FM_API fm_api = new FM_API( rs.getFMStatement( ).getFMConnection( ), rs.getFMStatement( ), rs );

    fm_api.m_sqlFrags = sqlFrags;
    fm_api.m_binds    = binds;

    fm_api.execDirect( );
  }

  /*
   * Fetch the next set of rows for the command ID held
   * by the given BaseResultSet.
   */
  public static
  void next( BaseResultSet rs ) throws SQLException
  {
    FM_API fm_api = new FM_API( rs.getFMStatement( ).getFMConnection( ), rs.getFMStatement( ), rs );

    // next() does not read column definitions, so the command ID has to come from the result set;
    // the row request is sent for this ID.
    fm_api.commandID  = rs.getCommandID( );

    fm_api.next( );
  }

  /*
   * This method is used to terminate a prepared statement
   */
  public static
  void endStatement( int commandID, BaseStatement stmt ) throws SQLException
  {
    FM_API fm_api = new FM_API( stmt.getFMConnection( ), stmt, null );

    fm_api.endStmt( commandID );
  }

  /*
   * This method is used to close a cursor in the server.
   * The closeFlag is sent to the server as 1 when true, 0 otherwise.
   */
  public static
  void closeCursor( int cursorID, boolean closeFlag, BaseStatement stmt ) throws SQLException
  {
    FM_API fm_api = new FM_API( stmt.getFMConnection( ), stmt, null );

    fm_api.closeServerCursor( cursorID, closeFlag );
  }

  // Private constructor

  private
  FM_API( BaseConnection connection, BaseStatement stmt, BaseResultSet rs )
  {
    this.connection = connection;
    this.statement  = stmt;
    this.rs         = rs;

    // Row limits. With fetch size 100 and max rows 0, protocolFetchSize becomes 100 and maxRows
    // stays at 0, so every row arrives, 100 at a time. With fetch size 100 and max rows 50, both
    // become 50. With fetch size 0 or 8000 and max rows 0, protocolFetchSize stays at 5000 and
    // maxRows stays at 0, which means no limit.
    protocolFetchSize = ROW_BUFFER_SIZE;

    maxRows = 0;

    if( this.statement != null )
    {
    int fetchSize = this.statement.getFetchSize( );

    try
    {
      // A failure to read max rows is ignored, and maxRows stays at 0, which means no limit.
      maxRows = this.statement.getMaxRows( );
    }
    catch( SQLException se )
    {
    }

    // If the FetchSize is a valid value and it is
    // less than ROW_BUFFER_SIZE, use it; otherwise, use ROW_BUFFER_SIZE

    if( (fetchSize > 0) && (fetchSize < ROW_BUFFER_SIZE) )
    {
      protocolFetchSize = fetchSize;
    }

    // With max rows set both values end up equal. For example, fetch size 200 with max rows 1000
    // caps maxRows at 200, so one call never keeps more than one fetch worth of rows.
    if( maxRows > 0 )  // Check if maxRows is set to a valid value
    {
      // If the protocolFetchSize is greater than maxRows, make the
      // protocolFetchSize the same as the maxRows; otherwise, make
      // the maxRows the same as the protocolFetchSize.
      // In effect, having maxRows set to a non-zero value will override
      // the fetchSize if the fetchSize is greater than the maxRows

      if( protocolFetchSize > maxRows )
        protocolFetchSize = maxRows;
      else
        maxRows = protocolFetchSize;
    }
    }

    fmStream = this.connection.getFMStream( );

    protocolVersion = this.connection.getProtocolVersion( );

    // Only a real result set supplies a column count. next() and getAllResults request rows only
    // when this is above zero, so a non-query result set (count 0) is reInit'ed with update_count
    // and no rows.
    if( (this.rs != null) && this.rs.reallyResultSet( ) )
      columnCount = this.rs.getColumnCount( );
    else
      columnCount = 0;
  }

  /*
   * Internal execDirect that runs the statement on the server.
   * This entry point is for 1-time execution (no command ID
   * kept by the local statement object).
   */

  private
  BaseResultSet execDirect( ) throws SQLException
  {
    int i = 0;

    FMQueryRequest qReq;
    String queryStr;

    if( (fmStream == null) )
      throw new FMSQLException( "Connection is closed. Execute operation is not permitted.", "08003", 27022 );

    connection.getEncoding( );

    queryStr = "";

    // The SQL is rebuilt as frag0 ? frag1 ? ... with one "?" after each of the first
    // m_binds.length fragments. For example, frags {"a=", " and b=", ""} with 2 binds give "a=?
    // and b=?". If there are more binds than fragments, no "?" is added and the fragments are only
    // concatenated.
    if( m_binds.length <= m_sqlFrags.length )
    {
      for( i = 0; i < m_binds.length; i++ )
      {
        queryStr += m_sqlFrags[ i ];
        queryStr += "?";
      }
    }

    for( ; i < m_sqlFrags.length; i++ )
    {
      queryStr += m_sqlFrags[ i ];
    }

    qReq = new FMQueryRequest( queryStr, 0, m_binds.length );

    // Type 6 is sent as a byte array, type 8 as a stream of type 6
    for ( int idx=0; idx<m_binds.length; idx++)
    {
		// m_bindTypes must be the same length as m_binds, and every bind must be non-null:
		// toString() is called on each one except type 8.
		int fmType = connection.getFMTypeFromName(m_bindTypes[idx]);
		int fmNull = 0;
		// Any non-stream value whose text is "null", ignoring case, is sent with the null flag
		// set. That includes the literal string "NULL".
		if (fmType != Field.kDTStream)
			fmNull = (m_binds[idx].toString().equalsIgnoreCase("null"))?1:0;

		// For type 6 the bind must be a byte[], and for type 8 an InputStream, or the cast throws
		// ClassCastException. Type 8 is sent on the wire as type 6.
		if ( fmType == Field.kDTBinary ) {
			qReq.setParameterValue(idx, (short) fmType, (short) fmNull,((byte[]) m_binds[idx]).length,(byte[]) m_binds[idx]);
		} else if ( fmType == Field.kDTStream ) {
			qReq.setParameterValue(idx,(short) Field.kDTBinary,(InputStream) m_binds[idx]);
		} else qReq.setParameterValue(idx, (short) fmType, (short) fmNull, m_binds[idx].toString().length(), m_binds[idx].toString());
    }

    // Every request and its whole reply are read while holding the stream's lock, so other callers
    // on the same connection cannot interleave their messages.
    synchronized (this.fmStream) {

      qReq.send(fmStream);

      // The column description step must run first, because it sets columnCount, commandID and rs,
      // which getAllResults depends on.
      getColumnDefinitions( );
      rs = getAllResults( );
    }

    return rs;
  }

  /*
   * This method prepares the statement on the server.
   * It returns the BaseResultSet of the statement.
   */
  private
  BaseResultSet prepareRS( ) throws SQLException
  {
    prepare( );

    return    rs;
  }

  /*
   * Internal prepare of the combined sqlFrags and binds array
   */

  private
  int prepare( ) throws SQLException
  {
    int i = 0;

    FMPrepareRequest pReq;
    String queryStr;

    if( (fmStream == null) )
      throw new FMSQLException( "Connection is closed. Execute operation is not permitted.", "08003", 27023 );

    connection.getEncoding( );
    // Starts at -1, so a reply path that never sets an ID returns -1.
    commandID = -1;

    queryStr = "";

    if( m_binds.length <= m_sqlFrags.length )
    {
      for( i = 0; i < m_binds.length; i++ )
      {
        queryStr += m_sqlFrags[ i ];
        queryStr += "?";
      }
    }

    for( ; i < m_sqlFrags.length; i++ )
    {
      queryStr += m_sqlFrags[ i ];
    }

    pReq = new FMPrepareRequest( queryStr );

    synchronized (fmStream) {

      pReq.send(fmStream);

      try
      {
        // Protocol 9 answers a prepare with a single success or error block. Other versions send
        // the column count and descriptions, which getColumnDefinitions reads.
        if( protocolVersion == MessageBlock.FILEMAKER_PROTOCOL_VERSION_11 ) {
          Object respObj;
          int errorCode;
          commandID = -1;

          MessageBlockBytes msg = MessageBlock.getBlock(fmStream);
          byte []buf = msg.blockBytes;
          int responseType = msg.commandType;

          switch( responseType )
          {
            case FMSuccessResponse.CMD_FM_SUCCESS_RESPONSE:   // success response

              respObj = new FMSuccessResponse(protocolVersion, buf);
              commandID = ((FMSuccessResponse) respObj).getCommandID( );

              // Data for a prepared statement - the Affected Row Count as the update_count
              update_count = (int) ((FMSuccessResponse) respObj).getAffectedRowCount( );

              statement.setCommandID( commandID );

              break;

            case FMErrorResponse.CMD_FM_ERROR_RESPONSE:   // error response

              respObj = new FMErrorResponse(buf);
              errorCode = ((FMErrorResponse) respObj).getErrorCode( );
              String errMsg = ((FMErrorResponse) respObj).getErrorMessage( );

              throw new FMSQLException( errMsg, "HY000", errorCode );

            default:
              throw new FMSQLException( "Unexpected listener response type (1) " + responseType, "08S01", 27025 );
          }

        } else
          getColumnDefinitions( );
      }
      catch( Exception e )
      {
        // Every failure, including the server's own error reply, is rewrapped with SQLState 08007.
        // The server's code survives only in the message.
        throw new FMSQLException( e.getMessage( ), "08007", 27026 );
      }
    }
    return commandID;
  }

  /*
   * Using an existing command ID, execute a prepped "query" on the server.
   * This command re-runs an existing prepared statement by
   * passing it values in the binds array. It returns the results
   * from the server in the rs.
   */
  private
  BaseResultSet execute( int commandID ) throws SQLException
  {
    int errorCode = 0;

    FMExecuteRequest eReq;

    if( (fmStream == null) )
      throw new FMSQLException( "Connection is closed. Execute operation is not permitted.", "08003", 27027 );

    this.commandID = commandID;

    connection.getEncoding( );

    eReq = new FMExecuteRequest( this.commandID, 0, m_binds.length );

    // Type 6 is sent as a byte array, type 8 as a stream of type 6
    for ( int idx=0; idx<m_binds.length; idx++)
    {
		int fmType = connection.getFMTypeFromName(m_bindTypes[idx]);
		int fmNull = 0;
		if (fmType != Field.kDTStream)
			fmNull = (m_binds[idx].toString().equalsIgnoreCase("null"))?1:0;

		if ( fmType == Field.kDTBinary ) {
			eReq.setParameterValue(idx, (short) fmType, (short) fmNull,((byte[]) m_binds[idx]).length,(byte[]) m_binds[idx]);
		} else if ( fmType == Field.kDTStream ) {
			eReq.setParameterValue(idx,(short) Field.kDTBinary,(InputStream) m_binds[idx]);
		} else eReq.setParameterValue(idx, (short) fmType, (short) fmNull, m_binds[idx].toString().length(), m_binds[idx].toString());
    }

    synchronized (this.fmStream) {

      eReq.send(fmStream);

      Object respObj = null;

      byte []buf;
      int responseType;

      // On protocol 9 an execute is answered with column definitions. Other versions first send a
      // success or error block, then the rows go straight to getAllResults with whatever
      // columnCount the constructor set.
      if( protocolVersion == MessageBlock.FILEMAKER_PROTOCOL_VERSION_11 )
      {
        getColumnDefinitions( );
      }
      else
      {
        MessageBlockBytes msg = MessageBlock.getBlock(fmStream);
        buf = msg.blockBytes;
        responseType = msg.commandType;

        switch( responseType )
        {
          case FMSuccessResponse.CMD_FM_SUCCESS_RESPONSE:   // success response

            respObj = new FMSuccessResponse(protocolVersion, buf);

            // Data for an executed prepared query statement - the Affected Row Count as the update_count
            update_count = (int) ((FMSuccessResponse) respObj).getAffectedRowCount( );
            if( protocolVersion >= MessageBlock.FILEMAKER_PROTOCOL_VERSION_12 )
              this.statement.setLastRowID( ((FMSuccessResponse) respObj).getLastRowID( ) );
            break;

          case FMErrorResponse.CMD_FM_ERROR_RESPONSE:   // error response

            respObj = new FMErrorResponse(buf);
            errorCode = ((FMErrorResponse) respObj).getErrorCode( );
            String errMsg = ((FMErrorResponse) respObj).getErrorMessage( );

            throw new FMSQLException( errMsg, "HY000", errorCode );

          default:

            throw new FMSQLException( "Unexpected listener response type (1) " + responseType, "08S01", 27029 );
        }
      }

      rs = getAllResults( );
    }

    return rs;
  }

  /*
   * Read the column count (or success) response and then
   * the description of each column after the "query"
   */
  private
  void getColumnDefinitions( ) throws SQLException
  {
    int errorCode = 0;

    if( (fmStream == null) )
      throw new FMSQLException( "Connection is closed. Fetch operation is not permitted.", "08003", 27030 );

    try
    {
    // These are reset so a success reply leaves columnCount at 0, which makes getAllResults treat
    // it as an update, and update_count at -1 until the server reports a count.
    columnCount = 0;
    commandID = -1;
    update_count = -1;

    MessageBlockBytes msg = MessageBlock.getBlock(fmStream);
    byte []buf = msg.blockBytes;
    int responseType = msg.commandType;

    switch( responseType )
    {
      // Response 85 announces columnCount column descriptions (68), which must follow in order. A
      // count of 0 reads none.
      case FMColumnCountResponse.CMD_FM_COLUMN_COUNT_RESPONSE:        // If the response is the column count response, calculate how
        // many columns worth of info will follow

        FMColumnCountResponse ccR;

        ccR = new FMColumnCountResponse(buf);

        commandID = ccR.getCommandID( );
        columnCount = ccR.getColumnCount( );

        this.statement.setCommandID( commandID );

        fields = new Field[ columnCount ];

        break;

      case FMSuccessResponse.CMD_FM_SUCCESS_RESPONSE:   // success response

        FMSuccessResponse respObj = new FMSuccessResponse(protocolVersion, buf);
        commandID = respObj.getCommandID( );
        update_count = (int) respObj.getAffectedRowCount( );   // Data for a executed prepared statement - the Affected Row Count as the update_count

        // The last row ID is only present in the success reply from protocol 11 onward.
        if( protocolVersion >= MessageBlock.FILEMAKER_PROTOCOL_VERSION_12 )
        {
          this.statement.setLastRowID( respObj.getLastRowID( ) );         // Get the value for the auto-counter field
        }

        break;

      case FMErrorResponse.CMD_FM_ERROR_RESPONSE:   // error response

        FMErrorResponse errObj = new FMErrorResponse(buf);
        errorCode = errObj.getErrorCode( );
        String errMsg = errObj.getErrorMessage( );

        throw new FMSQLException( errMsg, "HY000", errorCode );

      default:

        throw new FMSQLException( "Unexpected listener response type (1) " + responseType, "08S01", 27032 );
    }

    for ( int i = 0; i < columnCount; i++ )
    {
        MessageBlockBytes msg2 = MessageBlock.getBlock(fmStream);
        buf = msg2.blockBytes;
        responseType = msg2.commandType;

        if( responseType != FMColumnDescriptionResponse.CMD_FM_COLUMN_DESCRIPTION_RESPONSE )   // column description response
        {
          throw new FMSQLException("Unexpected listener response type (2) " + responseType, "08S01", 27033);
        }

        FMColumnDescriptionResponse cdR;

        cdR = new FMColumnDescriptionResponse(buf);

        commandID = cdR.getCommandID( ); // This should match the above command ID
        String databaseName = cdR.getDatabaseName( ); // Not currently used
        String tableName = cdR.getTableName( ); // Not currently used
        String columnName = cdR.getColumnName( );
        String originalColumnName = cdR.getOriginalColumnName( ); // Not currently used
        short columnType = cdR.getColumnType( );
        int flags = cdR.getFlags( );
        long fieldSize = cdR.getFieldSize( );

        int decimalDigits = cdR.getDecimalDigits( );          // Not currently used
        // The server's column type is mapped to a JDBC SQL type before the Field is built.
        int sqlType = connection.getSQLType( columnType );

        fields[ i ] = new Field( connection, columnName, sqlType, fieldSize, flags );
      }

      // A result set is only created when the caller did not supply one. A supplied result set
      // keeps its existing fields.
      if ( rs == null )
          rs = statement.createResultSet( commandID, fields, null, status, update_count, 0, binaryCursor );

    }
      catch( Exception e )
      {
      throw new FMSQLException( e.getMessage( ), "08007", 27034 );
    }
  }

  /*
   * Get the data returned from executing the "query" or "update"
   * sqlFrag string and the bind parameters.
   */

  private
  BaseResultSet getAllResults( ) throws SQLException
  {
    int errorCode = 0;
    long tuple_count = 0;

    if( (fmStream == null) )
      throw new FMSQLException( "Connection is closed. Fetch operation is not permitted.", "08003", 27035 );

    try
    {
    if( columnCount > 0 ) {
        boolean lastBlock = false;
        boolean secondSuccess = false;

        // Request the next rowBuffer of data rows
        FMNextRowsRequest nR = new FMNextRowsRequest(commandID, FMNextRowsRequest.kFetchNext, 0, protocolFetchSize);
        nR.send(fmStream);

        do
        {
          MessageBlockBytes msg = MessageBlock.getBlock(fmStream);
          byte []buf = msg.blockBytes;
          int responseType = msg.commandType;
          int blockSequence = msg.sequenceNumber;
          boolean blockComplete = msg.endOfMessage;

          switch (responseType) {
            // A row response can span several blocks. Blocks after the first, those with a nonzero
            // sequence number, are appended until endOfMessage, and only then is the row decoded.
            case FMRowResponse.CMD_FM_ROW_RESPONSE:   // row response

              secondSuccess = false;

              FMRowResponse rR = new FMRowResponse(buf);

              while (true) { // Read all of the next blocks

                if (blockSequence != 0)
                  rR.append(blockSequence, buf);

                if (!blockComplete) {
                  MessageBlockBytes msgNext = MessageBlock.getBlock(fmStream);
                  buf = msgNext.blockBytes;
                  responseType = msgNext.commandType;
                  blockSequence = msgNext.sequenceNumber;
                  blockComplete = msgNext.endOfMessage;
                } else {
                  break;
                }
              }

              commandID = rR.getCommandID();
              int columnCountSet = rR.getColumnCount(); // This should be equal to the initial columnCount
              Vector columns = rR.getColumns(); // Array of column elements read

              FMColumnValue tuple[] = new FMColumnValue[ columnCountSet ];
              for (int i = 0; i < columnCountSet; i++) {
                  FMColumnValue column = (FMColumnValue) columns.elementAt(i); // Retrieve the column element

                  tuple[i] = column;

              } // end for

              // Rows beyond maxRows are read but not kept
              if (maxRows > 0 && tuple_count >= maxRows)
                  break;

              tuples.addElement( tuple );   // Just keep adding rows to the vector

              tuple_count++;
              break; // END of Case Rows read

              // Two success responses in a row, with no row in between, end the fetch. A single
              // success after rows closes one batch and causes the next batch to be requested
              // below.
              case FMSuccessResponse.CMD_FM_SUCCESS_RESPONSE:   // success response
              if (secondSuccess)
                  lastBlock = true;
              secondSuccess = true;
              FMSuccessResponse sR = new FMSuccessResponse(protocolVersion, buf);
              update_count = (int) sR.getAffectedRowCount( ); // Only matters after the last complete tuple transmitted
              break;

              case FMErrorResponse.CMD_FM_ERROR_RESPONSE:   // error response
              FMErrorResponse errObj = new FMErrorResponse(buf);
              errorCode = errObj.getErrorCode();
              String errMsg = errObj.getErrorMessage();

              throw new FMSQLException(errMsg, "HY000", errorCode);

              default:

              throw new FMSQLException("Unexpected listener response type (3) " + responseType, "08S01", 27037);
          } // end switch

          if( !lastBlock && secondSuccess ) // A single success ends a row set; ask for the next one
          {
             // Request the next rowBuffer of data rows
             FMNextRowsRequest nR1 = new FMNextRowsRequest(commandID, FMNextRowsRequest.kFetchNext, 0, protocolFetchSize);
             nR1.send(fmStream);
          }

        } while( !lastBlock );

        // With a query, update_count is passed as -1.
        rs.reInit( tuples, status, -1, insertOID, binaryCursor );
      } else {    // columnCount not > 0
      rs.reInit( tuples, status, update_count, insertOID, binaryCursor );
      } // end if columnCount != 0

    } catch( Exception e ) {
      throw new FMSQLException( e.getMessage( ), "08007", 27038 );
    } // end catch

    return rs;
  } // END getAllResults

  /*
   * The method for processing BaseResultSet.next( ) calls
   */

  private
  BaseResultSet next( ) throws SQLException
  {
    int errorCode = 0;
    long tuple_count = 0;

    if( (fmStream == null) )
      throw new FMSQLException( "Connection is closed. Fetch operation is not permitted.", "08003", 27039 );

    // The row request and its replies are read while holding the stream's lock, as the other
    // requests are, so other callers on the same connection cannot interleave their messages.
    synchronized (this.fmStream) {
    try
    {
    if( columnCount > 0 ) {
      boolean lastBlock = false;
      boolean secondSuccess = false;

      // Request the next rowBuffer of data rows
      FMNextRowsRequest nR = new FMNextRowsRequest(commandID, FMNextRowsRequest.kFetchNext, 0, protocolFetchSize);
      nR.send(fmStream);

      do
      {
          MessageBlockBytes msg = MessageBlock.getBlock(fmStream);
          byte []buf = msg.blockBytes;
          int responseType = msg.commandType;
          int blockSequence = msg.sequenceNumber;
          boolean blockComplete = msg.endOfMessage;

          switch (responseType) {
              case FMRowResponse.CMD_FM_ROW_RESPONSE:   // row response

              secondSuccess = false;

              FMRowResponse rR = new FMRowResponse(buf);

              while (true) { // Read all of the next blocks

                if (blockSequence != 0)
                  rR.append(blockSequence, buf);

              if (!blockComplete) {    // read all of the next blocks
              MessageBlockBytes msgNext = MessageBlock.getBlock(fmStream);
              buf = msgNext.blockBytes;
              responseType = msgNext.commandType;
              blockSequence = msgNext.sequenceNumber;
              blockComplete = msgNext.endOfMessage;
              } else {
              break;
              }
              }

              commandID = rR.getCommandID();
              int columnCountSet = rR.getColumnCount(); // This should be equal to the initial columnCount
              Vector columns = rR.getColumns(); // Array of column elements read

              FMColumnValue tuple[] = new FMColumnValue[ columnCountSet ];
              for (int i = 0; i < columnCountSet; i++) {
              FMColumnValue column = (FMColumnValue) columns.elementAt(i); // Retrieve the column element

              tuple[i] = column;

              } // end for

              // Rows beyond maxRows are read but not kept
              if (maxRows > 0 && tuple_count >= maxRows)
                break;

              tuples.addElement( tuple );   // Just keep adding rows to the vector

              tuple_count++;
              break; // END of Case Rows read

          case FMSuccessResponse.CMD_FM_SUCCESS_RESPONSE:   // success response
              if (secondSuccess)
                  lastBlock = true;
              secondSuccess = true;
              FMSuccessResponse sR = new FMSuccessResponse(protocolVersion, buf);
              update_count = (int) sR.getAffectedRowCount( ); // Only matters after the last complete tuple transmitted
              break;

              case FMErrorResponse.CMD_FM_ERROR_RESPONSE:   // error response
              FMErrorResponse errObj = new FMErrorResponse(buf);
              errorCode = errObj.getErrorCode();
              String errMsg = errObj.getErrorMessage();

              throw new FMSQLException(errMsg, "HY000", errorCode);

              default:

              throw new FMSQLException("Unexpected listener response type (3) " + responseType, "08S01", 27041);
          } // end switch

          // Unlike getAllResults, a single success here ends the call, so each BaseResultSet.next
          // batch fetches at most one protocolFetchSize batch.
          if (!lastBlock && secondSuccess) {
              lastBlock = true;
          } // A success response ends this fetch; no further rows are requested

        } while( !lastBlock );

        rs.reInit( tuples, status, -1, insertOID, binaryCursor );
      } else {    // columnCount not > 0
      rs.reInit( tuples, status, update_count, insertOID, binaryCursor );
      } // end if columnCount != 0

    } catch( Exception e ) {
      throw new FMSQLException( e.getMessage( ), "08007", 27042 );
    } // end catch
    }

    return rs;

  } // END next

  /*
   * Get the table names of a database and place them in
   * the tuples array
   */
  private
  BaseResultSet getTables( String tableName, Encoding encoding ) throws SQLException
  {
    if( (fmStream == null) )
      throw new FMSQLException( "Connection is closed. getTables() is not permitted.", "08003", 27043 );

    synchronized (this.fmStream) {

      try
      {
      FMTablesRequest tReq = new FMTablesRequest(tableName);
      tReq.send(fmStream);
      getColumnDefinitions( );
      rs = getAllResults( );
      }
      catch( Exception e )
      {
      throw new FMSQLException( e.getMessage( ), "08007", 27044 );
    }
    }

    return rs;
  }

  /*
   * Get the primary key names in the database that
   * matches the tableName parameter and place them in
   * the tuples array
   */
  private
  BaseResultSet getPrimaryKeys( String tableName, Encoding encoding ) throws SQLException
  {
    if( (fmStream == null) )
      throw new FMSQLException( "Connection is closed. getPrimaryKeys() is not permitted.", "08003", 27045 );

    synchronized (this.fmStream) {

      try
      {
      FMPrimaryKeyRequest pReq = new FMPrimaryKeyRequest( tableName );

      pReq.send(fmStream);

      getColumnDefinitions( );

      rs = getAllResults( );
      }
      catch( Exception e )
      {
      throw new FMSQLException( e.getMessage( ), "08007", 27046 );
      }
    }

    return rs;
  }

  /*
   * Get the index information in the database that matches
   * the tableName and place the results into the
   * tuples array
   */
  private
  BaseResultSet getIndexInfo( String tableName, Encoding encoding ) throws SQLException
  {
    if( (fmStream == null) )
      throw new FMSQLException( "Connection is closed. getIndexInfo() is not permitted.", "08003", 27047 );

    synchronized (this.fmStream) {

      try
      {
      FMIndexRequest iReq = new FMIndexRequest(tableName);
      iReq.send(fmStream);

      getColumnDefinitions( );
      rs = getAllResults( );
      }
      catch( Exception e )
      {
      throw new FMSQLException( e.getMessage( ), "08007", 27048 );
      }
    }

    return rs;
  }

  /*
   * Get the column information from the database if it
   * matches the table name and column name given.
   */
  private
  BaseResultSet getColumns( String tableName, String columnName, Encoding encoding ) throws SQLException
  {
    if( (fmStream == null) )
      throw new FMSQLException( "Connection is closed. getColumns() is not permitted.", "08003", 27049 );

    synchronized (this.fmStream) {

      try
      {
      FMColumnsRequest cReq = new FMColumnsRequest( tableName, columnName );
      cReq.send(fmStream);
      getColumnDefinitions( );
      rs = getAllResults( );
      }
      catch( Exception e )
      {
      throw new FMSQLException( e.getMessage( ), "08007", 27050 );
      }
    }

    return rs;
  }

  /*
   * Get the column privileges for the tableName and
   * columnName parameters.
   */
  private
  BaseResultSet getColumnPrivileges( String tableName, String columnName, Encoding encoding ) throws SQLException
  {
    if( (fmStream == null) )
      throw new FMSQLException( "Connection is closed. getColumnPrivileges() is not permitted.", "08003", 27051 );

    synchronized (this.fmStream) {

      try
      {
      FMColumnPrivilegesRequest cReq = new FMColumnPrivilegesRequest( tableName, columnName );
      cReq.send(fmStream);

      getColumnDefinitions( );
      rs = getAllResults( );
      }
      catch( Exception e )
      {
      throw new FMSQLException( e.getMessage( ), "08007", 27052 );
      }
    }

    return rs;
  }

  /*
   * This method is used to terminate a prepared statement
   * on the server and read the server's reply.
   */
  private
  void endStmt( int commandID ) throws SQLException
  {
    int errorCode;

    if( (fmStream == null) )
      throw new FMSQLException( "Connection is closed. Execute operation is not permitted.", "08003", 27053 );

    FMEndStatementRequest eReq = new FMEndStatementRequest( commandID );

    synchronized (this.fmStream) {

    eReq.send(fmStream);

    // Read the server's reply

    try
    {
        MessageBlockBytes msg = MessageBlock.getBlock(fmStream);
        byte []buf = msg.blockBytes;
        int responseType = msg.commandType;

        Object respObj = null;

        switch( responseType )
        {
          case FMSuccessResponse.CMD_FM_SUCCESS_RESPONSE:   // success response

          respObj = new FMSuccessResponse(protocolVersion, buf);
          break;

          case FMErrorResponse.CMD_FM_ERROR_RESPONSE:   // error response

            respObj = new FMErrorResponse(buf);
            errorCode = ((FMErrorResponse) respObj).getErrorCode( );
            String errMsg = ((FMErrorResponse) respObj).getErrorMessage( );

            throw new FMSQLException( errMsg, "HY000", errorCode );

          default:

            // No other choices...

            throw new FMSQLException( "Unexpected listener response type (1) " + responseType, "08S01", 27055 );
        }
      }
      catch( Exception e )
      {
        throw new FMSQLException( e.getMessage( ), "08007", 27056 );
      }
    }
  }

  /*
   * This method is used to close a cursor on the server
   * and read the server's reply.
   */
  private
  void closeServerCursor( int commandID, boolean cursorClose ) throws SQLException
  {
    int errorCode;
    short closeType = 0;

    if( (fmStream == null) )
      throw new FMSQLException( "Connection is closed. Execute operation is not permitted.", "08003", 27057 );

    // The flag is sent as 1 for true and 0 for false.
    if( cursorClose )
      closeType = 1;

    FMCloseCursorRequest cReq = new FMCloseCursorRequest( commandID, closeType );

    synchronized (this.fmStream) {

    cReq.send(fmStream);

    // Read the server's reply

    try
    {
        MessageBlockBytes msg = MessageBlock.getBlock(fmStream);
        byte [] buf = msg.blockBytes;
        int responseType = msg.commandType;

        Object respObj = null;

        switch( responseType )
        {
          case FMSuccessResponse.CMD_FM_SUCCESS_RESPONSE:   // success response

          respObj = new FMSuccessResponse(protocolVersion,buf);
          break;

          case FMErrorResponse.CMD_FM_ERROR_RESPONSE:   // error response

            respObj = new FMErrorResponse(buf);
            errorCode = ((FMErrorResponse) respObj).getErrorCode( );
            String errMsg = ((FMErrorResponse) respObj).getErrorMessage( );

            throw new FMSQLException( errMsg, "HY000", errorCode );

          default:

            // No other choices...

            throw new FMSQLException( "Unexpected listener response type (1) " + responseType, "08S01", 27059 );
        }
      }
      catch( Exception e )
      {
        throw new FMSQLException( e.getMessage( ), "08007", 27060 );
      }
    }
  }

} // end of class
