// Stands in for a device's WebView where Robolectric's differs: a javascript: URL runs script in the
// page shown and does not replace it, so getUrl still answers that page.
package com.zalvovan.start;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    private String page;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        if (!url.startsWith("javascript:")) {
            page = url;
        }
    }

    @Implementation
    @Override
    protected String getUrl() {
        return page;
    }
}
