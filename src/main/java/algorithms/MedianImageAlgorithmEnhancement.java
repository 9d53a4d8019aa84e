package algorithms;

import java.awt.Image;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * a class that apply Median filter on the image
 */
public class MedianImageAlgorithmEnhancement implements ImageAlgorithmEnhancement {

    int _dimension;

    /** Creates a new instance of MedianImageAlgorithmEnhancement */
    MedianImageAlgorithmEnhancement() {
        // by default use 3x3 median filter
        _dimension = 3;
    }

    /**
     * Creates a new instance of MedianImageAlgorithmEnhancement
     * @param dimension The filter dimension
     */
    public MedianImageAlgorithmEnhancement(int dimension) {
        // use given dimension
        _dimension = dimension;
    }

    /**
     * Sets the median filter dimension
     * @param value The new median filter dimension [1,...]
     */
    public void setDimension(int value) {
        // check if it less than 1
        if (value < 1) {
            return;
        }

        // update the dimension
        _dimension = value;
    }

    /**
     * Gets the median filter dimension
     * @return The median filter dimension
     */
    public int getDimension() {
        // return the median filter dimension
        return _dimension;
    }

    @Override
    public Collection<Object> execute(Collection<Object> input, Collection<Object> data) {
        // check if no collection is sent
        if (input == null || input.size() == 0) {
            return null;
        }

        // image to hold the input image
        Image I = null;

        // iterator to help in the input collections
        Iterator it = input.iterator();

        // check if there is an element
        if (it.hasNext() == true) {
            // get the object
            Object element = it.next();

            // check if it is an image
            if (element instanceof Image == true) {
                // store it
                I = (Image) element;
            }
        }

        // check if no images were extracted
        if (I == null) {
            return null;
        }

        // apply median filter
        I = app.ImageProcessor.ImageMedian(I, _dimension, _dimension);


        // collection to hold the output (image)
        Vector<Object> output = new Vector<Object>();

        // add the image
        output.add(I);

        // return the output image
        return output;
    }
}
