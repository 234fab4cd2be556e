/*
 * Describes a tab by image URL, name, type and URL, and clone copies all four.
 */
package com.sollario.infinity.components.objectified.infinity;

public class Tab {
	
	public String imageUrl;
	public String name;
	public String type;
	public String url;

	
	public Tab clone()
	{
		Tab tab = new Tab();
		tab.imageUrl = imageUrl;
		tab.name = name;
		tab.type = type;
		tab.url = url;
		return tab;
	}
	
}
