/*
 * Plain data holder with no logic. All fields stay null until whoever builds it fills them.
 */
package com.sollario.subscriptionservice.subscription.object.config;

import java.util.HashMap;

/**
 * Container for one in-app product of a subscription module, as configured in the appConfig ("androidProducts")
 */
public class AppConfig_InAppPurchase
{
	public String mName;
	public String mBundle;
	public HashMap<String, Boolean> mUnlocks;
}
