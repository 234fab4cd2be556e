/*
 * Adapts the bookmarks screen to this app's styling and navigation. Opened with a "fromMenu"
 * extra, it hides the selector, shows all bookmarks and opens a tapped bookmark's edition
 * directly; otherwise it returns the chosen edition and page to the caller as a result and
 * finishes. Colours come from the "App" colour scheme when configured, with -1 meaning unset and
 * falling back to the headline font colour, and from the reader header colours otherwise.
 */
package com.sollario.mustachetest.activity.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.sollario.infinitypro.activity.Activity_ReaderBookmarked;
import com.sollario.infinitypro.adapter.reader.Adapter_ReaderBookmarks;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.reader.Adapter_Mixed_ReaderBookmarks;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.SavedReaderPage;
import com.sollario.readersdk.components.statics.ReaderManager;

public class Activity_Mixed_ReaderBookmarked extends Activity_ReaderBookmarked
{
    /**
     * Shared application instance, taken once when the activity is constructed.
     */
    protected MustacheApplication mMustacheApplication = MustacheApplication.getInstance();
    /**
     * Set only when the "fromMenu" extra is present; clickedItem reads it to choose between
     * loading the edition and returning a result.
     */
    protected boolean mIsFromMain = false;

	//region Overriden Functions
	@Override
	protected void setRadioGroupVisibility()
	{
		try
		{
            //If given 'fromMenu' extra then hide the selector and show all bookmarks
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("fromMenu"))
            {
                mIsFromMain = true;
                mRadioGroup.setVisibility(View.GONE);
                bookmarkedSelectionChanged(R.id.allbookmarks_rb);
            }
            else
            {
                boolean disableHiding = getResources().getBoolean(R.bool.buildFlag_disableReaderBookmarksSelector);
                //If the build flag is set, fall back to the parent's RadioGroup handling
                if(disableHiding)
                {
                    super.setRadioGroupVisibility();
                }
            }
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}

