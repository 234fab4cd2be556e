/*
 * Clears the window background once the inherited onCreate has run, so the screen below shows
 * through wherever the template draws nothing, and applies the inherited rotation lock on every
 * version but API 26; onCreate prints and swallows any Exception or Error.
 */
package com.sollario.infinity.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;

/**
 * A template screen drawn over the screen below it, for templates whose background opacity is 0
 * (overlays, log-in pop-ups, the splash screen). Its manifest theme must be translucent.
 */
public class TransparentInfinityActivity extends InfinityActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
	}

	@Override
	protected void setRotationLock() {
		// Android 8.0 refuses an orientation request from a translucent activity; it follows the
		// screen below it there
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			super.setRotationLock();
		}
	}
}
