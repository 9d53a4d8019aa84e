/*
 * Builds a Swing panel that stacks a dynamic tree above a read-only editor pane in a vertical
 * split, and shows what the user selects in the tree. Tree selection events reach valueChanged,
 * which gathers the URL, File or ImageFrame objects wrapped in LinkObject nodes into a shared list
 * and may fire a leaf action. It then prints that list into the lower pane through
 * getSelectedObjects and updateTreePaneInfo. A popup menu is attached to the tree by a mouse
 * listener and is filled by createPopupMenu and createPopupMenuItem, using strings and mnemonics
 * from the parent panel.
 */
package gui;

import app.JMainPanel;

import gui.dynamictree.DynamicTreePanel;
import gui.dynamictree.LinkObject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * ViewerPane
 * Present in HTML and within a scroll area.
 *
 */

public class DataResourceTreePane 
                            extends JPanel
                            implements TreeSelectionListener {
    
    /**
     * Label by class name
     */
    public static final int LABELNODES_BYCLASS = 0x01;
    
    /**
     * Label by tag from user data
     */
    public static final int LABELNODES_BYUSERDATA = 0x02;
    
    /**
     * Label by class name and user-data
     */
    public static final int LABELNODES_BYCLASS_AND_USERDATA = 0x04;
    
    /**
     * Include all nodes
     */
    public static final int VIEWTYPE_ALL = 0x01;
    
    /**
     * Only leaf nodes and containment path to those nodes
     */
    public static final int VIEWTYPE_LEAFANDPARENT = 0x02;
    
    /**
     * Its value is 0x01 | 0x02, so unlike the label constants 1, 2 and 4 the view types cannot be
     * combined as bit flags and still be told apart.
     */
    public static final int VIEWTYPE_ALLUSERDATA = 0x03;
        
    private boolean DEBUG = false;
    		
    private JSplitPane splitPane; 
    private JEditorPane htmlPane;
    /**
     * Holds the objects from the latest tree selection; valueChanged rewrites it and
     * getSelectedObjects reads it.
     */
    private ArrayList treePaneSelectedObjects = null;
    private Hashtable treeNodes         = new Hashtable();
    
    protected DynamicTreePanel treePanel = null;
    JMainPanel parent = null;
    
    JPopupMenu                  popup = null;
    /**
     * Null means selecting a leaf runs no action.
     */
    Action                      leafSelectAction = null;
    
	/**
	 * Constructs the menu pane for the app.
	 * @param parent
	 * @param width
	 * @param height
	 */
	public DataResourceTreePane(JMainPanel parent, int width, int height) {
		// The tree panel must exist before the listener calls at the end, because those calls pass
		// straight through to it.
		super(new BorderLayout());
	    
	    htmlPane = new JEditorPane();
        htmlPane.setEditable(false);
        JScrollPane htmlView = new JScrollPane(htmlPane);
        this.parent = (JMainPanel) parent;
        treePanel = new DynamicTreePanel(parent);
        
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setTopComponent(treePanel);
        splitPane.setBottomComponent(htmlView);
        
        Dimension minimumSize = new Dimension(width, height/3);
        Dimension initialSize = new Dimension(width, height/2);
        
        // Puts the divider at half the given height, and the resize weight of 0.5 shares any later
        // extra space evenly between tree and editor.
        splitPane.setDividerLocation(height/2); 
        splitPane.setResizeWeight(0.5);
        splitPane.setOneTouchExpandable(true);
        splitPane.setContinuousLayout(true);
		add(splitPane);
		
		
		
	    // Created before this panel registers as selection listener, so valueChanged never meets a
	    // null list.
	    treePaneSelectedObjects = new ArrayList();
	    
	    // The popup starts empty, and the tree's mouse listener shows it at the click point on a
	    // popup trigger.
	    popup = new JPopupMenu();
	    MouseListener treePopupListener = new PopupListener(popup);
	    addTreeMouseListener(treePopupListener);
	    addTreeSelectionListener(this);

	}
	
	public void addRenderingFilter(StringFilter filter) {
		treePanel.addFilter(filter);
	}
	public Object removeRenderingFilter(StringFilter filter) {
		return treePanel.removeFilter(filter);
	}
	
	public void addTreeMouseListener(MouseListener mlistener) {
		treePanel.addTreeMouseListener(mlistener);
	}
	public void addTreeSelectionListener(TreeSelectionListener tsl) {
		 treePanel.addTreeSelectionListener(tsl);
	}
	
	/**
	 * resetToPreferredSizes moves the divider to suit the preferred size of the new bottom
	 * component.
	 */
	public void setEditPane(JComponent newJComponent) {
        splitPane.setBottomComponent(newJComponent);
        splitPane.resetToPreferredSizes();
	}
	public void postToEditPane(String str) {	
		htmlPane.setText(str);
	}

	public JMenuItem createPopupMenuItem(JMenu menu, String label, String mnemonic, 
                                                String accessibleDescription,
                                                Action action) {
        // The label is looked up through the parent, so label is a key rather than display text.
        JMenuItem mi = menu.add(new JMenuItem(parent.getString(label)));
        // Sets no mnemonic when it is null or is the text "null" in any letter case.
        if(mnemonic != null && !mnemonic.equalsIgnoreCase("null"))
            mi.setMnemonic(parent.getMnemonic(mnemonic));
        mi.getAccessibleContext().setAccessibleDescription(parent.getString(accessibleDescription));
        mi.addActionListener(action);
        // A menu item with no action is left disabled, so it is shown but cannot be chosen.
        if (action == null)
            mi.setEnabled(false);
        return(mi);	    
	    
	}

	public JMenu createPopupMenu(String label, String mnemonic, String accessibleDescription) {
	    // popup.add returns the component it is given, so the cast gives back this same new JMenu.
	    JMenu menu = (JMenu) popup.add(new JMenu(parent.getString(label)));
	    if(mnemonic != null && !mnemonic.equalsIgnoreCase("null"))
            menu.setMnemonic(parent.getMnemonic(mnemonic));
        menu.getAccessibleContext().setAccessibleDescription(
                parent.getString(accessibleDescription));
        return(menu);
	}

	
	/**
	 * Checks for the popup trigger on both press and release, because platforms differ on which
	 * mouse event counts as the trigger.
	 */
	public class PopupListener extends MouseAdapter {
		JPopupMenu popup;

		PopupListener(JPopupMenu popupMenu) {
			popup = popupMenu;
		}

		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	public void setSource(String root) {
	    treePanel.setSource(root);
	}	
	
	public DefaultMutableTreeNode addObject(Object child) {
	    return treePanel.addObject(child);
	}
	
	/**
	 * The action is later called with a null event, so it must not rely on its ActionEvent
	 * argument.
	 */
	public void setActionOnLeafSelect(Action leafSelectAction) {
	    this.leafSelectAction = leafSelectAction;
	}
	
	public void clearTree() {
	}
	
	public void updateTreePane() {
	}
	/**
	 * Retrieve a list of files that are associated via the
	 * latest selection event.
	 */
	public Object[] getSelectedObjects() {
	    // Iterator over selectedObjects to find files & folders
	    ArrayList filteredObjects = new ArrayList();
	    	    
	    // Copies the selection list into a new array, so callers can change the result without
	    // touching the stored selection.
	    Iterator objectIter = treePaneSelectedObjects.iterator();
	    while(objectIter.hasNext()) {
	        Object obj = (Object) objectIter.next();
	        filteredObjects.add(obj);
	    }
	    Object[] objs = (Object[]) filteredObjects.toArray(new Object[0]);
	    
	    for(int i = 0; i < objs.length; i++) {
	    }
	    return(objs);
	}

	/**
	 * update the info in the viewer pane
	 */
	public void updateTreePaneInfo() {
	    // With two selected objects the text is "Object[0] = a\nObject[1] = b\n", and with none it
	    // is empty, which clears the pane.
	    String str = new String();
	    Object[] selectedObjects = getSelectedObjects();
	    
	    for(int i = 0; i < selectedObjects.length; i++) {
	        str += "Object[" + i +
	        		"] = " + selectedObjects[i] + "\n";
	    }
	    postToEditPane(str);
	}
	
    /**
     * Required by TreeSelectionListener interface.
     */

    public void valueChanged(TreeSelectionEvent e) {
        // Hard-coded true, so each selection event prints its trace to standard output.
        boolean optVerbose = true;
        
        // getSelectionPaths returns null when nothing is selected, which the null check below
        // handles.
        TreePath[] selectedPaths = 
                ((JTree) e.getSource()).getSelectionPaths();
        
        if (optVerbose) {
            System.out.println("TreeSelection : Time = " + System.currentTimeMillis());
        }
        // Cleared first so the list holds only the current selection and not earlier ones.
        treePaneSelectedObjects.clear();
        if (selectedPaths != null) {
            
            for(int i = 0; i < selectedPaths.length; i++) {
                if (optVerbose) {
                    System.out.println("selectedPath[" + 
                            i + "] = " + 
                            selectedPaths[i]);
                }
                Object pathNodes[] = selectedPaths[i].getPath();
                // Starts at the last index, so only the selected node itself is examined; for a
                // path of length 4 only j = 3 runs.
                for(int j = pathNodes.length - 1; j < pathNodes.length; j++) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) pathNodes[j];
                    Object nodeInfo = node.getUserObject();
                    if (nodeInfo != null) {
                        if (optVerbose) {
                            System.out.println("Path[" + i + "],element[" + j + "] = " + 
                                    new String(nodeInfo.getClass().toString()));
                        }
                        
                        if (nodeInfo instanceof LinkObject) {
                            Object linkObj = ((LinkObject) nodeInfo).getObject();
                            if (optVerbose) {
                                System.out.println("linkObj = " + linkObj.toString());
                            }
                            // Linked objects of any other type are skipped and never reach the
                            // list.
                            if (linkObj instanceof URL || linkObj instanceof File || linkObj instanceof ImageFrame) {
                                treePaneSelectedObjects.add(linkObj);
                                // The action fires once per selected leaf, so selecting three leaf
                                // nodes runs it three times.
                                if (node.isLeaf()) {
                                    if (leafSelectAction != null) {
                                        leafSelectAction.actionPerformed(null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
        }
        // Runs even when the selection is empty, so the editor pane always shows the latest state.
        updateTreePaneInfo();
    }

    /**
     * Always returns false whatever the tree holds.
     */
    public boolean hasLeafChild() {
        return false;
    }

}
