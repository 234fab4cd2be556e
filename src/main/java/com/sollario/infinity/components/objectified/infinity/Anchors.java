/*
 * Holds six anchor flags for edges and sizes, all false by default, and copies them with clone.
 */
package com.sollario.infinity.components.objectified.infinity;

public class Anchors {
														
	public boolean anchorRight = false;
	public boolean anchorTop = false;
	public boolean anchorBottom = false;
	public boolean anchorWidth = false;
	public boolean anchorHeight = false;
	public boolean anchorLeft = false;
	
	
	@Override
	public Anchors clone()
	{
		// Each of the six flags is copied one by one, so a flag added to the class must also be
		// added here or clones will get false.
		Anchors anchor = new Anchors();
		anchor.anchorRight = this.anchorRight;
		anchor.anchorLeft = this.anchorLeft;
		anchor.anchorBottom = this.anchorBottom;
		anchor.anchorTop = this.anchorTop;
		anchor.anchorWidth = this.anchorWidth;
		anchor.anchorHeight = this.anchorHeight;
		

		
		
		return anchor;
	}
	
}
