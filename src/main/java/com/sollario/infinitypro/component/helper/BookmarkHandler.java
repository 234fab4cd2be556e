/*
 * Loads the saved article list once at construction and keeps it in memory. If the file is absent,
 * unreadable or not a list, it starts from an empty list instead. doBookmark and removeBookmark
 * change mBookmarked and then rewrite the whole file through save(). Lookups go through
 * findBookmark, a linear scan by uniqueId.
 */
package com.sollario.infinitypro.component.helper;

import android.text.TextUtils;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.component.io.SavedContentIO;
import com.sollario.infinitypro.object.Article;

import java.util.ArrayList;

/**
 * The articles the user saved to read later, kept in SavedContentIO's "savedArticles.bodge" file,
 * newest first. Screens listing them share mBookmarked itself, so every change is written back at
 * once.
 */
public class BookmarkHandler {

    protected InfinityProApplication mApplication;
    public ArrayList<Article> mBookmarked;

    @SuppressWarnings("unchecked")
    public BookmarkHandler(InfinityProApplication application) {
        mApplication = application;
        try {
            Object saved = SavedContentIO.loadFile(application, SavedContentIO.FILE_SAVED_ARTICLES);
            // Anything other than an ArrayList, including nothing saved yet, is ignored; element
            // types are not checked, so the cast relies on the file having been written by save().
            if (saved instanceof ArrayList) {
                mBookmarked = (ArrayList<Article>) saved;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (mBookmarked == null) {
            mBookmarked = new ArrayList<Article>();
        }
    }

    /**
     * Articles are matched by their unique id, so a bookmark survives the feed being reloaded.
     */
    public boolean isBookmarked(Article article) {
        return findBookmark(article) != -1;
    }

    public void doBookmark(Article article) {
        try {
            if (article != null && !isBookmarked(article)) {
                // Index 0 puts the newest bookmark first, and the duplicate check before it keeps
                // each uniqueId in the list at most once.
                mBookmarked.add(0, article);
                save();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void removeBookmark(Article article) {
        try {
            int position = findBookmark(article);
            if (position != -1) {
                mBookmarked.remove(position);
                save();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected int findBookmark(Article article) {
        try {
            if (article != null && mBookmarked != null) {
                for (int i = 0; i < mBookmarked.size(); i++) {
                    Article bookmarked = mBookmarked.get(i);
                    // An article with a null or empty uniqueId never matches, so isBookmarked is
                    // false for it and doBookmark adds it on every call.
                    if (!TextUtils.isEmpty(article.uniqueId) && article.uniqueId.equals(bookmarked.uniqueId)) {
                        return i;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    protected void save() {
        // The whole list is written on every change, not just the added or removed article.
        SavedContentIO.saveToFile(mApplication, mBookmarked, SavedContentIO.FILE_SAVED_ARTICLES);
    }
}
