/*
 * Models a 2D curve as a Markov random field. Each vertex of an indexed line geometry becomes a
 * Curve2DGraphNode site, whose x,y variables are read from and written back to the shared
 * coordinate array with a stride of three. Clique potentials are kept per clique type in an active
 * list and an inactive list, and changing a coefficient moves a potential between them and toggles
 * the static curvature flag on Curve2DGraphNode. The graph also acts as its own clique iterator:
 * getCliqueIterator builds the cliques of one site and returns this, and hasNext and next then
 * walk them, so only one such walk can be live at a time.
 */
package graph;

import datastructures.IntHashtable;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.vecmath.Point2f;
import javax.vecmath.Tuple3f;

import mrf.Clique;
import mrf.CliqueGenerator;
import mrf.CliquePotential;
import mrf.Site;
import mrf.SiteGenerator;

public class Curve2DGraph extends MeshGraph implements CliqueGenerator, SiteGenerator, Iterator
{
	// Clique types
	public static final int CLIQUE_VERTICES = 0;
	public static final int CLIQUE_EDGES = 1;
		
	/**
	 * Constructor for Curve2DGraph.
	 */
	public Curve2DGraph(Image image, IndexedLineArray ilines)
	{
		super(ilines);

		// One list per clique type is inserted at the position equal to the type's value (0, then
		// 1), so addCliquePotential and next can index cliquePotentials directly by clique type.
		int[] cliqueTypes = {CLIQUE_VERTICES, CLIQUE_EDGES};
		for(int i = 0; i < cliqueTypes.length; i++)
		{
			cliquePotentials.add(cliqueTypes[i], new ArrayList());
		}
	}
	
	public GraphNode makeGraphNode(int coordinateIndex)
	{
		Curve2DGraphNode mrfSite = new Curve2DGraphNode(coordinateIndex, this);
		initializeSiteVariables(mrfSite);
		return mrfSite;
	}
	
	public GraphEdge makeGraphEdge(int[] coordinateIndices)
	{
		return new MeshEdge(coordinateIndices, this);
	}

	public GraphFace makeGraphFace(int faceIndex)
	{
		return new MeshPolygon(faceIndex, this);
	}
	
	/**
	 * Here the collection holds Integer node indices, whereas updateSiteVariables and setToMean
	 * expect the site objects themselves.
	 */
	public void setMeanVariables(Collection selectedSites)
	{
		Iterator siteIter = selectedSites.iterator();
		while(siteIter.hasNext())
		{
			Integer siteIndex = (Integer)siteIter.next();
			Curve2DGraphNode site = (Curve2DGraphNode) getNode(siteIndex);
			site.setMean(site.getVariables());
		}
	}
	
	public void updateSiteVariables(Collection selectedSites)
	{
		// Move each selected site along its gradient
		igeom.getGeometry();
		
		DynamicIndexedGeometryArrayUpdater geometryUpdater = igeom.getGeometryUpdater();
		float[] updateNormals = geometryUpdater.updateNormals;
		
		{
			Iterator j = selectedSites.iterator();
		
			while(j.hasNext())
			{
				// Each site runs its own update() in the collection's iteration order.
				GraphNode site = (GraphNode)j.next();
				((Curve2DGraphNode)site).update();
				int offset = site.getIndex()*3;
			}
		}
	}
	
	//----------------------------------------------------------------
	//			Specific graph data structure operations
	//----------------------------------------------------------------
	public void initializeSiteVariables(Curve2DGraphNode site)
	{
		float[] coords = igeom.getGeometry().getCoordRefFloat();
		// Only x and y are kept as the site's variables. For example, index 2 reads coords[6] and
		// coords[7], and the z value at coords[8] is left in the geometry.
		site.setVariables(new Point2f(coords[site.getIndex()*3], coords[site.getIndex()*3 + 1]));
	}	
	
	public int splitEdge(int endpt0, int endpt1)
	{
		return 0;
	}
	
	public boolean mergeVertices(int deleteMe, int connectMe, boolean interpolate)
	{
		return false;
	}

