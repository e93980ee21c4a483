package com.alletec.doris.ext.imadai;

import com.alletec.doris.entity.AdTagParameters;

import java.util.HashMap;
import java.util.Map;

/**
 * Ad tag parameters in the form IMA takes them.
 */
public final class AdTagParametersHelper {

    private AdTagParametersHelper() {
    }

    public static Map<String, String> toMap(AdTagParameters adTagParameters) {
        // A new map, so changes to it leave the parameters' own map as it was.
        return new HashMap<>(adTagParameters.getParameters());
    }
}
