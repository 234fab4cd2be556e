/*
 * downloadPuzzles builds a one-off Downloader_Feed whose URL comes from the puzzles string
 * resource and whose parseResult reads the text through parsePuzzles. Only a successful parse
 * replaces mPuzzles, so the previous list stays after a failure. parsePuzzles is static and
 * changes no state. It returns null for text that is not a JSON object with a Puzzles array.
 */
package com.sollario.infinitypro.component.helper;

import android.text.TextUtils;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.component.feed.Downloader_Feed;
import com.sollario.infinitypro.object.Puzzle;
import com.sollario.infinitypro.object.Puzzles;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the puzzles feed and keeps the list in mPuzzles for the puzzles screen:
 * {"Puzzles":[{"Title":"Crossword","Image":"http://...","URL":"http://..."}]}
 */
public class PuzzlesHelper {

    protected InfinityProApplication mApplication;
    public Puzzles mPuzzles;

    public PuzzlesHelper(InfinityProApplication application) {
        mApplication = application;
    }

    public void downloadPuzzles() {
        try {
            Downloader_Feed downloader = new Downloader_Feed() {
                @Override
                protected void setFeedUrl() {
                    mFeedUrl = mApplication.buildFeedUrl(mApplication.getString(R.string.proUrls_puzzles));
                }

                @Override
                protected void parseResult(String result) {
                    Puzzles puzzles = parsePuzzles(result);
                    if (puzzles != null) {
                        downloadWasOk();
                        mPuzzles = puzzles;
                    } else {
                        downloadFailed();
                    }
                }
            };
            // Only the failure callback is overridden; success is seen by reading mPuzzles, since
            // this helper has no listener of its own.
            downloader.download(mApplication, new Listeners.Listener_FeedDownloads() {
                @Override
                public void downloadFailed() {
                    // The puzzles screen keeps whatever list it had.
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null when the text is not a puzzles feed.
     */
    protected static Puzzles parsePuzzles(String result) {
        try {
            // optJSONArray gives null when the key is missing or not an array, and text that is
            // not a JSON object throws; both end in null.
            JSONArray array = new JSONObject(result).optJSONArray("Puzzles");
            if (array != null) {
                Puzzles puzzles = new Puzzles();
                puzzles.mPuzzles = new ArrayList<Puzzle>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject puzzleObj = array.optJSONObject(i);
                    // Entries that are not objects or lack a URL are skipped, so
                    // [{"Title":"A"},{"URL":"u"}] yields one puzzle; an array with no usable
                    // entries still returns an empty list, which counts as success.
                    if (puzzleObj != null && !TextUtils.isEmpty(puzzleObj.optString("URL"))) {
                        Puzzle puzzle = new Puzzle();
                        // optString gives an empty string rather than null for a missing Title or
                        // Image.
                        puzzle.mTitle = puzzleObj.optString("Title");
                        puzzle.mImageUrl = puzzleObj.optString("Image");
                        puzzle.mUrl = puzzleObj.optString("URL");
                        puzzles.mPuzzles.add(puzzle);
                    }
                }
                return puzzles;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
