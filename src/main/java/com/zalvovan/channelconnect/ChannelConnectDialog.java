package com.zalvovan.channelconnect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.ChannelConnect;
import com.zalvovan.uiview.ChannelConnectConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The channel-connect popup: the reward page in a WebView (layout nm_channel_connect_view, inside
 * nm_channel_connect_dimmed_view on a dim background with a stroke of the configured colour when
 * dim is on), with the parts its configuration asks for: the title bar with a close button, the
 * floating back button, the controller bar and its buttons, the progress bar while a page loads,
 * and the "do not show today" row. A page that cannot be loaded gives way to the network-error
 * view. Links of the game's deep-link scheme on the page go to the kits they name.
 * {@link #close()} (the close button, the back key) tells the listener onClosed; a bare dismiss
 * tells it nothing.
 */
public class ChannelConnectDialog extends Dialog {
    /** The window around a dimmed popup: translucent black. */
    private static final int DIM = 0x99000000;

    private final UIView.UIViewListener listener;
    private final WebView webView;
    private final CheckBox notShowToday;

    @SuppressLint("SetJavaScriptEnabled")
    public ChannelConnectDialog(Activity activity, int themeId, String url, final ChannelConnectConfiguration configuration, UIView.UIViewListener listener) {
        super(activity, themeId);
        this.listener = listener;

        setContentView(configuration.isUseDim() ? R.layout.nm_channel_connect_dimmed_view : R.layout.nm_channel_connect_view);
        if (configuration.isUseDim()) {
            getWindow().setBackgroundDrawable(new ColorDrawable(DIM));
            try {
                findViewById(R.id.nm_channel_connect_dimmed_stroke_view).setBackgroundColor(Color.parseColor(configuration.getStrokeColor()));
            } catch (IllegalArgumentException e) {
                // A colour Color cannot read leaves the popup without a stroke.
            }
        }
        setShown(R.id.nm_channel_connect_titlebar, configuration.isUseTitleBar());
        setShown(R.id.nm_channel_connect_floating_back, configuration.isUseFloatingBackButton());
        setShown(R.id.nm_channel_connect_not_show_today, configuration.isUseNotShowToday());
        setShown(R.id.nm_channel_connect_controller, configuration.isUseControllerBar());
        setShown(R.id.nm_channel_connect_progressbar, configuration.isUseProgressBar());
        notShowToday = findViewById(R.id.nm_channel_connect_checkbox);
        webView = findViewById(R.id.nm_channel_connect_webview);
        final View progressBar = findViewById(R.id.nm_channel_connect_progressbar);
        final View errorView = findViewById(R.id.nm_channel_connect_error_layout);
        final TextView title = findViewById(R.id.nm_channel_connect_title);

        findViewById(R.id.nm_channel_connect_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        findViewById(R.id.nm_channel_connect_floating_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    close();
                }
            }
        });
        ChannelConnectConfiguration.ControllerBarConfiguration bar = configuration.getControllerBarConfiguration();
        setButton(R.id.nm_channel_connect_backpressed, bar.isUseBack(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goBack();
            }
        });
        setButton(R.id.nm_channel_connect_forward, bar.isUseForward(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goForward();
            }
        });
        setButton(R.id.nm_channel_connect_refresh, bar.isUseRefresh(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });
        setButton(R.id.nm_channel_connect_browser, bar.isUseBrowser(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl())));
            }
        });
        setButton(R.id.nm_channel_connect_share, bar.isUseShare(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getContext().startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                        .setType("text/plain").putExtra(Intent.EXTRA_TEXT, webView.getUrl()), null));
            }
        });
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorView.setVisibility(View.GONE);
                webView.reload();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // The URL form is the one every API level calls (the request form hands on to it).
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (SessionImpl.getInstance().getDeepLinkScheme().equalsIgnoreCase(uri.getScheme())) {
                    ChannelConnectDeepLinkManager.startDeepLink(uri);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (configuration.isUseProgressBar()) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String text) {
                title.setText(text);
            }
        });
        webView.loadUrl(url);
    }

    private void setShown(int id, boolean shown) {
        findViewById(id).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void setButton(int id, boolean shown, View.OnClickListener onClick) {
        setShown(id, shown);
        findViewById(id).setOnClickListener(onClick);
    }

    /**
     * Closes the popup and tells the listener. With "do not show today" checked, the popup stays
     * away for the rest of the day: the day is saved under the channel-connect URL, the key
     * ChannelConnect reads it by.
     */
    public void close() {
        if (notShowToday.isChecked()) {
            try {
                JSONObject transaction = new JSONObject()
                        .put("url", ChannelConnect.getInstance().getChannelConnectUrl())
                        .put("date", new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
                ChannelConnectDataManager.saveTransaction(getContext(), transaction);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        dismiss();
        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    public void onConfigurationChanged() {
        // The full-screen window and the page follow the new size by themselves.
    }
}
