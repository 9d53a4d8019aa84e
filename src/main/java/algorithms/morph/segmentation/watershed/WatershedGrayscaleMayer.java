package algorithms.morph.segmentation.watershed;

import algorithms.morph.ReginalMinimum;

import app.ImageProcessor;

import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.vecmath.Point3d;

/**
 * WatershedGrayscaleMayer algorithm implementation. Computes seeded watershed
 * on 2D or 3D data, flooding from labeled markers (regional minima, basins or
 * probability data).
 */
public class WatershedGrayscaleMayer {
	/**
	 * Fictitious pixel used as WatershedGrayscaleMayer delimiter
	 */
	private WatershedPixel FictitiousPixel = new WatershedPixel();

	/**
	 * Watershed labeling: currents label processing
	 */
	private int _currentLabel = 0;

	/**
	 * Current distance processed
	 */
	private int _currentDistance = 0;

	/**
	 * fifo queue used for watershed processing
	 */
	private FifoQueue _fifoQueue = new FifoQueue();

	/**
	 * Height sorted list
	 */
	private ArrayList<ArrayList<WatershedPixel>> _heightSortedList;
	/**
	 * These buckets are indexed by pixel height in the same way as the 2D list, so heights must
	 * stay in 0..255.
	 */
	private ArrayList<ArrayList<WatershedPixel3D>> _heightSortedList3D;

	/**
	 * pixel data
	 */
	private WatershedPixel[][] _pixelMap;
	/**
	 * Indexed as [z][y][x]. The buffer entry points set it to null when segmentation fails, and
	 * getPixelsMap3D then returns that null.
	 */
	private WatershedPixel3D[][][] _pixelMap3D;

	/**
	 * Number of WatershedGrayscaleMayer pixels
	 */
	private int _watershedPixelCount = 0;

	/**
	 * Number of neighbors pixels
	 */
	private int _numberOfNeighbours = 8;

	/**
	 * Border of watershed is white or black
	 */
	private boolean _borderInWhite;

	/**
	 * image width
	 */
	private int _pictureWidth = 0;

	/**
	 * image height
	 */
	private int _pictureHeight = 0;

	/**
	 * Constructor without parameters, assuming 8 neighbours
	 */
	public WatershedGrayscaleMayer() throws Exception {
		// 8 selects the full 2D neighbourhood; the 3D paths read it as 26.
		this(8);
	}

	/**
	 * Constructor
	 * 
	 * @param numberOfNeighbours
	 *            valid values are 4 or 8 for 2D images and 6 or 26 for 3D
	 *            images
	 * 
	 * @exception Exception
	 *                if number of neighbours is not a valid value
	 */
	public WatershedGrayscaleMayer(int numberOfNeighbours) throws Exception {
		// 4 and 8 serve the 2D path. The 3D paths map 4 to 6 and 8 to 26.
		if (numberOfNeighbours != 8 && numberOfNeighbours != 4
				&& numberOfNeighbours != 26 && numberOfNeighbours != 6) {
			throw new Exception(
					"Invalid number of neighbour pixels to check. Valid values are 4, 8, 6, or 26.");
		}

		// default border in white
		_borderInWhite = true;

		// set number of neighbours
		_numberOfNeighbours = numberOfNeighbours;

		// we can sort list by height
		_heightSortedList = new ArrayList<ArrayList<WatershedPixel>>(256);
		// There is one bucket per 8-bit height, and a pixel of height h is queued in bucket h.
		// Heights outside 0..255 therefore fail with IndexOutOfBoundsException. Each run drains
		// the buckets, and the next run reuses them.
		for (int i = 0; i < 256; ++i) {
			_heightSortedList.add(new ArrayList<WatershedPixel>());
		}
		_heightSortedList3D = new ArrayList<ArrayList<WatershedPixel3D>>(256);
		for (int i = 0; i < 256; ++i) {
			_heightSortedList3D.add(new ArrayList<WatershedPixel3D>());
		}
	}

	/**
	 * Property allows to set number of neighbors, so it is possible to change
	 * segmentation
	 */
	public int getNumberOfNeighbours() {
		return _numberOfNeighbours;
	}

	/**
	 * The neighbour count is read at the start of each segmentation, so a change applies to the
	 * next run.
	 */
	public void setNumberOfNeighbours(int value) throws Exception {
		if (value != 8 && value != 4 && value != 26 && value != 6) {
			throw new Exception(
					"Invalid number of neighbour pixels to check. Valid values are 4, 8, 6, or 26.");
		}
		_numberOfNeighbours = value;
	}

	/**
	 * Labels counter.
	 */
	public int getLabelCount() {
		return _currentLabel;
	}

	/**
	 * Every createPixelMap and labelMarker call overwrites this, so a value set here lasts only
	 * until the next run.
	 */
	public void setLabelCount(int value) {
		_currentLabel = value;
	}

	/**
	 * Whether the segmentation boundary is white
	 */
	public boolean getBorderInWhite() {
		return _borderInWhite;
	}

	public void setBorderInWhite(boolean value) {
		_borderInWhite = value;
	}

	/**
	 * Get created 3D pixels map
	 */
	public WatershedPixel3D[][][] getPixelsMap3D() {
		return _pixelMap3D;
	}

	/**
	 * method initializes pixels map
	 */
	private void createPixelMap(Image image) throws Exception {
		// set picture parameters
		_pictureWidth = ImageProcessor.getWidth(image);
		// labelMarker reads these fields, so a createPixelMap call must run before any
		// segmentation.
		_pictureHeight = ImageProcessor.getHeight(image);

		// create two dimension map of pixels
		_pixelMap = new WatershedPixel[_pictureHeight][];
		for (int i = 0; i < _pictureHeight; ++i) {
			_pixelMap[i] = new WatershedPixel[_pictureWidth];
		}

		// Only band 0 is read. Its value at y * width + x becomes the pixel height; for example,
		// x=3, y=2 in a 10-wide image is index 23.
		short[][] imageData = ImageProcessor.getImageDataShort(image);
		for (int y = 0; y < _pictureHeight; ++y) {
			int yLine = y * _pictureWidth;
			for (int x = 0; x < _pictureWidth; ++x) {
				int color_height = imageData[0][yLine + x];

				// extract watershed pixel
				WatershedPixel p = new WatershedPixel(x, y, color_height);
				_pixelMap[p.Y][p.X] = p;
			}
		}
		// start from zero label
		_currentLabel = 0;
	}

	/**
	 * method initializes 3D pixels map with image pixels data.
	 */
	private void createPixelMap(Image[] images) throws Exception {
		// set picture parameters
		_pictureWidth = ImageProcessor.getWidth(images[0]);
		// Every slice is assumed to match the first image's width and height.
		_pictureHeight = ImageProcessor.getHeight(images[0]);

		// create three dimension map of pixels
		_pixelMap3D = new WatershedPixel3D[images.length][_pictureHeight][_pictureWidth];

		// extract image data from each image
		for (int z = 0; z < images.length; ++z) {
			short[][] imageData = ImageProcessor.getImageDataShort(images[z]);
			for (int y = 0; y < _pictureHeight; ++y) {
				int yLine = y * _pictureWidth;
				for (int x = 0; x < _pictureWidth; ++x) {
					int color_height = (imageData[0][yLine + x]);

					// extract watershed pixel
					WatershedPixel3D p = new WatershedPixel3D(x, y, z,
							color_height);
					_pixelMap3D[p.Z][p.Y][p.X] = p;
				}
			}
		}
		// start from zero label
		_currentLabel = 0;
	}

	/**
	 * method initializes 3D pixels map with image pixels data.
	 */
	private void createPixelMap(short[][] imagesData, int width, int height)
			throws Exception {
		// set picture parameters
		_pictureWidth = width;
		_pictureHeight = height;

		// create three dimension map of pixels
		_pixelMap3D = new WatershedPixel3D[imagesData.length][_pictureHeight][_pictureWidth];

		// extract image data from each image
		for (int z = 0; z < imagesData.length; ++z) {
			// Each row of imagesData is one slice, laid out as height rows of width values.
			short[] data = imagesData[z];
			for (int y = 0; y < _pictureHeight; ++y) {
				int yLine = y * _pictureWidth;
				for (int x = 0; x < _pictureWidth; ++x) {
					int color_height = (data[yLine + x]);

					// extract watershed pixel
					WatershedPixel3D p = new WatershedPixel3D(x, y, z,
							color_height);
					_pixelMap3D[p.Z][p.Y][p.X] = p;
				}
			}
		}
		// start from zero label
		_currentLabel = 0;
	}

	/**
	 * method initializes 3D pixels map with unprocessed pixels (height -1).
	 */
	private void createPixelMapBaysian(int width, int height, int depth)
			throws Exception {
		// set picture parameters
		_pictureWidth = width;
		_pictureHeight = height;

		// create three dimension map of pixels
		_pixelMap3D = new WatershedPixel3D[depth][_pictureHeight][_pictureWidth];

		// fill map with unprocessed pixels
		for (int z = 0; z < depth; ++z) {
			for (int y = 0; y < _pictureHeight; ++y) {
				for (int x = 0; x < _pictureWidth; ++x) {
					// A height of -1 marks a pixel that no basin has reached yet.
					int color_height = -1;

					// extract watershed pixel
					WatershedPixel3D p = new WatershedPixel3D(x, y, z,
							color_height);
					_pixelMap3D[p.Z][p.Y][p.X] = p;
				}
			}
		}
		// start from zero label
		_currentLabel = 0;
	}

