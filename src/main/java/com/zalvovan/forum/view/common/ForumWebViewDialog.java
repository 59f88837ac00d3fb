/*
 * Shows a forum URL in a full-screen dialog and bridges it to the game activity. The constructor
 * builds a WebView with JavaScript, DOM storage and pop-up windows enabled, plus a hidden
 * full-screen frame. It then picks the layout and hands that layout to a ForumWebViewClient and a
 * ForumWebChromeClient before loading the URL. The owning activity must pass on resume, pause,
 * configuration changes and activity results, since the WebView's lifecycle, the layout rebuild
 * and the file chooser's answer depend on those calls. Closing, back navigation and command
 * results are logged under one tracking ID per dialog.
 */
package com.zalvovan.forum.view.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalvovan.ForumViewConfiguration;
import com.zalvovan.Log;
import com.zalvovan.UIView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The forum's full-screen dialog: a WebView on the URL it was opened with, in the layout
 * nm_forum_webview (nm_forum_webview_dimmed when the configuration dims the game), run by
 * ForumWebViewLayout, ForumWebViewClient and ForumWebChromeClient. close() tells the listener.
 * Logs (ForumWebViewLog): 600/7 close {trackingId, location, url}, 600/8 a command's result
 * {trackingId, type, code, message}.
 */
public class ForumWebViewDialog extends Dialog {
    private static final String TAG = ForumWebViewDialog.class.getName();
    private static final int LOG_ID = 600;
    private static final int LOG_DETAIL_CLOSE = 7;
    private static final int LOG_DETAIL_RESULT = 8;
    public static final int FILE_CHOOSER_REQUEST_CODE = 6210;
    /** A page command's callback: the name of a script function, such as "onPaste" or "app.onPaste". */
    public static final String CALLBACK_NAME = "[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*";

    private final Activity activity;
    private final String url;
    private final ForumViewConfiguration configuration;
    private final int location;
    private final UIView.UIViewListener listener;
    /**
     * A fresh ID per dialog, shared with both clients and every log it sends, so one showing's
     * close and results can be joined.
     */
    private final String trackingId = UUID.randomUUID().toString();
    private final WebView webView;
    /**
     * Starts hidden (GONE); ForumWebViewLayout gets it alongside the WebView.
     */
    private final FrameLayout fullScreenView;
    private final ForumWebViewClient webViewClient;
    private final ForumWebChromeClient webChromeClient;
    /**
     * At most one chooser callback of each kind waits at a time; answerFileChooser answers it and
     * clears it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> uploadMessage;

    public ForumWebViewDialog(Activity activity, int theme, String url, ForumViewConfiguration configuration,
                              int location, UIView.UIViewListener listener) {
        super(activity, theme);
        this.activity = activity;
        this.url = url;
        this.configuration = configuration;
        this.location = location;
        this.listener = listener;

        // Created before createLayout because the layout receives this WebView, and it is kept for
        // the dialog's life so a layout rebuild does not reload the page.
        webView = new WebView(activity);
        webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        fullScreenView = new FrameLayout(activity);
        fullScreenView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullScreenView.setVisibility(View.GONE);

        // The window background is made transparent only in the dimmed case, so the dimmed layout
        // rather than the window's own background lies over the game.
        if (isUseDim()) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // createLayout calls setContentView and must run before the clients are built, since both
        // take the layout it returns.
        ForumWebViewLayout layout = createLayout();
        webViewClient = new ForumWebViewClient(activity, layout, configuration, trackingId, this, listener);
        webChromeClient = new ForumWebChromeClient(activity, layout, trackingId, this, listener);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        // Loaded last, after both clients are attached, so the first navigation already goes
        // through ForumWebViewClient.
        webView.loadUrl(url);
    }

    private boolean isUseDim() {
        // A null configuration counts as not dimmed.
        return configuration != null && configuration.isUseDim();
    }

    private ForumWebViewLayout createLayout() {
        String name = isUseDim() ? "nm_forum_webview_dimmed" : "nm_forum_webview";
        // The layout ID is looked up by name at run time in the activity's package.
        setContentView(activity.getResources().getIdentifier(name, "layout", activity.getPackageName()));
        return new ForumWebViewLayout(activity, activity, this, webView, fullScreenView, configuration);
    }

    public String getUrl() {
        return url;
    }

    /** Whether the page webView shows has the scheme, host and port of the URL the dialog opened. */
    public boolean isOwnPage(WebView webView) {
        // String.valueOf turns a null page URL into "null", which has no scheme and so fails the
        // comparison against a URL that has one. Only scheme and encoded authority (user info,
        // host, port) are compared, so the same host on another path counts as own, while another
        // port does not.
        Uri page = Uri.parse(String.valueOf(webView.getUrl()));
        Uri own = Uri.parse(url);
        return TextUtils.equals(page.getScheme(), own.getScheme()) && TextUtils.equals(page.getEncodedAuthority(), own.getEncodedAuthority());
    }

