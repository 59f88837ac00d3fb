package com.zalvovan.unity;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

/**
 * The Unity player activity with the SDK: when it is created it registers itself and the
 * application context in {@link ActivityManager} and starts the session.
 */
public class NMGUnityPlayerActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().setActivity(this);
        SessionImpl.getInstance().createSession(this);
    }
}
