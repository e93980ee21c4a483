package com.telrorix.shield.downloads.entity;

/**
 * Failure of a download operation; JS receives the code as the promise rejection's code.
 */
public class DiceShieldError extends Exception {
    /** The downloads server or a media host failed or could not be reached. */
    public static final String SERVER = "-100";
    /** The server refused the token (HTTP 401). */
    public static final String TOKEN_EXPIRED = "-101";
    /** No download has this id. */
    public static final String NOT_FOUND = "-102";
    /** The DRM licence could not be fetched, renewed or read, or the download has none. */
    public static final String DRM = "-103";
    /** Global event: downloads wait for the network they are allowed to use. */
    public static final String DOWNLOADS_PAUSED = "-117";

    /**
     * A string, so it can go straight into the promise rejection as its code.
     */
    private final String code;

    /**
     * The code should be one of the constants above; the message becomes the exception message.
     */
    public DiceShieldError(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