	/**
	 * @param image
	 *            working image
	 * @param marker
	 *            markers to flood from
	 * @throws Exception
	 */
	private void Segment(Image image, Image marker) throws Exception {
		short[][] imageData = ImageProcessor.getImageDataShort(image);
		short[][] markerData = ImageProcessor.getImageDataShort(marker);

		int width = ImageProcessor.getWidth(image);
		// locations holds (dx, dy) pairs, with edge neighbours first and diagonals last. Taking 2
		// * 4 or 2 * 8 entries therefore gives 4- or 8-connectivity. This path expects 4 or 8,
		// because 6 or 26 would read past the 16-entry table.
		int height = ImageProcessor.getHeight(image);

		// generates label image to flood marker
		boolean[][] S1 = new boolean[height][width];

		// 2D neighbours
		int[] locations = { 0, -1, -1, 0, 1, 0, 0, 1, -1, -1, 1, -1, -1, 1, 1, 1 };

		// reuse for all neighbours calculations
		int neighbours = 2 * _numberOfNeighbours;

		// label marker
		labelMarker(markerData[0], _pictureWidth, _pictureHeight);

		// resort for all neighbours in markered image in the increasing order
		for (int y = 0; y < height; ++y) {
			int markerIndex = y * width;
			for (int x = 0; x < width; ++x) {
				S1[y][x] = false; // image is unflooded
				// Pixels equal to WSHED are unlabeled and will be flooded. Any other value is a
				// seed label.
				if (markerData[0][markerIndex] == WatershedCommon.WSHED) {
					// nothing is done
				} else {
					// label pixel
					_pixelMap[y][x].Label = markerData[0][markerIndex];
					S1[y][x] = true;
					// go through all pixel neighbours
					for (int ng = 0; ng < neighbours; ng += 2) {
						// get neighbour pixel
						int ngX = x + locations[ng];
						int ngY = y + locations[ng + 1];

						if ((ngX >= 0 && ngX < width && ngY >= 0
								&& ngY < height) && !S1[ngY][ngX]) {

							// compute array offset
							int index = ngY * width + ngX;
							// if it is Watershed region
							if (markerData[0][index] == WatershedCommon.WSHED) {
								// Only unlabeled pixels bordering a seed are queued, at their own
								// height. Flagging them in S1 keeps every pixel from entering the
								// buckets more than once.
								S1[ngY][ngX] = true;

								// add pixel to sorted list
								int color = imageData[0][index];
								_heightSortedList.get(color).add(
										_pixelMap[ngY][ngX]);
							}
						}
					}
				}
				markerIndex++;
			}
		}

		// Only the inner loop advances level. A pixel is always queued in a bucket no lower than
		// the current one, so level never has to move back. The loop ends once all 256 buckets are
		// empty.
		for (int level = 0; level < _heightSortedList.size();) {
			while (level < _heightSortedList.size()) {
				// if there is nothing to process - go to next level
				if (_heightSortedList.get(level).isEmpty()) {
					++level;
					continue;
				}

				// get next pixel
				WatershedPixel p = _heightSortedList.get(level).remove(0);

				// process pixel
				int label = WatershedCommon.WSHED;
				boolean watershed = false;

				// go through all pixel neighbours
				for (int ng = 0; ng < neighbours; ng += 2) {
					// get neighbour pixel
					int ngX = p.X + locations[ng];
					int ngY = p.Y + locations[ng + 1];

					if ((ngX >= 0 && ngX < width && ngY >= 0 && ngY < height)

							&& _pixelMap[ngY][ngX].Label > WatershedCommon.WSHED) {
						// A pixel takes a label only when every labeled neighbour carries the same
						// one. Two distinct labels make it a watershed pixel. Neighbours still at
						// WSHED are ignored.
						if ((!watershed) // if we don't have watershed pixels -
											// continue
								// if visiting pixel is WSHED or pixel is from
								// the same label
								&& ((label == WatershedCommon.WSHED)
								|| (label == _pixelMap[ngY][ngX].Label))) {
							// remember visiting pixel label for the future use
							label = _pixelMap[ngY][ngX].Label;
						} else {
							watershed = true;
						}
					}
				}
				if (watershed) {
					_pixelMap[p.Y][p.X].Label = WatershedCommon.WSHED;
				} else {
					_pixelMap[p.Y][p.X].Label = label;

					// Clamping maps off-image offsets onto the nearest edge pixel. S1 then stops
					// any pixel, including p itself, from being queued twice.
					for (int ng = 0; ng < neighbours; ng += 2) {
						// get neighbour pixel
						int ngX = Math.min(width - 1,
								Math.max(0, p.X + locations[ng]));
						int ngY = Math.min(height - 1,
								Math.max(0, p.Y + locations[ng + 1]));

						if (!S1[ngY][ngX]) {
							// The queue priority is never below the current pixel's height, so the
							// neighbour is handled at this level or later, never in an already
							// passed bucket. For example, height 10 reached from height 40 goes
							// into bucket 40.
							S1[ngY][ngX] = true;
							// add neighbour to sorted list
							int color = Math.max(_pixelMap[ngY][ngX].Height,
									_pixelMap[p.Y][p.X].Height);
							_heightSortedList.get(color).add(
									_pixelMap[ngY][ngX]);
						}
					}
				}
			}
		}
	}

	/**
	 * @param images
	 *            working images
	 * @param markers
	 *            markers to flood from
	 * @throws Exception
	 */
	private void Segment(Image[] images, Image[] markers) throws Exception {

		short[][] imagesData = new short[images.length][];
		short[][] markersData = new short[images.length][];
		{
			int imageIndex = 0;
			for (imageIndex = 0; imageIndex < images.length; imageIndex++) {
				short[][] data = ImageProcessor
						.getImageDataShort(images[imageIndex]);
				imagesData[imageIndex] = data[0];

				data = ImageProcessor.getImageDataShort(markers[imageIndex]);
				markersData[imageIndex] = data[0];
			}
		}
		int width = ImageProcessor.getWidth(images[0]);
		int height = ImageProcessor.getHeight(images[0]);
		int depth = images.length;
		// generates label image to flood marker
		boolean[][][] S1 = new boolean[depth][height][width];

		// 3D neighbours
		int[] locations = { 0, 0, -1, -1, 0, 0, 0, -1, 0, 0, 0, 1, 1, 0, 0, 0,
				1, 0, -1, -1, -1, 0, -1, -1, 1, -1, -1, -1, 0, -1, 1, 0, -1, -1,
				1, -1, 0, 1, -1, 1, 1, -1, -1, -1, 0, 1, -1, 0, -1, -1, 1, 0,
				-1, 1, 1, -1, 1, -1, 0, 1, 1, 0, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1,
				-1, 1, 0, 1, 1, 0 };
		// locations holds (dx, dy, dz) triples. The first six are face neighbours and the other
		// twenty are edges and corners, so 3 * 6 or 3 * 26 entries give 6- or 26-connectivity.
		int loactionEntitySize = 3;

		// get working neighbours
		int numberOfNeighbours = 0;
		// The 2D counts map to their 3D counterparts: 8 becomes 26 and 4 becomes 6.
		if (_numberOfNeighbours == 26 || _numberOfNeighbours == 8) {
			numberOfNeighbours = 26;
		} else {
			numberOfNeighbours = 6;
		}
		// Each slice must share the sizes stored by createPixelMap, since labelMarker indexes
		// every slice with them.
		int loactionsSize = loactionEntitySize * numberOfNeighbours;

		// label marker
		labelMarker(markersData, _pictureWidth, _pictureHeight);

		// resort for all neighbours in markered image in the increasing order
		for (int z = 0; z < images.length; ++z) {
			for (int y = 0; y < height; ++y) {
				int markerIndex = y * width;
				for (int x = 0; x < width; ++x) {

					S1[z][y][x] = false; // image is unflooded
					if (markersData[z][markerIndex] == WatershedCommon.WSHED) {
						// nothing is done
					} else {
						// label pixel
						_pixelMap3D[z][y][x].Label = markersData[z][markerIndex];
						S1[z][y][x] = true;
						// go through all pixel neighbours
						for (int ng = 0; ng < loactionsSize; ng += loactionEntitySize) {
							// get neighbour pixel
							int ngX = x + locations[ng];
							int ngY = y + locations[ng + 1];
							int ngZ = z + locations[ng + 2];

							if ((ngX >= 0 && ngX < width && ngY >= 0
									&& ngY < height && ngZ >= 0 && ngZ < depth)
									&& !S1[ngZ][ngY][ngX]) {

								// compute array offset
								int index = ngY * width + ngX;
								// if it is Watershed region
								if (markersData[ngZ][index] == WatershedCommon.WSHED) {
									S1[ngZ][ngY][ngX] = true;

									// add pixel to sorted list
									int color = imagesData[ngZ][index];
									_heightSortedList3D.get(color).add(
											_pixelMap3D[ngZ][ngY][ngX]);
								}
							}
						}
					}
					markerIndex++;
				}
			}
		}

		for (int level = 0; level < _heightSortedList3D.size();) {
			while (level < _heightSortedList3D.size()) {
				// if there is nothing to process - go to next level
				if (_heightSortedList3D.get(level).isEmpty()) {
					++level;
					continue;
				}

				// get next pixel
				WatershedPixel3D p = _heightSortedList3D.get(level).remove(0);

				// process pixel
				int label = WatershedCommon.WSHED;
				boolean watershed = false;

				// go through all pixel neighbours
				for (int ng = 0; ng < loactionsSize; ng += loactionEntitySize) {
					// get neighbour pixel
					int ngX = p.X + locations[ng];
					int ngY = p.Y + locations[ng + 1];
					int ngZ = p.Z + locations[ng + 2];
					if ((ngX >= 0 && ngX < width && ngY >= 0 && ngY < height && ngZ >= 0 && ngZ < depth)

							&& _pixelMap3D[ngZ][ngY][ngX].Label > WatershedCommon.WSHED) {
						if ((!watershed) // if we don't have watershed pixels -
											// continue
								// if visiting pixel is WSHED or pixel is from
								// the same label
								&& ((label == WatershedCommon.WSHED)
								|| (label == _pixelMap3D[ngZ][ngY][ngX].Label))) {
							// remember visiting pixel label for the future use
							label = _pixelMap3D[ngZ][ngY][ngX].Label;
						} else {
							watershed = true;
						}
					}
				}
				if (watershed) {
					_pixelMap3D[p.Z][p.Y][p.X].Label = WatershedCommon.WSHED;
				} else {
					_pixelMap3D[p.Z][p.Y][p.X].Label = label;

					for (int ng = 0; ng < loactionsSize; ng += loactionEntitySize) {
						// get neighbour pixel
						int ngX = p.X + locations[ng];
						int ngY = p.Y + locations[ng + 1];
						int ngZ = p.Z + locations[ng + 2];
						if ((ngX >= 0 && ngX < width && ngY >= 0 && ngY < height && ngZ >= 0 && ngZ < depth)
								&& !S1[ngZ][ngY][ngX]) {
							S1[ngZ][ngY][ngX] = true;
							// add neighbour to sorted list
							int color = Math.max(_pixelMap3D[ngZ][ngY][ngX].Height,
									_pixelMap3D[p.Z][p.Y][p.X].Height);
							_heightSortedList3D.get(color).add(_pixelMap3D[ngZ][ngY][ngX]);
						}
					}
				}
			}
		}
	}

