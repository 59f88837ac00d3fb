package com.zalvovan.plugin;

import android.net.Uri;

/**
 * A plug-in that takes the game's deep links whose host is the name nmplugin.xml gives it.
 */
public interface IDeepLink {
    void onDeepLink(Uri uri);
}
