/*
 * Groups one subscription module's settings: a type string, four meta strings, a map of unlock ids
 * and a list of in-app purchase entries.
 */
package com.sollario.subscriptionservice.subscription.object.config;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Container for subscription config, used to retrieve properties configured in the appConfig
 */
public class AppConfig_SubscriptionModule
{
    public String mType;
    public String mMeta1;
    public String mMeta2;
    public String mMeta3;
    public String mMeta4;
    /**
     * SubscriptionService.hasUnlocks tests only for key presence, using the id lowercased in the
     * English locale, so keys must be stored lowercase to match.
     */
    public HashMap<String, Boolean> mUnlocks;
    public ArrayList<AppConfig_InAppPurchase> mInApps;
}