	public void estimateSiteNormals(Collection selectedSites)
	{
		float[] normal = null;
		float[] totalNormal = new float[3];
		IntHashtable deleteList = new IntHashtable();
	}
	
	//----------------------------------------------------------------
	//			MRF Evolution functions
	//----------------------------------------------------------------
	
	@Override
	public void perturbSites(Collection selectedSites)
	{
	}

	@Override
	public void setToMean(Collection selectedSites)
	{
		// Reset the selected sites to their means and write them into the geometry
		IndexedGeometryArray byRefGeometry = igeom.getGeometry();
		DynamicIndexedGeometryArrayUpdater geometryUpdater = igeom.getGeometryUpdater();
		
		{
			// Each selected site writes three slots: site 5 fills updateCoords[15..17], with x and
			// y from its mean and z copied unchanged from the current geometry. updateData is
			// called once, after all sites are written.
			geometryUpdater.updateFlags = 1;
			float[] updateCoords = geometryUpdater.updateCoords;
			Iterator siteIter = selectedSites.iterator();

			while(siteIter.hasNext())
			{
				Curve2DGraphNode site = (Curve2DGraphNode)siteIter.next();
				int siteIndex = site.getIndex();
				site.setVariables(site.getMean());
				Point2f siteValues = (Point2f)site.getVariables();

				updateCoords[siteIndex*3] = siteValues.x;
				updateCoords[siteIndex*3 + 1] = siteValues.y;
				updateCoords[siteIndex*3 + 2] = byRefGeometry.getCoordRefFloat()[siteIndex*3 + 2];
			}
			byRefGeometry.updateData(geometryUpdater);
		}
	}

	public Collection getSites()
	{
		ArrayList siteArray = new ArrayList();
		Enumeration siteEnum = getGraphNodeEnumeration();
		while(siteEnum.hasMoreElements())
		{
			siteArray.add((Curve2DGraphNode) siteEnum.nextElement());
		}
		return siteArray;
	}

	public void addSite(Site s)
	{
		addNode((Curve2DGraphNode)s);
	}

	public void removeSite(Site s)
	{
		removeNode((Curve2DGraphNode)s);
	}
	
	Collection selectedSiteIndices = null;
	
	
	/**
	 * Must follow setSiteSelection, which sets selectedSiteIndices. Indices with no node are
	 * removed from the stored selection itself, so they disappear for later calls and for the
	 * caller's collection behind it.
	 */
	public synchronized Collection getSelectedSites()
	{
		ArrayList selectedSites = new ArrayList();
		Iterator iter = selectedSiteIndices.iterator();
		while(iter.hasNext())
		{
			int siteIndex = (Integer)iter.next();
			if(getNode(siteIndex) == null)
			{
				System.out.println("NULL detected siteIndex = " + siteIndex + " site = " + getNode(siteIndex));
				iter.remove();
				continue;
			}
			selectedSites.add(getNode(siteIndex));
		}
		return selectedSites;
	}
	
	@Override
	public synchronized void setSiteSelection(Collection selectedSites)
	{
		// synchronizedCollection returns a view backed by the caller's collection, so removals
		// made in getSelectedSites reach that collection.
		selectedSiteIndices = Collections.synchronizedCollection(selectedSites);
		System.out.println("There are " + selectedSiteIndices.size() + " selected sites.");
	}

	public void addCliquePotential(CliquePotential potential)
	{
		// The potential's clique type is used as a list position, so it must be CLIQUE_VERTICES or
		// CLIQUE_EDGES. The curvature flag is static, so it affects every Curve2DGraphNode, and
		// this method only ever sets it to true.
		ArrayList potentialsOfThisType = (ArrayList)cliquePotentials.get(potential.getCliqueType());
		potentialsOfThisType.add(potential);

		if(potential.requiresCurvature() == true)
		{
			Curve2DGraphNode.computeCurvatures = true;
		}
	}
	
