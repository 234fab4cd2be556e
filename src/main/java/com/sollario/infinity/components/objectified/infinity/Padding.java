/*
 * Holds four integer padding insets, zero by default, and clone returns a new instance with the
 * same values.
 */
package com.sollario.infinity.components.objectified.infinity;

public class Padding {
public int top = 0;
public int bottom = 0;
public int left = 0;
public int right = 0;


    public Padding clone()
    {
        Padding padding = new Padding();
        padding.top = this.top;
        padding.bottom = this.bottom;
        padding.left = this.left;
        padding.right = this.right;
        return padding;
    }
}
