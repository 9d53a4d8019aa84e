/*
 * Builds a window around a Java 3D Renderer, with a scene graph tree pane on the west, a popup
 * menu on that tree and a Datasets menu bar, and keeps them in step as datasets are added and
 * removed. addDataSet tags each branch with a SceneFile that carries a running dataset number, and
 * that number is the shared key. objectList holds the numbers now rendered, datasetMenus maps them
 * to their menus, and valueChanged turns tree selections back into them through the SceneFile user
 * data. Deleting goes through pane3d, objectList and the menus for each number, then rebuilds the
 * tree once. Dataset menus open side panels in the east slot, one at a time.
 */
package app;

import app.ShowEDRProduct.PopupListener;

import datastructures.SceneFile;
import datastructures.SharpGeometryInfo;

import gui.j3d.SceneGraphTreePane;
import gui.sharp3d.MarsRoverCrackUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import loaders.EDRXYZImageStream;

import mrf.gui.MRF2DUserInterface;

/**
 * The 3-D window: a Renderer with a tree of its scene graph on the left
 * (whose popup deletes the selected datasets) and a menu of the datasets.
 */
public class RenderFrame extends JFrame implements TreeSelectionListener {
    /**
     * The Canvas3D that draws the scene; getCanvas3D returns it as a Canvas3D, so Renderer is one.
     */
    public Renderer pane3d;
    /**
     * objectIndex is the number the next added dataset gets. It only grows, so numbers of deleted
     * datasets are never handed out again, and deleteAll does not reset it.
     */
    SceneGraphTreePane otreePane; public int objectIndex = 0;
    /**
     * Filled by valueChanged from the current tree selection. It holds an Integer dataset number
     * for a selected SceneFile node, or the Node itself for a selected node carrying
     * SharpGeometryInfo; getSelectedObjectIndices keeps only the Integers.
     */
    ArrayList otreePaneSelectedObjects = new ArrayList();
    /**
     * Integer numbers of the datasets now in the scene, in the order they were added; removal is
     * by value, so each number must appear once.
     */
    ArrayList objectList = new ArrayList();
    // one menu per dataset, keyed by dataset number
    public JMenu datasetlist = new JMenu("Datasets");
    /**
     * removeDatasetMenu looks up here the menu it takes out of datasetlist.
     */
    Hashtable datasetMenus = new Hashtable();
    // the XYZ EDR dataset shown, if any
    EDRXYZImageStream xyzEDR = null;
    /**
     * Dataset number of xyzEDR, -1 while none is set; both are passed to each new strike and dip
     * panel.
     */
    int xyzEDRIndex = -1;



