package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.base.PlatformDetails;

/**
 * The session of the SDK. It starts with the game's activity: the configuration is read and the
 * platform constants are fetched; every server URL and server setting comes from those constants.
 */
public class SessionImpl {
    private static final String TAG = "SessionImpl";

    private static SessionImpl instance;

    public static synchronized SessionImpl getInstance() {
        if (instance == null) {
            instance = new SessionImpl();
        }
        return instance;
    }

    /** Starts the session for the game's activity. */
    public void createSession(Activity activity) {
        Context context = activity.getApplicationContext();
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        configuration.load(context);
        String gameCode = configuration.getGameCode();
        PlatformDetails.INSTANCE.initialize(context,
                new PlatformDetails.Configuration(gameCode == null ? "" : gameCode, configuration.getZone(), ConfigurationImpl.SDK_VERSION),
                new PlatformDetails.InitializeListener() {
                    @Override
                    public void onGet(int result) {
                        Log.i(TAG, "constants: " + result);
                    }

                    @Override
                    public void onRefreshed(int result) {
                        Log.i(TAG, "constants refreshed: " + result);
                    }
                });
    }

    /** A server URL or setting from the platform constants; empty when they do not hold it. */
    public String getUrl(String key) {
        return PlatformDetails.INSTANCE.get(key);
    }
}
