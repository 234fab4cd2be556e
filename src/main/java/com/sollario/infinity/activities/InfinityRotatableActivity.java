/*
 * Leaves the rotation lock hook empty, so whatever lock InfinityActivity would apply there is
 * never set.
 */
package com.sollario.infinity.activities;

/**
 * A template screen that follows the device's rotation on every device (the reader's base).
 * Templates it opens are opened rotatable too.
 */
public class InfinityRotatableActivity extends InfinityActivity {

	@Override
	protected void setRotationLock() {
		//Rotation is allowed
	}
}
