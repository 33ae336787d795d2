package com.zendalix.jdbc;

/**
 * This identifies the class that handles the Primary Keys Request
 * message
 */
public class FMPrimaryKeyRequest extends ProtocolMessage
{
    private static final short CMD_FM_PRIMARY_KEY_REQUEST = 112;

    private String tableName;

    /**
     * Constructor for creating an outgoing Primary Keys Request
     * message and adding the request parameters to be sent
     * to the server.
     *
     * @param   tableName   Table name to get primary key for
     */
    public FMPrimaryKeyRequest(String tableName) {

        super(CMD_FM_PRIMARY_KEY_REQUEST);
        // The table name is the only parameter; extract() reads it first.
        addParameter(tableName);
    }

    /**
     * Constructor for creating a Primary Key Request
     * message from a received byte array
     *
     * @param               receivedBytes byte array containing data
     */
    public FMPrimaryKeyRequest( byte[] receivedBytes ){
        super(receivedBytes);
    }

   /**
     * Extract the just received table name parameter from
     * parameter 1 in the primary MessageBlock.
     *
     * @return true
     */
    @Override
    public boolean extract() {

            // This reads the first parameter, matching the constructor.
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
        // Parsing runs on the first call only.
        if(!extracted) {
            extract();
        }
        return tableName;
    }

}
