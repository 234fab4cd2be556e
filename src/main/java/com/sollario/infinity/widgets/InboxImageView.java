/*
 * Builds an icon with a count badge: an ImageView filling the layout, and a TextView pinned to the
 * image's top-right corner. Both are public, so callers set the picture and badge text directly.
 * Both stay null in the layout editor.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.infinity.R;

public class InboxImageView extends RelativeLayout {
    public ImageView mImageView;
    public TextView mBadge;

    public InboxImageView(Context context) {
        super(context);
        init(context);
    }

    public InboxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        try {
            if (!this.isInEditMode()) {
                mImageView = new ImageView(context);
                RelativeLayout.LayoutParams ivLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mImageView.setLayoutParams(ivLayoutParams);
                // The id lets the badge's layout rules refer to the image view; without it the
                // alignment rules have nothing to anchor to.
                mImageView.setId(R.id.inbox_imageView);
                addView(mImageView);

                mBadge = new TextView(context);
                RelativeLayout.LayoutParams txtLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Aligning right and top to the image places the badge at its corner. The negative
                // top margin then lifts it 20 px above the image. These margins and the padding
                // are raw pixels, not scaled for density.
                txtLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.inbox_imageView);
                txtLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.inbox_imageView);
                txtLayoutParams.topMargin = -20; //purposely make it outside the bounds of the image view
                txtLayoutParams.leftMargin = 10;
                mBadge.setLayoutParams(txtLayoutParams);

                //style badge
                mBadge.setTextColor(context.getResources().getColor(R.color.inboxBadge_textColour));
                mBadge.setBackgroundResource(R.drawable.inbox_badge_background);
                // The spaces widen the badge around the digit. It reads 0 until a caller replaces
                // the text.
                mBadge.setText("  0  ");
                mBadge.setPadding(10, 10, 10, 10);

                addView(mBadge);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
