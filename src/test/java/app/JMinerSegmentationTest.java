package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import algorithms.morph.segmentation.BoneSegmentationTest;
import algorithms.morph.segmentation.watershed.WatershedPixel;
import algorithms.morph.segmentation.watershed.gui.MultiImageBoneSegmentation;

import gui.MultiImageFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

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
 * Job 6: a 3-frame CT DICOM opened in JMiner, then Segmentation > Bone Segmentation
 * and Segmentation > Segmentation Workbench, driven through their buttons.
 */
public class JMinerSegmentationTest {

	@After
	public void closeWindows() {
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	@Test
	public void boneWindowAndWorkbenchOnADicomSeries() throws Exception {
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
		JMinerTest.select(tree, (TreeNode) tree.getModel().getChild(tree.getModel().getRoot(), 0), "ct.dcm");
		assertTrue(JMinerTest.frame(tree, "ct.dcm") instanceof MultiImageFrame);
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(JMinerTest.path(tree, "ct.dcm")));

		// Bone Segmentation, Start: cortex yellow, core green, soft tissue bare
		click(menuItem(miner, "Bone Segmentation"));
		Frame bone = window("Bone Segmentation");
		MultiImageBoneSegmentation viewer = (MultiImageBoneSegmentation) JMinerTest.find(bone, MultiImageBoneSegmentation.class);
		click(button(bone, "Start"));
		int cortex = JMinerTest.rgb(viewer.getImage(), 18 - 11, 18), core = JMinerTest.rgb(viewer.getImage(), 18, 18);
		assertTrue(red(cortex) == green(cortex) && blue(cortex) < green(cortex) - 0x40);
		assertTrue(green(core) > red(core) + 0x40 && green(core) > blue(core) + 0x40);
		assertEquals(0, JMinerTest.rgb(viewer.getImage(), 35, 18));

		// Settings: a bone threshold above the core leaves the core out of the next run
		SwingUtilities.invokeLater(() -> button(bone, "Settings").doClick());
		JDialog settings = dialog("Settings");
		SwingUtilities.invokeAndWait(() -> {
			((JSlider) JMinerTest.find(settings.getContentPane(), JSlider.class)).setValue(400);
			button(settings, "Close").doClick();
		});
		click(button(bone, "Stop"));
		click(button(bone, "Start"));
		core = JMinerTest.rgb(viewer.getImage(), 18, 18);
		assertTrue(red(core) == green(core) && green(core) == blue(core));

		// PreProcessing: a 5x5 mean filter blurs the slices before the next run
		SwingUtilities.invokeLater(() -> button(bone, "PreProcessing").doClick());
		JDialog preprocessing = dialog("Preprocessing");
		SwingUtilities.invokeAndWait(() -> {
			((JSlider) JMinerTest.find(preprocessing.getContentPane(), JSlider.class)).setValue(5);
			button(preprocessing, "Close").doClick();
		});
		click(button(bone, "Stop"));
		click(button(bone, "Start"));
		assertNotEquals(0, JMinerTest.rgb(viewer.getImage(), 18 - 15, 18));
		bone.dispose();

		// Workbench: Watershed 2D, Ctrl+click the two cores, Combine, Save, Load
		click(menuItem(miner, "Segmentation Workbench"));
		Frame bench = window("Bone Segmentation");
		MultiImageBoneSegmentation benchViewer = (MultiImageBoneSegmentation) JMinerTest.find(bench, MultiImageBoneSegmentation.class);
		click(button(bench, "Watershed 2D"));
		click(button(bench, "Start"));
		Hashtable<String, WatershedPixel> basins = benchViewer.getWatershedPixels2D();
		int left = basins.get("18,18").Label, right = basins.get("53,18").Label;
		assertTrue(left > 0 && right > 0 && left != right);
		ctrlClick(benchViewer, 18, 18);
		ctrlClick(benchViewer, 53, 18);
		click(button(bench, "Combine"));
		assertEquals(left, basins.get("53,18").Label);

		String file = new File(dir, "basins").getPath();
		enterFileName(bench, "Save", file);
		assertTrue(new File(file + ".w2d").length() > 0);
		basins.get("53,18").Label = right;
		enterFileName(bench, "Load", file);
		assertEquals(left, benchViewer.getWatershedPixels2D().get("53,18").Label);
	}

	static int red(int rgb) {
		return rgb >> 16 & 0xff;
	}

	static int green(int rgb) {
		return rgb >> 8 & 0xff;
	}

	static int blue(int rgb) {
		return rgb & 0xff;
	}

	static void click(AbstractButton button) throws Exception {
		SwingUtilities.invokeAndWait(() -> button.doClick());
	}

	static void ctrlClick(Component c, int x, int y) throws Exception {
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	/** clicks Save or Load and types the file name into the dialog that asks for it */
	static void enterFileName(Frame frame, String buttonText, String fileName) throws Exception {
		SwingUtilities.invokeLater(() -> button(frame, buttonText).doClick());
		JDialog ask = dialog(null);
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) JMinerTest.find(ask.getContentPane(), JTextField.class)).setText(fileName);
			button(ask, "OK").doClick();
		});
		SwingUtilities.invokeAndWait(() -> {});
	}

	static JMenuItem menuItem(JMiner miner, String text) {
		for (MenuElement menu : miner.frame.getJMenuBar().getSubElements())
			for (MenuElement item : menu.getSubElements()[0].getSubElements())
				if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText()))
					return (JMenuItem) item;
		return null;
	}

	static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container && button((Container) child, text) != null)
				return button((Container) child, text);
		}
		return null;
	}

	static Frame window(String title) throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(50))
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && title.equals(f.getTitle()))
					return f;
		throw new AssertionError("no window " + title);
	}

	/** the showing dialog with this title (any title if null) */
	static JDialog dialog(String title) throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(50))
			for (Window wd : Window.getWindows())
				if (wd instanceof JDialog && wd.isShowing() && (title == null || title.equals(((JDialog) wd).getTitle())))
					return (JDialog) wd;
		throw new AssertionError("no dialog " + title);
	}
}
