/*
 * Holds the subscription settings: a button tint, a purchase URL, two image strings and the list
 * of module configs.
 */
package com.sollario.subscriptionservice.subscription.object.config;

import android.graphics.Color;

import java.util.ArrayList;

public class AppConfig_Subscriptions
{
    /**
     * Defaults to fully transparent when the config sets no tint.
     */
    public int mButtonTint = Color.TRANSPARENT;
    public String mPurchaseURL;
    public String mHeroImage;
    public String mHeaderImage;
    public ArrayList<AppConfig_SubscriptionModule> mModules;
}
