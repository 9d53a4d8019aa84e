package algorithms;

/**
 * The enhancment algorithm which enhance the image itself in terms of the quality of the image
 * @see ImageAlgorithm
 */
public interface ImageAlgorithmEnhancement extends ImageAlgorithm {

}
