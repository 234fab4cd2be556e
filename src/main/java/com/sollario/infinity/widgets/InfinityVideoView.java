/*
 * Shows a play button over a black background and, once it is tapped, plays a video in a VideoView
 * with a media controller and a loading spinner. init builds every child view, but only the play
 * button is added to the layout at first. The video view and spinner are added when the button is
 * tapped, and the tap also starts playback and reports videoUri to TrackingMinion. loadVideo sets
 * the source and shows the spinner, and the prepared listener hides it again, so loadVideo should
 * run before the button is tapped.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;

/**
 * View for displaying a video behind a play button, with a media controller
 */
public class InfinityVideoView extends RelativeLayout {

    //VIEWS
    protected VideoView videoView;
    /**
     * Indeterminate spinner shown by loadVideo while the source prepares and hidden once it is
     * prepared; it joins the layout only on the play tap, after the video view, so it draws above
     * it.
     */
    protected ProgressBar progressBar;
    protected ImageView mPlayButton;
    /**
     * Anchored to the video view, so its playback controls are placed over the video.
     */
    protected MediaController mediaController;
    /**
     * Source last given to loadVideo; it is the value reported to tracking on the play tap, and it
     * is null if loadVideo has not run.
     */
    protected String videoUri;

    public InfinityVideoView(Context context) {
        super(context);
        init(context);
    }

    public InfinityVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InfinityVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context) {
        try {
            // In the layout editor no child view is built, so every view field stays null there.
            if (!isInEditMode()) {
                //Set up progress bar for when video is preparing
                progressBar = new ProgressBar(context);
                progressBar.setIndeterminate(true);
                RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                progressBar.setLayoutParams(progressBarParams);

                //Setup Video View to play video
                videoView = new VideoView(context);
                // Full width with wrapped height, centred in the layout, so any space above and
                // below shows this layout's black background.
                RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                videoView.setLayoutParams(videoViewParams);

                //Set media controller
                mediaController = new MediaController(context);
                mediaController.setAnchorView(videoView);
                videoView.setMediaController(mediaController);

                // Preparation starts when loadVideo sets the URI; the spinner is hidden here
                // whether or not play has been tapped yet.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        try {
                            progressBar.setVisibility(View.GONE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                //Set background colour to transparent
                videoView.setBackgroundColor(Color.TRANSPARENT);

                //Set up play button to start video and load
                mPlayButton = new ImageView(context);
                mPlayButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                RelativeLayout.LayoutParams playButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                playButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                mPlayButton.setImageResource(android.R.drawable.ic_media_play);
                mPlayButton.setLayoutParams(playButtonParams);
                // On tap, the video view and spinner are added to the layout for the first time
                // and the button is hidden, so the tap cannot repeat; start() called before
                // preparation ends is held by VideoView until the video is prepared.
                mPlayButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            //Add video view to play video
                            addView(videoView);

                            //Add progress bar
                            addView(progressBar);

                            //Hide play button
                            mPlayButton.setVisibility(View.GONE);

                            //Start video
                            videoView.start();

                            //Track video start event
                            TrackingMinion.trackVideo(videoUri);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                mPlayButton.setBackgroundColor(Color.TRANSPARENT);
                mPlayButton.bringToFront();
                addView(mPlayButton);
                // The black background is set through post, so it is applied from the view's
                // message queue after construction has finished.
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //Give the view a black background
                            setBackgroundColor(Color.BLACK);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method for loading a video into the view
     *
     * @param url Url of the video to be loaded
     */
    public void loadVideo(String url) {
        // Stores the URL for tracking, shows the spinner and hands the parsed URI to VideoView,
        // which starts preparing it; it uses progressBar and videoView directly, so it needs init
        // to have built them, which does not happen in edit mode.
        videoUri = url;
        //Show progress bar while video prepares
        progressBar.setVisibility(View.VISIBLE);
        //Set video uri
        videoView.setVideoURI(Uri.parse(url));
    }
}
