/*
 * Builds a Markov random field over a quad mesh whose vertices carry pixel values from an image,
 * using single-byte grey values when the image yields byte data and packed 32-bit ints otherwise.
 * The byteData flag, fixed in the constructor, decides whether every site is an Image1DGraphNode
 * or an Image4DGraphNode, and every site method casts to match. Clique potentials sit in per-type
 * lists indexed by the CLIQUE_* constants, with a separate inactive list for zero-weighted ones.
 * The graph is also its own clique iterator: getCliqueIterator fills shared iterator state that
 * hasNext and next then consume.
 */
package graph;

import app.ShowEDRProduct;

import datastructures.IntHashtable;
import datastructures.j3d.surface.DynamicIndexedGeometryArray;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedQuadArray;
import javax.vecmath.Point4f;

import mrf.Clique;
import mrf.CliqueGenerator;
import mrf.CliquePotential;
import mrf.Site;
import mrf.SiteGenerator;

/**
 * Implements Iterator so that getCliqueIterator can return the graph itself; only one clique walk
 * can be in progress at a time, because the walk state lives in fields.
 */
public class Quad2DGraph extends MeshGraph implements CliqueGenerator, SiteGenerator, Iterator  {
	/**
	 * These values are both clique-type tags and list indices into cliquePotentials, so they must
	 * stay 0 to 3 in this order.
	 */
	public static final int CLIQUE_VERTICES = 0;
	public static final int CLIQUE_EDGES = 1;
	public static final int CLIQUE_1RING = 2;
	public static final int CLIQUE_TRIANGLE = 3;

	Image image = null;
	byte[] pixelByteData = null;
	int[] pixelIntData = null;
	/**
	 * True when the image gave byte data; read by every method that has to pick the node class.
	 */
	boolean byteData = true;

    public Quad2DGraph (Image sourceImage, IndexedQuadArray iquads) {
        image = sourceImage;
 		// A null result means no byte data, so the packed int pixels are used and sites become
 		// four-component nodes.
 		pixelByteData = ShowEDRProduct.getDataBytes( sourceImage);
 		if( pixelByteData == null) {
			pixelIntData = ShowEDRProduct.getDataInts( sourceImage);
 			byteData = false;
 		}
 		else
  			byteData = true;

     	IndexedGeometryArray igeom = (IndexedGeometryArray) iquads;
    	// Listeners are registered both ways, so the dynamic geometry and this graph notify each
    	// other of changes.
    	DynamicIndexedGeometryArray idynGeometry = createDynamicGeometry( igeom);
    	idynGeometry.addListener( this);
        addListener( idynGeometry);
    	this.igeom = idynGeometry;
    	computeVertsPerFace(idynGeometry.getGeometry());
        // byteData is settled before the graph is built, since makeGraphNode reads it to choose
        // the node class.
        createGraph();

        // add(index, list) at 0,1,2,3 leaves each list at the index equal to its type constant,
        // which addCliquePotential and next rely on.
        int[] cliqueTypes = {CLIQUE_VERTICES, CLIQUE_EDGES, CLIQUE_1RING, CLIQUE_TRIANGLE};
        for( int i = 0; i < cliqueTypes.length; i++)
        	cliquePotentials.add( cliqueTypes[i], new ArrayList());
        // Pixel values are copied into the sites only after createGraph, so a site's index is used
        // as its position in the pixel array.
        if( byteData) {
			Iterator siteIter = getSites().iterator();
			while( siteIter.hasNext()) {
				Image1DGraphNode mrfSite = (Image1DGraphNode) siteIter.next();
				initializeSiteVariables( mrfSite);
			}
		}
		else {
			Iterator siteIter = getSites().iterator();
			while( siteIter.hasNext()) {
				Image4DGraphNode mrfSite = (Image4DGraphNode) siteIter.next();
				initializeSiteVariables( mrfSite);
			}
		}

	}

