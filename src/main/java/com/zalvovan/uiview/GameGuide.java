/*
 * Shows a game guide web page in a full-screen dialog and lets deep links drive it. Both entry
 * points, the static show API and the "/show" deep link, need an activity, a session game token
 * and a "gameGuideUrl". They build the page address from that base, the game code and an optional
 * menu ID, then post the dialog to the main thread. The single shared instance keeps the open
 * dialog, the configuration, the caller's wrapped listener and the latest callback value. Later
 * deep links ("/close", "/callback", "/rewarded") and lifecycle calls act on that state. Only the
 * API path skips the guide when its stored day equals today.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.UIView.UIViewListener;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.gameguide.GameGuideDataManager;
import com.zalvovan.uiview.gameguide.GameGuideDeepLinkManager;
import com.zalvovan.uiview.gameguide.GameGuideDialog;
import com.zalvovan.uiview.gameguide.GameGuideLog;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class GameGuide implements IUIView, IDeepLink {

    /**
     * Location number the host assigns through setLocation; the "/show" deep link is refused
     * unless its "location" parameter parses to this value.
     */
    public static int GAME_GUIDE;

    private static final String TAG = GameGuide.class.getName();
    public static final String VERSION = "1.4.3.4007.1";

    /**
     * Applied to the next dialog; when null, a default built from the Builder is created once and
     * kept.
     */
    private GameGuideViewConfiguration configuration;
    /**
     * Non-null from dialog creation until its dismiss listener clears it; close and the lifecycle
     * methods only touch it while it is showing.
     */
    private GameGuideDialog gameGuideDialog;
    /**
     * Set only by the API show path, so "/callback" and "/rewarded" deep links reach only a caller
     * that opened the guide through show; cleared when that wrapper's onClosed runs.
     */
    private UIView.UIViewListener savedListener;
    /**
     * Callback value from the latest "/show" deep link, returned by getCallback; cleared by
     * "/close", by a close of either listener, or replaced by the next "/show".
     */
    private String callbackKit;

    @Override
    public void setLocation(int menu, int sub) {
        //menu is location
        GAME_GUIDE = menu;
    }

    @Override
    public void show(int location, @Nullable UIView.UIViewListener listener){
        showGameGuide(null, listener);
    }

    /**
     * Static entry point for callers: logs the parameters, then forwards to the singleton with the
     * given menu ID.
     */
    public static void show(String menuID, @Nullable UIView.UIViewListener listener){
        String parms = "Parameters\n"
                + "menuID : " + menuID;
        Log.APICalled("void GameGuide.show()", parms);
        Log.d(TAG, parms);

        getInstance().showGameGuide(menuID, listener);
    }

    /**
     * Replaces the singleton's configuration; the change shows only in dialogs opened after this
     * call.
     */
    public static void setViewConfiguration(GameGuideViewConfiguration configuration) {
        String parms = "Parameters\n"
                + "configuration : " + configuration;
        Log.APICalled("void GameGuide.setViewConfiguration()", parms);
        Log.d(TAG, parms);

        getInstance().configuration = configuration;
    }

    /**
     * Lazily creates and stores a default configuration, so later shows reuse the same object
     * unless setViewConfiguration replaces it.
     */
    private void showGameGuide(final String menuID, final UIViewListener uiViewListener) {
        if (this.configuration == null) {
            this.configuration = new GameGuideViewConfiguration.Builder().build();
        }

        showGameGuide(menuID, this.configuration, uiViewListener);
    }

    /**
     * Checks run in order: activity, then game token, then base URL. The first one missing reports
     * onFailed and returns before anything is posted to the main thread.
     */
    private void showGameGuide(final String menuID, final GameGuideViewConfiguration configuration, final UIViewListener uiViewListener) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(TAG, "activity is null");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();
        if (TextUtils.isEmpty(sessionImpl.getGameToken())) {
            Log.w(TAG, "not authenticated.");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        final String baseUrl = sessionImpl.getUrl("gameGuideUrl");
        if (TextUtils.isEmpty(baseUrl)) {
            Log.e(TAG, "gameGuideUrl is null or empty.");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        // A slash is added only when the base lacks one, so "abc" and "abc/" with game code "G1"
        // and menu "7" both give "abc/G1#cont/7"; with no menu ID the result is "abc/G1".
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(baseUrl);
        if (baseUrl.endsWith("/")) {
            urlBuilder.append(ConfigurationImpl.getInstance().getGameCode());
        } else {
            urlBuilder.append("/");
            urlBuilder.append(ConfigurationImpl.getInstance().getGameCode());
        }

        if (!TextUtils.isEmpty(menuID)) {
            urlBuilder.append("#cont/");
            urlBuilder.append(menuID);
        }

        final String guideUrl = urlBuilder.toString();
        Log.d(TAG, "GameGuideUrl : " + guideUrl);

        // The stored value is keyed by the full guide URL, so each menu ID keeps its own record;
        // it is compared with today as an eight-digit year-month-day string in the default locale.
        String last = GameGuideDataManager.loadTransactions(activity.getApplicationContext(), guideUrl);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

        // A match skips the guide and reports onClosed, not onFailed, so the caller treats it as a
        // normal finish.
        if (last.equals(today)) {
            Log.i(TAG, "Not Show Today");

            if (uiViewListener != null) {
                uiViewListener.onClosed();
            }
            return;
        }

        // Wraps the caller's listener so a "/callback" deep link can end this session later; on
        // close it clears the shared listener and callback before forwarding.
        savedListener = new UIViewListener() {
            @Override
            public void onOpened() {
                if (uiViewListener != null) {
                    uiViewListener.onOpened();
                }
            }

            @Override
            public void onClosed() {
                savedListener = null;
                callbackKit = null;
                if (uiViewListener != null) {
                    uiViewListener.onClosed();
                }
            }

            @Override
            public void onFailed() {
                if (uiViewListener != null) {
                    uiViewListener.onFailed();
                }
            }

            @Override
            public void onRewarded() {
                if (uiViewListener != null) {
                    uiViewListener.onRewarded();
                }
            }
        };

        showGameGuideDialog(activity, guideUrl, configuration, savedListener);
    }

    /**
     * Posts the work to the main looper, so this may be called from any thread; the dialog is
     * built and shown there, after the call returns.
     */
    private void showGameGuideDialog(final Activity activity, final String url, final GameGuideViewConfiguration configuration, final UIViewListener uiViewListener) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> commonCookies = SessionImpl.getInstance().getCommonCookies();
                // The session's common cookies are set before the dialog is created.
                CookieHelper.setZalvovanCookies(activity, commonCookies);

                int theme;
                // Material no-action-bar theme from API 21 (Lollipop) on; older devices get the
                // translucent no-title theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    theme = android.R.style.Theme_Material_NoActionBar;
                } else {
                    theme = android.R.style.Theme_Translucent_NoTitleBar;
                }

                gameGuideDialog = new GameGuideDialog(activity, theme, url, configuration, uiViewListener);
                // Clearing the field on dismiss keeps close, the lifecycle methods and "/close"
                // from acting on a dismissed dialog.
                gameGuideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        gameGuideDialog = null;
                    }
                });

                if (!activity.isFinishing()) {
                    // The window is non-focusable while show runs and becomes focusable again
                    // right after it.
                    gameGuideDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    gameGuideDialog.show();
                    gameGuideDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    if (uiViewListener != null) {
                        uiViewListener.onOpened();
                    }
                } else {
                    if (uiViewListener != null) {
                        uiViewListener.onFailed();
                    }
                }
            }
        });
    }

    @Override
    public void close() {
        // Acts only on a dialog that is currently showing; with none, the call does nothing.
        if (gameGuideDialog != null && gameGuideDialog.isShowing()) {
            gameGuideDialog.close();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onResume() {
        if (gameGuideDialog != null && gameGuideDialog.isShowing()) {
            gameGuideDialog.onResume();
        }
    }

    @Override
    public void onPause() {
        if (gameGuideDialog != null && gameGuideDialog.isShowing()) {
            gameGuideDialog.onPause();
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        // A showing dialog is closed when the host activity is destroyed.
        if (gameGuideDialog != null && gameGuideDialog.isShowing()) {
            gameGuideDialog.close();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (gameGuideDialog != null && gameGuideDialog.isShowing()) {
            gameGuideDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onInitializedSession() {

    }

    @Override
    public void onUpdatedSession(int result) {

    }

    @Override
    public void onSignedSession() {

    }

    /**
     * Sends the version log only the first time a session is created after the stored version
     * differs from VERSION.
     */
    @Override
    public void onCreatedSession() {
        if(isNewVersion(ActivityManager.getInstance().getApplicationContext())){
            GameGuideLog.sendNewVersion("GameGuide", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    /**
     * Resolves both strings by resource name and appends the code in brackets, e.g. the message
     * followed by " [-5410100]". A missing resource is caught and printed, and no dialog appears
     * while the activity is finishing.
     */
    private void showAlertDialog(Activity activity, String errorCode) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String message = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_game_guide_unexpected_error"));
            String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_game_guide_confirm"));
            builder.setMessage(message + " [" + errorCode + "]");
            builder.setPositiveButton(confirm, null);
            if (!activity.isFinishing()) {
                builder.create().show();
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns silently when there is no activity, because every error path needs one to show its
     * alert; any other bad input ends in an alert with a code.
     */
    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink: " + uri);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(TAG, "activity is null");
            return;
        }

        if (uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            showAlertDialog(activity, "-5410100");
            return;
        }

        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "path is null or empty.");
            showAlertDialog(activity, "-5410101");
            return;
        }

        final String location;
        final String callback;
        String menuID;
        final String close;

        switch (path) {
            case "/show":
                location = uri.getQueryParameter("location");
                callback = uri.getQueryParameter("callback");
                close = uri.getQueryParameter("close");

                Log.d(TAG, "/show location: " + location + ", callback: " + callback + ", close: " + close);

                // A missing or non-numeric "location" makes parseInt throw NumberFormatException,
                // which the catch below turns into the same alert as a location mismatch.
                try {
                    if (Integer.parseInt(location) != GAME_GUIDE) {
                        Log.w(TAG, "not defined location.");
                        showAlertDialog(activity, "-5411101");
                        return;
                    }

                    if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
                        Log.w(TAG, "not authenticated.");
                        showAlertDialog(activity, "-5410001");
                        return;
                    }

                    String baseUrl = SessionImpl.getInstance().getUrl("gameGuideUrl");
                    if (TextUtils.isEmpty(baseUrl)) {
                        Log.w(TAG, "gameGuideUrl is null or empty.");
                        showAlertDialog(activity, "-5411002");
                        return;
                    }

                    StringBuilder urlBuilder = new StringBuilder();
                    urlBuilder.append(baseUrl);
                    if (baseUrl.endsWith("/")) {
                        urlBuilder.append(ConfigurationImpl.getInstance().getGameCode());
                    } else {
                        urlBuilder.append("/");
                        urlBuilder.append(ConfigurationImpl.getInstance().getGameCode());
                    }

                    menuID = uri.getQueryParameter("menuid");
                    if (!TextUtils.isEmpty(menuID)) {
                        urlBuilder.append("#cont/");
                        urlBuilder.append(menuID);
                    }

                    // Same address rule as the API path, but the menu ID comes from the "menuid"
                    // query parameter, and this path has no once-per-day check.
                    final String guideUrl = urlBuilder.toString();

                    callbackKit = callback;
                    Log.d(TAG, "GameGuideUrl : " + guideUrl);

                    // Any "close" parameter is handed to GameGuideDeepLinkManager.startDeepLink
                    // before the dialog is posted, and the dialog opens afterward on the main
                    // thread.
                    if (!TextUtils.isEmpty(close)) {
                        Log.d(TAG, "start close deeplink.");
                        GameGuideDeepLinkManager.startDeepLink(GameGuideDeepLinkManager.getCloseUri(close));
                    }

                    if (this.configuration == null) {
                        this.configuration = new GameGuideViewConfiguration.Builder().build();
                    }

                    // Unlike the API wrapper, this listener is not stored in savedListener. On
                    // close it starts the "callback" deep link if one was given, and on reward it
                    // starts the rewarded deep link.
                    final UIViewListener uiViewListener = new UIViewListener() {
                        @Override
                        public void onOpened() {
                            Log.d(TAG, "onDeepLink GameGuide Opened");
                        }

                        @Override
                        public void onClosed() {
                            Log.d(TAG, "onDeepLink GameGuide Closed");

                            if (!TextUtils.isEmpty(callback)) {
                                Log.d(TAG, "start callback deeplink.");
                                GameGuideDeepLinkManager.startDeepLink(GameGuideDeepLinkManager.getCallbackUri(callback));
                            }
                            callbackKit = null;
                        }

                        @Override
                        public void onFailed() {
                            Log.d(TAG, "onDeepLink GameGuide Failed");
                        }

                        @Override
                        public void onRewarded() {
                            Log.d(TAG, "onDeepLink GameGuide Rewarded");
                            GameGuideDeepLinkManager.startDeepLink(GameGuideDeepLinkManager.getRewardedUri());
                        }
                    };

                    showGameGuideDialog(activity, guideUrl, configuration, uiViewListener);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Log.w(TAG, "wrong location.");
                    showAlertDialog(activity, "-5411101");
                }
                break;
            case "/close":
                // Dismissing fires the dismiss listener, which clears gameGuideDialog.
                if (this.gameGuideDialog != null) {
                    this.gameGuideDialog.dismiss();
                }
                this.callbackKit = null;
                break;
            case "/callback":
                // Runs the wrapper's onClosed, which clears savedListener and callbackKit and
                // tells the API caller; the dialog itself is not closed here.
                if (this.savedListener != null) {
                    this.savedListener.onClosed();
                }
                break;
            case "/rewarded":
                // A view this guide opened rewarded the player: the guide's caller hears it.
                if (this.savedListener != null) {
                    this.savedListener.onRewarded();
                }
                break;
            default:
                Log.w(TAG, "undefined path.");
                showAlertDialog(activity, "-5410102");
                break;
        }
    }

    /**
     * Returns the callback value of the latest "/show" deep link, or null when none is pending.
     */
    public String getCallback() {
        return callbackKit;
    }

    /**
     * Stores VERSION whenever the saved version differs, so it returns true once per change and
     * false until the version changes again.
     */
    public boolean isNewVersion(Context context){
        if(!GameGuideDataManager.getVersion(context).equals(VERSION)){
            GameGuideDataManager.setVersion(context, VERSION);
            return true;
        }

        return false;
    }

    /**
     * Holder class: the instance is built on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class GameGuideViewHolder {
        static final GameGuide instance = new GameGuide();
    }

    /**
     * Private, so getInstance's holder instance is the only one; it logs the plug-in version once
     * when created.
     */
    private GameGuide() {
        android.util.Log.i(TAG, "[Plug-in Version] GameGuide : " + VERSION);
    }

    public static GameGuide getInstance() {
        return GameGuideViewHolder.instance;
    }

}
