package algorithms.morph;

import java.awt.Image;
import java.awt.image.ColorModel;

/**
 * this class Finds the extended reginal maxima in an image.
 * It depends on the connectivity number of neighbours, this number either 4 or 8.
 * 
 *@see ReginalMaximum
 */
public class ExtendedReginalMaximum
{
    /**
     * Only 4 or 8 are accepted here. The same value is handed to both ImageReconstruct and
     * ReginalMaximum on every call.
     */
    private int _numberOfNeighbours;            // the number of neighbours to check
    
    /**
     * Creates a new instance of ExtendedReginalMaximum
     * @throws java.lang.Exception If the number of neighbours is not 4 nor 8
     */
    public ExtendedReginalMaximum() throws Exception
    {
        // Defaults to 8-connectivity.
        this(8);
    }
    
    /**
     * Creates a new instance of ExtendedReginalMaximum
     * @param numberOfNeighbours The nuber of neighbours used while checking for the reginal maxima
     * @throws java.lang.Exception If the number of neighbours is not 4 nor 8
     */
    public ExtendedReginalMaximum(int numberOfNeighbours) throws Exception
    {
        // check if a wrong number of neighbours is entered
        if (numberOfNeighbours != 8 && numberOfNeighbours != 4)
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
     * @param value The Number of neighbours [4, 8]
     * @throws java.lang.Exception If the entered number of neighbours is different than 4 or 8
     */
    public void setNumberOfNeighbours(int value) throws Exception
    {
        // check if a wrong value is entered
        if (value != 8 && value != 4)
            // cannot continue
            throw new Exception("Invalid number of neighbour pixels to check. Valid values are 4 and 8.");
        
        // update the number of neighbours to be considered
        _numberOfNeighbours = value;
    }
    
    /**
     * Apply the Extended Reginal Maximum filter on the specified Image
     * @param image The image to be filtered
     * @param h The distance between the maxima
     * 
     * @return The image after applying the reginal maximum filter which retains regional maxima and discards the rest of the image.
     * @throws Exception
     * 	If mask and marker images have different dimensions.
     * 	If marker image has a value that is greater than the corresponding value in the mask image.
     */
    public Image extendedRegionalMaximum(Image image, int h) throws Exception
    {
        // get the image Data type
        short[][] imageData = app.ImageProcessor.getImageDataShort(image);
        
        // get the width, height of the image
        int width = app.ImageProcessor.getWidth(image);
        int height = app.ImageProcessor.getHeight(image);
        
        // get the color model of the image
        ColorModel cm = app.ImageProcessor.getColorModel(image);

        // generate the extended regional Maximum data from the first channel
        
        int minValue = 0;
        int maxValue = 255;
        
        // Only the first channel is filtered. Its result then overwrites every other channel
        // except index 3, which is treated as alpha and keeps the input values.
        short [] maximumData = extendedRegionalMaximumBuffer(imageData[0], h, width, height, minValue);
        // The scaling loop touches width * height entries, so the returned buffer must hold at
        // least that many.
        int numElements = width * height;
        // multiply the value by max value because this method is used to threshold the image
        for(int p = 0; p < numElements; ++p)
            maximumData[p] *= maxValue;
        
        // copy the data to all channels
        for(int i = 0; i < imageData.length; ++i)
            // skip the alpha channel
            if (i != 3)
                // copy the data
                System.arraycopy(maximumData, 0, imageData[i], 0, maximumData.length);
        
        // return the generated extended regional maximum image
        return app.ImageProcessor.generateImageFromShortData(app.ImageProcessor.isDataBytes(image), cm, width, height, imageData);
    }
    
    
    /**
     * Apply the Extended Reginal Maximum filter on the specified Image slices
     * @param images The image slices to be filtered
     * @param h The distance between the maxima
     * 
     * @return The images after applying the reginal maximum filter which retains regional maxima and discards the rest of the image.
     * @throws Exception
     * 	If mask and marker images have different dimensions.
     * 	If marker image has a value that is greater than the corresponding value in the mask image.
     */
    public Image[] extendedRegionalMaximum(Image[] images, int h) throws Exception
    {
        // get the image Data type
        short[][] imageData = new short[images.length][];
        
        short[][] data = null;
        // get the width, height of the image
        int width = 0;
        int height = 0;
        
        // get the color model of the image
        ColorModel cm = null;
        boolean dataByte = true;
        int numOfComponents = 0;
        // Each pass overwrites width, height, colour model, data type and channel count, so the
        // last slice's values are used for every result. All slices must share the same size and
        // format. Only channel 0 of each slice enters the volume.
        for(int imgIndex = 0; imgIndex <  images.length; ++imgIndex)
        {
            // get the width, height of the image
            width = app.ImageProcessor.getWidth(images[imgIndex]);
            height = app.ImageProcessor.getHeight(images[imgIndex]);

            // get the color model of the image
            cm = app.ImageProcessor.getColorModel(images[imgIndex]);
            dataByte = app.ImageProcessor.isDataBytes(images[imgIndex]);
            data = app.ImageProcessor.getImageDataShort(images[imgIndex]);            
            imageData[imgIndex] = data[0];
            
            // remember the number of channels of the image
            numOfComponents = data.length;
        }
        
        // generate the extended regional Maximum data from the first channel
        
        int minValue = 0;
        int maxValue = 255;
        
        // The images.length slices form the depth of a single volume, so maxima can extend across
        // neighbouring slices.
        short [][] maximumData = extendedRegionalMaximumBuffer(imageData, h, width, height, minValue);

        int numElements = width * height;
        // multiply the value by max value because this method is used to threshold the image
        for(int z = 0; z < images.length; ++z)
            for(int p = 0; p < numElements; ++p)
                maximumData[z][p] *= maxValue;
        
        // regulated slices
        Image[] resultImages = new Image[images.length]; 
        
        // copy the data to all channels
        data = new short[numOfComponents][width * height];
        for(int imgIndex = 0; imgIndex < resultImages.length; ++imgIndex)
        {
            // The same data arrays are refilled for every slice. Channel 3, when present, is
            // reloaded from the original slice so its alpha is kept. With three or fewer channels
            // no alpha is copied.
            for(int i = 0; i < data.length; ++i)
                // skip the alpha channel
                if (i != 3)
                    // copy the data
                    System.arraycopy(maximumData[imgIndex], 0, data[i], 0, data[i].length);
                else
                    // keep the alpha channel of the slice
                    System.arraycopy(app.ImageProcessor.getImageDataShort(images[imgIndex])[3], 0, data[i], 0, data[i].length);

            // return the generated extended regional maximum image
            resultImages[imgIndex] = app.ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
        }
        
        return resultImages;
    }
    
    
    /**
     * Apply the Extended Reginal Maximum filter on the specified buffer
     * @param data The image buffer (1 channel grey image)
     * @param h The distance between the maxima
     * @param width The width of the buffer
     * @param height The height of the buffer
     * @param minValue The minimum value
     * @return The regional maximum after applying the reginal maximum filter which retains regional maxima and discards the rest of the image.
     * @throws Exception
     * 	If mask and marker images have different dimensions.
     * 	If marker image has a value that is greater than the corresponding value in the mask image.
     */
    public short[] extendedRegionalMaximumBuffer(short[] data, int h, int width, int height, int minValue) throws Exception
    {
        // marker image is made by subtracting h from mask image
        
        // create the marker image data
        int numElements = width * height;
        // The marker is a fresh array because reconstructBuffer raises the marker in place and
        // returns it, while the mask (the caller's channel data) is only read. Each marker pixel
        // is data - h clamped at minValue. For example, 200 with h 30 gives 170, and 20 with h 30
        // gives 0. A pixel below minValue, or a negative h, makes the marker exceed the mask, and
        // reconstructBuffer then throws.
        short[] marker = new short[width * height];
        // create the marker images by subtracting h from mask image
        for(int p = 0; p < numElements; ++p)
            // each pixel in the marker image = max(min, maskImage - h)
            marker[p] = (short) Math.max(minValue, data[p] - h);  
        
        // apply the image reconstruction on the mask and marker images
        ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
        // apply the reconstruction
        short[] reconstructionResult = reconstruct.reconstructBuffer(data, marker, width, height);
     
        // apply the reginal maximum of the reconstructed image
        ReginalMaximum regionalmaximum = new ReginalMaximum(_numberOfNeighbours);
        // apply the regional maximum filter
        short [] maximumData = regionalmaximum.regionalMaximumBuffer(reconstructionResult, width, height);
      
        // return the maximum data image buffer
        return maximumData;
    }    
    
    /**
     * Apply the Extended Reginal Maximum filter on the specified buffer slices
     * @param data The image buffer (1 channel grey image)
     * @param h The distance between the maxima
     * @param width The width of the buffer
     * @param height The height of the buffer
     * @param minValue The minimum value
     * @return The regional maximum after applying the reginal maximum filter which retains regional maxima and discards the rest of the image.
     * @throws Exception
     * 	If mask and marker images have different dimensions.
     * 	If marker image has a value that is greater than the corresponding value in the mask image.
     */
    public short[][] extendedRegionalMaximumBuffer(short[][] data, int h, int width, int height, int minValue) throws Exception
    {
        // marker image is made by subtracting h from mask image
        
        // create the marker image data
        int numElements = width * height;
        // The same marker rule is applied per slice. data.length is passed as the depth, so the
        // slices are reconstructed as one volume with 3D connectivity (8 becomes 26 and 4 becomes
        // 6) rather than slice by slice.
        short[][] marker = new short[data.length][width * height];
        // create the marker images by subtracting h from mask image
        for(int z = 0; z < data.length; ++z)
            for(int p = 0; p < numElements; ++p)
                // each pixel in the marker image = max(min, maskImage - h)
                marker[z][p] = (short) Math.max(minValue, data[z][p] - h);  
        
        // apply the image reconstruction on the mask and marker images
        ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
        // apply the reconstruction
        short[][] reconstructionResult = reconstruct.reconstructBuffer(data, marker, width, height, data.length);
     
        // apply the reginal maximum of the reconstructed image
        ReginalMaximum regionalmaximum = new ReginalMaximum(_numberOfNeighbours);
        // apply the regional maximum filter
        short [][] maximumData = regionalmaximum.regionalMaximumBuffer(reconstructionResult, width, height);
      
        // return the maximum data image buffer
        return maximumData;
    }    
}
