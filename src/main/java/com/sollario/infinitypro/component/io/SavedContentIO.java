/*
 * Stores and reads lists as Java-serialized objects in the app's private files directory, one
 * object per file name. saveToFile writes to a sibling ".tmp" file and then renames it into place,
 * and loadFile returns whatever single object a file holds. loadReaderBookmarks adds a type check
 * and an empty-list fallback on top of loadFile. Every failure is caught and printed, so callers
 * get null or an empty list instead of an exception.
 */
package com.sollario.infinitypro.component.io;

import android.content.Context;

import com.sollario.readersdk.components.objects.SavedReaderPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Keeps the user's saved content as serialized lists in the app's files folder: saved articles in
 * "savedArticles.bodge" and reader page bookmarks in "savedBookmarks.bodge".
 */
public class SavedContentIO {

    public static final String FILE_SAVED_ARTICLES = "savedArticles.bodge";
    public static final String FILE_READER_BOOKMARKS = "savedBookmarks.bodge";

    /**
     * The reader bookmarks; an empty list, never null, when none are saved.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<SavedReaderPage> loadReaderBookmarks(Context context) {
        try {
            Object object = loadFile(context, FILE_READER_BOOKMARKS);
            if (object instanceof ArrayList) {
                // Only the outer ArrayList type can be checked, because generic item types are
                // erased at run time; an item of another type shows up only when the caller uses
                // it.
                return (ArrayList<SavedReaderPage>) object;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached when the file is missing or unreadable, or when it holds something other than an
        // ArrayList. A new list is returned each time, so the caller may add to it.
        return new ArrayList<SavedReaderPage>();
    }

    /**
     * The object saved under the file name, or null when there is none or it cannot be read.
     */
    public static Object loadFile(Context context, String fileName) {
        ObjectInputStream in = null;
        try {
            File file = new File(context.getFilesDir(), fileName);
            // A missing file is not an error: nothing is printed and the method falls through to
            // return null.
            if (file.exists()) {
                in = new ObjectInputStream(new FileInputStream(file));
                return in.readObject();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Writes the list to a temporary file first and renames it over the old one, so a failed
     * write never leaves a half-written file. Its items must be Serializable.
     */
    public static void saveToFile(Context context, ArrayList<?> content, String fileName) {
        ObjectOutputStream out = null;
        try {
            File file = new File(context.getFilesDir(), fileName);
            File temp = new File(context.getFilesDir(), fileName + ".tmp");
            out = new ObjectOutputStream(new FileOutputStream(temp));
            // A null list is stored as an empty one, so a later load returns an empty list instead
            // of null.
            out.writeObject(content != null ? content : new ArrayList<Object>());
            out.close();
            // Closing before the rename flushes every byte to the temporary file. Clearing out
            // stops the finally block from closing it a second time.
            out = null;
            if (file.exists()) {
                file.delete();
            }
            temp.renameTo(file);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // out is non-null here only when writing threw before the explicit close, so the
                // stream on the temporary file still gets closed.
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
