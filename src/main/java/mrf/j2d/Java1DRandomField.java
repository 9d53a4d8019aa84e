package mrf.j2d;

import graph.MRFMeshGraphNode;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import mrf.Clique;
import mrf.CliqueGenerator;
import mrf.CliquePotential;
import mrf.DataGenerator;
import mrf.DataPotential;
import mrf.DefaultMarkovRandomField;
import mrf.Site;
import mrf.SiteGenerator;

/**
 * One-dimensional Markov Random Field model class.  The random variable values
 * are stored in the Site objects and maintained by the Site containing SiteGenerator
 * class.  Can be associated with more than one DataGenerator and more than one
 * CliqueGenerator; the clique potentials and data potentials of all of them
 * contribute to the gradient of each selected site.
 *
 * Self-minimization is carried out by the Java1DMRFMinimizer inner class, a
 * thread which repeats minimization iterations, reporting the energy after
 * each one, until it is paused.
 *
 * Continuous fields are relaxed with the accumulated site gradients; discrete
 * fields select for each site the label having the least clique energy.
 *
 * @see mrf.CliquePotential
 */
public class Java1DRandomField extends DefaultMarkovRandomField {

  public static final int MINIMIZATION_ERROR_AVERAGE = 1;
  public static final int MINIMIZATION_ERROR_MINIMAX = 2;
  public static final int MINIMIZATION_ERROR_MANHATTAN = 3;

  public static final String PARAM_DATA_ADAPTIVE_VARIANCE = "Data Adaptive Variance";
  public static final String PARAM_DATA_GLOBAL_VARIANCE = "Data Global Variance";
  public static final String PARAM_DATA_NUM_SITES = "Data Num Sites";

  public boolean iterationDone = true;
  public boolean mrfSynchronizedUpdate; // iterate asynch., SW versus RM
    // defines whether all sites get sampled or updated at same time

  // Instance data
  public static final float TOLERANCE = 0.00001f;
  float energySolverStepsize = 1.0f;

  String name = null;
  EnergyComputer mrfEnergy = null;  // minimization measure computation object
  Java1DMRFMinimizer mrfMinimizer = null; // inner class for minimization thread

  // Collects parameter changes until they are applied between iterations
  ParameterChangeScheduler parameterUpdater = null; 

  float spaceScale = 1.0f;
  boolean dataSelected = false;

  // timing
  public boolean optProfile = true;
  long startTime;
  long stopTime;

  // Communication
  public boolean sigSTOP;

  // Constructors

  public Java1DRandomField(SiteGenerator siteData) {
    super(siteData);
    mrfSynchronizedUpdate = false;
    // Fields start with asynchronous updates and the AVERAGE energy measure.
    mrfEnergy = new EnergyComputer(EnergyComputer.AVERAGE);
    parameterUpdater = new ParameterChangeScheduler();
  }

