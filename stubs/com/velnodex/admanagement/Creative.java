package com.velnodex.admanagement;

/** Stand-in for the SSAI SDK's VAST creative (the SDK is not served by any registry). */
public class Creative {
    private final String mIdentifier;

    Creative(String identifier) {
        mIdentifier = identifier;
    }

    public String getCreativeIdentifier() {
        return mIdentifier;
    }
}
