/*
 * Routes a forum WebView's navigation: shouldOverrideUrlLoading sorts each requested URL by
 * scheme, host and path into in-app deep-link actions, Android intents, store links, game launches
 * and reward callbacks, or lets the WebView load it. The page-load callbacks drive the optional
 * chrome of a ForumWebViewLayout: progress bar, back and forward buttons, refresh and stop
 * buttons, and the swap between web content and an error view. A load error is held in the isError
 * flag from onReceivedError until onPageFinished reads it, and each onPageStarted or URL override
 * clears it. setLayout can move the client onto a new set of views while keeping their current
 * visibility and enabled state.
 */
package com.zalvovan.forum.view.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.ForumViewConfiguration;
import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.forum.view.ForumWebView;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returning true from shouldOverrideUrlLoading keeps the WebView from loading the URL itself;
 * returning false, or the super result, lets it load normally.
 */
public class ForumWebViewClient extends WebViewClient {
    private static final String TAG = ForumWebViewClient.class.getCanonicalName();

    /**
     * Both casings are kept because the reward check uses String.contains, which is
     * case-sensitive.
     */
    private static final String REWARD_STRING_1 = "http://receiverewardok";
    private static final String REWARD_STRING_2 = "http://receiveRewardOk";
    public static final String CLICK_HOST = "click";
    public static final String FORUM_SCHEME = "forum";
    public static final String COMMONWEBSHOP_SCHEME = "commonwebshop";
    public static final String RUN_URL = "run://";
    /**
     * Marks where the follow-up URL starts inside a reward URL; everything after it is loaded
     * as-is.
     */
    private static final String ACTION_STRING = "action=";

    private static final int TITLE_MAX_LENGTH = 50;

    public static final String DEEPLINK_PATH = "/deeplink";

    /**
     * The view fields below are all null when the constructor gets no layout, and every UI helper
     * checks for null before touching them.
     */
    private Activity activity;
    private ForumViewConfiguration configuration;
    private ForumWebViewDialog dialog;

    private LinearLayout controllerLayout;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ProgressBar progressBar;
    private LinearLayout titlebarLayout;
    private TextView titleTextView;
    private FrameLayout webViewFrame;
    private View errorView;
    private Button floatingBackButton;

    /**
     * Passed into purchase URIs and added once to the one-time open log.
     */
    private String trackingId;

    private UIView.UIViewListener uiViewListener;

    /**
     * Set only by onReceivedError and cleared on each page start or URL override, so
     * onPageFinished shows the error view only for the load that failed.
     */
    private boolean isError = false;
    /**
     * Keeps log 600/6 to a single send for the life of this client instance.
     */
    private boolean completeOpenLog;

    /**
     * layout may be null; then no view is bound until setLayout is called, and the page callbacks
     * skip all UI updates.
     */
    public ForumWebViewClient(Activity activity, ForumWebViewLayout layout, ForumViewConfiguration configuration,
                              String trackingId, ForumWebViewDialog dialog, UIView.UIViewListener listener) {
        this.activity = activity;
        this.configuration = configuration;
        this.dialog = dialog;

        if (layout != null) {
            this.controllerLayout = layout.getControllerLayout();
            this.backButton = layout.getBackPressedButton();
            this.forwardButton = layout.getForwardButton();
            this.refreshButton = layout.getRefreshButton();
            this.stopButton = layout.getStopButton();
            this.progressBar = layout.getProgressBar();
            this.titlebarLayout = layout.getTitlebarLayout();
            this.titleTextView = layout.getTitleTextView();
            this.webViewFrame = layout.getWebViewFrameLayout();
            this.errorView = layout.getErrorView();
            this.floatingBackButton = layout.getFloatingBackButton();
        }

        this.trackingId = trackingId;
        this.uiViewListener = listener;

        completeOpenLog = false;
    }