 	public GraphNode makeGraphNode( int coordinateIndex) {
		if( byteData) {
			Image1DGraphNode mrfSite = new Image1DGraphNode( coordinateIndex, this);
			return mrfSite;
		}
		else {
			Image4DGraphNode mrfSite = new Image4DGraphNode( coordinateIndex, this);
			return mrfSite;
		}
	}

	public GraphEdge makeGraphEdge( int[] coordinateIndices) {
		return new MeshEdge( coordinateIndices, this);
	}

	public GraphFace makeGraphFace( int faceIndex) {
		return new MeshPolygon( faceIndex, this);
	}

	/**
	 * Takes Integer site indices, unlike updateSiteVariables, which takes node objects; each
	 * selected site's current variables become its mean.
	 */
	public void setMeanVariables( Collection selectedSites) {
		if( byteData) {
			Iterator siteIter = selectedSites.iterator();
			while( siteIter.hasNext()) {
				Integer siteIndex = (Integer) siteIter.next();
				Image1DGraphNode site = (Image1DGraphNode) getNode( siteIndex);
				site.setMean( site.getVariables());
			}
		}
		else {
			Iterator siteIter = selectedSites.iterator();
			while( siteIter.hasNext()) {
				Integer siteIndex = (Integer) siteIter.next();
				Image4DGraphNode site = (Image4DGraphNode) getNode( siteIndex);
				site.setMean( site.getVariables());
			}
		}
	}

	/**
	 * Elements must be node objects of the class matching byteData, or the cast throws
	 * ClassCastException.
	 */
	public void updateSiteVariables( Collection selectedSites) {
	    igeom.getGeometry();
	    igeom.getGeometryUpdater();

		if( byteData) {
	 		Iterator j = selectedSites.iterator();
	 		while( j.hasNext()) {
	 			Image1DGraphNode site = (Image1DGraphNode) j.next();
				site.update();
	 		}
		}
		else {
	 		Iterator j = selectedSites.iterator();
	 		while( j.hasNext()) {
	 			Image4DGraphNode site = (Image4DGraphNode) j.next();
				site.update();
	 		}
		}
	}

	public short byteToUnsignedShort(int b) {
		// Masking keeps only the low 8 bits as an unsigned value, e.g. byte -1 becomes 255, and an
		// int shifted right with its sign bits set still yields 0 to 255.
		int firstByte = (0x000000FF & ( (int) b));
		short anUnsignedByte = (short) firstByte;
		return anUnsignedByte;
	}

	public void initializeSiteVariables( Image1DGraphNode site) {
 		// The grey level is read at the same index as the site, so site indices must stay within
 		// the pixel array.
 		float pixelValue = byteToUnsignedShort( pixelByteData[site.getIndex()]) ;
		site.setVariables( new Float( pixelValue));
	}

	public void initializeSiteVariables( Image4DGraphNode site) {
		//extract RGB values for this pixel
		float alpha_pixelValue = byteToUnsignedShort( pixelIntData[site.getIndex()]) ;
		// Each shift moves one byte into the low 8 bits; for 0x11223344 this gives r=17, g=34,
		// b=51 and a fourth component of 68, taken from the lowest byte.
		float b_pixelValue = byteToUnsignedShort( pixelIntData[site.getIndex()] >> 8);
		float g_pixelValue = byteToUnsignedShort( pixelIntData[site.getIndex()] >> 16);
		float r_pixelValue = byteToUnsignedShort( pixelIntData[site.getIndex()] >> 24);
	 	Point4f pixel = new Point4f(r_pixelValue, g_pixelValue, b_pixelValue, alpha_pixelValue);
		site.setVariables( pixel);
	}

	public int splitEdge( int endpt0, int endpt1) {return 0;}

	public boolean mergeVertices( int deleteMe, int connectMe, boolean interpolate) {return false;}

