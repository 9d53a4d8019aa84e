package algorithms;

import java.util.Collection;

/**
 * An interfcace of an image algorithm.
 */
public interface ImageAlgorithm {
    /**
     * execute the used Algorithm on a collection of images
     * @param input An Input collection of the required image and parameters (optional)
     * @param data A collection that contains any additional required data by the algorithm
     * @note
     * 	First element (idx 0) in the collection is the required image
     * @return A collection that should hold the resultant image
     * 
     * */
    public Collection<Object> execute(Collection<Object> input, Collection<Object> data);
}
