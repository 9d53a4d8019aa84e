/*
 * Imposes minima on a grey-level image: pixels flagged nonzero in a binary marker are forced very
 * low, the rest are raised by one, and both arrays are negated and handed to ImageReconstruct,
 * whose output is negated back and clamped to a range. The buffer methods do this arithmetic on
 * one slice or on a stack of slices, and they overwrite the arrays passed in. The Image methods
 * take channel 0 through ImageProcessor, call the matching buffer method with the range 0 to 255,
 * and write the result into the colour components.
 */
package algorithms.morph;

import app.ImageProcessor;

import java.awt.Image;
import java.awt.image.ColorModel;

public class ImposeMinimum
{
	
	/**
	 * Neighbourhood size given to the ImageReconstruct that each buffer call creates.
	 */
	private int _numberOfNeighbours;
	
	/**
	 * Defaults to 8 neighbours.
	 */
	public ImposeMinimum()
	{
		this(8);
	}
	
	public ImposeMinimum(int numberOfNeighbours)
	{
		if (numberOfNeighbours != 8 && numberOfNeighbours != 4 && numberOfNeighbours != 6 && numberOfNeighbours != 26)
		{
			try {
				throw new Exception("Invalid number of neighbour pixels to check. Valid values are 4 and 8.");
			} catch (Exception e) {}
		}
		_numberOfNeighbours = numberOfNeighbours;
	}
	
	public int getNumberOfNeighbours()
	{
		return _numberOfNeighbours;
	}
	
	public void setNumberOfNeighbours(int value) throws Exception
	{
		if (value != 8 && value != 4)
		{
			throw new Exception("Invalid number of neighbour pixels to check. Valid values are 4 and 8.");
		}
		_numberOfNeighbours = value;
	}

	/**
	 * Overwrites both image and bw, because fm aliases bw and fp1 and g alias image; callers that
	 * need the originals must pass copies. Example for a pixel of value 10: with bw 0, fm becomes
	 * 32767 and fp1 becomes min(11, 32767) = 11; with bw nonzero, fm becomes -32767 and fp1
	 * becomes min(11, -32767) = -32767. After negation, that marked pixel holds 32767 in both g
	 * and fm.
	 */
	public short[] imposeMinimumBuffer(short[] image, short[] bw, int width, int height, int maxValue, int minValue) throws Exception
	{
		int x,y;
		
		//inverse bw binary image
		for (y=0;y<height;y++)
		{
			int line = y*width;
			for (x=0;x<width;x++)
			{
				if (bw[line + x] != 0)
				{
					bw[line + x] = (short) (-Short.MAX_VALUE);
				}
				else
				{
					bw[line + x] = (short) (Short.MAX_VALUE);					
				}
			}
		}
		short[] fm = bw;
		
		//Add h to image
		short h = 1;
		for (y=0;y<height;y++)
		{
			int line = y*width;
			for (x=0;x<width;x++)
			{
				// The cast back to short wraps, so an input of Short.MAX_VALUE becomes
				// Short.MIN_VALUE.
				image[line + x] = (short) (image[line + x] + h);
			}
		}
		
		short[] fp1 = image;

		//intersect fp1 with fm
		for (y=0;y<height;y++)
		{
			int line = y*width;
			for (x=0;x<width;x++)
			{
				// Unmarked pixels keep image+1 because fm is 32767 there; marked pixels drop to
				// -32767, below every shifted value except a wrapped one.
				fp1[line + x] = (short) Math.min(fp1[line + x], fm[line + x]);
			}
		}

		short[] g = fp1;

		int totalPixels = width*height;
		// Negating both arrays turns the low marked values into high ones before reconstruction;
		// the sign is undone on the result below.
		for (int p=0;p<totalPixels;p++)
		{
			fm[p] = (short) (-fm[p]);
			g[p] = (short) (-g[p]);
		}
		
		//reconstruct
		ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
		short[] reconstructedData = reconstruct.reconstructBuffer(g, fm, width, height);
		
		//apply final transformation to result
		for (int p=0;p<totalPixels;p++)
		{
			// Negates back and clamps. With the 0..255 range, a reconstructed value of 32767 ends
			// as max(0, min(255, -32767)) = 0.
			reconstructedData[p] = (short) Math.max(minValue, Math.min(maxValue, -reconstructedData[p]));
		}
		
		return reconstructedData;
	}
	
