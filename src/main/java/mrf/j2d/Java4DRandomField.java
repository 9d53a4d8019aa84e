/*
 * Runs gradient-based minimization of a Markov random field whose site values are four-channel
 * vectors, using the clique and data generators held by the base field. Each iteration applies
 * pending parameter changes, refreshes the data potentials and their per-site gradients, then
 * builds a gradient for each selected site and stores it on the site. Continuous fields sum clique
 * and data gradients; discrete fields move each channel toward its lowest-energy label level.
 * Every site gradient also goes to an energy accumulator that yields one float per iteration. An
 * inner low-priority thread repeats iterations until the shared stop flag is set; the iteration,
 * coefficient, scale and data-update methods are synchronized on the field, so these do not
 * interleave across threads.
 */
package mrf.j2d;

import graph.MRFMeshGraphNode;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.vecmath.Tuple4f;
import javax.vecmath.Vector4f;

import mrf.Clique;
import mrf.CliqueGenerator;
import mrf.CliquePotential;
import mrf.DataGenerator;
import mrf.DataPotential;
import mrf.DefaultMarkovRandomField;
import mrf.Site;
import mrf.SiteGenerator;

public class Java4DRandomField extends DefaultMarkovRandomField {

  public static final int MINIMIZATION_ERROR_AVERAGE = 1;
  public static final int MINIMIZATION_ERROR_MINIMAX = 2;
  public static final int MINIMIZATION_ERROR_MANHATTAN = 3;

  /**
   * When true, an iteration stores gradients on the sites but skips the closing
   * updateSiteVariables call, so site values stay unchanged.
   */
  public boolean mrfSynchronizedUpdate;
  /**
   * Set to false only while minimizationIteration runs one iteration, and restored to true
   * afterwards.
   */
  public boolean iterationDone = true;

	public static final float TOLERANCE = (float)0.00001;

  /**
   * Multiplier for each continuous-case site gradient; at exactly 1.0 the scaling step is skipped,
   * and the minimizer thread's step-size methods change it by 0.75 or 1.25.
   */
  float energySolverStepsize = 1.0f;

  // Identifying string of the MRF
  String name = null;

  // compute average error by default.
  // can also compute minimax, manhattan distance error
  // the freeEnergy is found using a summed norm depending on the selected error/energy measure
  EnergyComputer mrfEnergy = null;

	/**
	 * Replaced by a new thread on each startThreadMinimizer call; null until the first call.
	 */
	Java4DMRFMinimizer mrfMinimizer = null;
	ParameterChangeScheduler parameterUpdater = null;

  float spaceScale = 1.0f;
  
  // when false, the minimizer thread recomputes the data selection on start
  boolean dataSelected = false;
	
	// data generation parameters
  public static final String PARAM_DATA_ADAPTIVE_VARIANCE = "Data Adaptive Variance";
  public static final String PARAM_DATA_GLOBAL_VARIANCE = "Data Global Variance";
  public static final String PARAM_DATA_NUM_SITES = "Data Num Sites";
  
  /**
   * True by default, so every data update and iteration prints its elapsed time.
   */
  public boolean optProfile = true;
  /**
   * Shared by all profiled methods; because they are synchronized on this field, one timing cannot
   * overwrite another from a different thread.
   */
  long startTime;
  long stopTime;
	
	/**
	 * Stop flag shared between the field and its minimizer thread; pause sets it and run clears it
	 * on entry.
	 */
	public boolean sigSTOP;
	
	// no name is provided
	public Java4DRandomField(SiteGenerator siteData) {
    // Both constructors pick the average energy measure rather than the minimax default of the
    // no-argument EnergyComputer.
    super(siteData);
		mrfSynchronizedUpdate = false;
    mrfEnergy = new EnergyComputer(MINIMIZATION_ERROR_AVERAGE);
    parameterUpdater = new ParameterChangeScheduler();
	}

  public Java4DRandomField(SiteGenerator siteData, boolean isContinuous) {
    super(siteData, isContinuous);
		mrfSynchronizedUpdate = false;
    mrfEnergy = new EnergyComputer(MINIMIZATION_ERROR_AVERAGE);
    parameterUpdater = new ParameterChangeScheduler();
	}

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public float getFreeEnergy() {
    return mrfEnergy.getEnergy();
   }
	
  // parameters are accessed as "String = value" pairs
	public void scheduleParameterChange(String name, Object value) {
		parameterUpdater.scheduleParameterChange(name, value);
	}
	
