package com.zendalix.jdbc;

import java.util.Vector;

/**
 * This class encapsulates the Row Response to allow adding and sending
 * an outgoing Write Row Response
 */
public class FMRowResponse extends ProtocolMessage
{
    /**
     * This identifies the class that handles the Row Response
     * message
     */
    public static final short CMD_FM_ROW_RESPONSE = 0x57;

    private int commandID;
    private long rowNumber;
    private int columnCount;
    private Vector columns = new Vector();


    /**
     * Constructor for creating an outgoing Row Response
     * message and adding the response parameters.
     *
     * @param   commandID       ID parameter of the Fetch request
     * @param   rowNumber
     */
    public FMRowResponse(int commandID, long rowNumber) {

        // Unlike the request classes, this passes a MessageListItem to the superclass instead of
        // the command code.
        super(new MessageListItem( CMD_FM_ROW_RESPONSE ));
        columnCount = 0;
        addParameter16(commandID);
        addParameter64(rowNumber);
        // This writes 0 as a placeholder; send() overwrites item 15 of the first block with
        // columnCount.
        addParameter16(columnCount);
    }


    /**
     * Constructor for creating a Row Response
     * message from a received byte array
     *
     * @param               receivedBytes byte array containing data
     */
    public FMRowResponse( byte[] receivedBytes ){
        super(receivedBytes);
    }


    /**
     * Add a column to the outgoing Row response
     *
     * @param               columnNumber
     * @param               dataType
     * @param               valueLength
     * @param               data
     * @return              0
     */
    public short addColumn(int columnNumber, short dataType, long valueLength, String data ){

        addParameter16( columnNumber );
        addParameter8( dataType );
        addParameter64( valueLength );
        // The wire carries the string, and the stored copy uses the platform default charset.
        addParameter( data );
        // The local list is kept so that columnCount equals the number of columns added.
        columns.addElement(
            new FMColumnValue( columnNumber, dataType,
                               valueLength, data.getBytes() ) );
        // Maintaining columnCount in addColumn so it is current
        // when the message is sent
        columnCount = columns.size();
        return 0;
    }

    /**
     * Extract the just received commandID, rowNumber, columnCount and
     * columns parameters. Columns of 65535 bytes or more are read as
     * a list of chunks.
     *
     * @return true
     */
    @Override
    public boolean extract() {

        commandID = getParameter16();
        rowNumber = getParameter64();
        columnCount = getParameter16();
        // Each column is read as ID, type, 64-bit length, then data.
        for(int columnsStored =0; columnsStored < columnCount;
            columnsStored++ )
        {
            int columnID = getParameter16();
            short dataType = getParameter8();
            long columnContentsByteLength = getParameter64();
            // A negative length stops parsing; the method returns false and keeps the columns read
            // so far.
            if( columnContentsByteLength < 0 ) {
                extracted = true;
                return false;
            }
            // A value under 65535 bytes is read in one piece; a larger one arrives in chunks
            // across several blocks, which are kept with the start of its piece in the last one.
            if( columnContentsByteLength < 65535 ) {
                byte[] data = new byte[
                    (int)columnContentsByteLength ];
                getParameter( data );
                columns.addElement(
                    new FMColumnValue(
                        columnID,
                        dataType,
                        columnContentsByteLength,
                        data ) );
            } else {
                Vector blocks = new Vector();
                int lastBlockIndex = getParameterAsList(
                        columnContentsByteLength, blocks );
                columns.addElement(
                    new FMColumnValue(
                        columnID,
                        dataType,
                        columnContentsByteLength,
                        blocks, lastBlockIndex ) );
            }
                
        }
        extracted = true;
        return true;
    }

    /**
     * returns the just received commandID parameter
     *
     * @return the value of the commandID parameter from the just
     * received message
     */
    public int getCommandID() {
        // The first getter call triggers a full parse.
        if( !extracted ) {
            extract();
        }
        return commandID;
    }

    /**
     * returns the just received rowNumber parameter
     *
     * @return the value of the rowNumber parameter from the just
     * received message
     */
    public long getRowNumber() {
        if( !extracted ) {
            extract();
        }
        return rowNumber;
    }

    /**
     * returns the just received columnCount parameter
     *
     * @return the value of the columnCount parameter from the just
     * received message
     */
    public int getColumnCount() {
        if( !extracted ) {
            extract();
        }
        return columnCount;
    }

    /**
     * returns the just received columns parameter
     *
     * @return the value of the columns parameter from the just
     * received message
     */
    public Vector getColumns() {
        if( !extracted ) {
            extract();
        }
        return columns;
    }

    /**
     * Send the Row Response message appending the column count within the
     * message.
     *
     * @return Returns - true if sent without exception, false otherwise.
     */
    @Override
    public boolean send(FMStream fmStream) {

        ((MessageBlock) messageBlocks.get(0)).setItemCount(15, columnCount);

        // The real column count must be written before the superclass serialises the message.
        return super.send(fmStream);
    }
}
