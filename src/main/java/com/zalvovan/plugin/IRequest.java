package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * A plug-in of the SDK, listed in res/xml/nmplugin.xml: the session creates it and tells it of
 * the session's stages and of the game activity's lifecycle.
 */
public interface IRequest {
    void onCreatedSession();

    void onInitializedSession();

    void onSignedSession();

    void onUpdatedSession(int state);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onConfigurationChanged(Configuration configuration);
}