    /**
     * Rebinds to the views of a new layout. For each view, when both the old and new one exist,
     * the new view takes the old one's visibility and enabled state, so a page already loaded
     * keeps its chrome. A view the new layout lacks becomes null here even if an old one existed,
     * and a new view with no old counterpart keeps whatever state it was inflated with.
     */
    public void setLayout(ForumWebViewLayout layout) {
        if(layout == null) {
            return;
        }

        LinearLayout newControllerLayout = layout.getControllerLayout();
        if(newControllerLayout != null && controllerLayout != null) {
            newControllerLayout.setVisibility(controllerLayout.getVisibility());
            newControllerLayout.setEnabled(controllerLayout.isEnabled());
        }
        controllerLayout = newControllerLayout;

        ImageButton newBackPressedButton = layout.getBackPressedButton();
        if(newBackPressedButton != null && backButton != null) {
            newBackPressedButton.setVisibility(backButton.getVisibility());
            newBackPressedButton.setEnabled(backButton.isEnabled());
        }
        backButton = newBackPressedButton;

        ImageButton newForwardButton = layout.getForwardButton();
        if(newForwardButton != null && forwardButton != null) {
            newForwardButton.setVisibility(forwardButton.getVisibility());
            newForwardButton.setEnabled(forwardButton.isEnabled());
        }
        forwardButton = newForwardButton;

        ImageButton newRefreshButton = layout.getRefreshButton();
        if(newRefreshButton != null && refreshButton != null) {
            newRefreshButton.setVisibility(refreshButton.getVisibility());
            newRefreshButton.setEnabled(refreshButton.isEnabled());
        }
        refreshButton = newRefreshButton;

        ImageButton newStopButton = layout.getStopButton();
        if(newStopButton != null && stopButton != null) {
            newStopButton.setVisibility(stopButton.getVisibility());
            newStopButton.setEnabled(stopButton.isEnabled());
        }
        stopButton = newStopButton;

        ProgressBar newProgressBar = layout.getProgressBar();
        if(newProgressBar != null && progressBar != null) {
            newProgressBar.setVisibility(progressBar.getVisibility());
            newProgressBar.setEnabled(progressBar.isEnabled());
        }
        progressBar = newProgressBar;

        LinearLayout newTitlebarLayout = layout.getTitlebarLayout();
        if(newTitlebarLayout != null && titlebarLayout != null) {
            newTitlebarLayout.setVisibility(titlebarLayout.getVisibility());
            newTitlebarLayout.setEnabled(titlebarLayout.isEnabled());
        }
        titlebarLayout = newTitlebarLayout;

        // The title is the only view whose text is carried over, since the page title is set once
        // and would otherwise be lost.
        TextView newTitleTextView = layout.getTitleTextView();
        if(newTitleTextView != null && titleTextView != null) {
            newTitleTextView.setVisibility(titleTextView.getVisibility());
            newTitleTextView.setEnabled(titleTextView.isEnabled());
            newTitleTextView.setText(titleTextView.getText());
        }
        titleTextView = newTitleTextView;

        FrameLayout newWebViewFrameLayout = layout.getWebViewFrameLayout();
        if(newWebViewFrameLayout != null && webViewFrame != null) {
            newWebViewFrameLayout.setVisibility(webViewFrame.getVisibility());
            newWebViewFrameLayout.setEnabled(webViewFrame.isEnabled());
        }
        webViewFrame = newWebViewFrameLayout;

        View newErrorView = layout.getErrorView();
        if(newErrorView != null && errorView != null) {
            newErrorView.setVisibility(errorView.getVisibility());
            newErrorView.setEnabled(errorView.isEnabled());
        }
        errorView = newErrorView;

        Button newFloatingBackButton = layout.getFloatingBackButton();
        if(newFloatingBackButton != null && floatingBackButton != null) {
            newFloatingBackButton.setVisibility(floatingBackButton.getVisibility());
            newFloatingBackButton.setEnabled(floatingBackButton.isEnabled());
        }
        floatingBackButton = newFloatingBackButton;
    }

