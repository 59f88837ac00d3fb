/*
 * Keeps two string maps, values read from the app's XML file and values given to setters, and
 * every typed getter goes through get(), which tries the set map, then the file map, then the
 * getter's own default, before parsing the string into its type. load fills the file map and also
 * copies the OTP and notice title-bar values into static fields. Until load has run, getters see
 * only set values and defaults, because the file map is still empty.
 */
package com.zalvovan.core;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalvovan.Configuration;
import com.zalvovan.Session;
import com.zalvovan.base.GameDetails;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the SDK's settings behind {@link Configuration}: a value set through a setter wins over
 * the value of res/xml/nmconfiguration.xml, which {@link #load} reads once per process.
 */
public class ConfigurationImpl {
    private static final String TAG = "ConfigurationImpl";

    public static final String SDK_VERSION = "4.5.0";

    private static ConfigurationImpl instance;

    private final Map<String, String> fileValues = new HashMap<>();
    private final Map<String, String> setValues = new HashMap<>();
    private boolean loaded;

    public static synchronized ConfigurationImpl getInstance() {
        if (instance == null) {
            instance = new ConfigurationImpl();
        }
        return instance;
    }

    /**
     * Reads the configuration file of the app; its OTP and notice title bar values go into the
     * public static fields that hold them.
     */
    public synchronized void load(Context context) {
        if (loaded) {
            return;
        }
        // The flag is raised before reading, so a missing or unreadable file is not retried on a
        // later call.
        loaded = true;
        int id = context.getResources().getIdentifier("nmconfiguration", "xml", context.getPackageName());
        // getIdentifier returns 0 when the app has no such resource; the method then returns
        // before the static OTP and title-bar fields are assigned, so they keep their current
        // values.
        if (id == 0) {
            return;
        }
        try (XmlResourceParser parser = context.getResources().getXml(id)) {
            String tag = null;
            // Nesting is ignored: each element's text is stored under its own tag name, so
            // <zone>dev</zone> gives "zone" → "dev", and a later element with the same tag
            // overwrites an earlier one.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    fileValues.put(tag, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    // Clearing the tag keeps whitespace text between a closing tag and the next
                    // opening tag from being stored under the closed element's name.
                    tag = null;
                }
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "nmconfiguration.xml could not be read: " + e);
        }
        // A key that is absent or cannot be parsed gives false or 0 here, because
        // Boolean.parseBoolean(null) is false and toInt falls back to 0.
        Configuration.IS_HIDDEN_NOTICE_TITLE_BAR = Boolean.parseBoolean(fileValues.get("isHiddenNoticeTitleBar"));
        Session.OTP_LENGTH = toInt(fileValues.get("otpLength"), 0);
        Session.OTP_LIFE_CYCLE = toInt(fileValues.get("otpLifeCycle"), 0);
        Session.OTP_HISTORY_PERIOD = toInt(fileValues.get("otpHistoryPeriod"), 0);
    }

    private synchronized String get(String key, String defaultValue) {
        // containsKey is checked rather than a null result, so a setter given null, such as
        // setGameCode(null), hides the file value and the getter returns null.
        if (setValues.containsKey(key)) {
            return setValues.get(key);
        }
        String value = fileValues.get(key);
        return value != null ? value : defaultValue;
    }

    private synchronized void set(String key, String value) {
        setValues.put(key, value);
    }

    /**
     * A null value also takes the default, since Integer.parseInt(null) throws
     * NumberFormatException.
     */
    private static int toInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getGameCode() {
        return get("gameCode", null);
    }

    public void setGameCode(String gameCode) {
        set("gameCode", gameCode);
    }

    public String getZone() {
        return get("zone", "real");
    }

    public void setZone(String zone) {
        set("zone", zone);
    }

    public String getMarket() {
        return get("market", null);
    }

    public void setMarket(String market) {
        set("market", market);
    }

    public boolean getUseLog() {
        return Boolean.parseBoolean(get("useLog", "false"));
    }

    public void setUseLog(boolean useLog) {
        set("useLog", String.valueOf(useLog));
    }

    public int getHttpTimeOutSec() {
        // An absent or non-numeric value, such as "abc", gives 30 seconds.
        return toInt(get("httpTimeOutSec", null), 30);
    }

    public void setHttpTimeOutSec(int seconds) {
        set("httpTimeOutSec", String.valueOf(seconds));
    }

    public Configuration.Language getLanguage() {
        try {
            // valueOf needs the exact constant name; any other spelling or case falls back to
            // NONE.
            return Configuration.Language.valueOf(get("language", "NONE"));
        } catch (IllegalArgumentException e) {
            return Configuration.Language.NONE;
        }
    }

    /** Also stored in the game details, whose listeners hear of the change. */
    public void setLanguage(Configuration.Language language) {
        set("language", language.name());
        // The context exists only once ActivityManager has been given one; before that, only the
        // set map changes.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            GameDetails.INSTANCE.set(context, GameDetails.KEY_LANGUAGE, language.name());
        }
    }

    public String getCustomLanguage() {
        return get("customLanguage", null);
    }

    public void setCustomLanguage(String language) {
        set("customLanguage", language);
    }

    public boolean getUsePush() {
        return Boolean.parseBoolean(get("usePush", "false"));
    }

    public void setUsePush(boolean usePush) {
        set("usePush", String.valueOf(usePush));
    }

    public boolean getUseFixedPlayerID() {
        return Boolean.parseBoolean(get("useFixedPlayerID", "false"));
    }

    public void setUseFixedPlayerID(boolean useFixedPlayerID) {
        set("useFixedPlayerID", String.valueOf(useFixedPlayerID));
    }

    public String getLocalizedLevel() {
        return get("localizedLevel", null);
    }

    public void setLocalizedLevel(String level) {
        set("localizedLevel", level);
    }

    public String getGMC2Url() {
        return get("gmc2Url", null);
    }

    public void setGMC2Url(String url) {
        set("gmc2Url", url);
    }
}
