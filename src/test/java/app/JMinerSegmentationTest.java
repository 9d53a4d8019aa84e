/*
 * Drives JMiner's segmentation windows through Swing. Each test writes an image into a temporary
 * folder, points a new JMiner at that folder and selects the file in its data tree. It then opens
 * a segmentation window from the menu and presses that window's buttons. The helpers below run
 * every click on the event dispatch thread with invokeAndWait, so assertions see the finished
 * result. They also poll for frames and modal dialogs that appear later, and the @After hook
 * disposes every frame so no window outlives its test.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import algorithms.morph.segmentation.BoneSegmentationTest;
import algorithms.morph.segmentation.watershed.WatershedPixel;
import algorithms.morph.segmentation.watershed.gui.MultiImageBoneSegmentation;

import gui.MultiImageFrame;
import gui.sharp3d.MarsRoverCrackUITest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import loaders.DICOMImageStreamTest;

import org.junit.After;
import org.junit.Test;

/**
 * a 3-frame CT DICOM opened in JMiner, then Segmentation > Bone Segmentation
 * and Segmentation > Segmentation Workbench, driven through their buttons.
 */
public class JMinerSegmentationTest {

	@After
	public void closeWindows() {
		// Frame.getFrames returns every frame the JVM still knows, including those from earlier
		// tests; disposing them all keeps window() from matching a stale frame with the same
		// title.
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	@Test
	public void boneWindowAndWorkbenchOnADicomSeries() throws Exception {
		// Every slice repeats the same phantom from BoneSegmentationTest; the +1024 offset here
		// pairs with the -1024 among the header values handed to the DICOM writer below.
		int w = BoneSegmentationTest.WIDTH, h = BoneSegmentationTest.HEIGHT, n = BoneSegmentationTest.SLICES;
		int[][] frames = new int[n][w * h];
		for (int z = 0; z < n; z++)
			for (int i = 0; i < w * h; i++)
				frames[z][i] = BoneSegmentationTest.hounsfield(i % w, i / w) + 1024;
		File dir = Files.createTempDirectory("segmentation").toFile();
		Files.write(new File(dir, "ct.dcm").toPath(), DICOMImageStreamTest.dicom(DICOMImageStreamTest.EXPLICIT, w, h, n,
				16, 12, 0, 1, new String[] {"400", "2000", "-1024", "1"}, null, DICOMImageStreamTest.nativePixels(frames, 16), null));

		JMiner miner = JMinerTest.newJMiner();
		miner.setDataResource(dir.getPath());
		JTree tree = (JTree) JMinerTest.find(miner, JTree.class);
		// Opens ct.dcm under the root's first child; the assertion after it checks that a
		// multi-frame file lands in a MultiImageFrame.
		JMinerTest.select(tree, (TreeNode) tree.getModel().getChild(tree.getModel().getRoot(), 0), "ct.dcm");
		assertTrue(JMinerTest.frame(tree, "ct.dcm") instanceof MultiImageFrame);
		// The segmentation menu items work on the tree's selected file, as the second test shows
		// with "Select..." when nothing is selected, so the selection is set before any menu
		// click.
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(JMinerTest.path(tree, "ct.dcm")));

		// Bone Segmentation, Start: cortex yellow, core green, soft tissue bare
		click(menuItem(miner, "Bone Segmentation"));
		// The menu action may show its frame after the click returns, so window() polls for the
		// title.
		Frame bone = window("Bone Segmentation");
		MultiImageBoneSegmentation viewer = (MultiImageBoneSegmentation) JMinerTest.find(bone, MultiImageBoneSegmentation.class);
		click(button(bone, "Start"));
		assertEquals(0xffff7f, JMinerTest.rgb(viewer.getImage(), 18 - 11, 18)); // white, half yellow
		assertEquals(0x1c9c1c, JMinerTest.rgb(viewer.getImage(), 18, 18)); // grey 0x38, half green
		assertEquals(0, JMinerTest.rgb(viewer.getImage(), 35, 18));

		// Settings: a bone threshold above the core leaves the core out of the next run
		answer(bone, "Settings", "Settings", d -> ((JSlider) JMinerTest.find(d, JSlider.class)).setValue(400), "Close");
		// A changed setting only applies to a fresh run, hence Stop before Start.
		click(button(bone, "Stop"));
		click(button(bone, "Start"));
		int core = JMinerTest.rgb(viewer.getImage(), 18, 18);
		// A grey pixel has equal red, green and blue, so (core & 0xff) * 0x010101 rebuilds it only
		// when no overlay tinted it; for example 0x38 * 0x010101 = 0x383838.
		assertEquals("grey, no overlay", (core & 0xff) * 0x010101, core);

		// PreProcessing: a 5x5 mean filter blurs the slices before the next run
		answer(bone, "PreProcessing", "Preprocessing", d -> ((JSlider) JMinerTest.find(d, JSlider.class)).setValue(5), "Close");
		click(button(bone, "Stop"));
		click(button(bone, "Start"));
		assertEquals("the original slice stays unblurred", 0, JMinerTest.rgb(viewer.getImage(), 18 - 15, 18));
		assertEquals("the blurred core rim is bone", 0x1c9c1c, JMinerTest.rgb(viewer.getImage(), 18 - 7, 18));
		bone.dispose();

		// Workbench: Watershed 2D, Ctrl+click the two cores, Combine, Save, Load
		click(menuItem(miner, "Segmentation Workbench"));
		// The workbench frame carries the same title, and the bone frame was disposed first, so
		// window() cannot return the old frame.
		Frame bench = window("Bone Segmentation");
		MultiImageBoneSegmentation benchViewer = (MultiImageBoneSegmentation) JMinerTest.find(bench, MultiImageBoneSegmentation.class);
		click(button(bench, "Watershed 2D"));
		click(button(bench, "Start"));
		// The table is keyed by "x,y" strings and is the viewer's own, so Combine's relabelling
		// shows through this same reference.
		Hashtable<String, WatershedPixel> basins = benchViewer.getWatershedPixels2D();
		int left = basins.get("18,18").Label, right = basins.get("53,18").Label;
		// The two cores at x 18 and x 53 must start in different non-zero basins, or Combine would
		// have nothing to merge.
		assertTrue(left > 0 && right > 0 && left != right);
		ctrlClick(benchViewer, 18, 18);
		ctrlClick(benchViewer, 53, 18);
		click(button(bench, "Combine"));
		// Combine gives the second Ctrl+clicked basin the label of the first.
		assertEquals(left, basins.get("53,18").Label);

		// Save appends ".w2d" to the name typed into the dialog, as the next assertion checks.
		String file = new File(dir, "basins").getPath();
		answer(bench, "Save", null, d -> ((JTextField) JMinerTest.find(d, JTextField.class)).setText(file), "OK");
		assertTrue(new File(file + ".w2d").length() > 0);
		// Putting the old label back in memory before Load proves that the merged label comes back
		// from the file.
		basins.get("53,18").Label = right;
		answer(bench, "Load", null, d -> ((JTextField) JMinerTest.find(d, JTextField.class)).setText(file), "OK");
		assertEquals(left, benchViewer.getWatershedPixels2D().get("53,18").Label);
	}

