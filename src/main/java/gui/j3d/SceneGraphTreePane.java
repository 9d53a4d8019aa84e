package gui.j3d;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseListener;
import java.util.Enumeration;

import javax.media.j3d.Group;
import javax.media.j3d.Locale;
import javax.media.j3d.Node;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import view.VUniverse;

/**
 * A tree view of a Java 3D scene graph. The user object of each tree node is
 * the scene graph Node it shows; selection and mouse events come from the JTree.
 */
public class SceneGraphTreePane extends JPanel {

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
     * Only nodes with user data and containment path to those nodes
     */
    public static final int VIEWTYPE_ALLUSERDATA = 0x03;

    int viewType = VIEWTYPE_ALL;
    int labelType = LABELNODES_BYCLASS;
    boolean showUnreachableNodes = true;

    JTree tree;
    DefaultMutableTreeNode rootNode;

    public SceneGraphTreePane(VUniverse universe, int width, int height) {
        super(new BorderLayout());
        rootNode = new DefaultMutableTreeNode("Universe");
        tree = new JTree(new DefaultTreeModel(rootNode));
        add(new JScrollPane(tree), BorderLayout.CENTER);
        setPreferredSize(new Dimension(width, height));
        updateTree(universe);
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setLabelType(int labelType) {
        this.labelType = labelType;
    }

    /**
     * Whether groups whose children cannot be read (a live group without
     * ALLOW_CHILDREN_READ) are shown.
     */
    public void setShowUnreachableNodes(boolean showUnreachableNodes) {
        this.showUnreachableNodes = showUnreachableNodes;
    }

    public void addTreeSelectionListener(TreeSelectionListener listener) {
        tree.addTreeSelectionListener(listener);
    }

    public void addTreeMouseListener(MouseListener listener) {
        tree.addMouseListener(listener);
    }

    /**
     * Rebuilds the tree from the branch graphs of the universe's locales and expands it.
     */
    public void updateTree(VUniverse universe) {
        rootNode.removeAllChildren();
        Enumeration locales = universe.getAllLocales();
        while (locales.hasMoreElements()) {
            Enumeration branches = ((Locale) locales.nextElement()).getAllBranchGraphs();
            while (branches.hasMoreElements()) {
                DefaultMutableTreeNode branchNode = buildNode((Node) branches.nextElement());
                if (branchNode != null) rootNode.add(branchNode);
            }
        }
        ((DefaultTreeModel) tree.getModel()).reload();
        for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
    }

    /**
     * Returns the tree node for a scene graph node and the nodes below it, or
     * null when the view type leaves it out.
     */
    DefaultMutableTreeNode buildNode(Node node) {
        boolean unreachable = node instanceof Group && node.isLive() && !node.getCapability(Group.ALLOW_CHILDREN_READ);
        if (unreachable && !showUnreachableNodes) return null;
        DefaultMutableTreeNode treeNode = new SceneGraphTreeNode(node, label(node) + (unreachable ? " (children not readable)" : ""));
        if (node instanceof Group && !unreachable) {
            Enumeration children = ((Group) node).getAllChildren();
            while (children.hasMoreElements()) {
                DefaultMutableTreeNode childNode = buildNode((Node) children.nextElement());
                if (childNode != null) treeNode.add(childNode);
            }
        }
        if (viewType == VIEWTYPE_LEAFANDPARENT && node instanceof Group && treeNode.getChildCount() == 0) return null;
        if (viewType == VIEWTYPE_ALLUSERDATA && node.getUserData() == null && treeNode.getChildCount() == 0) return null;
        return treeNode;
    }

    String label(Node node) {
        String className = node.getClass().getName();
        className = className.substring(className.lastIndexOf('.') + 1);
        Object userData = node.getUserData();
        if (labelType == LABELNODES_BYUSERDATA && userData != null) return userData.toString();
        if (labelType == LABELNODES_BYCLASS_AND_USERDATA && userData != null) return className + ": " + userData;
        return className;
    }

    /**
     * A tree node holding a scene graph node, shown by its label.
     */
    static class SceneGraphTreeNode extends DefaultMutableTreeNode {
        String label;

        SceneGraphTreeNode(Node node, String label) {
            super(node);
            this.label = label;
        }

        public String toString() {
            return label;
        }
    }
}