	/**
	 * Runs at the start of every iteration and thread start, so changes scheduled between
	 * iterations take effect only at these points.
	 */
	public synchronized void updateChangedParameters() {
		// apply any pending parameter changes
		if (parameterUpdater.pendingChanges)
			parameterUpdater.updateParameters();
	}
	
	/**
	 * Forwards the coefficient to every clique generator and every data generator. Because
	 * minimizationIteration holds the same monitor, the diagnostic below can appear only for a
	 * call made from inside an iteration.
	 */
	public synchronized void setPotentialCoefficient(String potentialName, float value) {
		for (int i = 0; i < cliqueGenerators.size(); i++) {
			CliqueGenerator cliqueSource = (CliqueGenerator)cliqueGenerators.get(i);
			cliqueSource.setCliquePotentialCoefficient(potentialName, value);
		}
	  for (int j = 0; j < dataGenerators.size(); j++) {
		  DataGenerator dataSource = (DataGenerator)dataGenerators.get(j);
		  dataSource.setDataPotentialCoefficient(potentialName, value);
	    }
		if (!iterationDone) {
			System.out.println("SynchronizationProblem:");
		  System.out.println(name + " set cliquePotential " + potentialName + " coeff = " + value + " iterationDone = " + iterationDone);
		}
	}
	
  public void setToMean(Collection selectedSites) {
		siteData.setToMean(selectedSites);
    resetDataDistributions();
  }

  public void perturbSites(Collection selectedSites) {
		siteData.perturbSites(selectedSites);
    resetDataDistributions();
  }

  public void resetDataDistributions() {
    for (int j = 0; j < dataGenerators.size(); j++) {
      DataGenerator dataSource = (DataGenerator)dataGenerators.get(j);
    }
  }

  public void minimize() {
  }

  public void resetDataSelection() {
		for (int j = 0; j < dataGenerators.size(); j++) {
			DataGenerator dataSource = (DataGenerator)dataGenerators.get(j);
		}
	}
	
  /**
   * Clearing dataSelected makes the new thread recompute the data cliques before its first
   * iteration; pending parameters are applied before the thread starts.
   */
  public synchronized void startThreadMinimizer() {
		dataSelected = false;
		updateChangedParameters();
		mrfMinimizer = new Java4DMRFMinimizer(name);
    mrfMinimizer.start();
  }

  /**
   * Only sets the shared stop flag, and needs a prior startThreadMinimizer call, since
   * mrfMinimizer is otherwise null and the call throws NullPointerException.
   */
  public void stopThreadMinimizer() {
    mrfMinimizer.pause();
  }
	
  /**
   * Returns the energy measure accumulated over the sites processed in this iteration.
   */
  public synchronized float minimizationIteration() {
		updateChangedParameters();
    if (mrfSynchronizedUpdate && !iterationDone) {
			iterationDone = false;
      unsynchronizedMinimizationIteration();
      iterationDone = true;
    }
    else {
			iterationDone = false;
      unsynchronizedMinimizationIteration();
			iterationDone = true;
    }
    return mrfEnergy.getEnergy();
  }
	

  // ***** Site routines ***** //

  // synchronize the site variables
  // (as if we're updating a site cache)
  public void updateSiteVariables() {
    super.updateSiteVariables();
  }

  // ***** Clique routines ***** //
  
  // recompute the data cliques for the currently selected sites
  public synchronized void updateDataSelection() {
    
    if (optProfile) startTime = System.currentTimeMillis();

    for (int j = 0; j < dataGenerators.size(); j++) {
      DataGenerator dataSource = (DataGenerator)dataGenerators.get(j);
			Iterator dataPotentialIter = dataSource.getDataPotentials().iterator();
			while (dataPotentialIter.hasNext()) {
				DataPotential dataPotential = (DataPotential)dataPotentialIter.next();
				dataPotential.computeDataCliques(getSelectedSites());
			}
		}
		
    if (optProfile) {
      stopTime = System.currentTimeMillis();
      long elapsedTime = stopTime - startTime;
      System.out.println(name + " updateDataSelection() elapsedTime = " +
      elapsedTime + "ms.");
    }
  }
	
  // update the data potentials of all data generators
  public synchronized void updateDataDistributions() {
    
    if (optProfile) startTime = System.currentTimeMillis();

    for (int j = 0; j < dataGenerators.size(); j++) {
			DataGenerator dataSource = (DataGenerator)dataGenerators.get(j);
			Iterator dataPotentialIter = dataSource.getDataPotentials().iterator();
			while (dataPotentialIter.hasNext()) {
				DataPotential dataPotential = (DataPotential)dataPotentialIter.next();
				dataPotential.updateDataPotentials();
			}
		}
		
    if (optProfile) {
      stopTime = System.currentTimeMillis();
      long elapsedTime = stopTime - startTime;
      System.out.println(name + " updateDataDistributions() elapsedTime = " +
      elapsedTime + "ms.");
    }
  }
	
