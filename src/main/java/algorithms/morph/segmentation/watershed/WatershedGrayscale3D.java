package algorithms.morph.segmentation.watershed;

import app.ImageProcessor;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 3D version of WatershedGrayscale: Watershed Image Segmentation (immersion
 * algorithm) over a stack of images, checking the 26 neighbours of each voxel.
 */
public class WatershedGrayscale3D {
	/**
	 * A marker between the distance rings of the flooding queue. It is never in the pixel map, so
	 * it is never a neighbour.
	 */
	private WatershedPixel3D FictitiousPixel = new WatershedPixel3D();
	private int _currentLabel = 0;
	private int _currentDistance = 0;
	private FifoQueue3D _fifoQueue = new FifoQueue3D();
	private ArrayList<ArrayList<WatershedPixel3D>> _heightSortedList;
	private WatershedPixel3D[][][] _pixelMap;
	private int _pictureWidth = 0;
	private int _pictureHeight = 0;
	private int _pictureDepth = 0;

	/**
	 * Implements the 3D Watershed Image Segmentation method (immersion
	 * algorithm), checking 26 neighbours.
	 * 
	 */
	public WatershedGrayscale3D() {
		// One list per grey level 0 to 255. The & 0xff in CreatePixelMapAndHeightSortedArray keeps
		// every height inside this range.
		_heightSortedList = new ArrayList<ArrayList<WatershedPixel3D>>(256);
		for (int i = 0; i < 256; i++) {
			_heightSortedList.add(new ArrayList<WatershedPixel3D>());
		}
	}

	/**
	 * Creates a 3D matrix of WatershedPixel3D and the height sorted lists of
	 * the voxels
	 * 
	 * @param images
	 *            slices of the volume
	 */
	private void CreatePixelMapAndHeightSortedArray(Image[] images) {
		WatershedPixel3D p;
		// The first slice sets the size of the whole volume, so every slice must be at least that
		// large. An empty array throws here.
		_pictureWidth = ImageProcessor.getWidth(images[0]);
		_pictureHeight = ImageProcessor.getHeight(images[0]);
		_pictureDepth = images.length;

		_pixelMap = new WatershedPixel3D[_pictureDepth][_pictureHeight][_pictureWidth];
		for (int i = 0; i < _heightSortedList.size(); i++) {
			// The lists are emptied so that voxels of an earlier volume do not stay when the
			// object is reused.
			_heightSortedList.get(i).clear();
		}

		for (int z = 0; z < _pictureDepth; z++) {
			// the blue byte of each RGB pixel, as WatershedGrayscale reads it
			int[] rgb = ImageProcessor.toBufferedImage(images[z]).getRGB(0, 0, _pictureWidth, _pictureHeight, null, 0, _pictureWidth);
			for (int y = 0; y < _pictureHeight; y++) {
				for (int x = 0; x < _pictureWidth; x++) {
					// The low byte of the packed ARGB value, always 0..255; for example 0xFF102030
					// gives 0x30 = 48.
					int color_height = rgb[y * _pictureWidth + x] & 0xff;
					p = new WatershedPixel3D(x, y, z, color_height);
					_pixelMap[z][y][x] = p;
					_heightSortedList.get(color_height).add(p);
				}
			}
		}

		// Labels start again from 1 on every call.
		_currentLabel = 0;
	}

