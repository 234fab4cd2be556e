/*
 * Groups the push callback types as nested interfaces; callers implement SuccessListener to learn
 * the outcome of a push request.
 */
package com.sollario.pushsdk;

/**
 * Callback interfaces of the push SDK.
 */
public class Interfaces {

	/**
	 * Told whether a push registration or unregistration went through. Callers that don't need the
	 * answer pass null.
	 */
	public interface SuccessListener {
		public void success();

		public void failure();
	}
}
