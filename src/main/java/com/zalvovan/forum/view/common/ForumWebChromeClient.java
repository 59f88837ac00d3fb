/*
 * Handles the browser-side events of the forum's WebView for a host activity. It shows JavaScript
 * alerts and confirms as native dialogs, passes file chooser requests to the forum dialog, and
 * drives the progress bar, title text and full-screen video container taken from a layout. Pages
 * that open a new window get a temporary WebView, and its first URL is run through
 * checkUrlLoading. That method dispatches on scheme, host and path to deep links, intents, store
 * pages, game launch, purchase, clipboard and reward handling, and anything it does not handle is
 * loaded into the original WebView. The customView and customViewCallback fields are shared by the
 * show and hide calls, and setLayout can swap the progress and title views at any time.
 */
package com.zalvovan.forum.view.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.forum.view.ForumWebView;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import org.json.JSONObject;

import java.net.URISyntaxException;

public class ForumWebChromeClient extends WebChromeClient {

    private static final String TAG = ForumWebChromeClient.class.getCanonicalName();

    public static final String RUN_URL = "run://";
    /**
     * Used as a case-sensitive startsWith prefix, so it matches any URL beginning with "forum",
     * and also as the default deep-link callback.
     */
    public static final String FORUM_SCHEME = "forum";

    /**
     * Compared case-sensitively with equals, unlike the scheme checks, which ignore case.
     */
    public static final String CLICK_HOST = "click";
    public static final String DEEPLINK_PATH = "/deeplink";

    public static final String COMMONWEBSHOP_SCHEME = "commonwebshop";

    /**
     * Everything after the first occurrence of this marker in a reward URL is loaded as the next
     * URL.
     */
    private static final String ACTION_STRING = "action=";
    /**
     * Two spellings are needed because the reward check uses contains, which is case-sensitive.
     */
    private static final String REWARD_STRING_1 = "http://receiverewardok";
    private static final String REWARD_STRING_2 = "http://receiveRewardOk";

    private Activity activity;
    private ProgressBar progressBar;
    /**
     * Set only by the constructor; setLayout keeps the container it was given first.
     */
    private FrameLayout fullScreenView;
    /**
     * Non-null exactly while a full-screen custom view is shown, and guards both onShowCustomView
     * and onHideCustomView.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private TextView titleTextView;
    /**
     * Used without null checks for result reports, the same-origin test, and file choosers, so it
     * must be given for those paths to work.
     */
    private ForumWebViewDialog dialog;
    private String trackingId;

    private UIView.UIViewListener uiViewListener;

    /**
     * A null viewLayout leaves the progress bar, title and full-screen container null, and each of
     * their uses checks for null, so those features then do nothing.
     */
    public ForumWebChromeClient(Activity activity, ForumWebViewLayout viewLayout
            , String trackingId, ForumWebViewDialog dialog, UIView.UIViewListener uiViewListener) {
        this.activity = activity;

        if (viewLayout != null) {
            progressBar = viewLayout.getProgressBar();
            fullScreenView = viewLayout.getFullScreenView();
            titleTextView = viewLayout.getTitleTextView();
        }

        this.trackingId = trackingId;
        this.dialog = dialog;
        this.uiViewListener = uiViewListener;
    }

    /**
     * Copies visibility and enabled state from the old views onto the new ones so the swap does
     * not change what the user sees. A layout with a null progress bar or title still replaces the
     * old field with null.
     */
    public void setLayout(ForumWebViewLayout viewLayout) {
        if (viewLayout != null) {
            ProgressBar progressBar = viewLayout.getProgressBar();
            if (progressBar != null) {
                ProgressBar oldProgressBar = this.progressBar;
                if (oldProgressBar != null) {
                    progressBar.setVisibility(oldProgressBar.getVisibility());
                    progressBar.setEnabled(oldProgressBar.isEnabled());
                }
            }

            this.progressBar = progressBar;

            TextView titleTextView = viewLayout.getTitleTextView();
            if (titleTextView != null) {
                TextView oldTitleTextView = this.titleTextView;
                if (oldTitleTextView != null) {
                    titleTextView.setVisibility(oldTitleTextView.getVisibility());
                    titleTextView.setEnabled(oldTitleTextView.isEnabled());
                }
            }

            this.titleTextView = titleTextView;
        }
    }

