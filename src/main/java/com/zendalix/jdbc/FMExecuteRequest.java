package com.zendalix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

/**
 * This identifies the class that handles the Execute Parameter
 * Request message
 */
public class FMExecuteRequest extends ProtocolMessage {

    private static final short CMD_FM_EXECUTE_REQUEST = 0x65;

    // The command ID provided by the prepare response
    private int        commandID;
    private long       maxLength;
    private int        parameterCount;


    /**
     * Constructor to create an Execute request message. The parameter
     * count starts at 0 and is increased as parameters are added.
     *
     * @param commandID
     * @param maxLength
     * @param parameterCount unused
     */
    public FMExecuteRequest( int commandID, long maxLength,
        int parameterCount )
    {
        // Every outgoing message is built in one order: the command code goes to the superclass
        // first, and the parameters follow in the order the server reads them.
        super( CMD_FM_EXECUTE_REQUEST );
        // The count starts at 0 whatever the caller passes, so it only counts parameters that are
        // actually added.
        this.parameterCount = 0;

        this.commandID      = commandID;
        this.maxLength      = maxLength;

        addParameter16( this.commandID );
        // This writes 0 as a placeholder; send() later overwrites item 7 of the first block with
        // the real count.
        addParameter16( this.parameterCount );
    }

    /**
     * Constructor for creating an Execute Request
     * message from a received byte array
     *
     * @param               receivedBytes byte array containing data
     */
    public FMExecuteRequest( byte[] receivedBytes ) {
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
                            long valueLength, byte[] parameterValue ) {
        // Each parameter is written as ID, type, extended type, length, then the value; extract()
        // and the server depend on this order.
        addParameter16( parameterID );
        addParameter8( dataType );
        addParameter8( extendedDataType );
        addParameter64( valueLength );
        addParameter( parameterValue );
        // The count must go up once per written parameter, or the value patched in by send() will
        // not match the body.
        parameterCount++;
        return 0;
    }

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
        // The buffer is 1 MB (1,048,576 bytes), so a 2.5 MB stream becomes three parameters of 1
        // MB, 1 MB and 0.5 MB, all with the same ID.
        int chunkSize = 1024 * 1024;
        byte[] buffer = new byte[chunkSize];
        int bytesInBuffer = 0;
        try {
            while (true) {
                // read may return fewer bytes than asked, so reading continues into the same
                // buffer until it is full or the stream ends.
                int bytesRead = parameterValue.read( buffer, bytesInBuffer,
                                                     chunkSize - bytesInBuffer );
                if (bytesRead == -1) {
                    // Send the residue left in the buffer
                    if (bytesInBuffer > 0) {
                        addParameter16( parameterID );
                        addParameter8( dataType );
                        // Stream chunks always carry an extended type of 0.
                        addParameter8( (short)0x00 );
                        addParameter64( bytesInBuffer );
                        // Only the filled part of the buffer is written; writing the whole buffer
                        // would send stale bytes from an earlier chunk.
                        addParameter( buffer, bytesInBuffer );
                        parameterCount++;
                    }
                    return 0;
                }
                bytesInBuffer += bytesRead;
                // A full buffer is written right away and then reused from offset 0.
                if (bytesInBuffer == chunkSize) {
                    addParameter16( parameterID );
                    addParameter8( dataType );
                    addParameter8( (short)0x00 );
                    addParameter64( bytesInBuffer );
                    addParameter( buffer );
                    parameterCount++;
                    bytesInBuffer = 0;
                }
            }
        } catch( IOException e ) {
            throw new FMSQLException( e.getMessage(), "HY000", 27021 );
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
                            long valueLength, String parameterValue ) {
        addParameter16( parameterID );
        addParameter8( dataType );
        addParameter8( extendedDataType );
        try {
            // The length written is the UTF-8 byte count and valueLength is ignored; for example,
            // "é" gives 2, not 1.
            addParameter64( parameterValue.getBytes("UTF-8").
                            length );
            addParameter( parameterValue.getBytes("UTF-8") );
        } catch( UnsupportedEncodingException e ) {}
        parameterCount++;
        return 0;
    }

    /**
     * Extract the just received command ID, parameter count and
     * max length, which follows the parameters.
     *
     * @return true
     */
    @Override
    public boolean extract() {
        // Received fields are read in wire order, so this order must match the order the fields
        // were written.
        this.commandID = getParameter16();
        this.parameterCount = getParameter16();
        for (int i = 0; i < this.parameterCount; i++) {
            getParameter16();
            getParameter8();
            getParameter8();
            getParameter( new byte[(int)getParameter64()] );
        }
        this.maxLength = getParameter64();
        extracted = true;
        return true;
    }

    /**
     * returns the just received command ID parameter
     *
     * @return the value of the ID parameter from the just received message
     */
    public int getCommandID() {
        // The first getter call triggers extract(), so every getter reads the same parsed values.
        if( !extracted ) {
            extract();
        }
        return commandID;
    }

    /**
     * returns the just received Max Length parameter
     *
     * @return the value of the Max Length parameter from the just received
     * message
     */
    public long getMaxLength() {
        if( !extracted ) {
            extract();
        }
        return maxLength;
    }

    /**
     * Each byte becomes two lowercase hex digits plus a space; for example, {0x0A, 0xFF} gives "0a
     * ff ".
     */
    public static String asHex (byte buf[]) {
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        for (int i = 0; i < buf.length; i++) {
            if (((int) buf[i] & 0xff) < 0x10)
                strbuf.append("0");

            strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
            strbuf.append(" ");
        }

        return strbuf.toString();
    }

    /**
     * Send the Execute request message appending the parameter count
     * and maxLength within the message.
     *
     * @return true if sent without exception, false otherwise.
     */
    @Override
    public boolean send(FMStream fmStream) {
        ((MessageBlock) messageBlocks.get(0)).setItemCount(7, parameterCount);
        // maxLength goes last, after all parameters, so send() must be called only once.
        addParameter64(maxLength);

        return super.send(fmStream);
    }
}
