/*
 * Adds two public maps to Template, each from a string key to a list of strings.
 */
package com.sollario.infinity.components.objectified.pslive;

import com.sollario.infinity.components.objectified.infinity.Template;

import java.util.ArrayList;
import java.util.HashMap;

public class PSLiveTemplate extends Template {
    public HashMap<String, ArrayList<String>> mReferenceTree;
    public HashMap<String, ArrayList<String>> mInverseReferenceTree;

}
