/*
 * Integer 2D point from vecmath that also carries an AWT color, fixed at construction.
 */
package datastructures;

import java.awt.Color;

import javax.vecmath.Point2i;

public class ColoredPoint2i extends Point2i {
	
	Color myColor = null;
	
	public ColoredPoint2i(int x, int y, Color c)
	{
		super(x, y);
		myColor = c;
	}
	
	public Color getColor()
	{
		return myColor;
	}
}