	public void estimateSiteNormals( Collection selectedSites) {
		float[] normal = null;
		float[] totalNormal = new float[3];
		IntHashtable includedFaces = new IntHashtable();
	}

	public void perturbSites( Collection selectedSites) { }

	public void setToMean( Collection selectedSites) {}

	/**
	 * Returns a new list on every call, so adding to or removing from it leaves the graph
	 * unchanged.
	 */
	public Collection getSites() {
		ArrayList siteArray = new ArrayList();
		if( byteData) {
			Enumeration siteEnum = this.getGraphNodeEnumeration();
			while( siteEnum.hasMoreElements())
				siteArray.add( (Image1DGraphNode) siteEnum.nextElement());
		}
		else {
			Enumeration siteEnum = this.getGraphNodeEnumeration();
			while( siteEnum.hasMoreElements())
				siteArray.add( (Image4DGraphNode) siteEnum.nextElement());
		}
		return siteArray;
	}

	/**
	 * Adding or removing a site of the wrong node class for the current pixel format throws
	 * ClassCastException at the cast.
	 */
	public void addSite( Site s) {
		if( byteData)
			addNode( (Image1DGraphNode) s);
		else
			addNode( (Image4DGraphNode) s);
	}

	public void removeSite( Site s) {
		if( byteData)
			removeNode( (Image1DGraphNode) s);
		else
			removeNode( (Image4DGraphNode) s);
	}

	/**
	 * Holds Integer site indices; stays null until setSiteSelection is called, and
	 * getSelectedSites needs it set.
	 */
	Collection selectedSiteIndices = null;

	/**
	 * Turns the stored indices into node objects, dropping any index whose node no longer exists.
	 */
	public synchronized Collection getSelectedSites() {
		ArrayList selectedSites = new ArrayList();
		int siteIndex;
		Iterator iter = this.selectedSiteIndices.iterator();
		while( iter.hasNext()) {
			siteIndex = ( (Integer) iter.next()).intValue();
			// iter.remove() changes the stored selection itself, which wraps the caller's
			// collection, so stale indices are gone for later calls too.
			if( getNode( siteIndex) == null) {
				System.out.println("NULL detected siteIndex = "+siteIndex+" site = "+getNode( siteIndex));
				// remove the misleading info from the selection collection
 				iter.remove();
				continue;
			}
			selectedSites.add( getNode( siteIndex));
		}
		return selectedSites;
	}

	public synchronized void setSiteSelection( Collection selectedSites) {
		// Collections.synchronizedCollection returns a view backed by the given collection rather
		// than a copy.
		this.selectedSiteIndices = Collections.synchronizedCollection( selectedSites);
		System.out.println("There are "+this.selectedSiteIndices.size()+" selected sites.");
	}

 	/**
 	 * The potential's clique type picks its list; a type outside 0 to 3 throws
 	 * IndexOutOfBoundsException.
 	 */
 	public void addCliquePotential( CliquePotential potential) {
 		ArrayList potentialsOfThisType = (ArrayList) cliquePotentials.get( potential.getCliqueType());
 		potentialsOfThisType.add( potential);
 		// The curvature switch is static, so it is shared by every node of that class, not just
 		// this graph's.
 		if( potential.requiresCurvature()) {
			if( byteData)
   				Image1DGraphNode.computeCurvatures = true;
    		else
				Image4DGraphNode.computeCurvatures = true;
    	}
 	}

