/*
 * Tests ImageProcessor's static operations on small images built in code: two-level split images
 * in three encodings (8-bit grey palette, TYPE_BYTE_GRAY and TYPE_INT_RGB), impulses and step
 * edges, with expected values worked out per channel. Comparisons read pixels through
 * toBufferedImage with alpha dropped, so the result type of an operation does not matter.
 * Segmentations give random grey levels, so those tests only check for two uniform regions and
 * allow up to three tries.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferFloat;
import java.awt.image.IndexColorModel;
import java.awt.image.Kernel;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.Test;

/**
 * Segmentation, pixel, filter, display and descriptor operations of ImageProcessor on
 * small grey (palette and TYPE_BYTE_GRAY) and RGB images made in code.
 */
public class ImageProcessorTest {

	/** A grey palette image: left half (x < split) at level a, the rest at level b. */
	private static BufferedImage paletteGrey(int w, int h, int split, int a, int b) {
		// Index i maps to grey i, so the stored sample equals the grey level.
		byte[] ramp = new byte[256];
		for (int i = 0; i < 256; i++) {
			ramp[i] = (byte) i;
		}
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(8, 256, ramp, ramp, ramp));
		fillSplit(image, split, a, b);
		return image;
	}

	/** A TYPE_BYTE_GRAY or TYPE_INT_RGB image with samples (grey) or colours (RGB) a | b. */
	private static BufferedImage split(int type, int w, int h, int split, int a, int b) {
		BufferedImage image = new BufferedImage(w, h, type);
		fillSplit(image, split, a, b);
		return image;
	}

	private static void fillSplit(BufferedImage image, int split, int a, int b) {
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// RGB images take a packed colour; grey and palette images take the level or index
				// in band 0.
				if (image.getType() == BufferedImage.TYPE_INT_RGB) {
					image.setRGB(x, y, x < split ? a : b);
				} else {
					image.getRaster().setSample(x, y, 0, x < split ? a : b);
				}
			}
		}
	}

	private static int rgb(Image image, int x, int y) {
		// Alpha is masked off so that only the colour is compared.
		return ImageProcessor.toBufferedImage(image).getRGB(x, y) & 0xFFFFFF;
	}

	/** True if the image is one colour left of split, another colour right of it. */
	private static boolean twoRegions(Image image, int split) {
		int w = ImageProcessor.getWidth(image);
		int h = ImageProcessor.getHeight(image);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Each pixel must match the top-left pixel when it is left of split, and the
				// top-right pixel otherwise.
				if (rgb(image, x, y) != rgb(image, x < split ? 0 : w - 1, 0)) {
					return false;
				}
			}
		}
		// The two sides must also differ, so a single-colour result fails.
		return rgb(image, 0, 0) != rgb(image, w - 1, 0);
	}

	/** Segments get random grey levels; two of them may by chance get the same one. */
	private interface Segmenter {
		Image run();
	}

	private static boolean twoRegionsInThreeRuns(Segmenter segmenter, int split) {
		// Fails only when all three runs miss.
		for (int attempt = 0; attempt < 3; attempt++) {
			if (twoRegions(segmenter.run(), split)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void graphBasedSegmentationFindsTwoRegions() {
		// black and white: 255 must not read as -1 (one grey step from black)
		final BufferedImage grey = paletteGrey(6, 4, 3, 0, 255);
		assertTrue(twoRegionsInThreeRuns(() -> ImageProcessor.graphBasedSegmentation(100, grey), 3));

		Image colour = ImageProcessor.graphBasedSegmentation(100,
				split(BufferedImage.TYPE_INT_RGB, 6, 4, 2, 0x204080, 0xe0c0a0));
		assertTrue(twoRegions(colour, 2));
		// Colour segments come out in the input's own colours here.
		assertEquals(0x204080, rgb(colour, 0, 0));
		assertEquals(0xe0c0a0, rgb(colour, 5, 3));
	}

	@Test
	public void maxFlowSegmentationSplitsTwoRegions() {
		// not square, and the bright half above 127
		final BufferedImage grey = paletteGrey(6, 4, 2, 50, 200);
		assertTrue(twoRegionsInThreeRuns(() -> ImageProcessor.pushRelabelSegmentation(1000, grey), 2));
		// cuts above the threshold split again: the halves keep their pixels' places
		assertTrue(twoRegionsInThreeRuns(() -> ImageProcessor.pushRelabelSegmentation(40, grey), 2));
		// a half that no cut divides is kept as it is
		assertTrue(twoRegionsInThreeRuns(() -> ImageProcessor.pushRelabelSegmentation(5, grey), 2));
	}

	@Test
	public void maxFlowDemoRunsToItsEnd() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// main writes to System.out, which is captured here; the finally restores the stream
			// even when main throws.
			ImageProcessor.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("done!"));
	}

	@Test
	public void edgeDetectMarksTheStepOnPaletteGreyAndRgbImages() {
		BufferedImage[] images = { paletteGrey(6, 5, 3, 0, 200),
				split(BufferedImage.TYPE_BYTE_GRAY, 6, 5, 3, 0, 200),
				split(BufferedImage.TYPE_INT_RGB, 6, 5, 3, 0, 0xf0d296) };
		for (BufferedImage image : images) {
			BufferedImage edges = ImageProcessor.edgeDetect(image);
			// the grey level right of the step: mean of red, green and blue (200 in the RGB image)
			int right = rgb(image, 5, 0);
			// (240 + 210 + 150) / 3 = 200 for the RGB image, and the grey images already hold 200.
			int level = ((right >> 16) + ((right >> 8) & 0xFF) + (right & 0xFF)) / 3;
			for (int y = 0; y < 5; y++) {
				for (int x = 0; x < 6; x++) {
					// Only column 2, the last dark one, is marked, and only in rows 1 to 3; the
					// border rows 0 and 4 stay 0.
					int expected = (x == 2 && y > 0 && y < 4) ? level : 0;
					assertEquals(image.getType() + " at " + x + "," + y, expected,
							edges.getRaster().getSample(x, y, 0));
				}
			}
		}
	}

	@Test
	public void histogramEqualizeSpreadsEachChannel() {
		// a grey palette image (as a grey PNG loads) equalizes as a grey one
		for (BufferedImage grey : new BufferedImage[] { new BufferedImage(4, 2, BufferedImage.TYPE_BYTE_GRAY),
				paletteGrey(4, 2, 4, 0, 0) }) {
			grey.getRaster().setPixels(0, 0, 4, 2, new int[] { 10, 20, 30, 40, 40, 30, 20, 10 });
			Image equalized = ImageProcessor.histogramEqualize(grey);
			// Each of 10, 20, 30 and 40 fills 2 of the 8 pixels, so the cumulative shares 2/8,
			// 4/8, 6/8 and 8/8 times 255 give 63.75, 127.5, 191.25 and 255, truncated.
			int[] levels = { 63, 127, 191, 255 };
			for (int x = 0; x < 4; x++) {
				// Multiplying by 0x010101 repeats the level in red, green and blue.
				assertEquals(levels[x] * 0x010101, rgb(equalized, x, 0));
				assertEquals(levels[3 - x] * 0x010101, rgb(equalized, x, 1));
			}
		}

		BufferedImage colour = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
		colour.setRGB(0, 0, 4, 2, new int[] { 0x0ac832, 0x14643c, 0x1e0046, 0x283250,
				0x0ac832, 0x14643c, 0x1e0046, 0x283250 }, 0, 4);
		Image equalized = ImageProcessor.histogramEqualize(colour);
		// Each channel is equalized on its own. Green levels 200, 100, 0 and 50 rank fourth,
		// third, first and second, so they map to ff, bf, 3f and 7f, while red and blue ascend and
		// map to 3f, 7f, bf and ff.
		assertEquals(0x3fff3f, rgb(equalized, 0, 1));
		assertEquals(0x7fbf7f, rgb(equalized, 1, 1));
		assertEquals(0xbf3fbf, rgb(equalized, 2, 1));
		assertEquals(0xff7fff, rgb(equalized, 3, 1));
	}

	@Test
	public void medianRemovesAnImpulseThatAverageSpreads() {
		BufferedImage grey = split(BufferedImage.TYPE_BYTE_GRAY, 5, 5, 5, 60, 60);
		grey.getRaster().setSample(2, 2, 0, 240);
		BufferedImage palette = paletteGrey(5, 5, 5, 60, 60);
		palette.getRaster().setSample(2, 2, 0, 240);
		BufferedImage colour = split(BufferedImage.TYPE_INT_RGB, 5, 5, 5, 0x204060, 0);
		colour.setRGB(2, 2, 0xe0c0a0);
		for (BufferedImage image : new BufferedImage[] { grey, palette, colour }) {
			int background = rgb(image, 0, 0);
			int impulse = rgb(image, 2, 2);
			int spread = 0;
			for (int shift = 0; shift < 24; shift += 8) {
				// A 3x3 mean over the impulse holds eight background pixels and one impulse per
				// channel; for grey that is (8*60 + 240) / 9 = 80.
				spread |= ((8 * ((background >> shift) & 0xFF) + ((impulse >> shift) & 0xFF)) / 9) << shift;
			}
			Image median = ImageProcessor.ImageMedian(image, 3, 3);
			Image average = ImageProcessor.ImageAverage(image, 3, 3);
			for (int y = 0; y < 5; y++) {
				for (int x = 0; x < 5; x++) {
					boolean nearImpulse = Math.abs(x - 2) <= 1 && Math.abs(y - 2) <= 1;
					// The median of nine values with one outlier is the background everywhere,
					// while the mean changes only the 3x3 block around the impulse.
					assertEquals(background, rgb(median, x, y));
					assertEquals(nearImpulse ? spread : background, rgb(average, x, y));
				}
			}
		}
	}

	@Test
	public void displayTransformsScaleContrastMirrorResizeAndHsv() {
		BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
		int[] pixels = { 0x102030, 0x405060, 0x708090, 0x203040, 0x000000, 0x6a6a6a, 0x808080, 0x123456 };
		image.setRGB(0, 0, 4, 2, pixels, 0, 4);

		BufferedImage scaled = ImageProcessor.scaleImage(image, 2.0, null);
		assertEquals(8, scaled.getWidth());
		assertEquals(4, scaled.getHeight());
		// Separate x and y factors: 0.5 halves the width and 1.0 keeps the height.
		scaled = ImageProcessor.scaleImage(0.5f, 1.0f, image, null);
		assertEquals(2, scaled.getWidth());
		assertEquals(2, scaled.getHeight());

		// (value + offset) * slope in every channel
		BufferedImage contrasted = ImageProcessor.contrastImage(10, 2, image);
		// 0x10, 0x20 and 0x30 become (16+10)*2 = 52, (32+10)*2 = 84 and (48+10)*2 = 116, that is
		// 0x34, 0x54 and 0x74; black becomes 20 = 0x14.
		assertEquals(0x345474, rgb(contrasted, 0, 0));
		assertEquals(0x141414, rgb(contrasted, 0, 1));

		Image mirroredX = ImageProcessor.mirrorImageX(image);
		Image mirroredY = ImageProcessor.mirrorImageY(image);
		BufferedImage resized = ImageProcessor.imageResize(image, 2.0);
		assertEquals(8, resized.getWidth());
		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 4; x++) {
				assertEquals(pixels[y * 4 + x], rgb(mirroredX, 3 - x, y));
				assertEquals(pixels[y * 4 + x], rgb(mirroredY, x, 1 - y));
				// Doubling puts each source pixel at (2x+1, 2y+1) unchanged.
				assertEquals(pixels[y * 4 + x], rgb(resized, 2 * x + 1, 2 * y + 1));
			}
		}

		float[] hsv = ImageProcessor.rgbToHsv(255, 128, 0);
		// Hue is in degrees and saturation and value in percent: 255,128,0 is about 30, 100, 100,
		// and the round trip back to RGB may be off by one step.
		assertArrayEquals(new float[] { 30, 100, 100 }, hsv, 0.5f);
		assertArrayEquals(new float[] { 255, 128, 0 }, ImageProcessor.hsvToRgb(hsv[0], hsv[1], hsv[2]), 1.0f);
	}

	@Test
	public void combineWithEachFlagAndThreshold() {
		BufferedImage dest = new BufferedImage(4, 1, BufferedImage.TYPE_INT_RGB);
		BufferedImage source = new BufferedImage(4, 1, BufferedImage.TYPE_INT_RGB);
		int[] d = { 0x102030, 0x405060, 0xffffff, 0x123456 };
		int[] s = { 0x0f0f0f, 0xf0f0f0, 0x000000, 0x111111 };
		dest.setRGB(0, 0, 4, 1, d, 0, 4);
		source.setRGB(0, 0, 4, 1, s, 0, 4);
		for (ImageProcessorCombineFlags flag : ImageProcessorCombineFlags.values()) {
			Image combined = ImageProcessor.ImageCombine(dest, source, flag);
			for (int x = 0; x < 4; x++) {
				int expected = 0;
				for (int shift = 0; shift < 24; shift += 8) {
					int a = (d[x] >> shift) & 0xFF;
					int b = (s[x] >> shift) & 0xFF;
					// Results follow the order of the ImageProcessorCombineFlags constants, so the
					// flag's ordinal picks the expected operation: or, and, xor, a minus b clipped
					// at 0, b minus a clipped at 0, and absolute difference.
					int[] results = { a | b, a & b, a ^ b, a > b ? a - b : 0, a < b ? b - a : 0, Math.abs(a - b) };
					expected |= results[flag.ordinal()] << shift;
				}
				assertEquals(flag + " at " + x, expected, rgb(combined, x, 0));
			}
		}
		// channels inside [0x40, 0x90] turn black, the others white
		Image threshold = ImageProcessor.ImageIntensityThresholdRangeBlack(dest, 0x40, 0x90);
		// 0x102030 has every channel below 0x40, so it turns white; 0x405060 has all channels
		// inside, so it turns black; 0x123456 has only blue 0x56 inside, giving 0xffff00.
		assertEquals(0xffffff, rgb(threshold, 0, 0));
		assertEquals(0x000000, rgb(threshold, 1, 0));
		assertEquals(0xffff00, rgb(threshold, 3, 0));
	}

	@Test
	public void gaussianFilterAndConvolutionSpreadAnImpulse() {
		Kernel kernel = ImageProcessor.gaussianKernel(3, 1);
		float[] weights = kernel.getKernelData(null);
		float sum = 0;
		for (float weight : weights) {
			sum += weight;
		}
		assertEquals(1.0f, sum, 1e-5f);
		// The corners are equal by symmetry, and the weights fall from the centre to the edge to
		// the corner.
		assertEquals(weights[0], weights[8], 0f);
		assertTrue(weights[4] > weights[1] && weights[1] > weights[0]);

		BufferedImage impulse = new BufferedImage(5, 5, BufferedImage.TYPE_BYTE_GRAY);
		impulse.getRaster().setSample(2, 2, 0, 100);
		BufferedImage filtered = ImageProcessor.imageGaussianFilter(impulse, 3, 1);
		DataBufferFloat convolved = ImageProcessor.imageConvolution(impulse, kernel);
		for (int y = 0; y < 5; y++) {
			for (int x = 0; x < 5; x++) {
				float expected = (Math.abs(x - 2) <= 1 && Math.abs(y - 2) <= 1)
						? 100 * weights[(y - 1) * 3 + (x - 1)] : 0;
				assertEquals(expected, convolved.getElemFloat(y * 5 + x), 1e-3f);
				assertEquals(expected, filtered.getRaster().getSample(x, y, 0), 1.0f);
			}
		}
	}

	@Test
	public void gradientPointsAcrossStepsAndDescriptorsFollowTheDominantAngle() {
		// 0 | 100 | 0: a rising step at x = 8 and a falling one at x = 24
		BufferedImage steps = new BufferedImage(32, 16, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 16; y++) {
			for (int x = 8; x < 24; x++) {
				steps.getRaster().setSample(x, y, 0, 100);
			}
		}
		ArrayList<DataBufferFloat> gradient = ImageProcessor.imageGradient(steps);
		DataBufferFloat magnitude = gradient.get(0);
		DataBufferFloat angle = gradient.get(1);
		// Offset of row 5 in the row-major buffers, which are 32 wide.
		int row = 5 * 32;
		assertEquals(0f, magnitude.getElemFloat(row + 3), 0f);
		// At x = 7 the neighbours are 0 and 100, giving 50 with angle 0; at x = 24 the step falls,
		// giving 50 with angle pi; x = 3 is flat.
		assertEquals(50f, magnitude.getElemFloat(row + 7), 1e-4f);
		assertEquals(0f, angle.getElemFloat(row + 7), 1e-4f);
		assertEquals(50f, magnitude.getElemFloat(row + 24), 1e-4f);
		assertEquals(Math.PI, angle.getElemFloat(row + 24), 1e-4f);

		ArrayList<float[]> descriptors = ImageProcessor.imageDescriptors(steps);
		// Two descriptors, for the left and right blocks; each holds 16 cells of 8 bins and is
		// scaled to unit length.
		assertEquals(2, descriptors.size());
		float norm = 0;
		for (float value : descriptors.get(0)) {
			norm += value * value;
		}
		assertEquals(1.0f, norm, 1e-4f);
		// the right block is the left one turned by 180 degrees: the same angle histograms,
		// relative to the dominant angle, with the 4x4 cells in reverse order
		for (int cell = 0; cell < 16; cell++) {
			for (int bin = 0; bin < 8; bin++) {
				assertEquals(descriptors.get(0)[cell * 8 + bin], descriptors.get(1)[(15 - cell) * 8 + bin], 1e-5f);
			}
		}
	}
}