	/// <summary>
	/// Immersion segmentation, the second method of WatershedGrayscale
	/// (SegmentFast): each voxel is flooded once, at its own level
	/// </summary>
	private void Segment() {
		WatershedPixel3D p, q, heightSortedPixel;
		WatershedPixel3D n;

		ArrayList<WatershedPixel3D> neighbours = null;
		for (int h = 0; h < _heightSortedList.size(); h++) {
			// First stage - Initialize
			for (int pix = 0; pix < _heightSortedList.get(h).size(); pix++) {
				heightSortedPixel = _heightSortedList.get(h).get(pix);
				// MASK marks the voxels of level h that have not yet been flooded.
				heightSortedPixel.Label = WatershedCommon.MASK;

				neighbours = GetNeighbouringPixels(heightSortedPixel);
				for (int k = 0; k < neighbours.size(); k++) {
					n = neighbours.get(k);
					// Only voxels touching an existing basin or watershed start the flood. The
					// break queues each voxel once.
					if (n.Label > 0 || n.Label == WatershedCommon.WSHED) {
						heightSortedPixel.Distance = 1;
						_fifoQueue.AddToEnd(heightSortedPixel);

						break;
					}
				}
			}

			// Second stage - Extend the catchment basins
			_currentDistance = 1;
			// When the marker comes back to the front, one distance ring is done. If the queue is
			// empty then, the level is finished.
			_fifoQueue.AddToEnd(FictitiousPixel);

			while (true) {
				p = _fifoQueue.RemoveAtFront();
				if (p.Equals(FictitiousPixel)) {
					if (_fifoQueue.getIsEmpty()) {
						break;
					}
					else {
						_fifoQueue.AddToEnd(FictitiousPixel);
						_currentDistance = _currentDistance + 1;
						// This cannot fail: the queue held more than the marker.
						p = _fifoQueue.RemoveAtFront();
					}
				}

				neighbours = GetNeighbouringPixels(p);
				for (int k = 0; k < neighbours.size(); k++) {
					n = neighbours.get(k);

					// Only neighbours at the same or a nearer distance decide p's label. Already
					// labelled voxels had their Distance reset to 0, so they always count. Two
					// different basins meeting make p a watershed voxel.
					if (n.Distance <= _currentDistance && (n.Label > 0 ||
							n.Label == WatershedCommon.WSHED)) {
						if (n.Label > 0) {
							if (p.Label == WatershedCommon.MASK) {
								p.Label = n.Label;
							}
							else if (p.Label != n.Label) {
								p.Label = WatershedCommon.WSHED;
							}
						}
						else if (p.Label == WatershedCommon.MASK) {
							p.Label = WatershedCommon.WSHED;
						}
					}
					else if (n.Label == WatershedCommon.MASK && n.Distance == 0) {
						n.Distance = _currentDistance + 1;
						_fifoQueue.AddToEnd(n);
					}
				}
			}

			// detect and process new minima at level h
			for (int pixel = 0; pixel < _heightSortedList.get(h).size(); pixel++) {
				p = _heightSortedList.get(h).get(pixel);
				// The reset lets these voxels count as settled neighbours at every later level.
				p.Distance = 0;

				// A voxel still MASK after flooding is not reachable from any basin, so it is a
				// new minimum. Its new label is flood-filled over the connected MASK voxels.
				if (p.Label == WatershedCommon.MASK) {
					_currentLabel++;
					p.Label = _currentLabel;
					_fifoQueue.AddToEnd(p);

					while (!_fifoQueue.getIsEmpty()) {
						q = _fifoQueue.RemoveAtFront();
						neighbours = GetNeighbouringPixels(q);
						for (int k = 0; k < neighbours.size(); k++) {
							n = neighbours.get(k);
							if (n.Label == WatershedCommon.MASK) {
								n.Label = _currentLabel;
								_fifoQueue.AddToEnd(n);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Extracts the 26 neighbours of a voxel that lie inside the volume
	 * 
	 * @param centerPixel
	 *            The voxel that we want to know its neighbours
	 * @return An array containing the neighbours of the voxel
	 */
	private ArrayList<WatershedPixel3D> GetNeighbouringPixels(WatershedPixel3D centerPixel) {
		// 26 = 3*3*3 - 1. Voxels on the border get fewer; a corner voxel gets 7.
		ArrayList<WatershedPixel3D> temp = new ArrayList<WatershedPixel3D>(26);

		for (int dz = -1; dz <= 1; dz++) {
			int z = centerPixel.Z + dz;
			if (z < 0 || z >= _pictureDepth) {
				continue;
			}
			for (int dy = -1; dy <= 1; dy++) {
				int y = centerPixel.Y + dy;
				if (y < 0 || y >= _pictureHeight) {
					continue;
				}
				for (int dx = -1; dx <= 1; dx++) {
					int x = centerPixel.X + dx;
					if (x < 0 || x >= _pictureWidth || (dx == 0 && dy == 0 && dz == 0)) {
						continue;
					}
					temp.add(_pixelMap[z][y][x]);
				}
			}
		}

		return temp;
	}

	/// <summary>
	/// Processes the data
	/// </summary>
	/// <param name="images"> Input slices </param>
	/// <returns> The segmented voxel map, keyed by "x,y,z"
	/// </returns>
	public Hashtable<String, WatershedPixel3D> ProcessFilter(Image[] images) {
		CreatePixelMapAndHeightSortedArray(images);
		//Segmentation
		Segment();

		// For example, voxel x=3, y=0, z=2 is keyed "3,0,2".
		Hashtable<String, WatershedPixel3D> pixels = new Hashtable<String, WatershedPixel3D>(
				_pictureDepth * _pictureHeight * _pictureWidth);
		for (int z = 0; z < _pictureDepth; z++) {
			for (int y = 0; y < _pictureHeight; y++) {
				for (int x = 0; x < _pictureWidth; x++) {
					pixels.put(x + "," + y + "," + z, _pixelMap[z][y][x]);
				}
			}
		}
		return pixels;
	}
}
