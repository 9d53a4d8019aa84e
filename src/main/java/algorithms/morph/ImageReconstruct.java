package algorithms.morph;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.util.ArrayList;

import javax.vecmath.Point3d;

/**
 * this class does Image reconstruction.
 * It based on geodisc reconstruction which takes two images a mask and a marker.
 * the two images should be 1 channel gray scale and have the same dimensions.
 * The marker pixels should never exceed the corresponding mask pixel
 */
public class ImageReconstruct
{
    /**
     * Accepts 4, 8, 6 or 26. The 2D buffer method maps 8 and 26 to 8-connectivity and anything
     * else to 4. The slice method maps 8 and 26 to 26 and anything else to 6, so one value serves
     * both.
     */
    private int _numberOfNeighbours;            // the number of neighbours to check
    
    /**
     * Creates a new instance of ImageReconstruct
     * @throws java.lang.Exception If the number of neighbours is not 4, 8, 6 nor 26
     */
    public ImageReconstruct() throws Exception
    {
        // Defaults to 8, which the slice method treats as 26.
        this(8);
    }
    
        
    /**
     * Creates a new instance of ImageReconstruct
     * @param numberOfNeighbours The nuber of neighbours used while reconstructing
     * @throws java.lang.Exception If the number of neighbours is not 4, 8, 6 nor 26
     */
    public ImageReconstruct(int numberOfNeighbours) throws Exception
    {
        // check if a wrong number of neighbours is entered
        if (numberOfNeighbours != 8 && numberOfNeighbours != 4 && numberOfNeighbours != 6 && numberOfNeighbours != 26)
            // cannot continue
            throw new Exception("Invalid number of neighbour pixels to check. Valid values are 4 and 8.");

        // update the number of neighbours to be used
        _numberOfNeighbours = numberOfNeighbours;
    }
        
    /**
     * Gets the number of neighbours to check
     * @return The nuber of neighbours to be considered
     */
    public int getNumberOfNeighbours()
    {
        // return the number of neighbours
        return _numberOfNeighbours;
    }

    /**
     * Sets the number of neighbours to be considered
     * @param value The new number of neighbours
     * @throws java.lang.Exception If the entered number of neighbours is different than 4, 8, 6 or 26
     */
    public void setNumberOfNeighbours(int value)  throws Exception
    {
        // check if a wrong value is entered
        if (value != 8 && value != 4  && value != 6 && value != 26)
            // cannot continue
            throw new Exception("Invalid number of neighbour pixels to check. Valid values are 4, 8, 6, or 26.");
        
        // update the number of neighbours to be considered
        _numberOfNeighbours = value;
    }    
    
    /**
     * Reconstruct mask to it's origianl shape from marker image
     * @param mask The mask image
     * @param marker The marker image
     * @return The image after applying image reconstruction on the mask image with the guidance of the marker image
     * @throws java.lang.Exception If mask and marker images have different dimensions, if any pixel in the marker image is greater than it's corresponding in the mask image
     */
    public Image reconstruct(Image mask, Image marker) throws Exception
    {
        // get the image Data type
        short[][] maskData = app.ImageProcessor.getImageDataShort(mask);
        // Only channel 0 of the mask and the marker is used. The result overwrites every marker
        // channel except index 3, so the output keeps the marker's alpha and colour model.
        short[][] markerData = app.ImageProcessor.getImageDataShort(marker);
        
        // grap the width and height of the passed images
        int width = app.ImageProcessor.getWidth(mask), height = app.ImageProcessor.getHeight(mask);
        
        // check if the dimensions of mask and marker are equal
        if (width != app.ImageProcessor.getWidth(marker) || height != app.ImageProcessor.getHeight(marker))
            throw new Exception("mask and marker images should have the same dimensions");
        
        // get the color model of the marker image
        ColorModel cm = app.ImageProcessor.getColorModel(marker);
        
        // return the reconstruction form of the marker image
        short[] reconstructedData = reconstructBuffer(maskData[0], markerData[0], width, height);
        
        // copy the data to all channels
        for(int i = 0; i < markerData.length; ++i)
            // skip the alpha channel
            if (i != 3)
                // copy the data
                System.arraycopy(reconstructedData, 0, markerData[i], 0, reconstructedData.length);
        
        // return the reconstructed image
        return app.ImageProcessor.generateImageFromShortData(app.ImageProcessor.isDataBytes(marker), cm, width, height, markerData);
    }

    
    
