package app;

import datastructures.SceneFile;

import gui.j3d.MouseSelectionAdapter;
import gui.j3d.MouseTransformAdapter;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.j3d.Background;
import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.event.MouseInputAdapter;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import utils.Java3DUtils;

import view.VUniverse;

/**
 * The 3-D canvas: a scene of lights, a background and the datasets, each
 * added under its own pickable spin transform and found again by the
 * SceneFile in its user data.
 */
public class Renderer extends Canvas3D  {


    public BranchGroup behaviorG = new BranchGroup();

    //   surface display node components:
    public TransformGroup objTrans = new TransformGroup();
    public TransformGroup objScale;
    public TransformGroup interfaceTrans = new TransformGroup();
    public Color3f bgColor = new Color3f( 0.35f, 0.35f, 0.35f );
    public Background bgNode = new Background( bgColor );
    public TransformGroup lightsTG = null;


    public VUniverse universe3D;
    BranchGroup objRoot, objShapes;
    public BoundingSphere bounds;

    // dataset currently selected by the mouse; -1 means none
    int selected_dataset = -1;

    private MouseTransformAdapter mouseTransformAdapter ;
    private MouseSelectionAdapter mouseSelectionAdapter ;

    Renderer(GraphicsConfiguration graphicsConfiguration) {
        super(graphicsConfiguration);
    }

    Renderer(int width, int height, GraphicsConfiguration graphicsConfiguration) {
        this(graphicsConfiguration);
        setBounds(new Rectangle(0, 0, width, height));
        universe3D = new VUniverse(this);
        BranchGroup scene = createSceneGraph();
        scene.setCapability(3);
        getScreen3D();
        universe3D.addBranchGraph(scene);
    }


    public BranchGroup createSceneGraph() {
        objRoot = new BranchGroup();//scene root
        Java3DUtils.setStandardPermissions(objRoot);
        Java3DUtils.setStandardPermissions(objTrans);
        objScale = new TransformGroup();
        Java3DUtils.setStandardPermissions(objScale);
        Transform3D t3d = new Transform3D();
        t3d.setScale(1.0);
        objScale.setTransform(t3d);
        objScale.setCapability(12);

        // bounding sphere used for light influencing bounds and background bounds
        bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100.0);

        BranchGroup lightsBG = new BranchGroup();
        Java3DUtils.setStandardPermissions(lightsBG);
        lightsBG.setUserData(new SceneFile(-1));
        lightsTG = new TransformGroup();
        lightsTG.setCapability(12);
        lightsTG.setCapability(13);
        lightsTG.setCapability(14);
        lightsTG.setCapability(17);
        lightsTG.setCapability(18);


        Transform3D lightsTransform = new Transform3D();
        lightsTG.setTransform(lightsTransform);


        Color3f light1Color = new Color3f(1.0f, 1.0f, 0.9f);
        Vector3f light1Direction = new Vector3f(4.0f, -7.0f, -12.0f);
        Color3f light2Color = new Color3f(.3f, .3f, 0.4f);
        Vector3f light2Direction = new Vector3f(-6.0f, -2.0f, -1.0f);

        lightsTG.addChild(lightsBG);
        DirectionalLight light1 = new DirectionalLight(light1Color, light1Direction);
        light1.setInfluencingBounds(bounds);
        DirectionalLight light2 = new DirectionalLight(light2Color, light2Direction);
        light2.setInfluencingBounds(bounds);

        lightsBG.addChild(light1);
        lightsBG.addChild(light2);
        objRoot.addChild(lightsTG);

