/*
 * Places a flow box's children in rows from left to right, wrapping when the next child would pass
 * the box's width, then sets the box's height to the bottom of the last row.
 */
package com.sollario.infinity.components.objectified.pslive;

public class PSLiveFlowBox extends PSLiveComponent {
    public float xSpacing, ySpacing;

    public void flowChildren() {
        float width = positionProperties[2].getPixelValue();
        float deltaX = 0f;
        float deltaY = 0f;
        float tallestItemInCurrentRow = 0;
        for(PSLiveComponent child : children) {
            // A child wraps only if the row already holds one; with width 300, xSpacing 10 and
            // three 100-wide children, the third needs 100+220+10=330 and wraps.
            if (deltaX != 0 && !(child.positionProperties[2].getPixelValue() + deltaX + xSpacing <= width)) {
                deltaX = 0f;
                if (tallestItemInCurrentRow > 0) {
                    deltaY += tallestItemInCurrentRow;
                    deltaY += ySpacing;
                }
                tallestItemInCurrentRow = child.positionProperties[3].getPixelValue();
            } else {
                tallestItemInCurrentRow = Math.max(tallestItemInCurrentRow, child.positionProperties[3].getPixelValue());
            }
            child.positionProperties[0].manuallySetPixelValue(deltaX);
            child.positionProperties[1].manuallySetPixelValue(deltaY);
            deltaX += child.positionProperties[2].getPixelValue();
            deltaX += xSpacing;
        }
        positionProperties[3].manuallySetPixelValue(deltaY + tallestItemInCurrentRow);
    }
}
