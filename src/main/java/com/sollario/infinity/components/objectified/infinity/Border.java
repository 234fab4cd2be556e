/*
 * Describes one border edge by width, colour and type, and clone copies all three fields.
 */
package com.sollario.infinity.components.objectified.infinity;

public class Border {
	public int width = 0;
	public String colour;
	public String type;
	
	public Border clone()
	{
		Border border = new Border();
		border.width = width;
		border.colour = colour;
		border.type = type;
		return border;
	}
	
}
