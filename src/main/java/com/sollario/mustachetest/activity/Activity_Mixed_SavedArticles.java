/*
 * Fills the inherited mArticles list from the bookmark handler's saved items, keeping only Article
 * objects and their saved order.
 */
package com.sollario.mustachetest.activity;

import com.sollario.infinitypro.object.Article;

import java.util.ArrayList;

/**
 * The articles pager over the saved (bookmarked) articles instead of the downloaded sections, so a
 * saved article can be read and swiped through offline. No interstitials are placed between them.
 */
public class Activity_Mixed_SavedArticles extends Activity_Mixed_Articles
{
    @Override
    protected void populateArticles()
    {
        try
        {
            // A fresh list on every call; it stays empty when there is no handler or no bookmark
            // list.
            mArticles = new ArrayList<>();
            if (mApplication.mBookmarkHandler != null && mApplication.mBookmarkHandler.mBookmarked != null)
            {
                for (Object saved : mApplication.mBookmarkHandler.mBookmarked)
                {
                    // Saved entries of any other type are skipped.
                    if (saved instanceof Article)
                    {
                        mArticles.add(saved);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
