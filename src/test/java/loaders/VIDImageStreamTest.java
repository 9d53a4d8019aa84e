/*
 * Writes a temporary .vid file holding one block (a leading status byte, then 200 x 200 pixels of
 * three bytes each), runs VIDImageStream.main on it in a background thread, and polls the open AWT
 * frames until the camera[0] ImageFrame shows an image. It then marks the block busy and checks
 * the picture's width and one pixel's colour.
 */
package loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import gui.ImageFrame;

import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

public class VIDImageStreamTest {

	/** ./run loaders.VIDImageStream FILE.vid shows a ready block in the camera[0] frame. */
	@Test
	public void readyBlockIsShown() throws Exception {
		File vid = File.createTempFile("bfin_videoout", ".vid");
		vid.deleteOnExit();
		byte[] block = new byte[1 + 200 * 200 * 3];
		block[0] = 20;
		for (int i = 0; i < 200 * 200; i++) {
			block[1 + 3 * i] = (byte) 250;
			block[2 + 3 * i] = (byte) (i % 200);
			block[3 + 3 * i] = 7;
		}
		RandomAccessFile out = new RandomAccessFile(vid, "rw");
		out.write(block);

		Thread viewer = new Thread(() -> VIDImageStream.main(new String[] {vid.getPath()}));
		viewer.setDaemon(true);
		viewer.start();
		ImageFrame frame = null;
		// Polls at most 100 times, 100 ms apart, about ten seconds in all.
		for (int wait = 0; wait < 100 && (frame == null || frame.myImagePane.getImage() == null); wait++) {
			Thread.sleep(100);
			for (Frame f : Frame.getFrames())
				if (f instanceof ImageFrame && f.isShowing() && "camera[0]".equals(f.getTitle()))
					frame = (ImageFrame) f;
		}
		// mark the block busy, so that the viewer only waits from now on
		out.seek(0);
		out.write(10);
		out.close();
		Thread.sleep(1000);
		Image shown = frame.myImagePane.getImage();
		assertNotNull(shown);
		assertEquals(200, shown.getWidth(null));
		// Pixel (30, 4) is index 4*200+30 = 830 in the block, so red 250, green 830 % 200 = 30 and
		// blue 7; the mask drops alpha.
		assertEquals((250 << 16) | (30 << 8) | 7, ((BufferedImage) shown).getRGB(30, 4) & 0xffffff);
		for (Frame f : Frame.getFrames())
			f.dispose();
	}
}