    /**
     * Returns true when the URL was handled here and must not be loaded, and false when the caller
     * should load it into the original WebView. Branches are checked in order: empty input, then
     * the deep-link, intent and market schemes, then the "forum" and "commonwebshop" prefixes,
     * then substring tests for run and reward.
     */
    private boolean checkUrlLoading(WebView webView, String url) {
        Log.v(TAG, "checkUrlLoading : " + url);

        boolean result = false;
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is null or empty.");
            return false;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.");
            return false;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();

        Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);



        // A URL without a scheme is passed back for normal loading.
        if (TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");
            return false;
        } else if (scheme.equalsIgnoreCase(ForumWebViewDeepLinkManager.getScheme())) {
            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            if (host.equalsIgnoreCase("nmwebview")) {
                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }

                // Path names are matched exactly, including case, because this is a Java string
                // switch.
                switch (path) {
                    case "/show":
                        // The target is a second URL nested in the "url" query parameter, which is
                        // parsed and handed to the deep-link manager.
                        String link = uri.getQueryParameter("url");
                        Log.d(TAG, "/show url:" + link);
                        if (TextUtils.isEmpty(link)) {
                            Log.d(TAG, "/show url is null or empty");

                            dialog.reportResult("DEEPLINK", -6211201, "url is null or empey");

                            return true;
                        }
                        Uri linkUri = Uri.parse(link);
                        ForumWebViewDeepLinkManager.startDeepLink(linkUri);
                        break;
                    case "/run":
                        final String gameCode = uri.getQueryParameter("gamecode");
                        Log.d(TAG, "/run gameCode:" + gameCode);
                        if (TextUtils.isEmpty(gameCode)) {
                            Log.d(TAG, "/run gameCode is null or empty");

                            dialog.reportResult("DEEPLINK", -6211200, "gameCode is null or empty");

                            return true;
                        }

                        // The game info URL comes from the session, and the dialog decides whether
                        // to run or install the game.
                        String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                        DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
                        break;
                    case "/purchase":
                        final String productCode = uri.getQueryParameter("productCode");
                        if (TextUtils.isEmpty(productCode)) {
                            Log.d(TAG, "/purchase productCode is null or empty");

                            return true;
                        }
                        // Builds the purchase deep link from this client's tracking id and the
                        // product code.
                        ForumWebViewDeepLinkManager.startDeepLink(ForumWebViewDeepLinkManager.getPurchaseUri(trackingId, productCode));
                        break;
                    case "/reward":
                        // A page from another origin gets no reward and no callback, but the URL
                        // is still treated as handled.
                        if (!dialog.isOwnPage(webView)) {
                            Log.w(TAG, "/reward from a page of another origin");
                            break;
                        }
                        if (uiViewListener != null) {
                            uiViewListener.onRewarded();
                        }

                        String callbackString = uri.getQueryParameter("callback");
                        // The callback name must match the dialog's CALLBACK_NAME pattern before
                        // it is joined into a javascript: URL. It is called with no arguments.
                        if (!TextUtils.isEmpty(callbackString) && callbackString.matches(ForumWebViewDialog.CALLBACK_NAME)) {
                            webView.loadUrl("javascript:" + callbackString + "()");
                        }
                        break;
                    case "/paste":
                        String pasteCallback = uri.getQueryParameter("callback");
                        // only a page of the forum's own origin is given the clipboard
                        String clipData = dialog.isOwnPage(webView) ? Utils.getClipData(activity) : null;
                        Log.v("clipData", clipData);

                        // A missing or invalid callback is reported with -6211204 before the
                        // clipboard content is looked at. Empty clipboard text, or a page from
                        // another origin, is reported with -6211203.
                        if (!TextUtils.isEmpty(pasteCallback) && pasteCallback.matches(ForumWebViewDialog.CALLBACK_NAME)) {
                            if (!TextUtils.isEmpty(clipData)) {
                                // clipboard text is passed as a quoted JS string literal
                                webView.loadUrl("javascript:" + pasteCallback + "(" + JSONObject.quote(clipData) + ")");
                            } else {
                                Log.w(TAG, "clipData is null or empty");

                                dialog.reportResult("DEEPLINK", -6211203, "clipData is null or empty");
                            }
                        } else {
                            dialog.reportResult("DEEPLINK", -6211204, "callbackString is null or empty");
                        }
                        break;
                    case "/copy":
                        String copyText = uri.getQueryParameter("text");
                        Log.v("copyText", copyText);
                        if (!TextUtils.isEmpty(copyText)) {
                            // The text becomes the primary clip with the label "simple text". If
                            // the clipboard service is unavailable, nothing happens and nothing is
                            // reported.
                            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipboardManager != null) {
                                ClipData simpleText = ClipData.newPlainText("simple text", copyText);
                                clipboardManager.setPrimaryClip(simpleText);
                            }
                        } else {
                            Log.w(TAG, "copyText is null or empty");

                            dialog.reportResult("DEEPLINK", -6211205, "text is nil or empty");
                        }
                        break;
                    default:
                        Log.w(TAG, "undefined path.");
                        break;
                }
            } else if (host.equalsIgnoreCase("app.event.manager")) {
                // The event URL is passed on unchanged, and then the shared ForumWebView instance
                // is closed.
                ForumWebViewDeepLinkManager.startDeepLink(uri);

                ForumWebView.getInstance().close();
            } else {
                // Any other host is forwarded with a close marker and a callback added. The
                // callback falls back to "forum" when ForumWebView has none.
                Uri appendUri = ForumWebViewDeepLinkManager.appendClose(url);
                String callback = ForumWebView.getInstance().getCallback();
                if (TextUtils.isEmpty(callback)) {
                    callback = FORUM_SCHEME;
                }
                ForumWebViewDeepLinkManager.startDeepLink(ForumWebViewDeepLinkManager.appendCallback(appendUri.toString(), callback));
            }
            result = true;
        } else if (scheme.equalsIgnoreCase("intent")) {
            Intent intent = null;
            try {
                // Clearing the component and selector and adding BROWSABLE makes the intent
                // resolve by implicit matching against browsable activities, not by a component
                // named in the URL.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                // When no app can handle the intent, a network URL from browser_fallback_url is
                // loaded in the page. Otherwise the store page for the intent's package is opened,
                // and a missing store app is only logged. The branch returns true in all cases,
                // including a URI syntax error.
                if (intent != null) {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (URLUtil.isNetworkUrl(fallbackUrl)) {
                        webView.loadUrl(fallbackUrl);
                    } else {
                        String packageName = intent.getPackage();
                        if (!TextUtils.isEmpty(packageName)) {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                            } catch (ActivityNotFoundException marketNotFound) {
                                marketNotFound.printStackTrace();
                            }
                        }
                    }
                }
            }
            result = true;
        } else if (scheme.equalsIgnoreCase("market")) {
            try {
                // Opens the store URI. If no app handles it, the failure is only logged, and the
                // URL still counts as handled.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            result = true;
        } else if (url.startsWith(FORUM_SCHEME)) {
            // Only click/deeplink URLs with a non-empty "url" parameter do anything. Other
            // forum-prefixed URLs are still consumed without loading.
            if (CLICK_HOST.equals(host) && DEEPLINK_PATH.equals(path)) {
                String uriString = uri.getQueryParameter("url");
                if (!TextUtils.isEmpty(uriString)) {
                    ForumWebViewDeepLinkManager.startDeepLink(Uri.parse(uriString));
                } else {
                    Log.e(TAG, "click event: deeplink url is null");
                }
            }
            result = true;
        } else if (url.startsWith(COMMONWEBSHOP_SCHEME)) {
            if (CLICK_HOST.equals(host)) {
                // The product code is forwarded as read, with no emptiness check on this path.
                String productCode = uri.getQueryParameter("productCode");
                ForumWebViewDeepLinkManager.startDeepLink(ForumWebViewDeepLinkManager.getPurchaseUri(trackingId, productCode));
            }
            result = true;
        } else if (url.contains(RUN_URL)) {
            Log.d(TAG, "RUN WINDOW");
            String gameCode = url.substring(url.indexOf(RUN_URL) + RUN_URL.length());
            String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
            DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
            result = true;
        } else if (url.contains(REWARD_STRING_1) || url.contains(REWARD_STRING_2)) {
            Log.d(TAG, "showViewListener. onRewarded");
            // The listener is notified before the action check, so it fires even when the URL is
            // later returned for normal loading.
            if (uiViewListener != null) {
                uiViewListener.onRewarded();
            }

            int index = url.indexOf(ACTION_STRING);
            if (index > -1) {
                String actionUrl = url.substring(index + ACTION_STRING.length());
                Log.d("shouldOverrideUrlLoading - substring", actionUrl);
                webView.loadUrl(actionUrl);
                result = true;
            }
        }

        return result;
    }

    /**
     * Returning true tells the WebView that the alert is handled here. Cancelling when there is no
     * live activity resolves the JsResult so the page's script is not left blocked.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        if (activity == null) {
            Log.w(TAG, "onJsAlert. activity is null");
            result.cancel();
            return true;
        }

        if (activity.isFinishing()) {
            Log.w(TAG, "onJsAlert. activity is finishing");
            result.cancel();
            return true;
        }

        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .create()
                .show();

        return true;
    }

    /**
     * OK confirms, while Cancel and dismissal by back or outside touch cancel, so every way the
     * dialog closes resolves the JsResult.
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        if (activity == null) {
            Log.w(TAG, "onJsConfirm. activity is null");
            result.cancel();
            return true;
        }

        if (activity.isFinishing()) {
            Log.w(TAG, "onJsConfirm. activity is finishing");
            result.cancel();
            return true;
        }

        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .create()
                .show();

        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        Log.v(TAG, "onShowFileChooser");

        // Returning true hands the callback to the dialog, which from then on is responsible for
        // answering filePathCallback.
        dialog.onShowFileChooser(filePathCallback, fileChooserParams);

        return true;
    }

    // For Android < 3.0
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // These overloads carry no @Override. All three ignore acceptType and capture and forward
        // only the single-file callback to the dialog.
        Log.v(TAG, "openFileChooser For Android < 3.0");

        dialog.openFileChooser(uploadMsg);
    }

    // For Android 3.0+
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        Log.v(TAG, "openFileChooser For For Android 3.0+");

        dialog.openFileChooser(uploadMsg);
    }

    // For Android 4.1+
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        Log.v(TAG, "openFileChooser For For Android 4.1+");

        dialog.openFileChooser(uploadMsg);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress is applied only while the bar is visible. A hidden bar keeps its last value.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setProgress(newProgress);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        Log.d(TAG, "onShowCustomView");

        // A second custom view while one is shown is rejected by telling its callback it is
        // already hidden.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        // Without a container the view is not displayed but is still recorded, so a later hide
        // still calls the callback.
        if (fullScreenView != null) {
            fullScreenView.setVisibility(View.VISIBLE);
            fullScreenView.addView(view);
        }

        customView = view;
        customViewCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        Log.d(TAG, "onHideCustomView");

        // The early return makes repeated hide calls harmless. Clearing customView at the end
        // re-arms onShowCustomView.
        if (customView == null) {
            return;
        }

        if (fullScreenView != null) {
            fullScreenView.setVisibility(View.GONE);
            fullScreenView.removeView(customView);
        }

        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }

        customView = null;
    }

    @Override
    public boolean onCreateWindow(final WebView currentWebView, boolean dialog, boolean userGesture, Message resultMsg) {
        Log.v(TAG, "onCreateWindow");

        // The new WebView only catches the first URL of the popup. It routes that URL through
        // checkUrlLoading against the original WebView, loads unhandled URLs there, and then stops
        // the popup, so new-window links open in the original WebView.
        WebView newWebView = new WebView(activity);
        newWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (currentWebView != null && !checkUrlLoading(currentWebView, url)) {
                    currentWebView.loadUrl(url);
                }
                if (view != null) {
                    view.stopLoading();
                }
            }

        });

        if (resultMsg != null) {
            // The new WebView is delivered through the message's transport. sendToTarget completes
            // the request, and returning true reports that a window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            if (transport != null) {
                transport.setWebView(newWebView);
            }
            resultMsg.sendToTarget();
        }

        return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        Log.v(TAG, "onReceivedTitle. title: " + title);

        if (titleTextView == null) {
            Log.w(TAG, "titleTextView is null");
            return;
        }

        if (!TextUtils.isEmpty(title) && !title.contains("://") && title.length() <= 50) {
            titleTextView.setText(title);
        } else {
            titleTextView.setText("");
        }
    }

}
