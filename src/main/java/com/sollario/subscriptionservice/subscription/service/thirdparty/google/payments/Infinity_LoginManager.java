/*
 * Adds only infinityURL to what PS_LoginManager provides. The fixed serialVersionUID keeps
 * serialized copies of this class readable across builds, as long as the value stays unchanged.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.google.payments;

import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

/**
 * Login manager class handed to PS_SubscriptionManager by PaymentsHelper.
 * Unlike com.sollario.infinity.components.manager.Infinity_LoginManager it is not bound to InfinityApplication,
 * so it serves any application; the purchase records and the login state are those of PS_LoginManager.
 */
public class Infinity_LoginManager extends PS_LoginManager
{
	private static final long serialVersionUID = -1870934412658710293L;

	/**
	 * Purchases address of the app (PaymentsHelper.purchasesURL), set once billing is ready
	 */
	public String infinityURL;
}
