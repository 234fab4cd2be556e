/*
 * Base for the app's fragments. Subclasses supply a layout id through getLayout, and onCreateView
 * inflates it into rootView for them to look up views in. The application reference is first taken
 * from the singleton when the fragment is constructed. onAttach replaces it with the attaching
 * context's application, and that context also supplies the density scale.
 */
package com.sollario.mustachetest.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.mustachetest.MustacheApplication;

/**
 * Root of the mustache fragments: inflates getLayout() as rootView and keeps the application and
 * the screen density at hand.
 */
public abstract class Fragment_MustacheBasic extends Fragment
{
    protected MustacheApplication mMustacheApplication = MustacheApplication.getInstance();
    protected InfinityProApplication mApplication = mMustacheApplication;
    protected View rootView;
    protected float mScreenDensityScale = 1f;

    protected abstract int getLayout();

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // The cast requires MustacheApplication to be the app's application class. If it
            // fails, the exception is printed and the singleton reference and density 1 stay in
            // place.
            mMustacheApplication = (MustacheApplication) context.getApplicationContext();
            mApplication = mMustacheApplication;
            mScreenDensityScale = context.getResources().getDisplayMetrics().density;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            // attachToRoot is false because the fragment manager adds the view to container
            // itself. On failure, rootView keeps its previous value, which is null on first
            // creation, and that value is returned.
            rootView = inflater.inflate(getLayout(), container, false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return rootView;
    }

    /**
     * Asked before the screen closes on back: false when the fragment handled back itself (for
     * example a web view going back a page), true when the screen may close.
     */
    public boolean canGoBack()
    {
        return true;
    }
}
