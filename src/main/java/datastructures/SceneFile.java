package datastructures;

import javax.vecmath.Point3d;

/**
 * Tags the root of a dataset in the 3-D scene graph (as its user data):
 * the dataset number and the directory and file it was read from, and the
 * centre of the dataset once the view has been fitted to it.
 */
public class SceneFile {

	int fileNum;
	String dir = null;
	String file = null;
	Point3d center = new Point3d();

	public SceneFile(int fileNum, String dir, String file)
	{
		this(fileNum);
		this.dir = dir;
		this.file = file;
	}

	public SceneFile(int fileNum)
	{
		this.fileNum = fileNum;
	}

	public int getFileNum()
	{
		return fileNum;
	}

	/**
	 * Returns the centre of the dataset in virtual world coordinates.
	 */
	public Point3d getCenter()
	{
		return center;
	}

	public void setCenter(Point3d center)
	{
		this.center.set(center);
	}

	public String toString()
	{
		if (file == null)
			return "dataset " + fileNum;
		return "dataset " + fileNum + ": " + file;
	}
}
