/*
 * Turns a JSON document with a menuItems array into menu item objects. Each entry's action picks
 * the subtype: openView or loadView give a load-view item, jumpToSection a section-jump item, and
 * anything else a plain item keeping the raw action. Title and icon are set on every item built. A
 * parse failure is printed and yields null, as does a missing or empty array.
 */
package com.sollario.infinity.reader.parser;

import com.sollario.infinity.reader.objectified.CustomLoadViewMenuItem;
import com.sollario.infinity.reader.objectified.CustomMenuItem;
import com.sollario.infinity.reader.objectified.CustomSectionJumpMenuItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuParser {
    public static final String TAG = "MenuParser";

    public MenuParser(){

    }

    public static ArrayList<CustomMenuItem> parseCustomMenu(String jsonData){
        try{
            JSONObject p = new JSONObject(jsonData);
            if (p != null){
                JSONArray items = p.optJSONArray("menuItems");
                if (items != null){
                    int itemsLength = items.length();
                    if (itemsLength > 0){
                        ArrayList<CustomMenuItem> _items = new ArrayList<CustomMenuItem>();
                        for (int i=0;i<itemsLength;i++){
                            JSONObject j = items.optJSONObject(i);
                            // Entries that are not objects, such as bare strings or numbers, are
                            // skipped without error.
                            if (j != null){
                                CustomMenuItem c = null;
                                // optString gives an empty string when action is absent, so such
                                // entries fall through to the plain-item branch instead of
                                // throwing.
                                String action = j.optString("action");

                                // Both spellings, in any letter case, are stored as the single
                                // action loadView, so the item's action always has one canonical
                                // form.
                                if (action.equalsIgnoreCase("openView") || action.equalsIgnoreCase("loadView")){
                                    CustomLoadViewMenuItem loadItem = new CustomLoadViewMenuItem();
                                    loadItem.viewId = j.optString("view");
                                    loadItem.presentationStyle = j.optString("presentationStyle");
                                    loadItem.transition = j.optString("transition");
                                    loadItem.action = "loadView";
                                    c = loadItem;
                                }else if (action.equalsIgnoreCase("jumpToSection")){
                                    CustomSectionJumpMenuItem jumpItem = new CustomSectionJumpMenuItem();
                                    jumpItem.pageNumber = j.optString("pageNumber");
                                    jumpItem.action = "jumpToSection";
                                    c = jumpItem;
                                }else{
                                    c = new CustomMenuItem();
                                    c.action = action;
                                }

                                c.title = j.optString("title");
                                c.iconUrl = j.optString("icon");

                                _items.add(c);
                            }
                        }

                        // Drops spare capacity; the list can be shorter than itemsLength when
                        // non-object entries were skipped, and even empty if all were.
                        _items.trimToSize();
                        return _items;
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        // Reached on an exception, a missing menuItems key or an empty array, so null stands for
        // all three.
        return null;
    }
}
