/*
 * Lets the user pick a delay option for the automatic force-clearing of editions, then may lead
 * through two follow-up prompts: clear now, and clear editions without timestamps. Control runs
 * from the delay button to showForceClearOptions, a radio-list dialog. Its OK saves the chosen
 * index through the cache helper and, except for index 3, calls promptUserToClearNow, which can
 * then lead to promptUserToClearEditionsWithoutTimestamps. Each prompt has a do-not-show-again
 * checkbox, saved as a boolean under its own key in a private SharedPreferences file.
 * mForceClearOption carries the chosen index from the radio group into the prompts, and
 * mDontShowThisAgain holds the checkbox of whichever prompt was built last.
 */
package com.sollario.mustachetest.fragment.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.sollario.mustachetest.R;
import com.sollario.mustachetest.fragment.Fragment_MustacheBasic;
import com.sollario.mustachetest.widget.TranslatedRadioButton;
import com.sollario.readersdk.components.statics.ReaderManager;

public class Fragment_Setting_ForceDeleteEditions extends Fragment_MustacheBasic {


    /**
     * Key under which a ticked checkbox in the clear-now prompt is remembered.
     */
    protected static final String PREFS_DONTSHOW_CLEARNOW = "dontShowClearNow";
    /**
     * Name of the private SharedPreferences file that holds both do-not-show keys.
     */
    protected static final String FILE_DONTSHOW = "dontShowPrompts";
    /**
     * Key under which a ticked checkbox in the editions-without-timestamps prompt is remembered.
     */
    protected static final String PREFS_DONTSHOW_OLDEDITIONS = "dontShowOldEditionsPrompt";