	public synchronized void computeDataGradients(Collection selectedSites, Hashtable siteDataGradients) {
    for (int j = 0; j < dataGenerators.size(); j++) {
			DataGenerator dataSource = (DataGenerator)dataGenerators.get(j);
			Iterator dataPotentialIter = dataSource.getDataPotentials().iterator();
			while (dataPotentialIter.hasNext()) {
				DataPotential dataPotential = (DataPotential)dataPotentialIter.next();
				dataPotential.computeGradient(selectedSites, siteDataGradients);
			}
		}
	}
	
  public synchronized void setScale(float scale) {
    for (int i = 0; i < cliqueGenerators.size(); i++) {
      CliqueGenerator cliqueSource = (CliqueGenerator)cliqueGenerators.get(i);
			cliqueSource.setScale(scale);
		}
  }

	
	/******************  MRF functions ************************/

	public synchronized void unsynchronizedMinimizationIteration() {
		// Local switch: when turned on, each clique potential's gradient length is logged per
		// site, keyed by the potential's toString, so equal names overwrite one another.
		boolean optVerbose = false;
    Vector4f gradient = new Vector4f(0,0,0,0);
		Hashtable gradientEnergies = new Hashtable();
		// Data potentials are refreshed before the energy reset and before their gradients are
		// read, so the gradients reflect the current site values.
		updateDataDistributions();

		mrfEnergy.initialize();
		
		// 1. have the data potentials compute the data gradients
		// of the selected sites
		Hashtable siteDataGradients = new Hashtable();
    // Each data potential writes its gradients into this table keyed by site key; sites with no
    // entry get no data term below.
    computeDataGradients(getSelectedSites(), siteDataGradients);
		
		// The timer starts after the data updates, whose own profiling also assigns startTime, so
		// this timing covers only the per-site loop.
		if (optProfile) startTime = System.currentTimeMillis();
		
		// 2. for each site ...
		Iterator siteIter = getSelectedSites().iterator();
		while (siteIter.hasNext()) {
			Site s = (Site)siteIter.next();

			// The same vector is reused for every site, so it must be zeroed before accumulating.
			gradient.w = 0; gradient.z = 0; gradient.y = 0; gradient.x = 0;

			if (!isContinuous()) {
				// Discrete labeling case, as in Java1DRandomField: select for each channel
				// the label having the least clique potential, and move the site to its level
				Vector4f minEnergies = null;
				// For each label, the clique potential values at that label are summed per channel
				// over all cliques of every generator.
				for (int labelNum = 0; labelNum < getNumLabels(); labelNum++) {
					Vector4f energies = new Vector4f(0,0,0,0);
					for (int i = 0; i < cliqueGenerators.size(); i++) {
						Iterator cliqueIterator = ((CliqueGenerator)cliqueGenerators.get(i)).getCliqueIterator(s);
						while (cliqueIterator.hasNext()) {
							Object[] cliqueValues = ((Clique)cliqueIterator.next()).getPotentialValues(labelNum);
							for (int j = 0; j < cliqueValues.length; j++) energies.add((Vector4f)cliqueValues[j]);
						}
					}
					// Maps label indices evenly onto 0..255; with 5 labels they give levels 0,
					// 63.75, 127.5, 191.25 and 255.
					float level = (labelNum*255.0f)/(getNumLabels()-1);
					// The first label seeds both the minimum energies and the chosen levels for
					// all four channels.
					if (minEnergies == null) { minEnergies = new Vector4f(energies); gradient.set(level, level, level, level); }
					// Strict comparison keeps the earlier label on ties, so each channel ends on
					// the lowest-numbered label of least energy.
					if (energies.x < minEnergies.x) { minEnergies.x = energies.x; gradient.x = level; }
					if (energies.y < minEnergies.y) { minEnergies.y = energies.y; gradient.y = level; }
					if (energies.z < minEnergies.z) { minEnergies.z = energies.z; gradient.z = level; }
					if (energies.w < minEnergies.w) { minEnergies.w = energies.w; gradient.w = level; }
				}
				// Turns the chosen levels into a step from the current value: a site at 100 whose
				// best level is 127.5 gets gradient 27.5 in that channel.
				gradient.sub((Tuple4f)s.getVariables());
				s.setGradient(gradient);
				mrfEnergy.addSiteEnergy(gradient);
				// Discrete sites skip the data gradient and step-size scaling used below.
				continue;
			}
			
			// get the clique potentials from the clique sources
			for (int i = 0; i < cliqueGenerators.size(); i++) {
				CliqueGenerator cliqueSource = (CliqueGenerator)cliqueGenerators.get(i);
				Iterator cliqueIterator = cliqueSource.getCliqueIterator(s);
				while (cliqueIterator.hasNext()) {
					Clique curClique = (Clique)cliqueIterator.next();
					
					// Every potential of the clique contributes one gradient vector, and all of
					// them are summed into the site gradient.
					Object[] cliqueGradients = curClique.getPotentialGradients();
					
					// for each gradient vector, ...
					for (int j = 0; j < cliqueGradients.length; j++) {

						// accumulate
						gradient.add((Vector4f)cliqueGradients[j]);
						
						if (optVerbose) {
							Vector4f cliqueGradient = (Vector4f)cliqueGradients[j];
							gradientEnergies.put(((CliquePotential)curClique.potentials.get(j)).toString(),
								  new Float(cliqueGradient.length()));
						}
					}
				}
			}
      
      // add the data gradient computed for this site
      Vector4f dataGradient = (Vector4f)siteDataGradients.get(s.getKey());
			if (dataGradient != null) {
				gradient.add(dataGradient);
        MRFMeshGraphNode mrfSite = (MRFMeshGraphNode)s;
      }

      // scale the gradient by the solver step size
			if (energySolverStepsize != 1.0f) {
				gradient.scale(energySolverStepsize);	
			}
			s.setGradient(gradient);
			
			mrfEnergy.addSiteEnergy(gradient);
			
			if (optVerbose && (gradient.length() > 0.0f)) {
				Enumeration keyEnum = gradientEnergies.keys();
				while (keyEnum.hasMoreElements()) {
					String keyVal = (String)keyEnum.nextElement();
					
					System.out.println(keyVal + " energy = " + gradientEnergies.get(keyVal));
				}
			}
			
		}

		// 3. apply the changes at the end of the minimization iteration
    if (!mrfSynchronizedUpdate) {
      // Site values are updated once after every selected site has its gradient, not while the
      // loop is running.
      updateSiteVariables();
    }

    if (optProfile) {
      stopTime = System.currentTimeMillis();
      long elapsedTime = stopTime - startTime;
      System.out.println(name + " unsynchronizedMinimizationIteration() elapsedTime = " +
			elapsedTime + "ms.");
    }
		
	}
		

