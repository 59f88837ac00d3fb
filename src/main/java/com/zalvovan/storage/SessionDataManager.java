package com.zalvovan.storage;

import android.content.Context;

import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.base.PlatformDetails;

/**
 * Session values kept in the app's data, read from where they live: the device key in the auth
 * data, the country code in the platform details.
 */
public class SessionDataManager {
    public static String getCountryCode(Context context) {
        return PlatformDetails.INSTANCE.getCountryCode(context);
    }

    public static String getDeviceKey(Context context) {
        return AuthDataManager.INSTANCE.getDeviceKey(context);
    }
}