        // Shapes root:
        objShapes = new BranchGroup();
        Java3DUtils.setStandardPermissions(objShapes);
        objRoot.addChild(objScale);
        objScale.addChild(objShapes);
        objShapes.addChild(objTrans);
        Java3DUtils.setStandardPermissions( behaviorG );
        objRoot.addChild(behaviorG);
        bgNode.setCapability(16);
        bgNode.setCapability(17);
        bgNode.setApplicationBounds(bounds);
        objRoot.addChild(bgNode);
        return objRoot;
    }

    public void setMouseInputAdapter(MouseInputAdapter mia) {
        MouseListener[] mla = getMouseListeners();
        MouseMotionListener[] mmla = getMouseMotionListeners();
        for (int i = 0; i < mla.length; i++) removeMouseListener(mla[i]);
        for (int i = 0; i < mmla.length; i++) removeMouseMotionListener(mmla[i]);
        if (mia != null) {
            addMouseMotionListener(mia);
            addMouseListener(mia);
        }
    }

    public void addChild( BranchGroup child) {
        System.out.println("Renderer::addChild(BranchGroup child)");

        BranchGroup newgroup = new BranchGroup();
        newgroup.setCapability(12);
        newgroup.setCapability(11);
        newgroup.setCapability(14);
        newgroup.setCapability(1);
        Java3DUtils.setStandardPermissions(newgroup);

        TransformGroup spinTg = new TransformGroup();
        Java3DUtils.setStandardPermissions(spinTg);
        spinTg.setPickable(true);
        Transform3D t3d = new Transform3D();
        t3d.setIdentity();
        t3d.setScale(1);
        spinTg.setTransform(t3d);
        spinTg.addChild(child);
        newgroup.addChild(spinTg);
        objTrans.addChild(newgroup);
    }



    // where setViewingTransform put the eye, the point it looks at and its distance
    Transform3D eyeTransform = new Transform3D();
    Point3d viewCenter = new Point3d();
    double viewDistance = 1.0;

    /**
     * Builds the canvas and its scene, with the mouse adapters: a drag turns
     * or moves the scene (or the selected dataset), a click selects the
     * dataset under the mouse.
     */
    public Renderer(Object parent, int width, int height, GraphicsConfiguration graphicsConfiguration) {
        this(width, height, graphicsConfiguration);
        setPreferredSize(new Dimension(width, height));
        mouseTransformAdapter = new MouseTransformAdapter(this);
        setMouseInputAdapter(mouseTransformAdapter);
        mouseSelectionAdapter = new MouseSelectionAdapter(this);
        addMouseListener(mouseSelectionAdapter);
    }

    public VUniverse getVirtualUniverse() {
        return universe3D;
    }

    /**
     * Returns the dataset the mouse selected, or -1 for none (then the mouse moves the whole scene).
     */
    public int getSelectedDataset() {
        return selected_dataset;
    }

    public void setSelectedDataset(int setnum) {
        selected_dataset = setnum;
    }

    /**
     * Fits the view to a dataset: the eye looks along +Z (the depth axis of
     * camera frames, and down in MER site frames) at the dataset's centre,
     * far enough back to see all of it.
     */
    public void setViewingTransform(int setnum) {
        BranchGroup dataset = searchTree(setnum);
        if (dataset == null) return;
        BoundingSphere sphere = getWorldBounds(setnum);
        sphere.getCenter(viewCenter);
        double radius = sphere.getRadius() > 0 ? sphere.getRadius() : 1.0;
        View view = universe3D.getView();
        viewDistance = 1.1 * radius / Math.sin(view.getFieldOfView() / 2.0);
        eyeTransform.rotX(Math.PI);
        eyeTransform.setTranslation(new Vector3d(viewCenter.x, viewCenter.y, viewCenter.z - viewDistance));
        universe3D.setViewingTransform(eyeTransform);
        // the lights turn with the eye, so they shine on the side it sees
        Transform3D lightsTransform = new Transform3D();
        lightsTransform.rotX(Math.PI);
        lightsTG.setTransform(lightsTransform);
        view.setFrontClipPolicy(View.VIRTUAL_EYE);
        view.setBackClipPolicy(View.VIRTUAL_EYE);
        view.setBackClipDistance(viewDistance + 2 * radius);
        view.setFrontClipDistance((viewDistance + 2 * radius) / 1000.0);
        ((SceneFile) dataset.getUserData()).setCenter(viewCenter);
    }

    /**
     * Returns the bounds of a dataset in virtual world coordinates.
     */
    BoundingSphere getWorldBounds(int setnum) {
        Transform3D toWorld = new Transform3D();
        Transform3D t3d = new Transform3D();
        objScale.getTransform(toWorld);
        objTrans.getTransform(t3d);
        toWorld.mul(t3d);
        searchTransformTree(setnum).getTransform(t3d);
        toWorld.mul(t3d);
        BoundingSphere sphere = new BoundingSphere(searchTree(setnum).getBounds());
        sphere.transform(toWorld);
        return sphere;
    }

    /**
     * Turns the selected dataset, or the whole scene when none is selected,
     * about its centre: by angleX about the screen's horizontal axis and by
     * angleY about its vertical axis.
     */
    public void rotate(double angleX, double angleY) {
        Transform3D motion = new Transform3D();
        Transform3D turnY = new Transform3D();
        motion.rotX(angleX);
        turnY.rotY(angleY);
        motion.mul(turnY);
        moveSelection(motion);
    }

    /**
     * Moves the selected dataset, or the whole scene when none is selected,
     * along the screen's axes (x right, y up, z towards the eye), in units
     * of the viewing distance.
     */
    public void translate(double dx, double dy, double dz) {
        Transform3D motion = new Transform3D();
        motion.setTranslation(new Vector3d(dx * viewDistance, dy * viewDistance, dz * viewDistance));
        moveSelection(motion);
    }

    /**
     * Applies a motion given in eye coordinates, about the centre of the
     * selected dataset (or the viewed point), to the dataset's spin
     * transform (or to objTrans).
     */
    void moveSelection(Transform3D motion) {
        TransformGroup target = objTrans;
        Transform3D parentToWorld = new Transform3D();
        Transform3D t3d = new Transform3D();
        objScale.getTransform(parentToWorld);
        Point3d pivot = new Point3d(viewCenter);
        if (selected_dataset >= 0 && searchTree(selected_dataset) != null) {
            target = searchTransformTree(selected_dataset);
            objTrans.getTransform(t3d);
            parentToWorld.mul(t3d);
            getWorldBounds(selected_dataset).getCenter(pivot);
        }
        // world motion = T(pivot) * eye rotation * motion * eye rotation^-1 * T(-pivot)
        Transform3D eyeRotation = new Transform3D(eyeTransform);
        eyeRotation.setTranslation(new Vector3d());
        Transform3D worldMotion = new Transform3D();
        worldMotion.setTranslation(new Vector3d(pivot));
        worldMotion.mul(eyeRotation);
        worldMotion.mul(motion);
        eyeRotation.invert();
        worldMotion.mul(eyeRotation);
        t3d.setIdentity();
        t3d.setTranslation(new Vector3d(-pivot.x, -pivot.y, -pivot.z));
        worldMotion.mul(t3d);
        // new transform = parentToWorld^-1 * world motion * parentToWorld * old transform
        Transform3D transform = new Transform3D(parentToWorld);
        transform.invert();
        transform.mul(worldMotion);
        transform.mul(parentToWorld);
        target.getTransform(t3d);
        transform.mul(t3d);
        target.setTransform(transform);
    }

    /**
     * Removes a dataset (the branch addChild made for it) from the scene.
     */
    public void deleteDataSet(int setnum) {
        Enumeration groups = objTrans.getAllChildren();
        while (groups.hasMoreElements()) {
            Node group = (Node) groups.nextElement();
            if (group instanceof BranchGroup && searchNode(group, setnum, false) != null) {
                ((BranchGroup) group).detach();
                break;
            }
        }
        if (selected_dataset == setnum) selected_dataset = -1;
    }

    /**
     * Returns the TransformGroup just above a dataset (its spin transform), or null.
     */
    public TransformGroup searchTransformTree(int setnum) {
        return (TransformGroup) searchNode(objRoot, setnum, true);
    }

    /**
     * Returns the BranchGroup of a dataset (the one whose user data is its SceneFile), or null.
     */
    public BranchGroup searchTree(int setnum) {
        return (BranchGroup) searchNode(objRoot, setnum, false);
    }

    /**
     * Searches below node, depth first, for the BranchGroup tagged with the
     * SceneFile of dataset setnum; returns it, or its parent if that is
     * wanted and is a TransformGroup.
     */
    static Node searchNode(Node node, int setnum, boolean transformGroup) {
        if (!hasReadableChildren(node)) return null;
        Enumeration children = ((Group) node).getAllChildren();
        while (children.hasMoreElements()) {
            Node child = (Node) children.nextElement();
            Object userData = child.getUserData();
            if (child instanceof BranchGroup && userData instanceof SceneFile && ((SceneFile) userData).getFileNum() == setnum) {
                if (!transformGroup) return child;
                return node instanceof TransformGroup ? node : null;
            }
            Node found = searchNode(child, setnum, transformGroup);
            if (found != null) return found;
        }
        return null;
    }

    static boolean hasReadableChildren(Node node) {
        return node instanceof Group && (!node.isLive() || node.getCapability(Group.ALLOW_CHILDREN_READ));
    }

    /**
     * Returns root and all nodes below it that are instances of the class.
     */
    public Vector getAllClassNodes(Node root, Class nodeClass) {
        Vector nodes = new Vector();
        collectNodes(root, nodeClass, nodes);
        return nodes;
    }

    static void collectNodes(Node node, Class nodeClass, Vector nodes) {
        if (nodeClass.isInstance(node)) nodes.add(node);
        if (!hasReadableChildren(node)) return;
        Enumeration children = ((Group) node).getAllChildren();
        while (children.hasMoreElements()) collectNodes((Node) children.nextElement(), nodeClass, nodes);
    }

    /**
     * Returns the Shape3D nodes in a group (those of a dataset, for instance).
     */
    public static Vector saveGroup(BranchGroup group) {
        Vector shapes = new Vector();
        collectNodes(group, Shape3D.class, shapes);
        return shapes;
    }

    /**
     * Adds a behavior to the scene; it is scheduled wherever the view is.
     */
    public void addBehavior(Behavior behavior) {
        behavior.setSchedulingBounds(new BoundingSphere(new Point3d(), Double.POSITIVE_INFINITY));
        BranchGroup behaviorBranch = new BranchGroup();
        Java3DUtils.setStandardPermissions(behaviorBranch);
        behaviorBranch.addChild(behavior);
        behaviorG.addChild(behaviorBranch);
    }

    public void enableBehavior(Behavior behavior) {
        behavior.setEnable(true);
    }

    public void disableBehavior(Behavior behavior) {
        behavior.setEnable(false);
    }
}
