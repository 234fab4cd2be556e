/*
 * Turns a JSON feed string into a list of FeedContent records. parse looks at the first character:
 * an object root is walked down a dot-separated path by stepDown until the last segment names an
 * array, while an array root goes straight to parseArray. parseArray converts each element with
 * parseJson, which recursively sorts every key into the strings, objs or arrays map. The path walk
 * keeps its state in the hierarchy, hierarchyLength and index fields, which parse sets before the
 * walk starts. Failures are printed and returned as null rather than thrown.
 */
package com.sollario.infinity.components.parsers;

import com.sollario.infinity.components.objectified.infinity.FeedContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonFeedParser {

    /**
     * When true, a content array with no elements gives an empty list; when false, parseArray
     * returns null for it.
     */
    public boolean returnsEmptyArray;

    /**
     * index is reset at the start of each object-rooted parse and tracks the current depth in the
     * path.
     */
    protected int index = 0;
    /**
     * The dataRootPath split on dots, so "data.items" becomes ["data", "items"]; it is set only
     * for object roots.
     */
    protected String[] hierarchy;
    protected int hierarchyLength;

    /**
     * Returns null when the text starts with neither "{" nor "[" (leading whitespace counts, since
     * only the very first character is checked), when parsing throws, or when the path does not
     * lead to an array. An array root ignores dataRootPath.
     */
    public ArrayList<FeedContent> parse(String rawFeedContent, String dataRootPath) {
        try {
            //Root May Be Array Or Object
            if (rawFeedContent.startsWith("{")) {
                JSONObject rootObject = new JSONObject(rawFeedContent);
                if (rootObject != null) {
                    //Move Down The Tree
                    hierarchy = dataRootPath.split("\\.");
                    hierarchyLength = hierarchy.length;
                    // A previous parse leaves index at hierarchyLength, so without this reset
                    // hierarchy[index] would run out of bounds.
                    index = 0;
                    return stepDown(rootObject);
                }
            } else if (rawFeedContent.startsWith("[")) {
                JSONArray rootArray = new JSONArray(rawFeedContent);
                if (rootArray != null) {
                    return parseArray(rootArray);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Uses up one path segment per call. With "data.items", the first call reads "data", index
     * becomes 1, which is not 2, so it descends into the "data" object. The second call reads
     * "items", index becomes 2, which equals the length, so the "items" array is parsed. A missing
     * segment, or one of the wrong type, gives null.
     */
    protected ArrayList<FeedContent> stepDown(JSONObject data) {
        try {
            String path = hierarchy[index];
            index++;
            if (index == hierarchyLength) {
                JSONArray contentArray = data.optJSONArray(path);
                if (contentArray != null) {
                    return parseArray(contentArray);
                }
            } else {
                JSONObject nextObject = data.optJSONObject(path);
                if (nextObject != null) {
                    return stepDown(nextObject);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Elements for which parseJson returns null are dropped. getJSONObject throws on a non-object
     * element, and the catch then turns the whole array's result into null.
     */
    protected ArrayList<FeedContent> parseArray(JSONArray contentArray) {
        try {
            int length = contentArray.length();
            ArrayList<FeedContent> list = new ArrayList<>();
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    FeedContent feedContent = parseJson(contentArray.getJSONObject(i));
                    if (feedContent != null) {
                        list.add(feedContent);
                    }
                }
                list.trimToSize();
                return list;
            } else if (returnsEmptyArray) {
                return list;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Each key lands in exactly one map. Arrays are checked first, then objects, and anything else
     * is stored as optString text, so numbers and booleans become their string forms. Nested
     * arrays keep only their object elements, and an empty array is not stored at all. Any
     * exception discards the whole record as null.
     */
    protected FeedContent parseJson(JSONObject data) {
        FeedContent feedContent;
        try {
            feedContent = new FeedContent();
            feedContent.strings = new HashMap<>();
            feedContent.objs = new HashMap<>();
            feedContent.arrays = new HashMap<>();
            Iterator<String> contentIterator = data.keys();
            JSONArray array;
            JSONObject obj;
            while (contentIterator.hasNext()) {
                String key = contentIterator.next().toString();
                array = data.optJSONArray(key);
                obj = data.optJSONObject(key);
                if (array != null) {
                    int length = array.length();
                    if (length > 0) {
                        ArrayList<FeedContent> arrayContent = new ArrayList<>();
                        for (int arrayIndex = 0; arrayIndex < length; arrayIndex++) {
                            JSONObject arrayObject = array.optJSONObject(arrayIndex);
                            if (arrayObject != null) {
                                FeedContent arrayObjectContent = parseJson(arrayObject);
                                if (arrayObjectContent != null) {
                                    arrayContent.add(arrayObjectContent);
                                }
                            }
                        }
                        arrayContent.trimToSize();
                        feedContent.arrays.put(key, arrayContent);
                    }
                } else if (obj != null) {
                    FeedContent objectContent = parseJson(obj);
                    if (objectContent != null) {
                        feedContent.objs.put(key, objectContent);
                    }
                } else {
                    String content = data.optString(key);
                    feedContent.strings.put(key, content);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            feedContent = null;
        }
        return feedContent;
    }
}
