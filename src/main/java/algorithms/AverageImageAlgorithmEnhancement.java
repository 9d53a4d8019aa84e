package algorithms;

import java.awt.Image;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * a class that apply image Average on an image.
 */
public class AverageImageAlgorithmEnhancement implements ImageAlgorithmEnhancement {
   int _dimension ;
    
    AverageImageAlgorithmEnhancement() 
    {
        // by default use 3x3 average filter
        _dimension = 3;
    }
    
    /**
    * Creates a new instance of AverageImageAlgorithmEnhancement
    * @param dimension The average filter dimension
    */
    public AverageImageAlgorithmEnhancement(int dimension)  
    {
        // use given dimension
        _dimension = dimension;
    }
    
    /**
     * Sets the average filter dimension
     * @param value The new average filter dimension [1,...]
     */
    public void setDimension(int value)
    {
        // check if it less than 1
        if (value < 1)
            return;
        
        // update the dimension
        _dimension = value;
    }
    
    /**
     * Gets the average filter dimension
     * @return The average filter dimension
     */
    public int getDimension()
    {
        // return the average filter dimension
        return _dimension;
    }

    /**
     * Excute the average filter on first image of the Input collection
     * @param input A collection that should hold an image
     * @param data Additional Configuration information used by the algorithm
     * @return A collection that holds the returned image
     * @note
     * 	If input is null or empty or it does not hold an image on idx 0, then null will be returned
     * */
    @Override
    public Collection<Object> execute(Collection<Object> input, Collection<Object> data) {
        // check if no collection is sent
        if (input == null || input.size() == 0)
            return null;
        
        // image to hold the input image
        Image I = null;
        // iterator to help in the input collections
        Iterator it = input.iterator();
        
        // check if there is an element
        if (it.hasNext() == true)
        {
            // get the object
            Object element = it.next();
            
            // check if it is an image
            if (element instanceof Image == true)
                // store it
                I = (Image)element;
        }
                
        // check if no images were extracted
        if (I == null)
            return null;   
        // apply average filter
        I = app.ImageProcessor.ImageAverage(I, _dimension, _dimension);
        
        // collection to hold the output (image)
        Vector<Object> output = new Vector<Object>();
        
        // add the image
        output.add(I);
        
        
        
        // return the output image
        return output;
    }
}
