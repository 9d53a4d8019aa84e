package mrf.j3d;

import graph.MRFMeshGraph;
import graph.MeshGraph;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.vecmath.Vector3f;

import mrf.Clique;
import mrf.CliqueGenerator;
import mrf.CliquePotential;
import mrf.DataGenerator;
import mrf.DataPotential;
import mrf.DefaultMarkovRandomField;
import mrf.Site;
import mrf.SiteGenerator;

/**
 *  The <code>Java3DMarkovRandomField</code> class implements a Markov random field over three-dimensional sites,
 *  e.g. the vertices of an MRFMeshGraph.
 *  It provides gradient based minimization of an energy function over a collection of neighborhoods,
 *  combining the clique potentials defined between sites with the data potentials of the attached
 *  data generators.
 **/
public class Java3DMarkovRandomField extends DefaultMarkovRandomField 
{
	

	/**
	 * Energy measures for EnergyComputer; the constructor always uses the average.
	 */
	public static final int MINIMIZATION_ERROR_AVERAGE = 1;
	public static final int MINIMIZATION_ERROR_MINIMAX = 2;
	public static final int MINIMIZATION_ERROR_MANHATTAN = 3; 

    /**
     * Parameter names handled by ParameterChangeScheduler; any other scheduled name is taken as a
     * potential coefficient.
     */
    public static final String PARAM_DATA_ADAPTIVE_VARIANCE = "Data Adaptive Variance";

    public static final String PARAM_DATA_GLOBAL_VARIANCE = "Data Global Variance";
    public static final String PARAM_DATA_NUM_SITES = "Data Num Sites";
    public boolean mrfSynchronizedUpdate;
	
    /**
     * False only while unsynchronizedMinimizationIteration runs inside minimizationIteration.
     */
    public boolean iterationDone = true;
    String name = null;
	EnergyComputer mrfEnergy = null;
	Java3DMRFMinimizer mrfMinimizer = null;
	ParameterChangeScheduler parameterUpdater = null;

	float spaceScale = 1f;
	boolean dataSelected = false;

    public boolean optProfile = false;
    long startTime, stopTime;

