/*
 * Stand-in for the Amazon In-App Purchasing SDK (not served by any registry): the kinds of
 * product.
 */
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
