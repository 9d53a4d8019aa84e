package algorithms.morph.segmentation.watershed;

import app.ImageProcessor;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.util.ArrayList;
import java.util.Hashtable;

public class WatershedGrayscale {
	private WatershedPixel FictitiousPixel = new WatershedPixel();
	private int _currentLabel = 0;
	private int _currentDistance = 0;
	private FifoQueue _fifoQueue = new FifoQueue();
	private ArrayList<ArrayList<WatershedPixel>> _heightSortedList;
	private Hashtable<String, WatershedPixel> _pixelMap;
	private int _watershedPixelCount = 0;
	private int _numberOfNeighbours = 8;
	private boolean _borderInWhite;
	private int _pictureWidth = 0;
	private int _pictureHeight = 0;

	/**
	 * Implements the Watershed Image Segmentation method (immersion
	 * algorithm), checking 8 neighbours.
	 * 
	 */
	public WatershedGrayscale() {
		this(8);
	}

	/**
	 * Creates the object with a specific number of neighbours to check on
	 * Euclidean space, 4 or 8 are the valid values.
	 * 
	 * @param numberOfNeighbours
	 */
	public WatershedGrayscale(int numberOfNeighbours) {
		if (numberOfNeighbours != 8 && numberOfNeighbours != 4) {
			try {
				throw new Exception("Invalid number of neighbour pixels to check. Valid values are 4 and 8.");
			} catch (Exception e) {
			}
		}
		_borderInWhite = true;//hardcoding

		_numberOfNeighbours = numberOfNeighbours;
		// There is one list per grey level, 0 to 255.
		_heightSortedList = new ArrayList<ArrayList<WatershedPixel>>(256);
		for (int i = 0; i < 256; i++) {
			_heightSortedList.add(new ArrayList<WatershedPixel>());
		}
	}

	/**
	 * Number of neighbours to be considered in the Euclidean space
	 * 
	 * @return 8 or 4
	 */
	public int getNumberOfNeighbours() {
		return _numberOfNeighbours;
	}

	/**
	 * Number of neighbours to be considered in the Euclidean space
	 * 
	 * @param value
	 *            8 or 4
	 */
	public void setNumberOfNeighbours(int value) {
		if (value != 8 && value != 4) {
			try {
				throw new Exception("Invalid number of neighbour pixels to check. Valid values are 4 and 8.");
			} catch (Exception e) {
			}
		}
		_numberOfNeighbours = value;
	}

	/**
	 * Number of labeled regions
	 * 
	 */
	public int getLabelCount() {
		return _currentLabel;
	}

	/**
	 * Number of labeled regions
	 * 
	 */
	public void setLabelCount(int value) {
		// The next ProcessFilter call resets this value to 0.
		_currentLabel = value;
	}

	/**
	 * Watershed borders in white pixels
	 * 
	 */
	public boolean getBorderInWhite() {
		return _borderInWhite;
	}

	/**
	 * Watershed borders in white pixels
	 * 
	 */
	public void getBorderInWhite(boolean value) {
		_borderInWhite = value;
	}

	/**
	 * Creates a matrix of WatershedPixels and creates a hash list of the
	 * pixels, key is their coordinates
	 * 
	 * @param image
	 */
	private void CreatePixelMapAndHeightSortedArray(Image image)
	{
		WatershedPixel p;
		_pictureWidth = ImageProcessor.getWidth(image);
		_pictureHeight = ImageProcessor.getHeight(image);
		// The lists are cleared so a second image does not keep the pixels of the first.
		for (int i = 0; i < _heightSortedList.size(); i++) {
			_heightSortedList.get(i).clear();
		}

		// The pixel map holds the data pulled from the bitmap and the processed information.
		_pixelMap = new Hashtable<String, WatershedPixel>(_pictureWidth * _pictureHeight);
		
		for (int y = 0; y < _pictureHeight; y++) {     	          
			for (int x = 0; x < _pictureWidth; x++) {
				// Height is the low 8 bits of the pixel value, so it is always 0-255 and always
				// indexes one of the 256 lists built in the constructor.
				int color_height = ImageProcessor.getPixelRGB(image, x, y) & 0xff;
				p = new WatershedPixel(x, y, color_height);
				// The key format "x,y" must match the keys built in GetNeighbouringPixels and
				// DrawWatershedLines, or lookups there return nothing.
				_pixelMap.put(p.X+","+p.Y, p);
				_heightSortedList.get(color_height).add(p);
			}
		}          

		// Labels start again per image. The first new minimum gets label 1, because the counter is
		// incremented before use.
		_currentLabel = 0;
		_watershedPixelCount = 0;

		return;
	}

