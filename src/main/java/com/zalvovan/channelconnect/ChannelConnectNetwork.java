/*
 * Requests a player's channel-reward status. getStatus turns a Status holder into request
 * parameters and hands them to an HttpAsyncTask, whose listener receives the response.
 */
package com.zalvovan.channelconnect;

import androidx.annotation.NonNull;

import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ChannelConnectNetwork {
    private static final String TAG = ChannelConnectNetwork.class.getCanonicalName();

    /**
     * Plain holder filled by the caller. characterId and channels may be null and are then left
     * out of the request.
     */
    public static class Status {
        public String gameCode;
        public String playerId;
        public String characterId;
        public String localeCode;
        public String channels;
    }
    public static void getStatus(@NonNull String cpUrl, @NonNull Status status, @NonNull HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "Request /channelreward/status");

        // cpUrl is used as given, so a base of "base/" becomes "base//channelreward/status".
        String url = String.format(Locale.US, "%s/channelreward/status", cpUrl);
        Map<String, String> data = new HashMap<>();
        data.put("gameCode", status.gameCode);
        data.put("playerId", status.playerId);
        if(status.characterId != null) data.put("characterId", status.characterId);
        // The platform tag is fixed. gameCode, playerId and localeCode are put even when null.
        data.put("os", "AOS");
        data.put("localeCode", status.localeCode);
        if(status.channels != null) data.put("channels", status.channels);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
        httpAsyncTask.addHeader("Accept", "application/json");
        httpAsyncTask.execute(data, httpAsyncTaskListener);
    }
}
