/*
 * Builds the Swing controls and Java3D scene helpers used to edit the meshes under one dataset of
 * the renderer. The constructor collects the dataset's shapes, gives each geometry a mesh
 * connectivity graph, and keeps two parallel lists with the same indexing: graphs (later possibly
 * random fields) and per-graph vertex selection sets. Every control callback walks those lists at
 * event time. The controls run mesh operations, change selections, grow layered tetrahedra from
 * selected triangles into new shapes, move an attractor sphere along particle points, and swap
 * each graph for a Markov random field whose parameters and minimizer threads the remaining
 * controls drive. getInterface or openEditingWindow must run after construction, because they
 * create the panel that addToTriangleGroupList later reads.
 */
package mrf.gui;

import app.RenderFrame;
import app.Renderer;

import assemble.AlignmentTool;

import com.sun.j3d.utils.geometry.Sphere;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;
import datastructures.Parameter;
import datastructures.SceneFile;
import datastructures.SharpSurfaceProcessor;
import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.DynamicIndexedPointArray;
import datastructures.j3d.surface.DynamicIndexedTriangleArray;
import datastructures.j3d.surface.DynamicShape3D;

import editing.DeformationBehavior;

import graph.DefaultMeshGraph;
import graph.GraphFace;
import graph.GraphNode;
import graph.MRFMeshGraph;
import graph.MeshGraph;

import gui.FancyParamDialog;
import gui.FancyParamJPanel;
import gui.floatJScrollBar;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import mrf.CliqueGenerator;
import mrf.CliquePotential;
import mrf.DataPotential;
import mrf.j3d.DisplacementPotential;
import mrf.j3d.GeometryArrayDatum;
import mrf.j3d.InputDeviceDataGenerator;
import mrf.j3d.IsotropicCurvaturePotential;
import mrf.j3d.Java3DMarkovRandomField;
import mrf.j3d.Java3DOctreeMarkovRandomField;
import mrf.j3d.Point3fDataCliqueGenerator;
import mrf.j3d.Point3fDataOctreeCliqueGenerator;
import mrf.j3d.Point3fDataPotential;
import mrf.j3d.PointDataPotential;
import mrf.j3d.Shape3DDataGenerator;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * User interface for mesh editing.
 */
public class MRF2DUserInterface 
{
  /**
   * Interaction mode codes; currentInteractionMode starts at MODE_SKETCH_DATA and no method here
   * changes it.
   */
  private static final int MODE_SKETCH_DATA = 0;  
  private static final int MODE_ADD_ATTRACTOR = 1;
  private static final int MODE_SELECTION = 2;
  /**
   * Set only by openEditingWindow; getInterface leaves it null and builds a plain panel instead.
   */
  private FancyParamDialog dialog = null;
  /**
   * Holds whichever panel getInterface or openEditingWindow created. addToTriangleGroupList reads
   * its first list, so one of those methods must run before any triangle shape is added through
   * addGeometry.
   */
  private FancyParamJPanel panelGUI = null;
  private RenderFrame canvasFrame;
  private Renderer canvas3D;  
  private BranchGroup editorGroup;

  /**
   * The transform group found for the edited dataset. modelBG is reattached under it after each
   * child change, and the attractor branch is added to it once.
   */
  private TransformGroup modelTG;
  private BranchGroup modelBG;
  /**
   * Filled once in the constructor with a copy of modelTG's transform, so later changes to the
   * group's transform are not reflected here.
   */
  private Transform3D modelTransform;
  private Transform3D modelTransformInv;

  private int currentInteractionMode = MODE_SKETCH_DATA;

  // each geometry has an associated mesh connectivity graph
  private ArrayList dynamicGeometries = new ArrayList();
  /**
   * Parallel to dynamicGeometries: entry i is the set of Integer vertex indices selected in graph
   * i. addMeshGraph appends to both lists together, and the render-off branch removes the last
   * entry of each together, which keeps the indices aligned.
   */
  private ArrayList selectedIndices = new ArrayList();
  private float minEdgeLength = 0.5f;
  /**
   * Derived from minEdgeLength: 2.3 × 0.5 gives 1.15.
   */
  private float maxEdgeLength = 2.3f*minEdgeLength; 
  /**
   * Multiplier on apex height in growTetrahedra. It is set by the third scrollbar, which ranges
   * from 0 to 3 and starts at 1.
   */
  private float layerDistance = 1.0f;
  /**
   * Set by a scrollbar ranging from -10 to 10. Its sign picks which attractor scaling formula
   * growTetrahedra uses, and 0 leaves apex offsets unscaled.
   */
  private float attractorStrength = 0.0f;
  /**
   * Set by a scrollbar ranging from 0 to 10. Only positive values bend apex directions toward the
   * attractor in growTetrahedra.
   */
  private float attractorDeflectionStrength = 0.0f;
  /**
   * Radius of the attractor sphere in the edited model's frame; moveAttractorToParticle resets the
   * transform scale to 1 so this size is kept.
   */
  private double sphereRadius = 0.05;
  private BranchGroup attractorBG;
  private TransformGroup attractorTG;
  private Transform3D attractorTransform;
  private Sphere attractorSphere;
  /**
   * Attractor position in the edited object's local frame. moveAttractorToParticle recomputes it
   * and growTetrahedra reads it.
   */
  private Point3f attractorPt;  
  /**
   * Becomes true when the attractor branch is first attached. It gates every attractor term in
   * growTetrahedra and stops the branch from being added twice.
   */
  private boolean attractorPresent;
  /**
   * Index of the particle dataset. Integer.MIN_VALUE means none has been chosen, and
   * moveAttractorToParticle checks for that value.
   */
  private int particleObjectIndex;
  private int editingObjectIndex;
  /**
   * Position in particles of the current attractor step. It is set to -1 so that the first
   * nextTimeStep lands on particle 0.
   */
  private int timeStepIndex;
  /**
   * Vertex positions of every shape in the particle dataset, shape by shape, in each shape's local
   * frame; null until getParticleData runs.
   */
  private Point3f[] particles = null;
  private JOptionPane myDialog;
  
  /**
   * Prefix of the selection list labels, as in "Group 3". The list callback strips it and parses
   * the rest as a graph index, so labels must keep exactly this form.
   */
  private static final String GROUPSTRING = new String("Group ");

  /**
   * Set when any minimizer thread starts. MRF deactivation checks it before sending stop requests.
   */
  boolean mrfMinimizersRunning = false;

  /**
   * Behavior registered with the renderer. MRFs become its deformation generators while the deform
   * checkbox is on, and several callbacks disable it around graph changes.
   */
  DeformationBehavior deformThread = null;

  /**
   * Starts null. When it is non-null at MRF activation, it is attached to every new field as a
   * data generator, together with a matching data potential.
   */
  InputDeviceDataGenerator sketchPad = null;

  /**
   * Selects the octree random field and octree data clique generators instead of the plain ones,
   * both at activation and when a data source is added.
   */
  boolean useMRFOctree = false;

  /**
   * Selects the data model. When true, data goes through a Point3fDataCliqueGenerator with a
   * Point3fDataPotential; when false, a PointDataPotential is registered on the data generator
   * itself.
   */
  boolean usePointPotentials = false;

  // Java3D mesh editing code
  public MRF2DUserInterface(RenderFrame canvasFrame_arg, Renderer canvas3D_arg, int setnum_arg) 
  {
    SharpSurfaceProcessor[] geominfo = null;

    // canvasFrame is a handle to the main window
    canvasFrame = canvasFrame_arg;
    // canvas3D is a handle to the canvas in the main window
    canvas3D = canvas3D_arg;

    // setnum_arg is the dataset index used both to find the model's transform group and branch
    // group and, later, to read its world transform for the attractor.
    editingObjectIndex = setnum_arg;
    particleObjectIndex = Integer.MIN_VALUE;

    myDialog = new JOptionPane();

    // create a branch group containing the editing controls
    editorGroup = new BranchGroup();
    Java3DUtils.setStandardPermissions(editorGroup);

    // create the deformation behavior, disabled until needed
    deformThread = new DeformationBehavior();  
    // The behavior is registered now but disabled, so it does nothing until the deform checkbox
    // attaches MRFs and enables it.
    canvas3D.addBehavior(deformThread);
    canvas3D.disableBehavior(deformThread);

    // look up the branch group of the model
	TransformGroup spinTg = canvas3D.searchTransformTree(setnum_arg);
    // Every later scene change in this class goes through this group, so the constructor needs the
    // dataset to be present in the tree.
    modelTG = spinTg;

    modelTransform = new Transform3D();
    modelTransformInv = new Transform3D();
    // getTransform copies the group's current transform into modelTransform.
    modelTG.getTransform(modelTransform);
    modelBG = canvas3D.searchTree(setnum_arg);
    // Each returned shape is cast to DynamicShape3D below, so every shape under the dataset must
    // be of that type.
    Vector shapeVector = Renderer.saveGroup(modelBG);
    ArrayList dataLayers = new ArrayList();

    // Several shapes each get their own graph and selection set, with no connectivity between
    // them.
    if (shapeVector.size()>1)
	{
	  // for optional MRF optimization, need to have correct
	  // site and data dependencies. There should be a data generator object for each
	  // disconnected surface component.
	  System.out.println("Mesh has discrete parts. Each part is considered unconnected for computation.");
	}

    geominfo = new SharpSurfaceProcessor[shapeVector.size()];
    for (int i=0; i<shapeVector.size(); i++)
	{
	  // Shapes are registered in the order saveGroup returns them, and "Prepare for Save" later
	  // relies on that same order to pair shapes with graphs.
	  DynamicShape3D object_I = (DynamicShape3D) shapeVector.elementAt(i);
	  GeometryArray geometry = (GeometryArray)object_I.getGeometry();
	  // Plain point arrays are converted so that addMeshGraph receives an IndexedGeometryArray;
	  // any other geometry must already be indexed to pass the cast below.
	  if (geometry instanceof PointArray)
		{
		  // if its a point geometry, convert it to indexedpointarray
		  geometry = Java3DGeometryUtils.
			generateIndexedGeometryArray(geometry);
		}
	  // Passing true replaces each loaded shape's appearance with ModelAppearance.
	  addMeshGraph((IndexedGeometryArray)geometry, object_I, true);
	}

    BoundingSphere probe_boundsB = new BoundingSphere
      (new Point3d(0.0,0.0,0.0), 100.0);

    canvas3D.getVirtualUniverse().getView();

    System.out.println("There were "+ shapeVector.size() +" shapes contained in this object.");

    // add branch group containing the attractor
    attractorBG = new BranchGroup();
    Java3DUtils.setStandardPermissions(attractorBG);
    attractorTG = new TransformGroup();
    Java3DUtils.setStandardPermissions(attractorTG);
    attractorBG.addChild(attractorTG);
    attractorTransform = new Transform3D();
    attractorSphere=new Sphere((float)sphereRadius);
    attractorPt = new Point3f(0.f,0.f,0.f);
    // The attractor branch is fully built here but is attached to modelTG only on the first
    // moveAttractorToParticle call, which flips this flag.
    attractorPresent = false;
	attractorTG.addChild(attractorSphere);

  } // end constructor
  
  /**
   * Registers one shape. It builds the shape's connectivity graph, makes the shape a listener of
   * the graph's dynamic geometry so coordinate changes reach it, appends the graph, resets the
   * vertex colours, and appends an empty selection set at the same index.
   */
  public void addMeshGraph(IndexedGeometryArray igeom, DynamicShape3D shapeNode, boolean setAppearance)
  {
    // create connectivity graph for the geometry
    MeshGraph dynamicGraph = new DefaultMeshGraph(igeom);

	// geometry is returned by reference, so any updates to
	// surface coordinates or appearance can be propagated to all dependent clients,
	// e.g. texture coordinate generators or geometry updaters.
    DynamicIndexedGeometryArray dynGeometry = dynamicGraph.getGeometry();
    IndexedGeometryArray geomRef = dynGeometry.getGeometry();

	// add the shape node as a listener to the geometry. The geometry will get
	// recomputed whenever any of its vertex coordinates change.
    dynGeometry.addListener(shapeNode);

    // The graph must be appended before the colour reset below, because that reset looks the
    // geometry up at index size()-1.
    dynamicGeometries.add(dynamicGraph);
    
	// argument forces a new appearance for this mesh.
    if (setAppearance)
	  shapeNode.setAppearance(MRF2DUserInterface.ModelAppearance());
    
    // update the mesh's color.
    resetMeshColor(getGeometry(dynamicGeometries.size()-1));

	// The set is synchronized because, when MRFs are active, this same set object becomes a
	// field's site selection.
	Set selection = Collections.synchronizedSet(new HashSet());
    selectedIndices.add(selection);
  }

  /**
   * Builds the default mesh look. The material takes fixed ambient and specular colours and uses
   * shapeColor as its diffuse colour, with lighting enabled. Polygons are filled and drawn from
   * both sides, and back-face normals are flipped. Because Ns is -1 and transparent is false,
   * shininess and transparency stay at their defaults.
   */
  public static Appearance ModelAppearance() {
    Appearance appearance = new Appearance();

    Material material = new Material();
    material.setCapability(Material.ALLOW_COMPONENT_READ);
    material.setCapability(Material.ALLOW_COMPONENT_WRITE);

    //set up a default panel colour
    Color3f Ka = new Color3f(0.2f, 0.5f, 0.8f);
    Color3f Kd = shapeColor;
    Color3f Ks = new Color3f(0.6f, 0.6f, 0.6f);
    float Ns = -1;
    float illum = 2.0f;
    boolean transparent = false;
 
    if (Ka != null)
      material.setAmbientColor(Ka);
    
    if (Kd != null)
      material.setDiffuseColor(Kd);
    
    // With illum fixed at 2, this branch sets the specular colour; illum 1 would instead force
    // black highlights.
    if ((Ks != null) && (illum != 1))
      material.setSpecularColor(Ks);
    // "illum == 1" means the highlights are not visible
    else if (illum == 1)
      material.setSpecularColor(0.0f, 0.0f, 0.0f);
    
    // illum 2 falls in the first case, so lighting is enabled.
    if (illum>=1)
      material.setLightingEnable(true);
    else if (illum==0)      
      material.setLightingEnable(false);
    // if illum can't be determined, don't change the lighting

    if (Ns != -1)
      material.setShininess(Ns);

    if (transparent)
      {
        appearance.setTransparencyAttributes(
         new TransparencyAttributes(TransparencyAttributes.NICEST, 
                                        (float) 0.3));
      }
    
    appearance.setMaterial(material);
	// No culling and a true back-face normal flip let open meshes light correctly from either
	// side.
	PolygonAttributes polyattr =
	  new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
							PolygonAttributes.CULL_NONE,
							0.0f,
							true);
	appearance.setPolygonAttributes(polyattr);

