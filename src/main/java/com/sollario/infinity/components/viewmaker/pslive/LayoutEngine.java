/*
 * Builds a registry of layout components keyed by identifier, each holding position properties in
 * slots 0 to 3 for x, y, width and height, as set by the two lookup tables made in the
 * constructor. getOrCreateComponent creates components lazily, choosing a subclass from a type
 * string, and addComponent links a child to its parent. Flow boxes and shrink boxes get
 * callback-valued properties which, when evaluated, run the box's own flow or shrink step and then
 * read back a pixel value. Before recomputing, call resetCalculations or
 * resetCalculationForComponent so each property's calculated-value flag is cleared.
 */
package com.sollario.infinity.components.viewmaker.pslive;

import com.sollario.infinity.components.objectified.infinity.Position;
import com.sollario.infinity.components.objectified.pslive.PSLiveComponent;
import com.sollario.infinity.components.objectified.pslive.PSLiveFlowBox;
import com.sollario.infinity.components.objectified.pslive.PSLiveFlowBoxSe;
import com.sollario.infinity.components.objectified.pslive.PSLiveShrinkBox;
import com.sollario.infinity.components.objectified.pslive.PositionProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LayoutEngine {

    /**
     * Assigned to each PSLFlowBoxSE only when getOrCreateComponent creates it, so set it before
     * such components are added; components created earlier keep whatever value it had then.
     */
    public com.sollario.infinity.components.Listeners.CallbackListener mFinishedListener;

    /**
     * Only getOrCreateComponent adds entries, so parents created implicitly by addComponent also
     * appear here.
     */
    public HashMap<String, PSLiveComponent> allComponents;

    public float mScreenDensity;

    /**
     * The two tables are inverses of each other: "x"→0, "y"→1, "width"→2, "height"→3, and each
     * index is a slot in positionProperties.
     */
    public String[] intToPropertyName;
    public HashMap<String, Integer> propertyNametoInt;


    public LayoutEngine(){
        allComponents = new HashMap<String, PSLiveComponent>();
        intToPropertyName = initializeIntToPropertyNameArray();
        propertyNametoInt = initializePropertyNameToIntDictionary();
    }


    /**
     * Walks every registered component, so the next layout pass recalculates every property rather
     * than only the changed ones.
     */
    public void resetCalculations(){
        Set<Map.Entry<String, PSLiveComponent>> entries = allComponents.entrySet();
        for(Map.Entry<String, PSLiveComponent> keyValuePair : entries){
            for(PositionProperty property : keyValuePair.getValue().positionProperties){
                property.resetHasCalculatedPixelValue();
            }
        }
    }

    public void resetCalculationForComponent(String identifier){
        PSLiveComponent component = allComponents.get(identifier);
        if(component != null){
            for(PositionProperty property : component.positionProperties){
                property.resetHasCalculatedPixelValue();
            }
        }
    }


    /**
     * propertyName must be x, y, width or height; any other name makes get return null and the
     * unboxing throws. The property already in that slot is changed in place, so
     * addPositionProperty must have filled the slot first.
     */
    public void changePositionPropertyForComponent(String identifier, String type, String propertyName, Object value, String componentType){


        int propertyNameAsInt = propertyNametoInt.get(propertyName);

        PSLiveComponent owner = getOrCreateComponent(identifier, componentType);
        PositionProperty property = owner.positionProperties[propertyNameAsInt];

        property.type = type;
        property.value = value;
    }

    /**
     * Incoming properties of type "internal" are dropped here; addShrinkBox builds its own
     * internal properties directly.
     */
    public void addPositionProperty(String identifier, String componentType, String type, String propertyName, Object value){


        if("internal".equals(type)){
            return;
        }

        int propertyNameAsInt = propertyNametoInt.get(propertyName);
        PSLiveComponent owner = getOrCreateComponent(identifier, componentType);

        PositionProperty property = new PositionProperty();

        property.name = propertyNameAsInt;
        property.owner = owner;
        property.type = type;
        property.value = value;
        property.engine = this;


        // Replaces whatever property was already in this slot.
        owner.positionProperties[propertyNameAsInt] = property;
    }


    /**
     * An unregistered identifier yields a null component, so this call throws.
     */
    public Position getPixelRectForComponent(String identifier){
        PSLiveComponent component = allComponents.get(identifier);
        return component.getPixelRect();
    }



    /**
     * If the identifier already exists as another type, that component is reused and the spacing
     * is skipped. Either way, its height slot is replaced with an intrinsic callback.
     */
    public void addFlowBox(String identifier, String parentIdentifier, float xSpacing, float ySpacing, String componentType){
        PSLiveComponent component = addComponent(identifier, parentIdentifier, componentType);

        if(component instanceof PSLiveFlowBox){
            PSLiveFlowBox flowBox = (PSLiveFlowBox) component;
            flowBox.xSpacing = xSpacing;
            flowBox.ySpacing = ySpacing;
        }

        PositionProperty property = new PositionProperty();

        property.engine = this;
        property.name = 3;
        property.owner = component;
        property.type = "intrinsic";
        // Expects a String identifier followed by an Integer property index, and casts them in
        // that order.
        property.value = new com.sollario.infinity.components.Listeners.CallbackListener(){

            @Override
            public Float doCallback(Object... objects) {
                return flowBoxHeightCallback((String) objects[0], (Integer) objects[1]);
            }
        };


        component.positionProperties[3] = property;

    }

    /**
     * Returns 0 when the identifier is not a shrink box. shrinkToChildren runs before the read so
     * the slot reflects the current children.
     */
    private float shrinkBoxPropertyCallback(String identifier, int propertyName){

        float value = 0;
        PSLiveComponent component = allComponents.get(identifier);

        if(component instanceof PSLiveShrinkBox){
            PSLiveShrinkBox container = (PSLiveShrinkBox) component;

            container.shrinkToChildren();

            value = container.positionProperties[propertyName].getPixelValue();

        }

        return value;
    }


    /**
     * The propertyName argument is not used here; after flowChildren, the height slot (index 3) is
     * always read.
     */
    private float flowBoxHeightCallback(String identifier, int propertyName){

        float value = 0;

        PSLiveComponent component = allComponents.get(identifier);

        if(component instanceof PSLiveFlowBox){

            PSLiveFlowBox flowBox = (PSLiveFlowBox) component;

            flowBox.flowChildren();

            value = flowBox.positionProperties[3].getPixelValue();
        }

        return value;
    }


    /**
     * All four slots get "internal" callback properties. Each clone gets the next index as its
     * name, so one callback serves x, y, width and height, told apart by index.
     */
    public void addShrinkBox(String identifier, String parentIdentifier){

        PSLiveComponent component = addComponent(identifier, parentIdentifier, "PSLShrinkBox");

        PositionProperty property = new PositionProperty();

        property.engine = this;
        property.name = 0;
        property.owner = component;
        property.type = "internal";
        property.value = new com.sollario.infinity.components.Listeners.CallbackListener(){

            @Override
            public Float doCallback(Object... objects) {
                return shrinkBoxPropertyCallback((String) objects[0], (Integer) objects[1]);
            }
        };


        component.positionProperties[0] = property;

        // Each clone is taken from the previous one, and only its name is changed.
        property = property.clone();
        property.name = 1;
        component.positionProperties[1] = property;

        property = property.clone();
        property.name = 2;
        component.positionProperties[2] = property;


        property = property.clone();
        property.name = 3;
        component.positionProperties[3] = property;
    }


    /**
     * "PSLContainer" matches no special branch in getOrCreateComponent, so the root is a plain
     * PSLiveComponent.
     */
    public void addRoot(String identifier){
        getOrCreateComponent(identifier, "PSLContainer");
    }


    /**
     * A parent that is missing is created using the child's componentType, not a type of its own.
     */
    public PSLiveComponent addComponent(String identifier, String parentIdentifier, String componentType){
        PSLiveComponent component = getOrCreateComponent(identifier, componentType);

        PSLiveComponent parent = getOrCreateComponent(parentIdentifier, componentType);

        component.parent = parent;
        parent.children.add(component);

        return component;
    }




    /**
     * An existing entry is returned whatever type is passed, so type only matters on first
     * creation. Unknown types fall back to PSLiveComponent.
     */
    public PSLiveComponent getOrCreateComponent(String identifier, String type){

        PSLiveComponent component;

        if(allComponents.containsKey(identifier)){
            component = allComponents.get(identifier);
        } else {

            if(type.equals("PSLFlowBox")){
                component = new PSLiveFlowBox();

            }else if(type.equals("PSLFlowBoxSE")){
                component = new PSLiveFlowBoxSe();

                PSLiveFlowBoxSe flowBoxSe = (PSLiveFlowBoxSe) component;
                flowBoxSe.mFinishedListener = mFinishedListener;
            }else if(type.equals("PSLShrinkBox")){
                component = new PSLiveShrinkBox();
            } else {
                component = new PSLiveComponent();
            }

            component.identifier = identifier;
            component.engine = this;
            component.type = type;

            allComponents.put(identifier, component);
        }

        return component;
    }



    /**
     * The index order here must match the dictionary below and the hard-coded slots 0 to 3 used
     * above.
     */
    private static String[] initializeIntToPropertyNameArray() {
        String[] array = new String[4];

        array[0] = "x";
        array[1] = "y";
        array[2] = "width";
        array[3] = "height";

        return array;
    }

    private static HashMap<String, Integer> initializePropertyNameToIntDictionary() {
        HashMap<String, Integer> dictionary = new HashMap<String, Integer>();

        dictionary.put("x", 0);
        dictionary.put("y", 1);
        dictionary.put("width", 2);
        dictionary.put("height", 3);

        return dictionary;
    }

}
