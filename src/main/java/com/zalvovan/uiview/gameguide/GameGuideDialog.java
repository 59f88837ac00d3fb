package com.zalvovan.uiview.gameguide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.GameGuideViewConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The game guide: the guide page in a WebView (layout nm_game_guide_view), a close button and
 * the "do not show today" box. Links of the game's deep-link scheme on the page go to the kits
 * they name. {@link #close()} (the button, the back key) tells the listener onClosed; a bare
 * dismiss tells it nothing.
 */
public class GameGuideDialog extends Dialog {
    private final UIView.UIViewListener listener;
    private final WebView webView;
    private final String url;
    private final CheckBox notShowToday;

    @SuppressLint("SetJavaScriptEnabled")
    public GameGuideDialog(Activity activity, int theme, String url, GameGuideViewConfiguration configuration, UIView.UIViewListener listener) {
        super(activity, theme);
        this.listener = listener;
        this.url = url;

        setContentView(resourceId("nm_game_guide_view", "layout"));
        findViewById(resourceId("nm_game_guide_close", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        notShowToday = findViewById(resourceId("nm_game_guide_not_show_today", "id"));
        webView = findViewById(resourceId("nm_game_guide_webview", "id"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // The URL form is the one every API level calls (the request form hands on to it).
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (SessionImpl.getInstance().getDeepLinkScheme().equalsIgnoreCase(uri.getScheme())) {
                    GameGuideDeepLinkManager.startDeepLink(uri);
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(url);
    }

    private int resourceId(String name, String type) {
        return getContext().getResources().getIdentifier(name, type, getContext().getPackageName());
    }

    /**
     * Closes the guide and tells the listener. With "do not show today" checked, the day is saved
     * under the guide's URL, which GameGuide reads before it shows the guide.
     */
    public void close() {
        if (notShowToday.isChecked()) {
            GameGuideDataManager.saveTransaction(getContext(), url,
                    new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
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

    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }

    public void onConfigurationChanged() {
        // The full-screen window and the page follow the new size by themselves.
    }
}
