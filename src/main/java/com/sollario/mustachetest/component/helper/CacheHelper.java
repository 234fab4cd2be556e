/*
 * Groups two cache jobs around the application. clearCache shows a confirmation dialog, then wipes
 * cached files, Last-Modified values and app state, and restarts. checkForForceClear, together
 * with the getter and setter for the stored option, deletes downloaded editions older than the
 * chosen age. The option index lives in its own preferences file, forceClearPrefs, separate from
 * the Last-Modified store. Every method catches and prints its own exceptions, so a failing step
 * never reaches the caller.
 */
package com.sollario.mustachetest.component.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.sollario.httputils.lastmodified.LastModifiedManager;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.readersdk.components.io.SavedReaderContentIO;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Clearing of cached content: the whole app cache (config, feeds, images and preferences, followed
 * by a restart that downloads everything again), and the automatic removal of downloaded editions
 * older than the number of days the user picked (settings "forceClear").
 */
public class CacheHelper {

    protected static final String PREFS_FILE = "forceClearPrefs";
    protected static final String PREFS_SELECTED_OPTION = "selectedForceClearOption";

    protected MustacheApplication mApplication;

    public CacheHelper(MustacheApplication application) {
        mApplication = application;
    }

    /**
     * Asks for confirmation, then clears the cache and restarts the app.
     */
    public void clearCache(Activity activity) {
        clearCache(activity, false);
    }

    /**
     * As clearCache(Activity); with includeEditions the downloaded editions are deleted too.
     */
    public void clearCache(final Activity activity, final boolean includeEditions) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(mApplication.getTranslatedString(R.string.dialog_clearCache_title));
            builder.setMessage(mApplication.getTranslatedString(R.string.dialog_clearCache_desc));
            // All work happens in the OK handler: editions first, if asked, then cache files, then
            // app state, and the restart comes last, after everything is deleted.
            builder.setPositiveButton(mApplication.getTranslatedString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (includeEditions) {
                            deleteAllEditions();
                        }
                        deleteCacheContents();
                        mApplication.clearAppCache();
                        mApplication.restartApp(activity);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            // A null listener on Cancel just dismisses the dialog and deletes nothing.
            builder.setNegativeButton(mApplication.getTranslatedString(android.R.string.cancel), null);
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes everything under the cache folder (config, feeds, images), and the Last-Modified
     * values stored for the downloads, so that what was deleted is downloaded again.
     */
    protected void deleteCacheContents() {
        try {
            // commit writes synchronously, so the values are gone before the restart starts new
            // downloads.
            mApplication.getSharedPreferences(LastModifiedManager.LAST_MODIFIED_FILE, Context.MODE_PRIVATE).edit().clear().commit();
            // Only the folder's contents are deleted; the cache folder itself stays. listFiles
            // gives null on an I/O error, and then nothing is deleted.
            File[] children = mApplication.getCacheDir().listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Children are deleted before their directory, since File.delete does not remove a directory
     * that still has entries. A failed delete is ignored and the walk goes on.
     */
    protected void deleteRecursive(File file) {
        try {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteRecursive(child);
                    }
                }
            }
            file.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void deleteAllEditions() {
        try {
            ArrayList<EditionStub> editions = ReaderManager.getDownloadedEditions();
            if (editions != null) {
                // The loop runs over a copy, so it is not disturbed if deleteEdition changes the
                // original list.
                for (EditionStub edition : new ArrayList<EditionStub>(editions)) {
                    ReaderManager.deleteEdition(edition);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Index into R.array.forceClear_delayOptions / forceClear_intValues, or -1 when the user has
     * not chosen yet.
     */
    public int getSelectedForceClearOption() {
        try {
            return getPreferences().getInt(PREFS_SELECTED_OPTION, -1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Saved with commit, so a checkForForceClear right after sees the new option.
     */
    public void setSelectedForceClearOption(int option) {
        try {
            getPreferences().edit().putInt(PREFS_SELECTED_OPTION, option).commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the downloaded editions whose download is older than the chosen number of days
     * (R.array.forceClear_intValues at the chosen option). Editions without a download time are
     * left alone; the settings screen offers to clear those separately. Nothing happens before the
     * user has chosen an option, or for the "never" option (0 days).
     */
    @SuppressWarnings("unchecked")
    public void checkForForceClear() {
        try {
            int option = getSelectedForceClearOption();
            if (option < 0) {
                return;
            }

            int[] daysValues = mApplication.getResources().getIntArray(R.array.forceClear_intValues);
            // A value of 0 days is the "never" option.
            if (option >= daysValues.length || daysValues[option] <= 0) {
                return;
            }

            // The 24L makes the multiplication long. For 30 days, 30 × 86,400,000 = 2,592,000,000
            // ms exceeds the int range. For 7 days the cut-off is now minus 604,800,000 ms.
            long cutOff = System.currentTimeMillis() - (daysValues[option] * 24L * 60L * 60L * 1000L);

            Object saved = SavedReaderContentIO.loadFile(mApplication, ReaderManager.FILE_DOWNLOAD_TIMESTAMPS);
            if (!(saved instanceof HashMap)) {
                return;
            }
            // The saved map is keyed by edition guid with download times in milliseconds. A value
            // of another type throws ClassCastException when compared, which the catch below
            // prints.
            HashMap<String, Long> downloadTimes = (HashMap<String, Long>) saved;

            ArrayList<EditionStub> editions = ReaderManager.getDownloadedEditions();
            if (editions != null) {
                for (EditionStub edition : new ArrayList<EditionStub>(editions)) {
                    Long downloaded = downloadTimes.get(edition.mEditionGuid);
                    // An edition downloaded exactly at the cut-off is kept, because only strictly
                    // older times are deleted.
                    if (downloaded != null && downloaded < cutOff) {
                        ReaderManager.deleteEdition(edition);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected SharedPreferences getPreferences() {
        return mApplication.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }
}
