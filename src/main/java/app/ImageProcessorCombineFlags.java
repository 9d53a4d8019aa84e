package app;

/**
 * Flags specifying how the result of an image processor is combined
 * with a destination image.
 */
public enum ImageProcessorCombineFlags {
    Or,
    And,
    Xor,
    SubSrc,
    SubDst,
    SubAbs
}
