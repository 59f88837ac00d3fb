/*
 * Builds the JSON text of one reply to Unity. The constructor fills handlerNum and a nested result
 * object, put adds more top-level fields, and toString serializes them all.
 */
package com.zalvovan.unity;

import com.zalvovan.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reply to Unity: the handler number of the call it answers, its Result and extra fields.
 */
public class NMGMessage {
    private final JSONObject json = new JSONObject();

    public NMGMessage(int handlerNum, Result result) {
        try {
            json.put("handlerNum", handlerNum);
            // If the Result's message is null, "message" is left out, because put with a null
            // value removes the key.
            json.put("result", new JSONObject()
                    .put("code", result.getCode())
                    .put("detailCode", result.getDetailCode())
                    .put("message", result.getMessage()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
