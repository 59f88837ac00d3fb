/*
 * Hooks the SDK into the Unity player activity. Each lifecycle callback first lets Unity handle it
 * through super, then passes it to every plug-in the session lists at that moment. In onCreate the
 * activity is registered and the session created before any intent is handled, and onResume
 * registers it again.
 */
package com.zalvovan.unity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IRequest;

/**
 * The Unity player activity with the SDK: when it is created it registers itself and the
 * application context in {@link ActivityManager} and starts the session; it hands its lifecycle,
 * its activity and permission results, configuration changes and deep-link intents to the SDK's
 * plug-ins.
 */
public class NMGUnityPlayerActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().setActivity(this);
        SessionImpl.getInstance().createSession(this);
        // The launch intent reaches onIntent only after createSession, so a deep link that opened
        // the app finds a session that already exists.
        SessionImpl.getInstance().onIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that
        // launched the activity.
        setIntent(intent);
        SessionImpl.getInstance().onIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering again on each resume keeps ActivityManager pointing at this activity after
        // another activity was in front.
        ActivityManager.getInstance().setActivity(this);
        // getPlugins is read again on every callback, so the plug-ins listed at that moment are
        // the ones that get the event.
        for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
            plugin.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
            plugin.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
            plugin.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        // Plug-ins hear onDestroy only after the activity's own teardown in super has run.
        super.onDestroy();
        for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
            plugin.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
            plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (IRequest plugin : SessionImpl.getInstance().getPlugins()) {
            plugin.onConfigurationChanged(newConfig);
        }
    }
}