	/// <summary>
	/// Immersion segmentation, second method
	/// </summary>
	private void SegmentFast() {
		WatershedPixel p, q, heightSortedPixel;
		WatershedPixel n;

		Object[] neighbours = null;
		for (int h = 0; h < _heightSortedList.size(); h++) {
			// First stage - Initialize
			for (int pix = 0; pix < _heightSortedList.get(h).size(); pix++) {
				heightSortedPixel = _heightSortedList.get(h).get(pix);
				heightSortedPixel.Label = WatershedCommon.MASK;

				neighbours = GetNeighbouringPixels(heightSortedPixel).toArray();
				for (int k = 0; k < neighbours.length; k++) {
					n = (WatershedPixel) neighbours[k];
					// Unlike Segment, a pixel next to a watershed pixel is also seeded at distance
					// 1 here.
					if (n.Label > 0 || n.Label == WatershedCommon.WSHED) {
						heightSortedPixel.Distance = 1;
						_fifoQueue.AddToEnd(heightSortedPixel);

						break;
					}
				}
			}

			// Second stage - Extend the catchment basins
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
						_currentDistance = _currentDistance + 1;
						p = _fifoQueue.RemoveAtFront();
					}
				}

				neighbours = GetNeighbouringPixels(p).toArray();
				for (int k = 0; k < neighbours.length; k++) {
					n = (WatershedPixel) neighbours[k];

					if (n.Distance <= _currentDistance && (n.Label > 0 ||
							n.Label == WatershedCommon.WSHED)) {
						if (n.Label > 0) {
							if (p.Label == WatershedCommon.MASK) {
								p.Label = n.Label;
							}
							else if (p.Label != n.Label) {
								p.Label = WatershedCommon.WSHED;
								_watershedPixelCount = _watershedPixelCount + 1;
							}
						}
						else if (p.Label == WatershedCommon.MASK) {
							p.Label = WatershedCommon.WSHED;
							_watershedPixelCount++;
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
				p.Distance = 0;

				if (p.Label == WatershedCommon.MASK) {
					_currentLabel++;
					p.Label = _currentLabel;
					_fifoQueue.AddToEnd(p);

					while (!_fifoQueue.getIsEmpty()) {
						q = _fifoQueue.RemoveAtFront();
						neighbours = GetNeighbouringPixels(q).toArray();
						for (int k = 0; k < neighbours.length; k++) {
							n = (WatershedPixel) neighbours[k];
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

	/// <summary>
	/// The original algorithm
	/// </summary>
	private void Segment() {
		WatershedPixel p, q;
		WatershedPixel n;

		Object[] neighbours = null;

		for (int h = 0; h < _heightSortedList.size(); h++) {

			// Go through all pixels in the image from lowest level onwards

			for (int level = 0; level <= h; level++) {
				for (int index = 0; index < _heightSortedList.get(level).size(); index++) {
					WatershedPixel heightSortedPixel = _heightSortedList.get(level).get(index);

					// First stage
					// Initialize

					if (level < h && heightSortedPixel.Distance == 0 && heightSortedPixel.Label != WatershedCommon.WSHED) {
						continue;
					}
					heightSortedPixel.Label = WatershedCommon.MASK;

					heightSortedPixel.Distance = 0;

					neighbours = GetNeighbouringPixels(heightSortedPixel).toArray();
					for (int indexNighbour = 0; indexNighbour < neighbours.length; indexNighbour++) {
						n = (WatershedPixel) neighbours[indexNighbour];
						// Only a pixel next to a labelled basin seeds the queue at distance 1.
						// Watershed neighbours do not seed it here, unlike SegmentFast.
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
			// The marker pixel separates distance levels in the queue. Each time it comes out with
			// pixels still behind it, it is queued again and the distance goes up by one. When it
			// comes out of an empty queue, the flooding at this level is done.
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
						// Takes the next real pixel so the marker is never processed as a pixel.
						p = _fifoQueue.RemoveAtFront();
					}
				}

				neighbours = GetNeighbouringPixels(p).toArray();
				for (int indexNighbour = 0; indexNighbour < neighbours.length; indexNighbour++) {
					n = (WatershedPixel) neighbours[indexNighbour];

					// A neighbour already labelled at no greater distance decides p. The first
					// basin to reach p claims it, and a second, different basin makes p a
					// watershed pixel.
					if (n.Distance <= _currentDistance && (n.Label > 0 || n.Label == WatershedCommon.WSHED)) {
						if (n.Label > 0) {
							if (p.Label == WatershedCommon.MASK) {
								p.Label = n.Label;
							}
							else if (p.Label != n.Label) {
								p.Label = WatershedCommon.WSHED;
								_watershedPixelCount++;
							}
						}
					}
					else if (n.Label == WatershedCommon.MASK && n.Distance == 0) {
						// The check for distance 0 keeps a masked pixel from being queued twice.
						// It is placed one step further from the basin than p.
						n.Distance = _currentDistance + 1;
						_fifoQueue.AddToEnd(n);
					}
				}
				// A pixel that no basin claimed after all its neighbours were checked becomes part
				// of the watershed.
				if (p.Label == WatershedCommon.MASK) {
					p.Label = WatershedCommon.WSHED;
					_watershedPixelCount++;
				}
			}

			// Detect and process new minima at level h

			for (int indexPixel = 0; indexPixel < _heightSortedList.get(h).size(); indexPixel++) {
				p = _heightSortedList.get(h).get(indexPixel);

				// Distance is reset so the next level's first stage treats this pixel as settled.
				p.Distance = 0; // Reset distance to zero
				// A pixel still masked here was not reached by any basin, so it starts a new
				// minimum. The queue then floods that label over every connected pixel that is
				// still masked.
				if (p.Label == WatershedCommon.MASK) {
					_currentLabel++;
					p.Label = _currentLabel;
					_fifoQueue.AddToEnd(p);

					while (!_fifoQueue.getIsEmpty()) {
						q = _fifoQueue.RemoveAtFront();

						neighbours = GetNeighbouringPixels(q).toArray();
						for (int indexNeighbour = 0; indexNeighbour < neighbours.length; indexNeighbour++) {
							n = (WatershedPixel) neighbours[indexNeighbour];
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
	 * Extracts an array of WatershedPixels which are neighbours in the
	 * Euclidean space
	 * 
	 * @param centerPixel
	 *            The pixel that we want to know its neighbours
	 * @return An array containing the neighbours of the pixel
	 */
	private ArrayList<WatershedPixel> GetNeighbouringPixels(WatershedPixel centerPixel) {
		ArrayList<WatershedPixel> temp = new ArrayList<WatershedPixel>();

		// Any value other than 8 gives 4-connectivity.
		if (_numberOfNeighbours == 8) {
			// The bounds checks keep every lookup inside the map. For example, corner (0,0) gets 3
			// neighbours with 8-connectivity and 2 with 4-connectivity.
			if (centerPixel.X - 1 >= 0 && centerPixel.Y - 1 >= 0) {
				temp.add( _pixelMap.get((centerPixel.X - 1) + "," + (centerPixel.Y - 1)) );
			}

			if (centerPixel.Y - 1 >= 0) {
				temp.add( _pixelMap.get(centerPixel.X +  "," + (centerPixel.Y - 1)) );
			}

			if (centerPixel.X + 1 < _pictureWidth && centerPixel.Y - 1 >= 0) {
				temp.add( _pixelMap.get((centerPixel.X + 1) + "," + (centerPixel.Y - 1)) );
			}

			if (centerPixel.X - 1 >= 0) {
				temp.add( _pixelMap.get((centerPixel.X - 1) + "," + (centerPixel.Y)) );
			}

			if (centerPixel.X + 1 < _pictureWidth) {
				temp.add( _pixelMap.get((centerPixel.X + 1) + "," + (centerPixel.Y))); 
			}

			if (centerPixel.X - 1 >= 0 && centerPixel.Y + 1 < _pictureHeight) {
				temp.add( _pixelMap.get((centerPixel.X - 1) + "," + (centerPixel.Y + 1))); 
			}

			if (centerPixel.Y + 1 < _pictureHeight) {
				temp.add(_pixelMap.get(centerPixel.X + "," + (centerPixel.Y + 1))); 
			}

			if (centerPixel.X + 1 < _pictureWidth && centerPixel.Y + 1 < _pictureHeight) {
				temp.add(_pixelMap.get((centerPixel.X + 1) + "," + (centerPixel.Y + 1))); 
			}
		}
		else {
			if (centerPixel.X - 1 >= 0) {
				temp.add(_pixelMap.get((centerPixel.X - 1) + "," + (centerPixel.Y))); 
			}

			if (centerPixel.Y - 1 >= 0) {
				temp.add(_pixelMap.get(centerPixel.X +"," + (centerPixel.Y - 1))); 
			}

			if (centerPixel.X + 1 < _pictureWidth) {
				temp.add( _pixelMap.get((centerPixel.X + 1) + "," + (centerPixel.Y))); 
			}

			if (centerPixel.Y + 1 < _pictureHeight) {
				temp.add( _pixelMap.get(centerPixel.X + "," + (centerPixel.Y + 1))); 
			}
		}

		return temp;
	}

	/**
	 * Draws lines to separate regions
	 * 
	 * @param image
	 *            The original image containing the regions to be separated
	 * @return A new Image with the watershed pixels drawn in the watershed
	 *         color, or the given image if there are no watershed pixels.
	 */
	private Image DrawWatershedLines(Image image) {

		// With no watershed pixels, the input image is returned unchanged rather than copied.
		if (_watershedPixelCount == 0) 
			return image;

		ColorModel cm = ImageProcessor.getColorModel(image);
		
		byte watershedColor = 0;
		
		if (!_borderInWhite) {
			watershedColor = 0;
		}

		//else it's already 0 at declaration
		
		int color = -16777216 + (watershedColor << 16) + (watershedColor << 8) + watershedColor; // empty black background	
		
		//[channel][y * width + x]
		short[][] imageData = ImageProcessor.getImageDataShort(image);
		
		// leave the alpha channel untouched
		int loopEnd = imageData.length;
		if (loopEnd == 4) loopEnd = 3;
		
		for (int y = 0; y < _pictureHeight; y++) {  
			// This is the row offset into the flattened channel arrays. For example, with width
			// 640, pixel (3,2) is at index 1283.
			int yLine = y*_pictureWidth;
			for (int x = 0; x < _pictureWidth; x++) {
				WatershedPixel wPixel = _pixelMap.get(x + "," + y);
				
				if (wPixel.Label == WatershedCommon.WSHED) {
										
					for (int i = 0; i < loopEnd; i++) {
						imageData[i][yLine + x] =  (short)watershedColor;						
					}						
				}
			}
		}		
		
		Image outIm = ImageProcessor.generateImageFromShortData(
				ImageProcessor.isDataBytes(image), cm, _pictureWidth, _pictureHeight, imageData);
		
		return outIm;
	}

	/// <summary>
	/// Processes the data
	/// </summary>
	/// <param name="image"> Input image </param>
	/// <returns> The segmented pixel map, keyed by "x,y"
	/// </returns>
	public Hashtable<String, WatershedPixel> ProcessFilter(Image image) {
		// The map and the level lists must be rebuilt before Segment runs. The returned map holds
		// each pixel's final Label.
		CreatePixelMapAndHeightSortedArray(image);
		//Segmentation
		Segment();
		return _pixelMap;
	}
}
