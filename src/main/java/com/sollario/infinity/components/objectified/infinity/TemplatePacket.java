/*
 * Holds a view id, with width and height kept as strings.
 */
package com.sollario.infinity.components.objectified.infinity;

public class TemplatePacket {
	
	public String viewId;
	public String width;
	public String height;
	
}
