package com.zendalix.jdbc;

/**
 * This identifies the class that handles the Index Request message
 */
public class FMIndexRequest extends ProtocolMessage
{
    private static final short CMD_FM_INDEX_REQUEST = 105;

    private String tableName;

    /**
     * Constructor for creating an outgoing Index Request
     * message and adding the request parameters
     * to be sent to the server.
     *
     * @param   tableName   Table name to index
     */
    public FMIndexRequest(String tableName) {

        super(CMD_FM_INDEX_REQUEST);
        // The table name is the only parameter; extract() reads it back as the first parameter.
        addParameter(tableName);
    }

    /**
     * Constructor for creating an Index Request
     * message from a received byte array
     *
     * @param               receivedBytes byte array containing data
     */
    public FMIndexRequest( byte[] receivedBytes ){
        super(receivedBytes);
    }

   /**
     * Extract the just received table name from parameter 1
     * in the primary MessageBlock.

     * @return true
     */
    @Override
    public boolean extract() {

            // The field is read in the same position the constructor writes it.
            this.tableName = getParameter();
            extracted = true;
            return true;
    }

    /**
     * returns the just received tableName parameter that
     * was extracted from message parameter 1 in the
     * primary MessageBlock.
     *
     * @return the value of the tableName parameter from
     * the just received message
     */
    public String getTableName(){
        // Parsing is lazy and runs only on the first call.
        if(!extracted) {
            extract();
        }
        return tableName;
    }
}
