/*
 * Holds a named state with string bindings and child templates by key. clone returns a copy whose
 * two maps are new, with the binding strings shared and each ChildTemplate cloned. A null map
 * stays null in the copy.
 */
package com.sollario.infinity.components.objectified.infinity;

import java.util.HashMap;
import java.util.Iterator;

public class State {
	
	public String name;
	public HashMap<String, String> bindings;
	public HashMap<String, ChildTemplate> templates;
	

	
	public State clone()
	{
		State state = new State();
		state.name = this.name;
		state.bindings = cloneBindings();
		state.templates = cloneTemplates();
		
		return state;
		
	}

	private HashMap<String, ChildTemplate> cloneTemplates()
	{
		HashMap<String, ChildTemplate> templatesClones = null;
		
		if(this.templates != null)
		{
			templatesClones = new HashMap<String, ChildTemplate >();
			Iterator<String> templatesItr = this.templates.keySet().iterator();
			while(templatesItr.hasNext())
			{
				String key = templatesItr.next();
				ChildTemplate templateClone = this.templates.get(key);
				// Every template value must be non-null, since each one is cloned.
				templatesClones.put(key, templateClone.clone());
			}
		}	
		
		return templatesClones;
	}

	/**
	 * Copies the entries into a new map, so changing the copy's bindings leaves the original
	 * untouched.
	 */
	protected HashMap<String, String> cloneBindings()
	{
		HashMap<String, String> clonedBindings = null;
		
		if(this.bindings != null )
		{
			clonedBindings = new HashMap<String, String>();
			Iterator<String> bindingItr = this.bindings.keySet().iterator();
			while(bindingItr.hasNext())
			{
				String key = bindingItr.next();
				String value = bindings.get(key);
				clonedBindings.put(key, value);
			}
		}
		
		return clonedBindings;
	}
	
	

}
