/*
 * Marks regional maxima of grey values. A pixel or voxel gets 1 when the connected plateau of
 * equal values it belongs to has no strictly higher neighbour, and 0 otherwise. The Image
 * overloads read component 0, pass it to a buffer method, scale the 0/1 mask to 0/255 and write it
 * back into the colour components. The array overload stacks the images as slices of one volume,
 * so the search runs in three dimensions. The stored neighbour count selects the connectivity for
 * both buffer methods.
 */
package algorithms.morph;

import app.ImageProcessor;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.util.ArrayList;

import javax.vecmath.Point3d;

public class ReginalMaximum
{
	
	/**
	 * Connectivity setting. The constructor and setter accept only 4, 6, 8 and 26.
	 */
	private int _numberOfNeighbours;
	
	public ReginalMaximum() throws Exception
	{
		this(8);
	}
	
	public ReginalMaximum(int numberOfNeighbours) throws Exception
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
	 * Only component 0 is analysed. The mask goes into every component except index 3, which keeps
	 * the values read from the image. Multiplying by 255 turns the 0/1 mask into 0 and 255.
	 */
	public Image regionalMaximum(Image image) throws Exception
	{
		short[][] imageData = ImageProcessor.getImageDataShort(image);
		int width = ImageProcessor.getWidth(image);
		int height = ImageProcessor.getHeight(image);
		ColorModel cm = ImageProcessor.getColorModel(image);
		
		short[] maximumData = regionalMaximumBuffer(imageData[0], width, height);

		int maxValue = 255;
		int numElements = width * height;
		for (int p=0;p<numElements;p++)
		{
			maximumData[p] *= maxValue;
		}

		for (int i=0;i<imageData.length;i++)
		{
			if (i != 3) System.arraycopy(maximumData, 0, imageData[i], 0, maximumData.length);
		}

		return ImageProcessor.generateImageFromShortData(ImageProcessor.isDataBytes(image), cm, width, height, imageData);
	}

	/**
	 * Each image becomes one z slice, taken from its component 0. Width, height, colour model and
	 * data type come from the last image, so every image must share its size. Component 3 of each
	 * result is copied from its own input image.
	 */
	public Image[] regionalMaximum(Image[] images) throws Exception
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

		short[][] maximumData = regionalMaximumBuffer(imageData, width, height);

		int maxValue = 255;
		int numElements = width * height;
		for (int z=0;z<images.length;z++)
		{
			for (int p=0;p<numElements;p++)
			{
				maximumData[z][p] *= maxValue;
			}
		}

		Image[] resultImages = new Image[images.length];
		data = new short[numOfComponents][width*height];

		for (int imgIndex=0;imgIndex<images.length;imgIndex++)
		{
			for (int i=0;i<data.length;i++)
			{
				if (i != 3) System.arraycopy(maximumData[imgIndex], 0, data[i], 0, data[i].length);
				else System.arraycopy(ImageProcessor.getImageDataShort(images[imgIndex])[3], 0, data[i], 0, data[i].length);
			}
		
			resultImages[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
		}

		return resultImages;
	}

	/**
	 * Returns a mask of width*height values. Every pixel starts at 1. A pixel with a strictly
	 * higher neighbour starts a breadth-first flood that clears it and every connected pixel of
	 * the same value, so a plateau survives only if none of its members touches a higher value.
	 * Example on one row {7,7,9} with 4 neighbours: pixel 0 sees only 7 and stays 1 for now, pixel
	 * 1 sees 9 and its flood clears pixels 1 and 0, and pixel 2 has no higher neighbour, giving
	 * {0,0,1}.
	 */
	public short[] regionalMaximumBuffer(short[] data, int width, int height) throws Exception
	{
		int x,y,p,ng,qX,qY;
		Point3d pp;
		int numElements = width * height;
		// These are (dx,dy) pairs: the first four are the edge neighbours and the next four are
		// the diagonals.
		int[] allNeighbours = new int[] { 0, -1, -1, 0, 1, 0, 0, 1, -1, -1, 1, -1, -1, 1, 1, 1};
		int locationEntitySize = 2;
		// A count of 26 reads as 8; any other count is the number of leading pairs used.
		int sizeLocations = locationEntitySize * (_numberOfNeighbours == 26 ? 8 : _numberOfNeighbours);
		short[] BW = new short[numElements];

		for (p=0;p<numElements;p++)
		{
			BW[p] = 1;
		}
	
		ArrayList<Point3d> queue = new ArrayList<Point3d>();
			
		for (y=0;y<height;y++)
		{
			for (x=0;x<width;x++)
			{
				if (BW[y*width + x] != 0)
				{
					boolean found = false;
					for (ng=0;ng<sizeLocations;ng+=locationEntitySize)
					{
						qX = x + allNeighbours[ng];
						qY = y + allNeighbours[ng+1];

						if (qX >= 0 && qX < width && qY >= 0 && qY < height)
						{
							if (data[qY*width+qX] > data[y*width+x])
							{
								found = true;
								break;
							}
						}
					}
					
					// With no higher neighbour the pixel keeps 1 for now, but a later flood from
					// another member of its plateau can still clear it.
					if (!found) continue;
					
					int value = data[y*width + x];
					queue.add(new Point3d(x,y,0.0));
					BW[y*width + x] = 0;
	
					// The flood only enters still-set pixels with exactly the start value, so it
					// stays inside the plateau. ArrayList remove(0) gives first-in-first-out
					// order, and Point3d holds the coordinates as doubles, which are cast back to
					// int.
					while(queue.size() > 0)
					{
						pp = queue.remove(0);
						// for each direction
						for (ng=0;ng<sizeLocations;ng+=locationEntitySize)
						{
							qX = (int) pp.x + allNeighbours[ng];
							qY = (int) pp.y + allNeighbours[ng+1];
							
							if (qX >= 0 && qX < width && qY >= 0 && qY < height)
							{
								if (BW[qY*width+qX] != 0 && data[qY*width+qX] == value)
								{
									queue.add(new Point3d(qX,qY,0.0));
									BW[qY*width + qX] = 0;
								}
							}					
						}
					}
				}
			}
		}
		
		return BW;
	}