    /**
     * Lays out the window and shows it before returning, so a RenderFrame is on screen once
     * constructed.
     */
    public RenderFrame(String title) {
        super(title);

        // Java 3D canvases are heavyweight components, so lightweight Swing popups would be drawn
        // behind the canvas; this makes popups heavyweight.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        // prepare window
        getContentPane().setLayout(new BorderLayout());
        GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
        GraphicsDevice dsp = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        // The best configuration for the default Java 3D template is the one the Canvas3D is
        // created with.
        GraphicsConfiguration bestGC = dsp.getBestConfiguration(template);

        Toolkit javakit = Toolkit.getDefaultToolkit();
        Dimension scrsize = javakit.getScreenSize();
        System.out.println("Screen resolution = " + scrsize);
        // Screens wider than 1600 or taller than 1200 are treated as 1280x1024, so the window does
        // not grow past that size; for example 1920x1080 becomes 1280x1024.
        if (scrsize.width > 1600)  {scrsize.width = 1280; scrsize.height = 1024; }
        if (scrsize.height > 1200) { scrsize.width = 1280; scrsize.height = 1024; }
        // Half the width and 70% of the height: for 1280x1024 that is 640 by 716, since 716.8 is
        // truncated.
        Dimension framesize = new Dimension((int) (0.5f * scrsize.width), (int) (0.7f * scrsize.height));

        pane3d = new Renderer(null, framesize.width, framesize.height, bestGC);
        getContentPane().add(BorderLayout.CENTER, pane3d);

        // Scene Graph Tree
        otreePane = new SceneGraphTreePane(pane3d.getVirtualUniverse(), (int) (0.2f * framesize.width), (int) framesize.height);
        // The tree pane built above is a fifth of the frame width, 128 for a 640 frame, and the
        // full frame height.
        otreePane.setViewType(2);
        otreePane.setLabelType(2);
        otreePane.setShowUnreachableNodes(false);
        otreePaneSelectedObjects = new ArrayList();
        // This frame's valueChanged receives each tree selection change and keeps
        // otreePaneSelectedObjects current.
        otreePane.addTreeSelectionListener(this);
        getContentPane().add(BorderLayout.WEST, otreePane);

        // tree popup menu
        JPopupMenu treePopupMenu = new JPopupMenu();

        // view menu
        JMenu view = new JMenu("View");
        treePopupMenu.add(view);

        // actions menu
        JMenu actions = new JMenu("Actions");
        treePopupMenu.add(actions);
        JMenuItem menuitem;

        // add popup listener
        MouseListener treePopupListener = new PopupListener(treePopupMenu);
        // The PopupListener made for treePopupMenu is attached to the tree's mouse events.
        otreePane.addTreeMouseListener(treePopupListener);

        // initialize popup menu items
        actions.add(menuitem = new JMenuItem("Delete"));
        // Delete works on the dataset numbers selected in the tree, and selected shapes are
        // skipped. Each number is dropped from the renderer, objectList and the menu bar, and the
        // tree is rebuilt once after the loop.
        menuitem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] selectedObjects = getSelectedObjectIndices();
                for (int i = 0; i < selectedObjects.length; i++) {
                    pane3d.deleteDataSet(selectedObjects[i]);
                    // new Integer selects remove(Object), which removes by value; remove(int)
                    // would treat the number as a list position.
                    objectList.remove(new Integer(selectedObjects[i]));
                    removeDatasetMenu(selectedObjects[i]);
                    System.out.println("Object removed, there are now " + objectList.size() + " objects rendered.");
                }
                updateTreePane();
            }
        });

        JMenuBar menubar = new JMenuBar();
        menubar.add(datasetlist);
        setJMenuBar(menubar);

        // pack sizes the window from the preferred sizes of the canvas and the tree before it is
        // shown.
        pack();
        setVisible(true);

    }

    Canvas3D getCanvas3D() {
        return pane3d;
    }


    /**
     * Adds a scene branch to the 3d pane, tagging it with a SceneFile
     * built from dir and file, and refreshes the scene graph tree.
     */
    public void addDataSet(String dir, String file, String menuname, BranchGroup BG) {

        // A null branch is ignored: no number is used up and nothing is shown.
        if (BG != null) {
            // The SceneFile user data is how valueChanged later recognises this branch as a
            // dataset and recovers its number.
            SceneFile newfile = new SceneFile(objectIndex, dir, file);
            BG.setUserData(newfile);
            pane3d.addChild(BG);
            // The same call as the Fit View menu item, made for the new dataset.
            pane3d.setViewingTransform(objectIndex);
            JMenu data = new JMenu(menuname);
            datasetlist.add(data);
            // Must run before objectIndex is incremented, because addnewDataset reads objectIndex
            // as the number its menu items act on.
            addnewDataset(data, file);
            objectList.add(new Integer(objectIndex));
            objectIndex++;
            updateTreePane();
            System.out.println("Object " + (objectIndex - 1) + " added there are now " + objectList.size() + " objects rendered.");
        }
    }

    /**
     * Removes every dataset in objectList. Walking from the end keeps index i valid after each
     * removal, because with unique numbers the value removed is the one at i.
     */
    public void deleteAll() {
        for (int i = objectList.size() - 1; i >= 0; i--) {
            int setnum = ((Integer) objectList.get(i)).intValue();
            pane3d.deleteDataSet(setnum);
            objectList.remove(new Integer(setnum));
            removeDatasetMenu(setnum);
            System.out.println("Object removed, there are now " + objectList.size() + " objects rendered.");
        }
        updateTreePane();
    }

    /**
     * Dataset numbers selected in the tree, in selection order; the array is empty when nothing or
     * only shapes are selected.
     */
    public int[] getSelectedObjectIndices() {
        // keep only the Integer dataset indices
        ArrayList filteredObjects = new ArrayList();
        Iterator objectIter = otreePaneSelectedObjects.iterator();
        while (objectIter.hasNext()) {
            Object obj = objectIter.next();
            if (obj instanceof Integer)
                filteredObjects.add(obj);
        }
        Integer[] indices = (Integer[]) filteredObjects.toArray(new Integer[0]);
        int[] intVals = new int[indices.length];
        for (int i = 0; i < intVals.length; i++) intVals[i] = indices[i].intValue();
        return intVals;
    }

    /**
     * Rebuilds the tree from the current universe; call it after any change to the scene so the
     * tree shows that change.
     */
    public void updateTreePane() {
        otreePane.updateTree(pane3d.getVirtualUniverse());
        updateTreePaneInfo();
    }

    /**
     * Builds a text for each selected dataset with its number and the transform of the
     * TransformGroup that searchTransformTree finds for it, or a note when the search returns
     * null.
     */
    public void updateTreePaneInfo() {
        String str = new String();
        int[] selectedObjects = getSelectedObjectIndices();
        TransformGroup spinTG = null;
        for (int i = 0; i < selectedObjects.length; i++) {
            spinTG = pane3d.searchTransformTree(selectedObjects[i]);
            str += "Dataset " + selectedObjects[i] + "\n";
            if (spinTG != null) {
                Transform3D t3D = new Transform3D();
                spinTG.getTransform(t3D);
                str += "transform = " + t3D.toString();
            } else {
                str += "search for dataset " + selectedObjects[i] + " returned null.\n";
            }

        }
    }

    /**
     * Rebuilds otreePaneSelectedObjects from scratch on each change, so it reflects the whole
     * current selection; a null path array, meaning nothing is selected, leaves it empty.
     */
    public void valueChanged(TreeSelectionEvent e) {
        boolean optVerbose = false;
        TreePath[] selectedPaths = ((JTree) e.getSource()).getSelectionPaths();
        otreePaneSelectedObjects.clear();
        if (selectedPaths != null) {

            for (int i = 0; i < selectedPaths.length; i++) {
                if (optVerbose)
                    System.out.println("selectedPath[" + i + "] = " + selectedPaths[i]);

                Object[] pathNodes = selectedPaths[i].getPath();
                // j starts at the last element, so only the node at the end of each path (the one
                // actually selected) is examined, not its ancestors.
                for (int j = pathNodes.length - 1; j < pathNodes.length; j++) {
                    // DefaultMutableTreeNode.getUserObject() returns the nodes UserObject
                    // This is the object representing the node in the tree.
                    // Here it is a Java3D scene graph node.
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) pathNodes[j];
                    Object nodeInfo = node.getUserObject();
                    if (nodeInfo != null){
                          if (optVerbose)
                              System.out.println("Path[" + i + "],element[" + j + "] = " + new String(nodeInfo.getClass().toString()));
                          // Only Java3D nodes are handled
                          if (nodeInfo instanceof Node) {
                              Node j3DNode = (Node) nodeInfo;
                              if (j3DNode != null) {
                                  Object j3DNodeUserData = j3DNode.getUserData();
                                  if (j3DNodeUserData instanceof SceneFile) { // this is one of our objects
                                      SceneFile j3DNodeSceneData = (SceneFile) j3DNodeUserData;
                                      if (i == 0) {
                                          j3DNodeSceneData.getCenter();
                                      }
                                      pane3d.searchTransformTree(j3DNodeSceneData.getFileNum());
                                      // Stores the dataset number that addDataSet put into the
                                      // SceneFile.
                                      otreePaneSelectedObjects.add(new Integer(j3DNodeSceneData.getFileNum()));
                                  } else if (j3DNodeUserData instanceof SharpGeometryInfo) {
                                      SharpGeometryInfo j3DNodeGeometryInfo = (SharpGeometryInfo) j3DNodeUserData;
                                      System.out.println("Selected Shape3D containing " + j3DNodeGeometryInfo);
                                      // Shapes are stored as the Node itself, which
                                      // getSelectedObjectIndices filters out.
                                      otreePaneSelectedObjects.add(j3DNode);
                                  }
                              }
                          }
                    }
                } // end inner for()
            } // end outer for() selectedPaths.length
        }
        updateTreePaneInfo();
    }


    /**
     * Fills the menu of a new dataset (the one numbered objectIndex) with the
     * items that work on that dataset. The side panels for a dataset are
     * added here.
     */
    public void addnewDataset(JMenu data, String name) {
        // Copied into a final local so each listener keeps this dataset's number after objectIndex
        // moves on.
        final int setnum = objectIndex;
        datasetMenus.put(new Integer(setnum), data);
        JMenuItem menuitem;
        data.add(menuitem = new JMenuItem("Fit View"));
        menuitem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pane3d.setViewingTransform(setnum);
            }
        });
        data.add(menuitem = new JMenuItem("Strike & Dip"));
        menuitem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A new panel is built on each click; the stream and its dataset number are passed
                // only after setXYZEDR has been called.
                MarsRoverCrackUI crackUI = new MarsRoverCrackUI(RenderFrame.this, pane3d);
                if (xyzEDR != null) crackUI.setXYZEDR(xyzEDR, xyzEDRIndex);
                showSidePanel(crackUI.getInterface());
            }
        });
        data.add(menuitem = new JMenuItem("Surface Editing"));
        menuitem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Gets setnum, so the editing panel works on this menu's dataset.
                showSidePanel(new MRF2DUserInterface(RenderFrame.this, pane3d, setnum).getInterface());
            }
        });
    }

    /**
     * Remembers the XYZ EDR stream of dataset setnum: the strike & dip panel
     * takes its north, east and nadir from that dataset.
     */
    public void setXYZEDR(EDRXYZImageStream xyzEDR, int setnum) {
        // Only the latest call is kept, and it affects only strike and dip panels opened
        // afterwards.
        this.xyzEDR = xyzEDR;
        xyzEDRIndex = setnum;
    }

    /**
     * Shows a side panel beside the canvas, in place of the one shown before.
     */
    public void showSidePanel(JComponent panel) {
        // BorderLayout reports the component now in the east slot, if any; removing it first keeps
        // one side panel at a time.
        Component shown = ((BorderLayout) getContentPane().getLayout()).getLayoutComponent(BorderLayout.EAST);
        if (shown != null) getContentPane().remove(shown);
        getContentPane().add(BorderLayout.EAST, panel);
        // validate lays out the content pane again so the new panel appears and the canvas
        // resizes.
        validate();
    }

    void removeDatasetMenu(int setnum) {
        // Hashtable.remove returns null when the number has no menu, as on a second delete, and
        // then nothing is removed.
        JMenu data = (JMenu) datasetMenus.remove(new Integer(setnum));
        if (data != null) datasetlist.remove(data);
    }
}
