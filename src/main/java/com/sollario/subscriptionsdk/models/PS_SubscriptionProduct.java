/*
 * Plain holder of a store product id, compared by PS_IAPSubManager when adding Google products.
 */
package com.sollario.subscriptionsdk.models;

/**
 * A store product (SKU) the app sells.
 */
public class PS_SubscriptionProduct {

    public String product_id;

    public PS_SubscriptionProduct(String productId) {
        this.product_id = productId;
    }
}
