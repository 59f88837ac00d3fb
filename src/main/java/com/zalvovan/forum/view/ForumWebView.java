/*
 * Shows a forum web page in a full-screen dialog over the current activity, and handles deep links
 * that open that page, close it or report back from it. The static show methods first check for an
 * activity, a URL, a game token and a stored "not today" value. The /show deep link instead looks
 * up an official or guild forum address asynchronously and then calls showDeepLink. Both paths end
 * in showDialog, which runs on the main thread and stores the dialog in an instance field; the
 * lifecycle callbacks forward to that dialog only while it is showing. savedListener and
 * callbackKit on the single instance hold the listener and callback string of the current showing,
 * and are cleared on close.
 */
package com.zalvovan.forum.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.zalvovan.ForumGuild;
import com.zalvovan.ForumViewConfiguration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView.UIViewListener;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.forum.Impl.ConfigurationImpl;
import com.zalvovan.forum.view.common.ForumWebViewDataManager;
import com.zalvovan.forum.view.common.ForumWebViewDeepLinkManager;
import com.zalvovan.forum.view.common.ForumWebViewDialog;
import com.zalvovan.forum.view.common.ForumWebViewLog;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ForumWebView implements IUIView, IDeepLink {
    private static final String TAG = ForumWebView.class.getName();
    public static final String VERSION = "1.4.4.4100.1";
    /**
     * Static, so every caller shares it; it holds whatever location was last passed to
     * setLocation.
     */
    public static int FORUM_WEBVIEW;
    /**
     * Captured from the activity in onCreatedSession. showDialog applies it when rotation is off,
     * and the dismiss listener applies it again, so a dialog cannot leave the activity stuck in
     * sensor rotation.
     */
    private static int savedOrientation;

    /**
     * Passed as the location argument of showDialog for deep-link shows; these differ from the
     * deep link's own type values 1 and 2.
     */
    public static final int TYPE_OFFICIAL = 10;
    public static final int TYPE_GUILD = 20;

    /**
     * Set on the main thread by showDialog and cleared by its dismiss listener, so a non-null
     * value may still be a dialog that was never shown.
     */
    private ForumWebViewDialog forumWebViewDialog;
    /**
     * Set only by the static show path, to its wrapper listener. The /callback and /rewarded deep
     * links call it, and the wrapper's onClosed sets it back to null.
     */
    private UIViewListener savedListener;
    /**
     * The callback query parameter of the last /show deep link, stored only after the forum lookup
     * succeeds. It is cleared by /close and when either kind of wrapper listener reports onClosed.
     */
    private String callbackKit;

    /**
     * Only stored by setConfiguration and returned by getConfiguration; showDialog uses the
     * configuration passed to it, not this field.
     */
    @Deprecated
    private ForumViewConfiguration configuration;
    /**
     * Starts true in the constructor. While true, showDialog changes the requested orientation and
     * the dismiss listener puts savedOrientation back.
     */
    private boolean useOrientation;

    // - UIView Lifecycle - //
    @Override
    public void setLocation(int location, int extra) {
        // The extra argument is ignored.
        FORUM_WEBVIEW = location;
    }

    @Override
    public void show(int location, @Nullable UIViewListener uiViewListener) {
        // Without a URL there is nothing to load, so this overload can only log and report
        // failure.
        Log.w(TAG, "Cannot know url to load");
        Log.w(TAG, "Use this API: show(String url, UIViewListener listener)");
        if (uiViewListener != null) {
            uiViewListener.onFailed();
        }
    }

    @Override
    public void close() {
        if (forumWebViewDialog != null && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.close();
        }
    }

    @Override
    public void onCreatedSession() {
        // isNewVersion also stores the current VERSION, so the log goes out on the first session
        // after the stored value differs, and later sessions skip it.
        if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            ForumWebViewLog.sendNewVersion("Forum", VERSION,
                    com.zalvovan.core.ConfigurationImpl.getInstance().getGameCode());
        }
        // Taken at session creation, before any dialog can have changed the orientation, so it is
        // the value to return to.
        savedOrientation = ActivityManager.getInstance().getActivity().getRequestedOrientation();
    }

    @Override
    public void onInitializedSession() {
    }

    @Override
    public void onUpdatedSession(int previousStatus) {
    }

    @Override
    public void onSignedSession() {
    }

    /**
     * Null unless a /show deep link has succeeded and its dialog has not yet closed.
     */
    public String getCallback() {
        return callbackKit;
    }

    @Override
    public void onResume() {
        // Each forwarding callback checks isShowing, so a dialog that was created but never shown
        // gets no lifecycle calls.
        if (forumWebViewDialog != null && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.onResume();
        }
    }

    @Override
    public void onPause() {
        if (forumWebViewDialog != null && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Closes rather than forwarding, so the dialog's window does not outlive the destroyed
        // activity.
        if (forumWebViewDialog != null && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.close();
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (forumWebViewDialog != null && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (forumWebViewDialog != null && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    // - deepLink - //
    private void showAlertDialog(Activity activity, String code) {
        // Builds a message of the form "error text [code]", e.g. code -6211001 after the text. If
        // a string resource is missing, Resources.NotFoundException is caught and no alert
        // appears.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            Context applicationContext = activity.getApplicationContext();
            String unexpectedError = activity.getString(Utils.getStringId(applicationContext, "nm_forum_webview_unexpected_error"));
            String confirm = activity.getString(Utils.getStringId(applicationContext, "nm_forum_webview_confirm"));

            builder.setMessage(unexpectedError + " [" + code + "]");
            builder.setPositiveButton(confirm, null);

            // A finishing activity cannot host a new window, so the alert is skipped there.
            if (!activity.isFinishing()) {
                builder.create().show();
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink: "  + uri);

        final Activity activity = ActivityManager.getInstance().getActivity();
        // With no activity there is nowhere to show an alert, so this failure is only logged.
        if (activity == null) {
            Log.w(TAG, "activity is null");
            return;
        }

        if (uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            showAlertDialog(activity, "-6210100");
            return;
        }

        // Any path other than /show, /close, /callback or /rewarded is rejected with an alert
        // code. The query parameters are read only for /show.
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "path is null or empty.");
            showAlertDialog(activity, "-6210101");
            return;
        }

        switch (path) {
            case "/show":
            {
                final String type = uri.getQueryParameter("type");
                final String callback = uri.getQueryParameter("callback");
                final String close = uri.getQueryParameter("close");
                Log.d(TAG, "/show type: " + type + ", callback: " + callback + ", close: " + close);

                // The token is checked before any network lookup, so a signed-out user never
                // triggers one.
                if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
                    Log.w(TAG, "not authenticated.");
                    showAlertDialog(activity, "-6211001");
                    return;
                }

                try {
                    // Integer.parseInt also throws NumberFormatException on null, so a missing
                    // type gets the same -6211101 code as a non-numeric one.
                    int nType = Integer.parseInt(type);
                    // the deep link uses 1 for the official forum and 2 for a guild forum
                    switch (nType) {
                        case 1:
                        {
                            // Runs later, after onDeepLink has returned. The URL is the base plus
                            // "/" plus the id, e.g. base B and id 123 give B/123. callbackKit is
                            // set only when the lookup succeeds.
                            ForumGuild.OfficialCafeIdListener listener = new ForumGuild.OfficialCafeIdListener() {
                                @Override
                                public void onReceived(Result result, String id) {
                                    if (result.isSuccess()) {
                                        String url = ConfigurationImpl.getInstance().getForumWebViewURL() + "/" + id;
                                        Log.d(TAG, "url : " + url);

                                        callbackKit = callback;
                                        showDeepLink(activity, url, close, TYPE_OFFICIAL, callback);

                                    } else {
                                        Log.w(TAG, "Fail to get forum data.");
                                        showAlertDialog(activity, "-6211103");
                                    }
                                }
                            };

                            ForumGuild.officialCafeId(listener);
                            break;
                        }

                        case 2:
                        {
                            // Read only for type 2; an official forum needs no guild id.
                            final String guildId = uri.getQueryParameter("guildId");
                            if (TextUtils.isEmpty(guildId)) {
                                Log.w(TAG, "guildId is null or empty.");
                                showAlertDialog(activity, "-6211102");
                                return;
                            }

                            ForumGuild.CheckGuildExistenceListener listener = new ForumGuild.CheckGuildExistenceListener() {
                                @Override
                                public void onReceived(Result result, boolean isExisted) {
                                    if (result.isSuccess()) {
                                        if (isExisted) {
                                            // Base, then "/", then game code, "_" and guild id,
                                            // e.g. game code g and guild id 7 give B/g_7.
                                            String url = ConfigurationImpl.getInstance().getForumWebViewURL() + "/"
                                                    + com.zalvovan.Configuration.getGameCode() + "_" + guildId;
                                            Log.d(TAG, "url : " + url);

                                            callbackKit = callback;
                                            showDeepLink(activity, url, close, TYPE_GUILD, callback);

                                        } else {
                                            Log.w(TAG, "Not existed guild.");
                                            showAlertDialog(activity, "-6211104");
                                        }
                                    } else {
                                        Log.w(TAG, "Fail to get forum data.");
                                        showAlertDialog(activity, "-6211103");
                                    }
                                }
                            };

                            // Whether the guild exists is only known in the callback, so this case
                            // also ends with nothing shown yet.
                            ForumGuild.checkGuildExistence(guildId, listener);
                            break;
                        }

                        default:
                            Log.w(TAG, "not defined type.");
                            showAlertDialog(activity, "-6211101");
                            return;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Log.w(TAG, "invalid type.");
                    showAlertDialog(activity, "-6211101");
                    return;
                }
                break;
            }

            case "/close":
            {
                // The close log is sent before dismiss. dismiss fires the dismiss listener, which
                // restores the orientation and clears the dialog field. callbackKit is cleared
                // even when no dialog exists.
                if (forumWebViewDialog != null) {
                    forumWebViewDialog.sendCloseLog();
                    forumWebViewDialog.dismiss();
                }
                callbackKit = null;
                break;
            }

            case "/callback":
            {
                // Only notifies the saved listener and does not dismiss anything. For a show()
                // wrapper this clears savedListener and callbackKit, then tells the caller.
                if (savedListener != null) {
                    savedListener.onClosed();
                }
                break;
            }

            case "/rewarded":
            {
                // Does nothing unless a static show() call left its wrapper in savedListener.
                if (savedListener != null) {
                    savedListener.onRewarded();
                }
                break;
            }

            default:
                Log.w(TAG, "undefined path.");
                showAlertDialog(activity, "-6210102");
                return;
        }
    }

    public void showDeepLink(Activity activity, String url,
                             final String close, int type, final String callback) {
        // The close deep link starts before the dialog is posted, because showDialog itself runs
        // later on the main thread.
        if (!TextUtils.isEmpty(close)) {
            Log.d(TAG, "start close deeplink.");
            ForumWebViewDeepLinkManager.startDeepLink(ForumWebViewDeepLinkManager.getCloseUri(close));
        }

        // Uses a default configuration and passes type as the location. This path never sets
        // savedListener, so its listener reaches no /callback or /rewarded deep link.
        showDialog(activity, url, new ForumViewConfiguration.Builder().build(), type, new UIViewListener() {
            @Override
            public void onOpened() {
                Log.d(TAG, "onDeepLink ForumWebView Opened");
            }

            @Override
            public void onClosed() {
                Log.d(TAG, "onDeepLink ForumWebView Closed");
                // An empty callback means the close is not reported onward, though callbackKit is
                // still cleared.
                if (!TextUtils.isEmpty(callback)) {
                    Log.d(TAG, "start callback deeplink.");
                    ForumWebViewDeepLinkManager.startDeepLink(ForumWebViewDeepLinkManager.getCallbackUri(callback));
                }
                callbackKit = null;
            }

            @Override
            public void onFailed() {
                Log.d(TAG, "onDeepLink ForumWebView Failed");
            }

            @Override
            public void onRewarded() {
                Log.d(TAG, "onDeepLink ForumWebView Rewarded");
                // Every reward becomes a rewarded deep link, with no parameter from the original
                // request.
                ForumWebViewDeepLinkManager.startDeepLink(ForumWebViewDeepLinkManager.getRewardedUri());
            }
        });
    }

    @Deprecated
    public void setConfiguration(ForumViewConfiguration configuration) {
        Log.w(TAG, "setConfiguration api is deprecated at 1.4.0");
        this.configuration = configuration;
    }

    public ForumViewConfiguration getConfiguration() {
        return configuration;
    }

    @Deprecated
    public static void setViewConfiguration(ForumViewConfiguration configuration) {
        // Static form that writes to the single instance.
        ForumWebView.getInstance().setConfiguration(configuration);
    }

    public static void show(String targetUrl, int location, UIViewListener uiViewListener) {
        // Same checks as the full overload, with a default configuration.
        show(targetUrl, new ForumViewConfiguration.Builder().build(), location, uiViewListener);
    }

    public static void show(String targetUrl,
                            ForumViewConfiguration configuration,
                            final int location,
                            final UIViewListener uiViewListener) {
        Log.d(TAG, "url : " + targetUrl + "\nconfiguration : " + configuration + "\nlistener : " + uiViewListener);

        Activity activity = ActivityManager.getInstance().getActivity();
        // Each early exit below reports onFailed, except the "not today" case.
        if (activity == null) {
            Log.w(TAG, "activity is null");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        if (TextUtils.isEmpty(targetUrl)) {
            Log.w(TAG, "url is null or empty");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            Log.w(TAG, "not authenticated.");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }
        final Context context = activity.getApplicationContext();
        // loadTransactions returns a stored string for this URL, which is compared with today's
        // date in yyyyMMdd form. A match counts as "do not show today" and reports onClosed, not
        // onFailed. Its result is dereferenced, so it must not be null.
        if (ForumWebViewDataManager.loadTransactions(context, targetUrl).equals(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()))) {
            Log.i(TAG, "Not Show Today");
            if (uiViewListener != null) {
                uiViewListener.onClosed();
            }
            return;
        }

        // Wraps the caller's listener so that closing also clears savedListener and callbackKit on
        // the singleton before the caller hears about it.
        UIViewListener listener = new UIViewListener() {
            @Override
            public void onOpened() {
                if (uiViewListener != null) {
                    uiViewListener.onOpened();
                }
            }

            @Override
            public void onClosed() {
                ForumWebView.getInstance().savedListener = null;
                ForumWebView.getInstance().callbackKit = null;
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

        // Stored before the dialog is posted, so /callback and /rewarded deep links that arrive
        // while it is up reach this wrapper.
        getInstance().savedListener = listener;
        getInstance().showDialog(activity, targetUrl, configuration, location, listener);
    }

    private void showDialog(final Activity activity,
                            final String targetUrl,
                            final ForumViewConfiguration configuration,
                            final int location,
                            final UIViewListener uiViewListener) {
        // Everything in the runnable runs later on the main thread, so show() returns before the
        // dialog exists and the caller may be on any thread.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            public void run() {
                int theme;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    theme = android.R.style.Theme_Material_NoActionBar;
                } else {
                    theme = android.R.style.Theme_Translucent_NoTitleBar;
                }

                // Cookies are placed before the dialog is built, so the page load already carries
                // the session cookies.
                Map<String, String> cookies = SessionImpl.getInstance().getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, cookies);

                Log.d(TAG, "useOrientation :" + useOrientation);
                if(useOrientation) {
                    Log.d(TAG, "change Android Orientation");
                    // Sensor rotation is used only when the configuration asks for it; otherwise
                    // the orientation saved at session creation is applied.
                    if (configuration != null && configuration.isUseRotation()) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else {
                        activity.setRequestedOrientation(savedOrientation);
                    }
                }

                ForumWebView forumWebView = ForumWebView.getInstance();
                // A new dialog replaces the field each time; the earlier one is not closed here.
                forumWebView.forumWebViewDialog = new ForumWebViewDialog(activity, theme, targetUrl, configuration, location, uiViewListener);
                forumWebView.forumWebViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(useOrientation) {
                            Log.d(TAG, "restore saved Orientation");
                            // Uses the activity current at dismiss time, which may not be the one
                            // that showed the dialog.
                            ActivityManager.getInstance().getActivity().setRequestedOrientation(savedOrientation);
                        }
                        // Clears the instance field when the dialog it holds is dismissed, so later
                        // lifecycle forwarding and /close find nothing to act on; a dialog shown
                        // after this one keeps its place.
                        if (forumWebViewDialog == dialog) {
                            forumWebViewDialog = null;
                        }
                    }
                });

                if (!activity.isFinishing()) {
                    // The window is shown while not focusable and made focusable right after, so
                    // it does not take focus while attaching. This is a common way to keep the
                    // activity's full-screen system UI from being reset.
                    forumWebView.forumWebViewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    forumWebView.forumWebViewDialog.show();
                    forumWebView.forumWebViewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    if (uiViewListener != null) {
                        // Called as soon as show returns, not when the page has loaded.
                        uiViewListener.onOpened();
                    }
                } else {
                    if (uiViewListener != null) {
                        // The dialog object is still stored in the field, but it was never shown.
                        uiViewListener.onFailed();
                    }
                }
            }
        });
    }

    boolean isNewVersion(Context context) {
        // The stored value is dereferenced, so getVersion must return non-null. Any difference,
        // even one character, counts as new, and it is stored so the next call returns false.
        String oldVersion = ForumWebViewDataManager.getVersion(context);
        String currentVersion = VERSION;
        if (!oldVersion.equals(currentVersion)) {
            ForumWebViewDataManager.setVersion(context, currentVersion);
            return true;
        }
        return false;
    }

    public void setUseOrientation(boolean useOrientation) {
        Log.d(TAG, "setUseOrientation " + useOrientation);
        this.useOrientation = useOrientation;
    }

    private ForumWebView() {
        // Logged once, when the holder class first builds the instance.
        android.util.Log.i(TAG, "[Plug-in Version] Forum : " + VERSION);
        useOrientation = true;
    }

    private static class ForumWebViewHolder {
        /**
         * The JVM builds the instance on the first getInstance call, as part of class
         * initialisation, which the JVM runs only once even with concurrent callers.
         */
        static final ForumWebView instance = new ForumWebView();
    }

    public static ForumWebView getInstance() {
        return ForumWebViewHolder.instance;
    }
}
