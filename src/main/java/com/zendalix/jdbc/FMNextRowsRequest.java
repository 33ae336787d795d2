package com.zendalix.jdbc;

/**
 * This class encapsulates the Next Rows parameters
 */
public class FMNextRowsRequest extends ProtocolMessage {

    /**
     * These direction codes are sent as one byte by addParameter8.
     */
    public static final short kFetchNext     = 0;
    public static final short kFetchPrevious = 1;
    public static final short kFetchFirst    = 2;
    public static final short kFetchLast     = 3;
    public static final short kFetchRelative = 4;
    public static final short kFetchAbsolute = 5;

    private static final short CMD_FM_NEXT_ROWS_REQUEST = 0x72;
    // Largest row count that fits in a 16-bit field
    private static final int MAX_ROWS_TO_FETCH = 65535;

    private int commandID;
    private short direction;
    private long offset;
    private long rowsToFetch;

    /**
     * Constructor for creating an outgoing Next Rows Request
     * message and adding the command parameters (commandID, direction,
     * offset and rowsToFetch) to be sent to the server.
     *
     * @param   commandID
     * @param   direction
     * @param   offset
     * @param   rowsToFetch
     */
    public FMNextRowsRequest(int commandID, short direction,
                             long offset, long rowsToFetch) {

        super(CMD_FM_NEXT_ROWS_REQUEST);
        // The wire order is command ID, direction, offset, row count; extract() must read in this
        // same order.
        addParameter16(commandID);
        addParameter8(direction);
        // Offset and row count are both written as 64-bit values.
        addParameter64(offset);
        addParameter64(rowsToFetch);
    }

    /**
     * Constructor for creating a Next Rows Request
     * message from a received byte array
     *
     * @param               receivedBytes byte array containing data
     */
    public FMNextRowsRequest(byte[] receivedBytes) {
        super(receivedBytes);
    }

    /**
     * Extract the just received command ID, direction, offset and
     * rows to fetch.
     *
     * @return true
     */
    @Override
    public boolean extract() {

        // These fields are read in the same order the constructor writes them.
        this.commandID = getParameter16();
        this.direction = getParameter8();
        this.offset = getParameter64();
        this. rowsToFetch = getParameter64();
        extracted = true;
        return true;
    }

    /**
     * returns the just received commandID parameter
     *
     * @return the commandID from the just received message
     */
    public int getCommandID() {
        // The first getter call parses every field at once.
        if( !extracted ) {
            extract();
        }
        return commandID;
    }

    /**
     * returns the just received direction parameter
     *
     * @return the direction parameter value
     */
    public short getDirection() {
        if( !extracted ) {
            extract();
        }
        return direction;
    }

    /**
     * returns the just received offset parameter
     *
     * @return the offset value
     */
    public long getOffset() {
        if( !extracted ) {
            extract();
        }
        return offset;
    }

    /**
     * returns the just received rowsToFetch parameter
     *
     * @return the rowsToFetch value
     */
    public long getRowsToFetch() {
        if( !extracted ) {
            extract();
        }
        return rowsToFetch;
    }
}
