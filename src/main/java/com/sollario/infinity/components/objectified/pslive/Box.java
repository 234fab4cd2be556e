/*
 * Holds four floats with no checks; a free space from (10, 20) to (110, 70) is Box(10, 20, 110,
 * 70), so its size is width - x by height - y.
 */
package com.sollario.infinity.components.objectified.pslive;

/**
 * A free space in a flow layout. x and y are the top left corner; width and height hold the right
 * and bottom edges, not sizes.
 */
public class Box {
    public float x;
    public float y;
    public float width;
    public float height;

    public Box(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "Box[" + x + ", " + y + ", " + width + ", " + height + "]";
    }
}
