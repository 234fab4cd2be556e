/*
 * A node of a layout tree that holds four lazily computed position properties and links to its
 * parent and children, and can turn those properties into a pixel rectangle.
 */
package com.sollario.infinity.components.objectified.pslive;

import com.sollario.infinity.components.objectified.infinity.Position;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.pslive.LayoutEngine;

import java.util.ArrayList;

public class PSLiveComponent extends ViewConfiguration {
    public LayoutEngine engine;
    /**
     * Percent and flow properties reach the containing component through this link.
     */
    public PSLiveComponent parent;

    // indices: 0 = x, 1 = y, 2 = width, 3 = height
    public PositionProperty[] positionProperties = new PositionProperty[4];
    public ArrayList<PSLiveComponent> children = new ArrayList<>();


    /**
     * Each read may compute and cache a value first.
     */
    public Position getPixelRect() {
        Position pixelRect = new Position();
        pixelRect.x = positionProperties[0].getPixelValue();
        pixelRect.y = positionProperties[1].getPixelValue();
        pixelRect.width = positionProperties[2].getPixelValue();
        pixelRect.height = positionProperties[3].getPixelValue();
        return pixelRect;
    }
}
