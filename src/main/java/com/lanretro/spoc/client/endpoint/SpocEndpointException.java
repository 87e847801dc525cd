package com.lanretro.spoc.client.endpoint;

/**
 * Exception class which indicates problems with SPOC server communication.
 */
public class SpocEndpointException extends Exception {

    /**
     * A fixed serial version keeps serialized instances compatible while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = 2614531678070837416L;

    /**
     * Enum indicating type of failure
     */
    public enum StatusCode {NONE, CONNECTION, BAD_REQUEST, SHARED_SECRET, AUTHENTICATION, SERVER_ERROR,
                            GATEWAY_TIMEOUT, NOT_FOUND, SERVICE_UNAVAILABLE, PROXY_AUTHENTICATION}

    /**
     * Both constructors overwrite this default, so a null status argument leaves the code null.
     */
    private StatusCode statusCode = StatusCode.NONE;

    /**
     * Constructor.
     *
     * @param status
     * @param message
     */
    public SpocEndpointException(StatusCode status, String message) {
        super(message);
        this.statusCode = status;
    }

    /**
     * Constructor.
     *
     * @param status
     * @param message
     * @param e
     */
    public SpocEndpointException(StatusCode status, String message, Exception e) {
        super(message, e);
        this.statusCode = status;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }
}
