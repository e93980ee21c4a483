package com.telrorix.video.ads;

import android.content.Context;

import com.alletec.doris.entity.AdTagParameters;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the JS ad tag parameters into the player's, each value as text (whole numbers without a
 * decimal part); cust_params is always present, empty when JS sends none, so that the player's
 * size can be added to it.
 */
public final class AdTagParametersHelper {
    private AdTagParametersHelper() {
    }

    public static AdTagParameters createAdTagParameters(Context context, Map<String, Object> jsParameters) {
        Map<String, String> parameters = new HashMap<>();
        for (Map.Entry<String, Object> entry : jsParameters.entrySet()) {
            Object value = entry.getValue();
            // JS numbers arrive as Double, so 5.0 becomes "5" while 5.5 stays "5.5".
            if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
                value = ((Double) value).longValue();
            }
            // Null values are dropped rather than sent as "null".
            if (value != null) {
                parameters.put(entry.getKey(), String.valueOf(value));
            }
        }
        // Any cust_params that JS sent is kept as is.
        parameters.putIfAbsent(AdTagParameters.KEY_CUST_PARAMS, "");
        return new AdTagParameters(parameters);
    }
}
