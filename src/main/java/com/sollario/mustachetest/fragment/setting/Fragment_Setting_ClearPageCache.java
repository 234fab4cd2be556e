/*
 * Shows one button that, after the user confirms in a dialog, deletes the reader's page cache
 * through ReaderManager. As on the plain cache screen, the button is found in onCreateView and
 * then wired and styled with the header colours in onActivityCreated. Here, though, the click
 * listener is attached whatever the network state. confirmDeletePageCache builds the confirmation
 * dialog, and the deletion runs only from its OK button. Each failure is caught and printed, so a
 * problem leaves the screen unchanged instead of crashing it.
 */
package com.sollario.mustachetest.fragment.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sollario.mustachetest.R;
import com.sollario.mustachetest.fragment.Fragment_MustacheBasic;
import com.sollario.readersdk.components.statics.ReaderManager;

public class Fragment_Setting_ClearPageCache extends Fragment_MustacheBasic {

    /**
     * Null until onCreateView finds it; while it is null, onActivityCreated attaches no listener
     * and applies no style.
     */
    protected Button mClearButton;

    //LifeCycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            // This uses the same view id as the plain cache-clearing screen, so this screen's
            // layout must also declare settings_clearCache_clearButton.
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


                    // Pressing the button deletes nothing by itself; it only opens the
                    // confirmation dialog.
                    mClearButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                confirmDeletePageCache();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


                //style
                int bgColour = mMustacheApplication.mStyleHandler.getTintColour();
                // The defaults are the app tint and its inverse; a loaded style set overrides both
                // with its header colours.
                int foreColour = mMustacheApplication.mStyleHandler.getInvertedTintColour();
                if (mMustacheApplication.mStyleHandler.mStyles != null) {
                    bgColour = mMustacheApplication.mStyleHandler.mStyles.mHeaderBg;
                    foreColour = mMustacheApplication.mStyleHandler.mStyles.mHeaderFore;
                }


                Drawable selectorBackground = mMustacheApplication.mStyleHandler.selectorBackgroundColor(bgColour, foreColour, false, 4f);
                // Below API 16, setBackground is missing, so the deprecated setBackgroundDrawable
                // applies the same selector there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mClearButton.setBackgroundDrawable(selectorBackground);
                } else {
                    mClearButton.setBackground(selectorBackground);
                }
                // The foreground and background arguments are swapped relative to the background
                // call, so the text colour contrasts with the button fill.
                ColorStateList focused = mMustacheApplication.mStyleHandler.selectorText(foreColour, bgColour);
                mClearButton.setTextColor(focused);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a modal confirmation dialog whose title, message and button labels all go through the
     * application's translation lookup. Only the positive button deletes the cache; the negative
     * button has no listener, so it just closes the dialog. Any failure while building or showing
     * the dialog is printed, and then no dialog appears.
     */
    protected void confirmDeletePageCache()
    {

        try {
            //Confirm with user
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(mMustacheApplication.getTranslatedString(R.string.dialog_clearPageCache_title));
            builder.setMessage(mMustacheApplication.getTranslatedString(R.string.dialog_clearPageCache_desc));
            builder.setPositiveButton(mMustacheApplication.getTranslatedString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A failed deletion is only logged; the dialog has already closed and the user
                    // sees no error.
                    try {

                        //Clear page cache
                        ReaderManager.deletePageCache();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            // With a null listener, AlertDialog still dismisses itself when Cancel is pressed.
            builder.setNegativeButton(mMustacheApplication.getTranslatedString(android.R.string.cancel), null);
            final Dialog dialog = builder.create();
            // Touching outside the dialog no longer closes it, so the user has to pick a button;
            // back-key cancelling is left at its default.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();


        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    //LAYOUT
    @Override
    protected int getLayout() {
        // The base class supplies the root view that onCreateView searches for the clear button.
        return R.layout.fragment_setting_clearpagecache;
    }

}
