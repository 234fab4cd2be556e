/*
 * Parses a template JSON string into a PSLiveTemplate of view configurations on a background
 * thread, and records which components each component's constraints refer to. parsePosition reads
 * one orientation's x, y, width and height. For constraint-typed fields, it collects the target
 * identifiers through parseConstraintValue and parseConstraint and stores them in mReferenceTree
 * under the component's identifier. At the end, doInBackground inverts that map so each referenced
 * identifier lists the components that depend on it, and stores both maps on the template.
 */
package com.sollario.infinity.concurrent;

import com.sollario.infinity.components.objectified.infinity.Position;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.objectified.pslive.PSLivePosition;
import com.sollario.infinity.components.objectified.pslive.PSLiveTemplate;
import com.sollario.infinity.utils.StaticUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PSLiveTemplateTask extends TemplateTask{

    /**
     * Maps a template identifier to the distinct identifiers its constraints target. A later
     * parsePosition call with the same identifier, such as for another orientation, replaces the
     * earlier list.
     */
    protected HashMap<String, ArrayList<String>> mReferenceTree;
    public PSLiveTemplateTask(){
        mReferenceTree = new HashMap<String, ArrayList<String>>();
    }


    @Override
    protected Template doInBackground(String... template) {
        Thread.currentThread().setName(this.getClass().getSimpleName());
        PSLiveTemplate psLiveTemplate = null;
        try{
            //convert to JSON object
            JSONObject parentJSON = new JSONObject(template[0]);

            if(parentJSON != null){
                // Once this is assigned, an exception later in parsing still returns the partly
                // filled template, not null.
                psLiveTemplate = new PSLiveTemplate();

                psLiveTemplate.viewConfigurations = new HashMap<String, ViewConfiguration>();

                ViewConfiguration rootConfig = parseComponent(parentJSON, psLiveTemplate.viewConfigurations, "");

                psLiveTemplate.rootIdentifier = rootConfig.identifier;

                //add root config
                psLiveTemplate.viewConfigurations.put(rootConfig.identifier, rootConfig);


                // The inversion example: {A:[B,C], D:[B]} becomes {B:[A,D], C:[A]}. Member order
                // follows HashMap iteration, and the contains check keeps each dependent listed
                // once per target.
                if(mReferenceTree != null && mReferenceTree.size() > 0){
                    HashMap<String, ArrayList<String>> inverseReferenceTree = new HashMap<String, ArrayList<String>>();
                    Set<Map.Entry<String, ArrayList<String>>> referenceSet = mReferenceTree.entrySet();

                    for(Map.Entry<String, ArrayList<String>> entry : referenceSet){
                        String key = entry.getKey();
                        ArrayList<String> citizensOf = entry.getValue();

                        for(String targetIdentifier : citizensOf){
                            if (inverseReferenceTree.containsKey(targetIdentifier) == false) {
                                    inverseReferenceTree.put(targetIdentifier, new ArrayList<String>());
                            }

                            ArrayList<String> members = inverseReferenceTree.get(targetIdentifier);

                            if(members.contains(key) == false){
                                members.add(key);
                                members.trimToSize();
                            }

                            inverseReferenceTree.put(targetIdentifier, members);
                        }
                    }
                    // Both maps are set only when at least one reference was recorded; otherwise
                    // these template fields keep their defaults.
                    psLiveTemplate.mInverseReferenceTree = inverseReferenceTree;
                    psLiveTemplate.mReferenceTree = mReferenceTree;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return psLiveTemplate;
    }


    @Override
    protected Position parsePosition(String templateIdentifier, JSONObject componentJSON, String orientation) {

        try{
            //get position properties
            JSONObject position_JSON = componentJSON.optJSONObject("position");

            if(position_JSON != null){

                JSONObject orientationJSON = position_JSON.optJSONObject(orientation);

                if(orientationJSON != null){

                    ArrayList<String> relatedIdentifiers = null;

                    PSLivePosition position = new PSLivePosition();

                    //get x
                    position.xType = orientationJSON.optString("xType", "pixel");

                    if(position.xType.equals("constraint")){
                        JSONObject xConstraintJSON = orientationJSON.optJSONObject("x");

                        if(xConstraintJSON != null){
                            position.xConstraint = parseConstraintValue(xConstraintJSON);
                            relatedIdentifiers = parseConstraint(position.xConstraint);
                        }
                    }else{
                        // Non-constraint values use optInt, so a missing key gives 0.
                        position.x = orientationJSON.optInt("x");
                    }

                    //get y
                    position.yType = orientationJSON.optString("yType", "pixel");

                    if(position.yType.equals("constraint")){
                        JSONObject yConstraintJSON = orientationJSON.optJSONObject("y");

                        if(yConstraintJSON != null){
                            position.yConstraint = this.parseConstraintValue(yConstraintJSON);
                            // Targets from y, width and height are merged into one list without
                            // duplicates. Example: x linear on "header" and y multiLinear on
                            // "header" and "footer" give [header, footer].
                            ArrayList<String> tempRefIdentifiers = parseConstraint(position.yConstraint);

                            if(relatedIdentifiers == null){
                                relatedIdentifiers = new ArrayList<String>();
                            }
                            if(tempRefIdentifiers != null && tempRefIdentifiers.size() > 0){
                                for(String tempIdentifier : tempRefIdentifiers){
                                    if(relatedIdentifiers.contains(tempIdentifier) == false){
                                        relatedIdentifiers.add(tempIdentifier);
                                    }
                                }
                            }
                        }
                    }else{
                        position.y = orientationJSON.optInt("y");
                    }


                    //get width
                    position.widthType = orientationJSON.optString("widthType", "pixel");

                    if(position.widthType.equals("constraint")){
                        JSONObject widthConstraintJSON = orientationJSON.optJSONObject("width");

                        if(widthConstraintJSON != null){
                            position.widthConstraint = parseConstraintValue(widthConstraintJSON);
                            ArrayList<String> tempRefIdentifiers = parseConstraint(position.widthConstraint);

                            if(relatedIdentifiers == null){
                                relatedIdentifiers = new ArrayList<String>();
                            }
                            if(tempRefIdentifiers != null && tempRefIdentifiers.size() > 0){
                                for(String tempIdentifier : tempRefIdentifiers){
                                    if(relatedIdentifiers.contains(tempIdentifier) == false){
                                        relatedIdentifiers.add(tempIdentifier);
                                    }
                                }
                            }
                        }
                    }else{
                        position.width = orientationJSON.optInt("width");
                    }


                    //get height
                    position.heightType = orientationJSON.optString("heightType", "pixel");

                    if(position.heightType.equals("constraint")){
                        JSONObject heightConstraintJSON = orientationJSON.optJSONObject("height");

                        if(heightConstraintJSON != null){
                            position.heightConstraint = parseConstraintValue(heightConstraintJSON);
                            ArrayList<String> tempRefIdentifiers = parseConstraint(position.heightConstraint);

                            if(relatedIdentifiers == null){
                                relatedIdentifiers = new ArrayList<String>();
                            }
                            if(tempRefIdentifiers != null && tempRefIdentifiers.size() > 0){
                                for(String tempIdentifier : tempRefIdentifiers){
                                    if(relatedIdentifiers.contains(tempIdentifier) == false){
                                        relatedIdentifiers.add(tempIdentifier);
                                    }
                                }
                            }
                        }
                    }else if(position.heightType.equals("intrinsic")){
                        // An "intrinsic" height stores -2 instead of reading a number. Width has
                        // no such branch, so an intrinsic width is read with optInt.
                        position.height = -2;
                    } else{
                        position.height = orientationJSON.optInt("height");
                    }

                    // An entry is recorded whenever any constraint list was created, even an empty
                    // one.
                    if(relatedIdentifiers != null){
                        relatedIdentifiers.trimToSize();
                        mReferenceTree.put(templateIdentifier, relatedIdentifiers);
                    }


                    return position;
                }
            }


        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null unless StaticUtils.jsonToMap yields a HashMap, or if it throws.
     */
    protected HashMap<String, Object> parseConstraintValue(JSONObject constraintJSON){
        try{

            Map<String, Object> value = StaticUtils.jsonToMap(constraintJSON);


            if(value instanceof HashMap<?, ?>){
                return (HashMap<String, Object>) value;
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Returns null for a null or empty map or a non-String constraintType. Other constraint types
     * give an empty list.
     */
    protected ArrayList<String> parseConstraint(HashMap<String, Object> constraint){
        try{
            if(constraint != null && constraint.size() > 0){

                Object constraintTypeAsObject = constraint.get("constraintType");

                if(constraintTypeAsObject instanceof String){
                    String constraintType = (String) constraintTypeAsObject;


                    ArrayList<String> relatedIdentifiers = new ArrayList<String>();

                    if(constraintType.equals("linear")){

                        Object target_AsObject = constraint.get("target");

                        if(target_AsObject instanceof String){
                            String target = (String) target_AsObject;
                            relatedIdentifiers.add(target);
                        }

                    }else if(constraintType.equals("multiLinear")){
                        // numConstraints must be an Integer, or no targets are read at all.
                        Object numConstraints_AsObject = constraint.get("numConstraints");

                        if(numConstraints_AsObject instanceof Integer){
                            int numTargets = (Integer) numConstraints_AsObject;

                            // Reads target0 up to target(n-1), skipping values that are not
                            // Strings and repeats. For example, numConstraints 3 with target0 "a",
                            // target1 "b" and target2 "a" gives [a, b].
                            for(int i = 0; i < numTargets; i++){
                                Object target_AsObject = constraint.get("target" + String.valueOf(i));

                                if(target_AsObject instanceof String){
                                    String target = (String) target_AsObject;

                                    if(relatedIdentifiers.contains(target) == false){
                                        relatedIdentifiers.add(target);
                                    }
                                }
                            }
                        }
                    }

                    relatedIdentifiers.trimToSize();
                    return relatedIdentifiers;

                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }




}