    /** Closes the dialog and tells the listener. */
    public void close() {
        // Dismissed before the listener hears onClosed, so the listener sees the dialog already
        // gone.
        dismiss();
        if (listener != null) {
            listener.onClosed();
        }
    }

    /**
     * Kept apart from close(), so a caller that closes for the user logs first, as onBackPressed
     * does.
     */
    public void sendCloseLog() {
        Map<String, Object> desc = new HashMap<>();
        desc.put("trackingId", trackingId);
        desc.put("location", location);
        desc.put("url", url);
        ForumWebViewLog.sendLog(LOG_ID, LOG_DETAIL_CLOSE, desc);
    }

    /** Reports the result of an in-page command, e.g. a bad command URL. */
    public void reportResult(String type, int code, String message) {
        // Written to the local log as well as sent as platform log 600/8.
        Log.w(TAG, type + " " + code + ": " + message);
        Map<String, Object> desc = new HashMap<>();
        desc.put("trackingId", trackingId);
        desc.put("type", type);
        desc.put("code", code);
        desc.put("message", message);
        ForumWebViewLog.sendLog(LOG_ID, LOG_DETAIL_RESULT, desc);
    }

    /** The system back goes back in the page, or closes as the floating back button does. */
    @Override
    public void onBackPressed() {
        // Page history is used up first; only at its start does back close the dialog.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            sendCloseLog();
            close();
        }
    }

    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }

    /** The layout is set again for the new configuration; the WebView and its page stay. */
    public void onConfigurationChanged() {
        // setContentView swaps the content for the new configuration; both clients get the new
        // layout so neither keeps working with the old one.
        ForumWebViewLayout layout = createLayout();
        webViewClient.setLayout(layout);
        webChromeClient.setLayout(layout);
    }

    public void onShowFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // Any earlier chooser still waiting is answered with no files first, so the WebView is not
        // left waiting for a callback that is being replaced.
        answerFileChooser(null);
        filePathCallback = callback;
        startFileChooser(params.createIntent());
    }

    public void openFileChooser(ValueCallback<Uri> callback) {
        answerFileChooser(null);
        uploadMessage = callback;
        // The single-file path asks for any openable content type.
        startFileChooser(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));
    }

    private void startFileChooser(Intent intent) {
        try {
            activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no file chooser: " + e);
            answerFileChooser(null);
        }
    }

    /** The file picked for the page's file chooser; a cancel answers it with none. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the activity can pass every result here.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE) {
            return;
        }
        Uri[] uris = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A multi-file pick arrives as ClipData; for example, three picked files give an array
            // of three URIs. A single pick arrives as getData.
            if (data.getClipData() != null) {
                uris = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = data.getClipData().getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                uris = new Uri[] {data.getData()};
            }
        }
        answerFileChooser(uris);
    }

    private void answerFileChooser(Uri[] uris) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(uris);
            filePathCallback = null;
        }
        if (uploadMessage != null) {
            // The single-file callback takes only the first URI; a cancel passes null.
            uploadMessage.onReceiveValue(uris == null ? null : uris[0]);
            uploadMessage = null;
        }
    }
}