	/**
	 * @param imagesData
	 *            working images
	 * @param markersData
	 *            markers to flood from
	 * @param width
	 *            image width
	 * @param height
	 *            image height
	 * @throws Exception
	 */
	private void Segment(short[][] imagesData, short[][] markersData,
			int width, int height) throws Exception {

		int depth = imagesData.length;
		// generates label image to flood marker
		boolean[][][] S1 = new boolean[depth][height][width];

		// 3D neighbours
		int[] locations = { 0, 0, -1, -1, 0, 0, 0, -1, 0, 0, 0, 1, 1, 0, 0, 0,
				1, 0, -1, -1, -1, 0, -1, -1, 1, -1, -1, -1, 0, -1, 1, 0, -1, -1,
				1, -1, 0, 1, -1, 1, 1, -1, -1, -1, 0, 1, -1, 0, -1, -1, 1, 0,
				-1, 1, 1, -1, 1, -1, 0, 1, 1, 0, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1,
				-1, 1, 0, 1, 1, 0 };
		int loactionEntitySize = 3;

		// get working neighbours
		int numberOfNeighbours = 0;
		if (_numberOfNeighbours == 26 || _numberOfNeighbours == 8) {
			numberOfNeighbours = 26;
		} else {
			numberOfNeighbours = 6;
		}
		int loactionsSize = loactionEntitySize * numberOfNeighbours;

		// label marker
		labelMarker(markersData, _pictureWidth, _pictureHeight);

		// resort for all neighbours in markered image in the increasing order
		for (int z = 0; z < imagesData.length; ++z) {
			for (int y = 0; y < height; ++y) {
				int markerIndex = y * width;
				for (int x = 0; x < width; ++x) {

					S1[z][y][x] = false; // image is unflooded
					if (markersData[z][markerIndex] == WatershedCommon.WSHED) {
						// nothing is done
					} else {
						// label pixel
						_pixelMap3D[z][y][x].Label = markersData[z][markerIndex];
						S1[z][y][x] = true;
						// go through all pixel neighbours
						for (int ng = 0; ng < loactionsSize; ng += loactionEntitySize) {
							// get neighbour pixel
							int ngX = x + locations[ng];
							int ngY = y + locations[ng + 1];
							int ngZ = z + locations[ng + 2];

							if ((ngX >= 0 && ngX < width && ngY >= 0
									&& ngY < height && ngZ >= 0 && ngZ < depth)
									&& !S1[ngZ][ngY][ngX]) {

								// compute array offset
								int index = ngY * width + ngX;
								// if it is Watershed region
								if (markersData[ngZ][index] == WatershedCommon.WSHED) {
									S1[ngZ][ngY][ngX] = true;

									// add pixel to sorted list
									int color = imagesData[ngZ][index];

									_heightSortedList3D.get(color).add(
											_pixelMap3D[ngZ][ngY][ngX]);
								}
							}
						}
					}
					markerIndex++;
				}
			}
		}

		for (int level = 0; level < _heightSortedList3D.size();) {
			while (level < _heightSortedList3D.size()) {
				// if there is nothing to process - go to next level
				if (_heightSortedList3D.get(level).isEmpty()) {
					++level;
					continue;
				}

				// get next pixel
				WatershedPixel3D p = _heightSortedList3D.get(level).remove(0);

				// process pixel
				int label = WatershedCommon.WSHED;
				boolean watershed = false;

				// go through all pixel neighbours
				for (int ng = 0; ng < loactionsSize; ng += loactionEntitySize) {
					// get neighbour pixel
					int ngX = p.X + locations[ng];
					int ngY = p.Y + locations[ng + 1];
					int ngZ = p.Z + locations[ng + 2];
					if ((ngX >= 0 && ngX < width && ngY >= 0 && ngY < height && ngZ >= 0 && ngZ < depth)

							&& _pixelMap3D[ngZ][ngY][ngX].Label > WatershedCommon.WSHED) {
						if ((!watershed) // if we don't have watershed pixels -
											// continue
								// if visiting pixel is WSHED or pixel is from
								// the same label
								&& ((label == WatershedCommon.WSHED)
								|| (label == _pixelMap3D[ngZ][ngY][ngX].Label))) {
							// remember visiting pixel label for the future use
							label = _pixelMap3D[ngZ][ngY][ngX].Label;
						} else {
							watershed = true;
						}
					}
				}
				if (watershed) {
					_pixelMap3D[p.Z][p.Y][p.X].Label = WatershedCommon.WSHED;
				} else {
					_pixelMap3D[p.Z][p.Y][p.X].Label = label;

					for (int ng = 0; ng < loactionsSize; ng += loactionEntitySize) {
						// get neighbour pixel
						int ngX = p.X + locations[ng];
						int ngY = p.Y + locations[ng + 1];
						int ngZ = p.Z + locations[ng + 2];
						if ((ngX >= 0 && ngX < width && ngY >= 0
								&& ngY < height
								&& ngZ >= 0 && ngZ < depth)
								&& !S1[ngZ][ngY][ngX]) {
							S1[ngZ][ngY][ngX] = true;
							// add neighbour to sorted list
							int color = Math.max(_pixelMap3D[ngZ][ngY][ngX].Height,
									_pixelMap3D[p.Z][p.Y][p.X].Height);
							_heightSortedList3D.get(color).add(
									_pixelMap3D[ngZ][ngY][ngX]);
						}
					}
				}
			}
		}
	}

