/*
 * Holds a float box of x, y, width and height plus optional Anchors. clone copies the numbers and
 * clones anchors only when they are set.
 */
package com.sollario.infinity.components.objectified.infinity;

public class Position {
	

	public float x;
	public float y;
	public float width;
	public float height;
	public Anchors anchors;

	
	public Position clone()
    {
        Position position = new Position();
        if(anchors != null) {
            position.anchors = anchors.clone();
        }
        position.x = x;
        position.y = y;
        position.width = width;
        position.height = height;
        return position;

    }
	
	/**
	 * Renders as "x: 1.0, y: 2.0, w: 3.0, height: 4.0", and anchors are left out.
	 */
	public String toString()
	{
		String toString = "";
		try
		{
			toString = "x: " + Float.toString(x) + ", y: " + Float.toString(y)+ ", w: " + Float.toString(width)+ ", height: " + Float.toString(height);

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			toString = super.toString();
		}
			
			
		return toString;
	}
	
	
	
}