    public boolean sigSTOP;
	/**
	 *Constructs a Java3DMarkovRandomField from a site generator providing the site data.
	 */
    public Java3DMarkovRandomField(SiteGenerator siteData) {
        super(siteData);
        mrfSynchronizedUpdate = false;
		//try out an energy measure for the MRF
		mrfEnergy = new EnergyComputer(MINIMIZATION_ERROR_AVERAGE);
        parameterUpdater = new ParameterChangeScheduler();
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

    /**
     *Registers a parameter value change. The actual parameter will be set at the next
     *synchronization point between the MRF thread and the MRF data.
     *
     */
    public void scheduleParameterChange(String name, Object value) {
        parameterUpdater.scheduleParameterChange(name, value);
    }


	/**
	 * Apply all cached parameter value changes ,so the cliques and potentials used in the
	 * MRF model are all using the same parameter values. 
	 * Since clique potentials contain the parameter settings associated with the forces acting
	 * on the MRF, care must be taken to avoid changing the parameter values d uring
	 * the execution
	 * of solver operations on Clique potentials. 
	 *<P>
	 * Calls to this method should happen at the synchronization point between a solver iteration.
	 * Changes to the parameter values used in the MRF are scheduled by other actors, so that 
	 * they may be perfromed at the same time.
	 *
	 */
	public synchronized void updateChangedParameters() {
        // Called at the start of every iteration under this object's lock, so no coefficient
        // changes while gradients are computed.
        if (parameterUpdater.pendingChanges)
			parameterUpdater.updateParameters();		
	}

	/**
	 * Sets the value of a named potential coefficient associated with the clique potential
	 * functions used to measure potentials on the MRF.
	 * For example, these values will control difference terms in clique potential functions.
	 *
	 */
	public synchronized void setPotentialCoefficient(String potentialName, float value) {
		//iterate over all clique potentials and set the coefficient for the potential
		for (int i = 0; i < cliqueGenerators.size(); i++) {
			CliqueGenerator cliqueSource = (CliqueGenerator)cliqueGenerators.get(i);
			// Every generator receives every name and decides which of its potentials it applies
			// to.
			cliqueSource.setCliquePotentialCoefficient(potentialName, value);
		}
		//may also have 'data potentials', such as data support fields, etc, to get set
		for (int j = 0; j < dataGenerators.size(); j++) {
			DataGenerator dataSource = (DataGenerator)dataGenerators.get(j);
			dataSource.setDataPotentialCoefficient(potentialName, value);
		}
        // Reports a coefficient change made while an iteration is marked as running.
        if (!iterationDone) {
            System.out.println("SynchronizationProblem:");
            System.out.println(name+ " set cliquePotential " + potentialName + " coeff = " + value +
                               " iterationDone = " + iterationDone);
        }

	}

	/**
	 * The site data contains the actual data represented by the sites.
	 * Regardless of the type of MRF, there will be data associated with each site.
	 * This function sets each site to be the mean value of all selected sites.
	 *<P>
	 * Note:the data distributions used for smoothing the data must be reset before
	 * continuing to use the MRF. Otherwise, moving data around will cause a pair of
	 * forces acting on either side to cancel during smoothing, which would default to
	 * an MRF that perturbs data around so that the anchor potential balances out the data driven
	 * positions. 
	 * 
	 */
	public void setToMean() {
		siteData.setToMean(getSelectedSites());
        resetDataDistributions();
	}

	/**
	 * Freezes the current values of the sites with the given Integer indices as their means.
	 */
	public void setMeanVariables(Collection selectedSites) {
		((MRFMeshGraph)siteData).setMeanVariables(selectedSites);
	}

	/**
	 * The site data contains the actual data represented by the sites.
	 * Regardless of the type of MRF, there will be data associated with each site.
	 * This function perturbs randomly each data value.
	 *<P>
	 * Note:the data distributions used for smoothing the data must be reset before
	 * continuing to use the MRF. Otherwise, moving data around will cause a pair of
	 * forces acting on either side to cancel during smoothing, which would default to
	 * an MRF that perturbs data around so that the anchor potential balances out the data driven
	 * positions. 
	 * 
	 */
	public void perturbSites() {
		siteData.perturbSites(getSelectedSites());
        resetDataDistributions();
	}

	/**
	 * Each data value for data support fields used in texture MRF's needs to have its
	 * distribution reset so as to preserve the force balance assumption in the solver.
	 *<P>
	 * Even changing the positions of the actual data values will be registered
	 * by the solver at the next iteration as a potential deformation in the field,
	 * leading to new forces, for smoothing, being generated on either side of an imagined
	 * data point.
	 *<P>
	 * These forces on either side of a new offset location can cancel out if the
	 * distributions are not reset occasionally
	 * 
	 */
	public void resetDataDistributions() {
		updateDataDistributions();
	}

	public void resetDataSelection() {
		// Setting the flag lets the next minimizer thread skip recomputing the data cliques when
		// it starts.
		updateDataSelection();
		dataSelected = true;
	}

    public synchronized void startThreadMinimizer() {
        // A new thread recomputes the data cliques at startup unless resetDataSelection runs
        // before the thread begins.
        dataSelected = false;
		updateChangedParameters();
        mrfMinimizer = new Java3DMRFMinimizer(name);
        mrfMinimizer.start();
    }

	/**
	 * Runs minimizationIteration repeatedly until sigSTOP is set.
	 */
	public class Java3DMRFMinimizer extends Thread {
		Java3DMRFMinimizer(String name){
			super(name);
			setPriority(Thread.MIN_PRIORITY);
		}

        public boolean nothingSelected() {
            if (getSelectedSites().size() == 0) return true;
            else return false;
        }

		public void run(){
            sigSTOP = false;
			float prevEnergy = 0f;
            float curEnergy = 0f;
            float deltaEnergy = 0f;
            //update the texture data elements, makes sure changed features
            //are added to texture data measures for the MRF
			if (!dataSelected) updateDataSelection();
			// The scale is measured once per thread start from the current selection; later
			// selection changes do not rescale the generators.
			spaceScale = ((MeshGraph)siteData).computeAverageEdgeLengthNodes(getSelectedSites());
			System.out.println("Scale of selected sites is " + spaceScale);
			setScale(spaceScale);

            while (true) {
                // While nothing is selected the thread polls at random intervals of under one
                // second. Once sigSTOP is set, one more iteration runs, even over an empty
                // selection, before the thread exits.
                if (nothingSelected() && !sigSTOP) {
                    try {
                        sleep((int)(Math.random() *1000));
                    }
                    catch (InterruptedException e) {
                        // keep polling for a selection
                    }
                    continue;
                }
                else {
                   curEnergy = minimizationIteration();
                   deltaEnergy = curEnergy - prevEnergy;
				   prevEnergy = curEnergy;
                }
                // sigSTOP is only checked after an iteration, so a stop takes effect when the
                // running iteration ends.
                if (sigSTOP) {
                    System.out.println("Java3DMarkovRandomField minimizer thread " + name +  " exiting.");
                    return;
                }
            }

		}
	}

	/**
	 * Runs the local minimization step calculation on every site in the minimization set.
	 * Values returned from this method indicate how stable the MRF is at the current state.
	 * Values near zero mean the forces acting on the 'stencil templates' and neighborhoods
	 * nearly vanish. High values for this energy metric mean the field is undergoing large scale
	 * change in its shape.
	 */
	public synchronized float minimizationIteration() {
  		updateChangedParameters();
		if (mrfSynchronizedUpdate && !iterationDone) {
            iterationDone = false;
			unsynchronizedMinimizationIteration();
            iterationDone = true;
		}
		else {
            //auto-synchronizing method
            iterationDone = false;
			unsynchronizedMinimizationIteration();
            iterationDone = true;
        }

        // The measure of the iteration just run; see EnergyComputer.
        return mrfEnergy.getEnergy();
	}


    /**
     * Makes sure all data value changes are registered at
     * the sites before computing forces acting on MRF
     *
     */
    @Override
    public void updateSiteVariables() {
        super.updateSiteVariables();
    }

	/**
	* Computes the data cliques of every DataPotential of every attached DataSource
	* for the selected sites.
	*
	*/
    public synchronized void updateDataSelection() {
        if (optProfile) startTime = System.currentTimeMillis();
        for (int j = 0; j < dataGenerators.size(); j++) {
            DataGenerator dataSource = (DataGenerator)dataGenerators.get(j);
            // +++!! -- WARNING..Should allow access to list of potentials associated with
            // different attributes ? (name, texture, color, etc)
            Collection dataPotentials = dataSource.getDataPotentials();
            Iterator dataPotentialIter = dataPotentials.iterator();
            while (dataPotentialIter.hasNext()) {
                DataPotential dataPotential = (DataPotential)dataPotentialIter.next();
                dataPotential.computeDataCliques(getSelectedSites());
            }
        }
        if (optProfile) {
            stopTime = System.currentTimeMillis();
            long elapsedTime = stopTime - startTime;
            System.out.println(name + " updateDataSelection() elapsedTime = " + elapsedTime + "ms.");
        }

    }

	/**
	* Updates the DataPotentials for every attached DataSource.                                                             
	*
	*/
    public synchronized void updateDataDistributions() {
        if (optProfile) startTime = System.currentTimeMillis();
        for (int j = 0; j < dataGenerators.size(); j++) {
            DataGenerator dataSource = (DataGenerator)dataGenerators.get(j);
            // +++!! -- WARNING..Should allow access to list of potentials associated with
            // different attributes ? (name, texture, color, etc)
            Collection dataPotentials = dataSource.getDataPotentials();
            Iterator dataPotentialIter = dataPotentials.iterator();
            while (dataPotentialIter.hasNext()) {
                DataPotential dataPotential = (DataPotential)dataPotentialIter.next();
                dataPotential.updateDataPotentials();
            }
        }
        if (optProfile) {
            stopTime = System.currentTimeMillis();
            long elapsedTime = stopTime - startTime;
            System.out.println(name + " updateDataDistributions() elapsedTime = " + elapsedTime + "ms.");
        }
    }

	/**
	* Computes the gradients from data potentials at each site. Data potentials at each Site can be mixed together in the MinimizationSelection.
	*This method iterates over all Data sources and collects Textures and other data features to
    *compute a potential for the MRF--- the gradient (or force) acting on each Site is accumulated
	*into a Table.
	*/
	public synchronized void computeDataGradients(Collection selectedSites, Hashtable siteDataGradients)
	{
		for (int j = 0; j < dataGenerators.size(); j++) {
			DataGenerator dataSource = (DataGenerator)dataGenerators.get(j);
            Collection dataPotentials = dataSource.getDataPotentials();
			Iterator dataPotentialIter = dataPotentials.iterator();
			while (dataPotentialIter.hasNext()) {
				DataPotential dataPotential = (DataPotential)dataPotentialIter.next();
                // Each potential adds into the shared table, so several data sources acting on one
                // site combine there.
                dataPotential.computeGradient(selectedSites, siteDataGradients);
			}			
		}
	}

	/**
	 * Zoom level in picture controls the neighborhood size used for texture features
	 */
    public synchronized void setScale(float scale) {
		//iterate over all clique generators and set the scale
		for (int i = 0; i < cliqueGenerators.size(); i++) {
			CliqueGenerator cliqueSource = (CliqueGenerator)cliqueGenerators.get(i);
			cliqueSource.setScale(scale);
		}
	}


	/**
	 * A method that iterates over all MRF sites and compute forces relating to
     * CliquePotentials on each Neighborhood touching the Site. Forces are accumulated
     * from both the data potentials and the clique potentials defined between sites.
	 * Unless the update is synchronized, the site variables are updated
     * after the forces have been computed.
	 */
	public synchronized void unsynchronizedMinimizationIteration() {
		boolean optVerbose = false;
		Vector3f gradient = new Vector3f(0,0,0);
		Hashtable gradientEnergies = new Hashtable();
		
		//call optional update providers to set up data cliques used by the Texture potentials
		//if an MRF has texturePotentials, it needs to get the data potentials
 		updateDataDistributions();

		mrfEnergy.initialize();
		Hashtable siteDataGradients = new Hashtable();
		// All data gradients are gathered first, keyed by site key, so each site then only looks
		// up its own.
		computeDataGradients(getSelectedSites(), siteDataGradients);
        if (optProfile) startTime = System.currentTimeMillis();
        	Iterator siteIter = getSelectedSites().iterator();
			while (siteIter.hasNext())
			{
				Site s = (Site)siteIter.next();
			    // One Vector3f is reused for every site; zeroed here, it holds one site's total
			    // when setGradient is called.
			    gradient.z = 0; gradient.y = 0; gradient.x = 0;
				for (int i = 0; i < cliqueGenerators.size(); i++)
				{
					CliqueGenerator cliqueSource = (CliqueGenerator)cliqueGenerators.get(i);
                    Iterator cliqueIterator = cliqueSource.getCliqueIterator(s);
                    while (cliqueIterator.hasNext()) {
                        Clique curClique = (Clique)cliqueIterator.next();
                        Object[] cliqueGradients = curClique.getPotentialGradients();
						for (int j = 0; j < cliqueGradients.length; j++)
						{
							// Every clique potential gradient must be a Vector3f.
							gradient.add((Vector3f)cliqueGradients[j]);						
							//diagnostic --- to do, drop to pre-release op
							if (optVerbose)
							{
								Vector3f cliqueGradient = (Vector3f)cliqueGradients[j];
								gradientEnergies.put(((CliquePotential)curClique.potentials.get(j)).toString(), new Float(cliqueGradient.length()));
							}
						}
					}
				}
 				Vector3f dataGradient = (Vector3f)siteDataGradients.get(s.getKey());
				// A site without data potentials has no entry and gets only clique forces.
				if (dataGradient != null)
				{
					gradient.add(dataGradient);
				}
				//the site doesn't touch the gradient directly, updater takes care of iterating over the sites to do data
				// and clique potential updates. All we're doing here is defining the gradient computation for each collection of
				// potentials attached to a site.
				s.setGradient(gradient);
				mrfEnergy.addSiteEnergy(gradient);
				if (optVerbose) if (gradient.length() > 0f)
				{
					Enumeration keyEnum = gradientEnergies.keys();
					while (keyEnum.hasMoreElements())
					{
						String keyVal = (String)keyEnum.nextElement();
						System.out.println(keyVal + " energy = " + gradientEnergies.get(keyVal));
					}
				}

			}
        if (!mrfSynchronizedUpdate) {
            // Sites move only after every gradient is computed, so all gradients of one iteration
            // use the same site values. With mrfSynchronizedUpdate set, moving them is left to the
            // caller.
            updateSiteVariables();
        }
        if (optProfile) {
            stopTime = System.currentTimeMillis();
            long elapsedTime = stopTime - startTime;
            System.out.println(name + " unsynchronizedMinimizationIteration() elapsedTime = " + elapsedTime + "ms.");
        }

	}

    class EnergyComputer
    {
        int numSites = 0;
        Vector3f sumOfGradients = new Vector3f(0, 0, 0);
        int energyType = 0;

        EnergyComputer(int energyType) {
            this.energyType = energyType;
        }
        public void initialize() {
            sumOfGradients.z =0; sumOfGradients.y =0; sumOfGradients.x =0;
            numSites = 0;
        }
        public void addSiteEnergy(Vector3f siteGradient) {
            float gradLength = siteGradient.length();
            // Sites with a zero gradient count toward no measure, so they do not lower the
            // average.
            if (gradLength > 0f)
                switch(energyType) {
                // Per-axis sums of absolute components over the moving sites; e.g. (3,0,0) and
                // (0,-4,0) sum to (3,4,0), length 5, over 2 sites gives 2.5.
                case MINIMIZATION_ERROR_AVERAGE:
                    numSites++;
                    sumOfGradients.x += Math.abs(siteGradient.x);
                    sumOfGradients.y += Math.abs(siteGradient.y);
                    sumOfGradients.z += Math.abs(siteGradient.z);
                    break;
                // Keeps the single largest gradient vector.
                case MINIMIZATION_ERROR_MINIMAX:
                    if (gradLength > sumOfGradients.length())
                        sumOfGradients.set(siteGradient);
                    break;
                // Keeps the largest absolute component on each axis; the same two gradients give
                // (3,4,0), length 5.
                case MINIMIZATION_ERROR_MANHATTAN:
					if (Math.abs(siteGradient.x) > sumOfGradients.x)
						sumOfGradients.x = Math.abs(siteGradient.x);
					if (Math.abs(siteGradient.y) > sumOfGradients.y)
						sumOfGradients.y = Math.abs(siteGradient.y);
					if (Math.abs(siteGradient.z) > sumOfGradients.z)
						sumOfGradients.z = Math.abs(siteGradient.z);
                    break;
                default:System.out.println("ERROR::MRF minimization error measure not specified!");
                }
        }
        public float getEnergy() {
            {
                switch(energyType) {
                case MINIMIZATION_ERROR_AVERAGE:
                    // No moving sites gives 0 rather than a division by zero.
                    return (numSites > 0) ? sumOfGradients.length()/numSites : 0.0f;
                case MINIMIZATION_ERROR_MINIMAX:
                    return sumOfGradients.length();
                case MINIMIZATION_ERROR_MANHATTAN:
                    return sumOfGradients.length();
                default:System.out.println("ERROR::MRF minimization error measure not specified!");
                }
                // Only reached for an unknown energy type.
                return Float.NaN;
            }
        }
	}

    /**
     * Keeps the parameter changes until the minimizer applies them between two iterations:
     * the data parameters (number of sites, adaptive or global variance), or the
     * coefficient of the potential with that name.
     */
    class ParameterChangeScheduler {
        boolean pendingChanges = false;
        Hashtable changeList = new Hashtable();
        
        public void scheduleParameterChange(String name, Object value) {
            pendingChanges = true;
            // A later change to the same name replaces an earlier one, so only the last value is
            // applied.
            changeList.put(name, value);
        }

        /**
         * Runs from updateChangedParameters with the outer lock held; setPotentialCoefficient
         * takes the same lock again.
         */
        public void updateParameters() {
            Enumeration paramNameEnum = changeList.keys();
            while (paramNameEnum.hasMoreElements()) {
                String paramName = (String)paramNameEnum.nextElement();
                Object paramValue = changeList.get(paramName);
                // Value types per name: Integer for the number of sites, Boolean for adaptive
                // variance, a Float array whose element 1 is used for global variance, and Float
                // for coefficients; another type throws ClassCastException.
                if (paramName.equals(PARAM_DATA_NUM_SITES))
                    PointDataPotential.setNumSitesPercent(((Integer)paramValue).intValue());
                else if (paramName.equals(PARAM_DATA_ADAPTIVE_VARIANCE))
                    GeometryArrayDatum.setAutoVariance(((Boolean)paramValue).booleanValue());
                else if (paramName.equals(PARAM_DATA_GLOBAL_VARIANCE))
                    GeometryArrayDatum.setGlobalVariance(((Float[])paramValue)[1].floatValue());
                else
                    setPotentialCoefficient(paramName, ((Float)paramValue).floatValue());
            }
			changeList.clear();
            pendingChanges = false;
        }
    }
}
