/*
 * Finds regional minima by negating the values, running the regional maximum search with the same
 * connectivity, then negating the values back so the caller's arrays end as they started. The
 * Image overloads mirror the maximum ones: component 0 goes in, and a 0/255 mask comes out in
 * every component except index 3.
 */
package algorithms.morph;

import app.ImageProcessor;

import java.awt.Image;
import java.awt.image.ColorModel;

public class ReginalMinimum
{
	
	/**
	 * Passed unchanged to the maximum search; only 4, 6, 8 or 26 are accepted.
	 */
	private int _numberOfNeighbours;
	
	public ReginalMinimum() throws Exception
	{
		this(8);
	}
	
	public ReginalMinimum(int numberOfNeighbours) throws Exception
	{
		if (numberOfNeighbours != 8 && numberOfNeighbours != 4 && numberOfNeighbours != 26 && numberOfNeighbours != 6)
		{
			throw new Exception("Invalid number of neighbour pixels to check. Valid values are 4 and 8.");
		}
		_numberOfNeighbours = numberOfNeighbours;
	}
	
	public int getNumberOfNeighbours()
	{
		return _numberOfNeighbours;
	}
	
	public void setNumberOfNeighbours(int value) throws Exception
	{
		if (value != 8 && value != 4 && value != 26 && value != 6)
		{
			throw new Exception("Invalid number of neighbour pixels to check. Valid values are 4 and 8.");
		}
		_numberOfNeighbours = value;
	}

	/**
	 * Only component 0 is analysed. Index 3 keeps its read values, and the other components
	 * receive the 0/255 mask.
	 */
	public Image reginalMinimum(Image image) throws Exception
	{
		short[][] imageData = ImageProcessor.getImageDataShort(image);
		int width = ImageProcessor.getWidth(image);
		int height = ImageProcessor.getHeight(image);
		ColorModel cm = ImageProcessor.getColorModel(image);
		
		int minValue = 0;
		int maxValue = 255;
		
		short[] minimumData = reginalMinimumBuffer(imageData[0], width, height);

		int numElements = width * height;
		for (int p=0;p<numElements;p++)
		{
			minimumData[p] *= maxValue;
		}

		for (int i=0;i<imageData.length;i++)
		{
			if (i != 3) System.arraycopy(minimumData, 0, imageData[i], 0, minimumData.length);
		}

		return ImageProcessor.generateImageFromShortData(ImageProcessor.isDataBytes(image), cm, width, height, imageData);
	}

	/**
	 * The images become z slices of one volume, taken from their component 0. Size, colour model
	 * and data type come from the last image, so all images must match it.
	 */
	public Image[] reginalMinimum(Image[] images) throws Exception
	{
		short[][] imageData = new short[images.length][];
		short data[][] = null;
		int width = 0, height = 0;
		ColorModel cm = null;
		boolean dataByte = true;
		int numOfComponents = 0;

		for (int imgIndex=0;imgIndex<images.length;imgIndex++)
		{
			width = ImageProcessor.getWidth(images[imgIndex]);
			height = ImageProcessor.getHeight(images[imgIndex]);
			cm = ImageProcessor.getColorModel(images[imgIndex]);
			dataByte = ImageProcessor.isDataBytes(images[imgIndex]);
			data = ImageProcessor.getImageDataShort(images[imgIndex]);
			imageData[imgIndex] = data[0];
			numOfComponents = data.length;
		}

		int minValue = 0;
		int maxValue = 255;
		
		short[][] minimumData = reginalMinimumBuffer(imageData, width, height);

		int numElements = width * height;
		for (int z=0;z<images.length;z++)
		{
			for (int p=0;p<numElements;p++)
			{
				minimumData[z][p] *= maxValue;
			}
		}

		Image[] resultImages = new Image[images.length];
		data = new short[numOfComponents][width*height];

		for (int imgIndex=0;imgIndex<images.length;imgIndex++)
		{
			// Each result starts from a fresh read of its own image, so component 3 keeps that
			// image's values while the others are overwritten.
			data = ImageProcessor.getImageDataShort(images[imgIndex]);
			for (int i=0;i<data.length;i++)
			{
				if (i != 3) System.arraycopy(minimumData[imgIndex], 0, data[i], 0, data[i].length);
			}
		
			resultImages[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
		}

		return resultImages;
	}

	/**
	 * Negation turns minima into maxima. For example, the row {5,7,7} becomes {-5,-7,-7}, whose
	 * maximum mask {1,0,0} marks the single minimum at 5. data is changed in place during the
	 * call.
	 */
	public short[] reginalMinimumBuffer(short[] data, int width, int height) throws Exception
	{
		int p;
		int numElements = width * height;
	
		for (p=0;p<numElements;p++)
		{
			data[p] = (short) -data[p];
		}
		
		// A new instance on each call picks up the neighbour count current at that moment.
		ReginalMaximum regionalmaximum = new ReginalMaximum(_numberOfNeighbours);
		short[] minimumData = regionalmaximum.regionalMaximumBuffer(data, width, height);
		
		// The second negation restores the caller's array.
		for (p=0;p<numElements;p++)
		{
			data[p] = (short) -data[p];
		}
		
		return minimumData;
	}

	/**
	 * Volume form: every slice data[z] is negated before the three-dimensional maximum search and
	 * restored after it. The search uses 6-connectivity for a count of 4 or 6 and 26-connectivity
	 * for 8 or 26.
	 */
	public short[][] reginalMinimumBuffer(short[][] data, int width, int height) throws Exception
	{
		int z, p;
		int numElements = width * height;
	
		for (z=0;z<data.length;z++)
		{
			for (p=0;p<numElements;p++)
			{
				data[z][p] = (short) -data[z][p];
			}
		}
		
		ReginalMaximum regionalmaximum = new ReginalMaximum(_numberOfNeighbours);
		short[][] minimumData = regionalmaximum.regionalMaximumBuffer(data, width, height);
		
		for (z=0;z<data.length;z++)
		{
			for (p=0;p<numElements;p++)
			{
				data[z][p] = (short) -data[z][p];
			}
		}
		
		return minimumData;
	}
}
