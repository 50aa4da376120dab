/*
 * getAdvertisingIdInfo always throws here; Google's client returns an Info where Play services
 * answer.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google's ad-id client, which needs Google Play services: it answers as a device
 * without them, so there is never an id. Not shipped in the library's jar.
 */
public final class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services are not available");
    }

    public static final class Info {
        public String getId() {
            return null;
        }
    }
}
