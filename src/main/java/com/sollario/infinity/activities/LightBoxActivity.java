/*
 * Turns a template screen into a light box in three steps on top of InfinityActivity: the window
 * background is cleared after the inherited onCreate, a tap on the root view finishes the activity
 * while the template container absorbs its own taps, and the design size is swapped in during
 * calculateScreenSizes.
 */
package com.sollario.infinity.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.sollario.infinity.R;
import com.sollario.infinity.utils.StaticUtils;

import java.util.Map;

/**
 * A template shown as a light box: a box of the template's design size ("width"/"height" extras,
 * or the width and height of the view URL) centred over the dimmed screen below. A tap on the
 * dimmed area closes it. Started with the extra "lightBox"; its manifest theme must be translucent.
 */
public class LightBoxActivity extends InfinityActivity {

	@Override
	protected int getLayout() {
		return R.layout.infinity_activity_lightbox;
	}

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
	protected void setupViews() {
		try {
			super.setupViews();
			// rootView comes from InfinityActivity's setup, so the listener is attached only after
			// super.setupViews has run.
			if (rootView != null) {
				rootView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							finish();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}
			View container = findViewById(R.id.infinity_templateContainer);
			if (container != null) {
				// Taps on the box itself must not close it
				container.setClickable(true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
	}

	@Override
	protected void calculateScreenSizes() {
		try {
			super.calculateScreenSizes();
			Bundle extras = getIntent().getExtras();
			// The size extras win only when both parse to positive values; otherwise the size is
			// looked for in the view URL.
			boolean hasSize = extras != null && parseSize(extras.get("width")) > 0 && parseSize(extras.get("height")) > 0;
			if (!hasSize && extras != null) {
				// A downloaded view carries its design size in its URL
				String url = extras.getString("viewIdDownload");
				// A "viewIdDownload" URL is preferred over "viewId".
				if (url == null) {
					url = extras.getString("viewId");
				}
				if (url != null && url.contains("?")) {
					Map<String, String> params = StaticUtils.splitQuery(url);
					int width = parseSize(params.get("width"));
					int height = parseSize(params.get("height"));
					// For a URL ending "?width=600&height=400" the box becomes 600 by 400; if
					// either value does not parse to a positive number, the inherited sizes stay.
					if (width > 0 && height > 0) {
						setScreenSizes(width, height);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void setRotationLock() {
		// Android 8.0 refuses an orientation request from a translucent activity
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			super.setRotationLock();
		}
	}
}
