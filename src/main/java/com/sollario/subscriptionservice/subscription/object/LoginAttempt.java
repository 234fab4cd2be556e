/*
 * Holds a user name, a password and two login listeners together as one mutable record with public
 * fields.
 */
package com.sollario.subscriptionservice.subscription.object;

import com.sollario.subscriptionservice.subscription.component.Listeners;

public class LoginAttempt
{
    public Listeners.Listener_SubscriptionLogin mListener;
    public Listeners.Listener_SubscriptionLogin mAttemptListener;
    public String mUserName;
    public String mPassword;
}
