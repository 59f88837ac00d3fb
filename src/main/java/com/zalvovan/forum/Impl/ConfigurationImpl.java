/*
 * Resolves forum settings from string values read fresh from the core session on every call, and
 * falls back to built-in defaults when a value is empty or malformed. One shared instance is
 * reached through getInstance, and nothing is cached between calls, so a session change shows up
 * on the next read. URLs must pass URLUtil.isValidUrl, the color must parse with Color.parseColor,
 * and each boolean flag compares its text case-insensitively against one literal.
 */
package com.zalvovan.forum.Impl;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

public class ConfigurationImpl {
	public static final String TAG = ConfigurationImpl.class.getName();
	
	private static final String DEFAULT_FORUM_SERVER_URL = "https://forumapi.example";
	private static final String DEFAULT_FORUM_WEBVIEW_URL = "http://forum.example";
    private static final String DEFAULT_FORUM_STROKE_COLOR = "#006dcd";
    private static final boolean DEFAULT_FORUM_USE_DIM = true;
    private static final boolean DEFAULT_FORUM_USE_ROTATION = false;

	/**
	 * The holder class defers creating the instance until getInstance first touches it, and JVM
	 * class initialization runs that creation once.
	 */
	private static class ConfiguraionImplHolder {
		static final ConfigurationImpl instance = new ConfigurationImpl();
	}
	
	public static ConfigurationImpl getInstance() {
		return ConfiguraionImplHolder.instance;
	}
	
	public String getForumServerURL() {
    	String url = com.zalvovan.core.SessionImpl.getInstance().getUrl("forumServerUrl");
        if (TextUtils.isEmpty(url)) {
            return DEFAULT_FORUM_SERVER_URL;
        } else if (URLUtil.isValidUrl(url)) {
            return url;
        }

        // Non-empty text that fails URL validation, such as "forum", lands here.
        return DEFAULT_FORUM_SERVER_URL;
	}
	
	public String getForumWebViewURL() {
    	String url = com.zalvovan.core.SessionImpl.getInstance().getUrl("forumWebViewUrl");
    	if (TextUtils.isEmpty(url)) {
            return DEFAULT_FORUM_WEBVIEW_URL;
        } else if (URLUtil.isValidUrl(url)) {
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
                Log.d(TAG, "remove last slash: " + url);
            }
            return url;
        }

        return DEFAULT_FORUM_WEBVIEW_URL;
    }

    public String getForumStrokeColor() {
    	String strokeColor = com.zalvovan.core.SessionImpl.getInstance().getUrl("forumStrokeColor");
        if (TextUtils.isEmpty(strokeColor)) {
            return DEFAULT_FORUM_STROKE_COLOR;
        } else {
            try {
                // The string is parsed only to validate it; the original string, not the parsed
                // int, is returned.
                Color.parseColor(strokeColor);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return DEFAULT_FORUM_STROKE_COLOR;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return DEFAULT_FORUM_STROKE_COLOR;
            }

            return strokeColor;
        }
    }

    public boolean getForumUseDim() {
    	String useDim = com.zalvovan.core.SessionImpl.getInstance().getUrl("forumUseDim");
        // Any text other than "false" keeps dimming on, so "no" or "0" still yields true.
        if (TextUtils.isEmpty(useDim) || !useDim.equalsIgnoreCase("false")) {
            return DEFAULT_FORUM_USE_DIM;
        }

        return false;
    }

    public boolean getForumUseRotation() {
    	String use_rotation = com.zalvovan.core.SessionImpl.getInstance().getUrl("forumRotation");
        // The rule is the reverse of dimming: only "true", in any case, enables rotation.
        if (TextUtils.isEmpty(use_rotation) || !use_rotation.equalsIgnoreCase("true")) {
            return DEFAULT_FORUM_USE_ROTATION;
        }

        return true;
    }

    public boolean getForumUseFloatingBackButton() {
    	String use_floating_back_button = com.zalvovan.core.SessionImpl.getInstance().getUrl("forumFloatingBackButton");
        // This follows the same rule as dimming: the result is true unless the text is "false",
        // ignoring case.
        if (TextUtils.isEmpty(use_floating_back_button) || !use_floating_back_button.equalsIgnoreCase("false")) {
            return true;
        }

        return false;
    }
}
