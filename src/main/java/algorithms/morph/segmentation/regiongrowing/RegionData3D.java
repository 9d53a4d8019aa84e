/*
 * Serializable record of one 3D region: seed point, RegionData entries keyed by string, lower and
 * upper corner points, and volume.
 */
package algorithms.morph.segmentation.regiongrowing;

import java.io.Serializable;
import java.util.Hashtable;

import javax.vecmath.Point3d;

public class RegionData3D implements Serializable {
	public Point3d seedPoint;
	/**
	 * The constructor leaves this null, so callers must create the table before adding entries.
	 */
	public Hashtable<String, RegionData> regions2D;
	public Point3d lowerCorner = new Point3d();
	public Point3d upperCorner = new Point3d();
	public int volume;

	RegionData3D() {
		this.seedPoint = new Point3d();
		this.volume = 0;
	}
}
