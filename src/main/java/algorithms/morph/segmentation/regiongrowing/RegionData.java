/*
 * Serializable record of one grown 2D region: seed point, vertical and horizontal segment lists,
 * bounding rectangle and area, all starting empty or zero.
 */
package algorithms.morph.segmentation.regiongrowing;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Vector;

public class RegionData implements Serializable {
	public Point seedPoint;
	public Vector<Point> VerticalSegments;
	public Vector<Point> HorizontalSegments;
	public Rectangle Bounds = new Rectangle();
	public int area;

	/**
	 * Package-private, so only classes in this package create instances.
	 */
	RegionData() {
		this.seedPoint = new Point();
		this.VerticalSegments = new Vector<Point>();
		this.HorizontalSegments = new Vector<Point>();
		area = 0;
	}
}
