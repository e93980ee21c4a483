/*
 * Keeps an ad request's key-values in a map of its own, with shortcuts to read and write the
 * cust_params entry.
 */
package com.alletec.doris.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Key-values added to an ad request, such as {@code cust_params}.
 */
public class AdTagParameters {

    public static final String KEY_CUST_PARAMS = "cust_params";

    private final Map<String, String> parameters;

    public AdTagParameters(Map<String, String> parameters) {
        // A copy, so later changes to the caller's map don't reach this object; a null map throws
        // here.
        this.parameters = new HashMap<>(parameters);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public String getCustParams() {
        return parameters.get(KEY_CUST_PARAMS);
    }

    public void setCustParams(String custParams) {
        parameters.put(KEY_CUST_PARAMS, custParams);
    }
}
