/*
 * Base fragment that fetches the application singleton and inflates whatever layout getLayout
 * names. Subclasses override getLayout, call super.onCreateView, and then find their own views in
 * the returned root.
 */
package com.sollario.infinitypro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;

/**
 * Base of the app's own fragments: keeps the application at hand and inflates getLayout().
 */
public class Fragment_Basic extends Fragment {

    public InfinityProApplication application;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            application = InfinityProApplication.getInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        try {
            // Fetched again in case onCreate failed to get it, because subclasses use application
            // as soon as this returns.
            if (application == null) {
                application = InfinityProApplication.getInstance();
            }
            // The framework attaches the view later, hence false. If inflation throws, null is
            // returned, and a subclass calling findViewById on it throws into its own catch.
            rootView = inflater.inflate(getLayout(), container, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rootView;
    }

    /**
     * The layout onCreateView inflates: an article's image and headline unless a subclass says
     * otherwise.
     */
    protected int getLayout() {
        // Subclasses return their own layout id here. The views they look up must exist in that
        // layout.
        return R.layout.fragment_article_stub;
    }
}
