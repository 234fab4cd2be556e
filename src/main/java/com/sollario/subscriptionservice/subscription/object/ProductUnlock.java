/*
 * Serializable so it can be saved inside AppConfig_ProductsUnlock lists. Keep serialVersionUID
 * unchanged, or saved lists stop deserializing.
 */
package com.sollario.subscriptionservice.subscription.object;

import java.io.Serializable;

/**
 * One store product (sku) and whether it is a subscription or a single purchase
 */
public class ProductUnlock implements Serializable
{
	private static final long serialVersionUID = 6905731184420918374L;

	public boolean isSubscription;
	public String productSku;
}
