/*
 * Plays a video whose URI comes from the fragment arguments under the key_pushcontent string
 * resource, using a VideoView with a MediaController. The player is wired in onActivityCreated,
 * after the layout is inflated. setMenuVisibility pauses playback and detaches the controls when
 * the fragment is hidden, then attaches a freshly built controller when it becomes visible again.
 */
package com.sollario.infinity.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.sollario.infinity.R;

public class VideoFragment extends Fragment {

	private MediaController mMediaController;
	private VideoView mVideo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = null;
		try {
			// If inflation fails, the error is printed and a null view is returned.
			mView = inflater.inflate(R.layout.video_fragment, container, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try {
			super.onActivityCreated(savedInstanceState);
			String mContent = getArguments().getString(getString(R.string.key_pushcontent));
			mVideo = (VideoView) getView().findViewById(R.id.video_fragment_videoview);
			mMediaController = new MediaController(getActivity());
			mMediaController.setMediaPlayer(mVideo);
			mVideo.setVideoURI(Uri.parse(mContent));
			mVideo.setMediaController(mMediaController);
			mVideo.requestFocus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		try {
			super.setMenuVisibility(menuVisible);
			if (mVideo != null) {
				// Hiding pauses the video. Showing the fragment again only restores the controls
				// and does not resume playback.
				if (!menuVisible) {
					mVideo.pause();
					mVideo.setMediaController(null);
				} else {
					// A new controller is built only if one already existed; otherwise the null
					// field is attached as it is.
					if(mMediaController != null){
						mMediaController = new MediaController(getActivity());
						mMediaController.setMediaPlayer(mVideo);
					}
					mVideo.setMediaController(mMediaController);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
