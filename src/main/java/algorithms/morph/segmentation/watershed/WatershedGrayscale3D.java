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
		_pictureWidth = ImageProcessor.getWidth(images[0]);
		_pictureHeight = ImageProcessor.getHeight(images[0]);
		_pictureDepth = images.length;

		_pixelMap = new WatershedPixel3D[_pictureDepth][_pictureHeight][_pictureWidth];

		for (int z = 0; z < _pictureDepth; z++) {
			// the blue byte of each RGB pixel, as WatershedGrayscale reads it
			int[] rgb = ImageProcessor.toBufferedImage(images[z]).getRGB(0, 0, _pictureWidth, _pictureHeight, null, 0, _pictureWidth);
			for (int y = 0; y < _pictureHeight; y++) {
				for (int x = 0; x < _pictureWidth; x++) {
					int color_height = rgb[y * _pictureWidth + x] & 0xff;
					p = new WatershedPixel3D(x, y, z, color_height);
					_pixelMap[z][y][x] = p;
					_heightSortedList.get(color_height).add(p);
				}
			}
		}

		_currentLabel = 0;
	}

	/// <summary>
	/// The original algorithm, as in WatershedGrayscale
	/// </summary>
	private void Segment() {
		WatershedPixel3D p, q;
		WatershedPixel3D n;

		ArrayList<WatershedPixel3D> neighbours = null;

		for (int h = 0; h < _heightSortedList.size(); h++) {

			// Go through all voxels in the volume from lowest level onwards

			for (int level = 0; level <= h; level++) {
				for (int index = 0; index < _heightSortedList.get(level).size(); index++) {
					WatershedPixel3D heightSortedPixel = _heightSortedList.get(level).get(index);

					// First stage
					// Initialize

					if (level < h && heightSortedPixel.Distance == 0 && heightSortedPixel.Label != WatershedCommon.WSHED) {
						continue;
					}
					heightSortedPixel.Label = WatershedCommon.MASK;

					heightSortedPixel.Distance = 0;

					neighbours = GetNeighbouringPixels(heightSortedPixel);
					for (int indexNighbour = 0; indexNighbour < neighbours.size(); indexNighbour++) {
						n = neighbours.get(indexNighbour);
						if (n.Label > 0) {
							heightSortedPixel.Distance = 1;
							_fifoQueue.AddToEnd(heightSortedPixel);

							break;
						}
					}
				}
			}

			// Second stage

			// Extend the catchment basins by 1 where current
			// catchment touches

			_currentDistance = 1;
			_fifoQueue.AddToEnd(FictitiousPixel);

			while (true) {
				p = _fifoQueue.RemoveAtFront();

				if (p.Equals(FictitiousPixel)) {
					if (_fifoQueue.getIsEmpty()) {
						break;
					}
					else {
						_fifoQueue.AddToEnd(FictitiousPixel);
						_currentDistance++;
						p = _fifoQueue.RemoveAtFront();
					}
				}

				neighbours = GetNeighbouringPixels(p);
				for (int indexNighbour = 0; indexNighbour < neighbours.size(); indexNighbour++) {
					n = neighbours.get(indexNighbour);

					if (n.Distance <= _currentDistance && (n.Label > 0 || n.Label == WatershedCommon.WSHED)) {
						if (n.Label > 0) {
							if (p.Label == WatershedCommon.MASK) {
								p.Label = n.Label;
							}
							else if (p.Label != n.Label) {
								p.Label = WatershedCommon.WSHED;
							}
						}
					}
					else if (n.Label == WatershedCommon.MASK && n.Distance == 0) {
						n.Distance = _currentDistance + 1;
						_fifoQueue.AddToEnd(n);
					}
				}
				if (p.Label == WatershedCommon.MASK) {
					p.Label = WatershedCommon.WSHED;
				}
			}

			// Detect and process new minima at level h

			for (int indexPixel = 0; indexPixel < _heightSortedList.get(h).size(); indexPixel++) {
				p = _heightSortedList.get(h).get(indexPixel);

				p.Distance = 0; // Reset distance to zero
				if (p.Label == WatershedCommon.MASK) {
					_currentLabel++;
					p.Label = _currentLabel;
					_fifoQueue.AddToEnd(p);

					while (!_fifoQueue.getIsEmpty()) {
						q = _fifoQueue.RemoveAtFront();

						neighbours = GetNeighbouringPixels(q);
						for (int indexNeighbour = 0; indexNeighbour < neighbours.size(); indexNeighbour++) {
							n = neighbours.get(indexNeighbour);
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