	/**
	 * @param imagesData
	 *            working images
	 * @param markersData
	 *            markers to flood from
	 * @param regionData
	 *            region mask, only non zero pixels are flooded
	 * @param width
	 *            image width
	 * @param height
	 *            image height
	 * @throws Exception
	 */
	private void SegmentRegion(short[][] imagesData, short[][] markersData,
			short[][] regionData, int width, int height) throws Exception {

		int depth = imagesData.length;
		// generates label image to flood marker
		boolean[][][] S1 = new boolean[depth][height][width];

		// 3D neighbours
		int[] locations = { 0, 0, -1, -1, 0, 0, 0, -1, 0, 0, 0, 1, 1, 0, 0, 0,
				1, 0, -1, -1, -1, 0, -1, -1, 1, -1, -1, -1, 0, -1, 1, 0, -1, -1,
				1, -1, 0, 1, -1, 1, 1, -1, -1, -1, 0, 1, -1, 0, -1, -1, 1, 0,
				-1, 1, 1, -1, 1, -1, 0, 1, 1, 0, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1,
				-1, 1, 0, 1, 1, 0 };
		int loactionEntitySize = 3;

		// get working neighbours
		int numberOfNeighbours = 0;
		if (_numberOfNeighbours == 26 || _numberOfNeighbours == 8) {
			numberOfNeighbours = 26;
		} else {
			numberOfNeighbours = 6;
		}
		int loactionsSize = loactionEntitySize * numberOfNeighbours;

		// label marker
		labelMarker(markersData, _pictureWidth, _pictureHeight);

		// resort for all neighbours in markered image in the increasing order
		for (int z = 0; z < imagesData.length; ++z) {
			for (int y = 0; y < height; ++y) {
				int markerIndex = y * width;
				for (int x = 0; x < width; ++x) {

					S1[z][y][x] = false; // image is unflooded
					if (markersData[z][markerIndex] == WatershedCommon.WSHED) {
						// nothing is done
					} else {
						// label pixel
						_pixelMap3D[z][y][x].Label = markersData[z][markerIndex];
						S1[z][y][x] = true;
						// go through all pixel neighbours
						for (int ng = 0; ng < loactionsSize; ng += loactionEntitySize) {
							// get neighbour pixel
							int ngX = x + locations[ng];
							int ngY = y + locations[ng + 1];
							int ngZ = z + locations[ng + 2];

							if ((ngX >= 0 && ngX < width && ngY >= 0
									&& ngY < height && ngZ >= 0 && ngZ < depth)
									&& !S1[ngZ][ngY][ngX]) {

								// compute array offset
								int index = ngY * width + ngX;
								// if it is Watershed region
								if (markersData[ngZ][index] == WatershedCommon.WSHED) {
									// Pixels outside the region (mask value 0) are flagged in S1
									// but never queued. The flood therefore never labels them and
									// never passes through them.
									S1[ngZ][ngY][ngX] = true;

									// add pixel to sorted list
									if (regionData[ngZ][index] != 0) {
										int color = imagesData[ngZ][index];

										_heightSortedList3D.get(color).add(
												_pixelMap3D[ngZ][ngY][ngX]);
									}
								}
							}
						}
					}
					markerIndex++;
				}
			}
		}

		for (int level = 0; level < _heightSortedList3D.size();) {
			while (level < _heightSortedList3D.size()) {
				// if there is nothing to process - go to next level
				if (_heightSortedList3D.get(level).isEmpty()) {
					++level;
					continue;
				}

				// get next pixel
				WatershedPixel3D p = _heightSortedList3D.get(level).remove(0);

				// process pixel
				int label = WatershedCommon.WSHED;
				boolean watershed = false;

				// go through all pixel neighbours
				for (int ng = 0; ng < loactionsSize; ng += loactionEntitySize) {
					// get neighbour pixel
					int ngX = p.X + locations[ng];
					int ngY = p.Y + locations[ng + 1];
					int ngZ = p.Z + locations[ng + 2];
					if ((ngX >= 0 && ngX < width && ngY >= 0 && ngY < height && ngZ >= 0 && ngZ < depth)

							&& _pixelMap3D[ngZ][ngY][ngX].Label > WatershedCommon.WSHED) {
						if ((!watershed) // if we don't have watershed pixels -
											// continue
								// if visiting pixel is WSHED or pixel is from
								// the same label
								&& ((label == WatershedCommon.WSHED)
								|| (label == _pixelMap3D[ngZ][ngY][ngX].Label))) {
							// remember visiting pixel label for the future use
							label = _pixelMap3D[ngZ][ngY][ngX].Label;
						} else {
							watershed = true;
						}
					}
				}
				if (watershed) {
					_pixelMap3D[p.Z][p.Y][p.X].Label = WatershedCommon.WSHED;
				} else {
					_pixelMap3D[p.Z][p.Y][p.X].Label = label;

					for (int ng = 0; ng < loactionsSize; ng += loactionEntitySize) {
						// get neighbour pixel
						int ngX = p.X + locations[ng];
						int ngY = p.Y + locations[ng + 1];
						int ngZ = p.Z + locations[ng + 2];
						if ((ngX >= 0 && ngX < width && ngY >= 0
								&& ngY < height
								&& ngZ >= 0 && ngZ < depth)
								&& !S1[ngZ][ngY][ngX]) {
							S1[ngZ][ngY][ngX] = true;
							// add neighbour to sorted list
							if (regionData[ngZ][ngY * width + ngX] != 0) {
								// The priority is at least the bucket being processed. For
								// example, a height of 12 reached at level 30 goes into bucket 30.
								int color = Math.max(
										_pixelMap3D[ngZ][ngY][ngX].Height, level);
								_heightSortedList3D.get(color).add(
										_pixelMap3D[ngZ][ngY][ngX]);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * @param markersData
	 *            markers to flood from
	 * @param width
	 *            image width
	 * @param height
	 *            image height
	 * @param positiveLimit
	 *            maximum positive probability level
	 * @param negativeLimit
	 *            maximum negative probability level
	 * @throws Exception
	 */
	private void SegmentProbability(short[][] markersData, int width,
			int height, int positiveLimit, int negativeLimit) throws Exception {

		int depth = markersData.length;
		// generates label image to flood marker
		boolean[][][] S1 = new boolean[depth][height][width];

		// 3D neighbours
		int[] locations = { 0, 0, -1, -1, 0, 0, 0, -1, 0, 0, 0, 1, 1, 0, 0, 0,
				1, 0, -1, -1, -1, 0, -1, -1, 1, -1, -1, -1, 0, -1, 1, 0, -1, -1,
				1, -1, 0, 1, -1, 1, 1, -1, -1, -1, 0, 1, -1, 0, -1, -1, 1, 0,
				-1, 1, 1, -1, 1, -1, 0, 1, 1, 0, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1,
				-1, 1, 0, 1, 1, 0 };
		int loactionEntitySize = 3;

		// get working neighbours
		int numberOfNeighbours = 0;
		if (_numberOfNeighbours == 26 || _numberOfNeighbours == 8) {
			numberOfNeighbours = 26;
		} else {
			numberOfNeighbours = 6;
		}
		int loactionsSize = loactionEntitySize * numberOfNeighbours;

		// label marker
		labelMarker(markersData, _pictureWidth, _pictureHeight);
		// The negative buckets are indexed by magnitude, so the sign given for negativeLimit does
		// not matter.
		negativeLimit = Math.abs(negativeLimit);

		// Heights are signed probabilities. Positive ones use buckets 1..positiveLimit. Negative
		// ones use buckets 1..|negativeLimit|, indexed by magnitude. A height beyond its limit
		// fails with IndexOutOfBoundsException.
		ArrayList<ArrayList<WatershedPixel3D>> _positiveProbabilityList = new ArrayList<ArrayList<WatershedPixel3D>>(
				positiveLimit + 1);
		for (int i = 0; i <= positiveLimit; ++i) {
			_positiveProbabilityList.add(new ArrayList<WatershedPixel3D>());
		}
		ArrayList<ArrayList<WatershedPixel3D>> _negativeProbabilityList = new ArrayList<ArrayList<WatershedPixel3D>>(
				Math.abs(negativeLimit) + 1);
		for (int i = 0; i <= Math.abs(negativeLimit); ++i) {
			_negativeProbabilityList.add(new ArrayList<WatershedPixel3D>());
		}

		// resort for all neighbours in markered image in the increasing order
		for (int z = 0; z < markersData.length; ++z) {
			for (int y = 0; y < height; ++y) {
				int markerIndex = y * width;
				for (int x = 0; x < width; ++x) {

					S1[z][y][x] = false; // image is unflooded
					if (markersData[z][markerIndex] == WatershedCommon.WSHED) {
						// nothing is done
					} else {
						// label pixel
						_pixelMap3D[z][y][x].Label = markersData[z][markerIndex];
						S1[z][y][x] = true;
						// go through all pixel neighbours
						for (int ng = 0; ng < loactionsSize; ng += loactionEntitySize) {
							// get neighbour pixel
							int ngX = x + locations[ng];
							int ngY = y + locations[ng + 1];
							int ngZ = z + locations[ng + 2];

							if ((ngX >= 0 && ngX < width && ngY >= 0
									&& ngY < height && ngZ >= 0 && ngZ < depth)
									&& !S1[ngZ][ngY][ngX]) {

								// compute array offset
								int index = ngY * width + ngX;
								// if it is Watershed region
								if (markersData[ngZ][index] == WatershedCommon.WSHED) {
									// Zero-height pixels are never queued, so the flood never
									// labels them, and the processing passes do not count them as
									// neighbours.
									S1[ngZ][ngY][ngX] = true;

									// add pixel to sorted list
									if (_pixelMap3D[ngZ][ngY][ngX].Height != 0) {
										int color = _pixelMap3D[ngZ][ngY][ngX].Height;
										if (color < 0) {
											// add negative pixel to list
											_negativeProbabilityList.get(
													Math.abs(color)).add(
													_pixelMap3D[ngZ][ngY][ngX]);
										} else if (color > 0) {
											_positiveProbabilityList.get(color)
													.add(
															_pixelMap3D[ngZ][ngY][ngX]);
										}
									}
								}
							}
						}
					}
					markerIndex++;
				}
			}
		}
		// The positive pass may push negative pixels onto the negative list. The negative pass
		// keeps everything it reaches on the negative list. The loop repeats until both lists are
		// empty.
		while (!isPorobabilityListEmpty(_positiveProbabilityList)
				|| !isPorobabilityListEmpty(_negativeProbabilityList)) {
			probabilityPositiveProcessing(_positiveProbabilityList,
					positiveLimit, _negativeProbabilityList, negativeLimit, S1,
					width, height, depth);
			probabilityNegativeProcessing(_negativeProbabilityList,
					negativeLimit, S1, width, height, depth);
		}
	}

	private boolean isPorobabilityListEmpty(
			ArrayList<ArrayList<WatershedPixel3D>> probabilityList) {
		boolean finished = true;
		for (int i = 0; i < probabilityList.size(); ++i) {
			if (!probabilityList.get(i).isEmpty()) {
				finished = false;
				break;
			}
		}
		return finished;
	}

	/**
	 * @param positiveProbabilityList
	 *            pixels sorted by positive probability
	 * @param positiveLimit
	 *            maximum positive probability level
	 * @param negativeProbabilityList
	 *            pixels sorted by negative probability
	 * @param negativeLimit
	 *            maximum negative probability level
	 * @param S
	 *            labeled image to check
	 * @param width
	 *            image width to check
	 * @param height
	 *            image height to check
	 * @param depth
	 *            image depth to check
	 */
	private void probabilityPositiveProcessing(
			ArrayList<ArrayList<WatershedPixel3D>> positiveProbabilityList,
			int positiveLimit,
			ArrayList<ArrayList<WatershedPixel3D>> negativeProbabilityList,
			int negativeLimit, boolean[][][] S, int width, int height, int depth) {
		int[] locations = { 0, 0, -1, -1, 0, 0, 0, -1, 0, 0, 0, 1, 1, 0, 0, 0,
				1, 0, -1, -1, -1, 0, -1, -1, 1, -1, -1, -1, 0, -1, 1, 0, -1, -1,
				1, -1, 0, 1, -1, 1, 1, -1, -1, -1, 0, 1, -1, 0, -1, -1, 1, 0,
				-1, 1, 1, -1, 1, -1, 0, 1, 1, 0, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1,
				-1, 1, 0, 1, 1, 0 };
		int loactionEntitySize = 3;

		// get working neighbours
		int numberOfNeighbours = 0;
		if (_numberOfNeighbours == 26 || _numberOfNeighbours == 8) {
			numberOfNeighbours = 26;
		} else {
			numberOfNeighbours = 6;
		}
		int loactionsSize = loactionEntitySize * numberOfNeighbours;

		// Levels run from the highest probability down, and level 0 is never processed.
		for (int level = positiveLimit; level > 0;) {
			WatershedPixel3D p = null;

			while (level > 0) {
				// if there is nothing to process - go to next level
				if (positiveProbabilityList.get(level).isEmpty()) {
					--level;
					continue;
				}

				// get next pixel
				p = positiveProbabilityList.get(level).remove(0);

				// process pixel
				int label = WatershedCommon.WSHED;
				boolean watershed = false;
				// go through all pixel neighbours
				for (int ng = 0; ng < loactionsSize; ng += loactionEntitySize) {
					// get neighbour pixel
					int ngX = p.X + locations[ng];
					int ngY = p.Y + locations[ng + 1];
					int ngZ = p.Z + locations[ng + 2];
					// Zero-height neighbours are skipped when choosing a label.
					if ((ngX >= 0 && ngX < width && ngY >= 0 && ngY < height && ngZ >= 0 && ngZ < depth)

							&& (_pixelMap3D[ngZ][ngY][ngX].Height != 0)
							&& _pixelMap3D[ngZ][ngY][ngX].Label > WatershedCommon.WSHED) {
						if ((!watershed) // if we don't have watershed pixels -
											// continue
								// if visiting pixel is WSHED or pixel is from
								// the same label
								&& ((label == WatershedCommon.WSHED)
								|| (label == _pixelMap3D[ngZ][ngY][ngX].Label))) {
							// remember visiting pixel label for the future use
							label = _pixelMap3D[ngZ][ngY][ngX].Label;
						} else {
							watershed = true;
						}
					}
				}
				if (watershed) {
					_pixelMap3D[p.Z][p.Y][p.X].Label = WatershedCommon.WSHED;
				} else {
					_pixelMap3D[p.Z][p.Y][p.X].Label = label;

					for (int ng = 0; ng < loactionsSize; ng += loactionEntitySize) {
						// get neighbour pixel
						int ngX = p.X + locations[ng];
						int ngY = p.Y + locations[ng + 1];
						int ngZ = p.Z + locations[ng + 2];
						if ((ngX >= 0 && ngX < width && ngY >= 0
								&& ngY < height
								&& ngZ >= 0 && ngZ < depth)
								&& !S[ngZ][ngY][ngX]) {
							S[ngZ][ngY][ngX] = true;
							// add neighbour to sorted list
							if (_pixelMap3D[ngZ][ngY][ngX].Height != 0) {
								int color = _pixelMap3D[ngZ][ngY][ngX].Height;
								if (color < 0) {
									// A negative neighbour waits for the negative pass, in the
									// bucket matching its magnitude.
									negativeProbabilityList.get(
											Math.abs(color)).add(
											_pixelMap3D[ngZ][ngY][ngX]);
								} else {
									// Clamping keeps the neighbour at or below the current level,
									// so this descending sweep handles it. For example, a height
									// of 200 reached at level 150 goes into bucket 150.
									color = Math.min(color, level);
									positiveProbabilityList.get(color).add(
											_pixelMap3D[ngZ][ngY][ngX]);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * @param negativeProbabilityList
	 *            pixels sorted by negative probability
	 * @param negativeLimit
	 *            maximum negative probability level
	 * @param S
	 *            labeled image to check
	 * @param width
	 *            image width to check
	 * @param height
	 *            image height to check
	 * @param depth
	 *            image depth to check
	 */
	private void probabilityNegativeProcessing(
			ArrayList<ArrayList<WatershedPixel3D>> negativeProbabilityList,
			int negativeLimit, boolean[][][] S, int width, int height, int depth) {
		int[] locations = { 0, 0, -1, -1, 0, 0, 0, -1, 0, 0, 0, 1, 1, 0, 0, 0,
				1, 0, -1, -1, -1, 0, -1, -1, 1, -1, -1, -1, 0, -1, 1, 0, -1, -1,
				1, -1, 0, 1, -1, 1, 1, -1, -1, -1, 0, 1, -1, 0, -1, -1, 1, 0,
				-1, 1, 1, -1, 1, -1, 0, 1, 1, 0, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1,
				-1, 1, 0, 1, 1, 0 };
		int loactionEntitySize = 3;

		// get working neighbours
		int numberOfNeighbours = 0;
		if (_numberOfNeighbours == 26 || _numberOfNeighbours == 8) {
			numberOfNeighbours = 26;
		} else {
			numberOfNeighbours = 6;
		}
		int loactionsSize = loactionEntitySize * numberOfNeighbours;

		for (int level = negativeLimit; level > 0;) {
			WatershedPixel3D p = null;

			while (level > 0) {
				// if there is nothing to process - go to next level
				if (negativeProbabilityList.get(level).isEmpty()) {
					--level;
					continue;
				}

				// get next pixel
				p = negativeProbabilityList.get(level).remove(0);

				// process pixel
				int label = WatershedCommon.WSHED;
				boolean watershed = false;
				// go through all pixel neighbours
				for (int ng = 0; ng < loactionsSize; ng += loactionEntitySize) {
					// get neighbour pixel
					int ngX = p.X + locations[ng];
					int ngY = p.Y + locations[ng + 1];
					int ngZ = p.Z + locations[ng + 2];
					if ((ngX >= 0 && ngX < width && ngY >= 0 && ngY < height && ngZ >= 0 && ngZ < depth)

							&& (_pixelMap3D[ngZ][ngY][ngX].Height != 0)
							&& _pixelMap3D[ngZ][ngY][ngX].Label > WatershedCommon.WSHED) {
						if ((!watershed) // if we don't have watershed pixels -
											// continue
								// if visiting pixel is WSHED or pixel is from
								// the same label
								&& ((label == WatershedCommon.WSHED)
								|| (label == _pixelMap3D[ngZ][ngY][ngX].Label))) {
							// remember visiting pixel label for the future use
							label = _pixelMap3D[ngZ][ngY][ngX].Label;
						} else {
							watershed = true;
						}
					}
				}
				if (watershed) {
					_pixelMap3D[p.Z][p.Y][p.X].Label = WatershedCommon.WSHED;
				} else {
					_pixelMap3D[p.Z][p.Y][p.X].Label = label;

					for (int ng = 0; ng < loactionsSize; ng += loactionEntitySize) {
						// get neighbour pixel
						int ngX = p.X + locations[ng];
						int ngY = p.Y + locations[ng + 1];
						int ngZ = p.Z + locations[ng + 2];
						if ((ngX >= 0 && ngX < width && ngY >= 0
								&& ngY < height
								&& ngZ >= 0 && ngZ < depth)
								&& !S[ngZ][ngY][ngX]) {
							S[ngZ][ngY][ngX] = true;
							// add neighbour to sorted list
							if (_pixelMap3D[ngZ][ngY][ngX].Height != 0) {
								int color = _pixelMap3D[ngZ][ngY][ngX].Height;
								// A positive neighbour reached here joins the current negative
								// level. Once the flood is in the negative phase, it stays on this
								// list.
								if (color > 0) {
									negativeProbabilityList.get(level).add(
											_pixelMap3D[ngZ][ngY][ngX]);
								} else {
									// This clamp works by magnitude. For example, a height of -90
									// reached at level 40 goes into bucket 40.
									color = Math.min(Math.abs(color), level);
									negativeProbabilityList.get(color).add(
											_pixelMap3D[ngZ][ngY][ngX]);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * @param basinsSpace
	 *            basins data
	 * @throws Exception
	 */
	private void SegmentBaysianProbability(
			ArrayList<BasinSpaceData> basinsSpace) throws Exception {
		// All basins are taken to share the first basin's width, height and depth.
		int width = basinsSpace.get(0).Width;
		int height = basinsSpace.get(0).Height;
		int depth = basinsSpace.get(0).Depth;
		// Each basin has its own flooded flags, so one pixel may be queued by several basins. The
		// first basin to process it claims it, and later ones skip it because of its height.
		ArrayList<boolean[][][]> basins_S = new ArrayList<boolean[][][]>();
		// Seed pixels get a height above any probability level (0..255), which marks them as
		// processed for singleLevelBasinProbabilityProcessing.
		int BASIN_SOURCE_HEIGHT = 256;
		// 3D neighbours
		int[] locations = { 0, 0, -1, -1, 0, 0, 0, -1, 0, 0, 0, 1, 1, 0, 0, 0,
				1, 0, -1, -1, -1, 0, -1, -1, 1, -1, -1, -1, 0, -1, 1, 0, -1, -1,
				1, -1, 0, 1, -1, 1, 1, -1, -1, -1, 0, 1, -1, 0, -1, -1, 1, 0,
				-1, 1, 1, -1, 1, -1, 0, 1, 1, 0, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1,
				-1, 1, 0, 1, 1, 0 };
		int loactionEntitySize = 3;

		// get working neighbours
		int numberOfNeighbours = 0;
		if (_numberOfNeighbours == 26 || _numberOfNeighbours == 8) {
			numberOfNeighbours = 26;
		} else {
			numberOfNeighbours = 6;
		}
		int loactionsSize = loactionEntitySize * numberOfNeighbours;

		// Set to one more than the number of basins, e.g. 4 for 3 basins.
		_currentLabel = (basinsSpace.size() + 1);
		// TODO: remove hardcoding

		int probabilityLimit = 255;

		ArrayList<ArrayList<ArrayList<WatershedPixel3D>>> _baysianProbabilityList = new ArrayList<ArrayList<ArrayList<WatershedPixel3D>>>();
		for (int i = 0; i < basinsSpace.size(); i++) {
			ArrayList<ArrayList<WatershedPixel3D>> singleBasinProbabilities = new ArrayList<ArrayList<WatershedPixel3D>>();
			// There are 256 buckets per basin. SpaceData values index them directly, so those
			// values must lie within 0..255.
			for (int j = 0; j <= probabilityLimit; j++) {
				singleBasinProbabilities.add(new ArrayList<WatershedPixel3D>());
			}
			_baysianProbabilityList.add(singleBasinProbabilities);

			// for each basin associate its flooded array
			basins_S.add(new boolean[depth][height][width]);
		}

		for (int basinIndex = 0; basinIndex < basinsSpace.size(); basinIndex++) {
			BasinSpaceData basinSpaceData = basinsSpace.get(basinIndex);
			boolean[][][] S1 = basins_S.get(basinIndex);
			ArrayList<ArrayList<WatershedPixel3D>> basinProbability = _baysianProbabilityList
					.get(basinIndex);
			// scan basinSpaceData for basin label and
			// resort for all neighbours in markered image in the increasing
			// order
			for (int z = 0; z < depth; ++z) {
				for (int y = 0; y < height; ++y) {
					int bufferIndex = y * width;
					for (int x = 0; x < width; ++x) {

						S1[z][y][x] = false; // image is unflooded
						// Seeds are the pixels whose BasinData equals this basin's Label.
						if (basinSpaceData.BasinData[z][bufferIndex] == basinSpaceData.Label) {
							// label pixel
							_pixelMap3D[z][y][x].Label = basinSpaceData.Label;
							_pixelMap3D[z][y][x].Height = BASIN_SOURCE_HEIGHT;
							S1[z][y][x] = true;

							// go through all pixel neighbours
							for (int ng = 0; ng < loactionsSize; ng += loactionEntitySize) {
								// get neighbour pixel
								int ngX = x + locations[ng];
								int ngY = y + locations[ng + 1];
								int ngZ = z + locations[ng + 2];

								if ((ngX >= 0 && ngX < width && ngY >= 0
										&& ngY < height && ngZ >= 0
										&& ngZ < depth)
										&& !S1[ngZ][ngY][ngX]) {

									// compute array offset
									int ngBufferIndex = ngY * width + ngX;
									// if it is Watershed region
									if (basinSpaceData.BasinData[ngZ][ngBufferIndex] == WatershedCommon.WSHED) {
										// A basin without SpaceData only marks its seeds and
										// queues nothing, so the later passes never read its
										// SpaceData.
										S1[ngZ][ngY][ngX] = true;

										// add pixel to sorted list
										if ((basinSpaceData.SpaceData != null)
												&& (basinSpaceData.SpaceData[ngZ][ngBufferIndex] != 0)) {
											int color = basinSpaceData.SpaceData[ngZ][ngBufferIndex];
											basinProbability.get(color).add(
													_pixelMap3D[ngZ][ngY][ngX]);
										}
									}
								}
							}
						}
						bufferIndex++;
					}
				}
			}
		}

		basinsProbabilityProcessing(basinsSpace, _baysianProbabilityList,
				probabilityLimit, basins_S, width, height, depth);
	}

	private void basinsProbabilityProcessing(
			ArrayList<BasinSpaceData> basinsSpace,
			ArrayList<ArrayList<ArrayList<WatershedPixel3D>>> basinsProbabilityList,
			int probabilityLimit, ArrayList<boolean[][][]> basins_S, int width,
			int height, int depth) {
		// Levels are swept from 255 down. At each level every basin processes its pending pixels
		// in turn, so competing basins advance together rather than one basin flooding the volume
		// first.
		for (int level = probabilityLimit; level > 0;) {

			while (level > 0) {
				// go through all basins - for each box
				boolean levelEmpty = true;
				for (int basinIndex = 0; basinIndex < basinsProbabilityList
						.size(); basinIndex++) {
					if (basinsProbabilityList.get(basinIndex).get(level).size() > 0) {
						levelEmpty = false;
						break;
					}
				}
				if (levelEmpty) {
					--level;
					continue;
				}

				for (int basinIndex = 0; basinIndex < basinsProbabilityList
						.size(); basinIndex++) {
					if (basinsProbabilityList.get(basinIndex).get(level).size() > 0) {
						singleLevelBasinProbabilityProcessing(
								basinsProbabilityList.get(basinIndex), level,
								basinsProbabilityList.get(basinIndex)
										.get(level).size(), basins_S
										.get(basinIndex), basinsSpace
										.get(basinIndex));
					}
				}

			}
		}
	}

	/**
	 * Implementation with fast scanning access.
	 * 
	 * @param singleBasinProbabilityList
	 *            watershed decendents from multiple basins
	 * @param level
	 *            current level
	 * @param inSize
	 *            input size for level processing
	 * @param S1
	 *            flooded label image
	 * @param basinData
	 *            basin and space data of the processed basin
	 */
	void singleLevelBasinProbabilityProcessing(
			ArrayList<ArrayList<WatershedPixel3D>> singleBasinProbabilityList,
			int level, int inSize, boolean[][][] S1, BasinSpaceData basinData) {
		int[] locations = { 0, 0, -1, -1, 0, 0, 0, -1, 0, 0, 0, 1, 1, 0, 0, 0,
				1, 0, -1, -1, -1, 0, -1, -1, 1, -1, -1, -1, 0, -1, 1, 0, -1, -1,
				1, -1, 0, 1, -1, 1, 1, -1, -1, -1, 0, 1, -1, 0, -1, -1, 1, 0,
				-1, 1, 1, -1, 1, -1, 0, 1, 1, 0, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1,
				-1, 1, 0, 1, 1, 0 };
		int loactionEntitySize = 3;

		// get working neighbours
		int numberOfNeighbours = 0;
		if (_numberOfNeighbours == 26 || _numberOfNeighbours == 8) {
			numberOfNeighbours = 26;
		} else {
			numberOfNeighbours = 6;
		}
		int loactionsSize = loactionEntitySize * numberOfNeighbours;

		// Only the inSize pixels present on entry are processed. Neighbours appended at this level
		// during the loop lie past that range and wait for the next call. Walking from the end
		// down keeps the remaining indices valid after each removal.
		for (int wpIndex = inSize - 1; wpIndex >= 0; --wpIndex) {
			WatershedPixel3D p = singleBasinProbabilityList.get(level).remove(
					wpIndex);

			// this pixel is already processed
			if (p.Height > -1) {
				// A height above -1 means a basin already seeded or processed this pixel, so it
				// keeps that result.
				continue;
			}
			// process pixel
			int label = WatershedCommon.WSHED;
			boolean watershed = false;
			// go through all pixel neighbours
			for (int ng = 0; ng < loactionsSize; ng += loactionEntitySize) {
				// get neighbour pixel
				int ngX = p.X + locations[ng];
				int ngY = p.Y + locations[ng + 1];
				int ngZ = p.Z + locations[ng + 2];
				// Only neighbours inside this basin's space or basin data count toward its label.
				if ((ngX >= 0 && ngX < basinData.Width && ngY >= 0
						&& ngY < basinData.Height && ngZ >= 0
						&& ngZ < basinData.Depth)
						&& ((basinData.SpaceData[ngZ][ngY * basinData.Width
								+ ngX] != 0) || (basinData.BasinData[ngZ][ngY
								* basinData.Width
								+ ngX] != 0))
						&& _pixelMap3D[ngZ][ngY][ngX].Label > WatershedCommon.WSHED) {
					if ((!watershed) // if we don't have watershed pixels -
										// continue
							// if visiting pixel is WSHED or pixel is from the
							// same label
							&& ((label == WatershedCommon.WSHED)
							|| (label == _pixelMap3D[ngZ][ngY][ngX].Label))) {
						// remember visiting pixel label for the future use
						label = _pixelMap3D[ngZ][ngY][ngX].Label;
					} else {
						watershed = true;
					}
				}
			}
			if (watershed) {
				_pixelMap3D[p.Z][p.Y][p.X].Label = WatershedCommon.WSHED;
				// Storing the level marks the pixel as processed for every basin, including pixels
				// on watershed lines.
				_pixelMap3D[p.Z][p.Y][p.X].Height = level;
			} else {
				_pixelMap3D[p.Z][p.Y][p.X].Label = label;
				_pixelMap3D[p.Z][p.Y][p.X].Height = level;

				for (int ng = 0; ng < loactionsSize; ng += loactionEntitySize) {
					// get neighbour pixel
					int ngX = p.X + locations[ng];
					int ngY = p.Y + locations[ng + 1];
					int ngZ = p.Z + locations[ng + 2];
					if ((ngX >= 0 && ngX < basinData.Width && ngY >= 0
							&& ngY < basinData.Height && ngZ >= 0
							&& ngZ < basinData.Depth) && !S1[ngZ][ngY][ngX]) {
						S1[ngZ][ngY][ngX] = true;
						// add neighbour to sorted list
						if ((_pixelMap3D[ngZ][ngY][ngX].Height <= -1)
								&& (basinData.SpaceData[ngZ][ngY
										* basinData.Width + ngX] != 0)) {
							int color = basinData.SpaceData[ngZ][ngY
									* basinData.Width + ngX];
							// Clamping keeps the neighbour in this bucket or a lower one, so the
							// descending sweep still reaches it. For example, a space value of 220
							// reached at level 180 goes into bucket 180.
							color = Math.min(color, level);
							singleBasinProbabilityList.get(color).add(
									_pixelMap3D[ngZ][ngY][ngX]);
						}
					}
				}
			}
		}
	}

	/**
	 * Method assign labels to regional minima or marker.
	 * 
	 * @param data
	 *            marker data
	 * @param width
	 *            image width
	 * @param height
	 *            image height
	 * @throws Exception
	 */
	private void labelMarker(short[] data, int width, int height)
			throws Exception {
		// There are eight (dx, dy) pairs with edge neighbours first. loactionsSize takes 8 or 16
		// entries, so this overload expects 4 or 8 neighbours.
		int[] locations = { 0, -1, -1, 0, 1, 0, 0, 1, -1, -1, 1, -1, -1, 1, 1,
				1 };

		Vector<Point> checkPoints = new Vector<Point>();
		int nextLabel = 1;

		int totalPixels = width * height;

		// negate data, so 0 stays background and marker pixels become
		// negative (not yet labeled)
		for (int i = 0; i < totalPixels; ++i) {
			// A negative input would turn positive here and pass for a label, so it is rejected.
			// Zero stays zero as background, and non-zero values become negative, meaning not yet
			// visited.
			if (data[i] < 0) {
				throw new Exception("data MUST be positive or zero");
			}
			data[i] = (short) (-1 * data[i]);
		}

		int loactionEntitySize = 2;

		int loactionsSize = loactionEntitySize * _numberOfNeighbours;

		// label markers
		for (int y = 0; y < height; ++y) {
			int line = y * width;
			for (int x = 0; x < width; ++x) {

				int seedIndex = line + x;
				if (data[seedIndex] < 0) {
					// seed pixel
					checkPoints.add(new Point(x, y));
					// Labels count up from 1, in raster order of each component's first pixel.
					// They are stored as short, so labels stay distinct only up to 32767
					// components.
					data[seedIndex] = (short) (nextLabel++);

					// This is a depth-first fill driven by an explicit stack of points.
					while (checkPoints.size() > 0) {
						int index = checkPoints.size() - 1;
						Point testPoint = checkPoints.elementAt(index);
						checkPoints.removeElementAt(index);
						for (int i = 0; i < loactionsSize; i += loactionEntitySize) {
							int addX = testPoint.x + locations[i];
							int addY = testPoint.y + locations[i + 1];

							if (addX < width && addY < height && addX >= 0
									&& addY >= 0
									&& data[addY * width + addX] < 0) {
								// Assigning the label before pushing keeps each pixel from
								// entering the stack twice.
								data[addY * width + addX] = data[seedIndex];
								checkPoints.add(new Point(addX, addY));
							}
						}
					}
				}
			}
		}

		// This is one past the last label used, e.g. 4 for 3 components, or 1 when the marker is
		// empty.
		_currentLabel = nextLabel;
	}

	/**
	 * Method assign labels to regional minima or marker.
	 * 
	 * @param data
	 *            marker data
	 * @param width
	 *            image width
	 * @param height
	 *            image height
	 * @throws Exception
	 */
	private void labelMarker(short[][] data, int width, int height)
			throws Exception {
		int[] locations = { 0, 0, -1, -1, 0, 0, 0, -1, 0, 0, 0, 1, 1, 0, 0, 0,
				1, 0, -1, -1, -1, 0, -1, -1, 1, -1, -1, -1, 0, -1, 1, 0, -1, -1,
				1, -1, 0, 1, -1, 1, 1, -1, -1, -1, 0, 1, -1, 0, -1, -1, 1, 0,
				-1, 1, 1, -1, 1, -1, 0, 1, 1, 0, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1,
				-1, 1, 0, 1, 1, 0 };

		Vector<Point3d> checkPoints = new Vector<Point3d>();
		int nextLabel = 1;

		// Each slice holds width * height values, and every slice must have that size.
		int totalPixels = width * height;

		// negate data, so 0 stays background and marker pixels become
		// negative (not yet labeled)
		for (int z = 0; z < data.length; ++z) {
			for (int i = 0; i < totalPixels; ++i) {
				if (data[z][i] < 0) {
					throw new Exception("data MUST be positive or zero");
				}
				data[z][i] = (short) (-1 * data[z][i]);
			}
		}

		int loactionEntitySize = 3;

		// get working neighbours
		int numberOfNeighbours = 0;
		if (_numberOfNeighbours == 26 || _numberOfNeighbours == 8) {
			numberOfNeighbours = 26;
		} else {
			numberOfNeighbours = 6;
		}
		int loactionsSize = loactionEntitySize * numberOfNeighbours;

		// label markers
		for (int z = 0; z < data.length; ++z) {
			for (int y = 0; y < height; ++y) {
				int line = y * width;
				for (int x = 0; x < width; ++x) {

					int seedIndex = line + x;
					if (data[z][seedIndex] < 0) {
						// seed pixel
						checkPoints.add(new Point3d(x, y, z));
						data[z][seedIndex] = (short) (nextLabel++);

						while (checkPoints.size() > 0) {
							int index = checkPoints.size() - 1;
							Point3d testPoint = checkPoints.elementAt(index);
							checkPoints.removeElementAt(index);
							for (int i = 0; i < loactionsSize; i += loactionEntitySize) {
								int addX = (int) testPoint.x + locations[i];
								int addY = (int) testPoint.y + locations[i + 1];
								int addZ = (int) testPoint.z + locations[i + 2];

								if (addX < width && addY < height
										&& addZ < data.length && addX >= 0
										&& addY >= 0 && addZ >= 0
										&& data[addZ][addY * width + addX] < 0) {
									data[addZ][addY * width + addX] = data[z][seedIndex];
									checkPoints.add(new Point3d(addX, addY,
											addZ));
								}
							}
						}
					}
				}
			}
		}

		_currentLabel = nextLabel;
	}

	/**
	 * Starts WatershedGrayscaleMayer computing over membrane image and return
	 * computed data
	 * 
	 * @param image
	 *            membrane image on which WatershedGrayscaleMayer will be
	 *            computed
	 * @return pixel data map array, or null on error
	 */
	public Hashtable<String, WatershedPixel> ProcessFilter(Image image) {
		// createPixelMap must come before Segment, since it sets the sizes labelMarker reads and
		// the map Segment labels. Any exception is printed and null is returned.
		try {
			System.out.println("watershed segmentation started");

			long start = System.currentTimeMillis();
			ReginalMinimum regionalMinimum = new ReginalMinimum(
					_numberOfNeighbours);
			Image marker = regionalMinimum.reginalMinimum(image);
			long end = System.currentTimeMillis();
			System.out.println("Image data reading is done");
			System.out.println("reading time =" + (end - start));

			// init pixel map
			createPixelMap(image);

			// log
			start = System.currentTimeMillis();
			// start watershed algorithm computing
			Segment(image, marker);
			end = System.currentTimeMillis();
			System.out.println("Segmentation time =" + (end - start));

			// Keys are "x,y", e.g. "3,7" for x=3, y=7, and values are the labeled pixels.
			Hashtable<String, WatershedPixel> pixels = new Hashtable<String, WatershedPixel>(
					_pictureHeight * _pictureWidth);
			for (int y = 0; y < _pictureHeight; ++y) {
				for (int x = 0; x < _pictureWidth; ++x) {
					pixels.put(x + "," + y, _pixelMap[y][x]);
				}
			}
			return pixels;
		} catch (Exception e) {
			System.out.println(e);
		}
		return null;
	}

	/**
	 * Starts WatershedGrayscaleMayer computing over membrane images and return
	 * computed data
	 * 
	 * @param images
	 *            membrane images on which WatershedGrayscaleMayer will be
	 *            computed
	 * @return pixel data map array, or null on error
	 */
	public Hashtable<String, WatershedPixel3D> ProcessFilter(Image[] images) {
		try {
			System.out.println("watershed segmentation started");

			long start = System.currentTimeMillis();
			ReginalMinimum regionalMinimum = new ReginalMinimum(
					_numberOfNeighbours);
			Image[] markers = regionalMinimum.reginalMinimum(images);
			long end = System.currentTimeMillis();
			System.out.println("Image data reading is done");
			System.out.println("reading time =" + (end - start));

			// init pixel map
			createPixelMap(images);

			// log
			start = System.currentTimeMillis();
			// start watershed algorithm computing
			Segment(images, markers);
			end = System.currentTimeMillis();
			System.out.println("Segmentation time =" + (end - start));

			// Keys are "x,y,z", e.g. "3,7,2" for slice 2.
			Hashtable<String, WatershedPixel3D> pixels = new Hashtable<String, WatershedPixel3D>(
					images.length * _pictureHeight * _pictureWidth);
			for (int z = 0; z < images.length; ++z) {
				for (int y = 0; y < _pictureHeight; ++y) {
					for (int x = 0; x < _pictureWidth; ++x) {
						pixels.put(x + "," + y + "," + z, _pixelMap3D[z][y][x]);
					}
				}
			}
			return pixels;
		} catch (Exception e) {
			System.out.println(e);
		}
		return null;
	}

	/**
	 * Starts WatershedGrayscaleMayer computing over membrane images data; the
	 * result is available from the 3D pixels map
	 * 
	 * @param imagesData
	 *            membrane images data on which WatershedGrayscaleMayer will be
	 *            computed
	 * @param width
	 *            image width
	 * @param height
	 *            image height
	 */
	public void ProcessFilterBuffer(short[][] imagesData, int width, int height) {
		// On failure the 3D map is set to null, so getPixelsMap3D returns null after a failed run.
		try {
			System.out.println("watershed segmentation started");

			long start = System.currentTimeMillis();
			ReginalMinimum regionalMinimum = new ReginalMinimum(
					_numberOfNeighbours);
			short[][] markersData = regionalMinimum.reginalMinimumBuffer(
					imagesData, width, height);
			long end = System.currentTimeMillis();
			System.out.println("Image data reading is done");
			System.out.println("reading time =" + (end - start));

			// init pixel map
			createPixelMap(imagesData, width, height);

			// log
			start = System.currentTimeMillis();
			// start watershed algorithm computing
			Segment(imagesData, markersData, width, height);
			end = System.currentTimeMillis();
			System.out.println("Segmentation time =" + (end - start));
		} catch (Exception e) {
			System.out.println(e);
			_pixelMap3D = null;
		}
	}

	/**
	 * Starts WatershedGrayscaleMayer computing over membrane images data
	 * restricted to a region; the result is available from the 3D pixels map
	 * 
	 * @param imagesData
	 *            membrane images data on which WatershedGrayscaleMayer will be
	 *            computed
	 * @param regionData
	 *            region data like mask image
	 * @param width
	 *            image width
	 * @param height
	 *            image height
	 */
	public void RegionProcessFilterBuffer(short[][] imagesData,
			short[][] regionData, int width, int height) {
		try {
			System.out.println("watershed segmentation started");

			long start = System.currentTimeMillis();
			ReginalMinimum regionalMinimum = new ReginalMinimum(
					_numberOfNeighbours);
			short[][] markersData = regionalMinimum.reginalMinimumBuffer(
					imagesData, width, height);
			long end = System.currentTimeMillis();
			System.out.println("Image data reading is done");
			System.out.println("reading time =" + (end - start));

			// init pixel map
			createPixelMap(imagesData, width, height);

			// log
			start = System.currentTimeMillis();
			// start watershed algorithm computing
			SegmentRegion(imagesData, markersData, regionData, width, height);
			end = System.currentTimeMillis();
			System.out.println("Segmentation time =" + (end - start));
		} catch (Exception e) {
			System.out.println(e);
			_pixelMap3D = null;
		}
	}

	/**
	 * Starts WatershedGrayscaleMayerProbability computing over probability
	 * data; the result is available from the 3D pixels map
	 * 
	 * @param basinsData
	 *            basins used as markers, copied before labeling
	 * @param probability
	 *            probability data used as pixel heights
	 * @param width
	 *            image width
	 * @param height
	 *            image height
	 * @param positiveLimit
	 *            maximum positive probability level
	 * @param negativeLimit
	 *            maximum negative probability level
	 */
	public void ProbabilityProcessFilterBuffer(short[][] basinsData,
			short[][] probability, int width, int height, int positiveLimit,
			int negativeLimit) {
		// Only the magnitude of negativeLimit is used.
		if (negativeLimit < 0) {
			negativeLimit = -negativeLimit;
		}
		try {
			// Copied because labelMarker negates and relabels marker data in place. This leaves
			// the caller's basinsData unchanged.
			short[][] markersData = new short[basinsData.length][];
			for (int i = 0; i < markersData.length; ++i) {
				markersData[i] = new short[basinsData[i].length];
				System.arraycopy(basinsData[i], 0, markersData[i], 0,
						basinsData[i].length);
			}

			System.out.println("watershed segmentation started");

			// init pixel map
			createPixelMap(probability, width, height);

			// log
			long start = System.currentTimeMillis();
			// start watershed algorithm computing
			SegmentProbability(markersData, width, height, positiveLimit,
					negativeLimit);
			long end = System.currentTimeMillis();
			System.out.println("Segmentation time =" + (end - start));
		} catch (Exception e) {
			System.out.println(e);
			_pixelMap3D = null;
		}
	}

	/**
	 * Starts WatershedGrayscaleMayerProbability computing over space data
	 * defined from baysian probabilities of basins; the result is available
	 * from the 3D pixels map
	 * 
	 * @param basinsSpace
	 *            basins with their space data
	 */
	public void BaysianProbabilityProcessFilterBuffer(
			ArrayList<BasinSpaceData> basinsSpace) {
		// Returning here avoids get(0) on an empty list, and the pixel map is left as it was.
		if (basinsSpace.size() == 0) {
			return;
		}

		try {
			System.out.println("watershed segmentation started");

			// init pixel map
			createPixelMapBaysian(basinsSpace.get(0).Width,
					basinsSpace.get(0).Height, basinsSpace.get(0).Depth);

			// log
			long start = System.currentTimeMillis();
			// start watershed algorithm computing
			SegmentBaysianProbability(basinsSpace);
			long end = System.currentTimeMillis();
			System.out.println("Segmentation time =" + (end - start));
		} catch (Exception e) {
			System.out.println(e);
		}
	}
}
