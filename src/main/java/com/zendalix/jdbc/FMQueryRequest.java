package com.zendalix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

/**
 * This class encapsulates the Query Request
 */
public class FMQueryRequest extends ProtocolMessage {

    /**
     * This identifies the class that handles the Query Request
     * message
     */
    private static final short CMD_FM_QUERY_REQUEST = 0x71;

    // Count of data/parameter messages
    private int         parameterCount;
    // The SQL statement to be executed
    private String      sql;
    // The value of the largest data item contained in a moreRows
    // message
    private long        maxLength;


    /**
     * Constructor for creating an outgoing Query Request message
     * and adding the request parameters to be sent to the server.
     * The sql and maxLength are appended when the message is sent.
     *
     * @param   sql - The SQL statement to be executed.
     * @param   maxLength - The value of the largest data item contained
     *          in the moreRows message.
     * @param   parameterCount
     *        - count of data/parameter messages.
     */
    public FMQueryRequest(String sql, long maxLength,
        int parameterCount) {

        super(CMD_FM_QUERY_REQUEST);
        // Unlike the Execute request, the caller's count is written directly here and is never
        // updated as values are added.
        this.parameterCount = parameterCount;
        this.sql            = sql;
        this.maxLength      = maxLength;

        // Only the count is written now; the SQL and maxLength are added in send(), so they come
        // after all parameter values on the wire.
        addParameter16( parameterCount );
    }

    /**
     * Constructor for creating a Query Request
     * message from a received byte array
     *
     * @param               receivedBytes byte array containing data
     */
    public FMQueryRequest( byte[] receivedBytes ){
        super(receivedBytes);
    }


    // Used to add a parameter to a request to be sent to the server
    /**
     * Add a parameter to a request to be sent to the server
     *
     * @param parameterID
     * @param dataType
     * @param extendedDataType
     * @param valueLength
     * @param parameterValue
     * @return 0
     */
    short setParameterValue(int parameterID,
                            short dataType, short extendedDataType,
                            long valueLength, byte[] parameterValue) {
        // Each parameter is written as ID, type, extended type, length, then the value.
        addParameter16( parameterID );
        addParameter8( dataType );
        addParameter8( extendedDataType );
        addParameter64( valueLength );
        addParameter( parameterValue );
        return 0;
    }

    // Used to add a parameter to a request to be sent to the server
    /**
     * Add a parameter to a request to be sent to the server. The stream
     * is read in chunks of at most 1 MB, each added as its own parameter.
     *
     * @param parameterID
     * @param dataType
     * @param parameterValue
     * @return 0
     * @throws SQLException if the stream fails; nothing of it is then sent
     */
    short setParameterValue(int parameterID, short dataType,
                            InputStream parameterValue) throws SQLException {
        // The buffer is 1 MB; a stream of 2.5 MB becomes three parameters of 1 MB, 1 MB and 0.5
        // MB, all with the same ID.
        int chunkSize = 1024 * 1024;
        byte[] buffer = new byte[chunkSize];
        int bytesInBuffer = 0;
        try {
            while (true) {
                // Short reads fill the buffer further until it is full or the stream ends.
                int bytesRead = parameterValue.read( buffer, bytesInBuffer,
                                                     chunkSize - bytesInBuffer );
                if (bytesRead == -1) {
                    // Send the residue left in the buffer
                    if (bytesInBuffer > 0) {
                        addParameter16( parameterID );
                        addParameter8( dataType );
                        addParameter8( (short)0x00 );
                        addParameter64( bytesInBuffer );
                        // Only the filled part of the buffer is written, never stale bytes from
                        // the previous chunk.
                        addParameter( buffer, bytesInBuffer );
                    }
                    return 0;
                }
                bytesInBuffer += bytesRead;
                if (bytesInBuffer == chunkSize) {
                    addParameter16( parameterID );
                    addParameter8( dataType );
                    addParameter8( (short)0x00 );
                    addParameter64( bytesInBuffer );
                    addParameter( buffer );
                    bytesInBuffer = 0;
                }
            }
        } catch( IOException e ) {
            throw new FMSQLException( e.getMessage(), "HY000", 27024 );
        }
    }

    // Used to add a parameter to a request to be sent to the server
    /**
     * Add a parameter to a request to be sent to the server
     *
     * @param parameterID
     * @param dataType
     * @param extendedDataType
     * @param valueLength
     * @param parameterValue
     * @return 0
     */
    short setParameterValue(int parameterID,
                            short dataType, short extendedDataType,
                            long valueLength, String parameterValue) {
        addParameter16( parameterID );
        addParameter8( dataType );
        addParameter8( extendedDataType );
        try {
            // The length written is the UTF-8 byte count, not valueLength.
            addParameter64( parameterValue.getBytes("UTF-8").
                            length );
            addParameter( parameterValue.getBytes("UTF-8") );
        } catch( UnsupportedEncodingException e ) {}
        return 0;
    }

    /**
     * Extract the just received parameter count, SQL statement and
     * max length.
     *
     * @return true
     */
    @Override
    public boolean extract() {

        // Fields are read in the order send() lays them out: count, the parameters, SQL, then
        // maxLength.
        this.parameterCount = getParameter16();
        for (int i = 0; i < this.parameterCount; i++) {
            getParameter16();
            getParameter8();
            getParameter8();
            getParameter( new byte[(int)getParameter64()] );
        }
        this.sql            = getParameter();
        this.maxLength      = getParameter64();
        extracted = true;
        return true;
    }

    /**
     * returns the just received SQL statement
     *
     * @return the SQL statement from the just received message
     */
    public String getSql(){
        if(!extracted) {
            extract();
        }
        return sql;
    }

    /**
     * returns the just received Max Length
     *
     * @return the Max Length from the just received message
     */
    public long getMaxLength(){
        if(!extracted) {
            extract();
        }
        return maxLength;
    }

    /**
     * Send the Query request message appending the sql and maxLength
     * within the message.
     *
     * @return true if sent without exception, false otherwise.
     */
    @Override
    public boolean send(FMStream fmStream) {

        // Each call to send() adds these again, so a message must be sent only once.
        addParameter( sql );
        addParameter64( maxLength );

        return super.send(fmStream);
    }
}
