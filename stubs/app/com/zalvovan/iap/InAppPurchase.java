// Stand-in for the game's in-app purchase kit, a billing service outside this program (not
// rebuilt): the plug-in of res/xml/nmplugin.xml at the deep-link host "iap". It takes a purchase
// (<scheme>://iap/purchase?productCode=&trackingId=), prints it and answers unpaid: no store
// stands behind it, so nothing is charged and nothing is granted.
package com.zalvovan.iap;

import android.net.Uri;

import com.zalvovan.plugin.IDeepLink;

public class InAppPurchase implements IDeepLink {
    private static final InAppPurchase instance = new InAppPurchase();

    public static InAppPurchase getInstance() {
        return instance;
    }

    @Override
    public void onDeepLink(Uri uri) {
        if ("/purchase".equals(uri.getPath())) {
            System.out.println("[Billing] purchase " + uri.getQueryParameter("productCode")
                    + " (tracking ID " + uri.getQueryParameter("trackingId") + "): unpaid, nothing granted");
        }
    }
}
