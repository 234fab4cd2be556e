/*
 * Flows children into rows like its parent class. Once a child wraps while the running y is still
 * above the tallest child seen, it looks for free space under shorter children of earlier rows and
 * places the child there. getAvailableBoxes rebuilds that list of spaces from the rows and from
 * the x and y values set so far in this pass. flowChildren picks among those spaces and falls back
 * to a spot below the tallest child. Finally it sets the box's height and calls the finished
 * listener.
 */
package com.sollario.infinity.components.objectified.pslive;

import android.util.Log;

import com.sollario.infinity.components.Listeners;

import java.util.ArrayList;

public class PSLiveFlowBoxSe extends PSLiveFlowBox {

    /**
     * Holds the last list built by getAvailableBoxes; each box's width and height act as its right
     * and bottom edges.
     */
    public ArrayList<Box> availableBoxes;
    /**
     * Called with this box's identifier at the end of each pass, including one cut short by count.
     */
    public Listeners.CallbackListener mFinishedListener;
    // Stops the pass after this many gap searches; 0, the default, never stops it.
    public int count = 0;

    @Override
    public void flowChildren() {
        float width = positionProperties[2].getPixelValue();
        float deltaX = 0f;
        float deltaY = 0f;
        float tallestItemInCurrentRow = 0;
        ArrayList<ArrayList<PSLiveComponent>> rows = new ArrayList<>();
        ArrayList<PSLiveComponent> currentRow = new ArrayList<>();
        rows.add(currentRow);
        Log.i("Quinn", "Starting layout pass");
        int loops = 0;

        for (PSLiveComponent component : children) {
            float componentWidth = component.positionProperties[2].getPixelValue();
            float componentHeight = component.positionProperties[3].getPixelValue();

            // Clearing x and y makes getAvailableBoxes skip children not yet placed in this pass,
            // the current one included.
            component.positionProperties[0].resetHasCalculatedPixelValue();
            component.positionProperties[1].resetHasCalculatedPixelValue();

            if (deltaX + componentWidth + xSpacing <= width) {
                currentRow.add(component);
            } else {
                currentRow.trimToSize();
                currentRow = new ArrayList<>();
                rows.add(currentRow);
                currentRow.add(component);
                // tallestItemInCurrentRow is never reset per row and holds the tallest child so
                // far, so a wrap moves down only once deltaY has reached it; at the first wrap
                // deltaY is still 0, so unless earlier children had zero height the gap search
                // runs instead.
                if (deltaY >= tallestItemInCurrentRow) {
                    deltaX = 0f;
                    deltaY += tallestItemInCurrentRow + ySpacing;
                }
            }

            // Example with width 300 and both spacings 10: A 100x200 and B 100x100 fill row one at
            // (0,0) and (110,0); C 100x50 wraps with deltaY 0 below 200 and goes to the box
            // (110,110,210,200) under B.
            if (rows.size() > 1 && deltaY < tallestItemInCurrentRow) {
                Log.i("Quinn", "TotalRows: " + rows.size());
                availableBoxes = getAvailableBoxes(rows, width);
                loops++;
                // A count above 0 ends the pass at that gap search before placing anything, so this
                // child and all later ones keep their old x and y.
                if (loops == count) {
                    break;
                }

                // With an empty list this branch places nothing, so the child's x and y stay
                // cleared for this pass.
                if (availableBoxes != null && availableBoxes.size() > 0) {
                    Log.w("Quinn", "available boxes: " + availableBoxes.toString());
                    boolean foundBox = false;
                    Box highest;
                    // Picks are removed from a copy so each box is tried at most once, while
                    // availableBoxes stays whole for the right-most search.
                    ArrayList<Box> copiedArray = new ArrayList<>(availableBoxes);
                    for (int i = copiedArray.size(); i > 0; i--) {
                        Log.i("Quinn", "copiedArray: " + copiedArray.toString());
                        Log.i("Quinn", "CopiedArraySize: " + copiedArray.size());
                        highest = null;
                        // A box replaces the current pick unless it has a y no smaller and a
                        // larger x, so the pick depends on list order rather than being a strict
                        // minimum.
                        for (Box box : copiedArray) {
                            if (highest != null) {
                                if (highest.y <= box.y && box.x > highest.x) {
                                    continue;
                                }
                            }
                            highest = box;
                        }

                        copiedArray.remove(highest);

                        if (highest != null) {
                            Log.d("Quinn", "Highest: " + highest);
                            // Width minus x and height minus y give the free extent; for C that is
                            // 210-110=100 across and 200-110=90 down, and fitsInsideFlowBox needs
                            // 110+100 < 300.
                            boolean fitsHorizontally = highest.width - highest.x >= componentWidth;
                            boolean fitsVertically = highest.height - highest.y >= componentHeight;
                            boolean fitsInsideFlowBox = highest.x + componentWidth < width;

                            Log.i("Quinn", highest.toString() + "[" + componentWidth + ", " + componentHeight + "]" + ", " + fitsHorizontally + fitsVertically + fitsInsideFlowBox);

                            if (fitsHorizontally && fitsVertically && fitsInsideFlowBox) {
                                Log.e("Quinn", "[NextBox non-null] Setting to " + component.identifier + " : " + highest.x + ", " + highest.y);
                                deltaX = highest.x;
                                deltaY = highest.y;
                                component.positionProperties[0].manuallySetPixelValue(deltaX);
                                component.positionProperties[1].manuallySetPixelValue(deltaY);
                                deltaX += componentWidth;
                                deltaX += xSpacing;

                                Box rightMostSpace = null;
                                // Starts at the first box and moves to any box with a larger x and
                                // a y no larger.
                                for (Box box : availableBoxes) {
                                    if (rightMostSpace != null) {
                                        boolean furtherRight = box.x > rightMostSpace.x;
                                        boolean aboveOrSameAsBox = box.y <= rightMostSpace.y;
                                        Log.w("Quinn", furtherRight + ", " + aboveOrSameAsBox + ", " + box.toString());
                                        if (aboveOrSameAsBox && furtherRight) {
                                            rightMostSpace = box;
                                        }
                                        continue;
                                    }
                                    rightMostSpace = box;
                                }

                                Log.i("Quinn", "RightMost: " + rightMostSpace);
                                float availableSpace = rightMostSpace.width - componentWidth - rightMostSpace.x;
                                Log.w("Quinn", "availableWidth: " + availableSpace);
                                // When the child fills the right-most space, deltaX becomes the
                                // full width so the next child wraps, and deltaY drops below this
                                // child; for C, 210-100-110=0 is under 10, giving deltaY
                                // 110+50+10=170.
                                if (highest == rightMostSpace && availableSpace < xSpacing) {
                                    Log.i("Quinn", "Already as far to the right as possible");
                                    deltaX = width;
                                    deltaY += componentHeight;
                                    deltaY += ySpacing;
                                }

                                foundBox = true;
                                break;
                            }
                        }
                    }
                    Log.w("Quinn", "Found suitable box: " + foundBox);
                    // Falls back to the left edge just below the tallest child placed before this
                    // one; in the example D 100x80 meets the box whose top was pushed to 170,
                    // finds only 30 of height, and lands at (0,210).
                    if(!foundBox) {
                        deltaX = 0f;
                        deltaY = tallestItemInCurrentRow + ySpacing;
                        component.positionProperties[0].manuallySetPixelValue(deltaX);
                        component.positionProperties[1].manuallySetPixelValue(deltaY);
                        deltaX += componentWidth;
                        deltaX += xSpacing;
                    }
                }
            } else {
                // Reached while everything still fits one row or once deltaY has reached the
                // tallest child; places the child at the running position.
                component.positionProperties[0].manuallySetPixelValue(deltaX);
                component.positionProperties[1].manuallySetPixelValue(deltaY);
                deltaX += componentWidth;
                deltaX += xSpacing;
            }

            Log.e("Quinn", "Delta:" + deltaX + ", " + deltaY);
            tallestItemInCurrentRow = Math.max(tallestItemInCurrentRow, componentHeight);
        }

        // Uses the tallest child of the whole pass, not of the last row; the example ends at
        // 210+200=410.
        positionProperties[3].manuallySetPixelValue(deltaY + tallestItemInCurrentRow);
        Log.e("Quinn", "Ending layout pass");

        if (mFinishedListener != null) mFinishedListener.doCallback(identifier);
    }

