package com.velnodex.admanagement;

/** Stand-in for the SSAI SDK's validation interface of parsed VMAP elements (the SDK is not served by any registry). */
public interface XmlValidation {
    boolean isValid();
}
