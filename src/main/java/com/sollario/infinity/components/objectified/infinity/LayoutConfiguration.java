/*
 * Groups a view's Position, Padding and four Border edges, and clone deep-copies each part.
 */
package com.sollario.infinity.components.objectified.infinity;

public class LayoutConfiguration {

    public Position position;
	public Padding padding;
	public Border leftBorder;
	public Border rightBorder;
	public Border topBorder;
	public Border bottomBorder;
	
	
	public LayoutConfiguration clone()
    {
        LayoutConfiguration configuration = new LayoutConfiguration();
        // Each part goes through its own clone, so the copy shares no Position, Padding or Border
        // object with this one, and null parts stay null.
        configuration.position = this.position == null ? null : this.position.clone();
        configuration.padding = this.padding == null ? null : this.padding.clone();
        configuration.leftBorder = this.leftBorder == null ? null : this.leftBorder.clone();
        configuration.rightBorder = this.rightBorder == null ? null : this.rightBorder.clone();
        configuration.topBorder = this.topBorder == null ? null : this.topBorder.clone();
        configuration.bottomBorder = this.bottomBorder == null ? null : this.bottomBorder.clone();


        return configuration;
    }
	
}
