/*
 * Builds one JSON record per call and posts it asynchronously to the URL held under "logUrl" in
 * the platform constants. When that URL is null or empty, the record is dropped with a warning
 * before anything is built. The send's result is only written to the debug log, and nothing
 * retries a failed send.
 */
package com.zalvovan.core;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Sends platform log records to the log server named by the constants ("logUrl"). A record holds
 * its ids, its description, the game and SDK it comes from and the fields of
 * {@link LogExtensionCache}.
 */
public class LogImpl {
    private static final String TAG = "LogImpl";
    private static final LogImpl instance = new LogImpl();

    public static LogImpl getInstance() {
        return instance;
    }

    public void sendPlatformLog(final int logId, final int logDetailId, Map<String, ?> desc) {
        String url = SessionImpl.getInstance().getUrl("logUrl");
        if (url == null || url.isEmpty()) {
            Log.w(TAG, "no log url, log " + logId + "/" + logDetailId + " dropped");
            return;
        }
        JSONObject record = new JSONObject();
        try {
            // Extension fields go in first, so the fixed keys below overwrite any extension entry
            // with the same name.
            for (Map.Entry<String, String> entry : LogExtensionCache.getInstance().getAll().entrySet()) {
                record.put(entry.getKey(), entry.getValue());
            }
            record.put("logId", logId);
            record.put("logDetailId", logDetailId);
            record.put("gameCode", Configuration.getGameCode());
            record.put("sdkVersion", Configuration.getSDKVersion());
            record.put("timestamp", System.currentTimeMillis());
            // A null desc is sent as an empty object, so the record always has a "desc" field.
            record.put("desc", desc == null ? new JSONObject() : new JSONObject(desc));
        } catch (JSONException e) {
            Log.w(TAG, "log " + logId + "/" + logDetailId + " dropped: " + e);
            return;
        }
        new HttpAsyncTask(url, "POST").execute(record, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                Log.d(TAG, "log " + logId + "/" + logDetailId + " sent: " + result);
            }
        });
    }
}
