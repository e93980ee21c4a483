package com.alletec.doris.ext.imadai.entity;

/**
 * The language of IMA's ad UI.
 */
public class ImaLanguage {

    private final String isoCode;

    /**
     * @param isoCode an ISO 639-1 code, such as "en"
     */
    public ImaLanguage(String isoCode) {
        // The DAI player builds one only from a non-empty language.
        this.isoCode = isoCode;
    }

    public String getIsoCode() {
        return isoCode;
    }
}
