package gui.dynamictree;

import app.JMainPanel;

import gui.StringFilter;

import java.awt.GridLayout;
import java.awt.event.MouseListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree of a data resource: a local folder or an http URL (a web server's
 * directory listing). Each node is a DefaultMutableTreeNode whose user object
 * is a LinkObject pointing at a File or URL; the entries of a folder or
 * listing are read when its node is expanded. Other objects (such as image
 * frames) can be added as leaves beside the data resource.
 */
public class DynamicTreePanel extends JPanel implements TreeWillExpandListener {

	/** links of a web page */
	private static final Pattern HREF = Pattern.compile("href\\s*=\\s*[\"']?([^\"'\\s>]+)",
			Pattern.CASE_INSENSITIVE);

	protected DefaultMutableTreeNode rootNode;
	protected DefaultTreeModel treeModel;
	protected JTree tree;

	protected DefaultMutableTreeNode sourceNode = null;
	protected String source = null;
	protected Vector filters = new Vector();

	/**
	 * @param parent the application panel (may be null)
	 */
	public DynamicTreePanel(JMainPanel parent) {
		super(new GridLayout(1, 0));

		rootNode = new DefaultMutableTreeNode("Data Resources");
		treeModel = new DefaultTreeModel(rootNode, true);
		tree = new JTree(treeModel);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.addTreeWillExpandListener(this);

		JScrollPane scrollPane = new JScrollPane(tree);
		add(scrollPane);
	}

	/**
	 * Shows a data resource in the tree, in place of the one shown before.
	 * @param root a folder path, or a URL (http or file)
	 */
	public void setSource(String root) {
		source = root;
		Object resource = null;
		try {
			URL url = new URL(root);
			if (url.getProtocol().equals("file"))
				resource = new File(url.toURI());
			else
				resource = url;
		} catch (Exception e) {
			resource = new File(root);
		}
		if (sourceNode != null)
			treeModel.removeNodeFromParent(sourceNode);
		sourceNode = createNode(root, resource);
		treeModel.insertNodeInto(sourceNode, rootNode, 0);
		tree.expandPath(new TreePath(sourceNode.getPath()));
	}

	/**
	 * Adds a leaf (for example a LinkObject to an image frame) after the data resource.
	 * @param child the user object of the new leaf
	 * @return the new node
	 */
	public DefaultMutableTreeNode addObject(Object child) {
		DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child, false);
		treeModel.insertNodeInto(childNode, rootNode, rootNode.getChildCount());
		tree.scrollPathToVisible(new TreePath(childNode.getPath()));
		return childNode;
	}

	/**
	 * Adds a filter on the names of the files shown; the tree is read again.
	 */
	public void addFilter(StringFilter filter) {
		filters.add(filter);
		if (source != null)
			setSource(source);
	}

	/**
	 * Removes a filter; the tree is read again.
	 * @return the filter removed, or null if it was not set
	 */
	public Object removeFilter(StringFilter filter) {
		if (!filters.remove(filter))
			return null;
		if (source != null)
			setSource(source);
		return filter;
	}

	public void addTreeMouseListener(MouseListener mlistener) {
		tree.addMouseListener(mlistener);
	}

	public void addTreeSelectionListener(TreeSelectionListener tsl) {
		tree.addTreeSelectionListener(tsl);
	}

	/**
	 * A node for a File or URL; folders and URLs ending in "/" may have children.
	 */
	protected DefaultMutableTreeNode createNode(String name, Object resource) {
		boolean isFolder;
		if (resource instanceof File)
			isFolder = ((File) resource).isDirectory();
		else
			isFolder = ((URL) resource).getPath().endsWith("/") || ((URL) resource).getPath().length() == 0;
		return new DefaultMutableTreeNode(new LinkObject(name, resource), isFolder);
	}

	/**
	 * True if the file name passes every filter.
	 */
	protected boolean accept(String name) {
		Iterator filterIter = filters.iterator();
		while (filterIter.hasNext()) {
			if (!((StringFilter) filterIter.next()).accept(name))
				return false;
		}
		return true;
	}

	/**
	 * Reads the entries of a folder, or the links of a web page, as the children of its node.
	 */
	protected void readChildren(DefaultMutableTreeNode node) {
		Object resource = ((LinkObject) node.getUserObject()).getObject();
		if (resource instanceof File) {
			File[] entries = ((File) resource).listFiles();
			if (entries == null)
				return;
			Arrays.sort(entries);
			for (int i = 0; i < entries.length; i++) {
				if (entries[i].isDirectory() || accept(entries[i].getName()))
					node.add(createNode(entries[i].getName(), entries[i]));
			}
		} else {
			try {
				Vector links = readLinks((URL) resource);
				for (int i = 0; i < links.size(); i++) {
					URL link = (URL) links.get(i);
					String path = link.getPath();
					boolean isFolder = path.endsWith("/");
					if (isFolder)
						path = path.substring(0, path.length() - 1);
					String name = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
					if (isFolder || accept(name))
						node.add(createNode(name, link));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		treeModel.nodeStructureChanged(node);
	}

	/**
	 * The links of a web page that lead below it, as a web server's directory
	 * listing gives its entries (sort links, anchors and the parent link are left out).
	 * @param page the URL of the page
	 * @return a Vector of URLs, in page order, each once
	 */
	protected Vector readLinks(URL page) throws IOException {
		URLConnection urlc = page.openConnection();
		InputStream is = urlc.getInputStream();
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int count;
		while ((count = is.read(chunk)) != -1)
			byteBuffer.write(chunk, 0, count);
		is.close();
		// the page may have been redirected (e.g. from .../data to .../data/)
		URL base = urlc.getURL();
		String baseStr = base.toString();
		String folderStr = baseStr.substring(0, baseStr.lastIndexOf('/') + 1);

		Vector links = new Vector();
		Vector linkStrs = new Vector();
		Matcher m = HREF.matcher(byteBuffer.toString("ISO-8859-1"));
		while (m.find()) {
			String href = m.group(1);
			if (href.startsWith("?") || href.startsWith("#") || href.equals("..") || href.startsWith("../"))
				continue;
			URL link = new URL(base, href);
			String linkStr = link.toString();
			if (linkStr.startsWith(folderStr) && linkStr.length() > folderStr.length()
					&& link.getQuery() == null && link.getRef() == null
					&& !linkStrs.contains(linkStr)) {
				linkStrs.add(linkStr);
				links.add(link);
			}
		}
		return links;
	}

	public void treeWillExpand(TreeExpansionEvent e) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
		if (node.getChildCount() == 0 && node.getUserObject() instanceof LinkObject)
			readChildren(node);
	}

	public void treeWillCollapse(TreeExpansionEvent e) {
	}
}