    /**
     * Reconstruct mask to it's origianl shape from marker image
     * @param mask The mask image
     * @param marker The marker image
     * @return The image after applying image reconstruction on the mask image with the guidance of the marker image
     * @throws java.lang.Exception If any pixel in the marker image is greater than it's corresponding in the mask image
     */
    public Image[] reconstruct(Image[] mask, Image[] marker) throws Exception
    {
        // get the image Data type
        short[][] maskData = new short[mask.length][];
        short[][] markerData = new short[mask.length][];
        
        short[][] data = null;
        // grap the width and height of the passed images
        int width = 0;
        int height = 0;
        
        // get the color model of the mask image
        ColorModel cm = null;
        boolean dataByte = true;
        int numOfComponents = 0;
        // Each pass overwrites width, height, colour model and data type from that mask slice, and
        // the channel count from the marker slice, so the last slice's values apply to every
        // result. Slices must share size and format, and marker must hold at least mask.length
        // images.
        for(int imgIndex = 0; imgIndex < mask.length; ++imgIndex)
        {
            // grap the width and height of the passed images
            width = app.ImageProcessor.getWidth(mask[imgIndex]);
            height = app.ImageProcessor.getHeight(mask[imgIndex]);
        
            // take the color model of the mask image
            cm = app.ImageProcessor.getColorModel(mask[imgIndex]);
            dataByte =  app.ImageProcessor.isDataBytes(mask[imgIndex]);
            
            // select one component from the mask image data (all data are supposed to the same)
            data = app.ImageProcessor.getImageDataShort(mask[imgIndex]);
            // store the first component
            maskData[imgIndex] = data[0];
            
            // select one component from the marker image data (all data are supposed to the same)
            data = app.ImageProcessor.getImageDataShort(marker[imgIndex]);
            // store the first component
            markerData[imgIndex] = data[0];
            
            numOfComponents = data.length;
        }
        
        // return the reconstruction form of the marker image
        short[][] reconstructedData = reconstructBuffer(maskData, markerData, width, height, mask.length);
        
        // reconstructed images
        Image[] reconstructedImages = new Image[mask.length];

        // copy the data to all channels
        data = new short[numOfComponents][width * height];
        for(int imgIndex = 0; imgIndex < reconstructedImages.length; ++imgIndex)
        {
            // The same data arrays are refilled for each slice. Channel 3, when present, is
            // reloaded from the matching marker slice so its alpha is kept.
            for(int i = 0; i < data.length; ++i)
                // the alpha channel is taken from the marker image
                if (i != 3)
                    // copy the data
                    System.arraycopy(reconstructedData[imgIndex], 0, data[i], 0, data[i].length);
                else
                    // copy the alpha channel of the marker image
                    System.arraycopy(app.ImageProcessor.getImageDataShort(marker[imgIndex])[3], 0, data[i], 0, data[i].length);
         
            // get the reconstructed image
            reconstructedImages[imgIndex] = app.ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
        }
        
        
        // return the reconstructed image
        return reconstructedImages;
    }
    
