package loaders;

import java.io.InputStream;

import javax.media.j3d.BranchGroup;
import javax.vecmath.Point3f;

/**
 * This interface defines the API for clients to access different data
 * streams. Data streams are sets of data encapsulated in some format.
 */

public interface DataStream3D
{
  /**
   * Returns the array of data in the stream as an array of Point3fs.
   */
  public Point3f[] getData();

  /**
   * Reads the stream into an internal format.
   */
  public void readStream(InputStream is);

  /**
   * Gets the current scene from this stream.
   */
  public BranchGroup getScene();
}
