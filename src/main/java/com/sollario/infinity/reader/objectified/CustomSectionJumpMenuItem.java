/*
 * Menu item carrying the pageNumber string read for jumpToSection actions.
 */
package com.sollario.infinity.reader.objectified;

public class CustomSectionJumpMenuItem extends CustomMenuItem {
	public CustomSectionJumpMenuItem(){
		
	}
	public String pageNumber;
}
