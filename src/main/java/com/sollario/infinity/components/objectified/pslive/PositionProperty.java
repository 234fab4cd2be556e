/*
 * Computes one coordinate or size of a component in pixels on first read and caches it. The type
 * picks the method: a fixed value scaled by screen density, a percent of the parent's size, a
 * callback result, a linear mix of other components' properties, or a layout pass of the parent
 * flow box. Reading one property may read others, so values resolve through the tree in the order
 * they are asked for.
 */
package com.sollario.infinity.components.objectified.pslive;

import android.util.Log;

import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.viewmaker.pslive.LayoutEngine;

import java.util.HashMap;

public class PositionProperty {
    public String type;
    /**
     * Index into the owner's positionProperties; for percents, 0 and 2 read the parent's width and
     * other names its height.
     */
    public int name;
    /**
     * Its class must suit type: a Float for pixel and percent, a callback for internal, a callback
     * or other value for intrinsic, a map for constraint.
     */
    public Object value;
    public PSLiveComponent owner;
    private float pixelValue;
    public boolean hasCalculatedPixelValue = false;
    public LayoutEngine engine;


    // forces the pixel value to be recalculated on the next getPixelValue()
    public void resetHasCalculatedPixelValue() {
        hasCalculatedPixelValue = false;
    }

    @Override
    public PositionProperty clone() {
        PositionProperty retval = new PositionProperty();
        retval.type = this.type;
        retval.name = this.name;
        retval.value = this.value;
        retval.owner = this.owner;
        retval.pixelValue = this.pixelValue;
        retval.hasCalculatedPixelValue = this.hasCalculatedPixelValue;
        retval.engine = this.engine;
        return retval;
    }

    /**
     * Lets layout code place a component directly; the value counts as known, so no type-based
     * calculation runs until a reset.
     */
    public void manuallySetPixelValue(float value) {
        this.pixelValue = value;
        hasCalculatedPixelValue = true;
    }

    public float getPixelValue() {
        if (hasCalculatedPixelValue) {
            return pixelValue;
        } else {
            calculatePixelValue();
            return pixelValue;
        }
    }

    private void calculatePixelValue() {
        try {
            switch (type) {
                case "pixel":
                    // Casting an Object to float needs a Float at run time; 16 with density 2
                    // gives 32.
                    pixelValue = (float) value * engine.mScreenDensity;
                    break;
                case "percent":
                    float parentSize;
                    if (name == 0 || name == 2) {
                        // A value of 25 with a parent width of 400 gives 100; owner.parent must be
                        // set.
                        parentSize = owner.parent.positionProperties[2].getPixelValue();
                    } else {
                        parentSize = owner.parent.positionProperties[3].getPixelValue();
                    }
                    pixelValue = parentSize * (float) value / 100.0f;
                    break;
                case "internal":
                    try {
                        if (value instanceof Listeners.CallbackListener) {
                            pixelValue = (float) ((Listeners.CallbackListener) value).doCallback(owner.identifier, name);
                            // A zero result becomes -2 so the non-zero check below caches it; if
                            // the callback throws, the trace is printed and the old pixelValue
                            // stays.
                            if (pixelValue == 0) pixelValue = -2;
                        }
                        else {

                            pixelValue = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "intrinsic":
                    int oppositeProperty;
                    // Width asks for the height and any other name for the width; that value is
                    // computed first and handed to the callback.
                    if (name == 2) {
                        oppositeProperty = 3;
                    } else {
                        oppositeProperty = 2;
                    }
                    float opposite = owner.positionProperties[oppositeProperty].getPixelValue();
                    try {
                        if (value instanceof Listeners.CallbackListener) {
                            pixelValue = (float) ((Listeners.CallbackListener) value).doCallback(owner.identifier, name, opposite);
                            if (pixelValue == 0) pixelValue = -2;
                        }
                        else {
                            // equals(-2) compares against an Integer, so only an Integer -2 yields
                            // -2.
                            if(value.equals(-2)) {
                                pixelValue = -2f;
                            } else {
                                pixelValue = 0f;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "constraint":
                    HashMap<String, Object> constraintDictionary = (HashMap<String, Object>) value;
                    calculatePixelValueWithConstraintDictionary(constraintDictionary);
                    break;
                case "flow":
                    ((PSLiveFlowBox) owner.parent).flowChildren();
                    break;
                default:
                    Log.e("PositionProperty", "Error: ");
            }

            // Zero is never cached, so a property that works out to 0 is recalculated on every
            // read.
            if (pixelValue != 0) {
                hasCalculatedPixelValue = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void calculatePixelValueWithConstraintDictionary(HashMap<String, Object> constraintDictionary) {
        // Numbers go through toString and parseFloat, so the map may hold them as numbers or
        // numeric strings; constants are scaled by screen density.
        String constraintType = (String) constraintDictionary.get("constraintType");
        switch (constraintType) {
            case "linear":
                float multiplier = Float.parseFloat(constraintDictionary.get("multiplier").toString());
                float constant = Float.parseFloat(constraintDictionary.get("constant").toString()) * engine.mScreenDensity;
                String targetPropertyOwnerIdentifier = (String) constraintDictionary.get("target");
                PSLiveComponent target = engine.allComponents.get(targetPropertyOwnerIdentifier);
                String targetPropertyNameString = (String) constraintDictionary.get("targetProperty");
                int targetPropertyNameInt = engine.propertyNametoInt.get(targetPropertyNameString).intValue();
                PositionProperty targetProperty = target.positionProperties[targetPropertyNameInt];
                // Example: multiplier 0.5, constant 8, density 2 and target width 300 give
                // 150+16=166.
                pixelValue = multiplier * targetProperty.getPixelValue() + constant;
                break;
            case "multiLinear":
                // numConstraints must be an Integer; the keys target0, multiplier0,
                // targetProperty0 and so on are read for each index.
                int numConstraints = (int) constraintDictionary.get("numConstraints");
                float mlConstant = Float.parseFloat(constraintDictionary.get("constant").toString()) * engine.mScreenDensity;
                pixelValue = mlConstant;
                for (int i = 0; i < numConstraints; i++) {
                    String extrudedTarget = (String) constraintDictionary.get("target" + i);
                    float extrudedMultiplier = Float.parseFloat(constraintDictionary.get("multiplier" + i).toString());
                    PSLiveComponent component = engine.allComponents.get(extrudedTarget);
                    // A null target adds nothing to the sum.
                    if (component != null) {
                        String extrudedPropertyNameString = (String) constraintDictionary.get("targetProperty" + i);
                        int extrudedPropertyIndex = engine.propertyNametoInt.get(extrudedPropertyNameString).intValue();
                        PositionProperty extrudedProperty = component.positionProperties[extrudedPropertyIndex];
                        float extrudedPropertyValue = extrudedProperty.getPixelValue();
                        pixelValue += extrudedMultiplier * extrudedPropertyValue;
                    }
                }
                break;
            default:
                // pixelValue is left as it was.
                Log.e("PositionProperty", "Error: Unexpected constraint type: [" + constraintType + "]");
                break;
        }
    }
}
