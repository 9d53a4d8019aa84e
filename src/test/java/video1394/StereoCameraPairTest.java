/*
 * Opens a JMiner instance with two image frames and opens the stereo pair through
 * StereoCameraPair. It captures a frame from each camera plus a later one from camera 0, shows the
 * first two, and closes the pair. It then checks that the frames are 1280 x 960, differ between
 * cameras and over time, and keep saturated colours. A second test checks the native sizes of the
 * JNA structures given to the C libraries.
 */
package video1394;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.JMiner;

import com.sun.jna.Pointer;

import gui.ImageFrame;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.ResourceBundle;

import org.junit.Test;

public class StereoCameraPairTest {

	/** both cameras' frames are demosaiced, shown in JMiner image frames, and move. */
	@Test
	public void twoCamerasGiveMovingColourFramesInImageFrames() {
		JMiner miner = new JMiner(null, GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice().getDefaultConfiguration(), ResourceBundle.getBundle("resources.jminer"));
		ImageFrame frame0 = miner.createImageFrame("camera[0]", null);
		ImageFrame frame1 = miner.createImageFrame("camera[1]", null);
		// openStereoCameraPair fills both arrays; every capture below goes through handles[0], and
		// the capture structure picks the camera.
		Pointer[] handles = new Pointer[StereoCameraPair.MAX_PORTS * StereoCameraPair.MAX_RESETS];
		Libdc1394.DC1394_CAMERACAPTURE[] cameras = new Libdc1394.DC1394_CAMERACAPTURE[2];
		StereoCameraPair stereoRig = new StereoCameraPair();
		stereoRig.openStereoCameraPair(handles, cameras);
		BufferedImage left = stereoRig.captureImage(handles[0], cameras[0]);
		BufferedImage right = stereoRig.captureImage(handles[0], cameras[1]);
		// A second frame from camera 0, compared with the first to show that the frames change
		// over time.
		BufferedImage later = stereoRig.captureImage(handles[0], cameras[0]);
		frame0.myImagePane.setImage(left);
		frame1.myImagePane.setImage(right);
		stereoRig.closeStereoCameraPair(handles, cameras);

		// The pane must keep the very BufferedImage it was given as its original image.
		assertSame(left, frame0.myImagePane.getOriginalImage());
		assertSame(right, frame1.myImagePane.getOriginalImage());
		assertEquals(1280, left.getWidth());
		assertEquals(960, left.getHeight());
		assertFalse(Arrays.equals(row(left, 10), row(right, 10)));
		assertFalse(Arrays.equals(row(left, 10), row(later, 10)));
		// saturated colours come through the Bayer filter whole
		assertTrue(Arrays.stream(row(left, 10)).anyMatch(rgb -> (rgb & 0xffffff) == 0xff0000));
		assertTrue(Arrays.stream(row(left, 10)).anyMatch(rgb -> (rgb & 0xffffff) == 0x0000ff));
	}

	/** The structures passed to the C libraries have the sizes of the C structures (LP64). */
	@Test
	public void bindingStructuresHaveTheSizesOfTheCStructures() {
		// size() is the structure's native size in bytes as JNA lays it out.
		assertEquals(36, new Libraw1394.RAW1394_PORTINFO().size());
		assertEquals(104, new Libdc1394.DC1394_CAMERAINFO().size());
		assertEquals(112, new Libdc1394.DC1394_CAMERACAPTURE().size());
	}

	private static int[] row(BufferedImage image, int y) {
		// Reads one full row as packed ARGB ints, one per pixel.
		return image.getRGB(0, y, image.getWidth(), 1, null, 0, image.getWidth());
	}
}
