/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served by any registry): an ad request to
 * Google Ad Manager (DoubleClick for Publishers), with its custom targeting.
 */
package com.google.android.gms.ads.doubleclick;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PublisherAdRequest {

    private final Map<String, String> mCustomTargeting;

    private PublisherAdRequest(Builder builder) {
        mCustomTargeting = new LinkedHashMap<String, String>(builder.mCustomTargeting);
    }

    /**
     * This stub returns a Map, where the library returns a Bundle.
     */
    public Map<String, String> getCustomTargeting() {
        return mCustomTargeting;
    }

    public static final class Builder {

        private final Map<String, String> mCustomTargeting = new LinkedHashMap<String, String>();

        public Builder addCustomTargeting(String key, String value) {
            mCustomTargeting.put(key, value);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
