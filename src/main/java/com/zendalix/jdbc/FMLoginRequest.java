package com.zendalix.jdbc;

/**
 * This identifies the class that handles the Login Request message
 */
public class FMLoginRequest extends ProtocolMessage
{
    private static final short CMD_FM_LOGIN_REQUEST = 103;

    private short    protocolVersion;
    private int      capabilities;
    private int      maxBlockLength;
    private String   applicationName;
    private String   databaseName;
    private String   userID;
    private String   password;
    private short    autoCommit;


    /**
     * Constructor for creating an outgoing Login Request message and
     * adding the request parameters to be sent to the server.
     *
     * @param   protocolVersion
     * @param   capabilities
     * @param   maxBlockLength
     * @param   applicationName
     * @param   databaseName
     * @param   userID
     * @param   password
     * @param   autoCommit
     */
    public FMLoginRequest(  short protocolVersion, int capabilities,
        int maxBlockLength,
        String applicationName,
        String databaseName, String userID, String password,
        short autoCommit) {

        super(CMD_FM_LOGIN_REQUEST);
        // The field order here is the wire layout, and extract() reads the fields back in exactly
        // this order.
        addParameter8(protocolVersion);
        // Both capabilities and maxBlockLength are written as 16-bit values, so only their low 16
        // bits go out.
        addParameter16(capabilities);
        addParameter16(maxBlockLength);
        addParameter(applicationName);
        addParameter(databaseName);
        addParameter(userID);
        addParameter(password);
        addParameter8(autoCommit);
    }


    /**
     * Constructor for creating a Login Request
     * message from a received byte array
     *
     * @param               receivedBytes byte array containing data
     */
    public FMLoginRequest( byte[] receivedBytes ){
        super(receivedBytes);
    }


    /**
     * Extract the just received login request parameters.
     *
     * @return true
     */
    @Override
    public boolean extract() {

        // The fields are read in the same order the constructor writes them; any change must be
        // made to both.
        protocolVersion  = getParameter8();
        capabilities     = getParameter16();
        maxBlockLength   = getParameter16();
        applicationName  = getParameter();
        databaseName     = getParameter();
        userID           = getParameter();
        password         = getParameter();
        autoCommit       = getParameter8();
        extracted = true;
        return true;
    }

    /**
     * Each getter below runs extract() the first time it is called, so any one of them fills in
     * all fields.
     */
    public short getProtocolVersion(){
        if(!extracted){
            extract();
        }
        return protocolVersion;
    }

    public int getCapabilities(){
        if(!extracted){
            extract();
        }
        return capabilities;
    }

    public int getMaxBlockLength(){
        if(!extracted){
            extract();
        }
        return maxBlockLength;
    }

    public String getApplicationName(){
        if(!extracted){
            extract();
        }
        return applicationName;
    }

    public String getDatabaseName(){
        if(!extracted){
            extract();
        }
        return databaseName;
    }

    public String getUserID(){
        if(!extracted){
            extract();
        }
        return userID;
    }

    public String getPassword(){
        if(!extracted){
            extract();
        }
        return password;
    }

    public short getAutoCommit(){
        if(!extracted){
            extract();
        }
        return autoCommit;
    }
}
