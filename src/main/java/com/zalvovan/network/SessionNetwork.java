/*
 * Signs a player in at the auth server: the six SignInInfos fields are put into a JSON object and
 * POSTed to the given URL plus "/signin" through HttpAsyncTask. The listener hears the result on a
 * worker thread.
 */
package com.zalvovan.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in at the auth server: POST {authUrl}/signin with the SignInInfos as a JSON body. The
 * answer is {resultCode, resultMessage, resultData{gameToken, cipherKeyList}, player{...}}.
 */
public class SessionNetwork {
    public static class SignInInfos {
        public String gameCode;
        public String deviceKey;
        public String playerId;
        public String nmDeviceKey;
        public String countryCode;
        public String adId;
    }

    public static void signIn(String url, SignInInfos signInInfos, HttpAsyncTask.HttpAsyncTaskListener listener) {
        JSONObject body = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so null fields are left out of
            // the body rather than sent as null.
            body.put("gameCode", signInInfos.gameCode)
                    .put("deviceKey", signInInfos.deviceKey)
                    .put("playerId", signInInfos.playerId)
                    .put("nmDeviceKey", signInInfos.nmDeviceKey)
                    .put("countryCode", signInInfos.countryCode)
                    .put("adId", signInInfos.adId);
        } catch (JSONException e) {
            // The names are fixed non-null strings and the values are strings, so this exception
            // is not expected; it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        new HttpAsyncTask(url + "/signin", "POST").execute(body, listener);
    }
}
