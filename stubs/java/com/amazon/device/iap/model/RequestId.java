/*
 * Stand-in for the Amazon In-App Purchasing SDK (not served by any registry): the id of one
 * PurchasingService request, repeated in its response.
 */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {

    private final String mId;

    public RequestId() {
        mId = UUID.randomUUID().toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RequestId && ((RequestId) other).mId.equals(mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @Override
    public String toString() {
        return mId;
    }
}
