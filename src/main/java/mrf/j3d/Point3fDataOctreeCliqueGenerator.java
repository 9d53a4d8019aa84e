package mrf.j3d;

import java.util.Hashtable;

import mrf.DataGenerator;

/**
 * A Point3fDataCliqueGenerator for a Java3DOctreeMarkovRandomField, holding
 * the field's octree of sites; it listens to its data source.
 */
public class Point3fDataOctreeCliqueGenerator extends Point3fDataCliqueGenerator
{
	Hashtable octree;

	public Point3fDataOctreeCliqueGenerator(Hashtable octree, DataGenerator dataSource)
	{
		super(dataSource);
		this.octree = octree;
	}
}
