/*
 * Gives a Java 3D viewer a Swing panel that fits a plane to one selected dataset and reports the
 * angles of fitted planes against reference directions. getInterface builds the panel from the
 * parameter list of getGUIObjectsNameTypes, and addGUIElements binds an editable matrix table and
 * two buttons to it. fitPlane gathers the selected dataset's vertices in world coordinates, fits a
 * plane and adds it back to the frame as a thin cylinder. updateStrikeandDip then measures any
 * cylinder in the selected dataset against north, east and nadir directions. Both actions look up
 * the dataset index stored by setXYZEDR, so it must be set before either button is used.
 */
package gui.sharp3d;

import app.RenderFrame;
import app.Renderer;

import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.Primitive;

import datastructures.Parameter;

import gui.FancyParamDialog;
import gui.FancyParamJPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import loaders.EDRXYZImageStream;

import math.Matrix;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

public class MarsRoverCrackUI {

private FancyParamDialog dialog = null;
private FancyParamJPanel panelGUI = null;

private RenderFrame canvasFrame;
private Renderer canvas3D;

private HashMap segLabels = new HashMap();

private JOptionPane myDialog;

/**
 * The table model reads and writes this array directly, so cell edits change it in place; the
 * column count comes from its first row.
 */
float[][] fitToMarsBodyFixedTransform =
{{1,0,0,0},
{0,1,0,0},
{0,0,1,0},
{0,0,0,0,1,}};

/**
 * Stays -1 until setXYZEDR runs, and both actions use it to find the reference transform group.
 */
int edrDatasetIndex = -1;
private EDRXYZImageStream xyzEDR = null;

