// Stand-in for play-services-ads-identifier's AdvertisingIdClient (ad services are not rebuilt):
// the device has one advertising ID, made when it is first asked for.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final String DEVICE_ADVERTISING_ID = UUID.randomUUID().toString();

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /** Blocks like the real call; not for the main thread. */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        return new Info(DEVICE_ADVERTISING_ID);
    }
}