	/******************  Java4DMRFMinimizer class ************************/

  public class Java4DMRFMinimizer extends Thread {
    
    /**
     * Minimum priority keeps the continuous minimization loop from starving other threads.
     */
    Java4DMRFMinimizer(String name) {
      super(name);
      setPriority(java.lang.Thread.MIN_PRIORITY);
    }

    /**
     * The loop sees the flag only at its checks, so the iteration in progress finishes first.
     */
    public void pause() {
      sigSTOP = true;
    }
		
		/**
		 * True when the field has no selected sites, which makes the loop wait instead of
		 * iterating.
		 */
		public boolean nothingSelected() {
			return (getSelectedSites().size() == 0);
		}

    /**
     * On entry the stop flag is cleared, and the data cliques are computed once if no selection is
     * recorded. Each pass waits while nothing is selected, runs one iteration and exits if the
     * flag is set. Because the wait also ends on the stop flag, a stop during the wait still lets
     * one more iteration run before the thread returns.
     */
    public void run() {
			sigSTOP = false;
			
			float prevEnergy = 0;
			float curEnergy;
			float deltaEnergy;
      
      if (!dataSelected)
				updateDataSelection();
      
      while (true) {
				// wait until some site is selected or the thread is stopped
				while(nothingSelected() && !sigSTOP) {
					// Random sleeps of up to one second poll the selection until sites appear or
					// the thread is stopped.
					try {
						sleep( (int)(Math.random()*1000) );
					}
					catch(InterruptedException e) { }
				}
				
				curEnergy = minimizationIteration();
				
				deltaEnergy = curEnergy - prevEnergy;
				prevEnergy = curEnergy;

				if (sigSTOP) {
					System.out.println("Java3DMarkovRandomField minimizer thread " + name + " exiting.");
					return;
				}
			}
		}

  	/**
  	 * Changes the outer field's step size: 1.0 becomes 0.75, then 0.5625. Calling increaseStepSize
  	 * after a reduction gives 0.9375, not 1.0, because 0.75 × 1.25 is not 1.
  	 */
  	public void reduceStepSize() {
  			energySolverStepsize *= 0.75;
  	}
		
