/*
 * Drives the 3-D RenderFrame through Swing as a user would: an in-memory XYZ product of a tilted
 * plane is loaded as a dataset, the Strike & Dip panel is opened from that dataset's menu, a plane
 * is fitted and the computed angles are read back from the message dialog. The helpers search
 * component trees depth-first for buttons and for the JTree. They select datasets through tree
 * nodes whose Java 3D Node carries a SceneFile as user data. After a click they poll the open
 * windows for the dialog. The @After method disposes every window, so each test starts with none
 * open.
 */
package gui.sharp3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.RenderFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.media.j3d.Node;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import loaders.EDRXYZImageStream;

import org.junit.After;
import org.junit.Test;

import datastructures.SceneFile;

/**
 * The strike & dip panel opened from the 3-D window's dataset menu.
 */
public class MarsRoverCrackUITest {

	/**
	 * Disposing every window, not only the frame, also removes message dialogs left open by a
	 * failed assertion, which clickAndReadMessage would otherwise find in a later test.
	 */
	@After
	public void closeWindows() {
		for (Window w : Window.getWindows())
			w.dispose();
	}

	/** Fit Plane on a plane dipping 30 degrees east, then the angles of its axis, then the two-datasets message. */
	@Test
	public void strikeAndDipOfACylinderAxis() throws Exception {
		final RenderFrame frame = new RenderFrame("strike and dip");
		EDRXYZImageStream xyz = new EDRXYZImageStream();
		// tan(pi/6) is about 0.577, so with Z pointing down the surface sinks 0.577 per unit east,
		// a 30-degree tilt toward east, which the 30.0 asserted below matches.
		xyz.readStream(new ByteArrayInputStream(xyzEDR(0, Math.tan(Math.PI/6))));
		frame.setXYZEDR(xyz, frame.objectIndex);
		frame.addDataSet("dir", "xyz.img", "xyz.img", xyz.getScene());

		// Menu component 0 is taken as the menu of the dataset just added, which holds only while
		// the frame has no other dataset menu ahead of it.
		JMenu xyzMenu = (JMenu) frame.datasetlist.getMenuComponent(0);
		// invokeAndWait runs the click on the event thread and returns only after the panel
		// exists, so find below can already see its buttons.
		SwingUtilities.invokeAndWait(item(xyzMenu, "Strike & Dip")::doClick);
		// find returns null when no button has the text; the cast lets null through and the test
		// then fails at the first click.
		final AbstractButton fit = (AbstractButton) find(frame, "Fit Plane");
		final AbstractButton compute = (AbstractButton) find(frame, "Compute Strike & Dip");
		// Numbers are SceneFile file numbers: 0 is the loaded XYZ data, and the fit adds dataset
		// 1, whose menu text is asserted below.
		select(frame, 0);
		SwingUtilities.invokeAndWait(fit::doClick);
		assertEquals("fit plane 1", frame.datasetlist.getItem(1).getText());

		select(frame, 1);
		// Only the first three decimal numbers of the message are used; the 0.5-degree tolerance
		// absorbs float rounding of the 3x3 samples.
		double[] angles = numbers(clickAndReadMessage(compute));
		assertEquals(90.0, angles[0], 0.5);
		assertEquals(30.0, angles[1], 0.5);
		assertEquals(120.0, angles[2], 0.5);

		// With the data and the fit both selected, the button must show the error message instead
		// of angles.
		select(frame, 0, 1);
		assertTrue(clickAndReadMessage(compute).contains("You must select one fit plane"));
	}

	/**
	 * A 3x3 MER XYZ RDR of the plane Z = 0.5 + northSlope*X + eastSlope*Y (X north, Y east, Z down):
	 * PDS label, VICAR label, then X, Y and Z bands of big-endian floats.
	 */
	static byte[] xyzEDR(double northSlope, double eastSlope) throws Exception {
		// The label declares a 128-byte VICAR header and a 3x3 image with three bands of 32-bit
		// IEEE reals; padded to 512 bytes, followed by the 128-byte VICAR label, it puts the float
		// data at byte 640.
		String label = "PDS_VERSION_ID = PDS3\r\n"
			+ "RECORD_TYPE = FIXED_LENGTH\r\n"
			+ "OBJECT = IMAGE_HEADER\r\n"
			+ "  BYTES = 128\r\n"
			+ "END_OBJECT = IMAGE_HEADER\r\n"
			+ "OBJECT = IMAGE\r\n"
			+ "  LINES = 3\r\n"
			+ "  LINE_SAMPLES = 3\r\n"
			+ "  BANDS = 3\r\n"
			+ "  SAMPLE_TYPE = IEEE_REAL\r\n"
			+ "  SAMPLE_BITS = 32\r\n"
			+ "  SAMPLE_BIT_MASK = 2#11111111111111111111111111111111#\r\n"
			+ "END_OBJECT = IMAGE\r\n"
			+ "END\r\n";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(pad(label, 512));
		bytes.write(pad("LBLSIZE=128             FORMAT='REAL'  TYPE='IMAGE'  NL=3  NS=3  NB=3", 128));
		DataOutputStream data = new DataOutputStream(bytes);
		// Bands follow each other: nine X values, nine Y, then nine Z; sample i lies in row i/3
		// and column i%3, so i = 5 gives X = 2, Y = 3 and Z = 0.5 + 2*northSlope + 3*eastSlope;
		// writeFloat writes big-endian.
		for (int band = 0; band < 3; band++)
			for (int i = 0; i < 9; i++)
				data.writeFloat(band == 0 ? 1 + i/3 : band == 1 ? 1 + i%3 : (float) (0.5 + northSlope*(1 + i/3) + eastSlope*(1 + i%3)));
		return bytes.toByteArray();
	}

