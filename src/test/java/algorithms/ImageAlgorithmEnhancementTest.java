/*
 * Checks the mean and median filters on a 9x9 image with one bright speck, in 8-bit RGB and in
 * 16-bit grey, and checks that an input with no image gives null. Each test puts one image in a
 * Vector, passes it to execute with a null second argument and reads the first element of the
 * returned collection.
 */
package algorithms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Vector;

import org.junit.Test;

import app.ImageProcessor;

/**
 * The mean and median filters the segmentation windows chain in front of each run.
 */
public class ImageAlgorithmEnhancementTest {

	/** 9x9 grey 100 with one white speck at (4,4) */
	private static Vector<Object> noisy() {
		// TYPE_INT_RGB keeps red, green and blue per pixel, and 0x646464 puts 100 in all three, so
		// the picture is grey.
		BufferedImage image = new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				image.setRGB(x, y, 0x646464);
			}
		}
		// The speck is 255 in every channel, in the centre of the 9x9 image.
		image.setRGB(4, 4, 0xffffff);
		Vector<Object> input = new Vector<Object>();
		input.add(image);
		return input;
	}

	private static int grey(Collection<Object> output, int x, int y) {
		// Only the low byte, the blue channel, is kept; with equal channels it is the grey level.
		return ImageProcessor.getPixelRGB((Image) output.iterator().next(), x, y) & 0xff;
	}

	@Test
	public void averageSpreadsAndMedianRemovesTheSpeck() {
		Collection<Object> mean = new AverageImageAlgorithmEnhancement(3).execute(noisy(), null);
		// The window around (4,4) holds eight 100s and the 255, so (800 + 255) / 9 = 117 by
		// integer division. (3,5) is one step diagonal from the speck and gets the same mean.
		// (1,1) is too far away to reach the speck.
		assertEquals((8 * 100 + 255) / 9, grey(mean, 4, 4));
		assertEquals((8 * 100 + 255) / 9, grey(mean, 3, 5));
		assertEquals(100, grey(mean, 1, 1));

		Collection<Object> median = new MedianImageAlgorithmEnhancement(3).execute(noisy(), null);
		// The median of eight 100s and one 255 is 100, so the speck disappears.
		assertEquals(100, grey(median, 4, 4));
		assertEquals(100, grey(median, 3, 5));
	}

	@Test
	public void sixteenBitSlicesStaySixteenBit() {
		BufferedImage slice = new BufferedImage(9, 9, BufferedImage.TYPE_USHORT_GRAY);
		for (int i = 0; i < 81; i++) {
			// i walks the 81 pixels row by row, and i = 40 is (40 % 9, 40 / 9) = (4,4), the
			// centre.
			slice.getRaster().setSample(i % 9, i / 9, 0, i == 40 ? 65535 : 1000);
		}
		Vector<Object> input = new Vector<Object>();
		input.add(slice);
		BufferedImage mean = (BufferedImage) new AverageImageAlgorithmEnhancement(3).execute(input, null).iterator().next();
		BufferedImage median = (BufferedImage) new MedianImageAlgorithmEnhancement(3).execute(input, null).iterator().next();
		// The 16-bit type must not be narrowed to 8 bits.
		assertEquals(BufferedImage.TYPE_USHORT_GRAY, mean.getType());
		// (5,5) has the 65535 speck in its window: (8000 + 65535) / 9 = 8170.
		assertEquals((8 * 1000 + 65535) / 9, mean.getRaster().getSample(5, 5, 0));
		assertEquals(1000, mean.getRaster().getSample(0, 8, 0));
		assertEquals(1000, median.getRaster().getSample(4, 4, 0));
	}

	@Test
	public void nothingToFilterGivesNull() {
		Vector<Object> notAnImage = new Vector<Object>();
		notAnImage.add("slice");
		// A String element is not an image, and an empty Vector holds nothing, so both calls give
		// null.
		assertNull(new MedianImageAlgorithmEnhancement(3).execute(notAnImage, null));
		assertNull(new AverageImageAlgorithmEnhancement(3).execute(new Vector<Object>(), null));
	}
}
