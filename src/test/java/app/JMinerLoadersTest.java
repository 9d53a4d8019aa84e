/*
 * Opens files through JMiner's tree the way a user would. openInJMiner builds a JMiner on a
 * temporary folder and selects, by name, leaves under the root's first child. showing() and find()
 * then locate the opened frame and its components. One test opens a three-frame lossless JPEG
 * DICOM in a MultiImageFrame and compares displayed samples with the frame's modality values after
 * the file's window is applied. The other opens an Illustrator drawing and a JPEG 2000 file and
 * checks what each shows.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gui.AdobeIllustratorGUI;
import gui.MultiImageFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import loaders.AdobeIllustratorStreamTest;
import loaders.DICOMImageStream;
import loaders.DICOMImageStreamTest;

import org.junit.After;
import org.junit.Test;

/** the loaders that JMiner's tree opens: DICOM (several frames), JPEG 2000, Adobe Illustrator */
public class JMinerLoadersTest {

	@After
	public void closeWindows() {
		for (Frame f : Frame.getFrames()) {
			f.dispose();
		}
	}

	/**
	 * Depth-first search that returns the first component of the type in child order, or null if
	 * there is none.
	 */
	static Component find(Container c, Class type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return child;
			}
			if (child instanceof Container) {
				Component found = find((Container) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** @return the showing frame of the type */
	static Frame showing(Class type) {
		// Returns the first frame of the type that is showing, in Frame.getFrames order, or null.
		for (Frame f : Frame.getFrames()) {
			if (type.isInstance(f) && f.isShowing()) {
				return f;
			}
		}
		return null;
	}

	/** opens JMiner on the folder and selects the leaves named */
	static void openInJMiner(File dir, String... names) throws Exception {
		JMiner miner = new JMiner(null, GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration(), ResourceBundle.getBundle("resources.jminer"));
		miner.setDataResource(dir.getPath());
		final JTree tree = (JTree) find(miner, JTree.class);
		// The folder is taken to be the root's first child, and its leaves are matched by their
		// toString text.
		TreeNode folder = (TreeNode) tree.getModel().getChild(tree.getModel().getRoot(), 0);
		for (String name : names) {
			for (int i = 0; i < folder.getChildCount(); i++) {
				DefaultMutableTreeNode leaf = (DefaultMutableTreeNode) folder.getChildAt(i);
				if (leaf.toString().equals(name)) {
					final TreePath path = new TreePath(leaf.getPath());
					// Selection runs on the event thread; a name with no matching leaf is skipped
					// silently.
					SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(path));
				}
			}
		}
	}

	/**
	 * a JPEG lossless DICOM file of three frames opens in a
	 * MultiImageFrame; picking a frame shows it through the file's window (centre 30000, width 20000).
	 */
	@Test
	public void compressedMultiFrameDICOMOpensWindowedInMultiImageFrame() throws Exception {
		File dir = Files.createTempDirectory("dicom").toFile();
		InputStream is = getClass().getResourceAsStream("/loaders/jpegl_3frames.dcm");
		byte[] file = is.readAllBytes();
		is.close();
		Files.write(new File(dir, "series.dcm").toPath(), file);
		openInJMiner(dir, "series.dcm");
		MultiImageFrame frame = (MultiImageFrame) showing(MultiImageFrame.class);
		assertNotNull(frame);
		final JList list = (JList) find(frame.getContentPane(), JList.class);
		assertEquals(3, list.getModel().getSize());
		// Index 2 shows the third frame.
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(2));

		BufferedImage original = (BufferedImage) frame.myImagePane.getOriginalImage();
		BufferedImage shown = (BufferedImage) frame.myImagePane.getImage();
		int[] expected = DICOMImageStreamTest.pattern(16, 8, 2, 16);
		DICOMImageStream stream = new DICOMImageStream();
		stream.createImage(file);
		// The original image must carry the same modality values as the file decoded separately by
		// DICOMImageStream.
		assertArrayEquals(expected, DICOMImageStreamTest.modalityValues(original, stream.getFileInfo()));
		for (int i = 0; i < expected.length; i++) {
			// Centre 30000 and width 20000 span 20000 to 40000; a value is clamped to that span
			// and scaled to 0..65535, so 30000 becomes round(10000 * 65535 / 20000) = 32768.
			int windowed = (int) Math.round(Math.min(Math.max(expected[i] - 20000, 0), 20000) * 65535.0 / 20000);
			int shownValue = shown.getRaster().getSample(i % 16, i / 16, 0);
			// Displayed samples may differ from the computed window by up to 4 levels.
			assertTrue(i + ": " + expected[i] + " shown as " + shownValue + ", expected " + windowed,
					Math.abs(shownValue - windowed) <= 4);
		}
	}

	/** an .ai file and a .jp2 file both open from JMiner's tree */
	@Test
	public void illustratorAndJPEG2000FilesOpenFromTheTree() throws Exception {
		File dir = Files.createTempDirectory("ai").toFile();
		Files.copy(AdobeIllustratorStreamTest.writeFile().toPath(), new File(dir, "drawing.ai").toPath());
		BufferedImage rgb = new BufferedImage(20, 10, BufferedImage.TYPE_3BYTE_BGR);
		// A single coloured pixel on black, which must read back exactly after the JPEG 2000 round
		// trip.
		rgb.setRGB(3, 4, 0x12ab34);
		ImageIO.write(rgb, "jpeg2000", new File(dir, "photo.jp2"));
		openInJMiner(dir, "drawing.ai", "photo.jp2");

		AdobeIllustratorGUI gui = (AdobeIllustratorGUI) showing(AdobeIllustratorGUI.class);
		assertNotNull(gui);
		// The painted drawing must contain more than 100 pure blue (0x0000FF) pixels.
		assertTrue(AdobeIllustratorStreamTest.count(AdobeIllustratorStreamTest.paint(gui), 0x0000FF) > 100);
		gui.ImageFrame photo = (gui.ImageFrame) showing(gui.ImageFrame.class);
		assertEquals("photo.jp2", photo.getTitle());
		BufferedImage shown = (BufferedImage) photo.myImagePane.getImage();
		assertEquals(20, shown.getWidth());
		assertEquals(0x12ab34, shown.getRGB(3, 4) & 0xFFFFFF);
	}
}
