package editing;

import graph.MRFMeshGraph;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupOnElapsedFrames;

import mrf.j3d.Java3DMarkovRandomField;

/**
 * Shows the deformation of surfaces by their Markov random fields: while it
 * is enabled, it wakes up every frame and writes the current site positions
 * of each field (whose minimizer threads move them) into the field's mesh
 * geometry.  mrf.gui.ImageMRFRenderer is its twin for images.
 */
public class DeformationBehavior extends Behavior
{
	ArrayList deformationGenerators = new ArrayList();

	WakeupOnElapsedFrames everyFrame = new WakeupOnElapsedFrames(0);

	public DeformationBehavior()
	{
		super();
	}

	public synchronized void addDeformationGenerator(Java3DMarkovRandomField mrf)
	{
		deformationGenerators.add(mrf);
	}

	public synchronized void removeDeformationGenerators()
	{
		deformationGenerators.clear();
	}

	public void initialize()
	{
		wakeupOn(everyFrame);
	}

	/**
	 * Updates the geometry of every field's mesh.
	 * @param criteria  not used
	 */
	public synchronized void processStimulus(Enumeration criteria)
	{
		for (int i = 0; i < deformationGenerators.size(); i++)
			{
				Java3DMarkovRandomField mrf = (Java3DMarkovRandomField)deformationGenerators.get(i);
				((MRFMeshGraph)mrf.getSiteGenerator()).updateGeometry();
			}
		wakeupOn(everyFrame);
	}
}
