package com.zalvovan.unity;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvovan.core.ActivityManager;

/**
 * The Unity player activity with the SDK: it registers itself and the application context in
 * {@link ActivityManager} when it is created.
 */
public class NMGUnityPlayerActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().setActivity(this);
    }
}
