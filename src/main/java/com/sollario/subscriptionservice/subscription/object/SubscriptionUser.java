/*
 * Holds no fields itself. Subclasses such as PaywayUser add the data, which is serialized together
 * with this base.
 */
package com.sollario.subscriptionservice.subscription.object;

import java.io.Serializable;

/**
 * Base of the user objects a subscription service can hand back (SubscriptionService.getUser()).
 * Serializable so services can keep their user on disk with SavedObjectsIO.
 */
public class SubscriptionUser implements Serializable
{
	private static final long serialVersionUID = -3187412956390847231L;
}
