/*
 * Exposes the SDK's settings as static getters and setters that each forward to the
 * ConfigurationImpl singleton, so this class keeps no state of its own apart from the public
 * IS_HIDDEN_NOTICE_TITLE_BAR field. The SDK version and its leading part are read from a
 * ConfigurationImpl constant rather than from the instance. Other SDK code reads settings through
 * these methods at the moment it needs them: Log checks the use-log flag on each call, and the
 * forum and auth requests read the game code when they build a request.
 */
package com.zalvovan;

import com.zalvovan.core.ConfigurationImpl;

/**
 * The SDK's settings. First values come from res/xml/nmconfiguration.xml; a value set here wins.
 * This is the static front of {@link ConfigurationImpl}, which holds the values.
 */
public class Configuration {
    /** Whether notices are shown without their title bar; the configuration file gives its first value. */
    public static boolean IS_HIDDEN_NOTICE_TITLE_BAR;

    public enum Language {
        NONE, KOREAN, JAPANESE, ENGLISH, THAI, SIMPLIFIED_CHINESE, TRADITIONAL_CHINESE, TURKISH, ARABIC,
        FRENCH, ITALIAN, GERMAN, SPANISH, PORTUGUESE, INDONESIAN, RUSSIAN, DUTCH, VIETNAMESE
    }

    /**
     * The singleton is looked up again on every call rather than cached here, so each accessor
     * uses whatever instance ConfigurationImpl.getInstance returns at that moment.
     */
    private static ConfigurationImpl impl() {
        return ConfigurationImpl.getInstance();
    }

    public static String getSDKVersion() {
        return ConfigurationImpl.SDK_VERSION;
    }

    /** The first number of the SDK version. */
    public static String getMajorVersion() {
        // split takes a regular expression, so the dot must be escaped; "4.10.2" yields "4", and a
        // version with no dot comes back whole.
        return ConfigurationImpl.SDK_VERSION.split("\\.")[0];
    }

    public static String getGameCode() {
        return impl().getGameCode();
    }

    public static void setGameCode(String gameCode) {
        impl().setGameCode(gameCode);
    }

    public static String getZone() {
        return impl().getZone();
    }

    public static void setZone(String zone) {
        impl().setZone(zone);
    }

    public static String getMarket() {
        return impl().getMarket();
    }

    public static void setMarket(String market) {
        impl().setMarket(market);
    }

    /**
     * Log reads this flag before every write, so turning it off silences the SDK's log from the
     * next call on.
     */
    public static boolean getUseLog() {
        return impl().getUseLog();
    }

    public static void setUseLog(boolean useLog) {
        impl().setUseLog(useLog);
    }

    public static int getHttpTimeOutSec() {
        return impl().getHttpTimeOutSec();
    }

    public static void setHttpTimeOutSec(int seconds) {
        impl().setHttpTimeOutSec(seconds);
    }

    public static Language getLanguage() {
        return impl().getLanguage();
    }

    public static void setLanguage(Language language) {
        impl().setLanguage(language);
    }

    public static String getCustomLanguage() {
        return impl().getCustomLanguage();
    }

    public static void setCustomLanguage(String language) {
        impl().setCustomLanguage(language);
    }

    public static boolean getUsePush() {
        return impl().getUsePush();
    }

    public static void setUsePush(boolean usePush) {
        impl().setUsePush(usePush);
    }

    public static boolean getUseFixedPlayerID() {
        return impl().getUseFixedPlayerID();
    }

    public static void setUseFixedPlayerID(boolean useFixedPlayerID) {
        impl().setUseFixedPlayerID(useFixedPlayerID);
    }

    public static String getLocalizedLevel() {
        return impl().getLocalizedLevel();
    }

    public static void setLocalizedLevel(String level) {
        impl().setLocalizedLevel(level);
    }

    public static String getGMC2Url() {
        return impl().getGMC2Url();
    }

    public static void setGMC2Url(String url) {
        impl().setGMC2Url(url);
    }
}
