/*
 * Extends Position with a type string and a constraint map for each of x, y, width and height, and
 * provides a clone that copies them all. The clone builds each constraint map anew, so adding or
 * removing keys in a copy leaves the source map unchanged, but the values in both maps are the
 * same objects.
 */
package com.sollario.infinity.components.objectified.pslive;

import com.sollario.infinity.components.objectified.infinity.Position;

import java.util.HashMap;
import java.util.Map;

public class PSLivePosition extends Position {
    //for individually ID'ing the values coming in to the various positionProperty calculating machines
    public String xType;
    /**
     * Paired with xType; the same pattern holds for y, width and height.
     */
    public HashMap<String, Object> xConstraint;

    public String yType;
    public HashMap<String, Object> yConstraint;

    public String widthType;
    public HashMap<String, Object> widthConstraint;

    public String heightType;
    public HashMap<String, Object> heightConstraint;

    @Override
    public Position clone() {
        PSLivePosition newPosition = new PSLivePosition();

        if(this.anchors != null) {
            newPosition.anchors = this.anchors.clone();
        }

        // The four plain coordinates are copied as values.
        newPosition.x = this.x;
        newPosition.y = this.y;
        newPosition.width = this.width;
        newPosition.height = this.height;


        newPosition.xType = this.xType;
        if(this.xConstraint != null) {
            newPosition.xConstraint = new HashMap<>();
            for(Map.Entry<String, Object> entry : this.xConstraint.entrySet()) {
                newPosition.xConstraint.put(entry.getKey(), entry.getValue());
            }
        }

        newPosition.yType = this.yType;
        if(this.yConstraint != null) {
            newPosition.yConstraint = new HashMap<>();
            for(Map.Entry<String, Object> entry : this.yConstraint.entrySet()) {
                newPosition.yConstraint.put(entry.getKey(), entry.getValue());
            }
        }

        newPosition.widthType = this.widthType;
        if(this.widthConstraint != null) {
            newPosition.widthConstraint = new HashMap<>();
            for(Map.Entry<String, Object> entry : this.widthConstraint.entrySet()) {
                newPosition.widthConstraint.put(entry.getKey(), entry.getValue());
            }
        }

        newPosition.heightType = this.heightType;
        if(this.heightConstraint != null) {
            newPosition.heightConstraint = new HashMap<>();
            for(Map.Entry<String, Object> entry : this.heightConstraint.entrySet()) {
                newPosition.heightConstraint.put(entry.getKey(), entry.getValue());
            }
        }

        return newPosition;
    }
}
