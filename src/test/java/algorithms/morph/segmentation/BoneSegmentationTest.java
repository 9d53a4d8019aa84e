/*
 * Builds a synthetic three-slice CT volume in code and checks BoneSegmentation's bone mask and
 * fragment labels on it. hounsfield gives each voxel's value, slices turns those values into
 * 16-bit samples using the range in a FileInfo, and infos supplies that FileInfo. The two window
 * tests also use these public helpers, so changing them changes those tests.
 */
package algorithms.morph.segmentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.image.BufferedImage;

import loaders.FileInfo;

import org.junit.Test;

import app.ImageProcessor;

/**
 * Bone mask and fragment labelling on a synthetic CT volume: two bones, each a
 * cortical ring (1200 HU) around a softer core (300 HU), in soft tissue (40 HU).
 */
public class BoneSegmentationTest {

	/**
	 * The two bones have radius 14 and centres at x 18 and 53, so they fit in 72x36 with soft
	 * tissue between them.
	 */
	public static final int WIDTH = 72, HEIGHT = 36, SLICES = 3;

	/** Hounsfield value of a voxel */
	public static int hounsfield(int x, int y) {
		// The loop runs only for cx = 18 and 53. A pixel within 7 of either centre is core, within
		// 14 is cortex, and anywhere else is tissue.
		for (int cx = 18; cx <= 53; cx += 35) {
			double r = Math.hypot(x - cx, y - 18);
			if (r <= 7) {
				return 300;
			}
			if (r <= 14) {
				return 1200;
			}
		}
		return 40;
	}

	/** slices as the DICOM loader gives them: 16-bit grey, HU stretched from [min, max] onto 0..65535 */
	public static Image[] slices(FileInfo info) {
		Image[] images = new Image[SLICES];
		for (int z = 0; z < SLICES; z++) {
			BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_USHORT_GRAY);
			for (int y = 0; y < HEIGHT; y++) {
				for (int x = 0; x < WIDTH; x++) {
					int hu = hounsfield(x, y);
					// 40 maps to 0, 1200 maps to 65535, and the 300 core maps to 260 * 65535 /
					// 1160 = 14688.
					image.getRaster().setSample(x, y, 0, (hu - info.ImageMinIntensityValues) * 65535
							/ (info.ImageMaxIntensityValues - info.ImageMinIntensityValues));
				}
			}
			images[z] = image;
		}
		return images;
	}

	public static FileInfo[] infos() {
		FileInfo info = new FileInfo();
		info.fileType = FileInfo.GRAY16_UNSIGNED;
		info.width = WIDTH;
		info.height = HEIGHT;
		info.rescaleIntercept = -1024;
		info.rescaleSlope = 1;
		info.ImageMinIntensityValues = 40;
		info.ImageMaxIntensityValues = 1200;
		FileInfo[] infos = new FileInfo[SLICES];
		// All three slots hold the same FileInfo object, so editing one edits them all.
		java.util.Arrays.fill(infos, info);
		return infos;
	}

	private static int grey(Image image, int x, int y) {
		return ImageProcessor.getPixelRGB(image, x, y) & 0xff;
	}

	@Test
	public void boneMaskHoldsCortexAndCore() throws Exception {
		FileInfo[] infos = infos();
		BoneSegmentationResult result = new BoneSegmentation(4).BoneSegmentationImage(slices(infos[0]), infos);
		assertEquals(SLICES, result.Bones.length);
		for (int z = 0; z < SLICES; z++) {
			// (18,18) is the left core and (53,28) is radius 10 in the right cortex. (35,18) lies
			// 17 from both centres, in tissue. (7,18) is radius 11 in the left cortex.
			assertEquals("core", 255, grey(result.Bones[z], 18, 18));
			assertEquals("cortex", 255, grey(result.Bones[z], 53, 18 + 10));
			assertEquals("soft tissue", 0, grey(result.Bones[z], 35, 18));
			assertEquals("core is no cortex", 0, grey(result.Cortical[z], 53, 18));
			assertEquals(255, grey(result.Cortical[z], 18 - 11, 18));
		}
	}

	@Test
	public void fragmentSegmentationLabelsTwoBones() throws Exception {
		FileInfo[] infos = infos();
		BoneFragmentsSegmentationResult result = new BoneSegmentation(4)
				.boneFragmentsSegmentationImageBaysianProbabilityDistance(slices(infos[0]), infos, true);
		assertEquals(2, result.NumberOfFragments);
		// WatershedResult is indexed slice, row, column, so [1][18][18] is the left centre of the
		// middle slice.
		int left = result.WatershedResult[1][18][18].Label;
		int right = result.WatershedResult[1][18][53].Label;
		assertTrue(left > 0 && right > 0);
		assertNotEquals(left, right);
		// Cortex pixels on other slices, at radius 10, must share the label of their own bone's
		// core.
		assertEquals(left, result.WatershedResult[0][18][18 + 10].Label);
		assertEquals(right, result.WatershedResult[2][18 - 10][53].Label);
	}
}