	/**
	 * Same steps as the 2D overload, applied to each of depth slices of width*height values; both
	 * arrays are again modified in place.
	 */
	public short[][] imposeMinimumBuffer(short[][] image, short[][] bw, int width, int height, int depth, int maxValue, int minValue) throws Exception
	{
		int x,y,z;
		
		//inverse bw binary image
		for (z=0;z<depth;z++)
		{
			for (y=0;y<height;y++)
			{
				int line = y*width;
				for (x=0;x<width;x++)
				{
					if (bw[z][line + x] != 0)
					{
						bw[z][line + x] = (short) (-Short.MAX_VALUE);
					}
					else
					{
						bw[z][line + x] = (short) (Short.MAX_VALUE);					
					}
				}
			}
		}
				
		short[][] fm = bw;
		
		//Add h to image
		short h = 1;
		for (z=0;z<depth;z++)
		{
			for (y=0;y<height;y++)
			{
				int line = y*width;
				for (x=0;x<width;x++)
				{
					image[z][line + x] = (short) (image[z][line + x] + h);
				}
			}
		}
		
		short[][] fp1 = image;

		//intersect fp1 with fm
		for (z=0;z<depth;z++)
		{
			for (y=0;y<height;y++)
			{
				int line = y*width;
				for (x=0;x<width;x++)
				{
					fp1[z][line + x] = (short) Math.min(fp1[z][line + x], fm[z][line + x]);
				}
			}
		}

		short[][] g = fp1;

		int totalPixels = width*height;
		for (z=0;z<depth;z++)
		{
			for (int p=0;p<totalPixels;p++)
			{
				fm[z][p] = (short) (-fm[z][p]);
				g[z][p] = (short) (-g[z][p]);
			}
		}
		
		//reconstruct
		ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
		short[][] reconstructedData = reconstruct.reconstructBuffer(g, fm, width, height, depth);
		
		//apply final transformation to result
		for (z=0;z<depth;z++)
		{
			for (int p=0;p<totalPixels;p++)
			{
				reconstructedData[z][p] = (short) Math.max(minValue, Math.min(maxValue, -reconstructedData[z][p]));
			}
		}
		
		return reconstructedData;
	}
	
	/**
	 * Only channel 0 of each image is processed, and the marker's colour model and data type shape
	 * the output. The marker's data arrays receive the result.
	 */
	public Image imposeMinimum(Image image, Image marker) throws Exception
	{
		short[][] imageData = ImageProcessor.getImageDataShort(image);
		short[][] markerData = ImageProcessor.getImageDataShort(marker);
		int width = ImageProcessor.getWidth(image);
		int height = ImageProcessor.getHeight(image);

		// The size check runs after both images are read but before any buffer is changed.
		if (width != ImageProcessor.getWidth(marker) || height != ImageProcessor.getHeight(marker))
		{
			throw new Exception("mask and marker images should have the same dimensions");
		}

		ColorModel cm = ImageProcessor.getColorModel(marker);

		short[] resultBuffer = imposeMinimumBuffer(imageData[0], markerData[0], width, height, 255, 0);			

		for (int i=0; i<markerData.length; i++)
		{
			// Component 3 keeps the marker's values, and every other component gets the clamped
			// result.
			if (i != 3) System.arraycopy(resultBuffer, 0, markerData[i], 0, resultBuffer.length);			
		}
		
		return ImageProcessor.generateImageFromShortData(ImageProcessor.isDataBytes(marker),cm,width,height,markerData);
	}

	/**
	 * Treats the arrays as a volume with one slice per image, pairing images and markers by index.
	 */
	public Image[] imposeMinimum(Image[] images, Image[] marker) throws Exception
	{
		short[][] imageData = new short[images.length][];
		short[][] markerData = new short[images.length][];
		short data[][] = null;
		int width = 0, height = 0;
		ColorModel cm = null;
		boolean dataByte = true;
		int numOfComponents = 0;

		for (int imgIndex=0;imgIndex<images.length;imgIndex++)
		{
			// Width, height, colour model and byte flag are reassigned on each pass, so the last
			// image sets them for all outputs; numOfComponents likewise comes from the last
			// marker.
			width = ImageProcessor.getWidth(images[imgIndex]);
			height = ImageProcessor.getHeight(images[imgIndex]);
			cm = ImageProcessor.getColorModel(images[imgIndex]);
			dataByte = ImageProcessor.isDataBytes(images[imgIndex]);
			data = ImageProcessor.getImageDataShort(images[imgIndex]);
			imageData[imgIndex] = data[0];

			data = ImageProcessor.getImageDataShort(marker[imgIndex]);
			markerData[imgIndex] = data[0];
			
			numOfComponents = data.length;
		}

		short[][] resultBuffer= imposeMinimumBuffer(imageData, markerData, width, height, images.length, 255, 0);			

		Image[] resultImages = new Image[images.length];
		data = new short[numOfComponents][width*height];

		for (int imgIndex=0;imgIndex<images.length;imgIndex++)
		{
			for (int i=0;i<data.length;i++)
			{
				// Component 3 is copied from the marker with the same index, and the other
				// components get that image's slice of the result.
				if (i != 3) System.arraycopy(resultBuffer[imgIndex], 0, data[i], 0, data[i].length);			
				else System.arraycopy(ImageProcessor.getImageDataShort(marker[imgIndex])[3], 0, data[i], 0, data[i].length);
			}

			resultImages[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte,cm,width,height,data);
		}

		return resultImages;
	}
}
