package mrf.j3d;

import graph.MRFMeshGraph;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.vecmath.Tuple3f;

import mrf.Site;

/**
 * A Java3DMarkovRandomField whose sites are also indexed in space: cubes of
 * the mesh's average edge length, each holding the sites inside it, so data
 * clique generators can find the sites near a datum.
 */
public class Java3DOctreeMarkovRandomField extends Java3DMarkovRandomField
{
	Hashtable octree = new Hashtable();

	public Java3DOctreeMarkovRandomField(MRFMeshGraph siteData)
	{
		super(siteData);
		float cellSize = siteData.computeAverageEdgeLength();
		Enumeration siteEnum = siteData.getGraphNodeEnumeration();
		while (siteEnum.hasMoreElements())
			{
				Site site = (Site)siteEnum.nextElement();
				Tuple3f p = (Tuple3f)site.getVariables();
				String cell = (int)Math.floor(p.x/cellSize) + "," + (int)Math.floor(p.y/cellSize) + ","
					+ (int)Math.floor(p.z/cellSize);
				ArrayList cellSites = (ArrayList)octree.get(cell);
				if (cellSites == null)
					octree.put(cell, cellSites = new ArrayList());
				cellSites.add(site);
			}
	}

	/**
	 * Returns the cells ("i,j,k" strings) with the ArrayList of the sites in each.
	 */
	public Hashtable getOctree()
	{
		return octree;
	}
}
