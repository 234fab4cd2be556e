/*
 * Builds the page shown for an article the reader cannot open. onCreateView inflates the layout
 * through the base class and looks up the headline, message and login button. onActivityCreated
 * then calls loadContent, which fills and colours those views. The caller must set mArticle before
 * onActivityCreated for the headline to appear; without it, only the message and button are
 * filled. Colours follow the application's night mode flag, which is read each time loadContent
 * runs, so calling it again re-themes the page.
 */
package com.sollario.mustachetest.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sollario.infinitypro.object.Article;
import com.sollario.mustachetest.R;

/**
 * Page shown in place of a protected article the reader may not open: its headline, the
 * "log in to read" note and a button to the login / subscription screen. The login result comes
 * back to the activity under 1010, which reloads the pages.
 */
public class Fragment_Article_NoAccess extends Fragment_MustacheBasic
{
    public Article mArticle;

    protected TextView mHeadline;
    protected TextView mMessage;
    protected Button mLoginButton;

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        try
        {
            mHeadline = (TextView) view.findViewById(R.id.articleNoAccess_headline);
            mMessage = (TextView) view.findViewById(R.id.articleNoAccess_message);
            mLoginButton = (Button) view.findViewById(R.id.articleNoAccess_loginButton);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has looked up the views. If inflation failed, rootView is null
        // and loadContent returns at once.
        loadContent();
    }

    public void loadContent()
    {
        try
        {
            if (rootView == null)
                return;

            // Night mode gives white text on black and day mode gives black text on white; the
            // headline and the message share the same foreground colour.
            int foreground = mMustacheApplication.mIsNightMode ? Color.WHITE : Color.BLACK;
            rootView.setBackgroundColor(mMustacheApplication.mIsNightMode ? Color.BLACK : Color.WHITE);

            if (mHeadline != null && mArticle != null)
            {
                mHeadline.setText(mArticle.Headline);
                mHeadline.setTextColor(foreground);
                mHeadline.setTypeface(mMustacheApplication.mStyleHandler.mAppTypeface);
            }

            if (mMessage != null)
            {
                mMessage.setText(mMustacheApplication.getTranslatedString(R.string.subscriptions_youMustBeLoggedInToRead));
                mMessage.setTextColor(foreground);
            }

            if (mLoginButton != null)
            {
                mLoginButton.setText(mMustacheApplication.getTranslatedString(R.string.articles_noAccess_subscribe));
                mMustacheApplication.getMixedStyleHandler().modifyButtonStyleToDownload(mLoginButton);
                // A new listener replaces any earlier one, so repeated loadContent calls do not
                // stack click handlers.
                mLoginButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            // The click may arrive after the fragment was detached; then there is
                            // no activity to start the login from, so the tap is ignored.
                            if (isAdded() && getActivity() != null)
                            {
                                // Request code 1010 is what lets the activity tell this login
                                // result apart from others.
                                mMustacheApplication.showLogin(getActivity(), null, 1010);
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
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout()
    {
        return R.layout.fragment_article_noaccess;
    }
}
