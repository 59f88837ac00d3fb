/*
 * Records, as short strings in a public list, the session stages, UI requests and deep links a
 * plug-in receives, so tests can assert their exact order. Callbacks that add nothing are
 * invisible to tests. getInstance lazily creates one shared instance, and fresh replaces it so a
 * test can start from an empty list before registering the class by name.
 */
package com.zalvovan.core;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.zalvovan.UIView;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;

import java.util.ArrayList;
import java.util.List;

/** A UI and deep-link plug-in that records what the session tells it. */
public class RecordingPlugin implements IUIView, IDeepLink {
    /**
     * Shared by getInstance and fresh. Being static, it outlives a single test unless fresh is
     * called.
     */
    private static RecordingPlugin instance;
    /**
     * Public and mutable so tests can read and trim it. Each entry keeps only one argument, e.g.
     * onUpdatedSession(3) adds "updated 3".
     */
    public final List<String> calls = new ArrayList<>();

    public static RecordingPlugin getInstance() {
        if (instance == null) {
            instance = new RecordingPlugin();
        }
        return instance;
    }

    /**
     * Replaces the shared instance even when one exists, dropping every call recorded so far.
     */
    static RecordingPlugin fresh() {
        instance = new RecordingPlugin();
        return instance;
    }

    @Override public void onCreatedSession() { calls.add("created"); }
    @Override public void onInitializedSession() { calls.add("initialized"); }
    @Override public void onSignedSession() { calls.add("signed"); }
    @Override public void onUpdatedSession(int state) { calls.add("updated " + state); }
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result " + resultCode); }
    @Override public void onResume() { calls.add("resume"); }
    @Override public void onPause() { calls.add("pause"); }
    /**
     * Stop, destroy, permission and configuration events record nothing.
     */
    @Override public void onStop() { }
    @Override public void onDestroy() { }
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }
    @Override public void onConfigurationChanged(Configuration configuration) { }
    /**
     * Only base is recorded; extra is dropped.
     */
    @Override public void setLocation(int base, int extra) { calls.add("location " + base); }
    /**
     * Records the location, then reports onOpened at once, so the caller's listener hears it
     * before show returns.
     */
    @Override public void show(int location, UIView.UIViewListener listener) { calls.add("show " + location); listener.onOpened(); }
    @Override public void close() { }
    @Override public void onDeepLink(Uri uri) { calls.add("deep link " + uri.getPath()); }
}