	@Override
	protected void setupViews()
	{
		super.setupViews();
		try
		{
            // The hint resource holds a {CONTENT1} placeholder, replaced with a translated phrase
            // and rendered as HTML so images can be embedded through mImageGetter.
            if(mBookmarkHint != null)
            {
                mBookmarkHint.setVisibility(View.VISIBLE);
                String text = getResources().getString(R.string.savedcontent_hint);
                text = text.replace("{CONTENT1}", mMustacheApplication.mTranslationsHelper.getTranslation(R.string.savedcontent_hint1));
                mBookmarkHint.setText(Html.fromHtml(text, mImageGetter, null));
                mBookmarkHint.setTextColor(Color.BLACK);
            }
            if(mBookmarkNoneAvailable != null)
            {
                mBookmarkNoneAvailable.setText(getNoneAvailableText());
            }

            // The settings menu button is always hidden on this screen.
            ImageView mSettingsButton = (ImageView) findViewById(R.id.savedContent_menu);
            if(mSettingsButton != null)
            {
                mSettingsButton.setVisibility(View.GONE);
            }
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}

	@Override
	protected void applyTabColours()
	{
		try
		{
			//Tab variables
			mMustacheApplication.getMixedStyleHandler().applyTabColoursForHeader(radioButton, "reader");
			mMustacheApplication.getMixedStyleHandler().applyTabColoursForHeader(radioButton2, "reader");
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}

    @Override
    protected void onActionModeChanges(boolean created)
    {
        try
        {
            if(mBookmarkHint != null)
            {
                String text = getResources().getString(R.string.savedcontent_hint);
                if(created)
                {
                    text = text.replace("{CONTENT1}", mMustacheApplication.mTranslationsHelper.getTranslation(R.string.savedcontent_hint2));
                }
                else
                {
                    text = text.replace("{CONTENT1}", mMustacheApplication.mTranslationsHelper.getTranslation(R.string.savedcontent_hint1));
                }
                mBookmarkHint.setText(Html.fromHtml(text, mImageGetter, null));
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
    }

    @Override
    protected Adapter_ReaderBookmarks getAdapter()
    {
        Adapter_Mixed_ReaderBookmarks adapter = new Adapter_Mixed_ReaderBookmarks(proApplication);
        try
        {
            if(mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null)
            {
                AppConfig_ColourScheme colourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
                if(colourScheme != null)
                {
                    //Overwite any set colour, with new one
                    int colour = colourScheme.mForegroundColour;
                    // -1 marks an unset foreground; the headline font colour is used instead.
                    if(colour == -1)
                    {
                        colour = mMustacheApplication.mStyleHandler.mHeadlineFontColour;
                    }
                    adapter.mTintColour = colour;
                }
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
        return adapter;
    }

    @Override
    protected void applyTheme()
    {
        super.applyTheme();
        try
        {
            int backgroundColour = mMustacheApplication.getMixedStyleHandler().getHeaderBackgroundColour("reader");

            int foregroundColour = mMustacheApplication.getMixedStyleHandler().getHeaderForegroundColour("reader");
            if(mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null)
            {
                AppConfig_ColourScheme colourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
                if(colourScheme != null)
                {
                    int colour = colourScheme.mForegroundColour;
                    if(colour == -1)
                    {
                        colour = mMustacheApplication.mStyleHandler.mHeadlineFontColour;
                    }

                    if(mBookmarkNoneAvailable != null)
                    {
                        mBookmarkNoneAvailable.setTextColor(colour);
                    }
                }
            }

            if(mToolbar != null)
            {
                // mutate keeps the tint on this back arrow from reaching other uses of the same
                // resource.
                Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back).mutate();

                if(mMustacheApplication.mStyleHandler.mStyles != null)
                {
                    mToolbar.setBackgroundColor(mMustacheApplication.mStyleHandler.mStyles.mHeaderBg);
                    mToolbar.setTitleTextColor(mMustacheApplication.mStyleHandler.mStyles.mHeaderFore);
                    drawable.setColorFilter(mMustacheApplication.mStyleHandler.mStyles.mHeaderFore, PorterDuff.Mode.SRC_ATOP);
                }
                else
                {
                    mToolbar.setBackgroundColor(backgroundColour);
                    mToolbar.setTitleTextColor(foregroundColour);
                    drawable.setColorFilter(foregroundColour, PorterDuff.Mode.SRC_ATOP);
                }
                getSupportActionBar().setHomeAsUpIndicator(drawable);
            }

            if(mTitle != null)
            {
                mTitle.setTextColor(foregroundColour);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void checkBookmarkNumbers()
    {
        try
        {
            if (mBookmarkedAdapter.mSavedContent != null && mBookmarkedAdapter.mSavedContent.size() > 0)
            {
                mBookmarkNoneAvailable.setVisibility(View.GONE);
                mBookmarkedRecycler.setVisibility(View.VISIBLE);
            }
            else
            {
                //Switch Visible Helper Views
                mBookmarkNoneAvailable.setVisibility(View.VISIBLE);
                mBookmarkedRecycler.setVisibility(View.GONE);
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
    }

    @Override
    protected void clickedItem(int position)
    {
        try
        {
            //Only perform if not editing
            if (!isEditing)
            {
                Object callBack = mBookmarkedAdapter.mSavedContent.get(position);
                if (callBack instanceof SavedReaderPage)
                {
                    SavedReaderPage page = (SavedReaderPage) callBack;
                    //Get this edition
                    EditionStub stub = ReaderManager.findEdition(page.editionGuid);
                    //Check if we're changing pages
                    if(!mIsFromMain)
                    {
                        Intent returnIntent = new Intent();
                        // The cast selects the Parcelable overload of putExtra for the edition
                        // stub.
                        returnIntent.putExtra("edition", (Parcelable) stub);
                        returnIntent.putExtra("editionPage", page);
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                    else
                    {
                        mMustacheApplication.loadEdition(this, stub, null, page.pageNumber);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    //endregion

	@Override
	protected int getLayout()
	{
		return R.layout.activity_mixed_bookmarked;
	}
}
