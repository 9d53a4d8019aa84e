package mrf.j3d;

import datastructures.j3d.surface.DynamicShape3D;

import java.util.ArrayList;

import javax.media.j3d.Transform3D;

/**
 * Data sketched with an input device: the points collect in a shape of their
 * own, in model coordinates.  The data listeners (e.g. clique generators that
 * index the data) are kept for the device to tell of new points.
 */
public class InputDeviceDataGenerator extends Shape3DDataGenerator
{
	ArrayList dataListeners = new ArrayList();

	public InputDeviceDataGenerator(DynamicShape3D sketchShape)
	{
		super(-1, sketchShape, new Transform3D(), new Transform3D());
	}

	public void addDataListener(Object listener)
	{
		dataListeners.add(listener);
	}
}
