/*
 * Hosts a reader fragment inside this frame. init gives the view a generated id and creates the
 * fragment. onAttachedToWindow finds the hosting FragmentActivity by unwrapping the context and
 * adds the fragment with this view's id as its container. Attaching again after the fragment is
 * added does nothing, so the fragment is added only once.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.sollario.infinity.reader.fragments.ReaderFragment;

/**
 * The template's reader component (PSLReaderViewController): a container that hosts a
 * ReaderFragment. The fragment exists as soon as the view does, so the activity can hand it the
 * edition (updateReader) right after the template is built; it is added to the activity's
 * fragment manager, with this view as container, once the view is attached to the window.
 */
public class ReaderView extends FrameLayout {

    /**
     * Created in init; it has no activity until onAttachedToWindow adds it.
     */
    public ReaderFragment readerFragment;
    /**
     * The edition bundle the fragment was given, kept so a re-shown view replays events instead
     * of loading the edition again.
     */
    public Bundle readerBundle;
    public String foregroundColour;

    public ReaderView(Context context) {
        super(context);
        init();
    }

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        try {
            // The fragment manager finds the container by id
            setId(ViewCompat.generateViewId());
            readerFragment = new ReaderFragment();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // isAdded keeps a view that is detached and attached again from adding the same
            // fragment a second time.
            if (readerFragment != null && !readerFragment.isAdded()) {
                FragmentActivity activity = getFragmentActivity();
                // A finishing activity gets no transaction, so the fragment stays unadded.
                if (activity != null && !activity.isFinishing()) {
                    FragmentManager fm = activity.getSupportFragmentManager();
                    // commitAllowingStateLoss lets the add go through even after the activity has
                    // saved its state, where commit would throw; the add is then missing from any
                    // restored state. The transaction runs later, so the fragment is not yet added
                    // when this method returns.
                    fm.beginTransaction().add(getId(), readerFragment).commitAllowingStateLoss();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A view inflated with a themed or wrapped context gets a ContextWrapper rather than the
     * activity itself. The loop walks base contexts until it meets a FragmentActivity, and a
     * context that is not a wrapper ends the walk with null.
     */
    protected FragmentActivity getFragmentActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
