/*
 * Loads an image from a URL passed in the fragment arguments and shows it, with a loading label
 * until the download ends. onCreateView finds the ImageView and label, and onActivityCreated then
 * reads the arguments and queues a Volley ImageRequest on the shared request queue. On success the
 * bitmap replaces the label; on failure the label shows an error text. When a share link is also
 * passed, tapping the image opens that link with an ACTION_VIEW intent through openShareLink.
 */
package com.sollario.infinity.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.sollario.infinity.R;
import com.sollario.infinity.location.models.PS_PushContent;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;

public class ImageFragment extends Fragment {

	/**
	 * Built fresh in onActivityCreated with empty type and caption; only value, the image URL, is
	 * read afterwards.
	 */
	private PS_PushContent mContent;
	private ImageView mImage;
	private TextView mTextView;
	/**
	 * Set only when the share-link argument is present, and only then is the image clickable.
	 */
	private String mShareLink;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			View v = inflater.inflate(R.layout.image_fragment, container, false);
			mImage = (ImageView) v.findViewById(R.id.image_fragment_imageview);
			mTextView = (TextView) v.findViewById(R.id.loading_text);
			return v;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try {
			super.onActivityCreated(savedInstanceState);

			// Simple PS_PushContent for the request.
			mContent = new PS_PushContent();
			mContent.type = "";
			// getArguments() must be non-null; otherwise the NullPointerException is caught below
			// and no request is queued.
			mContent.value = getArguments().getString(
					getString(R.string.key_pushcontent));

			if (getArguments().containsKey(
					getString(R.string.key_pushsharelink))) {
				mShareLink = getArguments().getString(
						getString(R.string.key_pushsharelink));

				// mImage comes from onCreateView, which runs before onActivityCreated, so it is
				// already set here.
				mImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							openShareLink();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}

			mContent.caption = "";

			// Create an ImageRequest for the URL.
			ImageRequest imgRequest = new ImageRequest(mContent.value,
					new Response.Listener<Bitmap>() {
						@Override
						public void onResponse(Bitmap response) {
							try {
								// Volley delivers responses on the main thread, so the views can
								// be updated directly.
								mImage.setImageBitmap(response);
								mTextView.setVisibility(View.GONE);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}, 0, 0, null, null, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							try {
								// The label stays visible and now reports the failure instead of
								// the loading text.
								mTextView.setText("Failed to load!");
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
			// The request was built with 0 for both max width and height, which Volley takes as no
			// resize limit; nothing downloads until it is queued here.
			RequestQueueSingleton.getInstance().addToRequestQueue(imgRequest);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void openShareLink() {
		try {
			// Open the share link in a viewer
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.setData(Uri.parse(mShareLink));
			// If no app can handle the URI, startActivity throws and the exception is only
			// printed.
			getActivity().startActivity(sendIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
