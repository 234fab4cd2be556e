/*
 * Builds a data-capture form at runtime from the app config and posts its answers over HTTP.
 * onCreateView finds the scroll view, header views and form container in the layout. Once the
 * config is present, onActivityCreated colours the background, fills the header and calls
 * createCaptureForm, which turns each configured field into a button, a labelled text input or
 * drop list, or a coloured divider. Input views are kept in mFormFields, each tagged with its
 * field config, so verifyForm can read them on submit and pass values keyed by field id to
 * postForm. A successful post records the form as shown and closes the activity; reset rebuilds
 * the form and cancel or skip closes it.
 */
package com.sollario.mustachetest.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.datacapture.DataCapturePoster;
import com.sollario.mustachetest.object.config.AppConfig_DataCaptureForm;
import com.sollario.mustachetest.object.config.formfield.AppConfig_FormField;
import com.sollario.mustachetest.object.config.formfield.AppConfig_FormField_Button;
import com.sollario.mustachetest.object.config.formfield.AppConfig_FormField_DropList;
import com.sollario.mustachetest.object.config.formfield.AppConfig_FormField_DropListOption;
import com.sollario.mustachetest.object.config.formfield.AppConfig_FormField_KeyLine;
import com.sollario.mustachetest.object.config.formfield.AppConfig_FormField_Text;
import com.sollario.mustachetest.widget.TranslatedButton;
import com.sollario.mustachetest.widget.TranslatedTextView;
import com.sollario.readersdk.utils.StaticUtils;
import com.sollario.subscriptionservice.subscription.component.http.SubscriptionHttp;
import com.sollario.subscriptionservice.subscription.object.SubscriptionResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class Fragment_DataCaptureForm extends Fragment_MustacheBasic {
    //region Variables
    protected ScrollView mScrollView;
    /**
     * mScrollContainer holds the header image, the header text and mFormContent, and mFormContent
     * is the column every generated field view is added to.
     */
    protected LinearLayout mScrollContainer, mFormContent;
    protected ImageView mHeaderImage;
    protected TextView mHeaderText;
    /**
     * Set from the application's config root in onActivityCreated; the header, form and post
     * methods all read it, so none of them may run before it is assigned.
     */
    protected AppConfig_DataCaptureForm mDataCaptureConfig;
    /**
     * Holds only the EditText and Spinner inputs, each tagged with its AppConfig_FormField;
     * buttons and key lines are not added. Each createCaptureForm call replaces the list, so a
     * reset drops the old inputs.
     */
    protected ArrayList<View> mFormFields;
    /**
     * A new poster is created for every submit that reaches postForm with a URL.
     */
    protected DataCapturePoster mDataCapturePoster;
    //endregion

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        try{
            // Each lookup is guarded with instanceof, which is false for null, so a layout without
            // one of these ids leaves the deeper fields null instead of throwing.
            mScrollView = (ScrollView) rootView.findViewById(R.id.dataCapture_scroller);
            if (mScrollView instanceof ScrollView) {
                mScrollContainer = (LinearLayout) mScrollView.findViewById(R.id.dataCapture_scrollerContainer);
                if (mScrollContainer instanceof LinearLayout) {
                    mHeaderImage = (ImageView) mScrollContainer.findViewById(R.id.dataCapture_imageHeader);
                    mHeaderText = (TextView) mScrollContainer.findViewById(R.id.dataCapture_headerText);
                    mFormContent = (LinearLayout) mScrollContainer.findViewById(R.id.dataCapture_formContent);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The form is built only when the config defines a data-capture form and the container
            // was found; otherwise the fragment shows its bare layout.
            if (mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mDataCaptureForm != null && mScrollContainer instanceof LinearLayout) {
                mDataCaptureConfig = mMustacheApplication.mAppConfigRoot.mDataCaptureForm;
                mScrollView.setBackgroundColor(mDataCaptureConfig.mBackgroundColour);
                // Header first, then the form; both depend on mDataCaptureConfig assigned just
                // above.
                setHeaderContent();
                createCaptureForm();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_datacaptureform;
    }

    protected void setHeaderContent(){
        try {
            if (mHeaderImage instanceof ImageView){
                // The URL is set as the view's tag before the image loads into it; without a URL
                // the image is set to GONE so it takes no space.
                if(!TextUtils.isEmpty(mDataCaptureConfig.mHeaderImageUrl)){
                    mHeaderImage.setTag(mDataCaptureConfig.mHeaderImageUrl);
                    MustacheApplication.mImageHandler.loadImage(mHeaderImage,mDataCaptureConfig.mHeaderImageUrl, true);
                } else {
                    mHeaderImage.setVisibility(View.GONE);
                }
            }
            if (mHeaderText instanceof TextView){
                // Without description text the header text view is set to GONE, so no empty gap is
                // left.
                if (!TextUtils.isEmpty(mDataCaptureConfig.mDescriptionText)){
                    mHeaderText.setText(mDataCaptureConfig.mDescriptionText);
                    mHeaderText.setTextColor(mDataCaptureConfig.mForegroundColour);
                }else{
                    mHeaderText.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Create the Data capture form
     */
    protected void createCaptureForm() {
        try{
            // Nothing happens when the config lists no fields, and any views already in the
            // container stay in place.
            if (mFormContent instanceof LinearLayout && mDataCaptureConfig.mFormFields!=null && mDataCaptureConfig.mFormFields.size()>0) {
                // Clearing the container and starting a new mFormFields lets this method run again
                // for a reset without duplicating rows or keeping stale inputs.
                mFormContent.removeAllViews();
                mFormFields = new ArrayList<>();
                TranslatedTextView labelText = null,descriptionText=null;
                Activity activity = getActivity();
                float density = StaticUtils.getScreenDensityScale(activity);
                // Spacing scales with screen density: at density 2.0, verticalPadding is 16 px and
                // sectionSize is 8 px. The halving is integer division done before the round, so
                // an odd padding such as 21 (density 2.625) gives 10.
                int verticalPadding = Math.round(8 * density);
                int sectionSize = Math.round(verticalPadding / 2);
                for (AppConfig_FormField field : mDataCaptureConfig.mFormFields) {
                    // Buttons and drop lists are reached only through this text branch, and the
                    // button check comes first. Key lines become coloured bars, and any other
                    // field type adds nothing.
                    if (field instanceof AppConfig_FormField_Text) {
                        AppConfig_FormField_Text textField = (AppConfig_FormField_Text) field;
                        if (textField instanceof AppConfig_FormField_Button) {
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                            // Every row gets a top margin of twice the padding, for example 32 px
                            // at density 2.0.
                            layoutParams.topMargin = verticalPadding * 2;
                            AppConfig_FormField_Button button = ((AppConfig_FormField_Button) textField);
                            TranslatedButton actionButton = new TranslatedButton(activity);
                            actionButton.mTypeFaceAssetPath = mApplication.getString(R.string.customFonts_regular);
                            actionButton.setLayoutParams(layoutParams);
                            actionButton.setPadding(verticalPadding, verticalPadding, verticalPadding, verticalPadding);
                            actionButton.setText(textField.mFieldLabel);
                            Drawable btnBackground = mMustacheApplication.mStyleHandler.selectorBackgroundColor(textField.mBackgroundColour, textField.mForegroundColour);
                            // setBackground exists only from API 16 (Jelly Bean); older devices
                            // fall back to setBackgroundDrawable.
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                actionButton.setBackgroundDrawable(btnBackground);
                            } else {
                                actionButton.setBackground(btnBackground);
                            }
                            actionButton.setTextColor(mMustacheApplication.mStyleHandler.selectorText(textField.mForegroundColour, textField.mBackgroundColour));
                            // The action is matched case-insensitively, and cancel and skip share
                            // one listener. Any other action leaves the button with no click
                            // listener.
                            if (button.mFieldAction.equalsIgnoreCase("submit")) {
                                actionButton.setOnClickListener(getSubmitClickListener());
                            } else if (button.mFieldAction.equalsIgnoreCase("reset")) {
                                actionButton.setOnClickListener(getResetClickListener());
                            } else if (button.mFieldAction.equalsIgnoreCase("cancel") || button.mFieldAction.equalsIgnoreCase("skip")) {
                                actionButton.setOnClickListener(getCancelClickListener());
                            }
                            // The button is tagged but not added to mFormFields, so verifyForm
                            // never reads it.
                            actionButton.setTag(field);
                            mFormContent.addView(actionButton);
                        } else {
                            EditText editText;
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.topMargin = verticalPadding * 2;
                            // A horizontal row with weight sum 2: the label column and the input
                            // each have weight 1 and so get half the width. They are split by
                            // sectionSize on each side, for example a 16 px gap at density 2.0.
                            LinearLayout fieldContainer = new LinearLayout(activity);
                            fieldContainer.setLayoutParams(layoutParams);
                            fieldContainer.setOrientation(LinearLayout.HORIZONTAL);
                            fieldContainer.setWeightSum(2);
                            LinearLayout subContainer = new LinearLayout(activity);
                            subContainer.setOrientation(LinearLayout.VERTICAL);

                            LinearLayout.LayoutParams layoutContentParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutContentParams.weight = 1;
                            layoutContentParams.rightMargin = sectionSize;

                            LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                            editTextParams.weight = 1;
                            editTextParams.leftMargin = sectionSize;

                            subContainer.setLayoutParams(layoutContentParams);
                            fieldContainer.addView(subContainer);

                            // The label and the description stack in the left column; the
                            // description gets a top margin only when a label sits above it.
                            if (!TextUtils.isEmpty(textField.mFieldLabel)) {
                                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                labelText = createTextView(textField, labelText, labelParams);
                                if (labelText != null){
                                    labelText.setText(textField.mFieldLabel);
                                    subContainer.addView(labelText);
                                }
                            }
                            if (!TextUtils.isEmpty(textField.mFieldDescription)) {
                                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                if (!TextUtils.isEmpty(textField.mFieldLabel)) {
                                    labelParams.topMargin = verticalPadding;
                                }

                                descriptionText = createTextView(textField, descriptionText, labelParams);
                                if (descriptionText != null){
                                    descriptionText.setText(textField.mFieldDescription);
                                    subContainer.addView(descriptionText);
                                }
                            }
                            if (textField instanceof AppConfig_FormField_DropList) {
                                AppConfig_FormField_DropList dropList = (AppConfig_FormField_DropList) textField;
                                Spinner optionSpinner = new Spinner(activity);
                                // The spinner entries are the option texts in list order, so
                                // verifyForm can use a selected position directly as an index into
                                // mDropOptions to read that option's value.
                                int optionCount = dropList.mDropOptions.size();
                                String[] spinnerArray = new String[optionCount];
                                AppConfig_FormField_DropListOption option;
                                for (int loop = 0; loop < optionCount; loop++) {
                                    option = dropList.mDropOptions.get(loop);
                                    spinnerArray[loop] = option.mOptionText;
                                }
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
                                optionSpinner.setAdapter(adapter);
                                optionSpinner.setLayoutParams(editTextParams);
                                optionSpinner.setTag(field);
                                optionSpinner.setBackgroundColor(textField.mBackgroundColour);
                                mFormFields.add(optionSpinner);
                                fieldContainer.addView(optionSpinner);

                            } else {
                                editText = new EditText(activity);
                                // Only a "password" field type, in any case, changes the input
                                // type: the text class is combined with the password variation so
                                // that typed characters are masked. Other types keep EditText's
                                // default input type.
                                if(textField.mFieldType.equalsIgnoreCase("password")){
                                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
                                }
                                editText.setLayoutParams(editTextParams);
                                editText.setTag(field);
                                editText.setPadding(verticalPadding, verticalPadding, verticalPadding, verticalPadding);
                                editText.setBackgroundColor(textField.mBackgroundColour);
                                mFormFields.add(editText);
                                fieldContainer.addView(editText);
                            }
                            mFormContent.addView(fieldContainer);
                        }
                    } else if (field instanceof AppConfig_FormField_KeyLine) {
                        // A key line is a coloured bar with no input. Its height is mWidth scaled
                        // by density, so mWidth 1 at density 2.0 gives a 2 px bar.
                        AppConfig_FormField_KeyLine keyLine = (AppConfig_FormField_KeyLine) field;
                        FrameLayout content = new FrameLayout(activity);
                        content.setBackgroundColor(keyLine.mBackgroundColour);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(keyLine.mWidth * density));
                        layoutParams.topMargin = verticalPadding * 2;
                        content.setLayoutParams(layoutParams);
                        mFormContent.addView(content);
                    }
                }
                mFormFields.trimToSize();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a styled TranslatedTextView for a field's label or description, but only when the
     * field's label is non-empty. Otherwise, or on an exception, it returns null and the caller
     * adds nothing. The text colour starts as the field's foreground colour and is replaced by the
     * font colour when that is non-zero; a font size of zero keeps the default size. The
     * txtControl argument is always replaced by a new view, never reused.
     */
    protected TranslatedTextView createTextView(AppConfig_FormField_Text textField, TranslatedTextView txtControl, LinearLayout.LayoutParams layouParam){
        try{
            if (!TextUtils.isEmpty(textField.mFieldLabel)) {
                txtControl = new TranslatedTextView(getActivity());
                txtControl.loadTypeface(mApplication.getString(R.string.customFonts_regular));
                txtControl.setLayoutParams(layouParam);
                txtControl.setTextColor(textField.mForegroundColour);
                if (textField.mFont != null) {
                    if (textField.mFont.mColour != 0) {
                        txtControl.setTextColor(textField.mFont.mColour);
                    }
                    if (textField.mFont.mSize != 0) {
                        txtControl.setTextSize(textField.mFont.mSize);
                    }
                }
                return txtControl;
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Walks mFormFields in form order and reads each value: an EditText gives its text, and a
     * Spinner gives the mOptionValue of the selected option, or null when nothing is selected. A
     * non-empty value is stored under its field id, and the field's plain background is restored
     * so an earlier error outline clears. An empty required field gets a red outline and its id is
     * recorded; an empty optional field is simply left out of the map. The form posts only when no
     * error was recorded; otherwise a translated toast is shown.
     */
    protected void verifyForm(){
        try{
            if (mFormFields !=null && mFormFields.size() > 0){
                ArrayList<String> errors = new ArrayList<>();
                HashMap<String,String> formResponses = new HashMap<>();
                AppConfig_FormField textField;
                String value;
                for (View child : mFormFields) {
                    if (child != null){
                        Object tag = child.getTag();
                        if (tag instanceof AppConfig_FormField){
                            textField = (AppConfig_FormField) tag;
                            value = null;
                            if (child instanceof EditText) {
                                EditText editText = (EditText) child;
                                value = editText.getText().toString() ;
                            } else {
                                if (child instanceof Spinner){
                                    Spinner spinner = (Spinner)child;
                                    // This cast holds because spinners are created only for
                                    // drop-list fields.
                                    AppConfig_FormField_DropList dropList = (AppConfig_FormField_DropList) textField;
                                    if(spinner.getSelectedItemPosition() != Spinner.INVALID_POSITION){
                                        value = dropList.mDropOptions.get(spinner.getSelectedItemPosition()).mOptionValue;
                                    }
                                }
                            }
                            if (!TextUtils.isEmpty(value)) {
                                child.setBackgroundColor(textField.mBackgroundColour);
                                // Fields that share an id overwrite each other, so the later one
                                // in form order wins.
                                formResponses.put(textField.mFieldId, value);
                            } else{
                                if (textField.mIsRequired){
                                    GradientDrawable gd = new GradientDrawable();
                                    gd.setColor(textField.mBackgroundColour);
                                    // The stroke width of 4 is in raw pixels and is not scaled by
                                    // density.
                                    gd.setStroke(4, Color.RED);
                                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                        child.setBackgroundDrawable(gd);
                                    } else {
                                        child.setBackground(gd);
                                    }
                                    errors.add(textField.mFieldId);
                                }
                            }
                        }
                    }
                }
                if (errors.size() == 0){
                    postForm(formResponses);
                } else {
                    Toast.makeText(getActivity(), mMustacheApplication.mTranslationsHelper.getTranslation(R.string.error_dataCapture_invalid),Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With no URL configured, the activity is closed and nothing is sent. Otherwise a new
     * DataCapturePoster carries the responses and the URL. Its listener sends status 200 to
     * postSuccessful, and any other status, a null result or a cancellation to postFailed.
     */
    protected void postForm(HashMap<String,String> formResponses){
        try{
            if (!TextUtils.isEmpty(mDataCaptureConfig.mUrl)){
                mDataCapturePoster = new DataCapturePoster();
                mDataCapturePoster.mFormContent = formResponses;
                mDataCapturePoster.mListener = new SubscriptionHttp.HttpResponseListener() {
                    @Override
                    public void finished(SubscriptionResponse result) {
                        try{
                            if (result!=null) {
                                // Only exactly 200 counts as success; any other code, including
                                // other 2xx codes, goes to postFailed.
                                if (result.mStatusCode == 200) {
                                    postSuccessful();
                                } else {
                                    postFailed();
                                }
                            } else {
                                postFailed();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    @Override
                    public void cancelled() {
                        try{
                            postFailed();
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                };
                mDataCapturePoster.mUrl = mDataCaptureConfig.mUrl;
                mDataCapturePoster.execute();
            } else {
                getActivity().finish();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    protected void postSuccessful(){
        try{
            // Completed: a form shown until completed is not shown again
            // (MixedMainActivity.showDataCaptureForm).
            mMustacheApplication.getSharedPreferences("userPreferences", Activity.MODE_PRIVATE).edit().putBoolean("shownDataCaptureForm", true).commit();
            // This can be reached from the poster's listener. The Toast and finish are done here
            // directly only on the main thread; from any other thread they are posted to the root
            // view's queue.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(getActivity(),mDataCaptureConfig.mThankYouText, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Toast.makeText(getActivity(),mDataCaptureConfig.mThankYouText, Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Left empty here, so a failed or cancelled post leaves the form on screen as it was;
     * subclasses can override it.
     */
    protected void postFailed(){

    }

    /**
     * Connectivity is checked first, so validation and its error outlines happen only when online;
     * when offline a translated toast is shown instead.
     */
    protected View.OnClickListener getSubmitClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (StaticUtils.isConnected(mMustacheApplication)) {
                        verifyForm();
                    } else {
                        Toast.makeText(getActivity(), mMustacheApplication.mTranslationsHelper.getTranslation(R.string.error_offline), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * Reset rebuilds the whole form from the config, discarding typed values, spinner selections
     * and error outlines.
     */
    protected View.OnClickListener getResetClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    createCaptureForm();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * Closing here does not write the shownDataCaptureForm preference; only postSuccessful writes
     * it.
     */
    protected View.OnClickListener getCancelClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getActivity().finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }
}
