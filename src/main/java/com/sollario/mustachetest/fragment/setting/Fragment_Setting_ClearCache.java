/*
 * Shows one button that clears the application's cache through the application's cache helper,
 * styled with the app's header colours. The button is looked up in onCreateView and wired and
 * styled in onActivityCreated, so the lookup must happen first. When the network is unavailable at
 * that moment, the button gets no click listener and its text becomes an offline notice instead.
 * Each step sits in its own try/catch, so a missing view or a styling failure only prints a stack
 * trace.
 */
package com.sollario.mustachetest.fragment.setting;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sollario.mustachetest.R;
import com.sollario.mustachetest.fragment.Fragment_MustacheBasic;

public class Fragment_Setting_ClearCache extends Fragment_MustacheBasic {

    /**
     * Set in onCreateView; it stays null if the view is not found, and then onActivityCreated
     * skips all wiring and styling.
     */
    protected Button mClearButton;

    //LifeCycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            // If the view with this id is not a Button, the ClassCastException is caught and
            // mClearButton stays null.
            mClearButton = (Button) rootView.findViewById(R.id.settings_clearCache_clearButton);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            if (mClearButton != null) {

                // Connectivity is checked only once, when the activity is created, so a button
                // shown offline stays inert until the fragment is built again.
                if (mMustacheApplication.isNetworkAvailable()) {
                    mClearButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Exceptions thrown while clearing are only logged, and the user
                                // gets no feedback either way.
                                mMustacheApplication.mCacheHelper.clearCache(getActivity());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    mClearButton.setText(getString(R.string.errors_notAvailableOffline_clearCache));
                }

                //style
                int bgColour = mMustacheApplication.mStyleHandler.getTintColour();
                // Tint colours are the defaults; when a style set is loaded, its header background
                // and foreground replace them.
                int foreColour = mMustacheApplication.mStyleHandler.getInvertedTintColour();
                if (mMustacheApplication.mStyleHandler.mStyles != null) {
                    bgColour = mMustacheApplication.mStyleHandler.mStyles.mHeaderBg;
                    foreColour = mMustacheApplication.mStyleHandler.mStyles.mHeaderFore;
                }


                Drawable selectorBackground = mMustacheApplication.mStyleHandler.selectorBackgroundColor(bgColour, foreColour, false, 4f);
                // setBackground only exists from API 16 (Jelly Bean), so older devices use the
                // deprecated setBackgroundDrawable with the same drawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mClearButton.setBackgroundDrawable(selectorBackground);
                } else {
                    mClearButton.setBackground(selectorBackground);
                }
                // The colours are passed in the reverse order from the background call, so the
                // text uses the foreground colour against the header background.
                ColorStateList focused = mMustacheApplication.mStyleHandler.selectorText(foreColour, bgColour);
                mClearButton.setTextColor(focused);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //LAYOUT
    @Override
    protected int getLayout() {
        // The base class supplies the root view that onCreateView searches for the clear button.
        return R.layout.fragment_setting_clearcache;
    }

}
