/*
 * Empties the rotation lock hook, so unlike its parent it skips the lock on every Android version,
 * not just API 26.
 */
package com.sollario.infinity.activities;

/**
 * A transparent template screen (see TransparentInfinityActivity) opened from a rotatable one: it
 * follows the device's rotation too.
 */
public class TransparentInfinityRotatableActivity extends TransparentInfinityActivity {

	@Override
	protected void setRotationLock() {
		//Rotation is allowed
	}
}