    /**
     * Apply image reconstruction on the mask image with the guidance of the marker image
     * @param maskData The mask image data block
     * @param markerData The marker image data block
     * @param width The width of the images in pixels
     * @param height The height of the images in pixels
     * @return The image after applying image reconstruction on the mask image with the guidance of the marker image
     * @throws java.lang.Exception If any pixel in the marker image is greater than it's corresponding in the mask image
     */
    public short[] reconstructBuffer(short[] maskData, short[] markerData, int width, int height) throws Exception
    {
        // the number of elements in the images
        int numElements = width * height;

        // the following arrays are used to grap 3x3 pixeles block locaitons
        int[] plusNeighbours =  {0,-1, -1,0, -1,-1, 1,-1};
        // Offsets are (dx, dy) pairs. plusNeighbours lists the neighbours already visited in the
        // top-to-bottom, left-to-right scan, and negativeNeighbours lists those visited first in
        // the reverse scan. In these two tables and in allNeighbours the edge neighbours come
        // before the diagonals. This order matters because 4-connectivity reads only the leading 4
        // values of a half table and 8 of the full one, for example up and left in the forward
        // pass. Reordering the entries would break 4-connectivity.
        int[] negativeNeighbours = {1,0, 0,1, -1,1, 1,1};
        int[] allNeighbours = {0,-1, -1,0, 1,0, 0,1, -1,-1, 1,-1, -1,1, 1,1};

        
        // test if marker is greater than mask in any pixel:
        for(int k = 0; k < numElements; ++k)
            if (markerData[k] > maskData[k])
                // cannot continue
                throw new Exception("marker is greater than Mask; MARKER pixels must be <= MASK pixels.");

        // the number of neighbours used in calculations
        int numberOfNeighbours;

        // according to the number of neighbours choose the values that will be calculated 
        if (_numberOfNeighbours == 8 ||  _numberOfNeighbours == 26)
            // use 8 connectivity neighbours
            numberOfNeighbours = 8;
        else
            // use 4 connectivity neighbours
            numberOfNeighbours = 4;


        // for the follwoing neighbours buffers (plusNeighbours and negativeNeighbours), each 2 value represent X and Y, so the numBer of values is equivelant to 2 times number of neighbours
        // each pixel requires 2 values for it neighbour location
        int locationEntitySize = 2;
        // the number of values for half the number of neighbours
        int sizeHalfLocations = locationEntitySize * numberOfNeighbours / 2;
        // the number of values for the neighbours
        int sizeAllLocations = locationEntitySize * numberOfNeighbours;

        // The precondition check above runs before any write, so markerData is untouched when it
        // throws. From here on markerData is raised in place and also returned, so the caller's
        // marker array ends up holding the result. Both arrays need at least width * height
        // entries. In this forward pass each pixel becomes the maximum of itself and its
        // already-scanned neighbours, capped by the mask. Every value therefore stays between the
        // original marker and the mask.
        for(int y = 0; y < height; ++y)
            for(int x = 0; x < width; ++x)
            {    
                // the maxPixel in the neighbourhood
                int maxPixel = markerData[y * width + x];

                // check all negative neighbours (left, top, topLeft, topRight)
                for(int ng = 0; ng < sizeHalfLocations; ng += locationEntitySize)
                {
                    // check if the neighbour is in the image borders
                    int ngX = x + plusNeighbours[ng];
                    // Neighbours outside the image are skipped, so border pixels compare only with
                    // the neighbours that exist.
                    int ngY = y + plusNeighbours[ng + 1];
                    // check if the neighbour pixels lie within the image boundry
                    if (ngX >= 0 && ngX < width && ngY >= 0 && ngY < height)
                        // check if neighbour pixel is greater than marker pixel
                        if (markerData[ngY * width + ngX] > maxPixel)
                            // store new maximum
                            maxPixel = markerData[ngY * width + ngX];
                }


                // update maximum for current pixel
                markerData[y * width + x] = (maxPixel < maskData[y * width + x]) ? (short)maxPixel : maskData[y * width + x];            
            }

        // queue to hold all the cadidate reconstruction pixels
        ArrayList <Point3d> queue = new ArrayList<Point3d>();

        // from bottom right to top left
        for(int y = height - 1; y >= 0; --y)
            for(int x = width - 1; x >= 0; --x)
            {    
                // the maxPixel in the neighbourhood
                int maxPixel = markerData[y * width + x];
                
                // check all positive neighbours (right, bottom, bottomRight, bottomLeft)
                for(int ng = 0; ng < sizeHalfLocations; ng += locationEntitySize)
                {
                    // check if the neighbour is in the image borders                
                    int ngX = x + negativeNeighbours[ng];
                    // The reverse pass uses the same rule, applied to the neighbours below and to
                    // the right, which this scan has already updated.
                    int ngY = y + negativeNeighbours[ng + 1];

                    // check if the neighbour pixels lie within the image boundry
                    if (ngX >= 0 && ngX < width && ngY >= 0 && ngY < height)
                        // check if neighbour pixel is greater than marker pixel
                        if (markerData[ngY * width + ngX] > maxPixel)
                            // store new maximum
                            maxPixel = markerData[ngY * width + ngX];
                }


                // update maximum for current pixel
                markerData[y * width + x] = (maxPixel < maskData[y * width + x]) ?  (short)maxPixel : maskData[y * width + x];

                // check for neighbours that has values less than current and different than the max in the neighbourhood
                // which means this neighbour can not be reconstructed
                for(int ng = 0; ng < sizeHalfLocations; ng += locationEntitySize)
                {
                    // check if the neighbour is in the image borders                
                    int ngX = x + negativeNeighbours[ng];
                    // A pixel is queued when a later-scanned neighbour q is still below it and
                    // below its own mask value, so q can still be raised from this pixel. The
                    // break means each pixel enters the queue at most once during this pass.
                    int ngY = y + negativeNeighbours[ng + 1];

                    // for all neighbourhood pixels
                    if (ngX >= 0 && ngX < width && ngY >= 0 && ngY < height)
                        // check if neighbour pixel is less than marker pixel and is less than mask pixel
                        if (markerData[ngY * width + ngX] < markerData[y * width + x] && markerData[ngY * width + ngX] < maskData[ngY * width + ngX])
                        {
                            // add the pixel to the queue
                            queue.add(new Point3d(x, y, 0));
                            // exit because the current pixel is added to the queue
                            break;
                        }
                }
            }    

        // loop through the queue until it is empty
        while (!queue.isEmpty())
        {
            // take the first element in the queue
            Point3d p = queue.remove(0);

            // extract the pixel value from the marker image
            int Jp = markerData[(int)(p.y * width + p.x)];

            // check all neighbours
            for(int ng = 0; ng < sizeAllLocations; ng += locationEntitySize)
            {
                // check if the neighbour is in the image borders                                
                int ngX = (int)p.x + allNeighbours[ng];
                // A neighbour below Jp that has not reached its mask is raised to min(Jp, Iq) and
                // queued. Iq != Jq means Jq < Iq, since the marker never exceeds the mask. For
                // example, Jp 120, Jq 80 and Iq 100 give 100. A pixel may be queued again later,
                // but the loop ends because values only rise and are capped by the mask. Point3d
                // stores whole-number coordinates as doubles, so the casts back to int are exact.
                int ngY = (int)p.y + allNeighbours[ng + 1];

                // check if the neighbour pixels lie within the image boundry
                if (ngX >= 0 && ngX < width && ngY >= 0 && ngY < height)
                {                
                    // q = neighbour pixel in marker image
                    int Jq = markerData[ngY * width + ngX];

                    // q = neighbour pixel in mask image
                    int Iq = maskData[ngY * width + ngX];

                    // if the pixel in the marker image less than that in the mask image and different than it (not reconstructed yet)
                    if (Jq < Jp && Iq != Jq)
                    {                        
                        // update the marker image with the lowest of Jp and Iq
                        markerData[ngY * width + ngX] = (short) (Jp < Iq ? Jp : Iq);
                        // the pixel itself is a cadidate for reconstruction, so it should be added to the queue to check it for reconstruction
                        queue.add(new Point3d(ngX, ngY, 0));
                    }
                }
            }            
        }

        // return the reconstructed marker image
        return markerData;
    }
    
    
    /**
     * Apply image reconstruction on the mask image with the guidance of the marker image
     * @param maskData The mask image data block
     * @param markerData The marker image data block
     * @param width The width of the images in pixels
     * @param height The height of the images in pixels
     * @param depth The image depth (number of slices)
     * @return The image after applying image reconstruction on the mask image with the guidance of the marker image
     * @throws java.lang.Exception If any pixel in the marker image is greater than it's corresponding in the mask image
     */
    public short[][] reconstructBuffer(short[][] maskData, short[][] markerData, int width, int height, int depth) throws Exception
    {
        // the number of elements in the image
        int numSliceElements = width * height;

        // the following arrays are used to grap 3x3x3 pixeles block locaitons
        int[] plusNeighbours =  {   0,0,-1,
                                    -1,0,0,
                                    0,-1,0,
                                    -1,-1,-1,
                                    0,-1,-1,
                                    1,-1,-1,
                                    -1,0,-1,
                                    1,0,-1,
                                    -1,1,-1,
                                    0,1,-1,
                                    1,1,-1,
                                    -1,-1,0,
                                    1,-1,0
                                    };
        // Offsets are (dx, dy, dz) triples for a scan with z outermost, then y, then x.
        // plusNeighbours holds the 13 voxels visited before the current one: all nine of slice z-1
        // plus four earlier ones in slice z. negativeNeighbours holds their mirror images. The
        // three face neighbours come first in each half table, and the six face neighbours lead
        // allNeighbours. This matters because 6-connectivity reads only 9 values of a half table
        // and 18 of the full one, while 26-connectivity reads 39 and 78.
        int[] negativeNeighbours = 
                                    { 0,0,1,
                                    1,0,0,
                                    0,1,0,
                                    -1,-1,1,
                                    0,-1,1,
                                    1,-1,1,
                                    -1,0,1,
                                    1,0,1,
                                    -1,1,1,
                                    0,1,1,
                                    1,1,1,
                                    -1,1,0,
                                    1,1,0
                                    };
        // 26
        int[] allNeighbours = {
                                    0,0,-1,
                                    -1,0,0,
                                    0,-1,0,
                                    0,0,1,
                                    1,0,0,
                                    0,1,0,
                                    -1,-1,-1,
                                    0,-1,-1,
                                    1,-1,-1,
                                    -1,0,-1,
                                    1,0,-1,
                                    -1,1,-1,
                                    0,1,-1,
                                    1,1,-1,
                                    -1,-1,0,
                                    1,-1,0,
                                    -1,-1,1,
                                    0,-1,1,
                                    1,-1,1,
                                    -1,0,1,
                                    1,0,1,
                                    -1,1,1,
                                    0,1,1,
                                    1,1,1,
                                    -1,1,0,
                                    1,1,0
                                    };
        
        // test if marker is greater than mask in any pixel for all slices
        for(int sliceIndex = 0; sliceIndex < depth; ++sliceIndex)
            for(int k = 0; k < numSliceElements; ++k)
                if (markerData[sliceIndex][k] > maskData[sliceIndex][k])
                    // cannot continue
                    throw new Exception("marker is greater than Mask; MARKER pixels must be <= MASK pixels.");

        
        // the number of neighbours used in calculations
        int numberOfNeighbours;

        // according to the number of neighbours choose the values that will be calculated 
        if (_numberOfNeighbours == 8 || _numberOfNeighbours == 26)
            // use 26 connectivity neighbours
            numberOfNeighbours = 26;
        else
            // use 6 connectivity neighbours
            numberOfNeighbours = 6;


        // for the follwoing neighbours buffers (plusNeighbours and negativeNeighbours), each 3 value represent X, Y and Z, so the numBer of values is equivelant to 3 times number of neighbours
        // each voxel requires 3 values for it neighbour location
        int locationEntitySize = 3;
        // the number of values for half the number of neighbours
        int sizeHalfLocations = locationEntitySize * numberOfNeighbours / 2;
        // the number of values for the neighbours
        int sizeAllLocations = locationEntitySize * numberOfNeighbours;

        
        // This uses the same two-pass scheme as the 2D version, with z outermost. The check over
        // all slices runs before any slice of markerData is raised in place and returned. depth
        // must not exceed the length of either array, and each slice needs width * height entries.
        // With depth 1 the 26 and 6 tables reduce to 8- and 4-connectivity within the slice.
        for(int z = 0; z < depth; ++z)
            for(int y = 0; y < height; ++y)
                for(int x = 0; x < width; ++x)
                {    
                    // the maxPixel in the neighbourhood
                    int maxPixel = markerData[z][y * width + x];

                    // check all negative neighbours (left, top, topLeft, topRight)
                    for(int ng = 0; ng < sizeHalfLocations; ng += locationEntitySize)
                    {
                        // check if the neighbour is in the image borders                                    
                        int ngX = x + plusNeighbours[ng];
                        int ngY = y + plusNeighbours[ng + 1];
                        int ngZ = z + plusNeighbours[ng + 2];

                        // check if the neighbour pixels lie within the image boundry
                        if (ngX >= 0 && ngX < width && ngY >= 0 && ngY < height && ngZ >= 0 && ngZ < depth)
                            // check if neighbour pixel is greater than marker pixel
                            if (markerData[ngZ][ngY * width + ngX] > maxPixel)
                                // store new maximum
                                maxPixel = markerData[ngZ][ngY * width + ngX];
                    }


                    // update maximum for current pixel
                    markerData[z][y * width + x] = (maxPixel < maskData[z][y * width + x]) ? (short)maxPixel : maskData[z][y * width + x];            
                }
        
        // queue to hold all the cadidate reconstruction pixels
        ArrayList <Point3d> queue = new ArrayList<Point3d>();

        // from bottom depp right to top deep left
        for(int z = depth - 1; z >= 0; --z)
            for(int y = height - 1; y >= 0; --y)
                for(int x = width - 1; x >= 0; --x)
                {    
                    // the maxPixel in the neighbourhood
                    int maxPixel = markerData[z][y * width + x];

                    // check all positive neighbours (right, bottom, bottomRight, bottomLeft)
                    for(int ng = 0; ng < sizeHalfLocations; ng += locationEntitySize)
                    {
                        // check if the neighbour is in the image borders                                    
                        int ngX = x + negativeNeighbours[ng];
                        int ngY = y + negativeNeighbours[ng + 1];
                        // The reverse pass reads the neighbours in the following slice and below
                        // and to the right, which this scan has already updated.
                        int ngZ = z + negativeNeighbours[ng + 2];

                        // check if the neighbour pixels lie within the image boundry
                        if (ngX >= 0 && ngX < width && ngY >= 0 && ngY < height && ngZ >= 0 && ngZ < depth)
                            // check if neighbour pixel is greater than marker pixel
                            if (markerData[ngZ][ngY * width + ngX] > maxPixel)
                                // store new maximum
                                maxPixel = markerData[ngZ][ngY * width + ngX];
                    }


                    // update maximum for current pixel
                    markerData[z][y * width + x] = (maxPixel < maskData[z][y * width + x]) ? (short)maxPixel : maskData[z][y * width + x];            

                    // check for neighbours that has values less than current and different than the max in the neighbourhood
                    // which means this neighbour can not be reconstructed
                    for(int ng = 0; ng < sizeHalfLocations; ng += locationEntitySize)
                    {
                        // check if the neighbour is in the image borders                                    
                        int ngX = x + negativeNeighbours[ng];
                        int ngY = y + negativeNeighbours[ng + 1];
                        // A voxel is queued when a later-scanned neighbour, which may lie in the
                        // next slice, can still be raised from it. The break keeps each voxel to
                        // one entry during this pass.
                        int ngZ = z + negativeNeighbours[ng + 2];

                        // for all neighbourhood pixels
                        if (ngX >= 0 && ngX < width && ngY >= 0 && ngY < height && ngZ >= 0 && ngZ < depth)
                            // check if neighbour pixel is less than marker pixel and is less than mask pixel
                            if (markerData[ngZ][ngY * width + ngX] < markerData[z][y * width + x] && markerData[ngZ][ngY * width + ngX] < maskData[ngZ][ngY * width + ngX])
                            {
                                // add the pixel to the queue
                                queue.add(new Point3d(x, y, z));
                                // exit because the current pixel is added to the queue
                                break;
                            }
                    }
                }        
        
        // loop through the queue until it is empty
        while (!queue.isEmpty())
        {
            // take the first element in the queue
            Point3d p = queue.remove(0);

            // extract the pixel value from the marker image
            int Jp = markerData[(int)p.z][(int)(p.y * width + p.x)];

            // check all neighbours
            for(int ng = 0; ng < sizeAllLocations; ng += locationEntitySize)
            {
                // check if the neighbour is in the image borders                                    
                int ngX = (int)p.x + allNeighbours[ng];
                int ngY = (int)p.y + allNeighbours[ng + 1];
                // This is the same propagation rule as in 2D, but raised values spread across
                // slices as well as within them. It terminates because values only rise and never
                // pass the mask.
                int ngZ = (int)p.z + allNeighbours[ng + 2];

                // check if the neighbour pixels lie within the image boundry
                if (ngX >= 0 && ngX < width && ngY >= 0 && ngY < height && ngZ >= 0 && ngZ < depth)
                {                
                    // q = neighbour pixel in marker image
                    int Jq = markerData[ngZ][ngY * width + ngX];

                    // q = neighbour pixel in mask image
                    int Iq = maskData[ngZ][ngY * width + ngX];

                    // if the pixel in the marker image less than that in the mask image and different than it (not reconstructed yet)
                    if (Jq < Jp && Iq != Jq)
                    {                        
                        // update the marker image with the lowest of Jp and Iq
                        markerData[ngZ][ngY * width + ngX] = (short) (Jp < Iq ? Jp : Iq);
                        // the pixel itself is a cadidate for reconstruction, so it should be added to the queue to check it for reconstruction
                        queue.add(new Point3d(ngX, ngY, ngZ));
                    }
                }
            }            
        }
        
        // return the reconstructed marker image
        return markerData;
    }
    
}