 	/**
 	 * Scans every type list and moves every active potential with this name, not only the first,
 	 * to the inactive list.
 	 */
 	public void removeCliquePotential( String potentialName) {
		CliquePotential removePotential = null;
		ArrayList potentialsOfThisType;
		Iterator cliqueTypeIter = cliquePotentials.iterator();
		while( cliqueTypeIter.hasNext()) {
			potentialsOfThisType = (ArrayList) cliqueTypeIter.next();
			Iterator cliquePotentialIter = potentialsOfThisType.iterator();
			while( cliquePotentialIter.hasNext()) {
				CliquePotential thisPotential = (CliquePotential) cliquePotentialIter.next();
				if( thisPotential.getName().equals( potentialName)) {
					removePotential = thisPotential;
 					cliquePotentialIter.remove();
					inactiveCliquePotentials.add( removePotential);
					System.out.println("Put potential "+removePotential.getName()+" into INACTIVE status.");

					// Curvature computation is switched off only when no remaining active
					// potential needs it.
					if( removePotential.requiresCurvature())
						if( !hasCurvaturePotentials()) {
				 			if( byteData)
 								Image1DGraphNode.computeCurvatures = false;
 							else
								Image4DGraphNode.computeCurvatures = false;
						}
				}
			}
		}
	}

	/**
	 * Checks only active potentials; inactive ones do not keep curvature computation on.
	 */
	private boolean hasCurvaturePotentials() {
		ArrayList potentialsOfThisType;
		Iterator cliqueTypeIter = cliquePotentials.iterator();
		while( cliqueTypeIter.hasNext()) {
			potentialsOfThisType = (ArrayList) cliqueTypeIter.next();
			Iterator cliquePotentialIter = potentialsOfThisType.iterator();
			while( cliquePotentialIter.hasNext()) {
				CliquePotential thisPotential = (CliquePotential) cliquePotentialIter.next();
				if( thisPotential.requiresCurvature())
					return true;
			}
		}
		return false;
	}

	/**
	 * A coefficient of zero deactivates an active potential, and a non-zero value on an inactive
	 * one reactivates it through addCliquePotential, which restores its curvature setting.
	 */
	public void setCliquePotentialCoefficient( String potentialName, float coeffValue) {
		CliquePotential thisPotential = getPotential( potentialName);
 		if( thisPotential != null) {
			thisPotential.setCoefficient( coeffValue);
			if( coeffValue == 0.0f)
				removeCliquePotential( thisPotential.getName());
		}
		else if( coeffValue != 0.0f) { // if the potential is zero-weighted,
										// check if it is on the inactive list,
										// and make it active if coeffValue is non-zero
			Iterator cliquePotentialIter = inactiveCliquePotentials.iterator();
			while( cliquePotentialIter.hasNext()) {
				thisPotential = (CliquePotential) cliquePotentialIter.next();
				if( thisPotential.getName().equals( potentialName)) {
					thisPotential.setCoefficient( coeffValue);
					cliquePotentialIter.remove();
					addCliquePotential( thisPotential);
					System.out.println("Put potential "+thisPotential.getName()+" into ACTIVE status.");
					break;
				}

			}
		}
	}

 	/**
 	 * Only active potentials get the new scale; potentials in the inactive list keep their
 	 * previous scale.
 	 */
 	public void setScale( float scaleValue) {
		ArrayList potentialsOfThisType;
		Iterator cliqueTypeIter = cliquePotentials.iterator();
		while( cliqueTypeIter.hasNext()) {
			potentialsOfThisType = (ArrayList) cliqueTypeIter.next();
			Iterator cliquePotentialIter = potentialsOfThisType.iterator();
			while( cliquePotentialIter.hasNext()) {
				CliquePotential thisPotential = (CliquePotential) cliquePotentialIter.next();
				thisPotential.setScale( scaleValue);
			}
		}
	}

	/**
	 * Searches active potentials only and returns the first name match, or null if none is active.
	 */
	public CliquePotential getPotential( String potentialName) {
		ArrayList potentialsOfThisType;
		Iterator cliqueTypeIter = cliquePotentials.iterator();
		while( cliqueTypeIter.hasNext()) {
			potentialsOfThisType = (ArrayList) cliqueTypeIter.next();
			Iterator cliquePotentialIter = potentialsOfThisType.iterator();
			while( cliquePotentialIter.hasNext()) {
				CliquePotential thisPotential = (CliquePotential) cliquePotentialIter.next();
				if( thisPotential.getName().equals( potentialName))
					return thisPotential;
			}
		}
 		return null;
	}