  TableModel tableMatrixModel;


public MarsRoverCrackUI(RenderFrame canvasFrame, Renderer canvas3D)
{
  this.canvasFrame = canvasFrame;
  this.canvas3D = canvas3D;

  myDialog = new JOptionPane();
}



/**
 * Stores the reference dataset whose frame defines the north, east and nadir directions for both
 * actions.
 */
public void setXYZEDR (EDRXYZImageStream xyzEDR, int edrDatasetIndex)
{
  this.xyzEDR = xyzEDR;
  this.edrDatasetIndex = edrDatasetIndex;
}
public int getEDRDatasetIndex ()
{
  return edrDatasetIndex;
}

/**
 * The order here must match the order in which addGUIElements consumes the parameters: table, then
 * Fit Plane, then Compute Strike & Dip.
 */
public Vector getGUIObjectsNameTypes ()
{
  Vector paramv = new Vector();
  paramv.addElement(
    new Parameter("Selected Fit To MBF Transform: ", 13));

  paramv.addElement(new Parameter("Fit Plane", 0));
  paramv.addElement(new Parameter("Compute Strike & Dip", 0));
  return paramv;
}




public void addGUIElements (FancyParamJPanel panelGUI, Vector paramv)
{
  int paramidx = 0;
  tableMatrixModel = new AbstractTableModel()
  {
      public int getColumnCount()
      {
        return fitToMarsBodyFixedTransform[0].length;
      }

      public int getRowCount()
      {
        return fitToMarsBodyFixedTransform.length;
      }

      public Object getValueAt(int row, int col)
      {
        return new Float(fitToMarsBodyFixedTransform[row][col]);
      }

        public void setValueAt(Object val, int row, int col)
        {
          // Table editors hand in Strings. Any other type is reported and ignored, and a String
          // that is not a number makes the Float constructor throw NumberFormatException.
          if (!(val instanceof String))
          {
            System.out.println("Transform cannot accept value of type: "+val.getClass().toString());
            return;
          }
          fitToMarsBodyFixedTransform[row][col] = new Float((String)val).floatValue();
          // Notifying the cell keeps the displayed value in step with the array.
          fireTableCellUpdated(row, col);
        }

        public boolean isCellEditable(int row, int col)
        {
          return true;
        }
    };
  panelGUI.addTable(tableMatrixModel, (Parameter)paramv.elementAt(paramidx++));

  ActionListener button_callbackFitPlane = new ActionListener()
  {
    public void actionPerformed (ActionEvent e)
    {
      fitPlane();
    }
  };
  panelGUI.addButton("Fit Plane",
    button_callbackFitPlane, (Parameter)paramv.elementAt(paramidx++));

  String button_paramComputeStrikeDip = new String("Compute Strike & Dip");
  ActionListener button_callbackComputeStrikeDip = new ActionListener()
  {
    public void actionPerformed (ActionEvent e)
    {
      updateStrikeandDip(false);
    }
  };
  panelGUI.addButton(button_paramComputeStrikeDip,
    button_callbackComputeStrikeDip, (Parameter)paramv.elementAt(paramidx++));
}

/**
 * With quiet set, a wrong selection returns silently and no result dialog is shown, so the angles
 * are computed but not reported.
 */
public void updateStrikeandDip (boolean quiet)
{
  int[] selectedDatasetIndices = canvasFrame.getSelectedObjectIndices();
  if (selectedDatasetIndices.length != 1)
  {
    if (!quiet)
      JOptionPane.showMessageDialog(canvas3D,
        "You must select one fit plane to compute strike & dip.",
        "Error: Too Many Objects Selected",
        JOptionPane.ERROR_MESSAGE);
    return;
  }

  Transform3D localToVworld = new Transform3D(); //4x4
  Transform3D transformVal = new Transform3D();
  Vector3f northDir = new Vector3f(1,0,0);
  Vector3f eastDir = new Vector3f(0,1,0);
  Vector3f nadirDir = new Vector3f(0,0,1);

  TransformGroup wtgParent;
  BranchGroup branchParent;

  // The angles are only meaningful if the EDR dataset's full transform is applied, which is why
  // its parent's world transform is multiplied by the group's own transform.
  canvas3D.searchTree(edrDatasetIndex);

  wtgParent =
    canvas3D.searchTransformTree(edrDatasetIndex);

  // Bring the reference directions into world coordinates of the EDR dataset
  wtgParent.getLocalToVworld(localToVworld);
  wtgParent.getTransform(transformVal);
  localToVworld.mul(transformVal);
  // Transforming a Vector3f applies only rotation and scale, not translation, so these stay
  // directions.
  localToVworld.transform(northDir);
  localToVworld.transform(eastDir);
  localToVworld.transform(nadirDir);

  branchParent =
    canvas3D.searchTree(selectedDatasetIndices[0]);
  wtgParent =
    canvas3D.searchTransformTree(selectedDatasetIndices[0]);

  double strike, dip, dipEast;
  try{
  int i;
  Primitive curPrimitive = null;
  Vector primitiveVector =
    canvas3D.getAllClassNodes(branchParent, Primitive.class);
  // Every Cylinder under the selected dataset gets its own dialog, so a dataset holding several
  // cylinders shows several results.
  for (i=0; i<primitiveVector.size(); i++)
  {
    curPrimitive = (Primitive)primitiveVector.elementAt(i);
    if (curPrimitive instanceof Cylinder)
    {
      // A Java 3D Cylinder is built along its local y axis, so that axis is the plane normal for
      // cylinders made by fitPlane.
      Vector3f cylinderAxis = new Vector3f(0,1,0);
      curPrimitive.getLocalToVworld(localToVworld);
      localToVworld.transform(cylinderAxis);

        // Angles in degrees between the cylinder axis and the reference directions
        strike = (180.0f*cylinderAxis.angle(northDir))/Math.PI;
        dipEast = (180.0f*cylinderAxis.angle(eastDir))/Math.PI;
        dip = (180.0f*cylinderAxis.angle(nadirDir))/Math.PI;
        if (!quiet)
          JOptionPane.showMessageDialog(canvas3D, "Strike: " + strike + "\nDip: " + dip
            + "\nDip East: " + dipEast, "Strike & Dip", JOptionPane.INFORMATION_MESSAGE);
    }
  }
  }
  catch(Exception exc)
  {
    exc.printStackTrace();
    return;
  }

}

/**
 * Fits the least-squares plane of the selected dataset's points (in world
 * coordinates) and adds it as a new dataset "fit plane N": a thin Cylinder
 * at their centroid, as wide as they spread, whose axis is the plane's
 * normal (the direction of least spread) turned toward the EDR's nadir.
 */
public void fitPlane ()
{
  int[] selectedDatasetIndices = canvasFrame.getSelectedObjectIndices();
  if (selectedDatasetIndices.length != 1)
  {
    JOptionPane.showMessageDialog(canvas3D,
      "You must select one fit plane to compute strike & dip.",
      "Error: Too Many Objects Selected",
      JOptionPane.ERROR_MESSAGE);
    return;
  }

  Transform3D localToVworld = new Transform3D();
  Transform3D transformVal = new Transform3D();
  Vector points = new Vector();
  Point3d centroid = new Point3d();
  // Every Shape3D under the dataset contributes all of its vertices, whatever its geometry type.
  Vector shapes = canvas3D.getAllClassNodes(canvas3D.searchTree(selectedDatasetIndices[0]), Shape3D.class);
  for (int i=0; i<shapes.size(); i++)
  {
    Shape3D shape = (Shape3D)shapes.elementAt(i);
    GeometryArray geometry = (GeometryArray)shape.getGeometry();
    // The array is filled with fresh points first because the coordinates are copied into the
    // supplied objects.
    Point3f[] coordinates = new Point3f[geometry.getVertexCount()];
    for (int j=0; j<coordinates.length; j++)
      coordinates[j] = new Point3f();
    Java3DGeometryUtils.universalGetCoordinates(coordinates, geometry);
    shape.getLocalToVworld(localToVworld);
    for (int j=0; j<coordinates.length; j++)
    {
      Point3d point = new Point3d(coordinates[j]);
      localToVworld.transform(point);
      points.add(point);
      centroid.add(point);
    }
  }
  // The centroid is the plain mean of all vertices, each counted once per shape it appears in.
  centroid.scale(1.0/points.size());

  // scatter matrix of the points about their centroid; its singular vector of least value is the normal
  Matrix scatter = new Matrix(3,3);
  double radius = 0;
  for (int i=0; i<points.size(); i++)
  {
    Point3d point = (Point3d)points.elementAt(i);
    double[] d = {point.x - centroid.x, point.y - centroid.y, point.z - centroid.z};
    for (int r=0; r<3; r++)
      for (int c=0; c<3; c++)
        scatter.data[r][c] += d[r]*d[c];
    // The radius is the farthest vertex from the centroid, so the disc covers every point.
    radius = Math.max(radius, point.distance(centroid));
  }
  Matrix V = scatter.MAXsvd()[2];
  // The normal is read from the third column of the third matrix MAXsvd returns.
  Vector3d normal = new Vector3d(V.data[0][2], V.data[1][2], V.data[2][2]);

  // turn the normal toward the nadir of the EDR dataset in world coordinates
  Vector3d nadirDir = new Vector3d(0,0,1);
  TransformGroup wtgParent = canvas3D.searchTransformTree(edrDatasetIndex);
  wtgParent.getLocalToVworld(localToVworld);
  wtgParent.getTransform(transformVal);
  localToVworld.mul(transformVal);
  localToVworld.transform(nadirDir);
  // A negative dot product means the normal points away from nadir, so it is flipped; this makes
  // every fitted plane's axis point downward consistently.
  if (normal.dot(nadirDir) < 0)
    normal.negate();

  // the cylinder's axis (its local y) turned onto the normal, at the centroid, in the new dataset's coordinates
  Vector3d yAxis = new Vector3d(0,1,0);
  Vector3d turnAxis = new Vector3d();
  // The rotation axis is perpendicular to both y and the normal, and the rotation angle is the
  // angle between them, so this rotation carries local y onto the normal.
  turnAxis.cross(yAxis, normal);
  Transform3D placement = new Transform3D();
  placement.set(new AxisAngle4d(turnAxis, yAxis.angle(normal)));
  placement.setTranslation(new Vector3d(centroid));
  canvas3D.objTrans.getLocalToVworld(localToVworld);
  canvas3D.objTrans.getTransform(transformVal);
  localToVworld.mul(transformVal);
  // Inverting objTrans's full world transform and then applying the world-space placement
  // expresses that placement in objTrans's local frame. The order matters because placement is
  // applied to the cylinder first.
  localToVworld.invert();
  localToVworld.mul(placement);

  BranchGroup plane = new BranchGroup();
  TransformGroup tilt = new TransformGroup(localToVworld);
  // The height is radius/50, so a spread of 10 units gives a disc 0.2 thick.
  Cylinder cylinder = new Cylinder((float)radius, (float)radius/50);
  // Permissions are set on every node before the branch is handed to the frame.
  Java3DUtils.setStandardPermissions(plane);
  Java3DUtils.setStandardPermissions(tilt);
  Java3DUtils.setStandardPermissions(cylinder);
  tilt.addChild(cylinder);
  plane.addChild(tilt);
  // The frame's current object index numbers the new dataset, e.g. "fit plane 3".
  String name = "fit plane " + canvasFrame.objectIndex;
  canvasFrame.addDataSet("", name, name, plane);
}

/**
 * Creates a new panel on each call, replacing the stored panelGUI.
 */
public JComponent getInterface()
{
  panelGUI = new FancyParamJPanel(new Dimension(150, 760));
  panelGUI.enableKeyListeners();
  Vector paramv = getGUIObjectsNameTypes();

  addGUIElements(panelGUI, paramv);
  panelGUI.display();
  return panelGUI.getJComponent();
}

}
