/*
 * Gives static callers getter and setter pairs over Configuration and over the OTP fields of
 * Session, converting only the language enum to and from integer codes. Each public method first
 * calls setActivity, which registers the current Unity activity with ActivityManager when none is
 * set yet. That way an activity is in place before the first read or write. Values pass straight
 * through; nothing is checked here before it is stored.
 */
package com.zalvovan.unity;

import android.util.Log;

import com.zalvovan.Configuration;
import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;

public class NMGConfigurationUnity {
    private static final String TAG = NMGConfigurationUnity.class.getSimpleName();
    public static final String VERSION = "4.5.0.2";

    public static String nmg_configuration_getSDKVersion() {
        setActivity();
        return Configuration.getSDKVersion();
    }

    public static String nmg_configuration_getGameCode() {
        setActivity();
        return Configuration.getGameCode();
    }

    /**
     * The code is passed on as given; an empty or null value reaches Configuration unchanged.
     */
    public static void nmg_configuration_setGameCode(String gameCode) {
        setActivity();
        Configuration.setGameCode(gameCode);
    }

    public static String nmg_configuration_getZone() {
        setActivity();
        return Configuration.getZone();
    }

    public static void nmg_configuration_setZone(String zone) {
        setActivity();
        Configuration.setZone(zone);
    }

    public static String nmg_configuration_getMarket() {
        setActivity();
        return Configuration.getMarket();
    }

    public static void nmg_configuration_setMarket(String market) {
        setActivity();
        Configuration.setMarket(market);
    }

    public static boolean nmg_configuration_getUseLog() {
        setActivity();
        return Configuration.getUseLog();
    }

    public static void nmg_configuration_setUseLog(boolean useLog) {
        setActivity();
        Configuration.setUseLog(useLog);
    }

    public static int nmg_configuration_getHttpTimeOutSec() {
        setActivity();
        return Configuration.getHttpTimeOutSec();
    }

    public static void nmg_configuration_setHttpTimeOutSec(int time) {
        setActivity();
        Configuration.setHttpTimeOutSec(time);
    }

    /**
     * Maps the enum to a fixed integer code: NONE is 0 and the listed languages run from 1 to 17,
     * e.g. SPANISH becomes 12.
     */
    public static int nmg_configuration_getLanguage() {
        setActivity();
        Configuration.Language language = Configuration.getLanguage();
        Log.i(TAG, "nmg_configuration_getLanguage " + language.name());

        // lang starts at 0, so any constant not matched below returns the same code as NONE and
        // the receiver cannot tell the two apart.
        int lang = 0;
        if (language == Configuration.Language.NONE) {
            lang = 0;
        } else if (language == Configuration.Language.KOREAN) {
            lang = 1;
        } else if (language == Configuration.Language.JAPANESE) {
            lang = 2;
        } else if (language == Configuration.Language.ENGLISH) {
            lang = 3;
        } else if (language == Configuration.Language.THAI) {
            lang = 4;
        } else if (language == Configuration.Language.SIMPLIFIED_CHINESE) {
            lang = 5;
        } else if (language == Configuration.Language.TRADITIONAL_CHINESE) {
            lang = 6;
        } else if (language == Configuration.Language.TURKISH) {
            lang = 7;
        } else if (language == Configuration.Language.ARABIC) {
            lang = 8;
        } else if (language == Configuration.Language.FRENCH) {
            lang = 9;
        } else if (language == Configuration.Language.ITALIAN) {
            lang = 10;
        } else if (language == Configuration.Language.GERMAN) {
            lang = 11;
        } else if (language == Configuration.Language.SPANISH) {
            lang = 12;
        } else if (language == Configuration.Language.PORTUGUESE) {
            lang = 13;
        } else if (language == Configuration.Language.INDONESIAN) {
            lang = 14;
        } else if (language == Configuration.Language.RUSSIAN) {
            lang = 15;
        } else if (language == Configuration.Language.DUTCH) {
            lang = 16;
        } else if (language == Configuration.Language.VIETNAMESE) {
            lang = 17;
        }

        Log.i(TAG, "nmg_configuration_getLanguage " + lang);
        return lang;
    }

