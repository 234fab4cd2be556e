/*
 * A RelativeLayout that inflates its own banner layout and fills in the translated text and the
 * app typeface from the application, then starts out GONE. show and hide act only when the
 * visibility actually changes, so repeated calls do not restart the fade animations. The child
 * views are public fields for the owning screen.
 */
package com.sollario.infinitypro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;

/**
 * The "new content available" banner shown over the sections when the feed has changed; tapping
 * mNewContentContainer (the screen sets the listener) loads the new content. Hidden until show().
 */
public class NewContentView extends RelativeLayout {

    public View mRootContainer;
    public View mNewContentContainer;
    public TextView mUpdatedContentText;
    public ImageView mUpdatedContentButton;

    public NewContentView(Context context) {
        super(context);
        init(context);
    }

    public NewContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NewContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        try {
            LayoutInflater.from(context).inflate(R.layout.widget_newcontent, this, true);
            mRootContainer = findViewById(R.id.newContent_root);
            mNewContentContainer = findViewById(R.id.newContent_container);
            mUpdatedContentText = (TextView) findViewById(R.id.newContent_text);
            mUpdatedContentButton = (ImageView) findViewById(R.id.newContent_button);

            if (!isInEditMode()) {
                // Skipped in the layout editor. Outside it, a missing application or text view
                // just leaves the layout's defaults.
                InfinityProApplication application = InfinityProApplication.getInstance();
                if (application != null && mUpdatedContentText != null) {
                    // The text comes from the application's getTranslatedString, not directly from
                    // the resources.
                    mUpdatedContentText.setText(application.getTranslatedString(R.string.newContent_available));
                    if (application.mStyleHandler != null && application.mStyleHandler.mAppTypeface != null) {
                        mUpdatedContentText.setTypeface(application.mStyleHandler.mAppTypeface);
                    }
                }
            }
            // Set last and outside the edit-mode check, so the banner is hidden in the layout
            // preview too. If inflation throws before this line, the view keeps its default
            // VISIBLE state.
            setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void show() {
        try {
            // Guarded so that a second show() while already visible does not replay the fade-in.
            if (getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);
                startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void hide() {
        try {
            if (getVisibility() == View.VISIBLE) {
                // The fade-out is started before the view goes GONE. A parent still draws a child
                // while the child's animation runs, so the fade is seen even though the view is
                // already GONE.
                startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
                setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
