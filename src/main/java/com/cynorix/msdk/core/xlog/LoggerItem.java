/*
 * Turns a string-keyed map into a JSON string; a null map or any failure gives "".
 */
package com.cynorix.msdk.core.xlog;

import java.util.Map;

import org.json.JSONObject;

/**
 * One line of the SDK log.
 */
public class LoggerItem {

    /**
     * The map as a JSON object; "" for a null map or on failure. Null values are left out.
     */
    public static String MapToJson2(Map<String, Object> map) {
        if (map == null) {
            return "";
        }
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // In org.json, putting a null value removes the key, which is why null entries are
                // left out of the result.
                json.put(entry.getKey(), entry.getValue());
            }
            return json.toString();
        } catch (Throwable e) {
            // For example, a non-finite Double value makes put throw, and the whole map then gives
            // "".
            return "";
        }
    }
}
