package algorithms.morph.segmentation.watershed;

import java.awt.Image;
import java.util.Hashtable;

public class Watershed {

	/**
	 * Grayscale version of the Watershed Image Segmentor (immersion
	 * algorithm).
	 * 
	 * @param I
	 *            Input image
	 * @return The pixel map of the segmentation, keyed by "x,y"
	 */
	public static Hashtable<String, WatershedPixel> WatershedImage(Image I) {
		WatershedGrayscale watershed = new WatershedGrayscale();
		return watershed.ProcessFilter(I);
	}

	public static Hashtable<String, WatershedPixel3D> WatershedImage3D(Image[] images) throws Exception {
		WatershedGrayscale3D watershed3d = new WatershedGrayscale3D();
		return watershed3d.ProcessFilter(images);
	}

}
