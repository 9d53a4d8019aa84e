/*
 * Drives the JMiner window end to end. Each test builds files in a temporary folder or serves them
 * from a local HTTP server, loads that source into the tree and selects nodes on the event thread.
 * It then inspects the tree model and the ImageFrame that a selected leaf adds at the top level of
 * the tree. The static helpers search the component hierarchy and the tree by each node's toString
 * text, so the assertions depend on those labels. Windows are disposed after each test, and the
 * lookup of a test's own window checks isShowing because Frame.getFrames can still list disposed
 * frames.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import gui.ImageFrame;
import gui.dynamictree.LinkObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Test;

public class JMinerTest {

	@After
	public void closeWindows() {
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	/** ./run app.JMiner FOLDER, with two PNGs and a PPM; open them, then select two frames. */
	@Test
	public void folderLeavesOpenInFramesThatTheTreeSelects() throws Exception {
		File dir = Files.createTempDirectory("jminer").toFile();
		ImageIO.write(image(0xff0000), "png", new File(dir, "a.png"));
		ImageIO.write(image(0x0000ff), "png", new File(dir, "b.png"));
		// The PPM is written by hand: a P6 header with a comment line, a 4 x 3 size and a maximum
		// of 255, then 12 pixels of three bytes each, so every pixel reads back as 0x00c80a (0,
		// 200, 10).
		FileOutputStream out = new FileOutputStream(new File(dir, "c.ppm"));
		out.write("P6\n# made by a test\n4 3\n255\n".getBytes());
		for (int i = 0; i < 12; i++)
			out.write(new byte[] {0, (byte) 200, 10});
		out.close();

		// Starting through main with the folder as its argument loads it as the command line does;
		// the window it opens is found afterwards by its title.
		JMiner.main(new String[] {dir.getPath()});
		JMiner miner = null;
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && "JMiner".equals(f.getTitle()))
				miner = (JMiner) find(f, JMiner.class);
		JTree tree = (JTree) find(miner, JTree.class);
		// The loaded folder is the first child of the root; frames opened by selections are added
		// after it as further root children.
		TreeNode folder = (TreeNode) tree.getModel().getChild(tree.getModel().getRoot(), 0);
		// All three files are expected as leaves, in name order.
		assertEquals("[a.png, b.png, c.ppm]", names(folder).toString());

		select(tree, folder, "a.png");
		select(tree, folder, "c.ppm");
		// frame only looks at the top level, so it returns the frame node opened by the selection,
		// not the folder's leaf of the same name.
		ImageFrame frameA = frame(tree, "a.png");
		ImageFrame frameC = frame(tree, "c.ppm");
		assertTrue(frameA.isShowing());
		// Pixel (2, 2) lies inside the 6 x 5 image, so it shows the fill colour; (3, 2) is the
		// last pixel of the 4 x 3 PPM.
		assertEquals(0xff0000, rgb(frameA.myImagePane.getImage(), 2, 2));
		assertEquals(0x00c80a, rgb(frameC.myImagePane.getImage(), 3, 2));

		// path searches breadth first, so it reaches the top-level frame nodes before the folder's
		// leaves of the same names; selecting c.ppm before a.png checks that getSelectedObjects
		// keeps that order.
		final TreePath[] paths = {path(tree, "c.ppm"), path(tree, "a.png")};
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPaths(paths));
		Object[] selected = miner.imageFrameTreePane.getSelectedObjects();
		assertEquals(2, selected.length);
		assertTrue(selected[0] == frameC && selected[1] == frameA);
	}

	/** an http data resource (a server's directory listing) is browsed and a leaf opened. */
	@Test
	public void httpListingLeavesOpen() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress; the handler
		// serves a listing at / and a PNG for any other path.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body;
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/")) {
				// The listing mixes a sort link, a parent link, a duplicate of x.png, a
				// single-quoted percent-encoded name and a link to another host; the assertion
				// that follows expects only x.png and y z.png as leaves.
				body = ("<html><body><a href=\"?C=N;O=D\">Name</a> <a href=\"../\">Parent Directory</a>"
						+ "<a href=\"x.png\">x.png</a> <a href='y%20z.png'>y z.png</a> <a href=\"x.png\">again</a>"
						+ "<a href=\"http://elsewhere.example/w.png\">w</a></body></html>").getBytes();
			} else {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				// getPath returns the decoded path, so a request for y%20z.png arrives as /y z.png
				// and gets the 0x123456 image.
				ImageIO.write(image(path.equals("/x.png") ? 0x00ff00 : 0x123456), "png", png);
				body = png.toByteArray();
			}
			exchange.sendResponseHeaders(200, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		});
		server.start();
		try {
			JMiner miner = newJMiner();
			miner.setDataResource("http://127.0.0.1:" + server.getAddress().getPort() + "/");
			JTree tree = (JTree) find(miner, JTree.class);
			TreeNode site = (TreeNode) tree.getModel().getChild(tree.getModel().getRoot(), 0);
			assertEquals("[x.png, y z.png]", names(site).toString());

			select(tree, site, "y z.png");
			assertEquals(0x123456, rgb(frame(tree, "y z.png").myImagePane.getImage(), 1, 1));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	/** Selecting a folder reads its entries and opens nothing; a file of no known format opens nothing. */
	@Test
	public void foldersAndUnknownFilesOpenNoFrame() throws Exception {
		File dir = Files.createTempDirectory("jminer").toFile();
		// sub holds d.png so that expanding it can show whether its entries were read.
		new File(dir, "sub").mkdir();
		ImageIO.write(image(0xffffff), "png", new File(dir, "sub/d.png"));
		Files.write(new File(dir, "notes.txt").toPath(), "text".getBytes());

		JMiner miner = newJMiner();
		miner.setDataResource(dir.getPath());
		JTree tree = (JTree) find(miner, JTree.class);
		TreeNode folder = (TreeNode) tree.getModel().getChild(tree.getModel().getRoot(), 0);
		select(tree, folder, "sub");
		select(tree, folder, "notes.txt");
		// Frames are added as root children, so a root holding only the folder node means neither
		// selection opened a frame.
		assertEquals(1, tree.getModel().getChildCount(tree.getModel().getRoot()));
		SwingUtilities.invokeAndWait(() -> tree.expandPath(path(tree, "sub")));
		// Children are in name order, notes.txt before sub, so index 1 is the sub folder.
		assertEquals("[d.png]", names(folder.getChildAt(1)).toString());
	}

	/**
	 * Builds a JMiner without main, on the default screen configuration and the resources.jminer
	 * bundle.
	 */
	static JMiner newJMiner() {
		return new JMiner(null, GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration(), ResourceBundle.getBundle("resources.jminer"));
	}

	/**
	 * A 6 x 5 RGB image filled with one colour, so any pixel inside it reads back as that colour.
	 */
	static BufferedImage image(int rgb) {
		BufferedImage img = new BufferedImage(6, 5, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 6; x++)
				img.setRGB(x, y, rgb);
		return img;
	}

	/**
	 * Drawing into a fresh RGB buffer lets any Image be read; the mask drops the alpha byte so
	 * results compare with plain 0xRRGGBB values.
	 */
	static int rgb(Image image, int x, int y) {
		BufferedImage img = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		img.createGraphics().drawImage(image, 0, 0, null);
		return img.getRGB(x, y) & 0xffffff;
	}

	/**
	 * Searches depth first through the children of c, not c itself; a matching child is returned
	 * before its own subtree is searched, and null means no match.
	 */
	static Component find(Container c, Class type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return child;
			if (child instanceof Container && find((Container) child, type) != null)
				return find((Container) child, type);
		}
		return null;
	}

	static List<String> names(TreeNode node) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < node.getChildCount(); i++)
			names.add(node.getChildAt(i).toString());
		return names;
	}

	/**
	 * Every child with that name is selected in turn, each on the event thread; all children must
	 * be DefaultMutableTreeNode, because the path is built before the name is compared.
	 */
	static void select(JTree tree, TreeNode parent, String name) throws Exception {
		for (int i = 0; i < parent.getChildCount(); i++) {
			final TreePath path = new TreePath(((DefaultMutableTreeNode) parent.getChildAt(i)).getPath());
			if (name.equals(parent.getChildAt(i).toString()))
				SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(path));
		}
	}

	/** the path of the first node with this name, searched from the root */
	static TreePath path(JTree tree, String name) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		// Breadth-first order visits the root's direct children before any deeper node, which
		// decides which of two equal labels wins.
		for (java.util.Enumeration e = root.breadthFirstEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (name.equals(node.toString()))
				return new TreePath(node.getPath());
		}
		return null;
	}

	/** the image frame of a leaf at the top level of the tree */
	static ImageFrame frame(JTree tree, String title) {
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		for (int i = 0; i < root.getChildCount(); i++) {
			Object link = ((DefaultMutableTreeNode) root.getChildAt(i)).getUserObject();
			// User objects at the top level must be LinkObject; entries whose object is not an
			// ImageFrame, such as the folder node, are skipped.
			if (((LinkObject) link).getObject() instanceof ImageFrame && title.equals(link.toString()))
				return (ImageFrame) ((LinkObject) link).getObject();
		}
		return null;
	}
}