    /**
     * First callback of a load: clears any earlier error, shows the progress bar and shows the
     * stop button in place of refresh.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.v(TAG, "onPageStarted : " + url);

        isError = false;

        // progress, back, forward, stop 세팅
        setProgressBar(View.VISIBLE);
        setBackForward(view);
        setStop();

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Log.v(TAG, "shouldOverrideUrlLoading : " + url);

        isError = false;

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

        // Relative or malformed URLs with no scheme are left to the WebView to load.
        if (TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");
            return false;
        }

        // Every URL in the deep-link scheme is consumed (returns true) whether or not its action
        // succeeds, so the WebView never tries to load it as a page.
        if (scheme.equalsIgnoreCase(ForumWebViewDeepLinkManager.getScheme())) {
            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            // Under host nmwebview the path picks the action and must match exactly, e.g. "/run"
            // but not "/Run" or "/run/". Failures are reported to the dialog with a DEEPLINK code
            // from -6211200 to -6211205.
            if (host.equalsIgnoreCase("nmwebview")) {
                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }

                switch (path) {
                    case "/run":
                        String gameCode = uri.getQueryParameter("gamecode");
                        Log.d(TAG, "/run gameCode:" + gameCode);

                        if (TextUtils.isEmpty(gameCode)) {
                            Log.d(TAG, "/run gameCode is null or empty");
                            dialog.reportResult("DEEPLINK", -6211200, "gameCode is null or empty");
                            return true;
                        }

                        // The game info URL comes from the shared session, so the session must
                        // already be set up before a /run link is followed.
                        String gameInfoURL = SessionImpl.getInstance().getUrl("gameInfoUrl");
                        DialogUtility.showRunorInstallGame(activity, gameInfoURL, gameCode, 0, null);
                        break;
                    case "/show":
                        String popupUrl = uri.getQueryParameter("url");
                        Log.d(TAG, "/show url:" + popupUrl);

                        if (TextUtils.isEmpty(popupUrl)) {
                            Log.d(TAG, "/show url is null or empty");
                            dialog.reportResult("DEEPLINK", -6211201, "url is null or empey");
                            return true;
                        }

                        // The url parameter is itself treated as a deep link, e.g. "?url="
                        // followed by an encoded deep-link URI, and is not loaded in this WebView.
                        ForumWebViewDeepLinkManager.startDeepLink(Uri.parse(popupUrl));
                        break;
                    case "/purchase":
                        String productCode = uri.getQueryParameter("productCode");
                        // A missing productCode ends the action without a result report, unlike
                        // /run and /show.
                        if (TextUtils.isEmpty(productCode)) {
                            Log.d(TAG, "/purchase productCode is null or empty");
                            return true;
                        }

                        ForumWebViewDeepLinkManager.startDeepLink(ForumWebViewDeepLinkManager.getPurchaseUri(trackingId, productCode));
                        break;
                    case "/reward":
                        // Only a page that the dialog recognises as its own origin can trigger the
                        // reward; from any other page the link is consumed and nothing happens.
                        if (!dialog.isOwnPage(webView)) {
                            Log.w(TAG, "/reward from a page of another origin");
                            break;
                        }
                        if (uiViewListener != null) {
                            uiViewListener.onRewarded();
                        }

                        String rewardCallback = uri.getQueryParameter("callback");
                        // The callback name must match the CALLBACK_NAME pattern before it is
                        // spliced into a javascript: URL, and it is called with no arguments.
                        if (!TextUtils.isEmpty(rewardCallback) && rewardCallback.matches(ForumWebViewDialog.CALLBACK_NAME)) {
                            webView.loadUrl("javascript:" + rewardCallback + "()");
                        }
                        break;
                    case "/paste":
                        String callback = uri.getQueryParameter("callback");
                        // only a page of the forum's own origin is given the clipboard
                        String clipdata = dialog.isOwnPage(webView) ? Utils.getClipData(activity) : null;
                        // For a page of another origin clipdata is null here, which leads to the
                        // -6211203 report below rather than a callback.
                        Log.v("clipData", clipdata);
                        // A missing or non-matching callback name is reported as -6211204 even
                        // when clipboard text exists.
                        if (!TextUtils.isEmpty(callback) && callback.matches(ForumWebViewDialog.CALLBACK_NAME)) {
                            if (!TextUtils.isEmpty(clipdata)) {
                                // clipboard text is passed as a quoted JS string literal
                                webView.loadUrl("javascript:" + callback + "(" + JSONObject.quote(clipdata) + ")");
                            } else {
                                Log.w(TAG, "clipData is null or empty");
                                dialog.reportResult("DEEPLINK", -6211203, "clipData is null or empty");
                            }
                        } else {
                            dialog.reportResult("DEEPLINK", -6211204, "callbackString is null or empty");
                        }
                        break;
                    case "/copy":
                        // Unlike /paste and /reward, /copy writes to the clipboard without
                        // checking the page's origin.
                        String copyText = uri.getQueryParameter("text");
                        Log.v("copyText", copyText);
                        if (!TextUtils.isEmpty(copyText)) {
                            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                ClipData clip = ClipData.newPlainText("simple text", copyText);
                                clipboard.setPrimaryClip(clip);
                            }
                        } else {
                            Log.w(TAG, "copyText is null or empty");
                            dialog.reportResult("DEEPLINK", -6211205, "text is nil or empty");
                        }
                        break;
                    case "/sendlog":
                        String logId = uri.getQueryParameter("logId");
                        String detailId = uri.getQueryParameter("logDetailId");
                        String logDes = uri.getQueryParameter("logDes");

                        // logId and logDetailId must be decimal integers and logDes a JSON object;
                        // any parse failure listed below is printed and the log is dropped.
                        try {
                            int intLogId = Integer.parseInt(logId);
                            int intDetailId = Integer.parseInt(detailId);

                            Map<String, Object> map = Utils.toMap(new JSONObject(logDes));
                            // Only log id 600 is forwarded; any other id is parsed and then
                            // discarded. For 600, detail 6 is sent once per client with trackingId
                            // added, and every other detail is sent each time.
                            if (intLogId == 600) {
                                // 600/6 은 1회성 로그로 처음 오픈시 trackingId 정보를 한번만 넘기면 된다.
                                if (intDetailId == 6) {
                                    if (!completeOpenLog) {
                                        map.put("trackingId", trackingId);
                                        ForumWebViewLog.sendLog(intLogId, intDetailId, map);
                                        completeOpenLog = true;
                                    }
                                } else {
                                    ForumWebViewLog.sendLog(intLogId, intDetailId, map);
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        break;
                    default:
                        Log.w(TAG, "undefined path.");
                        break;
                }
            } else if (host.equalsIgnoreCase("app.event.manager")) {
                ForumWebViewDeepLinkManager.startDeepLink(uri);
                ForumWebView.getInstance().close();
            } else { // custom interface Action
                // Any other host is treated as a custom action: the URL gets a close marker and a
                // callback name appended, falling back to "forum" when the shared WebView has no
                // callback set.
                String deepLinkURL = ForumWebViewDeepLinkManager.appendClose(url).toString();
                String callback = ForumWebView.getInstance().getCallback();
                if(TextUtils.isEmpty(callback)) {
                    callback = "forum";
                }
                ForumWebViewDeepLinkManager.startDeepLink(ForumWebViewDeepLinkManager.appendCallback(deepLinkURL, callback));
            }

            return true;
        } else if (scheme.equalsIgnoreCase("intent")) {
            Intent intent = null;
            try {
                // Parses an intent: URI into an Intent. Adding CATEGORY_BROWSABLE and clearing the
                // component and selector means only activities that accept browsable links can be
                // started, not an explicit class named in the URI.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                // intent is null only when parseUri itself failed, in which case there is nothing
                // to fall back on.
                if (intent == null)
                    return true;
                // When no activity matches, a browser_fallback_url extra with an http or https URL
                // is loaded in this WebView; otherwise the Play Store page for the intent's
                // package is opened if a package is named.
                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                if (URLUtil.isNetworkUrl(fallbackUrl)) {
                    webView.loadUrl(fallbackUrl);
                    return true;
                }
                String packageName = intent.getPackage();
                if (!TextUtils.isEmpty(packageName)) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException marketNotFound) {
                        marketNotFound.printStackTrace();
                    }
                    return true;
                }
            }

            // A URI syntax error or an intent with neither fallback still ends here, so the
            // intent: URL is never loaded as a page.
            return true;
        } else if (scheme.equalsIgnoreCase("market")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

            return true;
        } else if (url.startsWith(FORUM_SCHEME)) {
            if (CLICK_HOST.equals(host) && DEEPLINK_PATH.equals(path)) {
                String deeplink = uri.getQueryParameter("url");
                if(!TextUtils.isEmpty(deeplink)) {
                    ForumWebViewDeepLinkManager.startDeepLink(Uri.parse(deeplink));
                } else {
                    Log.e(TAG, "click event: deeplink url is null");
                }

            }

            return true;
        } else if (url.startsWith(COMMONWEBSHOP_SCHEME)) {
            // The productCode is passed on even when absent, leaving that case to getPurchaseUri.
            if (CLICK_HOST.equals(host)) {
                String productCode = uri.getQueryParameter("productCode");
                ForumWebViewDeepLinkManager.startDeepLink(ForumWebViewDeepLinkManager.getPurchaseUri(trackingId, productCode));
            }

            return true;
        }
        else if (url.contains(RUN_URL)) {
            Log.d(TAG, "RUN WINDOW");
            String gameCode = url.substring(url.indexOf(RUN_URL) + RUN_URL.length());

            String gameInfoURL = SessionImpl.getInstance().getUrl("gameInfoUrl");
            DialogUtility.showRunorInstallGame(activity, gameInfoURL, gameCode, 0, null);

            return true;
        } else if (url.contains(REWARD_STRING_1) || url.contains(REWARD_STRING_2)) {
            Log.d(TAG, "showViewListener. onRewarded");

            if (uiViewListener != null) {
                uiViewListener.onRewarded();
            }

            int actionIndex = url.indexOf(ACTION_STRING);
            if (actionIndex > -1) {
                String actionUrl = url.substring(actionIndex + ACTION_STRING.length());
                Log.d("shouldOverrideUrlLoading - substring", actionUrl);
                webView.loadUrl(actionUrl);
                return true;
            }
        }

        return super.shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Last callback of a load: hides the progress bar, shows either the page or the error view
     * depending on isError, refreshes back and forward from the history, and puts the refresh
     * button back.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        Log.v(TAG, "onPageFinished : " + url);

        // progress, error, back, forward, refresh 세팅
        setProgressBar(View.GONE);
        // Must run after onReceivedError has had its chance to set isError for this load.
        setErrorView(view);
        setBackForward(view);
        setRefresh();

        super.onPageFinished(view, url);
    }

    /**
     * Only records the failure; the view swap waits for onPageFinished.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.w(TAG, "onReceivedError : " + failingUrl);

        isError = true;

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Resets progress to 0 on both show and hide, so each load starts from an empty bar. It does
     * nothing when the configuration turns the progress bar off.
     */
    private void setProgressBar(int visibility) {
        if (configuration.isUseProgressBar() && progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(visibility);
        }
    }

