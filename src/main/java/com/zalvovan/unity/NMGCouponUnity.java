/*
 * Hands the coupon view's location constant and view configuration to static callers, moving
 * configuration across as JSON text. A private helper maps integer codes to the immersive mode
 * enum.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.uiview.Coupon;
import com.zalvovan.uiview.CouponViewConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGCouponUnity {
    private static final String TAG = NMGCouponUnity.class.getSimpleName();
    public static final String VERSION = "1.4.1.4000.1";

    public static int nmg_coupon_get_location() {
        return Coupon.COUPON;
    }

    public static void nmg_coupon_setViewConfiguration(String jsonStrConfiguration) {
        Log.i(TAG, "nmg_coupon_setViewConfiguration  (configuration: " + jsonStrConfiguration + ")");

        JSONObject configuration = null;

        // Invalid JSON leaves configuration null after the stack trace is printed, and that null
        // is passed to the builder as is.
        try {
            configuration = new JSONObject(jsonStrConfiguration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Coupon.setViewConfiguration(new CouponViewConfiguration.Builder()
                .setJSONObject(configuration)
                .build());
    }

    public static String nmg_coupon_getDefaultValue() {
        // A builder with nothing set yields the default configuration, which is returned as JSON
        // text.
        String defaultConfigJson = new CouponViewConfiguration.Builder().build().toJSONObject().toString();
        Log.i(TAG, "nmg_coupon_getDefaultValue  (configuration: " + defaultConfigJson + ")");
        return defaultConfigJson;
    }

    /**
     * Maps 0 to NONE, 1 to USE and 2 to NOT_USE; any other value, such as 3 or -1, keeps the NONE
     * set before the switch.
     */
    private static CouponViewConfiguration.ImmersiveMode getImmersiveMode(int mode) {
        CouponViewConfiguration.ImmersiveMode immersiveMode = CouponViewConfiguration.ImmersiveMode.NONE;
        switch (mode) {
            case 0:
                immersiveMode = CouponViewConfiguration.ImmersiveMode.NONE;
                break;
            case 1:
                immersiveMode = CouponViewConfiguration.ImmersiveMode.USE;
                break;
            case 2:
                immersiveMode = CouponViewConfiguration.ImmersiveMode.NOT_USE;
                break;
            default:
                break;
        }
        return immersiveMode;
    }
}
