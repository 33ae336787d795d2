package com.zendalix.jdbc;

/**
 * This class encapsulates the Prepare Request message
 */
public class FMPrepareRequest extends ProtocolMessage {

    private static final short CMD_FM_PREPARE_REQUEST = 0x6b;

    private String sql;

    /**
     * Constructor for creating an outgoing Prepare Request
     * message and adding the request parameters to be sent
     * to the server.
     *
     * @param   sql
     */
    public FMPrepareRequest(String sql) {

        super(CMD_FM_PREPARE_REQUEST);
        // The SQL text is the only parameter.
        addParameter(sql);
    }

    /**
     * Constructor for creating a Prepare Request
     * message from a received byte array
     *
     * @param               receivedBytes byte array containing data
     */
    public FMPrepareRequest( byte[] receivedBytes ){
        super(receivedBytes);
    }


    /**
     * Extract the just received sql command from
     * parameter 1 in the primary MessageBlock
     *
     * @return true
     */
    @Override
    public boolean extract() {

        // The SQL is read from the first parameter, the same place the constructor writes it.
        this.sql = getParameter();
        extracted = true;
        return true;
    }

    /**
     * returns the just received sql parameter that was extracted
     * from parameter 1 in the primary MessageBlock.
     *
     * @return the value of the sql command from the just received message
     */
    public String getSql(){
        // Parsing is done lazily, on the first call.
        if(!extracted) {
            extract();
        }
        return sql;
    }
}
