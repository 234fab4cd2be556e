/*
 * Resizes a box to the rectangle that bounds its children's x, y, width and height.
 */
package com.sollario.infinity.components.objectified.pslive;

public class PSLiveShrinkBox extends PSLiveComponent {

    public void shrinkToChildren() {
        float minX = Float.MAX_VALUE;
        float maxX = Float.MIN_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = Float.MIN_VALUE;
        // Example: children (10,20,50,30) and (40,5,100,10) give minX 10, maxX 140, minY 5 and
        // maxY 50, so the box becomes (10,5,130,45).
        for(PSLiveComponent child : children) {
            float childX = child.positionProperties[0].getPixelValue();
            float childY = child.positionProperties[1].getPixelValue();
            float childWidth = child.positionProperties[2].getPixelValue();
            float childHeight = child.positionProperties[3].getPixelValue();
            minX = Math.min(minX, childX);
            maxX = Math.max(maxX, childX + childWidth);
            minY = Math.min(minY, childY);
            maxY = Math.max(maxY, childY + childHeight);
        }
        // With no children the loop never runs, and x and y become Float.MAX_VALUE.
        positionProperties[0].manuallySetPixelValue(minX);
        positionProperties[1].manuallySetPixelValue(minY);
        positionProperties[2].manuallySetPixelValue(maxX - minX);
        positionProperties[3].manuallySetPixelValue(maxY - minY);
    }
}