    /**
     * Reverses the getter's table: code 12 selects SPANISH, and getLanguage then returns 12 again.
     * Codes outside 0 to 17, including negatives, fall through every branch and leave NONE, so an
     * unknown code sets no language rather than failing.
     */
    public static void nmg_configuration_setLanguage(int code) {
        Configuration.Language language = Configuration.Language.NONE;
        if (code == 0) {
            language = Configuration.Language.NONE;
        } else if (code == 1) {
            language = Configuration.Language.KOREAN;
        } else if (code == 2) {
            language = Configuration.Language.JAPANESE;
        } else if (code == 3) {
            language = Configuration.Language.ENGLISH;
        } else if (code == 4) {
            language = Configuration.Language.THAI;
        } else if (code == 5) {
            language = Configuration.Language.SIMPLIFIED_CHINESE;
        } else if (code == 6) {
            language = Configuration.Language.TRADITIONAL_CHINESE;
        } else if (code == 7) {
            language = Configuration.Language.TURKISH;
        } else if (code == 8) {
            language = Configuration.Language.ARABIC;
        } else if (code == 9) {
            language = Configuration.Language.FRENCH;
        } else if (code == 10) {
            language = Configuration.Language.ITALIAN;
        } else if (code == 11) {
            language = Configuration.Language.GERMAN;
        } else if (code == 12) {
            language = Configuration.Language.SPANISH;
        } else if (code == 13) {
            language = Configuration.Language.PORTUGUESE;
        } else if (code == 14) {
            language = Configuration.Language.INDONESIAN;
        } else if (code == 15) {
            language = Configuration.Language.RUSSIAN;
        } else if (code == 16) {
            language = Configuration.Language.DUTCH;
        } else if (code == 17) {
            language = Configuration.Language.VIETNAMESE;
        }

        // Here setActivity runs after the code is mapped, but still before Configuration is
        // touched.
        setActivity();
        Configuration.setLanguage(language);
    }

    /**
     * The custom language is a free-form string kept apart from the integer language code above;
     * this class does not relate the two.
     */
    public static String nmg_configuration_getCustomLanguage() {
        setActivity();
        return Configuration.getCustomLanguage();
    }

    public static void nmg_configuration_setCustomLanguage(String language) {
        setActivity();
        Configuration.setCustomLanguage(language);
    }

    public static boolean nmg_configuration_getUsePush() {
        setActivity();
        return Configuration.getUsePush();
    }

    public static void nmg_configuration_setUsePush(boolean usePush) {
        setActivity();
        Configuration.setUsePush(usePush);
    }

    public static boolean nmg_configuration_getUseFixedPlayerId() {
        setActivity();
        return Configuration.getUseFixedPlayerID();
    }

    public static void nmg_configuration_setUseFixedPlayerId(boolean useFixedPlayerId) {
        setActivity();
        Configuration.setUseFixedPlayerID(useFixedPlayerId);
    }

    /**
     * The OTP settings are public static fields on Session, not Configuration calls. A write here
     * changes the value for every later reader in the process, and the value gets no bounds check.
     */
    public static int nmg_configuration_getOTPLength() {
        setActivity();
        return Session.OTP_LENGTH;
    }

    public static void nmg_configuration_setOTPLength(int length) {
        setActivity();
        Session.OTP_LENGTH = length;
    }

    public static int nmg_configuration_getOTPLifeCycle() {
        setActivity();
        return Session.OTP_LIFE_CYCLE;
    }

    public static void nmg_configuration_setOTPLifeCycle(int cycle) {
        setActivity();
        Session.OTP_LIFE_CYCLE = cycle;
    }

    public static int nmg_configuration_getOTPHistoryPeriod() {
        setActivity();
        return Session.OTP_HISTORY_PERIOD;
    }

    public static void nmg_configuration_setOTPHistoryPeriod(int period) {
        setActivity();
        Session.OTP_HISTORY_PERIOD = period;
    }

    /**
     * The notice title bar flag is likewise a public static field, read and written directly.
     */
    public static boolean nmg_configuration_getIsHiddenNoticeTitleBar() {
        setActivity();
        return Configuration.IS_HIDDEN_NOTICE_TITLE_BAR;
    }

    public static void nmg_configuration_setIsHiddenNoticeTitleBar(boolean isHidden) {
        setActivity();
        Configuration.IS_HIDDEN_NOTICE_TITLE_BAR = isHidden;
    }

    public static String nmg_configuration_getLocalizedLevel() {
        setActivity();
        return Configuration.getLocalizedLevel();
    }

    public static void nmg_configuration_setLocalizedLevel(String level) {
        setActivity();
        Configuration.setLocalizedLevel(level);
    }

    public static String nmg_configuration_getGMC2Url() {
        setActivity();
        return Configuration.getGMC2Url();
    }

    public static void nmg_configuration_setGMC2Url(String url) {
        setActivity();
        Configuration.setGMC2Url(url);
    }

    /**
     * Fills the slot only when ActivityManager has no activity, so an activity set earlier by
     * other code is never replaced by the Unity one.
     */
    private static void setActivity() {
        if (ActivityManager.getInstance().getActivity() == null)
            ActivityManager.getInstance().setActivity(NMGUnityPlayer.getCurrentActivity());
    }
}
