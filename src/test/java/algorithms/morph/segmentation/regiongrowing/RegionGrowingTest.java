package algorithms.morph.segmentation.regiongrowing;

import static org.junit.Assert.assertEquals;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * Region growing from a seed in 2-D and 3-D, and the labelling of the objects of
 * a binary buffer.
 */
public class RegionGrowingTest {

	/** 8x6: grey 100 block at x 2..4, y 1..2 (one pixel 120), touching a 200 block at x 5 */
	private static Image slice(boolean withBlock) {
		BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
		for (int y = 1; withBlock && y <= 2; y++) {
			for (int x = 2; x <= 5; x++) {
				// Column 5 is the 200 block, and (3,2) is the 120 pixel.
				int v = x == 5 ? 200 : (x == 3 && y == 2 ? 120 : 100);
				image.setRGB(x, y, (v << 16) | (v << 8) | v);
			}
		}
		return image;
	}

	private static Vector<Point> points(int... xy) {
		Vector<Point> points = new Vector<Point>();
		for (int i = 0; i < xy.length; i += 2) {
			points.add(new Point(xy[i], xy[i + 1]));
		}
		return points;
	}

	@Test
	public void growsOverSimilarPixelsIn2D() {
		// 120 lies within 25 of the seed's 100, while 200 does not. This gives 3 columns x 2 rows
		// = 6.
		RegionData region = RegionGrowing.ImageRegion(3, 1, slice(true), false, true, 25, null);
		assertEquals(6, region.area);
		assertEquals(new Rectangle(2, 1, 3, 2), region.Bounds);
		// Segments come as start/end point pairs, one pair per row here and one per column below.
		assertEquals(points(2, 1, 4, 1, 2, 2, 4, 2), region.HorizontalSegments);
		assertEquals(points(2, 1, 2, 2, 3, 1, 3, 2, 4, 1, 4, 2), region.VerticalSegments);

		// At threshold 10 the 120 pixel is left out, so 5 pixels remain.
		assertEquals("120 is too far from the seed", 5, RegionGrowing.ImageRegion(3, 1, slice(true), false, false, 10, null).area);
	}

	@Test
	public void growsThroughTheSlicesIn3D() {
		Image[] volume = { slice(true), slice(true), slice(false) };
		// The third slice is black, 100 away from the seed, so only two slices of 6 pixels are
		// grown.
		RegionData3D region = RegionGrowing.ImageRegion3D(2, 2, 1, volume, 25);
		assertEquals(12, region.volume);
		assertEquals(2, region.regions2D.size());
		// regions2D is keyed by the slice index as a string.
		assertEquals(points(2, 1, 4, 1, 2, 2, 4, 2), region.regions2D.get("0").HorizontalSegments);
		assertEquals(0.0, region.lowerCorner.z, 0);
		assertEquals(1.0, region.upperCorner.z, 0);
	}

	/** 5x5 grey image, 100 on the given pixels, 0 elsewhere */
	private static BufferedImage grey(int... xy) {
		BufferedImage image = new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < xy.length; i += 2) {
			image.setRGB(xy[i], xy[i + 1], 0x646464);
		}
		return image;
	}

	@Test
	public void fillingClosesAHoleBehindDiagonalSteps() {
		// a diamond joined only at its corners around the hole (2,2)
		RegionData region = RegionGrowing.ImageRegion(2, 1, grey(2, 1, 1, 2, 3, 2, 2, 3), false, true, 10, null);
		assertEquals(4, region.area);
		assertEquals(5, RegionGrowing.FillImageRegion(region).area);

		// 3D: the six face neighbours of the cavity at (2,2,1), joined only at their edges
		Image[] volume = { grey(2, 2), grey(2, 1, 1, 2, 3, 2, 2, 3), grey(2, 2) };
		// The pixels around the cavity at (2,2,1) touch only at edges. They are reached from the
		// seed at (2,2,0), and filling adds the cavity for 7.
		RegionData3D region3D = RegionGrowing.ImageRegion3D(2, 2, 0, volume, 10);
		assertEquals(6, region3D.volume);
		assertEquals(7, RegionGrowing.FillImageRegion(region3D).volume);
	}

	@Test
	public void labelsTheObjectsOfABinaryBuffer() throws Exception {
		// 5x4: an object at x 1..2, y 0..1 with a pixel joined down-left at (0,2); one pixel at (4,3)
		short[] data = { 0, 1, 1, 0, 0,
				0, 1, 1, 0, 0,
				1, 0, 0, 0, 0,
				0, 0, 0, 0, 1 };
		// With 8 neighbours, (0,2) joins the block through its corner with (1,1), giving 5 pixels.
		// With 4 neighbours it is split off, giving 3 objects.
		Vector<RegionData> objects = RegionGrowing.ExtractObjectsRegionsBuffer(data.clone(), 5, 4, 8);
		assertEquals(2, objects.size());
		assertEquals(5, objects.get(0).area);
		assertEquals(new Rectangle(0, 0, 3, 3), objects.get(0).Bounds);
		// A single-pixel row appears as a segment whose start and end are the same point.
		assertEquals(points(1, 0, 2, 0, 1, 1, 2, 1, 0, 2, 0, 2), objects.get(0).HorizontalSegments);
		assertEquals(points(4, 3, 4, 3), objects.get(1).HorizontalSegments);
		assertEquals(3, RegionGrowing.ExtractObjectsRegionsBuffer(data.clone(), 5, 4, 4).size());

		short[][] volume = { new short[20], data.clone() };
		Vector<RegionData3D> objects3D = RegionGrowing.ExtractObjectsRegionsBuffer(volume, 5, 4, 26);
		assertEquals(2, objects3D.size());
		// The first slice is empty, so the object exists only in slice "1".
		assertEquals(Arrays.asList("1"), Arrays.asList(objects3D.get(0).regions2D.keySet().toArray()));
		assertEquals(points(1, 0, 2, 0, 1, 1, 2, 1, 0, 2, 0, 2), objects3D.get(0).regions2D.get("1").HorizontalSegments);
	}
}
