package com.zendalix.jdbc;

/**
 * This class encapsulates the result of a Login Request
 */
public class FMLoginResponse extends ProtocolMessage {

    /**
     * This code is public so other classes can recognise incoming login responses.
     */
    public static final short CMD_FM_LOGIN_RESPONSE = 0x47;

    private String fileMakerVersion;

    /**
     * Constructor for creating an outgoing Login Response message and
     * adding the response parameters.
     *
     * @param   fileMakerVersion
     */
    public FMLoginResponse(String fileMakerVersion) {

        super(CMD_FM_LOGIN_RESPONSE);
        // The version string is the only parameter of the response.
        addParameter(fileMakerVersion);
    }

    /**
     * Constructor for creating a Login Response message from a
     * received byte array
     *
     * @param   receivedBytes byte array containing data
     */
    public FMLoginResponse(byte[] receivedBytes) {

        super(receivedBytes);
    }

    /**
     * Extract the just received login response parameters.
     *
     * @return true
     */
    @Override
    public boolean extract() {

        // The version is read from the first parameter, matching the constructor.
        fileMakerVersion = getParameter();
        extracted = true;
        return true;
    }

    /**
     * returns the just received fileMakerVersion parameter
     *
     * @return the value of the fileMakerVersion parameter from the just
     * received message
     */
    public String getFileMakerVersion() {

        if (!extracted) {
            extract();
        }
        return fileMakerVersion;
    }
}
