package com.zalvovan.uiview;

import com.zalvovan.Log;

/**
 * The coupon view. The game shows no coupon screen: Unity reads its location and sets its view
 * configuration, which is kept for it.
 */
public class Coupon {
    private static final String TAG = Coupon.class.getName();

    /** The coupon view's location; no plug-in of the game holds one, so it stays 0. */
    public static int COUPON;

    static CouponViewConfiguration configuration;

    public static void setViewConfiguration(CouponViewConfiguration configuration) {
        String param = "Parameters\n" + "configuration : " + configuration;
        Log.APICalled("void Coupon.setViewConfiguration()", param);
        Log.d(TAG, param);

        Coupon.configuration = configuration;
    }
}