    public void increaseStepSize() {
  			energySolverStepsize *= 1.25;
   	}
		
	}
	
	/**
	 * Folds one iteration's site gradients into a single energy value under the chosen measure;
	 * initialize must run before the sites of each iteration are added.
	 */
	class EnergyComputer {
	
		/**
		 * Counts only sites with a nonzero gradient, and only under the average measure.
		 */
		int numSites = 0;
		
		/**
		 * Holds the summed absolute channels, the largest gradient, or the per-channel maxima,
		 * depending on the measure.
		 */
		Vector4f sumOfGradients = new Vector4f(0, 0, 0, 0);
		
		// 1. average error
		// 2. minimax error
		// 3. manhattan distance error
		int energyType = 0;
		
		EnergyComputer() {
			energyType = MINIMIZATION_ERROR_MINIMAX;
		}
		
		EnergyComputer(int energyType) {
			this.energyType = energyType;
		}
		
		public void initialize() {
			numSites = 0;
			sumOfGradients.w = 0; sumOfGradients.z = 0; sumOfGradients.y = 0; sumOfGradients.x = 0;
		}
		
		public void addSiteEnergy(Vector4f siteGradient) {
			float gradLength = siteGradient.length();
			// Zero-length gradients are ignored under every measure, so sites that did not move do
			// not lower the average.
			if (gradLength > 0) {
				switch(energyType) {
				// Example: gradients (3,0,0,0) and (0,-4,0,0) sum to (3,4,0,0), whose length 5
				// divided by 2 sites gives energy 2.5.
				case MINIMIZATION_ERROR_AVERAGE:
					numSites++;
					sumOfGradients.x += Math.abs(siteGradient.x);
					sumOfGradients.y += Math.abs(siteGradient.y);
					sumOfGradients.z += Math.abs(siteGradient.z);
					sumOfGradients.w += Math.abs(siteGradient.w);
					break;
				// Keeps the whole gradient of greatest length; its length is the energy.
				case MINIMIZATION_ERROR_MINIMAX:
					if (gradLength > sumOfGradients.length())
						sumOfGradients.set(siteGradient);
					break;
				// Keeps each channel's largest absolute value independently: (3,0,0,0) and
				// (-1,4,0,0) give (3,4,0,0), whose Euclidean length 5 is the energy.
				case MINIMIZATION_ERROR_MANHATTAN:
					if (Math.abs(siteGradient.x) > sumOfGradients.x)
						sumOfGradients.x = Math.abs(siteGradient.x);
					if (Math.abs(siteGradient.y) > sumOfGradients.y)
						sumOfGradients.y = Math.abs(siteGradient.y);
					if (Math.abs(siteGradient.z) > sumOfGradients.z)
						sumOfGradients.z = Math.abs(siteGradient.z);
					if (Math.abs(siteGradient.w) > sumOfGradients.w)
						sumOfGradients.w = Math.abs(siteGradient.w);
					break;
				default:
					System.out.println("ERROR::MRF minimization error measure not specified!");
					break;																	
				}
			}
		}
		
		/**
		 * Returns NaN for an unknown measure, and 0 under the average measure when no site had a
		 * nonzero gradient.
		 */
		public float getEnergy() {
			switch(energyType) {
			case MINIMIZATION_ERROR_AVERAGE:
				return (numSites > 0) ? sumOfGradients.length()/numSites : 0.0f;
			case MINIMIZATION_ERROR_MINIMAX:
				return sumOfGradients.length();
			case MINIMIZATION_ERROR_MANHATTAN:
				return sumOfGradients.length();
			default:
				System.out.println("ERROR::MRF minimization error measure not specified!");
				break;	
			}
			return Float.NaN;
		}
	}
	
	class ParameterChangeScheduler {
		
		/**
		 * Set by any scheduled change, so updateChangedParameters visits the table only when
		 * something is pending.
		 */
		boolean pendingChanges = false;
		Hashtable changeList = new Hashtable();
		
		/**
		 * Scheduling the same name twice keeps only the latest value.
		 */
		public void scheduleParameterChange(String name, Object value) {
			pendingChanges = true;
			changeList.put(name, value);
		}
		
		/**
		 * Walks the scheduled names, then empties the table and clears the pending flag, so the
		 * next iteration finds nothing pending until a new change is scheduled.
		 */
		public void updateParameters() {
			// at this instant, update all of the changed parameters
    Enumeration paramNameEnum = changeList.keys();
    while (paramNameEnum.hasMoreElements()) {
      String paramName = (String)paramNameEnum.nextElement();
      changeList.get(paramName);
    }
		changeList.clear();
		pendingChanges = false;
		}
	}

}