    /**
     * Collects the free spaces left below components that are shorter than their row,
     * shrinks them where placed components already cover them, and merges neighbouring
     * boxes of equal height.
     */
    protected ArrayList<Box> getAvailableBoxes(ArrayList<ArrayList<PSLiveComponent>> rows, float containerWidth) {
        float deltaX;
        PSLiveComponent column;
        float columnWidth;
        float currentY = 0;
        float highestPoint = 0;
        ArrayList<Box> availableBoxes = new ArrayList<>();

        // Each row restarts deltaX at 0, so a box's x comes from widths and spacings summed in row
        // order, while its top comes from the child's actual y.
        for (ArrayList<PSLiveComponent> row : rows) {
            Log.e("Quinn", "rowSize: " + row.size());
            deltaX = 0;
            float rowHeight = 0;
            float columnHeight;
            for (PSLiveComponent rowColumn : row) {
                columnHeight = rowColumn.positionProperties[3].getPixelValue();
                rowHeight = Math.max(rowHeight, columnHeight);
            }

            for (PSLiveComponent rowColumn : row) {
                Log.w("Quinn", "Column: " + rowColumn.identifier);
                column = rowColumn;
                columnWidth = column.positionProperties[2].getPixelValue();
                columnHeight = column.positionProperties[3].getPixelValue();
                float checkRightSpace = deltaX + columnWidth + xSpacing;
                PositionProperty yProp = column.positionProperties[1];
                PositionProperty xProp = column.positionProperties[0];
                // Children in rows had x and y cleared this pass, so only those already given a
                // spot here are counted.
                if (yProp.hasCalculatedPixelValue && xProp.hasCalculatedPixelValue) {
                    float checkBottomSpace = yProp.getPixelValue() + columnHeight + ySpacing;

                    if (availableBoxes.size() > 0) {
                        Log.i("Quinn", "Available boxes: " + availableBoxes.size());
                        // Boxes are edited in place: one whose span this child reaches and whose
                        // bottom is at or below the child's top gets its top pushed under the
                        // child, as C at (110,110), 50 tall, moves a top from 110 to 170.
                        for (Box box : availableBoxes) {
                            boolean boxIsBelowOrOverlapsColumn = xProp.getPixelValue() + columnWidth >= box.x;
                            boolean doesNotOverhang = deltaX + columnWidth <= box.width;
                            boolean sufficientHeight = yProp.getPixelValue() <= box.height;
                            Log.d("Quinn", "examining existing box: \n" + box.toString() + ",\n" +
                                    "propY: " + yProp.getPixelValue() + ", propX: " + xProp.getPixelValue() +
                                    ", columnWidth: " + columnWidth + ",\n" + boxIsBelowOrOverlapsColumn + ", " + doesNotOverhang + ", " + sufficientHeight);
                            if (boxIsBelowOrOverlapsColumn && doesNotOverhang && sufficientHeight) {
                                box.y = yProp.getPixelValue() + columnHeight + ySpacing;
                                Log.w("Quinn", "Adjusting box: " + box.toString());
                            }
                        }
                    }
                    // The new box runs from the child's slot to its right edge and from below the
                    // child down to rowHeight; B, 100 tall in a 200 row at deltaX 110, gives
                    // (110,110,210,200).
                    if (rowHeight - columnHeight > 0) {
                        if (checkRightSpace <= containerWidth) {
                            Box box = new Box(deltaX, checkBottomSpace, checkRightSpace - xSpacing, rowHeight);
                            availableBoxes.add(box);
                        }
                    }
                } else {
                    Log.e("Quinn", "Values not calculated for component: " + column.identifier);
                }
                deltaX += xSpacing + columnWidth;
            }
            currentY += rowHeight + ySpacing;
            highestPoint = Math.max(highestPoint, currentY);
        }

        ArrayList<Box> mergedBoxes;
        if (availableBoxes.size() > 1) {
            Log.i("Quinn", "PreMergedBoxes: " + availableBoxes.toString());
            mergedBoxes = new ArrayList<>();
            Box lastBox = null;
            Box mergeBox = null;
            // A box with the same height as the one before it becomes a box from that earlier
            // box's left edge and top to its own right edge, while the entry for the earlier box
            // stays, so (0,50,100,200) and (110,80,210,200) give (0,50,100,200) and
            // (0,50,210,200).
            for (Box box : availableBoxes) {
                if (lastBox != null && lastBox.height == box.height) {
                    if (mergeBox != null && mergeBox.height == box.height) {
                        mergeBox = new Box(lastBox.x, lastBox.y, box.width, lastBox.height);
                    } else {
                        mergeBox = new Box(lastBox.x, lastBox.y, box.width, lastBox.height);
                    }
                    mergedBoxes.add(mergeBox);
                } else {
                    mergedBoxes.add(box);
                }
                lastBox = box;
            }
            Log.e("Quinn", "MergedBoxes: " + mergedBoxes.toString());
            mergedBoxes.trimToSize();
        } else {
            mergedBoxes = availableBoxes;
            mergedBoxes.trimToSize();
        }
        return mergedBoxes;
    }
}