    private void setFloatingBack(WebView view) {
        if (!configuration.isUseControllerBar() && configuration.isUseFloatingBackButton() && floatingBackButton != null) {
            if (view.canGoBack()) {
                floatingBackButton.setVisibility(View.VISIBLE);
            } else {
                floatingBackButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Back and forward are enabled from the WebView's own history, e.g. on the first page
     * canGoBack is false, so back is disabled. Buttons the controller bar configuration leaves out
     * are never touched.
     */
    private void setBackForward(WebView view) {
        if (!configuration.isUseControllerBar() || controllerLayout == null) {
            return;
        }

        if (configuration.getControllerBarConfiguration().isUseBack() && backButton != null) {
            if (view.canGoBack()) {
                backButton.setEnabled(true);
            } else {
                backButton.setEnabled(false);
            }
        }

        if (configuration.getControllerBarConfiguration().isUseForward() && forwardButton != null) {
            if (view.canGoForward()) {
                forwardButton.setEnabled(true);
            } else {
                forwardButton.setEnabled(false);
            }
        }
    }

    /**
     * Refresh and stop share one slot: after a load, refresh is shown and stop hidden. setStop
     * does the reverse at page start. Both need the controller bar with refresh turned on and both
     * buttons present.
     */
    private void setRefresh() {

        if (!configuration.isUseControllerBar() || controllerLayout == null ||
                !configuration.getControllerBarConfiguration().isUseRefresh() ||
                refreshButton == null || stopButton == null) {
            return;
        }

        refreshButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
    }

    private void setStop() {
        if (!configuration.isUseControllerBar() || controllerLayout == null ||
                !configuration.getControllerBarConfiguration().isUseRefresh() ||
                refreshButton == null || stopButton == null) {
            return;
        }

        stopButton.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
    }

    /**
     * Needs the frame, the WebView, the error view and the title view all present; if any is
     * missing it logs and leaves the current visibility as it is.
     */
    private void setErrorView(WebView view) {
        if (webViewFrame == null) {
            Log.w(TAG, "webViewFrame is null");
            return;
        }

        if (view == null) {
            Log.w(TAG, "webView is null");
            return;
        }

        if (errorView == null) {
            Log.w(TAG, "errorView is null");
            return;
        }

        if (titleTextView == null) {
            Log.w(TAG, "titleTextView is null");
            return;
        }

        // On error the frame, page and title are hidden together so that only the error view
        // remains on screen.
        if (isError) {
            // Error View
            webViewFrame.setVisibility(View.GONE);
            view.setVisibility(View.GONE);
            titleTextView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);

            // Stops any loading still in progress for the failed page once the error view is up.
            view.stopLoading();
        } else {
            // Web View
            webViewFrame.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }
    }
}