	/** Region growing 2D reads a palette PNG (as an 8-bit grey PNG loads) by its colours */
	@Test
	public void regionGrowingOnAPalettePng() throws Exception {
		// 8x5 pixels (not a multiple of 3): grey 40 around a grey 200 block at x 2..5, y 1..3
		byte[] levels = {40, (byte) 200};
		// A two-entry palette: index 0 shows grey 40 and index 1 grey 200.
		BufferedImage png = new BufferedImage(8, 5, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 2, levels, levels, levels));
		// Writes index 1 into a 4 x 3 block starting at (2,1), i.e. 12 pixels; this is the area
		// the region growing must find.
		png.getRaster().setSamples(2, 1, 4, 3, 0, new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
		File dir = Files.createTempDirectory("palette").toFile();
		ImageIO.write(png, "png", new File(dir, "grey.png"));

		JMiner miner = JMinerTest.newJMiner();
		miner.setDataResource(dir.getPath());
		JTree tree = (JTree) JMinerTest.find(miner, JTree.class);
		JMinerTest.select(tree, (TreeNode) tree.getModel().getChild(tree.getModel().getRoot(), 0), "grey.png");
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(JMinerTest.path(tree, "grey.png")));
		// with the tree selection cleared, no frame is selected any more
		SwingUtilities.invokeAndWait(tree::clearSelection);
		// clickAndReadMessage returns the text of the message the click shows; with no selection
		// it starts with "Select".
		assertTrue(MarsRoverCrackUITest.clickAndReadMessage(menuItem(miner, "Segmentation Workbench")).startsWith("Select"));
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(JMinerTest.path(tree, "grey.png")));
		click(menuItem(miner, "Segmentation Workbench"));
		Frame bench = window("Bone Segmentation");
		MultiImageBoneSegmentation viewer = (MultiImageBoneSegmentation) JMinerTest.find(bench, MultiImageBoneSegmentation.class);
		click(button(bench, "Region growing 2D"));
		click(button(bench, "Start"));
		// (3,2) lies inside the x 2..5, y 1..3 block, so growing from it covers 4 * 3 = 12 pixels.
		ctrlClick(viewer, 3, 2);
		assertEquals(12, viewer.getRegionData2D().area);
	}

	public static void click(AbstractButton button) throws Exception {
		// doClick runs the button's listeners synchronously, and invokeAndWait holds the test
		// thread until they finish.
		SwingUtilities.invokeAndWait(() -> button.doClick());
	}

	public static void ctrlClick(Component c, int x, int y) throws Exception {
		// dispatchEvent hands the click straight to the component's listeners, so x and y are
		// component coordinates and no window needs to be on screen.
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	/** clicks a button that opens a modal dialog (titled so, or any if null), fills it in and closes it */
	static void answer(Frame frame, String buttonText, String title, Consumer<JDialog> fill, String close) throws Exception {
		// invokeLater rather than invokeAndWait: the button shows a modal dialog whose show call
		// does not return until the dialog closes, so waiting here would hold the test thread
		// until the dialog closed, and the test thread is the one meant to close it.
		SwingUtilities.invokeLater(() -> button(frame, buttonText).doClick());
		JDialog dialog = null;
		// Polls up to 100 times at 50 ms, about 5 s, for a showing JDialog with the wanted title,
		// or any title when title is null.
		for (int i = 0; i < 100 && dialog == null; i++, Thread.sleep(50))
			for (Window wd : Window.getWindows())
				if (wd instanceof JDialog && wd.isShowing() && (title == null || title.equals(((JDialog) wd).getTitle())))
					dialog = (JDialog) wd;
		// Copied into a final local so the lambda can use it.
		JDialog shown = dialog;
		SwingUtilities.invokeAndWait(() -> {
			fill.accept(shown);
			button(shown, close).doClick();
		});
		// Closing the dialog lets the original click handler resume; this empty task waits until
		// that handler and the events it queued have run.
		SwingUtilities.invokeAndWait(() -> {});
	}

	static JMenuItem menuItem(JMiner miner, String text) {
		// Searches one level only: each top-level menu's first sub-element, its popup, and that
		// popup's items; returns null when no item has the text.
		for (MenuElement menu : miner.frame.getJMenuBar().getSubElements())
			for (MenuElement item : menu.getSubElements()[0].getSubElements())
				if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText()))
					return (JMenuItem) item;
		return null;
	}

	public static AbstractButton button(Container c, String text) {
		// Depth-first over the component tree; the first button with the exact text in component
		// order wins, else null.
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container && button((Container) child, text) != null)
				return button((Container) child, text);
		}
		return null;
	}

	static Frame window(String title) throws Exception {
		// Polls for about 5 s for a showing frame with that exact title before failing.
		for (int i = 0; i < 100; i++, Thread.sleep(50))
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && title.equals(f.getTitle()))
					return f;
		throw new AssertionError("no window " + title);
	}
}
