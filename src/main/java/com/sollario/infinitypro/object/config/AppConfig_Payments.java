/*
 * Two payment flags, both false unless set.
 */
package com.sollario.infinitypro.object.config;

/**
 * Which in-app payments the app sells: subscriptions to the whole app and/or single editions.
 */
public class AppConfig_Payments {
    public boolean hasAppSubscriptions;
    public boolean hasAppSinglePayments;
}
