/*
 * Bridges static calls into the auth layer. Each credential method parses the authParams JSON text
 * into a settings map and wraps it with the channel code, key and user ID in a Credential. It then
 * starts the matching Auth operation on UnityPlayer.currentActivity. Results arrive later through
 * a listener that packs the Result into an NMGMessage numbered by handlerNum and hands it to
 * NMGUnityPlayer.sendMessage, so these methods return nothing and the caller must wait for that
 * message. Only the current-player query answers synchronously, as a JSON string.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.auth.Auth;
import com.zalvovan.auth.Credential;
import com.zalvovan.auth.LinkedState;
import com.zalvovan.auth.Player;
import com.zalvovan.util.Utils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class NMGAuthUnity {
    private static final String TAG = NMGAuthUnity.class.getSimpleName();

    public static void nmg_auth_fetchLinkedStateWithCredential(final int channelCode, final String channelKey, final String userID, final String authParams, final int handlerNum) {
        Log.i(TAG, "nmg_auth_fetchLinkedStateWithCredential(channelCode: "+channelCode+", channelKey: "+channelKey+", userID: "+userID+", authParams: "+authParams+")");
        Map<String, Object> authSettings;
        try {
            // Malformed authParams do not abort the call: the exception is printed and an empty
            // settings map is used instead, so the request still goes out with just the channel
            // code, key and user ID.
            authSettings = Utils.toMap(new JSONObject(authParams));
        } catch (JSONException e) {
            e.printStackTrace();
            authSettings = new HashMap<>();
        }
        Auth auth = new Auth();

        auth.fetchLinkedStateWithCredential(UnityPlayer.currentActivity, new Credential(channelCode, channelKey, userID, authSettings), new Auth.FetchLinkedStateListener() {
            @Override
            public void onFetch(@NotNull Result result, @NotNull LinkedState linkedState, Player player) {
                NMGMessage message = new NMGMessage(handlerNum, result);
                // The linked state is sent as its enum ordinal, so reordering the LinkedState
                // constants would change the numbers the receiver sees.
                message.put("linkedState", linkedState.ordinal());

                // The player entry is added only when the listener got a non-null player, so a
                // message without a player key means no player came back.
                if(player != null) {
                    message.put("player", player.toJSONObject());
                }
                NMGUnityPlayer.sendMessage(message);
            }
        });
    }

    public static void nmg_auth_linkWithCredential(final int channelCode, final String channelKey, final String userID, final String authParams, final int handlerNum) {
        Log.i(TAG, "nmg_auth_linkWithCredential(channelCode: "+channelCode+", channelKey: "+channelKey+", userID: "+userID+", authParams: "+authParams+")");
        Map<String, Object> authSettings;
        try {
            authSettings = Utils.toMap(new JSONObject(authParams));
        } catch (JSONException e) {
            e.printStackTrace();
            authSettings = new HashMap<>();
        }
        Auth auth = new Auth();
        // Unlike the fetch path, the link reply carries only the Result under handlerNum, with no
        // linked state or player.
        auth.linkWithCredential(UnityPlayer.currentActivity, new Credential(channelCode, channelKey, userID, authSettings), new Auth.LinkListener() {
            @Override
            public void onLink(@NotNull Result result) {
                NMGMessage message = new NMGMessage(handlerNum, result);
                NMGUnityPlayer.sendMessage(message);
            }
        });
    }

    public static void nmg_auth_loadWithCredential(final int channelCode, final String channelKey, final String userID, final String authParams, final int handlerNum) {
        Log.i(TAG, "nmg_auth_loadWithCredential(channelCode: "+channelCode+", channelKey: "+channelKey+", userID: "+userID+", authParams: "+authParams+")");
        Map<String, Object> authSettings;
        try {
            authSettings = Utils.toMap(new JSONObject(authParams));
        } catch (JSONException e) {
            e.printStackTrace();
            authSettings = new HashMap<>();
        }
        Auth auth = new Auth();

        // Follows the same parse-and-dispatch steps as linking, and the reply again holds just the
        // Result.
        auth.loadWithCredential(UnityPlayer.currentActivity, new Credential(channelCode, channelKey, userID, authSettings), new Auth.LoadListener() {
            @Override
            public void onLoad(@NotNull Result result) {
                NMGMessage message = new NMGMessage(handlerNum, result);
                NMGUnityPlayer.sendMessage(message);
            }
        });
    }

    public static String nmg_auth_getCurrentPlayer() {
        Log.i(TAG, "nmg_auth_getCurrentPlayer");
        Auth auth = new Auth();
        // The player from Auth is serialized to JSON text and returned directly, not sent through
        // a message.
        String player = auth.getCurrentPlayer(UnityPlayer.currentActivity).toJSONObject().toString();
        Log.i(TAG, "Player: "+player);
        return player;
    }
}
