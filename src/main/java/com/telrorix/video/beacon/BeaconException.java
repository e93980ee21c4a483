package com.telrorix.video.beacon;

/**
 * A beacon failure that is not an HTTP error, such as missing tokens.
 */
public class BeaconException extends Exception {
    /**
     * BeaconError picks its text by code alone, never by this message.
     */
    public BeaconException(String message) {
        super(message);
    }
}