	/**
	 * Text shorter than length is copied as ISO-8859-1, one byte per character, and the remaining
	 * bytes become spaces, e.g. a 70-character VICAR label becomes 70 bytes plus 58 spaces.
	 */
	static byte[] pad(String text, int length) {
		byte[] bytes = Arrays.copyOf(text.getBytes(StandardCharsets.ISO_8859_1), length);
		Arrays.fill(bytes, text.length(), length, (byte) ' ');
		return bytes;
	}

	/**
	 * Exact text match; the AssertionError names the missing item so the test fails with a
	 * readable message.
	 */
	public static JMenuItem item(JMenu menu, String text) {
		for (int i = 0; i < menu.getItemCount(); i++)
			if (text.equals(menu.getItem(i).getText()))
				return menu.getItem(i);
		throw new AssertionError("no menu item " + text);
	}

	/** Finds the button with the given text in the window. */
	public static Component find(Container container, String text) {
		// Depth-first: each child is tested before its own children are searched, and the first
		// match in that order wins; null means no button anywhere below.
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return c;
			if (c instanceof Container) {
				Component found = find((Container) c, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Same depth-first search, returning the first JTree met or null.
	 */
	static JTree tree(Container container) {
		for (Component c : container.getComponents()) {
			if (c instanceof JTree)
				return (JTree) c;
			if (c instanceof Container) {
				JTree found = tree((Container) c);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Selects the datasets in the scene graph tree of the frame, as a user clicks them. */
	public static void select(RenderFrame frame, int... setnums) throws Exception {
		// Only the content pane is searched, so a tree in another window of the frame is not
		// found.
		final JTree tree = tree(frame.getContentPane());
		final List<TreePath> paths = new ArrayList<TreePath>();
		// Every node is visited; a node counts only when its user object is a Java 3D Node whose
		// user data is a SceneFile with one of the requested numbers.
		Enumeration nodes = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
			if (node.getUserObject() instanceof Node
				&& ((Node) node.getUserObject()).getUserData() instanceof SceneFile)
				for (int setnum : setnums)
					if (((SceneFile) ((Node) node.getUserObject()).getUserData()).getFileNum() == setnum)
						paths.add(new TreePath(node.getPath()));
		}
		// Each number must match exactly one node: a repeated number or a dataset shown twice
		// makes the counts differ and fails here.
		assertEquals(setnums.length, paths.size());
		// Setting the selection on the event thread and waiting lets the tree's selection
		// listeners run before the next click.
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPaths(paths.toArray(new TreePath[0])));
	}

	/** Presses the button and returns the message of the dialog it opens, closing the dialog. */
	public static String clickAndReadMessage(AbstractButton button) throws Exception {
		// invokeLater, not invokeAndWait: a modal dialog keeps doClick from returning until it
		// closes, so waiting for the click would never end.
		SwingUtilities.invokeLater(button::doClick);
		// Polls every 100 ms, up to 100 times, so about ten seconds pass before the test fails.
		for (int tries = 0; tries < 100; tries++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					// The first showing JDialog is expected to hold a JOptionPane as its first
					// content component; any other dialog fails with a ClassCastException.
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					String message = pane.getMessage().toString();
					// Disposing on the event thread ends the modal loop, so the clicked button's
					// handler returns before the next step.
					SwingUtilities.invokeAndWait(w::dispose);
					return message;
				}
		}
		throw new AssertionError("no message shown");
	}

	static double[] numbers(String text) {
		// Only numbers with a decimal point match, with an optional exponent; "strike 90.0 dip
		// 30.0" gives {90.0, 30.0, 0.0}, since unfilled places stay 0.
		Matcher m = Pattern.compile("-?[0-9]+\\.[0-9]+(E-?[0-9]+)?").matcher(text);
		double[] values = new double[3];
		for (int i = 0; i < 3 && m.find(); i++)
			values[i] = Double.parseDouble(m.group());
		return values;
	}
}
