package mrf.j3d;

import datastructures.j3d.surface.DynamicShape3D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3f;

import mrf.DataGenerator;
import mrf.DataPotential;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * Data for a Markov random field on a model: the vertices of a shape (of
 * another dataset), brought into the coordinates of the model.
 */
public class Shape3DDataGenerator implements DataGenerator
{
	int datasetIndex;
	DynamicShape3D shape;
	/** takes shape coordinates to model coordinates */
	Transform3D shapeToModel = new Transform3D();
	ArrayList dataPotentials = new ArrayList();
	BranchGroup shapeBranchGroup = null;

	/**
	 * @param datasetIndex the dataset the shape comes from
	 * @param shapeToWorld the local-to-world transform of the shape
	 * @param modelToWorld the local-to-world transform of the model
	 */
	public Shape3DDataGenerator(int datasetIndex, DynamicShape3D shape, Transform3D shapeToWorld, Transform3D modelToWorld)
	{
		this.datasetIndex = datasetIndex;
		this.shape = shape;
		shapeToModel.invert(modelToWorld);
		shapeToModel.mul(shapeToWorld);
	}

	/**
	 * Returns the data points, in model coordinates.
	 */
	public Point3f[] getDataPoints()
	{
		GeometryArray geometry = (GeometryArray)shape.getGeometry();
		Point3f[] points = new Point3f[geometry.getVertexCount()];
		for (int i = 0; i < points.length; i++)
			points[i] = new Point3f();
		Java3DGeometryUtils.universalGetCoordinates(points, geometry);
		for (int i = 0; i < points.length; i++)
			shapeToModel.transform(points[i]);
		return points;
	}

	public void addDataPotential(DataPotential potential)
	{
		dataPotentials.add(potential);
	}

	public Collection getDataPotentials()
	{
		return dataPotentials;
	}

	/**
	 * Sets the coefficient of the PointDataPotential named "PointDataPotential:" + its name.
	 */
	public void setDataPotentialCoefficient(String potentialName, float coeffValue)
	{
		Iterator potentialIter = dataPotentials.iterator();
		while (potentialIter.hasNext())
			{
				Object potential = potentialIter.next();
				if (potential instanceof PointDataPotential
					&& ((PointDataPotential)potential).getName().equals(potentialName))
					((PointDataPotential)potential).setCoefficient(coeffValue);
			}
	}

	/**
	 * Returns a branch group that shows the data points (4 pixels wide) where they lie on the model.
	 */
	public BranchGroup getShapeBranchGroup()
	{
		if (shapeBranchGroup == null)
			{
				Appearance appearance = new Appearance();
				appearance.setPointAttributes(new PointAttributes(4.0f, false));
				shape.setAppearance(appearance);
				TransformGroup shapeTG = new TransformGroup(shapeToModel);
				Java3DUtils.setStandardPermissions(shapeTG);
				shapeTG.addChild(shape);
				shapeBranchGroup = new BranchGroup();
				Java3DUtils.setStandardPermissions(shapeBranchGroup);
				shapeBranchGroup.addChild(shapeTG);
			}
		return shapeBranchGroup;
	}
}
