package com.telrorix.video.beacon.entity;

/**
 * AsyncStorage keys, by name, that the JS app stores at sign-in.
 */
public enum StoreKeys {
    /**
     * The constant names are the storage keys, so renaming one breaks the lookup.
     */
    authToken, refresh, realm, apiKey
}