    /**
     * Reloaded from resources every time the options dialog opens; its order defines the option
     * indices.
     */
    protected String[] delayOptions;
    /**
     * Index into delayOptions and into the forceClear_intValues array. It is seeded from the cache
     * helper when the dialog opens and updated on every radio check.
     */
    protected int mForceClearOption;
    protected Button mDelayButton;
    /**
     * setDontShow reads this field, so a prompt must have inflated its checkbox before any
     * setDontShow call, or the resulting NullPointerException is only logged.
     */
    protected CheckBox mDontShowThisAgain;
    //LifeCycle
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            mDelayButton = (Button) rootView.findViewById(R.id.forceClear_delayButton);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            if (mDelayButton != null) {


                    // The button only opens the options dialog; nothing is saved until that
                    // dialog's OK is pressed.
                    mDelayButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                showForceClearOptions();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


                //style
                int bgColour = mMustacheApplication.mStyleHandler.getTintColour();
                // The defaults are the tint and its inverse, replaced by the header colours when a
                // style set is loaded.
                int foreColour = mMustacheApplication.mStyleHandler.getInvertedTintColour();
                if (mMustacheApplication.mStyleHandler.mStyles != null) {
                    bgColour = mMustacheApplication.mStyleHandler.mStyles.mHeaderBg;
                    foreColour = mMustacheApplication.mStyleHandler.mStyles.mHeaderFore;
                }

                Drawable selectorBackground = mMustacheApplication.mStyleHandler.selectorBackgroundColor(bgColour, foreColour, false, 4f);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mDelayButton.setBackgroundDrawable(selectorBackground);
                } else {
                    mDelayButton.setBackground(selectorBackground);
                }
                ColorStateList focused = mMustacheApplication.mStyleHandler.selectorText(foreColour, bgColour);
                mDelayButton.setTextColor(focused);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the options dialog in code: a LinearLayout wrapping a vertical RadioGroup with one
     * radio per delay option. The current saved choice is pre-checked. Nothing is shown when the
     * options array is null or empty, or when any step throws.
     */
    protected void showForceClearOptions() {
        try {
            //Load delay options
            delayOptions = getResources().getStringArray(R.array.forceClear_delayOptions);
            if (delayOptions != null) {
                // Counts the delay options; despite its name, this is how many radios get built,
                // and zero skips the dialog.
                int numServers = delayOptions.length;
                if (numServers > 0) {

                    // Each row is 50 density-independent pixels tall; for example, a density scale
                    // of 2.0 gives Math.round(100f) = 100 pixels.
                    int itemHeightPixels = Math.round(50f * mScreenDensityScale);
                    LinearLayout layout = new LinearLayout(getActivity());
                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layout.setLayoutParams(lParams);

                    final RadioGroup scroller = new RadioGroup(getActivity());
                    scroller.setOrientation(RadioGroup.VERTICAL);
                    layout.addView(scroller);

                    LinearLayout.LayoutParams llpObj = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The group is inset by twice the full margin on each side, while each radio
                    // inside adds one more full margin.
                    llpObj.leftMargin = mMustacheApplication.fullMargin * 2;
                    llpObj.rightMargin = mMustacheApplication.fullMargin * 2;
                    scroller.setLayoutParams(llpObj);

                    //Dialog
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setView(layout);
                    dialogBuilder.setMessage(mMustacheApplication.getTranslatedString(R.string.forceClear_dialog_message));
                    dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {


                                // The index is saved before any prompt, so it is stored even if
                                // the follow-up prompts fail or are dismissed.
                                mMustacheApplication.mCacheHelper.setSelectedForceClearOption(mForceClearOption);

                                //Option 3 skips the clear now prompt
                                if(mForceClearOption != 3)
                                {
                                    promptUserToClearNow();
                                }

                                // The follow-up prompt has already been shown by this point, so
                                // dismissing the options dialog does not cancel it.
                                dialog.dismiss();


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


                    Typeface fontName = mMustacheApplication.mStyleHandler.mAppTypeface;
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, itemHeightPixels);
                    llp.leftMargin = mMustacheApplication.fullMargin;
                    llp.rightMargin = mMustacheApplication.fullMargin;

                    // This font asset path goes to each TranslatedRadioButton, while fontName is
                    // also applied directly through setTypeface.
                    String typeface = mApplication.getString(R.string.customFonts_regular);



                    // The listener is registered before the radios are added and before the
                    // programmatic check below, so pre-checking the saved option also writes
                    // mForceClearOption.
                    scroller.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {

                            try {
                                View pressedButton = radioGroup.findViewById(i);
                                // Each radio's tag holds its position in delayOptions, so the view
                                // id reported by the group maps back to the option index.
                                mForceClearOption = (Integer) pressedButton.getTag();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    });

                    for (int i = 0; i < numServers; i++) {
                        TranslatedRadioButton radio = new TranslatedRadioButton(getActivity());
                        radio.mTypeFaceAssetPath = typeface;
                        // Clearing the transformation method shows the option text unchanged, for
                        // example not forced to upper case.
                        radio.setTransformationMethod(null);
                        // All radios share one LayoutParams instance: full width as needed, a
                        // fixed height of itemHeightPixels, and one full margin on each side.
                        radio.setLayoutParams(llp);
                        radio.setGravity(Gravity.CENTER_VERTICAL);
                        radio.setPadding(mMustacheApplication.fullMargin, mMustacheApplication.halfMargin, mMustacheApplication.fullMargin, mMustacheApplication.halfMargin);
                        radio.setTag(Integer.valueOf(i));
                        String text = delayOptions[i];
                        // Each entry of the string array is passed through the translation lookup
                        // before being displayed.
                        radio.setText(mMustacheApplication.getTranslatedString(text));
                        radio.setTypeface(fontName);


                        scroller.addView(radio);
                    }

                    // -1 from the helper is treated as no saved choice, and then no radio is
                    // pre-checked.
                    mForceClearOption = mMustacheApplication.mCacheHelper.getSelectedForceClearOption();
                    if (mForceClearOption != -1) {
                        // This relies on child order matching option indices; an index with no
                        // child makes getChildAt return null, and the exception is caught before
                        // the dialog is shown.
                        scroller.check(scroller.getChildAt(mForceClearOption).getId());
                    }


                    dialogBuilder.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the clear-now prompt unless its do-not-show key is set. If the key is set, it goes
     * straight to the editions-without-timestamps prompt whenever ReaderManager reports such
     * editions.
     */
    protected void promptUserToClearNow()
    {
        try
        {
            //Not done this
            if(!hasDontShowBeenSet(PREFS_DONTSHOW_CLEARNOW)) {
                //Show dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

                // A fresh checkbox view is inflated for each prompt, with no parent because the
                // dialog attaches it through setView.
                View checkbox = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_donotshowagain, null, false);
                mDontShowThisAgain = (CheckBox) checkbox.findViewById(R.id.dontShowThisAgain);
                dialogBuilder.setView(checkbox);

                dialogBuilder.setTitle(mMustacheApplication.getTranslatedString(R.string.forceClear_clearNow_title));

                int[] optionsValuesArray = getResources().getIntArray(R.array.forceClear_intValues);
                // Both resource arrays are indexed by the same option, so forceClear_intValues
                // must line up with forceClear_delayOptions; for example, option 1 puts
                // intValues[1] into the message.
                int daysGiven = optionsValuesArray[mForceClearOption];
                // Every {DAYS} placeholder in the translated message is replaced with the decimal
                // day count.
                String message = mMustacheApplication.getTranslatedString(R.string.forceClear_clearNow_message).replace("{DAYS}", Integer.toString(daysGiven));


                dialogBuilder.setMessage(message);
                dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try
                        {
                            // Cancel still remembers a ticked checkbox and still offers the
                            // timestamps prompt, but runs no force-clear check itself.
                            setDontShow(PREFS_DONTSHOW_CLEARNOW);

                            //Still offer this prompt
                            if(ReaderManager.hasEditionsWithoutTimestamps())
                            {
                                promptUserToClearEditionsWithoutTimestamps();
                            }


                            dialog.dismiss();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            // The choice is saved first, while mDontShowThisAgain still points at
                            // this dialog's checkbox; the next prompt replaces that field.
                            setDontShow(PREFS_DONTSHOW_CLEARNOW);


                            // The timestamps prompt takes over only when there are such editions
                            // and it is not suppressed; otherwise the force-clear check runs
                            // straight away.
                            if(ReaderManager.hasEditionsWithoutTimestamps() && !hasDontShowBeenSet(PREFS_DONTSHOW_OLDEDITIONS))
                            {
                                promptUserToClearEditionsWithoutTimestamps();
                            }
                            else
                            {
                                //Clear
                                mMustacheApplication.mCacheHelper.checkForForceClear();
                            }

                            // Dismissing after the next dialog is shown leaves that dialog open.
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialogBuilder.show();
            }
            else
            {

                //Has seen this prompt before
                if(ReaderManager.hasEditionsWithoutTimestamps())
                {
                    // With the clear-now prompt suppressed, only the timestamps prompt can appear,
                    // and it returns early if it is suppressed as well.
                    promptUserToClearEditionsWithoutTimestamps();
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks whether to delete editions that have no timestamps, and does nothing if its do-not-show
     * key is set. Cancel keeps those editions and runs the regular force-clear check. OK deletes
     * them through ReaderManager.
     */
    protected void promptUserToClearEditionsWithoutTimestamps()
    {
        try
        {
            //Not done this
            if(!hasDontShowBeenSet(PREFS_DONTSHOW_OLDEDITIONS)) {
                //Show dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

                dialogBuilder.setTitle(mMustacheApplication.getTranslatedString(R.string.forceClear_clearNow_unsupportedEditions_title));
                View checkbox = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_donotshowagain, null, false);
                // This replaces the checkbox reference from the clear-now prompt, whose handler
                // has already saved its own choice.
                mDontShowThisAgain = (CheckBox) checkbox.findViewById(R.id.dontShowThisAgain);
                dialogBuilder.setView(checkbox);

                String message = mMustacheApplication.getTranslatedString(R.string.forceClear_clearNow_unsupportedEditions_description);

                dialogBuilder.setMessage(message);
                dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try
                        {

                            // Declining keeps the editions without timestamps but still applies
                            // the chosen delay through the cache helper's check.
                            setDontShow(PREFS_DONTSHOW_OLDEDITIONS);

                            //Clear
                            mMustacheApplication.mCacheHelper.checkForForceClear();

                            dialog.dismiss();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            setDontShow(PREFS_DONTSHOW_OLDEDITIONS);

                            // The dialog is dismissed before the deletion starts, so the deletion
                            // runs after the prompt has closed.
                            dialog.dismiss();

                            ReaderManager.clearEditionsWithoutTimestamps();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialogBuilder.show();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the key is absent or when reading the preferences throws, so a failure
     * shows the prompt again.
     */
    protected boolean hasDontShowBeenSet(String prefToCheck)
    {
        boolean isSet = false;
        try
        {
            SharedPreferences prefs = mApplication.getSharedPreferences(FILE_DONTSHOW, Context.MODE_PRIVATE);
            isSet = prefs.getBoolean(prefToCheck, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return isSet;
    }

    /**
     * Only a ticked checkbox writes anything, and it always writes true, so an unticked box never
     * clears an earlier choice.
     */
    protected void setDontShow(String prefToChange)
    {
        try
        {
            //Remember choice
            if(mDontShowThisAgain.isChecked())
            {
                SharedPreferences prefs = mApplication.getSharedPreferences(FILE_DONTSHOW, Context.MODE_PRIVATE);
                // commit writes synchronously on the calling UI thread, and its boolean result is
                // ignored.
                prefs.edit().putBoolean(prefToChange, true).commit();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    //LAYOUT
    @Override
    protected int getLayout() {
        // The base class supplies the root view that onCreateView searches for the delay button.
        return R.layout.fragment_setting_forcecleareditions;
    }

}
