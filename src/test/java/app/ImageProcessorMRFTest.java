package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import graph.Curve2DGraph;
import graph.Curve2DGraphNode;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2f;

import mrf.gui.ImageMRFRenderer;
import mrf.j2d.Java1DRandomField;
import mrf.j2d.Java2DRandomField;
import mrf.j2d.Java4DRandomField;

import org.junit.After;
import org.junit.Test;

/**
 * The Markov random field jobs of ImageProcessor, started as ShowEDRProduct's
 * menu starts them: each starts a minimizer thread (and for images an
 * ImageMRFRenderer window), which the test reads and then stops.
 */
public class ImageProcessorMRFTest
{
	static final int W = 8, H = 8;
	/**
	 * Row-major index 34 is x = 34 % 8 = 2, y = 34 / 8 = 4, in the left half.
	 */
	static final int NOISE = 4*W + 2;

	/** An 8x8 image with a grey palette: left half 60, right half 190, one 250 pixel at (2,4). */
	static BufferedImage greyImage()
	{
		// An identity palette makes each sample equal to the grey level shown.
		byte[] greys = new byte[256];
		for (int i = 0; i < 256; i++)
			greys[i] = (byte)i;
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 256, greys, greys, greys));
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				image.getRaster().setSample(x, y, 0, x < W/2 ? 60 : 190);
		image.getRaster().setSample(NOISE % W, NOISE / W, 0, 250);
		return image;
	}

	/** The same layout in colour. */
	static BufferedImage rgbImage()
	{
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				image.setRGB(x, y, x < W/2 ? 0x3c78c8 : 0xbe1e5a);
		image.setRGB(NOISE % W, NOISE / W, 0xfafa00);
		return image;
	}

	/** What the renderer's "Output" window shows now, as RGB values. */
	static int[] shownPixels() throws Exception
	{
		final int[] pixels = new int[W*H];
		SwingUtilities.invokeAndWait(() -> {
			for (Frame frame : Frame.getFrames())
				if (frame.isDisplayable() && frame.getTitle().startsWith("Output"))
				{
					// Expects the first content component to be a JScrollPane whose view is the
					// image panel.
					Component panel = ((JScrollPane)((JFrame)frame).getContentPane().getComponent(0)).getViewport().getView();
					BufferedImage shot = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
					Graphics g = shot.getGraphics();
					// The panel is painted into a W x H image, so only the 1:1 top-left area is
					// read.
					panel.paint(g);
					g.dispose();
					shot.getRGB(0, 0, W, H, pixels, 0, W);
				}
		});
		return pixels;
	}

	/** Polls the window until the test holds, for up to 8 seconds. */
	static int[] waitForWindow(Predicate<int[]> test) throws Exception
	{
		int[] pixels = shownPixels();
		// If the test never holds within 8 s, the last pixels are returned anyway and the caller's
		// assertions report the failure.
		for (long end = System.currentTimeMillis() + 8000; !test.test(pixels) && System.currentTimeMillis() < end; pixels = shownPixels())
			Thread.sleep(100);
		return pixels;
	}

	static int channel(int rgb, int c)
	{
		// c = 0 is blue, 1 green, 2 red.
		return (rgb >> (8*c)) & 0xff;
	}

	@After
	public void stopThreads() throws Exception
	{
		// Only minimizer and renderer threads are stopped and joined; every other thread is
		// skipped by the continue.
		ArrayList<Thread> started = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t instanceof Java1DRandomField.Java1DMRFMinimizer)
				((Java1DRandomField.Java1DMRFMinimizer)t).pause();
			else if (t instanceof Java2DRandomField.Java2DMRFMinimizer)
				((Java2DRandomField.Java2DMRFMinimizer)t).pause();
			else if (t instanceof Java4DRandomField.Java4DMRFMinimizer)
				((Java4DRandomField.Java4DMRFMinimizer)t).pause();
			else if (t instanceof ImageMRFRenderer)
				((ImageMRFRenderer)t).disable();
			else
				continue;
			started.add(t);
		}
		for (Thread t : started)
		{
			t.join(5000);
			// the renderer loop ends once disabled (it used to run until enabled)
			assertFalse(t.getName() + " still runs", t.isAlive());
		}
		// Disposing all windows keeps the next test's shownPixels from reading a stale "Output"
		// window.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	@Test
	public void smoothingPullsTheGreyNoisePixelTowardItsNeighbours() throws Exception
	{
		ImageProcessor.initializeSmoothFitting2DMRF(greyImage());

		// Waits until the noise pixel's blue, which equals its grey, has dropped below 200.
		int[] shown = waitForWindow(p -> channel(p[NOISE], 0) < 200);
		int noise = channel(shown[NOISE], 0);
		assertTrue("noise pixel shown as " + noise, noise > 60 && noise < 200);
		// a pixel far from the noise keeps its region's value
		assertEquals(190, channel(shown[W*H - 1], 0), 3);
	}

	@Test
	public void smoothingPullsTheRgbNoisePixelTowardItsNeighbours() throws Exception
	{
		ImageProcessor.initializeSmoothFitting2DMRF(rgbImage());

		// Waits on blue, which starts at 0 in the noise pixel and is pulled up toward 60 and 200.
		int[] shown = waitForWindow(p -> channel(p[NOISE], 0) > 50);
		// red 250 -> 60, green 250 -> 120, blue 0 -> 200
		assertTrue(channel(shown[NOISE], 2) < 240 && channel(shown[NOISE], 2) > 60);
		assertTrue(channel(shown[NOISE], 1) < 240 && channel(shown[NOISE], 1) > 120);
		assertTrue(channel(shown[NOISE], 0) > 50 && channel(shown[NOISE], 0) < 200);
		assertEquals(0xbe1e5a, shown[W*H - 1] & 0xffffff, 0x030303);
	}

	/** Checks a labelled result: every channel on one of the 16 levels, the noise pixel on its neighbours' levels. */
	static void assertLabelled(int[] shown)
	{
		for (int c = 0; c < 3; c++)
		{
			Set<Integer> levels = new HashSet<Integer>();
			for (int i = 0; i < shown.length; i++)
			{
				// Sixteen levels over 0..255 are 255 / 15 = 17 apart, so every shown channel is a
				// multiple of 17.
				assertEquals("channel " + c + " of pixel " + i, 0, channel(shown[i], c) % 17);
				levels.add(channel(shown[i], c));
			}
			assertTrue(levels.size() <= 16);
		}
		// NOISE - 1 is (1,4) and NOISE + W is (2,5), both in the left half.
		assertEquals(shown[NOISE - 1], shown[NOISE]);
		assertEquals(shown[NOISE + W], shown[NOISE]);
	}

	@Test
	public void multiLevelLabelsTheGreyImage() throws Exception
	{
		ImageProcessor.initializeMultiLevel2DMRF(greyImage(), 16);

		int[] shown = waitForWindow(p -> p[NOISE] == p[NOISE - 1]);
		assertLabelled(shown);
		// the two regions keep their own levels (60 -> 68, 190 -> 187)
		assertEquals(68, channel(shown[0], 0));
		// W - 1 is the top-right pixel (7,0), in the right half.
		assertEquals(187, channel(shown[W - 1], 0));
	}

	@Test
	public void multiLevelLabelsTheRgbImage() throws Exception
	{
		ImageProcessor.initializeMultiLevel2DMRF(rgbImage(), 16);

		int[] shown = waitForWindow(p -> p[NOISE] == p[NOISE - 1]);
		assertLabelled(shown);
		// 0x3c78c8 -> (68, 119, 204), 0xbe1e5a -> (187, 34, 85)
		assertEquals(0x4477cc, shown[0] & 0xffffff);
		assertEquals(0xbb2255, shown[W - 1] & 0xffffff);
	}

	@Test
	public void curveSitesStartOnTheCircleAndAreDrawnBackToIt() throws Exception
	{
		ImageProcessor.initializeCurve2DMRF(new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB));

		Java2DRandomField mrf = null;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof Java2DRandomField.Java2DMRFMinimizer)
			{
				// this$0 is the outer-instance field of an inner class, so this lookup works only
				// while the minimizer is a non-static inner class of the field. With no minimizer
				// running, mrf stays null.
				Field outer = t.getClass().getDeclaredField("this$0");
				outer.setAccessible(true);
				mrf = (Java2DRandomField)outer.get(t);
			}
		Curve2DGraph curve = (Curve2DGraph)mrf.getSiteGenerator();
		assertEquals(60, curve.getSites().size());

		// 60 sites on the circle about the image centre (45, 30), radius 2/3 of 30, 6 degrees apart
		Thread.sleep(300);
		Curve2DGraphNode moved = null;
		synchronized (mrf)
		{
			Iterator sites = curve.getSites().iterator();
			while (sites.hasNext())
			{
				Curve2DGraphNode site = (Curve2DGraphNode)sites.next();
				// Site i sits at angle 2 pi i / 60, at radius 20 (2/3 of the half height 30).
				double angle = 2*Math.PI*site.getIndex()/60;
				assertEquals(45 + 20*Math.cos(angle), site.getLocation().x, 1e-3);
				assertEquals(30 + 20*Math.sin(angle), site.getLocation().y, 1e-3);
			}
			// move one site off the circle; the field draws it back
			moved = (Curve2DGraphNode)curve.getNode(7);
			// Moving the site to the centre puts it 20 from the circle.
			moved.setVariables(new Point2f(45, 30));
		}
		Point2f p = moved.getLocation();
		// Waits until the site is back within 1 of the radius-20 circle, or 5 s have passed.
		for (long end = System.currentTimeMillis() + 5000; p.distance(new Point2f(45, 30)) < 19 && System.currentTimeMillis() < end; )
			Thread.sleep(50);
		// Site 7 lies at 42 degrees.
		double angle = 2*Math.PI*7/60;
		synchronized (mrf)
		{
			assertEquals(45 + 20*Math.cos(angle), p.x, 0.5);
			assertEquals(30 + 20*Math.sin(angle), p.y, 0.5);
		}
	}
}
