/*
 * Persists reader data with Java serialization in a "readerContent" folder under the app's files
 * directory. Every load goes through loadFile, which returns the stored object or null. The typed
 * loaders check the object's type and fall back to null or to an empty map, so a missing or
 * unreadable file looks the same as nothing saved. Every save goes through saveToFile and replaces
 * a whole file at a time, and getFolder creates the folder on first use.
 */
package com.sollario.readersdk.components.io;

import android.content.Context;

import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.SavedReaderPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Keeps the reader's saved content as serialized objects in the app's files folder: saved
 * editions under their edition GUID, the saved pages map under "savedEditionPages.bodge" and the
 * last page per edition under "editionPageTimeStamp".
 */
public class SavedReaderContentIO {

    /**
     * Every name used below resolves inside this folder.
     */
    public static final String FOLDER = "readerContent";
    public static final String FILE_SAVED_PAGES = "savedEditionPages.bodge";
    public static final String FILE_TIMESTAMPS = "editionPageTimeStamp";

    /**
     * Returns null when no edition was saved under this GUID or the file cannot be read.
     */
    public static EditionStub loadEdition(Context context, String editionGuid) {
        try {
            // The file name is the edition GUID itself, as written by ReaderManager.saveEdition.
            Object object = loadFile(context, editionGuid);
            // An object of any other type stored under that name also gives null.
            if (object instanceof EditionStub) {
                return (EditionStub) object;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Never returns null: with nothing saved yet an empty map comes back, so callers can add to it
     * and save it straight away.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, SavedReaderPage> loadSavedPages(Context context) {
        try {
            Object object = loadFile(context, FILE_SAVED_PAGES);
            // Only the map type is checked here; the types of its keys and values are not.
            if (object instanceof HashMap) {
                return (HashMap<String, SavedReaderPage>) object;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A fresh empty map is not written to disk until a caller saves it.
        return new HashMap<String, SavedReaderPage>();
    }

    /**
     * Map of edition GUID to {Integer page, Long millis}; empty, never null, when nothing is saved.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object[]> loadTimeStamps(Context context) {
        try {
            Object object = loadFile(context, FILE_TIMESTAMPS);
            if (object instanceof HashMap) {
                return (HashMap<String, Object[]>) object;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new HashMap<String, Object[]>();
    }

    /**
     * Writes the object to a temporary file first and renames it over the old one, so a failed
     * write never leaves a half-written file behind. The object must be Serializable.
     */
    public static void saveToFile(Context context, Object object, String name) {
        ObjectOutputStream out = null;
        try {
            File folder = getFolder(context);
            // The temporary file sits in the same folder, so the rename never crosses file
            // systems.
            File temp = new File(folder, name + ".tmp");
            out = new ObjectOutputStream(new FileOutputStream(temp));
            out.writeObject(object);
            out.flush();
            // Closing before the rename puts every byte in the file. Setting out to null stops the
            // finally block from closing the stream a second time.
            out.close();
            out = null;

            File target = new File(folder, name);
            if (target.exists()) {
                target.delete();
            }
            // The new file takes the real name only after it has been fully written and closed.
            temp.renameTo(target);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the file does not exist or cannot be read back.
     */
    public static Object loadFile(Context context, String name) {
        ObjectInputStream in = null;
        try {
            File file = new File(getFolder(context), name);
            // A missing file returns null without raising an exception.
            if (file.exists()) {
                in = new ObjectInputStream(new FileInputStream(file));
                // The finally block still closes the stream after this return.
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
     * Deleting a file that does not exist does nothing.
     */
    public static void deleteFile(Context context, String name) {
        try {
            File file = new File(getFolder(context), name);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every read and write goes through this method, so the folder exists before any file in it is
     * opened.
     */
    protected static File getFolder(Context context) {
        File folder = new File(context.getFilesDir(), FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }
}
