/*
 * Sets up the clear-content screen. onCreateView finds the clear button and the include-editions
 * box. onActivityCreated then labels the box, ticks it from the application's default, wires the
 * button and styles it. The button is wired only when the network is available at the moment the
 * screen is created. Offline, it just shows the offline message and taps do nothing, even if the
 * connection returns while the screen is open. The box's state is read at tap time, so clearCache
 * receives the user's latest choice.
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
import android.widget.CheckBox;

import com.sollario.mustachetest.R;
import com.sollario.mustachetest.fragment.Fragment_MustacheBasic;

/**
 * Clear cache setting of builds whose cache clearing may include the downloaded editions
 * (buildFlag_settings_clearCacheIncludesClearEditions): as the plain clear cache screen, plus a
 * "include downloaded editions" box, ticked at first when buildFlag_settings_includeClearEditionsDefault
 * is set. Clearing needs a connection, since the app downloads everything again afterwards.
 */
public class Fragment_Setting_ClearContent extends Fragment_MustacheBasic {

    protected Button mClearButton;
    protected CheckBox mIncludeEditions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        try {
            mClearButton = (Button) view.findViewById(R.id.settings_clearCache_clearButton);
            mIncludeEditions = (CheckBox) view.findViewById(R.id.settings_clearContent_includeEditions);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            if (mIncludeEditions != null) {
                mIncludeEditions.setText(mMustacheApplication.getTranslatedString(R.string.settings_clearContent_includeEditions));
                // The initial tick comes from the application flag; the box is not restored from
                // an earlier choice.
                mIncludeEditions.setChecked(mMustacheApplication.mSettingsIncludeClearEditionsDefault);
            }

            if (mClearButton != null) {
                if (mMustacheApplication.isNetworkAvailable()) {
                    mClearButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // A missing box counts as unticked, so clearCache then receives
                                // false.
                                boolean includeEditions = mIncludeEditions != null && mIncludeEditions.isChecked();
                                mMustacheApplication.mCacheHelper.clearCache(getActivity(), includeEditions);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    mClearButton.setText(getString(R.string.errors_notAvailableOffline_clearCache));
                }

                // The tint colours are only a fallback; once styles are loaded, the header colours
                // replace them so the button matches the header.
                int bgColour = mMustacheApplication.mStyleHandler.getTintColour();
                int foreColour = mMustacheApplication.mStyleHandler.getInvertedTintColour();
                if (mMustacheApplication.mStyleHandler.mStyles != null) {
                    bgColour = mMustacheApplication.mStyleHandler.mStyles.mHeaderBg;
                    foreColour = mMustacheApplication.mStyleHandler.mStyles.mHeaderFore;
                }

                Drawable selectorBackground = mMustacheApplication.mStyleHandler.selectorBackgroundColor(bgColour, foreColour, false, 4f);
                // setBackground exists only from API 16, so older versions need
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mClearButton.setBackgroundDrawable(selectorBackground);
                } else {
                    mClearButton.setBackground(selectorBackground);
                }
                ColorStateList focused = mMustacheApplication.mStyleHandler.selectorText(foreColour, bgColour);
                mClearButton.setTextColor(focused);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_setting_clearcontent;
    }
}