	/**
	 * Moves every active potential with this name, of any clique type, to the inactive list.
	 */
	public void removeCliquePotential(String potentialName)
	{
		CliquePotential removePotential = null;

		Iterator cliqueTypeIter = cliquePotentials.iterator();
		while(cliqueTypeIter.hasNext())
		{
			ArrayList potentialsOfThisType = (ArrayList) cliqueTypeIter.next();			
			Iterator cliquePotentialIter = potentialsOfThisType.iterator();
			while(cliquePotentialIter.hasNext())
			{
				CliquePotential thisPotential = (CliquePotential)cliquePotentialIter.next();
				if(thisPotential.getName().equals(potentialName))
				{
					removePotential = thisPotential;
					cliquePotentialIter.remove();
					inactiveCliquePotentials.add(removePotential);
					System.out.println("Put potential " + removePotential.getName() + " into INACTIVE status.");
					// The potential was already taken out of the active list, so
					// hasCurvaturePotentials counts only the ones that remain; the flag is cleared
					// only when no active potential still needs curvature.
					if((removePotential.requiresCurvature() == true) && (hasCurvaturePotentials() == false))
					{
						Curve2DGraphNode.computeCurvatures = false;
					}
				}
			}
		}
	}

	private boolean hasCurvaturePotentials()
	{
		Iterator cliqueTypeIter = cliquePotentials.iterator();
		while(cliqueTypeIter.hasNext())
		{
			ArrayList potentialsOfThisType = (ArrayList) cliqueTypeIter.next();			
			Iterator cliquePotentialIter = potentialsOfThisType.iterator();
			while(cliquePotentialIter.hasNext())
			{
				CliquePotential thisPotential = (CliquePotential)cliquePotentialIter.next();
				if(thisPotential.requiresCurvature() == true)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A zero coefficient deactivates an active potential. A non-zero coefficient reactivates the
	 * first inactive potential with that name. A zero coefficient for a potential that is not
	 * active changes nothing.
	 */
	@Override
	public void setCliquePotentialCoefficient(String potentialName, float coeffValue) 
	{
		CliquePotential thisPotential = getPotential(potentialName);
		
		// 1. Active potentials can have a new coefficient value or be removed
		if(thisPotential != null)
		{
			// The coefficient is stored before removal, so a deactivated potential keeps the value
			// 0.
			thisPotential.setCoefficient(coeffValue);
			if(coeffValue == 0)
			{
				removeCliquePotential(thisPotential.getName());
			}
		}
		// 2. Inactive potentials can have new non-zero coefficient values with them being added active
		else
		{
			if(coeffValue != 0)
			{
				Iterator cliquePotentialIter = inactiveCliquePotentials.iterator();
				while(cliquePotentialIter.hasNext())
				{
					thisPotential = (CliquePotential)cliquePotentialIter.next();
					if(thisPotential.getName().equals(potentialName))
					{
						thisPotential.setCoefficient(coeffValue);
						cliquePotentialIter.remove();
						// Going through addCliquePotential puts the potential back under its
						// clique type and sets the curvature flag again if the potential needs it.
						addCliquePotential(thisPotential);
						System.out.println("Put potential " + thisPotential.getName() + " into ACTIVE status.");
						break;
					}
				}
			}
		}
	}
	
	@Override
	public void setScale(float scaleValue) 
	{
		// Only active potentials receive the new scale; inactive ones keep their old scale until
		// they are reactivated.
		Iterator cliqueTypeIter = cliquePotentials.iterator();
		while(cliqueTypeIter.hasNext())
		{
			ArrayList potentialsOfThisType = (ArrayList) cliqueTypeIter.next();			
			Iterator cliquePotentialIter = potentialsOfThisType.iterator();
			while(cliquePotentialIter.hasNext())
			{
				CliquePotential thisPotential = (CliquePotential)cliquePotentialIter.next();
				thisPotential.setScale(scaleValue);
			}
		}
	}
	
	/**
	 * Searches active potentials only, vertex type first, and returns the first one with this
	 * name, or null.
	 */
	public CliquePotential getPotential(String potentialName)
	{
		Iterator cliqueTypeIter = cliquePotentials.iterator();
		while(cliqueTypeIter.hasNext())
		{
			ArrayList potentialsOfThisType = (ArrayList) cliqueTypeIter.next();			
			Iterator cliquePotentialIter = potentialsOfThisType.iterator();
			while(cliquePotentialIter.hasNext())
			{
				CliquePotential thisPotential = (CliquePotential)cliquePotentialIter.next();
				if(thisPotential.getName().equals(potentialName))
				{
					return thisPotential;
				}
			}
		}
		return null;
	}

	ArrayList cliquePotentials = new ArrayList();
	ArrayList inactiveCliquePotentials = new ArrayList();

	// Clique iterator
	Clique nextClique = new Clique();
	/**
	 * These flags are only ever set to true, in getCliqueIterator, so once a clique type has had
	 * potentials its cliques keep being generated.
	 */
	boolean hasVertexCliques, hasEdgeCliques;
	
	/**
	 * Both iterators are built from parallel lists in getNewSiteCliqueIterator, and next advances
	 * them together, so each clique's site list is paired with its type.
	 */
	Iterator cliqueSitesIterator = null;
	Iterator cliqueTypesIterator = null;

	@Override
	public boolean hasNext()
	{
		return cliqueSitesIterator.hasNext();
	}
	
	@Override
	public Object next()
	{
		if(!hasNext())
		{

		}
		
		// The same Clique object is filled and returned on every call, so a caller that keeps a
		// previous result sees it overwritten.
		nextClique.sites = (ArrayList)cliqueSitesIterator.next();
		int nextCliqueType = ((Integer)cliqueTypesIterator.next()).intValue();
		
		switch(nextCliqueType)
		{
			case CLIQUE_VERTICES:
			{
				nextClique.potentials = (ArrayList)cliquePotentials.get(CLIQUE_VERTICES);
				break;
			}

			case CLIQUE_EDGES:
			{
				nextClique.potentials = (ArrayList)cliquePotentials.get(CLIQUE_EDGES);
				break;
			}
		}
		
		return nextClique;
	}

	@Override
	public void remove()
	{
		System.out.println("Curve2DGraph::remove() - This function does nothing when called on class MRFMeshGraph.");
	}
	
	@Override
	public Iterator getCliqueIterator(Site site)
	{
		// Each call replaces the shared iterator state and returns this, so starting a new site
		// ends any walk still in progress.
		if(((ArrayList)cliquePotentials.get(CLIQUE_VERTICES)).size() > 0)
		{
			hasVertexCliques = true;
		}

		if(((ArrayList)cliquePotentials.get(CLIQUE_EDGES)).size() > 0)
		{
			hasEdgeCliques = true;
		}

		cliqueSitesIterator = getNewSiteCliqueIterator(site);
		
		return this;
	}

	/**
	 * Builds one single-site clique when vertex potentials exist, plus one two-site clique per
	 * destination when edge potentials exist. For example, a site with two destinations and both
	 * flags set yields [site], [site,d0] and [site,d1]. A null site yields an empty iterator.
	 */
	synchronized Iterator getNewSiteCliqueIterator(Site s)
	{
		ArrayList cliqueSites = new ArrayList();
		ArrayList cliqueTypes = new ArrayList();
		
		GraphNode[] siteDestinations = null;
		
		Curve2DGraphNode mrfSite = (Curve2DGraphNode) s;

		if(mrfSite != null)
		{
			if(hasVertexCliques == true)
			{
				ArrayList aClique = new ArrayList();  
				aClique.add(mrfSite);
				cliqueSites.add(aClique);
				cliqueTypes.add(new Integer(CLIQUE_VERTICES));
			}

			if(hasEdgeCliques == true)
			{
				siteDestinations = mrfSite.getDestinations();
				for(int i = 0; i < siteDestinations.length; i++)
				{
					ArrayList aClique = new ArrayList();  
					aClique.add(mrfSite);
					aClique.add(siteDestinations[i]);
					cliqueSites.add(aClique);
					cliqueTypes.add(new Integer(CLIQUE_EDGES));
				}
				if(siteDestinations.length == 0)
				{
					System.out.println("Curve2DGraph::loadNewSite() - Found a site with no neighbors... skipping it");
				}
			}
		}

		// Stored in a field rather than returned, so next can read the type of each clique in step
		// with its sites.
		cliqueTypesIterator = cliqueTypes.iterator();
		
		return cliqueSites.iterator();
	}
}
