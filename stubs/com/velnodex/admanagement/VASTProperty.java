package com.velnodex.admanagement;

/** Stand-in for the SSAI SDK's VAST element value (the SDK is not served by any registry), e.g. a UniversalAdId. */
public class VASTProperty {
    private final String mValue;

    VASTProperty(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
