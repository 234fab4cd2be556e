/*
 * Maps string keys to ViewConfiguration entries, alongside a root identifier and template name.
 */
package com.sollario.infinity.components.objectified.infinity;

import java.util.HashMap;

public class Template {

	
	public String rootIdentifier;
	public String templateName;
	public HashMap<String, ViewConfiguration> viewConfigurations;
	
}
