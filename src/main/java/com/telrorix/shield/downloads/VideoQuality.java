package com.telrorix.shield.downloads;

/**
 * Quality asked of the server for a download; JS passes the constant's name.
 */
public enum VideoQuality {
    /**
     * JS sends these names as text, so renaming a constant breaks its callers.
     */
    LOW, MEDIUM, HIGH
}
