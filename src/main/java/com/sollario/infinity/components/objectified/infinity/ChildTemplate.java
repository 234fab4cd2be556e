/*
 * Describes a child template by id, two flags and a list of rule strings, and clone copies all of
 * them.
 */
package com.sollario.infinity.components.objectified.infinity;

import java.util.ArrayList;

public class ChildTemplate {
	
	public String id;
	public boolean consumesFeed;
	public boolean isDefault;
	public ArrayList<String> rules;
	
	
	public ChildTemplate clone()
	{
		ChildTemplate templateClone = new ChildTemplate();
		templateClone.id = id;
		templateClone.consumesFeed = consumesFeed;
		templateClone.isDefault = isDefault;
		// The rules list is rebuilt rather than shared, and a null list stays null.
		if(rules != null)
		{
			templateClone.rules = new ArrayList<String>();
			for(String rule : rules)
			{
				templateClone.rules.add(rule);
			}
		}
		return templateClone;
	}
	
	
}