	// clique generation methods
	ArrayList cliquePotentials = new ArrayList();
	/**
	 * Holds potentials taken out of use by removeCliquePotential so that
	 * setCliquePotentialCoefficient can find them by name again.
	 */
	ArrayList inactiveCliquePotentials = new ArrayList();
	/**
	 * One Clique object is reused and overwritten by each next call, so callers must finish with
	 * it before advancing.
	 */
	Clique nextClique = new Clique();
	boolean hasVertexCliques;
	boolean hasEdgeCliques;
    Iterator cliqueSitesIterator = null;
    Iterator cliqueTypesIterator = null;

	/**
	 * cliqueSitesIterator is null until getCliqueIterator has been called.
	 */
	public boolean hasNext() {
		return cliqueSitesIterator.hasNext();
	}

	public Object next() {
		if( !hasNext()) {}
		// The site and type iterators are filled in parallel, so advancing both once keeps each
		// clique paired with its type.
		nextClique.sites = (ArrayList) cliqueSitesIterator.next();
		int nextCliqueType = (int) ( (Integer) cliqueTypesIterator.next()).intValue();
		switch( nextCliqueType) {
			case CLIQUE_VERTICES:
				nextClique.potentials = (ArrayList) cliquePotentials.get( 0);
				break;
			case CLIQUE_EDGES:
				nextClique.potentials = (ArrayList) cliquePotentials.get( 1);
				break;
		}
		return nextClique;
	}

	public void remove() {
		System.out.println("Quad2DGraph::remove() - This function does nothing when called on class MRFMeshGraph.");
	}

 	/**
 	 * Each flag is set here only when its list has potentials; this method does not set it back to
 	 * false.
 	 */
 	public Iterator getCliqueIterator( Site site) {
		if( ( ( ArrayList) cliquePotentials.get( CLIQUE_VERTICES)).size() > 0) this.hasVertexCliques = true;
		if( ( ( ArrayList) cliquePotentials.get( CLIQUE_EDGES)).size() > 0) this.hasEdgeCliques = true;
        cliqueSitesIterator = getNewSiteCliqueIterator( site);
		return this;
	}

    /**
     * Builds one single-site clique when vertex potentials exist, then one two-site clique per
     * destination node when edge potentials exist; a null site yields an empty iteration.
     */
    synchronized Iterator getNewSiteCliqueIterator( Site s) {
    	ArrayList cliqueSites = new ArrayList();
    	ArrayList cliqueTypes = new ArrayList();
    	GraphNode[] siteDestinations = null;
		GraphNode mrfSite = (GraphNode) s;
		if ( mrfSite != null) {
			if( this.hasVertexCliques) {
	    		ArrayList aClique = new ArrayList();
				aClique.add( mrfSite);
				cliqueSites.add( aClique);
				cliqueTypes.add( new Integer( CLIQUE_VERTICES));
			}
			if( this.hasEdgeCliques) {
  				siteDestinations = mrfSite.getDestinations();
 				for( int i = 0; i < siteDestinations.length; i++) {
		    		ArrayList aClique = new ArrayList();
		     		aClique.add( mrfSite);
 		   			aClique.add( siteDestinations[i]);
 		   			cliqueSites.add( aClique);
  	 				cliqueTypes.add( new Integer( CLIQUE_EDGES));
   				}
				if( siteDestinations.length == 0)
					System.out.println("Curve2DGraph::loadNewSite() - Found a site with no neighbors... skipping it");
			}
		}
		// Saved in a field rather than returned, because next reads the types from it in step with
		// the returned site iterator.
		this.cliqueTypesIterator = cliqueTypes.iterator();
		return cliqueSites.iterator();
	}



}
