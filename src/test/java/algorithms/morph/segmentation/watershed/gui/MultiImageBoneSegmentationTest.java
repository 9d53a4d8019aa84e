/*
 * Runs the multi-image bone segmentation viewer on the slices that BoneSegmentationTest supplies
 * and checks its results. The tests cover save and load round trips through temporary files,
 * control clicks on a zoomed view, and how the viewer copes with missing files and a failing
 * method.
 */
package algorithms.morph.segmentation.watershed.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import algorithms.morph.segmentation.BoneSegmentationTest;

import app.JMinerSegmentationTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import loaders.FileInfo;

import org.junit.Test;

/**
 * Saving and loading what the workbench viewer segmented: 3-D watershed basins and
 * 2-D and 3-D grown regions, each read back from the file it wrote.
 */
public class MultiImageBoneSegmentationTest {

	/**
	 * Every test builds a viewer this way: the slices of the first info with all infos, the given
	 * method chosen, and runMode run to segment before anything is read.
	 */
	private static MultiImageBoneSegmentation viewer(SegmentationMethodType method) {
		FileInfo[] infos = BoneSegmentationTest.infos();
		MultiImageBoneSegmentation viewer = new MultiImageBoneSegmentation("ct", BoneSegmentationTest.slices(infos[0]), infos);
		viewer.setSegmentationMethodType(method);
		viewer.runMode();
		return viewer;
	}

	@Test
	public void watershed3DBasinsAreSavedAndLoaded() throws Exception {
		String file = new File(Files.createTempDirectory("w3d").toFile(), "basins").getPath();
		MultiImageBoneSegmentation viewer = viewer(SegmentationMethodType.Watershed3D);
		// Watershed pixels are keyed by the string x,y,slice, and a label above 0 means the pixel
		// got a basin.
		int label = viewer.getWatershedPixels3D().get("18,18,2").Label;
		assertTrue(label > 0);
		viewer.saveWatershedPixels3D(file);
		viewer.loadWatershedPixels3D(file);
		// After loading, every pixel of all three slices is present again, and the same pixel
		// keeps its label.
		assertEquals(BoneSegmentationTest.WIDTH * BoneSegmentationTest.HEIGHT * 3, viewer.getWatershedPixels3D().size());
		assertEquals(label, viewer.getWatershedPixels3D().get("18,18,2").Label);
	}

	@Test
	public void grownRegionsAreSavedAndLoaded() throws Exception {
		String file = new File(Files.createTempDirectory("rgn").toFile(), "region").getPath();
		MultiImageBoneSegmentation viewer = viewer(SegmentationMethodType.Regiongrowing2D);
		// A control click at (18,18) grows a region from that pixel.
		JMinerSegmentationTest.ctrlClick(viewer, 18, 18);
		int area = viewer.getRegionData2D().area;
		assertTrue(area > 100);
		viewer.saveRegionData2D(file);
		viewer.loadRegionData2D(file);
		assertEquals(area, viewer.getRegionData2D().area);

		viewer = viewer(SegmentationMethodType.Regiongrowing3D);
		JMinerSegmentationTest.ctrlClick(viewer, 53, 18);
		int volume = viewer.getRegionData3D().volume;
		// The test expects the 3-D region from (53,18) to span three slices, each with the 2-D
		// area, so its volume is three times the area; after loading there is one 2-D region per
		// slice.
		assertEquals(3 * area, volume);
		viewer.saveRegionData3D(file);
		viewer.loadRegionData3D(file);
		assertEquals(volume, viewer.getRegionData3D().volume);
		assertEquals(3, viewer.getRegionData3D().regions2D.size());
	}

	@Test
	public void ctrlClickOnAZoomedViewGrowsFromTheImagePixel() throws Exception {
		MultiImageBoneSegmentation viewer = viewer(SegmentationMethodType.Regiongrowing2D);
		JMinerSegmentationTest.ctrlClick(viewer, 53, 18);
		int area = viewer.getRegionData2D().area;
		// At scale 2 a click at twice the coordinates must land on the same image pixel and give
		// the same area.
		viewer.setScale(2);
		JMinerSegmentationTest.ctrlClick(viewer, 2 * 53, 2 * 18);
		assertEquals(area, viewer.getRegionData2D().area);
	}

	@Test
	public void nothingToDrawKeepsTheViewerWorking() throws Exception {
		String file = new File(Files.createTempDirectory("none").toFile(), "missing").getPath();
		MultiImageBoneSegmentation viewer = viewer(SegmentationMethodType.Watershed3D);
		// A click beyond the image width, and loads from a file that does not exist, must not
		// throw.
		JMinerSegmentationTest.ctrlClick(viewer, BoneSegmentationTest.WIDTH + 10, 18);
		viewer.loadWatershedPixels3D(file);
		viewer.loadRegionData3D(file);
		viewer = viewer(SegmentationMethodType.Regiongrowing2D);
		viewer.loadRegionData2D(file);
		viewer.loadWatershedPixels2D(file);
	}

	@Test
	public void aFailedSegmentationIsReported() {
		FileInfo[] infos = BoneSegmentationTest.infos();
		// With null infos the Mayer watershed fails, and the viewer is expected to print the
		// exception to System.err rather than throw it.
		MultiImageBoneSegmentation viewer = new MultiImageBoneSegmentation("png", BoneSegmentationTest.slices(infos[0]), null);
		viewer.setSegmentationMethodType(SegmentationMethodType.Watershed3DMayer);
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed));
		try {
			viewer.runMode();
		} finally {
			// Restored in finally so that a failure cannot leave later tests writing into the
			// buffer.
			System.setErr(err);
		}
		assertTrue(printed.toString().contains("Exception"));
	}
}