    Java3DUtils.setStandardPermissions(appearance);

    return appearance;
   }
   

  /**
   * Wraps an indexed geometry in the dynamic type that matches its primitive. A geometry that is
   * neither indexed points nor indexed triangles yields null.
   */
  public DynamicIndexedGeometryArray createDynamicGeometry
    (IndexedGeometryArray nextGeometry)
  {
    // create a dynamic draw geometry object for the shape
    DynamicIndexedGeometryArray created = null;
    if (nextGeometry instanceof IndexedPointArray)
      created = new DynamicIndexedPointArray
        ((IndexedPointArray)nextGeometry);
    else if (nextGeometry instanceof IndexedTriangleArray)
      created = new DynamicIndexedTriangleArray
        ((IndexedTriangleArray)nextGeometry);
    return created;
  }

  /**
   * Returns the live selection set, not a copy; the callbacks clear it and add to it directly.
   */
  public Collection getSelectedIndices(int index){
    return (Collection) selectedIndices.get(index);
  }
  public DynamicIndexedGeometryArray getGeometry(int index){
    return getMeshGraph(index).getGeometry();
  }

  /**
   * Entries of dynamicGeometries are either plain mesh graphs or MRFs; for an MRF, the graph is
   * its site generator. Any other entry type yields null.
   */
  public MeshGraph getMeshGraph(int index)
  {
    Object dynamicGeometry = dynamicGeometries.get(index);
    MeshGraph dynamicGraph = null;
    if (dynamicGeometry instanceof Java3DMarkovRandomField)
		dynamicGraph = (MeshGraph)(((Java3DMarkovRandomField)dynamicGeometry).getSiteGenerator());
    if (dynamicGeometry instanceof MeshGraph)
      dynamicGraph = (MeshGraph)dynamicGeometry;

    return dynamicGraph;
  }

  /**
   * Returns null for plain graphs, which is how every MRF control skips graphs that have not been
   * converted.
   */
  public Java3DMarkovRandomField getJava3DMarkovRandomField(int index)
  {
    Object dynamicGeometry = dynamicGeometries.get(index);
    if (dynamicGeometry instanceof Java3DMarkovRandomField)
      return (Java3DMarkovRandomField) dynamicGeometry;
    else
      return null;
  }

  /**
   * Base grey, used as the diffuse colour in ModelAppearance, for every vertex in resetMeshColor,
   * and as the unselected colour in selection updates.
   */
  private static Color3f shapeColor = new Color3f(0.45f,0.5f,0.5f);
  /**
   * Writes shapeColor into every RGB triple of the updater's colour buffer, then hands the updater
   * to updateData so Java3D applies the change to the by-reference geometry.
   */
  public void resetMeshColor(DynamicIndexedGeometryArray passedGeom)
  {
    IndexedGeometryArray byRefGeometry = null;
	DynamicIndexedGeometryArrayUpdater geometryUpdater = null;
	byRefGeometry = passedGeom.getGeometry();
	geometryUpdater = passedGeom.getGeometryUpdater();

    float[] updateColors = geometryUpdater.updateColors;
    geometryUpdater.updateFlags = 4;
    // The loop steps three floats at a time, one RGB triple per vertex.
    for (int j=0; j<updateColors.length; j+=3)
      {
        updateColors[j] = shapeColor.x;
        updateColors[j+1] = shapeColor.y;
        updateColors[j+2] = shapeColor.z;
      }
    byRefGeometry.updateData(geometryUpdater);
  }

  /**
   * Tags parentNode with a SceneFile record that carries the frame's current object index, a
   * placeholder directory and the given name, then adds a dataset menu entry with that name.
   */
  public void addGroupToDatasetList(
  BranchGroup parentNode,
  String name)
  {
    String file = name;
    String dir  = "(no directory or file)";
    SceneFile newfile = new SceneFile(canvasFrame.objectIndex, dir,file);
    parentNode.setUserData((Object)newfile);
    JMenu data = new JMenu(file);
    canvasFrame.datasetlist.add(data);
    canvasFrame.addnewDataset(data,file);
  } 

  /**
   * Builds the ordered control descriptors. addGUIElements consumes them strictly by position, one
   * per widget or tabbed-pane call, so any entry inserted, removed or moved here needs the same
   * change there.
   */
  public Vector getGUIObjectsNameTypes()
  {
    Vector paramv = new Vector();
    paramv.addElement(new Parameter("Refine Mesh", 0));
    paramv.addElement(new Parameter("Compress Mesh", 0));
    paramv.addElement(new Parameter("Estimate Normals", 0));
    paramv.addElement(new Parameter("Estimate Curvatures", 0));
    paramv.addElement(new Parameter("Remove Selected Vertices", 0));
    paramv.addElement(new Parameter("Compute Average Edge Length", 0));
    paramv.addElement(new Parameter("Prepare for Save", 0));
    paramv.addElement(new Parameter("Print Graph Info", 0));
    paramv.addElement(new Parameter("Remesh / HCI Mode", 10));
    paramv.addElement(new Parameter("Select Group", 6));
    paramv.addElement(new Parameter("Select All", 0));
    paramv.addElement(new Parameter("De-Select All", 0));
    paramv.addElement(new Parameter("Invert Selection", 0));
    paramv.addElement(new Parameter("Select Neighbors", 0));
    paramv.addElement(new Parameter("Surface Selection", 10));
    paramv.addElement(new Parameter("Attractor Pull Strength : ", 8));
    paramv.addElement(new Parameter("Attractor Deflective Strength : ", 8));
    paramv.addElement(new Parameter("Next Layer Distance : ", 8));
    paramv.addElement(new Parameter("Grow Tetrahedra", 0));
    paramv.addElement(new Parameter("Test Render Deformation", 1));
    paramv.addElement(new Parameter("Previous TimeStep", 0));
    paramv.addElement(new Parameter("Next TimeStep", 0));
    paramv.addElement(new Parameter("Use Selected Object as Particle Data", 0));
    paramv.addElement(new Parameter("Growth Control", 10));

	// From here on the descriptors belong to the MRF controls, ending with "Deformation Control",
	// which the final tabbed-pane call consumes.
	paramv.addElement(new Parameter("Activate MRF : ", 1));
    paramv.addElement(new Parameter("Deform MRF : ", 1));
    paramv.addElement(new Parameter("Make deformation plastic : ", 0));
    paramv.addElement(new Parameter("Distort Shape : ", 0));
    paramv.addElement(new Parameter("Reset to Frozen Shape : ", 0));
    paramv.addElement(new Parameter("Add MRF Data Source : ", 0));

	paramv.addElement(new Parameter("Deformation Scale :", 9));
	paramv.addElement(new Parameter("Data Strength :", 9));
	paramv.addElement(new Parameter("Surface Tension :", 9));
    paramv.addElement(new Parameter("Isotropic Curvature : ", 8));
    paramv.addElement(new Parameter("Adaptive Data Variance : ", 1));
    paramv.addElement(new Parameter("Data Distance Sensitivity : ", 8));
    paramv.addElement(new Parameter("Deformation Control", 10));
	return paramv;
  }

  /**
   * Adds every widget to the panel in a fixed order, and each one takes the next descriptor
   * through paramidx. The callbacks read dynamicGeometries when an event fires, not when the panel
   * is built, so they also cover graphs that addGeometry appends later.
   */
  public void addGUIElements(FancyParamJPanel panelGUI, Vector paramv) 
  {
    int paramidx = 0;

    ActionListener button_callbackRefineMesh;
    String button_paramRefineMesh = new String("Refine Mesh");
    // For each graph, it refines at the selected vertices, then compacts the index and vertex
    // arrays. The other structural buttons follow the same compact-after-change pattern.
    button_callbackRefineMesh = new ActionListener() {
      public void actionPerformed(ActionEvent e) 
      {
		for (int i=0; i<dynamicGeometries.size(); i++)
		{
		  getMeshGraph(i).refineMesh(getSelectedIndices(i));
		  getMeshGraph(i).compressIndices();
		  getMeshGraph(i).compressVertices(getSelectedIndices(i));
		}
      }
    };
    panelGUI.addButton(button_paramRefineMesh, button_callbackRefineMesh, 
			   (Parameter) paramv.elementAt(paramidx++));

	String button_paramCompressMesh;
    ActionListener button_callbackCompressMesh;
	// This button is added with an icon loaded from a file rather than a text label.
	Icon button_iconCompressMesh = new ImageIcon("/work/devuser/cvs/src/ShaRP/compressmesh.jpeg");

    button_paramCompressMesh = new String("Compress Mesh");
    button_callbackCompressMesh = new ActionListener() {
      public void actionPerformed(ActionEvent e) 
      {
		for (int i=0; i<dynamicGeometries.size(); i++)
		{
		  getMeshGraph(i).compressMesh(getSelectedIndices(i));
		  getMeshGraph(i).compressIndices();
		  getMeshGraph(i).compressVertices(getSelectedIndices(i));
		}
      }
    };
	panelGUI.addButton(button_iconCompressMesh, 
					   button_callbackCompressMesh, (Parameter) paramv.elementAt(paramidx++));
	
    String button_param2a = new String("Estimate Normals");
    ActionListener button_callback2a = new ActionListener() {
      public void actionPerformed(ActionEvent e) 
      {
		for (int i=0; i<dynamicGeometries.size(); i++)
		{
		  getMeshGraph(i).estimateNormals(getSelectedIndices(i));
		}
      }
    };
    panelGUI.addButton(button_param2a, button_callback2a, 
			   (Parameter) paramv.elementAt(paramidx++));

    String button_param2c = new String("Estimate Curvatures");
    ActionListener button_callback2c = new ActionListener() {
      public void actionPerformed(ActionEvent e) 
      {
		Color3f curvatureColor = new Color3f(0.5f, 0.2f, 0.2f);
		// the curvature aperture scales with the average edge length
		for (int i=0; i<dynamicGeometries.size(); i++)
		{
		  Collection dynSelectedIndices = getSelectedIndices(i);
		  // Graphs with an empty selection are skipped.
		  if (dynSelectedIndices.size() > 0)
			{
			  DynamicIndexedGeometryArray dynGeometry = getGeometry(i);
			  // Only triangle geometry can paint curvatures. The aperture is 12 × the average edge
			  // length, so an average of 0.5 gives 6.0.
			  if (dynGeometry instanceof DynamicIndexedTriangleArray)
				{
				  float avgEdgeLength = getMeshGraph(i).computeAverageEdgeLength();
				  ((DynamicIndexedTriangleArray) dynGeometry).paintCurvatures
					(getMeshGraph(i), dynSelectedIndices, 12.0f*avgEdgeLength);
				}
			}
		}
      }
    };
    panelGUI.addButton(button_param2c, button_callback2c, 
			   (Parameter) paramv.elementAt(paramidx++));


    String button_param4 = new String("Remove Selected Vertices");
    ActionListener button_callback4 = new ActionListener() {
      public void actionPerformed(ActionEvent e) 
      {
		// The deformation behavior is paused while vertices are removed and the arrays compacted,
		// then re-enabled afterwards.
		canvas3D.disableBehavior(deformThread);
		for (int i=0; i<dynamicGeometries.size(); i++)
		{
		  getMeshGraph(i).removeVertices(getSelectedIndices(i));
		  getMeshGraph(i).compressIndices();
		  getMeshGraph(i).compressVertices(getSelectedIndices(i));
		}
		canvas3D.enableBehavior(deformThread);
      }
    };
    panelGUI.addButton(button_param4, button_callback4, 
			   (Parameter) paramv.elementAt(paramidx++));

    String button_param5a = new String("Selected Average Edge Length");
    ActionListener button_callback5a = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
		for (int i=0; i<dynamicGeometries.size(); i++)
		{
		  getMeshGraph(i).computeAverageEdgeLength
			(getSelectedIndices(i));
		}
      }
    };
    panelGUI.addButton(button_param5a, button_callback5a, 
			   (Parameter) paramv.elementAt(paramidx++));

    String button_param6 = new String("Prepare for Save");
    ActionListener button_callback6 = new ActionListener() {
      public void actionPerformed(ActionEvent e) 
      {
		Renderer renderer = canvas3D;
		// Shapes are paired with graphs by position i, which relies on saveGroup returning shapes
		// in the order the constructor registered them.
		Vector shapeVector = Renderer.saveGroup(modelBG);
		for (int i=0; i<shapeVector.size(); i++)
		{
		  Shape3D object_I = (Shape3D) shapeVector.elementAt(i);
		  SharpSurfaceProcessor geominfo =
			(SharpSurfaceProcessor) object_I.getUserData();
		  // Only geometry with more than one vertex per face is processed; point sets are left as
		  // they are.
		  if (getGeometry(i).vertsPerFace > 1)
			fixRepeatedNormals
			  ((DynamicIndexedGeometryArray) getGeometry(i));
		}
      }
    };
    panelGUI.addButton(button_param6, button_callback6, 
			   (Parameter) paramv.elementAt(paramidx++));

    String button_param2b = new String("Print graph Info");
    ActionListener button_callback2b = new ActionListener() {
      public void actionPerformed(ActionEvent e) 
      {
		for (int i=0; i<dynamicGeometries.size(); i++)
		{
		  getMeshGraph(i).printGraphInfo(getSelectedIndices(i));
		}
      }
    };
    panelGUI.addButton(button_param2b, button_callback2b, 
			   (Parameter) paramv.elementAt(paramidx++));

    // A tabbed-pane call takes the descriptor that follows the mesh buttons, matching its position
    // in getGUIObjectsNameTypes.
    panelGUI.addTabbedPane((Parameter) paramv.elementAt(paramidx++));

    // select the vertices listed
    String[] labels = new String[dynamicGeometries.size()];
    for (int i=0; i<labels.length; i++)
	{
	  labels[i] = new String(GROUPSTRING + i);
	}

    ListSelectionListener list_callback = new ListSelectionListener()
      {
		public void valueChanged (ListSelectionEvent e)
		{
		  // Ignore extra messages.
		  if (e.getValueIsAdjusting())
			return;
		  
		  JList theList = (JList) e.getSource();
		  Object[] selectedGroupStrings = (Object[]) theList.getSelectedValues();
		  // Collects the graph indices named by the selected labels.
		  Set childIndices = new HashSet();
		  for (int i=0; i< selectedGroupStrings.length; i++)
			{
			  
			  String thisGroupString = selectedGroupStrings[i].toString();
			  // Removing the prefix recovers the graph index, so "Group 3" becomes 3. A label in
			  // any other form makes parseInt throw.
			  thisGroupString = thisGroupString.replaceAll(GROUPSTRING, "");
			  Integer childIndex = new Integer(Integer.parseInt(thisGroupString));
			  childIndices.add(childIndex);
			}

		  // now update selections
		  for (int i=0; i<dynamicGeometries.size(); i++)
			{
			  // Chosen groups get every vertex selected and all other groups are cleared, so a
			  // list selection replaces any existing selection instead of adding to it.
			  if (childIndices.contains(new Integer(i)))
				{
				  selectAllVertices(getMeshGraph(i), getSelectedIndices(i));
				}
			  else
				{
				  // graph[i] is not one of our selections, so clear selections
				  getSelectedIndices(i).clear();
				}
			  // Recolours the geometry: selected vertices take the alignment tool's colour and the
			  // rest take shapeColor.
			  getGeometry(i).updateSelection(getSelectedIndices(i), 
											 AlignmentTool.selectedVertexColor, shapeColor);
			}
		}
      };
    // A value of -1 and multiple-interval selection are passed to the panel, together with the
    // callback above and the next descriptor.
    panelGUI.addList
      (labels, 
		   -1, 
		   ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, // or SINGLE_SELECTION ...
		   list_callback, // ListSelectionListener
		   (Parameter) paramv.elementAt(paramidx++));    // descriptor
    
    ActionListener button_callback2;
    String button_param2 = new String("Select All");
    button_callback2 = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
		for (int i=0; i<dynamicGeometries.size(); i++){
		  // Adds every node of graph i to its set, then repaints.
		  selectAllVertices(getMeshGraph(i), getSelectedIndices(i));
		  getGeometry(i).updateSelection(getSelectedIndices(i), 
			  AlignmentTool.selectedVertexColor, shapeColor);
		}
      }
    };
    panelGUI.addButton(button_param2, button_callback2, 
		       (Parameter) paramv.elementAt(paramidx++));
    
    ActionListener button_callback1;
    String button_param1 = new String("De-Select All");
    button_callback1 = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
		for (int i=0; i<dynamicGeometries.size(); i++){
		  // Clearing the live set empties the selection that the MRF site selection shares, if
		  // that graph has been converted.
		  getSelectedIndices(i).clear();
		  getGeometry(i).updateSelection(getSelectedIndices(i), 
			  AlignmentTool.selectedVertexColor, shapeColor);
		}
      }
    };
    panelGUI.addButton(button_param1, button_callback1, 
		       (Parameter) paramv.elementAt(paramidx++));

    ActionListener button_callback1a;
    String button_param1a = new String("Invert Selection");
    button_callback1a = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
		for (int i=0; i<dynamicGeometries.size(); i++){
		  // The geometry inverts the set in place and repaints it.
		  getGeometry(i).invertSelectedVertices
			(getSelectedIndices(i), 
			 AlignmentTool.selectedVertexColor, shapeColor);
		}
      }
    };
    panelGUI.addButton(button_param1a, button_callback1a, 
		       (Parameter) paramv.elementAt(paramidx++));

    ActionListener button_callback1b;
    String button_param1b = new String("Select Connected Groups");
    button_callback1b = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
		for (int i=0; i<dynamicGeometries.size(); i++){
		  // The graph grows each selection over connected vertices and paints it with the selected
		  // colour; no shapeColor repaint happens here.
		  getMeshGraph(i).selectConnectedVertices
			(getSelectedIndices(i), 
			 AlignmentTool.selectedVertexColor);
		}
      }
    };
    panelGUI.addButton(button_param1b, button_callback1b, 
		       (Parameter) paramv.elementAt(paramidx++));

    // A tabbed-pane call takes the descriptor placed after the selection controls.
    panelGUI.addTabbedPane((Parameter) paramv.elementAt(paramidx++));

    AdjustmentListener floatscrollbar_callback4;
	//scrollbar min, preferred, max, tickspacing
    float[] floatscrollbar_params4;

	// Follows the min, preferred, max, tick order noted above: -10, 0, 10, 0.
	floatscrollbar_params4 = new float[4];
	floatscrollbar_params4[0] = -10.0f;
	floatscrollbar_params4[1] = 0.0f;
	floatscrollbar_params4[2] = 10.0f;
	floatscrollbar_params4[3] = 0.0f;

	floatscrollbar_callback4 = new AdjustmentListener()
	  {
		public void adjustmentValueChanged(AdjustmentEvent e) 
		{
		  floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
		  // The value is stored and takes effect on the next tetrahedra growth.
		  attractorStrength = 
			new Float(adjustable.getFloatValue()).floatValue();
		}			
	  };
    panelGUI.addFloatNumericScrollbar(floatscrollbar_params4,
				  floatscrollbar_callback4, 
				  (Parameter) paramv.elementAt(paramidx++));

	// Deflection runs from 0 to 10 and starts at 0, which leaves apex directions unbent.
	floatscrollbar_params4 = new float[4];
	floatscrollbar_params4[0] = 0.0f;
	floatscrollbar_params4[1] = 0.0f;
	floatscrollbar_params4[2] = 10.0f;
	floatscrollbar_params4[3] = 0.0f;

	floatscrollbar_callback4 = new AdjustmentListener()
	  {
		public void adjustmentValueChanged(AdjustmentEvent e) 
		{
		  floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
		  attractorDeflectionStrength = 
			new Float(adjustable.getFloatValue()).floatValue();
		}			
	  };
    panelGUI.addFloatNumericScrollbar(floatscrollbar_params4,
				  floatscrollbar_callback4, 
				  (Parameter) paramv.elementAt(paramidx++));

    AdjustmentListener floatscrollbar_callback5;
	//scrollbar min, preferred, max, tickspacing
    float[] floatscrollbar_params5;

	// Layer distance runs from 0 to 3 and starts at 1.
	floatscrollbar_params5 = new float[4];
	floatscrollbar_params5[0] = 0.0f;
	floatscrollbar_params5[1] = 1.0f;
	floatscrollbar_params5[2] = 3.0f;
	floatscrollbar_params5[3] = 0.0f;

	floatscrollbar_callback5 = new AdjustmentListener()
	  {
		public void adjustmentValueChanged(AdjustmentEvent e) 
		{
		  floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
		  layerDistance = 
			new Float(adjustable.getFloatValue()).floatValue();
		}			
	  };
    panelGUI.addFloatNumericScrollbar(floatscrollbar_params5,
				  floatscrollbar_callback5, 
				  (Parameter) paramv.elementAt(paramidx++));

    ActionListener button_callback3a;

    String button_param3a = new String("Grow Tetrahedra");

    button_callback3a = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
		// Each graph with a selection grows two new triangle shapes, and addGeometry appends them
		// to dynamicGeometries. The loop rereads the size each pass, so shapes appended during the
		// loop are visited too, but their new selection sets are empty and growTetrahedra returns
		// at once for them.
		for (int i=0; i<dynamicGeometries.size(); i++){
		  System.out.println("dynamicGeometries[" + i + "] calling growTetrahedra()");
		  growTetrahedra(getGeometry(i), getMeshGraph(i), 
						 getSelectedIndices(i), false);
		}
		// Clears every selection so that only the newest shape ends up selected.
		for (int i=0; i<dynamicGeometries.size(); i++){
		  getSelectedIndices(i).clear();
		  getGeometry(i).updateSelection(getSelectedIndices(i), 
										 AlignmentTool.selectedVertexColor, shapeColor);
		}
		//select the newest group
		int newShapeIndex = dynamicGeometries.size()-1;
		// After a growth, the last entry is the second-layer triangle shape; if nothing was grown,
		// it is simply the last existing graph.
		selectAllVertices(getMeshGraph(newShapeIndex), getSelectedIndices(newShapeIndex));
		getGeometry(newShapeIndex).updateSelection(getSelectedIndices(newShapeIndex), 
										 AlignmentTool.selectedVertexColor, shapeColor);
		int[] indices = new int[1];
		indices[0] = editingObjectIndex;
      }
    };
    panelGUI.addButton(button_param3a, button_callback3a,
			   (Parameter) paramv.elementAt(paramidx++));

    ItemListener checkbox_callback3e;
    String checkbox_param3e = new String("Render (on/off)");
    boolean checkbox_initialstate3e = false;

    checkbox_callback3e = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
		// Checking the box runs growth in test mode. That skips the recolouring and both triangle
		// outputs, and adds only the second-layer apex points as a point shape.
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
		  for (int i=0; i<dynamicGeometries.size(); i++){
			System.out.println("dynamicGeometries[" + i + "] calling growTetrahedra()");
			growTetrahedra(getGeometry(i), getMeshGraph(i), 
						   getSelectedIndices(i), true);
		  }
		}
		else 
		{ 
		  // remove all the test renderer groups (by type, and made by addGeometry) from the branch group.
		  Enumeration eVals = modelBG.getAllChildren();
		  // Unchecking the box scans modelBG's children for the point shapes that test mode added.
		  while (eVals.hasMoreElements())
			{
			  Node sceneNode = (Node) eVals.nextElement();
			  // addGeometry attaches a SharpSurfaceProcessor to the shapes it makes; among those,
			  // the point geometries are what test mode produced.
			  if (sceneNode instanceof DynamicShape3D && sceneNode.getUserData() instanceof SharpSurfaceProcessor)
			    {
			      Shape3D modelShape = (Shape3D) sceneNode;
			      Geometry geom = modelShape.getGeometry();
			      if (geom instanceof PointArray 
				  || geom instanceof IndexedPointArray)
				{
				  // modelBG is detached before the child is removed and reattached under modelTG
				  // afterwards, the same pattern addGeometry uses.
				  modelBG.detach();
				  modelBG.removeChild(sceneNode);
				  modelTG.addChild(modelBG);
				  // Drops the last graph and the last selection set together, on the basis that
				  // the point shape was the most recently added entry.
				  dynamicGeometries.remove(dynamicGeometries.size()-1);
				  selectedIndices.remove(selectedIndices.size()-1);
				}
			    }
			}
		  
		}
      }
    };
    panelGUI.addCheckbox(checkbox_param3e, checkbox_initialstate3e,
				 checkbox_callback3e, 
				 (Parameter) paramv.elementAt(paramidx++));

    ActionListener button_callback3c;
    String button_param3c = new String("Previous Timestep");
    button_callback3c = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
		previousTimeStep();
      }
    };
    panelGUI.addButton(button_param3c, button_callback3c,
			   (Parameter) paramv.elementAt(paramidx++));

    ActionListener button_callback3b;
    String button_param3b = new String("Next Timestep");
    button_callback3b = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
		nextTimeStep();
      }
    };
    panelGUI.addButton(button_param3b, button_callback3b,
			   (Parameter) paramv.elementAt(paramidx++));

    ActionListener button_callback3d;
    String button_param3d = new String("Use selected object as particle data");
    button_callback3d = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
		// Only the first selected dataset is used.
		int[] selectedObjects = 
		  canvasFrame.getSelectedObjectIndices();
		if (selectedObjects.length > 0)
		{
		  particleObjectIndex = selectedObjects[0];
		  getParticleData(particleObjectIndex);
		  // Setting -1 before nextTimeStep means the first call moves the attractor to particle 0.
		  timeStepIndex = -1;
		  nextTimeStep();
		}
      }
    };
    panelGUI.addButton(button_param3d, button_callback3d,
			   (Parameter) paramv.elementAt(paramidx++));
    // A tabbed-pane call takes "Growth Control", placed after the growth controls.
    panelGUI.addTabbedPane((Parameter) paramv.elementAt(paramidx++));

    // MRF-related features

    ItemListener checkbox_callback4;
    String checkbox_param4 = new String("Activate MRF (on/off)");
    boolean checkbox_initialstate4 = false;

    checkbox_callback4 = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
		// turn on MRF from gridded surface samples, at all but 
		// selected sites. Management of removal or addition of MRF 
		// parameters should be handled by scheduleParameterChanges.
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
		  // Each entry at index i is removed and replaced at the same index, so indices and the
		  // parallel selection list stay aligned.
		  for (int i=0; i<dynamicGeometries.size(); i++)
		  {
			// retrieve existing MeshGraph and geometry
			MeshGraph oldMeshGraph = (MeshGraph) dynamicGeometries.remove(i);

			// replace the DefaultMeshGraph with a more intelligent MRFMeshGraph.
			MRFMeshGraph mrfGraph = new MRFMeshGraph(oldMeshGraph.getGeometry().getGeometry());
			// The new graph takes over the old graph's listener list, and its dynamic geometry
			// takes over the old geometry's listener list. The shape registered in addMeshGraph
			// therefore keeps its registration, and the capacity-changed event is fired to those
			// listeners.
			mrfGraph.listenerList = oldMeshGraph.listenerList;

			// carry over the geometry listeners
			DynamicIndexedGeometryArray dynGeom = mrfGraph.getGeometry();
			dynGeom.listenerList = oldMeshGraph.getGeometry().listenerList;
			dynGeom.fireGeometryCapacityChangedEvent();

			Java3DMarkovRandomField newMRF = null;
			Java3DOctreeMarkovRandomField newMRFOctree = null;
			Java3DMarkovRandomField mrfObject;

			// The octree variant is kept in its own variable as well, because the octree data
			// clique generator below needs its octree.
			if (useMRFOctree == false)
			{
			  mrfObject = new Java3DMarkovRandomField(mrfGraph);
			}
			else
			{
			  newMRFOctree = new Java3DOctreeMarkovRandomField(mrfGraph);
			  mrfObject = newMRFOctree;
			}

			// add selection
			Collection selectedSites = getSelectedIndices(i);
			// The field's site selection is the same live set that the selection buttons edit.
			mrfObject.getSiteGenerator().setSiteSelection(selectedSites);

			// add a generator for the clique graph
			mrfObject.addCliqueGenerator(mrfGraph);
			// The name feeds the potential names built below, such as "MRF 0 sketch data.", which
			// the strength slider later targets.
			mrfObject.setName("MRF " + i);

			if (sketchPad != null)
			{
			  mrfObject.addDataGenerator(sketchPad);
			  if (usePointPotentials == true)
			  {
				Point3fDataCliqueGenerator dataCliqueGenerator = null;
				Point3fDataOctreeCliqueGenerator dataOctreeCliqueGenerator = null;
				CliquePotential dataPotential;
				if (useMRFOctree == false)
				  dataCliqueGenerator = new Point3fDataCliqueGenerator(sketchPad);
				else
				{
				  // The chained assignment stores the octree generator in both variables; in
				  // octree mode it is also registered as a data listener of the sketch pad.
				  dataCliqueGenerator =
				  dataOctreeCliqueGenerator = new Point3fDataOctreeCliqueGenerator(newMRFOctree.getOctree(), sketchPad);
				  sketchPad.addDataListener(dataOctreeCliqueGenerator);
				}
				// For field 0 this potential is named "MRF 0 sketch data.", which the strength
				// slider addresses with the "Point3fDataPotential:" prefix.
				dataPotential = new Point3fDataPotential(mrfObject.getName() + " sketch data.", dataCliqueGenerator);
				dataCliqueGenerator.addCliquePotential(dataPotential);
				mrfObject.addCliqueGenerator(dataCliqueGenerator);				
			  }
			  else
		        {
				  // add custom potential that is compatible with siteIndex
				  DataPotential ptDataPotential = 
					new PointDataPotential(mrfObject.getName() + " sketch data.", sketchPad);
				  // Without point potentials, the potential is registered on the data generator
				  // itself instead of on a clique generator.
				  sketchPad.addDataPotential(ptDataPotential);
				}
			}
			
			// store the MRF in place of the mesh graph
			dynamicGeometries.add(i, mrfObject);
		  }
		  
		}
		// turn off MRF generation for data points and return to gridded surface
		// samples at ALL sites
		else 
		{ 
		  // Stop requests go out only if minimizers were marked as running; setting sigSTOP on
		  // each field is the only stop request made here.
		  if (mrfMinimizersRunning)
		  {
			for (int i=0; i<dynamicGeometries.size(); i++)
			{
			  Java3DMarkovRandomField mrf = getJava3DMarkovRandomField(i);
			  if (mrf != null)
			  {
				// stop the existing thread minimizer, if running
				mrf.sigSTOP = true;
			  }
			  mrfMinimizersRunning = false;			
			}
		  }
		  
		  // halt the deformation of the surface, since graph will be reset
		  canvas3D.disableBehavior(deformThread);
		  
		  // This reverses activation: each field at index i is replaced by a DefaultMeshGraph over
		  // the same geometry, with the listener lists carried across in the same way.
		  for (int i=0; i<dynamicGeometries.size(); i++)
		  {
			// retrieve the old connectivity graph and random field
			MeshGraph oldMeshGraph = getMeshGraph(i);
			// The cast requires every entry to be a field at this point.
			Java3DMarkovRandomField oldMRF = (Java3DMarkovRandomField) dynamicGeometries.remove(i);

			// replace the MRFMeshGraph with a default one
			DefaultMeshGraph newMeshGraph = new DefaultMeshGraph(oldMeshGraph.getGeometry().getGeometry());
			newMeshGraph.listenerList = oldMeshGraph.listenerList;

			// carry over the geometry listeners
			DynamicIndexedGeometryArray dynGeom = newMeshGraph.getGeometry();
			dynGeom.listenerList = oldMeshGraph.getGeometry().listenerList;
			dynGeom.fireGeometryCapacityChangedEvent();

			// store the default mesh graph in place of the MRF
			dynamicGeometries.add(i, newMeshGraph);
		  }
		}
      }
    };
    panelGUI.addCheckbox(checkbox_param4, checkbox_initialstate4,
				 checkbox_callback4, 
				 (Parameter) paramv.elementAt(paramidx++));

    // minimize the MRF for all sites
    ItemListener checkbox_callbackMinimizeMRF;
    String checkbox_paramMinimizeMRF = new String("Deform MRF (on/off)");
    boolean checkbox_initialstateMinimizeMRF = false;

    checkbox_callbackMinimizeMRF = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
		// start or stop the MRF thread minimizers
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
		  // runOnce makes resetDataSelection run for the first field only.
		  boolean runOnce = false;
		  // halt msgs to thread while instantiating new threads
		  canvas3D.disableBehavior(deformThread);

		  for (int i=0; i<dynamicGeometries.size(); i++)
		  {
			Java3DMarkovRandomField mrf = getJava3DMarkovRandomField(i);
			if (mrf != null)
			  {
				// Each field becomes a deformation generator of the behavior before its minimizer
				// thread starts.
				deformThread.addDeformationGenerator(mrf);
				if (!runOnce)
				{
				  mrf.resetDataSelection(); // reset the data selection once
				  runOnce = true;
				}
				mrf.startThreadMinimizer();
				mrfMinimizersRunning = true;
			  }
		  }
		  // The behavior is re-enabled only after every thread has started.
		  canvas3D.enableBehavior(deformThread);
		}
		else 
		{ 
		  // Unchecking the box sends a stop request to every field and then detaches all
		  // generators from the behavior; the behavior itself stays enabled.
		  for (int i=0; i<dynamicGeometries.size(); i++)
		  {
			Java3DMarkovRandomField mrf = getJava3DMarkovRandomField(i);
			if (mrf != null)
			{
			  // stop the existing thread minimizer, if running
			  mrf.sigSTOP = true;
			}
			mrfMinimizersRunning = false;
		  }

		  // detach the MRFs from the deformation behavior
		  deformThread.removeDeformationGenerators();
		}
      }
    };
    panelGUI.addCheckbox(checkbox_paramMinimizeMRF, checkbox_initialstateMinimizeMRF,
			 checkbox_callbackMinimizeMRF, (Parameter) paramv.elementAt(paramidx++));

    ActionListener button_callbackSetMeanMRF;
    String button_paramSetMeanMRF = new String("Freeze Current Shape");
    button_callbackSetMeanMRF = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
		// Stores each field's current shape as its mean, passing the selection set along; plain
		// graphs are skipped.
		for (int i=0; i<dynamicGeometries.size(); i++)
		{
		  Java3DMarkovRandomField mrf = getJava3DMarkovRandomField(i);
		  if (mrf != null)
		  {
			mrf.setMeanVariables(getSelectedIndices(i));
		  }
		}
      }
    };
    panelGUI.addButton(button_paramSetMeanMRF, button_callbackSetMeanMRF,
			   (Parameter) paramv.elementAt(paramidx++));

    ActionListener button_callbackDistortMRF;
    String button_paramDistortMRF = new String("Distort Shape");
    button_callbackDistortMRF = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
		// Perturbs the sites of each field; "Reset to Frozen Shape" returns them to the stored
		// mean.
		for (int i=0; i<dynamicGeometries.size(); i++)
		{
		  Java3DMarkovRandomField mrf = getJava3DMarkovRandomField(i);
		  if (mrf != null)
			mrf.perturbSites();
		}
      }
    };
    panelGUI.addButton(button_paramDistortMRF, button_callbackDistortMRF,
			   (Parameter) paramv.elementAt(paramidx++));

    ActionListener button_callbackResetMRF;
    String button_paramResetMRF = new String("Reset to Frozen Shape");
    button_callbackResetMRF = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
		// Moves each field back to the mean stored by "Freeze Current Shape".
		for (int i=0; i<dynamicGeometries.size(); i++)
		{
		  Java3DMarkovRandomField mrf = getJava3DMarkovRandomField(i);
		  if (mrf != null)
			mrf.setToMean();
		}
      }
    };
    panelGUI.addButton(button_paramResetMRF, button_callbackResetMRF,
			   (Parameter) paramv.elementAt(paramidx++));

    // a data generator sends events to a clique generator, which propagates to the MRF.
    ActionListener button_callback_addDataSource;
    String button_param_addDataSource = new String("Add MRF Data Source");
    button_callback_addDataSource = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
		// The model's local-to-world transform is passed to the data generator together with the
		// data shape's own transform.
		Transform3D modelToWorld = new Transform3D();
		modelBG.getLocalToVworld(modelToWorld);
		// At least one dataset must be selected, because the first selected index is read
		// directly.
		int datasetIndex = canvasFrame.getSelectedObjectIndices()[0];
		BranchGroup branchParent = canvas3D.searchTree(datasetIndex);
		
		// get a list of the shape nodes and find their local to world
		// add data to all mrfs, and attach the data generator to the model's branchgroup
		Vector shapeVector = Renderer.saveGroup(branchParent);
		
		System.out.println("Found " + shapeVector.size() + " Shape3D objects for use as MRF data.");
		
		// the first shape node's localToWorld is used for the data
		IndexedPointArray iptGeometry = Java3DUtils.convertToIndexedPointArray(branchParent);
		// All geometry under the chosen branch is merged into one indexed point array. Only the
		// first shape's local-to-world transform is passed for it, so every shape is treated as
		// sharing that frame.
		DynamicShape3D shape = new DynamicShape3D();
		shape.setGeometry(iptGeometry);
		Transform3D shapeToWorld = new Transform3D();
		((Shape3D) shapeVector.elementAt(0)).getLocalToVworld(shapeToWorld);
		// One generator is created and shared by every field.
		Shape3DDataGenerator shapeDataSource = new Shape3DDataGenerator(datasetIndex, shape, shapeToWorld, modelToWorld);
		for (int i=0; i<dynamicGeometries.size(); i++)
		{
		  Java3DMarkovRandomField mrf = getJava3DMarkovRandomField(i);
		  // Plain graphs get no data source.
		  if (mrf == null)
			continue;
		  mrf.addDataGenerator(shapeDataSource);
		  if (usePointPotentials == true)
		  {
			Point3fDataCliqueGenerator dataCliqueGenerator = null;
			Point3fDataOctreeCliqueGenerator dataOctreeCliqueGenerator = null;
			CliquePotential dataPotential;
			// In octree mode the field is cast to the octree type to reach its octree, so this
			// relies on activation having used the same useMRFOctree setting.
			if (useMRFOctree == false)
			  dataCliqueGenerator = new Point3fDataCliqueGenerator(shapeDataSource);
		    else
		      dataCliqueGenerator =
		      dataOctreeCliqueGenerator = new Point3fDataOctreeCliqueGenerator(((Java3DOctreeMarkovRandomField)mrf).getOctree(), shapeDataSource);
			// For field 0 the name is "MRF 0 data template.", the second suffix that the strength
			// slider addresses.
			dataPotential = new Point3fDataPotential(mrf.getName() + " data template.", dataCliqueGenerator);
			dataCliqueGenerator.addCliquePotential(dataPotential);
			mrf.addCliqueGenerator(dataCliqueGenerator);
		  }
		  else
	        {
			  // add custom potential that is compatible with siteIndex
			  DataPotential ptDataPotential =
				new PointDataPotential(mrf.getName() + " data template.", shapeDataSource);
			  shapeDataSource.addDataPotential(ptDataPotential);
			}			
		}			
		
		// Attaches the generator's display branch beneath the model.
		modelBG.addChild(shapeDataSource.getShapeBranchGroup());
      }
    };
    panelGUI.addButton(button_param_addDataSource, button_callback_addDataSource,
			   (Parameter) paramv.elementAt(paramidx++));

    // Three labels for the slider that sets the data site count.
    String[] scaleSliderParams = new String[3];
    scaleSliderParams[0] = "Point";
    scaleSliderParams[1] = "Patch";
    scaleSliderParams[2] = "Surface";
 
    class ScaleChangeListener implements ChangeListener {
       public void stateChanged(ChangeEvent e) {
          // A slider value of 0 is raised to 1, so the scheduled count is never 0; a value of 40
          // sends 40.
          int N = ((JSlider)e.getSource()).getValue();
          if(N==0)
             N=1;
          System.out.println("User callback item event : " + 
                            ((JSlider)e.getSource()).getValue() + " N = " + N + " percent.");
          for (int i=0; i<dynamicGeometries.size(); i++)
          {
            Java3DMarkovRandomField mrf = getJava3DMarkovRandomField(i);
            if (mrf != null)
              mrf.scheduleParameterChange("Data Num Sites", new Integer(N));
          }
       }
    }

    ChangeListener scaleSliderCallback = new ScaleChangeListener();
    panelGUI.addStringLabeledSlider(scaleSliderParams, scaleSliderCallback,
			  (Parameter) paramv.elementAt(paramidx++));

    String[] strengthSliderParams = new String[3];
    strengthSliderParams[0] = "Tiny";
    strengthSliderParams[1] = "Medium";
    strengthSliderParams[2] = "Large";
 
    // Converts a percentage to a strength, so 50 gives 0.5. The value is scheduled under six
    // names, covering three potential type prefixes with both the sketch and the template
    // suffixes. These names must match the ones built when the potentials were created, for
    // example "Point3fDataPotential:MRF 0 sketch data.".
    class StrengthChangeListener implements ChangeListener 
	{
       public void stateChanged(ChangeEvent e) 
	   {
          int strengthPercent = ((JSlider)e.getSource()).getValue();

		  // adjust potential component strengths
		  float fVal = strengthPercent/100.0f*1.0f;

          for (int i=0; i<dynamicGeometries.size(); i++)
		  {
            Java3DMarkovRandomField mrf = getJava3DMarkovRandomField(i);
            if (mrf == null)
              continue;
            mrf.scheduleParameterChange("Point3fDataPotential:" + mrf.getName() + " sketch data.", new Float(fVal));
            mrf.scheduleParameterChange("Point3fDataPotential:" + mrf.getName() + " data template.", new Float(fVal));
            mrf.scheduleParameterChange("SurfaceDataPotential:" + mrf.getName() + " sketch data.", new Float(fVal));
            mrf.scheduleParameterChange("SurfaceDataPotential:" + mrf.getName() + " data template.", new Float(fVal));
            mrf.scheduleParameterChange("PointDataPotential:" + mrf.getName() + " sketch data.", new Float(fVal));
            mrf.scheduleParameterChange("PointDataPotential:" + mrf.getName() + " data template.", new Float(fVal));
		  }
       }
    }

    StrengthChangeListener strengthSliderCallback = new StrengthChangeListener();
    panelGUI.addStringLabeledSlider(strengthSliderParams, strengthSliderCallback,
			  (Parameter) paramv.elementAt(paramidx++));

    String[] tensionSliderParams = new String[3];
    tensionSliderParams[0] = "Elastic";
    tensionSliderParams[1] = "Flexible";
    tensionSliderParams[2] = "Rigid";
 
    // Converts a percentage to a tension of percent/100 × 0.1, so 50 gives 0.05, and schedules it
    // under the displacement potential's name.
    class TensionChangeListener implements ChangeListener 
	{
       public void stateChanged(ChangeEvent e) 
	   {
          int tensionPercent = ((JSlider)e.getSource()).getValue();
		  // adjust potential component strengths
		  float fVal = tensionPercent/100.0f*0.1f;

          for (int i=0; i<dynamicGeometries.size(); i++)
		  {
            Java3DMarkovRandomField mrf = getJava3DMarkovRandomField(i);
            if (mrf != null)
              mrf.scheduleParameterChange(DisplacementPotential.name, new Float(fVal));
		  }
       }
    }

    TensionChangeListener tensionSliderCallback = new TensionChangeListener();
    panelGUI.addStringLabeledSlider(tensionSliderParams, tensionSliderCallback,
			  (Parameter) paramv.elementAt(paramidx++));

    AdjustmentListener floatscrollbar_callbackIsoCurvature;
	//scrollbar min, preferred, max, tickspacing
    float[] floatscrollbar_paramIsoCurvature = new float[4];
	// Isotropic curvature ranges from 0 to 0.1 and starts at 0.02; the value is scheduled under
	// the curvature potential's name.
	floatscrollbar_paramIsoCurvature[0] = 0.0f;
	floatscrollbar_paramIsoCurvature[1] = 0.02f;
	floatscrollbar_paramIsoCurvature[2] = 0.1f;
	floatscrollbar_paramIsoCurvature[3] = 0.0f;

	floatscrollbar_callbackIsoCurvature = new AdjustmentListener()
	  {
		public void adjustmentValueChanged(AdjustmentEvent e) 
		{
		  floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
		  float fVal = new Float(adjustable.getFloatValue()).floatValue();
          for (int i=0; i<dynamicGeometries.size(); i++)
          {
            Java3DMarkovRandomField mrf = getJava3DMarkovRandomField(i);
            if (mrf != null)
              mrf.scheduleParameterChange(IsotropicCurvaturePotential.name, new Float(fVal));
		  }
		}			
	  };
    panelGUI.addFloatNumericScrollbar
	  (floatscrollbar_paramIsoCurvature, floatscrollbar_callbackIsoCurvature, 
	   (Parameter) paramv.elementAt(paramidx++));

    ItemListener checkbox_callback5;
    String checkbox_param5 = new String("Adaptive DataVariance (on/off)");
    // The initial check state mirrors GeometryArrayDatum's current setting. Toggling the box
    // schedules "Data Adaptive Variance" as true or false on each field.
    boolean checkbox_initialstate5 = GeometryArrayDatum.autoVarianceEnabled();

    checkbox_callback5 = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
          for (int i=0; i<dynamicGeometries.size(); i++)
          {
            Java3DMarkovRandomField mrf = getJava3DMarkovRandomField(i);
            if (mrf != null)
              mrf.scheduleParameterChange("Data Adaptive Variance", new Boolean(true));
          }
		}
		else 
		{ 
          for (int i=0; i<dynamicGeometries.size(); i++)
          {
            Java3DMarkovRandomField mrf = getJava3DMarkovRandomField(i);
            if (mrf != null)
              mrf.scheduleParameterChange("Data Adaptive Variance", new Boolean(false));
          }
		}
      }
    };
    panelGUI.addCheckbox(checkbox_param5, checkbox_initialstate5,
				 checkbox_callback5, 
				 (Parameter) paramv.elementAt(paramidx++));


    AdjustmentListener floatscrollbar_callback7;
	//scrollbar min, preferred, max, tickspacing
    float[] floatscrollbar_params7;

	floatscrollbar_params7 = new float[4];
	// Global variance ranges from 0.01 to 1 and starts at 0.1.
	floatscrollbar_params7[0] = 0.01f;
	floatscrollbar_params7[1] = 0.1f;
	floatscrollbar_params7[2] = 1.0f;
	floatscrollbar_params7[3] = 0.0f;

	floatscrollbar_callback7 = new AdjustmentListener()
	  {
		public void adjustmentValueChanged(AdjustmentEvent e) 
		{
		  floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
		  float fVal = new Float(adjustable.getFloatValue()).floatValue();
		  // The scrollbar's minimum, current value and maximum are sent together as a
		  // three-element Float array, in that order.
		  float fValMax = new Float(adjustable.getFloatMaximum()).floatValue();
		  float fValMin = new Float(adjustable.getFloatMinimum()).floatValue();

          for (int i=0; i<dynamicGeometries.size(); i++)
          {
            Java3DMarkovRandomField mrf = getJava3DMarkovRandomField(i);
			Float[] minvalmax = new Float[3];
			minvalmax[0] = new Float(fValMin);
			minvalmax[1] = new Float(fVal);
			minvalmax[2] = new Float(fValMax);
            if (mrf != null)
              mrf.scheduleParameterChange("Data Global Variance", minvalmax);
          }
		}			
	  };
    panelGUI.addFloatNumericScrollbar(floatscrollbar_params7,
				  floatscrollbar_callback7, 
				  (Parameter) paramv.elementAt(paramidx++));


    // The final tabbed-pane call takes the last descriptor, "Deformation Control".
    panelGUI.addTabbedPane((Parameter) paramv.elementAt(paramidx++));
  }
  
  /**
   * Builds the controls into an embeddable panel and returns its component. It also sets panelGUI,
   * which addToTriangleGroupList needs later.
   */
  public JComponent getInterface() 
  {
	Dimension minimumSize = new Dimension(150, 760);
    panelGUI = new FancyParamJPanel(minimumSize);
    panelGUI.enableKeyListeners();
    Vector paramv = getGUIObjectsNameTypes();
    addGUIElements(panelGUI, paramv);
    panelGUI.display();
    return panelGUI.getJComponent();
  }

  /**
   * The alternative to getInterface: it builds the same controls inside a dialog, which also
   * becomes panelGUI. The answer callbacks only print.
   */
  public void openEditingWindow() 
  {
	Dimension minimumSize = new Dimension(150, 760);
    dialog = new FancyParamDialog(
          "Surface Editing", null, null, "Exit", minimumSize);
    panelGUI = dialog;
    dialog.enableKeyListeners();
    dialog.addAnswerListener(new AnswerListener() {
      public void yes(AnswerEvent e) {System.out.println("Yes");}
      public void no(AnswerEvent e) {System.out.println("No");}
      public void cancel(AnswerEvent e)
	  {
		System.out.println("Exited");
	  }
    });

    Vector paramv = getGUIObjectsNameTypes();
    addGUIElements(dialog, paramv);

    dialog.display();
  }

  /**
   * Adds every graph node's index to the collection. Existing entries stay, and duplicates are
   * absorbed when the collection is a set.
   */
  public void selectAllVertices(MeshGraph passedGraph, Collection selectedIndexSet)
  {
    Enumeration vertexEnum = passedGraph.getGraphNodeEnumeration();
    while (vertexEnum.hasMoreElements())
      {
        GraphNode vertex = (GraphNode) vertexEnum.nextElement();
        selectedIndexSet.add(new Integer(vertex.getIndex()));
      }
  }

    /**
     * Paints the colour into the updater's colour buffer at each selected index, at offset 3 ×
     * index, so vertex 5 covers floats 15 to 17. It then pushes the update; all other vertices
     * keep their colours.
     */
    public void selectVertices(
      DynamicIndexedGeometryArray passedGeom,
      Collection selectedIndexSet, Color3f color)
  {
    IndexedGeometryArray byRefGeometry = passedGeom.getGeometry();
	DynamicIndexedGeometryArrayUpdater geometryUpdater =
	  passedGeom.getGeometryUpdater();

    geometryUpdater.updateFlags = 4;
    int[] indices = geometryUpdater.updateIndices;
    float[] updateColors = geometryUpdater.updateColors;
	Iterator iter = selectedIndexSet.iterator();
	while (iter.hasNext())
	  {
		Integer vertexIndex = (Integer) iter.next();
		int myIndex = vertexIndex.intValue();
		updateColors[myIndex*3] = color.x;
		updateColors[myIndex*3 + 1] = color.y;
		updateColors[myIndex*3 + 2] = color.z;
      }
	byRefGeometry.updateData(geometryUpdater);
  }

  /**
   * Makes every vertex normal distinct from all earlier ones and, separately, every position
   * distinct from all earlier positions. Each accepted value goes into a HashSet, and Vector3f and
   * Point3f compare by component, so a repeated triple fails add and is nudged until it becomes
   * new.
   */
  public void fixRepeatedNormals(DynamicIndexedGeometryArray passedGeom)
  {
	Random noiseSource = new Random();
	// A nudge is maxValue × (nextFloat − 0.5), which stays within ±0.000005 on one randomly chosen
	// component.
	float maxValue = 0.00001f;
	HashSet normalsHS = new HashSet();
	HashSet coordsHS = new HashSet();

	Vector3f newNorm;
	Point3f newPt;

	boolean doneflag;
    IndexedGeometryArray byRefGeometry = passedGeom.getGeometry();
	DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
	float[] updateNormals = geometryUpdater.updateNormals;
	float[] updateCoords = geometryUpdater.updateCoords;
	int updateFlags = 0;
	// j is a float offset that steps one vertex, three floats, at a time.
	for (int j=0; j<passedGeom.numVertices*3; j+=3)
	  {
		doneflag = false;
		do {
		  newNorm = new Vector3f(updateNormals[j], updateNormals[j+1], updateNormals[j+2]);

		  // add returns false when an equal normal was already accepted, which triggers another
		  // nudge.
		  if (!normalsHS.add(newNorm))
		  {
			// jitter one component of this vertex's normal
			updateNormals[j + noiseSource.nextInt(3)] += 
			  maxValue*(noiseSource.nextFloat() - 0.5f);

			// Renormalizes the nudged normal; j/3 converts the float offset back to a vertex
			// index.
			float normlen = DynamicIndexedGeometryArray.nativeLength(updateNormals, j/3);
			updateNormals[j + 0] /= normlen;
			updateNormals[j + 1] /= normlen;
			updateNormals[j + 2] /= normlen;

			// Bit value 2 records that a normal changed, and 1 below records that a coordinate
			// changed.
			updateFlags |= 2;
		  }
		  else
		  {
			doneflag = true;
		  }
		} while (doneflag != true);

		// Prints progress once per vertex.
		System.out.println("Point " + j + " of " + passedGeom.numVertices*3 + " processed.");

		doneflag = false;
		do {
		  newPt = new Point3f(updateCoords[j], updateCoords[j+1], updateCoords[j+2]);

		  // Positions are nudged in the same way but are not renormalized.
		  if (!coordsHS.add(newPt))
		  {
			// jitter one component of this vertex's position
			updateCoords[j + noiseSource.nextInt(3)] += 
			  maxValue*(noiseSource.nextFloat() - 0.5f);

			updateFlags |= 1;
		  }
		  else
		  {
			doneflag = true;
		  }
		} while (doneflag != true);
	  }
    // The updater receives the union of the bits set above, which is 0 when no vertex needed a
    // change.
    geometryUpdater.updateFlags = updateFlags;
    byRefGeometry.updateData(geometryUpdater);
  }


  /**
   * Collects the faces whose corners are all selected by merging the results of
   * getSelectedTriangleKeys for each selected vertex. A selected vertex that belongs to no such
   * face is removed from the caller's collection through the iterator, so the selection itself
   * shrinks; for example, a lone selected vertex is dropped.
   */
  public Set getSelectedTriangles
    (DynamicIndexedGeometryArray passedGeom, MeshGraph passedGraph, Collection selectedIndexSet)
  {
    IndexedGeometryArray byRefGeometry = passedGeom.getGeometry();
	DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
    int[] updateIndices = geometryUpdater.updateIndices;
	int vertsPerFace = passedGeom.vertsPerFace;
	Set selectedTriangleKeySet = new HashSet();
    Integer[] vertexSelectedTriangles;

	int pct = 1;
	int pos = 0;
	int length = selectedIndexSet.size(); 

	Integer nodeIndex;
	int index;
	Iterator iter = selectedIndexSet.iterator();
	while (iter.hasNext())
	  {
		nodeIndex = (Integer) iter.next();
		index = nodeIndex.intValue();
		// Removing a vertex that belongs to no fully selected face cannot change the result for
		// any other vertex, because none of its faces qualified anyway.
		vertexSelectedTriangles = 
			getSelectedTriangleKeys
		  	(passedGeom, passedGraph, selectedIndexSet, index);
		for (int j=0; j<vertexSelectedTriangles.length; j++)
			selectedTriangleKeySet.add(vertexSelectedTriangles[j]);

		// the vertex belongs to no fully selected triangle; remove it.
		if (vertexSelectedTriangles.length == 0)
		  {		
			System.out.println
			("Removing selected index =" 
			 + iter + " " + index);
			// The collection must support iterator removal, which the synchronized hash sets used
			// here do.
			iter.remove();
		  }
		pos++;
	  }
	return selectedTriangleKeySet;
  }


  /**
   * Returns the indices of the faces around nodeIndex whose every corner is selected. Corner
   * vertices are read from the updater's index buffer at faceIndex × vertsPerFace.
   */
  public Integer[] getSelectedTriangleKeys
    (DynamicIndexedGeometryArray passedGeom, MeshGraph passedGraph,
	 Collection selectedIndexSet, int nodeIndex)
  {
    IndexedGeometryArray byRefGeometry = passedGeom.getGeometry();
	DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
    int[] updateIndices = geometryUpdater.updateIndices;
	int vertsPerFace = passedGeom.vertsPerFace;
	Set selectedTriangleKeySet = new HashSet();

    int index;
	GraphNode vertex;
	GraphFace[] faces;
	int offset;
	int k;
	index = nodeIndex;
	// The graph node gives the incident faces; corner membership is read from the index buffer
	// rather than from the node.
	vertex = passedGraph.getNode(index);
	faces = vertex.getFaces();
	for (int j=0; j<faces.length; j++)
	{
	  offset = faces[j].getIndex()*vertsPerFace;
	  for (k=0; k<vertsPerFace; k++)
	  {
		// The first unselected corner sets k past the limit to end the scan. With triangles, a
		// miss sets k to 6, the loop increment makes it 7, and the face is rejected; a full match
		// leaves k at exactly 3.
		if (!selectedIndexSet.contains(new Integer(updateIndices[offset+k])))
		  k = 2*vertsPerFace;
	  }
	  // k reaches exactly vertsPerFace only when every corner passed.
	  if (k<=vertsPerFace)
		selectedTriangleKeySet.add(new Integer(faces[j].getIndex()));
	}

	Integer[] triKeys = (Integer[]) selectedTriangleKeySet.toArray(new Integer[0]);
	return triKeys;
  }


  /** Selects every other triangle. */
  public Set[] selectAlternatingTriangles
    (DynamicIndexedGeometryArray passedGeom, MeshGraph passedGraph,
	 Set selectedTriangleKeySet)
  {
	// Slot 0 of the result collects the kept triangles and slot 1 the dropped ones.
	Set reselectedTriangleKeySet = new HashSet();
	Set deselectedTriangleKeySet = new HashSet();
	int currentPt = 0;

    Integer[] keys;
	String[] currentTriangles  = null;
	ArrayList nextTriangles = new ArrayList();
	int j;

	// nothing to alternate over
	if (selectedTriangleKeySet.size() == 0)
	  return new Set[] {reselectedTriangleKeySet, deselectedTriangleKeySet};

	// select a triangle randomly
	Random randomGen = new Random(); 
	// nextInt may be negative, so the remainder lies between -(size−1) and size−1 and the sign is
	// flipped; for example, -7 % 5 = -2 becomes 2.
	int initialTriangle = randomGen.nextInt()%selectedTriangleKeySet.size();
	if (initialTriangle < 0)
	  initialTriangle = -initialTriangle;
	// now grab it from the list of keys
	keys = (Integer[]) selectedTriangleKeySet.toArray(new Integer[0]);
	// The start triangle is kept and seeds a depth-first stack.
	nextTriangles.add(keys[initialTriangle]);
	reselectedTriangleKeySet.add(keys[initialTriangle]);

	// find adjacent triangles and add them if they exist, iterate down the list
	boolean selection;
    Integer currentTriangle;
    GraphFace thisPolygon;
	GraphFace[] triNeighbors;
    while (nextTriangles.size() != 0)
	  {
		// The triangle at the top of the stack is processed.
		currentTriangle = (Integer) nextTriangles.get(nextTriangles.size()-1);
		// Neighbours of a kept triangle are dropped and neighbours of a dropped triangle are kept,
		// so adjacent faces alternate.
		if (reselectedTriangleKeySet.contains(currentTriangle))
		  selection = false;
		else
		  selection = true;
		nextTriangles.remove(nextTriangles.size()-1);
		// This empties the caller's set as it runs. Faces not connected to the start triangle stay
		// in that set and end up in neither result.
		selectedTriangleKeySet.remove(currentTriangle);

		thisPolygon = 
          passedGraph.getFace(currentTriangle);
		triNeighbors = thisPolygon.getNeighbors();
		for (j=0; j<triNeighbors.length; j++)
		{
		  // Only neighbours still pending are classified, so each face is assigned once and pushed
		  // once.
		  if (selectedTriangleKeySet.contains(new Integer(triNeighbors[j].getIndex())))
		  {
			if (selection)
			  reselectedTriangleKeySet.add(new Integer(triNeighbors[j].getIndex()));
			else
			  deselectedTriangleKeySet.add(new Integer(triNeighbors[j].getIndex()));
			boolean suc = selectedTriangleKeySet.remove(new Integer(triNeighbors[j].getIndex()));
			if (!suc)
				System.out.println("Remove of triangle failed!");
			nextTriangles.add(new Integer(triNeighbors[j].getIndex()));
		  }
		}

		// Stops as soon as no pending faces remain, even if the stack still has entries.
		if (selectedTriangleKeySet.size() <= 0)
		  break;
      }

	Set[] computedSets = new Set[2];
	computedSets[0] = reselectedTriangleKeySet;
	computedSets[1] = deselectedTriangleKeySet;
	return computedSets;
  }



  /**
   * Wraps a new indexed geometry in a DynamicShape3D tagged with a SharpSurfaceProcessor of the
   * given type. Type 1 gets a double-sided filled appearance and any other type gets 4-pixel
   * points. The shape is registered through addMeshGraph without replacing that appearance and is
   * attached under modelBG.
   */
  public void addGeometry(IndexedGeometryArray iGeometry, int geomType)
  {
    Java3DUtils.setStandardPermissions(iGeometry);	
    DynamicShape3D newShape = new DynamicShape3D();
    newShape.setGeometry(iGeometry);
    Java3DUtils.setStandardPermissions(newShape);

    // add geometry info 
    SharpSurfaceProcessor geomInfo =
		new SharpSurfaceProcessor(geomType);
    newShape.setUserData((Object)geomInfo);

    // add appearance
    Appearance appearance = new Appearance();
    Java3DUtils.setStandardPermissions(appearance);

	// Type 1 means triangles and 2 means points, as growTetrahedra passes them.
	if (geomType == 1) // triangles
	{
	  PolygonAttributes polyattr =
		new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
							  PolygonAttributes.CULL_NONE,
							  0.0f,
							  true);
	  appearance.setPolygonAttributes(polyattr);
	}
	else // points
	{
	  PointAttributes pta = new PointAttributes();
	  pta.setPointSize(4.0f);
	  pta.setCapability(0);
	  pta.setCapability(1);
	  appearance.setPointAttributes(pta);
	}
    newShape.setAppearance(appearance);

    // update the connectivity graphs
    addMeshGraph(iGeometry, newShape, false);

	// Only triangle shapes get a "Group n" entry in the selection list.
	if (geomType == 1)
	  addToTriangleGroupList();

    // add the shape to model BG
    modelBG.detach();
    // modelBG is detached while the child is added and then reattached under modelTG.
    modelBG.addChild(newShape);

    // add BG to model.
	modelTG.addChild(modelBG);
	// Refreshes the frame's scene tree view to show the new shape.
	canvasFrame.updateTreePane();
  }

  /**
   * Appends "Group n", where n is the current list size, so a list ending at "Group 2" gains
   * "Group 3". Listeners are removed around setListData so that replacing the data does not fire
   * the selection callback, then put back.
   */
  public void addToTriangleGroupList()
  {
	// get existing list label strings	
	Vector listVector = panelGUI.getListVector();
    // The group list must be the first list added to the panel, which addGUIElements ensures.
    JList lister = (JList) listVector.elementAt(0);
	ListModel model = lister.getModel();
    String[] labels = new String[model.getSize()+1];
	for (int i=0; i<model.getSize(); i++)
	  {
		labels[i] = (String) model.getElementAt(i);
	  }
	labels[model.getSize()] = new String(GROUPSTRING + model.getSize());

	// remove old listeners, update string labels, add old listeners
	ListSelectionListener[] listeners = lister.getListSelectionListeners();
	// Detaching the listeners first means the list model swap below cannot run the group-selection
	// callback.
	for (int i=0; i<listeners.length; i++)
	{
	  lister.removeListSelectionListener(listeners[i]);
	}
	lister.setListData(labels);
	for (int i=0; i<listeners.length; i++)
	{
	  lister.addListSelectionListener(listeners[i]);
	}

	System.out.println("Param Window: added shape to history: " + labels[model.getSize()]);
  }

  /**
   * Makes two passes over the dataset's shapes. The first totals the vertex counts to size
   * particles; the second copies each shape's coordinates in order, so shape 0's vertices come
   * first, followed by shape 1's.
   */
  public void getParticleData(int particleObjectIndex)
  {
    // Get a list of the shape nodes
    BranchGroup branchParent = canvas3D.searchTree(particleObjectIndex);
    Renderer canvas3D = this.canvas3D;
    Vector shapeVector = Renderer.saveGroup(branchParent);
    int particleIndex = 0;
    int numParticles = 0;
    GeometryArray geom;

    for (int i=0; i<shapeVector.size(); i++)
    {
      Shape3D object_I = (Shape3D) shapeVector.elementAt(i);
      geom = (GeometryArray) object_I.getGeometry();
      numParticles += geom.getVertexCount();
    }
    particles = new Point3f[numParticles];

    // Each shape's vertices are read into a temporary array of fresh points, then appended at
    // particleIndex.
    for (int i=0; i<shapeVector.size(); i++)
    {
      Shape3D object_I = (Shape3D) shapeVector.elementAt(i);
      geom = (GeometryArray) object_I.getGeometry();
      Point3f[] particlesTemp = new Point3f[geom.getVertexCount()];
      for (int j=0; j<geom.getVertexCount(); j++)
      {
        particlesTemp[j] = new Point3f();
      }
      Java3DGeometryUtils.universalGetCoordinates(particlesTemp, geom);
      for (int j=0; j<particlesTemp.length; j++)
      {
        particles[particleIndex++] = particlesTemp[j];
      }
	}
  }


  /**
   * Advances timeStepIndex and moves the attractor there. The field is then wrapped, so with 10
   * particles an index of 10 becomes 0.
   */
  public void nextTimeStep()
  {
	moveAttractorToParticle(++timeStepIndex);
	if (particles == null)
	  return;
    if (timeStepIndex >= particles.length)
	{
      timeStepIndex = 0;
	}
	else if (timeStepIndex < 0)
	{
      timeStepIndex = particles.length - 1;
	}
  }

  /**
   * The mirror of nextTimeStep: stepping back from 0 moves the attractor to the last particle, and
   * the field wraps the same way.
   */
  public void previousTimeStep()
  {
	moveAttractorToParticle(--timeStepIndex);
	if (particles == null)
	  return;
    if (timeStepIndex >= particles.length)
	{
      timeStepIndex = 0;
	}
	else if (timeStepIndex < 0)
	{
      timeStepIndex = particles.length - 1;
	}
  }

  /**
   * Places the attractor sphere at the chosen particle, expressed in the edited model's local
   * frame. The particle's offset is applied first, then the particle dataset's local-to-world
   * transform, then the inverse of the edited model's local-to-world transform. attractorPt
   * receives the same point for growTetrahedra.
   */
  public void moveAttractorToParticle(int particleIndex)
  {
	boolean optVerbose = false;
    // find the geometry of the particle dataset & transform; make sure it's in the tree
    BranchGroup branchParent = canvas3D.searchTree(particleObjectIndex);
    // Shows an error and stops if no particle dataset has been chosen or if it is no longer in the
    // scene tree.
    if ((particleObjectIndex == Integer.MIN_VALUE) || (branchParent == null))
	{
	  String paneMessage =
		new String("Could not find particle data. " +
				   "Make sure you have selected a particle dataset.");
	  myDialog.showMessageDialog(canvasFrame, paneMessage,
								 "Particle Data not found",
								 JOptionPane.ERROR_MESSAGE);
	  return;
	}
    Shape3D object_I;

	// make sure the particle index isn't outside the range.
    if (particleIndex >= particles.length)
	{
      // The local index wraps, so length becomes 0 and -1 becomes length−1; the caller's field is
      // wrapped separately.
      particleIndex = 0;
	}
	else if (particleIndex < 0)
	{
      particleIndex = particles.length - 1;
	}

    // transformations for the dataset containing the attractor
    Renderer canvas3D = this.canvas3D;
    Vector shapeVector = Renderer.saveGroup(branchParent);
    Transform3D particlesTransform = new Transform3D();
    // Only the first shape's transform stands for the whole dataset, both here and for the edited
    // model below.
    object_I = (Shape3D) shapeVector.elementAt(0);
    object_I.getLocalToVworld(particlesTransform);

    Renderer editingCanvas = canvas3D;
    // transformations for the object being edited
    branchParent = canvas3D.searchTree(editingObjectIndex);
    // The edited model's first shape supplies the transform that is later inverted.
    shapeVector = Renderer.saveGroup(branchParent);
    Transform3D objectTransform = new Transform3D();
    object_I = (Shape3D) shapeVector.elementAt(0);
    object_I.getLocalToVworld(objectTransform);

	if (optVerbose)
	  System.out.println("attractorPt[" + particleIndex + "]=" + particles[particleIndex]);
	// Starting from the origin, the particle translation gives the particle position.
	attractorPt.set(0.0f, 0.0f, 0.0f);
	Transform3D particle = new Transform3D();
	particle.set(new Vector3f(particles[particleIndex++]));
	if (optVerbose)
	  System.out.println("particle =[" + particle + "]");
	if (optVerbose)
	  System.out.println("particlesTransform =[" + particlesTransform + "]");

	particle.transform(attractorPt);
	// Moves the point into world coordinates.
	particlesTransform.transform(attractorPt);
	if (optVerbose)
	  System.out.println("particlesTransform*particle*attractorPt =[" + attractorPt + "]");

	Transform3D objectTransformInv = new Transform3D();
	objectTransformInv.invert(objectTransform);
	if (optVerbose)
	  System.out.println("objectTransformInv =[" + objectTransform + "]");
	// Moves the point from world coordinates into the edited model's frame.
	objectTransformInv.transform(attractorPt);
	if (optVerbose)
	  System.out.println("objectTransformInv*particlesTransform*attractorPt =[" + attractorPt + "]");
	// This round trip back to world coordinates feeds only the verbose print.
	Point3f test = new Point3f(attractorPt);
	objectTransform.transform(test);
	if (optVerbose)
	  System.out.println
		("objectTransform*objectTransformInv*particlesTransform*attractorPt =[" + test + "]");

	// mul(a, b) stores a × b in this object, so the result is objectTransformInv ×
	// particlesTransform × particle, matching the point computed above.
	attractorTransform.set(particle);
	attractorTransform.mul(particlesTransform, attractorTransform);
	attractorTransform.mul(objectTransformInv, attractorTransform);
	double scale = attractorTransform.getScale();
	if (optVerbose)
	  System.out.println("Scale is " + scale);
    // Forcing the scale to 1 keeps the sphere at its set radius even when the dataset transforms
    // scale.
    attractorTransform.setScale(1.0);
    attractorTG.setTransform(attractorTransform);

	// Attached once; later calls move the sphere only through attractorTG.
	if (!attractorPresent)
	{
	  modelTG.addChild(attractorBG);
	  attractorPresent = true;
	}
  }

  /**
   * Grows two new triangle layers from the selected patch. The fully selected triangles are split
   * into alternating kept and dropped sets, and each kept triangle gets an apex lifted off its
   * centroid along its face normal, bent and scaled by the attractor when one is present. Layer 1
   * joins each kept triangle's corners to its apex; layer 2 joins apexes of kept triangles that
   * meet around a vertex or around a dropped triangle. Unless testRender is set, both layers
   * become new shapes through addGeometry.
   */
  public void growTetrahedra(
	DynamicIndexedGeometryArray passedGeom,
	MeshGraph passedGraph,
	Collection selectedIndexSet, boolean testRender)
  {
	// An empty selection does nothing.
	if (selectedIndexSet.size() == 0)
	  return;
	
	int i;
	int vertsPerFace = passedGeom.vertsPerFace;
	System.out.println("There are " + selectedIndexSet.size() +
					   " selected vertices.");

	// This also trims selectedIndexSet down to vertices of fully selected triangles.
	Set keySet = getSelectedTriangles(passedGeom,
										 passedGraph, selectedIndexSet);

	// The mesh is reset to grey and the remaining selection painted green.
	if (!testRender)
	{
	  resetMeshColor(passedGeom);
	  // temporarily paint the remaining 1-neighborhood
	  selectVertices(passedGeom, selectedIndexSet,
				   new Color3f(0.2f, 0.6f, 0.2f));
	}
	  System.out.println("There are " + keySet.size() +
						 " selected triangles.");
	  System.out.println("There are " + selectedIndexSet.size() +
						 " selected vertices.");


	// This consumes keySet; afterwards only the two result sets carry the triangles.
	Set[] alternatedSelection =
	  selectAlternatingTriangles
		  (passedGeom, passedGraph, keySet);

	Set selectedKeySet = alternatedSelection[0];
	Set deselectedKeySet = alternatedSelection[1];

	// With no kept triangle there is nothing to grow.
	if (selectedKeySet.size() == 0)
	  return;
	System.out.println("There are " + selectedKeySet.size() +
					   " alternated selected triangles.");
	System.out.println("There are " + selectedIndexSet.size() +
					   " selected vertices.");

	IndexedGeometryArray byRefGeometry = passedGeom.getGeometry();
    DynamicIndexedGeometryArrayUpdater geometryUpdater =
			passedGeom.getGeometryUpdater();
    int numVertices = passedGeom.numVertices;
    int numIndices = passedGeom.numIndices;
    int[] updateIndices = geometryUpdater.updateIndices;
    float[] updateCoords = geometryUpdater.updateCoords;
    float[] updateNormals = geometryUpdater.updateNormals;
    float[] updateColors = geometryUpdater.updateColors;
	int updateFlags = 15;

	// The average edge length sets the apex height below.
	double avgEdgeLength = 
	  passedGraph.computeAverageEdgeLength();
	System.out.println("Edge Length average is " + avgEdgeLength + ".");

	// these maps contain layer to layer indices
	HashMap mapLayer0ToLayer1Indices = new HashMap();
	// mapLayer0ToLayer1Indices maps an original vertex index to its slot in the new arrays, and
	// this map sends a kept triangle's face index to its apex slot.
	HashMap mapTriangleKeysToApexIndices = new HashMap();

	// set up geometry memory for the "moved" layer of vertices.
	float[] newCoords;
	float[] newNormals;
	float[] newColors;
	// The new arrays hold a copy of each selected vertex followed by one apex per kept triangle;
	// 10 vertices and 4 kept triangles need 14 slots.
	int numTetrahedra = selectedKeySet.size();

	int newVertexCount = selectedIndexSet.size() + numTetrahedra;
	newCoords = new float[newVertexCount*3];
	newNormals = new float[newVertexCount*3];
	newColors = new float[newVertexCount*3];
	// Each kept triangle yields 3 side triangles of 3 indices, so 4 triangles need 36 indices.
	int[] newIndices = new int[selectedKeySet.size()*3*3];

    int j;
    int newIndex = 0;
	int updateIndex;
	int absUpdateIndex;
	int absNewIndex;
	int newMaxValidIndex = 0;

	System.out.println("There are " + selectedIndexSet.size() +
					   " selected vertices.");
	// update first layer of vertices and add new vertices, and map old->new
	float avgAttractorDistance = 0.0f;
    // Selected vertices are copied into slots 0 onwards in iteration order, recording each
    // original index against its new slot.
    Iterator vertexIter = selectedIndexSet.iterator();
	while (vertexIter.hasNext())
	  {
		updateIndex = ((Integer) vertexIter.next()).intValue();

		absUpdateIndex =    3*updateIndex;
		absNewIndex =	    3*newIndex;
		// we can now assume that all vertexIndices are at least less than the capacity of the
		// array; an updated vertex is "local" with respect to its triangles.
		newCoords[absNewIndex] = updateCoords[absUpdateIndex];
		newCoords[absNewIndex + 1] = updateCoords[absUpdateIndex + 1];
		newCoords[absNewIndex + 2] = updateCoords[absUpdateIndex + 2];
		newNormals[absNewIndex] = updateNormals[absUpdateIndex];
		newNormals[absNewIndex + 1] = updateNormals[absUpdateIndex + 1];
		newNormals[absNewIndex + 2] = updateNormals[absUpdateIndex + 2];
		newColors[absNewIndex] = updateColors[absUpdateIndex];
		newColors[absNewIndex + 1] = updateColors[absUpdateIndex + 1];
		newColors[absNewIndex + 2] = updateColors[absUpdateIndex + 2];

		mapLayer0ToLayer1Indices.put(new Integer(updateIndex), new Integer(newIndex));

		// Distances are summed here and divided by the vertex count after the loop to give the
		// average attractor distance.
		if (attractorPresent)
		{
		  Point3f dataPt = new Point3f(newCoords[absNewIndex],
									   newCoords[absNewIndex+1],
									   newCoords[absNewIndex+2]);
		  avgAttractorDistance += dataPt.distance(attractorPt);
		}

		newIndex++;
	  }

	// final average, normalization
	avgAttractorDistance /= (float) selectedIndexSet.size();


	 // Apexes are placed right after the copied vertices, starting at slot newMaxValidIndex+1.
	 newMaxValidIndex = newIndex-1;

	System.out.println("PrePass : geom has " +
					   passedGeom.numIndices +
					   " indices and " +
					   passedGeom.numValidIndices + " valid indices.");
			
	int pct = 1;
	int pos = 0;
	int length = selectedKeySet.size();

	// add the new vertices and construct new triangles, using selectedindices and
	// an updated version of the graph index mapping

	int addedVertices = 0;

	int newVertexIndex = 0;
	int oldAbsIndices[] = new int[vertsPerFace];
	int oldVertexIndices[] = new int[vertsPerFace];
	int newVertexIndices[] = new int[vertsPerFace];

	Vector3f triNorm, triNorm2, edgeVec1, edgeVec2;
	Vector3f tetApex;

	// have to get the apex of the tetrahedron.
    int numValidIndices = 0;
	Integer triKey;
    GraphFace thisPolygon;
	GraphNode[] vertices;
    Iterator tetKeyIter = selectedKeySet.iterator();

	// Each kept triangle produces one apex and three side triangles.
	while (tetKeyIter.hasNext())
	  {
		triKey = (Integer) tetKeyIter.next();

		// retrieve triangle corner vertices and find the corresponding "local"
		// vertex indices
		thisPolygon = passedGraph.getFace(triKey);
		// Faces the graph cannot find are skipped and reported.
		if (thisPolygon != null)
		{
		  vertices = thisPolygon.getGraphNodes();
		  for (i=0; i<vertsPerFace; i++)
		  {
			oldVertexIndices[i] = vertices[i].getIndex();
		  }
		  for (i=0; i<vertsPerFace; i++)
		  {
			oldAbsIndices[i] = oldVertexIndices[i]*3;
		  }

		  // generate the tetrahedron apex vertex, starting from the base centroid
		  tetApex  = new Vector3f(0.0f, 0.0f, 0.0f);

		  // Sums the corners and divides by 3, giving the centroid; corners at x = 0, 3 and 6 give
		  // x = 3.
		  for (i=0; i<vertsPerFace; i++)
		  {
			tetApex.x += updateCoords[oldAbsIndices[i]];
			tetApex.y += updateCoords[oldAbsIndices[i]+1];
			tetApex.z += updateCoords[oldAbsIndices[i]+2];
		  }
		  tetApex.x /= 3.0f;
		  tetApex.y /= 3.0f;
		  tetApex.z /= 3.0f;

		  // attractor pull and deflection
		  float attractorAlpha = 0.0f;
		  float attractorBeta = 0.0f;
		  Vector3f baseToAttractor = null;
		  float attractorDistance = 0.0f;
		  // When positive, strength scales by average / own distance: strength 2, average 4 and
		  // distance 2 give alpha 4. When negative, the scale is −strength × own distance /
		  // average, so −2 with distance 8 and average 4 gives 4. Beta is deflection × average /
		  // distance².
		  if (attractorPresent)
		  {
			baseToAttractor = new Vector3f(attractorPt);
			baseToAttractor.sub(tetApex);
			attractorDistance = baseToAttractor.length();
			if (attractorStrength > 0)
			  attractorAlpha = attractorStrength*avgAttractorDistance/attractorDistance;
			else
			  attractorAlpha = -attractorStrength*attractorDistance/avgAttractorDistance;
			if (attractorDeflectionStrength > 0)
			  attractorBeta = 
				attractorDeflectionStrength*avgAttractorDistance/(attractorDistance*attractorDistance);
			else
			  attractorBeta = 0.0f;
			// Normalized so that the interpolation below blends toward a unit direction.
			baseToAttractor.normalize();
		  }

		  triNorm = new Vector3f(0.0f, 0.0f, 0.0f);

		  triNorm2 = new Vector3f(0.0f, 0.0f, 0.0f);
		  edgeVec1 = new Vector3f();
		  edgeVec2 = new Vector3f();
			// The edges run from corner 0 to corners 1 and 2, and their cross product gives the
			// face normal, with a sign set by the winding.
			edgeVec1.sub(new Vector3f(updateCoords[oldAbsIndices[0  ]],
									  updateCoords[oldAbsIndices[0]+1],
									  updateCoords[oldAbsIndices[0]+2]),
						 new Vector3f(updateCoords[oldAbsIndices[1  ]],
									  updateCoords[oldAbsIndices[1]+1],
									  updateCoords[oldAbsIndices[1]+2]));
			edgeVec2.sub(new Vector3f(updateCoords[oldAbsIndices[0  ]],
									  updateCoords[oldAbsIndices[0]+1],
									  updateCoords[oldAbsIndices[0]+2]),
						 new Vector3f(updateCoords[oldAbsIndices[2  ]],
									  updateCoords[oldAbsIndices[2]+1],
									  updateCoords[oldAbsIndices[2]+2]));
			triNorm.cross(edgeVec1, edgeVec2);
			triNorm.normalize();
			// interpolate sets the normal to (1−beta) × normal + beta × direction, so beta 0.25 is
			// 75% normal and 25% toward the attractor; alpha then scales its length.
			if (attractorPresent)
			{
			  if (attractorDeflectionStrength > 0)
				triNorm.interpolate(baseToAttractor, attractorBeta);
			  if (attractorAlpha > 0)
				triNorm.scale(attractorAlpha);
			}
			// The height factor is layerDistance × avgEdgeLength / √3, so 1 × 0.6 / 1.732 ≈ 0.346,
			// applied on top of any attractor scaling.
			triNorm.scale(layerDistance*(float)avgEdgeLength/(float)Math.sqrt(3.0));
		  triNorm2.z = 0.0f;
		  triNorm2.y = 0.0f;
		  triNorm2.x = 0.0f;

		  // Summing the three corner vertex normals gives a reference direction, and the offset is
		  // flipped when it points against that direction.
		  for (i=0; i<3; i++)
		  {
			triNorm2.x += updateNormals[oldAbsIndices[i]+0];
			triNorm2.y += updateNormals[oldAbsIndices[i]+1];
			triNorm2.z += updateNormals[oldAbsIndices[i]+2];
		  }
		  triNorm2.normalize();

		  if (triNorm.dot(triNorm2) < 0.0f)
			triNorm.negate();

		  tetApex.x += triNorm.x;
		  tetApex.y += triNorm.y;
		  tetApex.z += triNorm.z;

		  // Apex slots run consecutively after the copied vertices, one per processed triangle.
		  newVertexIndex = newMaxValidIndex+1;

		  int absNewVertexIndex = newVertexIndex*3;
		  newCoords[absNewVertexIndex] = tetApex.x;
		  newCoords[absNewVertexIndex+1] = tetApex.y;
		  newCoords[absNewVertexIndex+2] = tetApex.z;
		  mapTriangleKeysToApexIndices.put(triKey, new Integer(newVertexIndex));

		  // normalize vertex normal
		  newNormals[absNewVertexIndex] = triNorm2.x;
		  newNormals[absNewVertexIndex + 1] = triNorm2.y;
		  newNormals[absNewVertexIndex + 2] = triNorm2.z;
		  // The apex normal is normalized, with a zero length replaced by 0.000001 to avoid
		  // dividing by zero.
		  float normlen = DynamicIndexedGeometryArray.nativeLength(newNormals, newVertexIndex);
		  if (normlen == 0.0f)
			normlen = 0.000001f;
		  newNormals[absNewVertexIndex] /= normlen; 
		  newNormals[absNewVertexIndex + 1] /= normlen;
		  newNormals[absNewVertexIndex + 2] /= normlen;

		  // color the "new tetrahedra" 
		  newColors[absNewVertexIndex] = 0.6f;
		  newColors[absNewVertexIndex + 1] = 0.2f;
		  newColors[absNewVertexIndex + 2] = 0.2f;

		  // numValidIndices stays 0, so triangle t writes indices at t × 9: the first at 0 to 8,
		  // the second at 9 to 17.
		  int absNewIndexLocation = numValidIndices + addedVertices*3*3;
		  // Side triangle i is (corner i, corner i+1, apex) in new slots, so corners a, b, c give
		  // (a,b,apex), (b,c,apex), (c,a,apex).
		  for (i=0; i<vertsPerFace; i++)
		  {
			newVertexIndices[0] = ((Integer)
								   mapLayer0ToLayer1Indices.get
								   (new Integer(oldVertexIndices[(i)%vertsPerFace])))
			  .intValue();
			newIndices[absNewIndexLocation + i*vertsPerFace] = newVertexIndices[0];
			newVertexIndices[1] = ((Integer)
								   mapLayer0ToLayer1Indices.get
								   (new Integer(oldVertexIndices[(i+1)%vertsPerFace])))
			  .intValue();
			newIndices[absNewIndexLocation + i*vertsPerFace + 1] = newVertexIndices[1];
			newVertexIndices[2] = newVertexIndex;
			newIndices[absNewIndexLocation + i*vertsPerFace + 2] = newVertexIndices[2];
		  }
		  addedVertices++;
		  newMaxValidIndex++;
		}
		else
		{
		  System.out.println("skipped triangle {" + thisPolygon + "}");
		}
		pos++;
	  }

	// Coordinates, normals and colours share one index array in the layer-1 shape.
	if (!testRender)
	  {
		int geometryFlags =
		  TriangleArray.COORDINATES |
		  TriangleArray.COLOR_3 |
		  TriangleArray.NORMALS;
		IndexedTriangleArray itris = new IndexedTriangleArray(newVertexCount, geometryFlags,
															  newIndices.length);
		itris.setCoordinates(0, newCoords);
		itris.setCoordinateIndices(0, newIndices);
		itris.setNormals(0, newNormals);
		itris.setNormalIndices(0, newIndices);
		itris.setColors(0, newColors);
		itris.setColorIndices(0, newIndices);
		addGeometry(itris, 1);
      }

    System.out.println("Pass 1 : geom has " +
					   (newCoords.length/3) +
					   " coordinates and " +
					   numValidIndices + " valid indices.");

	// build the next layer of triangles from the tetrahedron apexes
	mapLayer0ToLayer1Indices.clear();

	int newIndexCount;
	int absNewIndex1;
	int newIndex1;

	// The cleared vertex map is reused to send an apex slot in the layer-1 arrays to its slot in
	// the layer-2 arrays.
	int numNewLayerTriangles =
	  selectedIndexSet.size();

	// Layer 2 contains only the apexes.
	newVertexCount = mapTriangleKeysToApexIndices.size();
	newIndexCount =
	  (numNewLayerTriangles)*3*2;

    float[] newCoords2;
    float[] newNormals2;
    float[] newColors1;
    int[] newIndices1;

	newCoords2 = new float[newVertexCount*3];
	newNormals2 = new float[newVertexCount*3];
	newColors1 = new float[newVertexCount*3];
	newIndices1 = new int[newIndexCount];

	newIndex1 = 0;
	int addedTris = 0;
    Iterator apexValueIter;

	System.out.println("There are " +
					   newVertexCount +
					   " tetraheda apexes.");
	// Layer-2 indices collect in a growable list because the number of triangles is not known in
	// advance.
	ArrayList newIndicesArray = new ArrayList();

	// add first layer's tetrahedron apexes, and color them green.
	apexValueIter = mapTriangleKeysToApexIndices.values().iterator();
	// Copies each apex into the layer-2 arrays, coloured green, and records its new slot.
	while (apexValueIter.hasNext())
	  {
		updateIndex = ((Integer) apexValueIter.next()).intValue();
		absUpdateIndex = 3*updateIndex;
		absNewIndex1 = 3*newIndex1;
		newCoords2[absNewIndex1] = newCoords[absUpdateIndex];
		newCoords2[absNewIndex1 + 1] = newCoords[absUpdateIndex+1];
		newCoords2[absNewIndex1 + 2] = newCoords[absUpdateIndex+2];
		newColors1[absNewIndex1] = 0.0f;
		newColors1[absNewIndex1 + 1] = 1.0f;
		newColors1[absNewIndex1 + 2] = 0.0f;
		newNormals2[absNewIndex1] = newNormals[absUpdateIndex];
		newNormals2[absNewIndex1 + 1] = newNormals[absUpdateIndex+1];
		newNormals2[absNewIndex1 + 2] = newNormals[absUpdateIndex+2];
		mapLayer0ToLayer1Indices.put(new Integer(updateIndex), new Integer(newIndex1));
		newIndex1++;
	  }

	pct = 1;
	pos = 0;
	length = selectedIndexSet.size();
	Integer[] triKeys = new Integer[3];
    
	Iterator nodeIter = selectedIndexSet.iterator();
	// For each selected vertex, the fully selected triangles around it are looked up again. Only
	// when exactly three of them were kept do their apexes form one layer-2 triangle; vertices
	// with any other count add nothing.
	while (nodeIter.hasNext())
	{
	  updateIndex = ((Integer) nodeIter.next()).intValue();

	  triKeys = (Integer[])
		getSelectedTriangleKeys(passedGeom,
								   passedGraph,
								   selectedIndexSet,
								   updateIndex);
	  int newIndexLocation = addedTris*vertsPerFace;

	  int tmpIdx = 0;
	  int pass1Index;
	  int pass2Index;

	  // if all triangles in this list are marked "new", add a triangle of "new" vertices
	  // to the "new" index set.
	  int numTets = 0;
	  for (i=0; i<triKeys.length; i++)
	  {
		if (selectedKeySet.contains(triKeys[i]))
		  numTets++;
	  }
	  if (numTets == 3)
	  {
		tmpIdx = 0;
		for (i=0; i<triKeys.length; i++)
		{
		  if (selectedKeySet.contains(triKeys[i]))
		  {
			// The apex slot in layer 1 is translated to its layer-2 slot through the two maps.
			pass1Index = ((Integer)
						  mapTriangleKeysToApexIndices.get(triKeys[i]))
			  .intValue();
			pass2Index = ((Integer)
						  mapLayer0ToLayer1Indices.get(new Integer(pass1Index)))
			  .intValue();
			newIndicesArray.add(new Integer(pass2Index));
		  tmpIdx++;
		  }
		}
		if (tmpIdx<3)
		  System.out.println("SHOULD NEVER BE HERE!");
		addedTris++;
	  }
	  pos++;
	}

	// Holds vertsPerFace keys, so each dropped face can have at most that many neighbours.
	triKeys = new Integer[vertsPerFace];
	// also add triangles whose adjacent neighbors are all selected
	Iterator deselectedIter = deselectedKeySet.iterator();
	// A dropped triangle whose three neighbours were all kept gets a layer-2 triangle over it,
	// built from those neighbours' apexes.
	while (deselectedIter.hasNext())
	  {
		triKey = (Integer) deselectedIter.next();

		thisPolygon = passedGraph.getFace(triKey);
		GraphFace[] triNeighbors = thisPolygon.getNeighbors();
		int pass1Index;
		int pass2Index;

		boolean generateTri = false;
		int tmpTest = 0;
		for (i=0; i<triNeighbors.length; i++)
		{
		  triKeys[i] = new Integer(triNeighbors[i].getIndex());
		  if (selectedKeySet.contains(triKeys[i]))
			tmpTest++;
		}											
		if (tmpTest == 3)
		  generateTri = true;

		int newIndexLocation = addedTris*vertsPerFace;
		  
		if (generateTri == true)
		  {
			for (i=0; i<3; i++)
		  {
			pass1Index = ((Integer)
						  mapTriangleKeysToApexIndices.get(triKeys[i]))
			  .intValue();
			pass2Index = ((Integer)
						  mapLayer0ToLayer1Indices.get(new Integer(pass1Index)))
			  .intValue();
			newIndicesArray.add(new Integer(pass2Index));
		  }
		addedTris++;
	  }
		pos++;
	  }
	// Copies the collected indices into an int array sized to the actual count.
	newIndices1 = new int[newIndicesArray.size()];
	for (i=0; i<newIndicesArray.size(); i++)
	  {
		newIndices1[i] = ((Integer) newIndicesArray.get(i)).intValue();
	  }


	// Layer 2 becomes a triangle shape, or in test mode a point shape (type 2) that carries
	// colours but no normals.
	if (!testRender)
	  {
		int geometryFlags =
		  TriangleArray.COORDINATES |
		  TriangleArray.COLOR_3 |
		  TriangleArray.NORMALS;
		IndexedTriangleArray itris = new IndexedTriangleArray
		  (newVertexCount, geometryFlags, newIndices1.length);
		itris.setCoordinates(0, newCoords2);
		itris.setCoordinateIndices(0, newIndices1);
		itris.setNormals(0, newNormals2);
		itris.setNormalIndices(0, newIndices1);
		itris.setColors(0, newColors1);
		itris.setColorIndices(0, newIndices1);
		
		addGeometry(itris, 1);    
      }
	else
	  {
		int geometryFlags =
		  PointArray.COORDINATES |
		  PointArray.COLOR_3;

		IndexedPointArray ipoints = 
		  new IndexedPointArray(newVertexCount,
								   geometryFlags, newIndices1.length);
		ipoints.setCoordinates(0, newCoords2);
		ipoints.setCoordinateIndices(0, newIndices1);
		ipoints.setColors(0, newColors1);
		ipoints.setColorIndices(0, newIndices1);
		
		addGeometry(ipoints, 2);    
	  }


    System.out.println("Pass 2 : geom has " +
					   passedGeom.numIndices +
					   " indices and " +
					   passedGeom.numValidIndices + " valid indices.");
  }


  /**
   * Prints each key next to the value at the same position of values().
   */
  private void printMap(Map printMe)
  {
	Object[] mapItems = null;
	mapItems = (Object[]) printMe.values().toArray();
	Object[] mapKeys = null;
	mapKeys = (Object[]) printMe.keySet().toArray();
	for (int i=0; i<mapItems.length; i++)
	  {
		System.out.println
		("key = {" + mapKeys[i] + "} --> " + "item = {" + mapItems[i] + "}");
	  }
  }

}