	/**
	 * Same algorithm over a volume in which data[z] is slice z of width*height values, so
	 * neighbours can lie in adjacent slices. A count of 4 or 6 uses the six face neighbours; 8 or
	 * 26 uses all 26 triples.
	 */
	public short[][] regionalMaximumBuffer(short[][] data, int width, int height) throws Exception
	{
		int x,y,z,p,ng,qX,qY,qZ;
		Point3d pp;
		int numElements = width * height;
		// These are (dx,dy,dz) triples; the first six are the face neighbours.
		int[] allNeighbours = new int[] { 0, 0, -1, -1, 0, 0, 0, -1, 0, 0, 0, 1, 1,
				0, 0, 0, 1, 0, -1, -1, -1, 0, -1, -1, 1, -1, -1, -1, 0,
				-1, 1, 0, -1, -1, 1, -1, 0, 1, -1, 1, 1, -1, -1, -1, 0, 1,
				-1, 0, -1, -1, 1, 0, -1, 1, 1, -1, 1, -1, 0, 1, 1, 0, 1,
				-1, 1, 1, 0, 1, 1, 1, 1, 1, -1, 1, 0, 1, 1, 0 };
		int numberOfNeighbours = 6;
		if (_numberOfNeighbours == 26 || _numberOfNeighbours == 8) numberOfNeighbours = 26;
		int locationEntitySize = 3;
		int sizeLocations = locationEntitySize * numberOfNeighbours;
		int depth = data.length;
		short[][] BW = new short[depth][numElements];

		for (z=0;z<depth;z++)
		{
			for (p=0;p<numElements;p++)
			{
				BW[z][p] = 1;
			}
		}
	
		ArrayList<Point3d> queue = new ArrayList<Point3d>();
			
		for (z=0;z<depth;z++)
		{
			for (y=0;y<height;y++)
			{
				for (x=0;x<width;x++)
				{
					if (BW[z][y*width + x] != 0)
					{
						boolean found = false;
						for (ng=0;ng<sizeLocations;ng+=locationEntitySize)
						{
							qX = x + allNeighbours[ng];
							qY = y + allNeighbours[ng+1];
							qZ = z + allNeighbours[ng+2];

							if (qX >= 0 && qX < width && qY >= 0 && qY < height &&
								qZ >= 0 && qZ < depth)
							{
								if (data[qZ][qY*width+qX] > data[z][y*width+x])
								{
									found = true;
									break;
								}
							}
						}
						
						if (!found) continue;
						
						int value = data[z][y*width + x];
						queue.add(new Point3d(x,y,z));
						BW[z][y*width + x] = 0;
		
						while(queue.size() > 0)
						{
							pp = queue.remove(0);
							// for each direction
							for (ng=0;ng<sizeLocations;ng+=locationEntitySize)
							{
								qX = (int) pp.x + allNeighbours[ng];
								qY = (int) pp.y + allNeighbours[ng+1];
								qZ = (int) pp.z + allNeighbours[ng+2];

								if (qX >= 0 && qX < width && qY >= 0 && qY < height &&
									qZ >= 0 && qZ < depth)
								{
									if (BW[qZ][qY*width+qX] != 0 && data[qZ][qY*width+qX] == value)
									{
										queue.add(new Point3d(qX,qY,qZ));
										BW[qZ][qY*width + qX] = 0;
									}
								}					
							}
						}
					}
				}
			}
		}
		
		return BW;
	}
}
