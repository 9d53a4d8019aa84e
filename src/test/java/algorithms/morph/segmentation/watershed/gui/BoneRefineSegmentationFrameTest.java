/*
 * Drives BoneRefineSegmentationFrame the way a caller would. The test builds the synthetic CT and
 * its bone mask and opens the frame with a seed in each bone. It then presses Start and Fragments
 * on the event thread and reads the colours that the MultiImageBoneSegmentation viewer shows.
 */
package algorithms.morph.segmentation.watershed.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import algorithms.morph.segmentation.BoneSegmentation;
import algorithms.morph.segmentation.BoneSegmentationTest;

import app.ImageProcessor;
import app.JMinerSegmentationTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3i;

import loaders.FileInfo;

import org.junit.Test;

/**
 * The refine window, as a caller opens it: the bone mask of the synthetic CT and one
 * seed in each bone give one fragment per seed.
 */
public class BoneRefineSegmentationFrameTest {

	@Test
	public void seedsSplitTheBoneMaskIntoFragments() throws Exception {
		FileInfo[] infos = BoneSegmentationTest.infos();
		Image[] slices = BoneSegmentationTest.slices(infos[0]);
		Image[] bones = new BoneSegmentation(4).BoneSegmentationImage(slices, infos).Bones;
		short[][] boneRegion = new short[bones.length][];
		for (int z = 0; z < bones.length; z++) {
			// The first array returned for each slice's mask image becomes that slice's region
			// buffer.
			boneRegion[z] = ImageProcessor.getImageDataShort(bones[z])[0];
		}
		ArrayList<Point3i> seeds = new ArrayList<Point3i>();
		// Point3i takes x, y, z, so both seeds sit at bone centres in the middle slice.
		seeds.add(new Point3i(18, 18, 1));
		seeds.add(new Point3i(53, 18, 1));

		BoneRefineSegmentationFrame refine = new BoneRefineSegmentationFrame(null, "ct", slices, infos, boneRegion, seeds);
		JFrame frame = refine.getFrame();
		try {
			// invokeAndWait runs the clicks on the Swing event thread and returns once they
			// finish, so the viewer is read afterwards.
			SwingUtilities.invokeAndWait(() -> {
				frame.setVisible(true);
				JMinerSegmentationTest.button(frame, "Start").doClick();
				JMinerSegmentationTest.button(frame, "Fragments").doClick();
			});
			MultiImageBoneSegmentation viewer = (MultiImageBoneSegmentation) find(frame.getContentPane());
			int left = rgb(viewer.getImage(), 18, 18), right = rgb(viewer.getImage(), 53, 18);
			assertNotEquals(left, right);
			int cortex = rgb(viewer.getImage(), 18 + 10, 18);
			// At radius 10 the pixel is cortex. Red and blue differ, so it is coloured as part of
			// a fragment and not left grey.
			assertNotEquals("the cortex is in the fragment", cortex & 0xff, cortex >> 16);
			assertEquals("soft tissue is no fragment", 0, rgb(viewer.getImage(), 35, 18));
		} finally {
			// The frame is disposed even when an assertion fails.
			frame.dispose();
		}
	}

	private static int rgb(Image image, int x, int y) {
		// Alpha is masked off so only the RGB colour is compared.
		return ImageProcessor.toBufferedImage(image).getRGB(x, y) & 0xffffff;
	}

	private static Component find(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof MultiImageBoneSegmentation) {
				return child;
			}
		}
		return null;
	}
}
