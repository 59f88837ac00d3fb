package com.zalvovan.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import com.zalvovan.core.SessionImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Cookies the SDK's web views send.
 */
public class CookieHelper {
    /** The platform's web domains. */
    private static final String[] DOMAINS = {".gamesite-net.example", ".gamesite.example", ".gamesite-cn.example"};
    /** The constants naming the web pages the SDK's web views load. */
    private static final String[] WEB_PAGE_URL_KEYS = {"gameGuideUrl", "forumWebViewUrl"};

    /**
     * Sets the cookies (those without a value are left out) for the platform's web domains and
     * for the hosts of the web pages the constants name.
     */
    public static void setZalvovanCookies(Context context, Map<String, String> cookies) {
        List<String> domains = new ArrayList<>(Arrays.asList(DOMAINS));
        for (String key : WEB_PAGE_URL_KEYS) {
            String url = SessionImpl.getInstance().getUrl(key);
            String host = url == null ? null : Uri.parse(url).getHost();
            if (host != null && !host.isEmpty()) {
                domains.add(host);
            }
        }
        for (String domain : domains) {
            for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                if (cookie.getValue() != null) {
                    setCookie(context, domain, cookie.getKey(), cookie.getValue());
                }
            }
        }
        CookieManager.getInstance().flush();
    }

    /** Sets a cookie for the domain ("." first means its subdomains too), over https. */
    public static void setCookie(Context context, String domain, String name, String value) {
        String host = domain.startsWith(".") ? domain.substring(1) : domain;
        CookieManager.getInstance().setCookie("https://" + host,
                name + "=" + value + "; Domain=" + domain + "; Path=/");
    }
}
