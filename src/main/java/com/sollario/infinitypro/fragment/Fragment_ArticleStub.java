package com.sollario.infinitypro.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.infinitypro.R;
import com.sollario.infinitypro.component.helper.DataHandler;
import com.sollario.infinitypro.object.Article;
import com.sollario.readersdk.components.Listeners;

/**
 * Shows one article's headline and image, and keeps the article across re-creation by putting it
 * in the DataHandler singleton. onSaveInstanceState stores the article under a key built from
 * uniqueId and Section and saves that key in the bundle; onActivityCreated reads it back, removes
 * it from the store, and then calls setupArticle. setupArticle styles the headline and starts an
 * image load whose callbacks call the imageLoaded and imageFailed hooks for subclasses.
 */
public class Fragment_ArticleStub extends Fragment_Basic
{
    public Article mArticle;

    protected ImageView mImage;
    protected TextView mHeadline;

    protected View.OnClickListener mShareClickListener, mBookmarkClickListener;

    /**
     * The view lookups depend on the layout from the base class containing article_image and
     * article_headline.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        try
        {
            mImage = (ImageView) rootView.findViewById(R.id.article_image);
            mHeadline = (TextView) rootView.findViewById(R.id.article_headline);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        try
        {
            // The key joins the two fields as strings; for example, uniqueId "42" and Section
            // "News" give "42News".
            String uniqueArticleReference = mArticle.uniqueId + mArticle.Section;
            DataHandler.getInstance().save(uniqueArticleReference, mArticle);
            outState.putString("selectedArticle", uniqueArticleReference);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // super runs even when saving failed, for example when mArticle is null and the bundle
        // gets no key.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        try
        {
            if (savedInstanceState != null)
            {
                //Restore State
                String uniqueId = savedInstanceState.getString("selectedArticle");
                mArticle = (Article)(DataHandler.getInstance().retrieve(uniqueId));
                if (mArticle != null)
                {
                    // The entry is removed only when something was found, so a missing key leaves
                    // the store unchanged.
                    DataHandler.getInstance().remove(uniqueId); //Can remove
                }
            }

            //Setup the Article
            setupArticle();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Display the Article we are suppose to being viewing.
     */
    protected void setupArticle()
    {
        try
        {
            // All three checks are needed because the headline and image code reads application
            // and the fragment's state.
            if (mArticle != null && isAdded() && application != null)
            {
                //Setup Components
                loadHeadline();

                if (!TextUtils.isEmpty(mArticle.Image))
                {
                    // The image URL is set as the view's tag before loading starts.
                    mImage.setTag(mArticle.Image);
                    application.mImageHandler.loadImage(mImage, mArticle.Image, true, new Listeners.CompleteFailedListener() {
                        @Override
                        public void complete() {
                            try
                            {
                                // The load can finish after the fragment is detached, so the hooks
                                // run only while it is still added to an activity.
                                if (isAdded() && getActivity() != null)
                                {
                                    imageLoaded();
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void failed() {
                            try
                            {
                                if (isAdded() && getActivity() != null)
                                {
                                    imageFailed();
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Called when the Image has loaded
     */
    protected void imageLoaded()
    {
        try
        {
            //Extend me :)
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Empty hook for subclasses, called when the image load fails while the fragment is attached.
     */
    protected void imageFailed()
    {
        try
        {
            //Extend me
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Loads the headline into the Headline View with appropriate styling
     */
    protected void loadHeadline()
    {
        try
        {
            // An empty headline leaves the view's text, font and colour unchanged.
            if (!TextUtils.isEmpty(mArticle.Headline))
            {
                mHeadline.setText(mArticle.Headline);

                //Font Style
                Typeface headlineTypeface = application.mStyleHandler.mHeadlineTypeface;

                if (headlineTypeface != null)
                {
                    mHeadline.setTypeface(headlineTypeface);
                }

                //Colour
                int headlineColour = application.mStyleHandler.mStyles.mHeadlineFont.mFontColor;

                if (application.mAppConfig != null && application.mAppConfig.mAppPlatId == 493)
                {
                    headlineColour = application.mStyleHandler.getTintColour();
                }

                mHeadline.setTextColor(headlineColour);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


}