  public Java1DRandomField(SiteGenerator siteData, boolean isContinuous) {
    super(siteData, isContinuous);
    mrfSynchronizedUpdate = false;
    mrfEnergy = new EnergyComputer(EnergyComputer.AVERAGE);
    parameterUpdater = new ParameterChangeScheduler();
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public float getFreeEnergy() {
    // This returns the measure from the last completed pass. It is reset at the start of each
    // pass, so reading it during a pass gives a partial value.
    return mrfEnergy.getEnergy();
  }

  /** see ParameterChangeScheduler subclass */
  public void scheduleParameterChange(String name, Object value) {
    parameterUpdater.scheduleParameterChange(name, value);
  } 

  // Self-minimization methods

  /** apply pending changes just once.. should be called only between 
    * iterations, not once per site. */
  public synchronized void updateChangedParameters() {
    if (parameterUpdater.pendingChanges)
      parameterUpdater.updateParameters();
  }

  /** Set coefficient value for all cliques potentials matching the name
    * given, such as (Elasticity.toString() = "Elasticity").
    * @param potentialName - type string of the potential, as provided by toString().
    * @param value - a float coefficient to be applied to the potential.
    */
  public synchronized void setPotentialCoefficient(String potentialName, float value) {
    // The coefficient is applied by name to both clique and data generators. Generators without a
    // potential of that name are called anyway.
    for (int i = 0;i < cliqueGenerators.size();i++) {
      CliqueGenerator cliqueSource = (CliqueGenerator) cliqueGenerators.get(i);
      cliqueSource.setCliquePotentialCoefficient(potentialName, value);
    }
    for (int j = 0;j < dataGenerators.size();j++) {
      DataGenerator dataSource = (DataGenerator) dataGenerators.get(j);
      dataSource.setDataPotentialCoefficient(potentialName, value);
    }
    // Every method here is synchronized on this field and Java locks are reentrant, so
    // iterationDone is false here only when this call comes from inside an iteration on the
    // iterating thread.
    if (iterationDone == false) {
      System.out.println("SynchronizationProblem:");
      System.out.println(name + " set cliquePotential " + potentialName + " coeff = " + value + " iterationDone = " + iterationDone);
    }
  }


  public void setToMean(Collection selectedSites) {
    siteData.setToMean(selectedSites);
    resetDataDistributions();
  }

  /** Apply some random variable fluctuations to selected sites currently
    * in the data source. */
  public void perturbSites(Collection selectedSites) {
    siteData.perturbSites(selectedSites);
    resetDataDistributions();
  }

  /** Called after the sites were changed; currently performs no update
    * of the data generators. */
  public void resetDataDistributions() {
    for (int j = 0;j < dataGenerators.size();j++) {
      DataGenerator dataSource = (DataGenerator) dataGenerators.get(j);
    }
  }

  public void minimize() {

  }

  public void resetDataSelection() {
    for (int j = 0;j < dataGenerators.size();j++) {
      DataGenerator dataSource = (DataGenerator) dataGenerators.get(j);
    }
  }

  /** Starts a new minimizer thread for this field. */
  public synchronized void startThreadMinimizer() {
    // Clearing dataSelected makes the new thread recompute the data cliques before its first
    // iteration.
    dataSelected = false;
    updateChangedParameters();
    System.out.println("Here 1");
    mrfMinimizer = new Java1DMRFMinimizer(name);
    System.out.println("Here 2");
    mrfMinimizer.start();
    System.out.println("Here 3");
  }

  /**
   * mrfMinimizer is created only by startThreadMinimizer, which must have run first.
   */
  public void stopThreadMinimizer() {
    // Signal the minimizer thread to exit after its current iteration
    mrfMinimizer.pause();
  }

  /** Controlling method for a one-shot MRF iteration event.  Pending parameter
    * changes are applied first, then one relaxation pass is carried out.
    * Sites returned by the data sources must remain unchanged until the
    * iteration completes.
    * @return the energy measure of this iteration
    */
  public synchronized float minimizationIteration() {
    // Pending parameter changes are applied only here and at thread start, never per site.
    updateChangedParameters();

    if (mrfSynchronizedUpdate == true && iterationDone == false) {
      iterationDone = false;
      unsynchronizedMinimizationIteration();
      iterationDone = true;
    } else { // single-pass asynch update
      // iterationDone stays false only while the pass runs.
      iterationDone = false;
      unsynchronizedMinimizationIteration();
      iterationDone = true;
    }
    return mrfEnergy.getEnergy();
  }
    
  /** Outer class method, should never be called when MarkovRandomField
    * choses a synchronized update minimization method. */
  public void updateSiteVariables() {
    super.updateSiteVariables();
  }

  public synchronized void updateDataSelection() {
    if (optProfile) startTime = System.currentTimeMillis();

    for (int j = 0;j < dataGenerators.size();j++) {
      DataGenerator dataSource = (DataGenerator) dataGenerators.get(j);
      Iterator dataPotentialIter = dataSource.getDataPotentials().iterator();
      while (dataPotentialIter.hasNext()) {
        DataPotential dataPotential = (DataPotential) dataPotentialIter.next();
        dataPotential.computeDataCliques(getSelectedSites());
      }
    }
    if (optProfile) {
      stopTime = System.currentTimeMillis();
      long elapsedTime = stopTime - startTime;
      System.out.println(name + " updateDataSelection() elapsedTime = " + elapsedTime + "ms.");
    }
  }

  public synchronized void updateDataDistributions() {
    if (optProfile) startTime = System.currentTimeMillis();

    for (int j = 0;j < dataGenerators.size();j++) {
      DataGenerator dataSource = (DataGenerator) dataGenerators.get(j);
      Iterator dataPotentialIter = dataSource.getDataPotentials().iterator();
      while (dataPotentialIter.hasNext()) {
        DataPotential dataPotential = (DataPotential) dataPotentialIter.next();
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
   * All data potentials of all generators write into the same table, keyed by site key.
   */
  public synchronized void computeDataGradients(Collection selectedSites, Hashtable siteDataGradients) {
    for (int j = 0;j < dataGenerators.size();j++) {
      DataGenerator dataSource = (DataGenerator) dataGenerators.get(j);
      Iterator dataPotentialIter = dataSource.getDataPotentials().iterator();
      while (dataPotentialIter.hasNext()) {
        DataPotential dataPotential = (DataPotential) dataPotentialIter.next();
        dataPotential.computeGradient(selectedSites, siteDataGradients);
      }
    }
  }

  public synchronized void setScale(float scale) {
    // Only clique generators are rescaled; data generators keep their scale.
    for (int i = 0;i < cliqueGenerators.size();i++) {
      CliqueGenerator cliqueSource = (CliqueGenerator) cliqueGenerators.get(i);
      cliqueSource.setScale(scale);
    }
  }

  /** Does one relaxation iteration over the selected sites.  For continuous
    * fields the clique gradients and data gradients of each site are summed,
    * scaled by the solver step size and stored as the site gradient.  For
    * discrete fields each site is moved towards the label having the least
    * clique energy.  Unless mrfSynchronizedUpdate is set, the site variables
    * are updated at the end of the pass.
    */
  public synchronized void unsynchronizedMinimizationIteration() {
    boolean optVerbose = false;
    Hashtable gradientEnergies = new Hashtable();
    
    // Data distributions are refreshed before the data gradients are computed from them. The
    // energy measure is reset so that this pass's energy covers only this pass.
    updateDataDistributions();

    // Clear any accumulated error in the error sum and other bookkeeping data.
    mrfEnergy.initialize();

    // Compute data gradients using the current data source distributions
    // at the current selected site values.
    Hashtable siteDataGradients = new Hashtable();
    computeDataGradients(getSelectedSites(), siteDataGradients);

    // The timer starts after the nested calls because updateDataDistributions reuses the same
    // startTime and stopTime fields.
    if (optProfile) startTime = System.currentTimeMillis();

    // The two branches must stay in step: continuous fields accumulate summed gradients, while
    // discrete fields pick a label and store the difference from the current value.
    if (isContinuous() == true) { // SITE LOOP
      float gradient = 0.0f;
      Iterator siteIter = getSelectedSites().iterator();
      while (siteIter.hasNext()) {
        Site s = (Site)siteIter.next();
        gradient = 0.0f;

        // Loop over all active clique potential terms for this site.
        // Apply clique terms for each potential present.
        for (int i = 0;i < cliqueGenerators.size();i++) {
          CliqueGenerator cliqueSource = (CliqueGenerator) cliqueGenerators.get(i);
          Iterator cliqueIterator = cliqueSource.getCliqueIterator(s);
          while (cliqueIterator.hasNext()) {

            Clique curClique = (Clique)cliqueIterator.next();
            Object[] cliqueGradients = curClique.getPotentialGradients();
            for (int j = 0;j < cliqueGradients.length;j++) {
               gradient += ((Float)cliqueGradients[j]).floatValue();
               if (optVerbose) {
                 float cliqueGradient = ((Float)cliqueGradients[j]).floatValue();
                 // Entries are keyed by potential name, so several cliques with the same potential
                 // keep only the last gradient.
                 gradientEnergies.put(((CliquePotential)curClique.potentials.get(j)).toString(), new Float(cliqueGradient));
               }
            }
          }
        }

        // Apply any data gradient terms which arise from the use of the DataPotential
        // objects.  Note that Cliques apply directly to the case of pairs or triplets
        // (n-tuples) of sites, but the DataPotential objects would apply only during
        // a summation over all sites in the mrf using the data potential type in question.
        MRFMeshGraphNode mrfSite = null;
        // A missing entry means no data potential produced a term for this site key. Sites that do
        // have one must be MRFMeshGraphNode instances, or the cast throws ClassCastException.
        Float dataGradient = (Float) siteDataGradients.get(s.getKey());
        if (dataGradient != null) {
          gradient += dataGradient.floatValue(); 
          mrfSite = (MRFMeshGraphNode)s;
        }

        // The default step of 1.0 skips the multiply. reduceStepSize and increaseStepSize scale it
        // geometrically, for example 1.0 to 0.75 to 0.5625.
        if (energySolverStepsize != 1.0f) {
          gradient *= energySolverStepsize;
        }

        // Gradients for all sites are computed from the current values before any site is changed.
        // updateSiteVariables then applies them together at the end of the pass.
        s.setGradient(new Float(gradient)); // accumulate change for each site update

        // Increment sum of gradients for each site with the current change.
        mrfEnergy.addSiteEnergy(new Float(gradient));
        
        if (optVerbose && (gradient*gradient) > 0.0f) {
          Enumeration keyEnum = gradientEnergies.keys();
          while (keyEnum.hasMoreElements()) {
            String keyVal = (String)keyEnum.nextElement();
            System.out.println(keyVal + " energy = " + gradientEnergies.get(keyVal));
          }
        }
      }
           
      if (mrfSynchronizedUpdate == false) {
        // Note!! Each site must receive updated neighborhood values at _each_ iteration! 
        updateSiteVariables();
      }

    } else { // Discrete labeling case:
      int numLabels = getNumLabels();
      float[] labelset_energies = new float[numLabels];
      int labelNum;

      // select the label having the least clique potential for this site
      Iterator siteIter = getSelectedSites().iterator();
      while (siteIter.hasNext()) {
        Site s = (Site)siteIter.next();
        int minIndex = 0;
        for (labelNum = 0;labelNum < numLabels;labelNum++) {
          // The energy array is shared by all sites, so each label's entry is cleared before that
          // site's sums are added.
          labelset_energies[labelNum] = 0.0f;

          // Loop over all active clique potential terms for this site.
          // Apply clique terms for each potential present.
          for (int i = 0;i < cliqueGenerators.size();i++) {
            CliqueGenerator cliqueSource = (CliqueGenerator) cliqueGenerators.get(i);
            Iterator cliqueIterator = cliqueSource.getCliqueIterator(s);
            while (cliqueIterator.hasNext()) {
              Clique curClique = (Clique)cliqueIterator.next();
              Object[] cliqueValues = curClique.getPotentialValues(labelNum);
              for (int j = 0;j < cliqueValues.length;j++) {
                 labelset_energies[labelNum] += ((Float)cliqueValues[j]).floatValue();
              }
            }
          }

          // The strict comparison makes ties keep the lowest label index. Label 0 is the starting
          // minimum, so any label needs strictly lower energy to replace it.
          if (labelset_energies[labelNum] < labelset_energies[minIndex]) {
            minIndex = labelNum;
          }
        }
        // Set the site gradient value
        Float siteVal = (Float) s.getVariables();
        float siteValue = siteVal.floatValue();
        // Labels are spread evenly over 0..255, so numLabels must be at least 2. For example, with
        // 4 labels, index 2 gives 2*255/3 = 170.0. The gradient is this value minus the current
        // site value, which must be a Float.
        float newValue = (minIndex*255.0f)/(numLabels-1);
        s.setGradient(new Float(newValue - siteValue));
        mrfEnergy.addSiteEnergy(new Float(newValue - siteValue));
      }

      if (mrfSynchronizedUpdate == false) {
        // Note!! Each site must receive updated neighborhood values at _each_ iteration! 
        updateSiteVariables();
      }

    }

    if (optProfile) {
      stopTime = System.currentTimeMillis();
      long elapsedTime = stopTime - startTime;
      System.out.println(name + " unsynchronizedMinimizationIteration() elapsedTime = " + elapsedTime + "ms.");
    }
 }
 


  /** Inner class thread which carries out relaxation on the contained
    * MarkovRandomField outer class data.
    */
  public class Java1DMRFMinimizer extends Thread {

    Java1DMRFMinimizer(String name) {
      super(name);
      // Minimum priority lets other threads take precedence over this busy loop.
      setPriority(Thread.MIN_PRIORITY); // yield as quickly as possible to a higher priority thread.
    }

    public void pause() {
      sigSTOP = true;
    }

    public boolean nothingSelected() {
      return getSelectedSites().size() == 0;
    }

    // main run method
    public void run() {
      sigSTOP = false;

      float prevEnergy = 0.0f;
      float curEnergy = 0.0f;
      float deltaEnergy = 0.0f;

      if (dataSelected != true) {
        updateDataSelection();
      }

      while (true) {
        // While nothing is selected, the thread sleeps a random 0 to 999 ms. If pause was
        // requested, it still runs one iteration before exiting.
        if (nothingSelected() && sigSTOP == false) {
          try {
            sleep((int)(Math.random()*1000)); // sleep up to one second while nothing is selected
            continue;
          } catch (InterruptedException e) {
            continue;
          }
        }

        curEnergy = minimizationIteration();
        deltaEnergy = curEnergy - prevEnergy;
        prevEnergy = curEnergy;
        System.out.print("energy = " + curEnergy);
        System.out.println(" deltaEnergy = " + deltaEnergy);

        // The stop flag is checked only after a complete iteration, so pause() never interrupts a
        // pass.
        if (sigSTOP == true) {
          System.out.println("Java1DMarkovRandomField minimizer thread " + Java1DRandomField.this.name + " exiting.");
          return;
        }
      }
    }

    /** Changes the relaxation step size of the outer field.
      */
    public void reduceStepSize() {
      // slow this iteration down
      energySolverStepsize *= 0.75;
    }

    public void increaseStepSize() {
      // speed up the iteration
      energySolverStepsize *= 1.25;
    }

  }

  /** Collects requested parameter changes so that they are handled
     only between minimization iterations.
  */
  class ParameterChangeScheduler {

    boolean pendingChanges = false;
    Hashtable changeList = new Hashtable();

    public void scheduleParameterChange(String name, Object value) {
      pendingChanges = true;
      // A later value for the same name replaces the earlier one, so only the last scheduled value
      // per parameter is kept.
      changeList.put(name, value);
    }

    /** Consumes the pending parameter changes and clears the list.
      */
    public void updateParameters() {
      Enumeration paramNameEnum = changeList.keys();
      while (paramNameEnum.hasMoreElements()) {
        String paramName = (String)paramNameEnum.nextElement();
        Object paramValue = changeList.get(paramName);
      }
      // The list is emptied and the flag cleared, so each scheduled change is consumed once.
      changeList.clear();
      pendingChanges = false; // one-shot
    }
  }

  /** 1-Dimensional Computation of an arbitrary energy functional.
    * Instances of this inner class act as a wrapper around the actual data types
    * which must be collected regarding the energy of the mrf and then applied
    * as is appropriate in order to reach a minimum.
    */
  class EnergyComputer {

    public static final int AVERAGE = Java1DRandomField.MINIMIZATION_ERROR_AVERAGE;
    public static final int MINIMAX = Java1DRandomField.MINIMIZATION_ERROR_MINIMAX;
    public static final int MANHATTAN = Java1DRandomField.MINIMIZATION_ERROR_MANHATTAN;

    // instance data
    int numSites = 0;
    float sumOfGradients = 0.0f;
    int energyType = 0;

    EnergyComputer() {
      // Without an argument, the measure is MINIMAX.
      energyType = MINIMAX;
    }

    EnergyComputer(int energyType) {
      this.energyType = energyType;
    }

    /** reset free energy  measure.
      */
    public void initialize() {
      sumOfGradients = 0.0f;
      numSites = 0;
    }
  
    public void addSiteEnergy(Float siteGradient) {
      float gradLength = siteGradient.floatValue();
      // Zero gradients are ignored by every measure, so AVERAGE divides only by the count of
      // nonzero sites. For example, gradients 2, -4 and 0 give a sum of 6 over 2 sites, which is
      // an energy of 3.
      if (gradLength != 0.0f) {
        switch (energyType) {
          case AVERAGE:
            numSites++;
            sumOfGradients += Math.abs(siteGradient.floatValue());
            break;
          case MINIMAX:
            // This keeps the largest signed gradient, starting from 0. Negative gradients never
            // raise it, so a pass with only negative gradients reports 0.
            if (gradLength > sumOfGradients)
              sumOfGradients = siteGradient.floatValue(); // walking minimax method
            break;
          case MANHATTAN:
            // MANHATTAN keeps the largest absolute gradient. For example, -5 and 3 give 5.
            if (Math.abs(siteGradient.floatValue()) > sumOfGradients)
              sumOfGradients = Math.abs(siteGradient.floatValue()); // walking minimax method
            break;
          default:
            // An unknown energy type adds nothing. getEnergy then reports NaN.
            System.out.println("ERROR::MRF minimization error measure not specified!");
        }
      }
    }
  
    /** report free energy  measure. */
    public float getEnergy() {
      float energy = 0.0f;
      switch (energyType) {
        case AVERAGE:
          // With no nonzero gradients, AVERAGE reports 0 instead of dividing by zero.
          energy = (numSites > 0) ? sumOfGradients / (float)numSites : 0.0f;
          break;
        case MINIMAX:
          energy = sumOfGradients;
          break;
        case MANHATTAN:
          energy = sumOfGradients;
          break;
        default:
          System.out.println("ERROR::MRF minimization error measure not specified!");
          energy = Float.NaN;
      }
      return energy;
    }
  }
}
