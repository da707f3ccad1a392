package com.obrenor.seadroid2;

/**
 * A failed call to the Seafile server: the HTTP status code and the server's message,
 * or one of the codes below when no HTTP answer came.
 */
public class SeafException extends Exception {
    private static final long serialVersionUID = 1L;

    static final int NETWORK_ERROR = 1;
    static final int SSL_ERROR = 2;
    static final int BAD_RESPONSE = 3;

    public static final SeafException sslException = new SeafException(SSL_ERROR, "SSL check failed");

    private int code;

    public SeafException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
