package com.sollario.infinity.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.location.models.PS_Push;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists geo push items as one Java-serialized ArrayList in the app's internal files directory,
 * and tracks viewed items by push id in a separate SharedPreferences file.
 */
public class PushSaveLoad {

    private static final String FILE_PATH = "push_objects.bodge";
    private static final String VIEWED_PATH = "viewedPushContent";

    /**
     * Public method
     * Takes in single push content item
     * Reads in existing ArrayList from internal storage, appends the item and writes it back
     */
    public static void saveFile(final Context context, InfinityGeoPush pushObjToSave) throws Exception {
        try {
            // A missing or unreadable file yields null here, so a corrupt file is replaced by a
            // list holding only the new item.
            ArrayList<InfinityGeoPush> existingPush = readPushFile(context);
            if(existingPush != null){
                existingPush.add(pushObjToSave);
            }
            else{
                existingPush = new ArrayList<>();
                existingPush.add(pushObjToSave);
            }
            // Rewrites the whole file each time; the item is not appended to the stream, so a new
            // ObjectOutputStream header is never written mid-file.
            FileOutputStream fos = new FileOutputStream(context.getFileStreamPath(FILE_PATH));
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(existingPush);
            fos.flush();
            oos.close();
            fos.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the serialized push list from internal storage
     * Returns null if the file does not exist or cannot be read
     */
    public static ArrayList<InfinityGeoPush> readPushFile(Context context) throws Exception{
        try {
            // Same location as getFileStreamPath(FILE_PATH), which the writers use.
            File file = new File(context.getFilesDir()+ File.separator+ FILE_PATH);
            if(file.exists()){
                FileInputStream fis = new FileInputStream(file);
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    Object obj = ois.readObject();

                    // Only the outer type is checked; the element type is unchecked, so a list of
                    // other objects surfaces as a ClassCastException at the caller.
                    if(obj instanceof ArrayList) {
                        return (ArrayList<InfinityGeoPush>) obj;
                    }
                }
                finally {
                    fis.close();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();

        }

        return null;
    }

    /**
     * Public method
     * Takes in ArrayList of push content objects which includes those being deleted
     * Indexes to delete are passed as integers in arrayList<>
     */
    public static void deleteEntries(Context context, ArrayList<InfinityGeoPush> pushObjects, ArrayList<Integer> indexes) throws Exception {
        try {
            //reverse the indexes so that the highest ones are removed first
            Collections.reverse(indexes);
            for(int i: indexes) {
                // The int variable selects remove(int index), not remove(Object); an out-of-range
                // index throws and skips the file write.
                pushObjects.remove(i);
            }
            FileOutputStream fos = new FileOutputStream(context.getFileStreamPath(FILE_PATH));
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(pushObjects);
            fos.flush();
            oos.close();
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts a single PS_Push object to a JSON string
     * Pipes are added for parsing once rebuilt into an ArrayList
     */
    private static String createJSON(PS_Push pushObject) {

        JSONObject pushCreate = new JSONObject();
        JSONObject pushItem = new JSONObject();
        try {
            pushItem.put("NotificationID", "" + pushObject.notificationID);
            pushItem.put("Title", pushObject.title);
            pushItem.put("Message", pushObject.message);
            if(pushObject.content != null){
                JSONObject pushContent = new JSONObject();
                pushContent.put("Type", pushObject.content.type);
                pushContent.put("Value", pushObject.content.value);
                pushContent.put("Caption", pushObject.content.caption);
                pushItem.put("Content", pushContent);
            }
            else{
                // Items without content produce an empty string with no trailing pipes, so they
                // drop out of the joined output.
                return "";
            }
            pushCreate.put("Push", pushItem);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //the pipe will be used for parsing once read from file
        return pushCreate.toString() + "||";

    }

    public static void readPush(Context context, InfinityGeoPush push){
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(VIEWED_PATH, 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Only the key's presence marks an item as viewed; the stored value is never read.
            editor.putString(push.mPushId, "");
            editor.commit();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static int[] getInboxCount(Context context){
        // Index 0 is the total stored count and index 1 is the unviewed count with rich content;
        // the 1 is only kept if reading throws before either is set.
        int[] result = {0,1};
        try {
            ArrayList<InfinityGeoPush> pushes = PushSaveLoad.readPushFile(context);
            if (pushes != null) {
                int count = pushes.size();

                if (count > 0) {
                    result[0] = count;
                    SharedPreferences sharedPreferences = context.getSharedPreferences(VIEWED_PATH, 0);

                    for (InfinityGeoPush geoPush : pushes) {

                        // An item is excluded if it was viewed or has no rich content. For
                        // example, 5 items with 2 viewed and 1 without rich content gives {5, 2}.
                        if (sharedPreferences.contains(geoPush.mPushId) || geoPush.mRichContent == null) {
                            // Already viewed or has no rich content
                            count--;
                        }
                    }
                    result[1] = count;
                }
                else{
                    result[1] = 0;
                }
            }
            else{
                result[1] = 0;
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return result;
    }
}
