package graph;

import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;

import javax.media.j3d.IndexedGeometryArray;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;

import mrf.Clique;
import mrf.CliqueGenerator;
import mrf.CliquePotential;
import mrf.Site;
import mrf.SiteGenerator;
import mrf.j3d.DisplacementPotential;
import mrf.j3d.IsotropicCurvaturePotential;

/**
 * A three-dimensional mesh whose vertices are the sites of a Markov random
 * field (MRFMeshGraphNode, at the vertex positions, their mean positions
 * frozen at first where they are).  As CliqueGenerator it gives each site one
 * clique: the site and its neighbours, under the DisplacementPotential
 * (surface tension) and the IsotropicCurvaturePotential.  The site values are
 * written back into the geometry by updateGeometry().
 */
public class MRFMeshGraph extends DefaultMeshGraph implements SiteGenerator, CliqueGenerator
{
	ArrayList cliquePotentials;

	/** the Integer indices of the selected sites */
	Collection selectedIndices = Collections.EMPTY_SET;

	Random random = new Random();

	public MRFMeshGraph(IndexedGeometryArray geometry)
	{
		super(geometry);
		cliquePotentials = new ArrayList();
		addCliquePotential(new DisplacementPotential());
		addCliquePotential(new IsotropicCurvaturePotential());
	}

	/**
	 * Makes the site of a vertex, at its position, which is also its mean.
	 */
	public GraphNode makeGraphNode(int coordinateIndex)
	{
		MRFMeshGraphNode node = new MRFMeshGraphNode(coordinateIndex, this);
		Point3f p = point(igeom.getGeometryUpdater().updateCoords, coordinateIndex);
		node.setVariables(p);
		node.setMean(p);
		return node;
	}

	public void addCliquePotential(CliquePotential potential)
	{
		cliquePotentials.add(potential);
	}

	/**
	 * Selects the sites: the collection of Integer indices is kept, so later
	 * changes to it change the selection.
	 */
	public void setSiteSelection(Collection selectedSites)
	{
		selectedIndices = selectedSites;
	}

	public Collection getSelectedSites()
	{
		return getNodes(selectedIndices);
	}

	public void updateSiteVariables(Collection selectedSites)
	{
		Iterator siteIter = selectedSites.iterator();
		while(siteIter.hasNext())
		{
			((MRFMeshGraphNode)siteIter.next()).update();
		}
	}

	/**
	 * Moves each site by a random offset of up to half the average edge
	 * length in each coordinate, and shows the result.
	 */
	public void perturbSites(Collection selectedSites)
	{
		float maxOffset = 0.5f*computeAverageEdgeLengthNodes(selectedSites);
		Iterator siteIter = selectedSites.iterator();
		while(siteIter.hasNext())
		{
			Point3f p = (Point3f)((MRFMeshGraphNode)siteIter.next()).getVariables();
			p.x += maxOffset*(2.0f*random.nextFloat() - 1.0f);
			p.y += maxOffset*(2.0f*random.nextFloat() - 1.0f);
			p.z += maxOffset*(2.0f*random.nextFloat() - 1.0f);
		}
		updateGeometry();
	}

	/**
	 * Returns each site to its mean position, and shows the result.
	 */
	public void setToMean(Collection selectedSites)
	{
		Iterator siteIter = selectedSites.iterator();
		while(siteIter.hasNext())
		{
			MRFMeshGraphNode site = (MRFMeshGraphNode)siteIter.next();
			site.setVariables(site.getMean());
		}
		updateGeometry();
	}

	/**
	 * Freezes the current positions of the sites with the given Integer indices as their means.
	 */
	public void setMeanVariables(Collection selectedSites)
	{
		Iterator siteIter = getNodes(selectedSites).iterator();
		while(siteIter.hasNext())
		{
			MRFMeshGraphNode site = (MRFMeshGraphNode)siteIter.next();
			site.setMean(site.getVariables());
		}
	}

	/**
	 * Writes the positions of all sites into the geometry's coordinates.
	 */
	public void updateGeometry()
	{
		DynamicIndexedGeometryArrayUpdater updater = igeom.getGeometryUpdater();
		float[] coords = updater.updateCoords;
		Enumeration siteEnum = getGraphNodeEnumeration();
		while(siteEnum.hasMoreElements())
		{
			MRFMeshGraphNode site = (MRFMeshGraphNode)siteEnum.nextElement();
			Tuple3f p = (Tuple3f)site.getVariables();
			coords[site.getIndex()*3] = p.x;
			coords[site.getIndex()*3 + 1] = p.y;
			coords[site.getIndex()*3 + 2] = p.z;
		}
		updater.updateFlags |= 1;
		igeom.getGeometry().updateData(updater);
	}

	/**
	 * Returns the one clique of the site: the site followed by its neighbours,
	 * with all clique potentials.
	 */
	public Iterator getCliqueIterator(Site site)
	{
		Clique clique = new Clique();
		clique.sites.add(site);
		clique.sites.addAll(Arrays.asList(((GraphNode)site).getDestinations()));
		clique.potentials.addAll(cliquePotentials);
		return Collections.singletonList(clique).iterator();
	}

	public void setCliquePotentialCoefficient(String potentialName, float coeffValue)
	{
		for(int i = 0; i < cliquePotentials.size(); i++)
		{
			CliquePotential potential = (CliquePotential)cliquePotentials.get(i);
			if(potential.getName().equals(potentialName))
			{
				potential.setCoefficient(coeffValue);
			}
		}
	}

	public void setScale(float scaleValue)
	{
		for(int i = 0; i < cliquePotentials.size(); i++)
		{
			((CliquePotential)cliquePotentials.get(i)).setScale(scaleValue);
		}
	}
}
