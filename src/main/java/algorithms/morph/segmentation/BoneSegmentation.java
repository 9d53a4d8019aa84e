/*
 * Segments bone in stacks of 16-bit medical slices. Each slice is rescaled to 0–255 gray and
 * thresholded through lookup tables into two masks: candidate bone, and a stricter cortical mask
 * that serves as markers. Candidate bone is then reconstructed from the cortical markers and split
 * into fragments by one of several WatershedGrayscaleMayer set-ups: imposed minima on intensity,
 * caller-given markers, a cost map built from distance and intensity, or per-basin posterior
 * probabilities built from inverse-distance priors and a Laplace likelihood. The neighbour count
 * and the two raw thresholds are the only state kept between calls. Most 3D helpers hold a volume
 * as one short array per slice indexed y * width + x, and several relabel or overwrite those
 * arrays in place, so the order of calls inside each pipeline matters.
 */
package algorithms.morph.segmentation;

import algorithms.morph.ImageReconstruct;
import algorithms.morph.ImposeMinimum;
import algorithms.morph.segmentation.watershed.BasinSpaceData;
import algorithms.morph.segmentation.watershed.WatershedCommon;
import algorithms.morph.segmentation.watershed.WatershedGrayscaleMayer;
import algorithms.morph.segmentation.watershed.WatershedPixel;

import app.ImageProcessor;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import loaders.FileInfo;

/**
 * Instances hold only the neighbour count and the two raw thresholds. Every method builds its own
 * working arrays, so calls affect each other only through those settings and through arrays the
 * caller passes in.
 */
public class BoneSegmentation {

  /**
   * Neighbourhood size passed to every labelling, reconstruction, minimum-imposition and watershed
   * step. 3D labelling uses 26 neighbours for a value of 8 or 26 and 6 neighbours for any other
   * value.
   */
  private int _numberOfNeighbours;

  /**
   * Raw bone threshold in source-image units. It is mapped to the 0–255 scale on each segmentation
   * call, so a change only affects later calls.
   */
  private int _boneThreshold;
  /**
   * Raw cortical threshold. Gray values at or above its mapped equivalent form the cortical mask
   * used as markers, and the intensity scaling in the probability helpers divides by the gap
   * between the two mapped thresholds.
   */
  private int _corticalThreshold;

  /**
   * Delegates with 8 neighbours, so the threshold defaults of the other constructor apply.
   */
  public BoneSegmentation() throws Exception {
    this(8);
  }

  /**
   * Accepts 4, 8, 6 or 26 and throws for any other count. The thresholds always start at 140 and
   * 600 raw units, whatever neighbour count is given.
   */
  public BoneSegmentation(int numberOfNeighbours) throws Exception {
    if (numberOfNeighbours != 8 && numberOfNeighbours != 4 && 
        numberOfNeighbours != 6 && numberOfNeighbours != 26) {
      throw new Exception("Invalid number of neighbour pixels to check. Valid values are 4 and 8.");
    }

    _numberOfNeighbours = numberOfNeighbours;
    // initalize thresholds to accepted values
    _boneThreshold = 140;
    _corticalThreshold = 600;
  }

  public int getNumberOfNeighbours() {
    return _numberOfNeighbours;
  }

  /**
   * Unlike the constructor, this setter accepts only 4 or 8, so a count of 6 or 26 can only be set
   * at construction time.
   */
  public void setNumberOfNeighbours(int value) throws Exception {
    if (value != 8 && value != 4) {
      throw new Exception("Invalid number of neighbour pixels to check. Valid values are 4 and 8.");
    }
    _numberOfNeighbours = value;
  }

  /** getBoneThreshold.
   * @return the boneThreshold
   */
  public int getBoneThreshold() {
    return _boneThreshold;
  }

  /**
   * setBoneThreshold.
   * 
   * @param value the boneThreshold to set
   */
  public void setBoneThreshold(int value) throws Exception {
    // Stores the value with no range check. After mapping, a threshold at or below 0 makes every
    // gray value candidate bone, and one above 255 makes none.
    _boneThreshold = value;
  }

  /** getCorticalThreshold.
   * @return the corticalThreshold
   */
  public int getCorticalThreshold() {
    return _corticalThreshold;
  }

  /**
   * setCorticalThreshold.
   * 
   * @param value the corticalThreshold to set
   */
  public void setCorticalThreshold(int value) throws Exception {
    // Stores the value with no range check. A value mapping above 255 leaves the cortical mask
    // empty, and every pipeline here uses that mask as its markers.
    _corticalThreshold = value;
  }

  /** converts the medical image to 255 and performs the bone segmentation algorithm.
   * returns the resultant Hashtable of pixels in basins
   * 
   * @param image - medical image as short buffer
   * @return Hashtable containing the segmented image
   */

  public Hashtable<String, WatershedPixel> BoneSegmentation(Image image, FileInfo imgInfo)
      throws Exception {

    // Single-slice pipeline: rescale, threshold, invert, impose minima at the cortical mask, then
    // run the watershed. The Hashtable from ProcessFilter is returned as is;
    // BoneSegmentationTestImage looks pixels up in such a table with the key x + "," + y.
    image = convertMedicalShortImageTo255(image);
    
    // One 256-entry row per component. Rows 0–2 turn a gray value into a binary mask, and row 3 is
    // filled with 255 for the component that every copy loop in this class skips.
    short[][] mapTable = new short[4][256];
    
    int boneThreshold;
    int corticalThreshold;
    
    if(imgInfo != null) {
        // Subtracts the rescale intercept, then scales by 255 over the stored intensity range in
        // integer arithmetic. For example, a raw 140 with an intercept of -1024 and a range of
        // 4095 gives (1164 * 255) / 4095 = 72. A zero range throws ArithmeticException.
        boneThreshold = ((int) (_boneThreshold - imgInfo.rescaleIntercept) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
        corticalThreshold = ((int) (_corticalThreshold - imgInfo.rescaleIntercept) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
    } else {
        // With no file information, fixed 0–255 thresholds of 190 and 210 replace the raw
        // settings.
        boneThreshold = 190;
        corticalThreshold = 210;
    }

    // Gray values at or above the mapped bone threshold become 255 and all others 0. With a
    // threshold of 72, gray 71 maps to 0 and gray 72 maps to 255.
    for (int chn = 0; chn < 3; chn++) {
        for (int i = 0; i < 256; i++) {
            mapTable[chn][i] = 0;
            
            if(i >= boneThreshold) {
                mapTable[chn][i] = 255;
            }
        }
    }
    
    // Row 3 is filled only once. The cortical table built next reuses this array and relies on row
    // 3 still holding 255.
    for(int i = 0; i < 256; i++) {
        mapTable[3][i] = 255;
    }
    
    //create the bones mask
    ImageProcessor.ImageRemap(image, mapTable);

    // Rebuilds rows 0–2 for the stricter cortical threshold, producing the marker mask from the
    // same rescaled slice.
    for (int chn = 0; chn < 3; chn++) {
        for (int i = 0; i < 256; i++) {
            mapTable[chn][i] = 0;
            
            if(i >= corticalThreshold) {
                mapTable[chn][i] = 255;
            }
        }
    }
    
    Image corticalMask = ImageProcessor.ImageRemap(image, mapTable);
    
    // Reads the rescaled gray back as one array per component. Component 0 holds the gray value
    // and the colour components hold copies of it.
    short[][] imageData = ImageProcessor.getImageDataShort(image);
    int width = ImageProcessor.getWidth(image);
    int height = ImageProcessor.getHeight(image);
    ColorModel cm = ImageProcessor.getColorModel(image);
    
    // Inverts the gray so bright bone becomes low and the watershed floods from it: 255 becomes 0
    // and 72 becomes 183.
    for(int i = 0; i < imageData[0].length; i++) {
        imageData[0][i] = (short)(255 - imageData[0][i]);
    }
    
    // Copies the inverted gray into every other component except index 3, so the image stays gray
    // and that component keeps its values.
    for(int i = 1; i < imageData.length; i++) {
        if(i != 3) {
            System.arraycopy(imageData[0], 0, imageData[i], 0, imageData[0].length);
        }
    }
    
    Image imageComplement = ImageProcessor.generateImageFromShortData(ImageProcessor.isDataBytes(image), cm, width, height, imageData);
    
    ImposeMinimum imposeMin = new ImposeMinimum(_numberOfNeighbours);
    
    // Hands the inverted image and the cortical mask to ImposeMinimum, with the same neighbour
    // count the watershed uses next.
    Image imposeMinImage = imposeMin.imposeMinimum(imageComplement, corticalMask);
    
    WatershedGrayscaleMayer watershed = new WatershedGrayscaleMayer(_numberOfNeighbours);
    
    Hashtable<String, WatershedPixel> basins = watershed.ProcessFilter(imposeMinImage);
    
    return basins;

  }

  /**
   * Runs the same 2D watershed as BoneSegmentation, then rebuilds the bone mask from the cortical
   * markers with ImageReconstruct and cuts it along the watershed lines. Every reconstructed pixel
   * whose basin entry is labelled WatershedCommon.WSHED is set to 0, and the cut mask is returned
   * as a gray image. The basin table must hold an entry for every pixel inside the reconstructed
   * mask, because each such pixel is looked up.
   */
  public Image BoneSegmentationTestImage(Image image, FileInfo imgInfo)
      throws Exception {

    image = convertMedicalShortImageTo255(image);
    
    short[][] mapTable = new short[4][256];
    
    int boneThreshold;
    int corticalThreshold;
    
    if(imgInfo != null) {
        // Integer division truncates toward zero. A raw threshold below the intercept therefore
        // maps to a negative value, and every gray value then passes the table test below.
        boneThreshold = ((int) (_boneThreshold - imgInfo.rescaleIntercept) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
        corticalThreshold = ((int) (_corticalThreshold - imgInfo.rescaleIntercept) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
    } else {
        boneThreshold = 190;
        corticalThreshold = 210;
    }

    for (int chn = 0; chn < 3; chn++) {
        for (int i = 0; i < 256; i++) {
            mapTable[chn][i] = 0;
            
            if(i >= boneThreshold) {
                mapTable[chn][i] = 255;
            }
        }
    }
    
    for(int i = 0; i < 256; i++) {
        mapTable[3][i] = 255;
    }
    
    //create the bones mask
    Image bonesMask = ImageProcessor.ImageRemap(image, mapTable);

    for (int chn = 0; chn < 3; chn++) {
        for (int i = 0; i < 256; i++) {
            mapTable[chn][i] = 0;
            
            if(i >= corticalThreshold) {
                mapTable[chn][i] = 255;
            }
        }
    }
    
    Image corticalMask = ImageProcessor.ImageRemap(image, mapTable);
    
    short[][] imageData = ImageProcessor.getImageDataShort(image);
    int width = ImageProcessor.getWidth(image);
    int height = ImageProcessor.getHeight(image);
    ColorModel cm = ImageProcessor.getColorModel(image);
    
    // Same inversion as in BoneSegmentation. Afterwards imageData is used only for its component
    // count in the copy loops.
    for(int i = 0; i < imageData[0].length; i++) {
        imageData[0][i] = (short)(255 - imageData[0][i]);
    }
    
    for(int i = 1; i < imageData.length; i++) {
        if(i != 3) {
            System.arraycopy(imageData[0], 0, imageData[i], 0, imageData[0].length);
        }
    }
    
    Image imageComplement = ImageProcessor.generateImageFromShortData(ImageProcessor.isDataBytes(image), cm, width, height, imageData);
    
    ImposeMinimum imposeMin = new ImposeMinimum(_numberOfNeighbours);
    
    Image imposeMinImage = imposeMin.imposeMinimum(imageComplement, corticalMask);
    
    WatershedGrayscaleMayer watershed = new WatershedGrayscaleMayer(_numberOfNeighbours);
    
    Hashtable<String, WatershedPixel> basins = watershed.ProcessFilter(imposeMinImage);
    
    short[][] bonesData = ImageProcessor.getImageDataShort(bonesMask);
    short[][] corticalData = ImageProcessor.getImageDataShort(corticalMask);
    ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
    // Only component 0 of each mask goes to the reconstruction, because all colour components
    // carry the same binary values.
    short[] reconstructedData = reconstruct.reconstructBuffer(bonesData[0], corticalData[0], width, height);
    
    // This loop starts at 0, so component 0 of bonesData is overwritten too; every component
    // except 3 then holds the reconstructed mask.
    for(int i = 0; i < imageData.length; i++) {
        if(i != 3) {
            System.arraycopy(reconstructedData, 0, bonesData[i], 0, bonesData[i].length);
        }
    }
    
    ImageProcessor.generateImageFromShortData(ImageProcessor.isDataBytes(bonesMask), cm, width, height, bonesData);
    
    for(int i = 0; i < imageData.length; i++) {
        if(i != 3) {
            System.arraycopy(reconstructedData, 0, bonesData[i], 0, bonesData[i].length);
        }
    }
    
    // Visits every pixel still set in the reconstructed mask and clears those the watershed marked
    // as lines between basins, leaving a zero gap between neighbouring fragments.
    for(int y = 0; y < height; y++) {
        for(int x = 0; x < width; x++) {
            if(reconstructedData[y * width + x] != 0) {
                WatershedPixel p = basins.get(x+","+y);
                
                if(p.Label == WatershedCommon.WSHED) {
                    reconstructedData[y * width + x] = 0;
                }
            }
        }
    }
    
    for(int i = 1; i < imageData.length; i++) {
        if(i != 3) {
            System.arraycopy(reconstructedData, 0, bonesData[i], 0, bonesData[i].length);
        }
    }
    
    Image segmentedMask = ImageProcessor.generateImageFromShortData(ImageProcessor.isDataBytes(bonesMask), cm, width, height, bonesData);
    
    return segmentedMask;
  }
  
  /**
   * Builds candidate-bone and cortical masks for every slice of a stack, then runs the 3D
   * ImposeMinimum on the rescaled slices with the cortical mask images as markers. Only the images
   * that step produces are returned.
   */
  public Image[] boneSegmentationTestImage(Image[] images, FileInfo[] imgInfos)
      throws Exception {

    // One array per slice, each taken from component 0 of the matching image or mask.
    short[][] bonesData = new short[images.length][];
    short[][] corticalData = new short[images.length][];
    short[][] imagesData = new short[images.length][];
    
    short[][] data = (short[][])null;
    int width = 0;
    int height = 0;
    ColorModel cm = null;
    boolean dataByte = true;
    int numOfComponents = 0;
    Image[] images255 = new Image[images.length];
    
    BoneSegmentationResult result = new BoneSegmentationResult();
    result.CandidateBones = new Image[images.length];
    result.Cortical = new Image[images.length];
    result.Bones = new Image[images.length];
    
    // Only the first FileInfo is read, so every slice gets the same mapped thresholds. An empty
    // imgInfos array throws here, and a null first element selects the fixed 190 and 210.
    FileInfo imgInfo = imgInfos[0];
    
    int boneThreshold = 0;
    int corticalThreshold = 0;
    
    for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
        Image image = convertMedicalShortImageTo255(images[imgIndex]);
        images255[imgIndex] = image;
        
        data = ImageProcessor.getImageDataShort(image);
        imagesData[imgIndex] = data[0];
        width = ImageProcessor.getWidth(image);
        height = ImageProcessor.getHeight(image);
        cm = ImageProcessor.getColorModel(image);
        dataByte = ImageProcessor.isDataBytes(image);
        
        short[][] mapTable = new short[4][256];
        
        if(imgInfo != null) {
            // Recomputed inside the loop from the same FileInfo, so the value never changes
            // between slices.
            boneThreshold = ((int) (_boneThreshold - imgInfo.rescaleIntercept) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
            corticalThreshold = ((int) (_corticalThreshold - imgInfo.rescaleIntercept) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
        } else {
            boneThreshold = 190;
            corticalThreshold = 210;
        }

        for (int chn = 0; chn < 3; chn++) {
            for (int i = 0; i < 256; i++) {
                mapTable[chn][i] = 0;
                
                if(i >= boneThreshold) {
                    mapTable[chn][i] = 255;
                }
            }
        }
        
        for(int i = 0; i < 256; i++) {
            mapTable[3][i] = 255;
        }
        
        //create the bones mask
        Image candidateBonesMask = ImageProcessor.ImageRemap(image, mapTable);
        result.CandidateBones[imgIndex] = candidateBonesMask;
        data = ImageProcessor.getImageDataShort(candidateBonesMask);
        numOfComponents = data.length;
        bonesData[imgIndex] = data[0];
        
        for (int chn = 0; chn < 3; chn++) {
            for (int i = 0; i < 256; i++) {
                mapTable[chn][i] = 0;
                
                if(i >= corticalThreshold) {
                    mapTable[chn][i] = 255;
                }
            }
        }
        
        Image corticalMask = ImageProcessor.ImageRemap(image, mapTable);
        result.Cortical[imgIndex] = corticalMask;
        data = ImageProcessor.getImageDataShort(corticalMask);
        corticalData[imgIndex] = data[0];
    }
        
    try {
        ImposeMinimum imposeMinimum = new ImposeMinimum(_numberOfNeighbours);
        // The whole stack is passed at once, together with the per-slice cortical images kept in
        // result.Cortical, so minima are imposed across slices.
        result.Bones = imposeMinimum.imposeMinimum(images255, result.Cortical);
    } catch(Exception ex) {
        throw ex;
    }
    
    result.BoneThreshold = _boneThreshold;
    result.MappedBoneThreshold = boneThreshold;
    result.CorticalThreshold = _corticalThreshold;
    result.MappedCorticalThreshold = corticalThreshold;
    return result.Bones;

  }
 
  /**
   * Rescales the 16-bit samples of an image linearly onto 0–255 and returns a new TYPE_INT_RGB
   * image with the gray value in each colour component. The loop writes one output value per
   * sample returned by ImageProcessor.getDataShorts, so that count must not exceed width * height.
   */
  public Image convertMedicalShortImageTo255(Image image) {
    short[] data = ImageProcessor.getDataShorts(image);
    
    int width = ImageProcessor.getWidth(image);
    int height = ImageProcessor.getHeight(image);
    
    BufferedImage bufimage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    short[][] imageData = ImageProcessor.getImageDataShort(bufimage);
    
    short[][] imageTestData = ImageProcessor.getImageDataShort(image);
    
    for(int p = 0; p < data.length; p++) {
       int value = data[p];
       
       // Reads the signed short as unsigned: -1 becomes 65535 and -32768 becomes 32768.
       if(value < 0) {
           value += 65536;
       }
       
       // Integer scaling, so only 65535 reaches 255. 65534 gives 254 and 32768 gives 127.
       imageData[0][p] = (short) ((value * 255) / 65535); 
       
       if(imageTestData[0][p] != imageData[0][p]) {
           value += data[p];
       }
    }
    
    ColorModel cm = ImageProcessor.getColorModel(bufimage);
    
    // Replicates the gray value into the other colour components; index 3 is never written, as in
    // every copy loop of this class.
    for(int l = 1; l < imageData.length; l++) {
        if(l != 3) {
            System.arraycopy(imageData[0], 0, imageData[l], 0, imageData[0].length);
        }
    }
    
    Image image255 = ImageProcessor.generateImageFromShortData(ImageProcessor.isDataBytes(bufimage), cm, width, height, imageData);
    
    return image255;
  }
  
  /**
   * Replaces each element of the given array in place with its rescaled version and returns that
   * same array, so the caller's array no longer holds the original images.
   */
  private Image[] convertMedicalShortImagesTo255(Image[] images) {
    for(int i = 0; i < images.length; i++) {
        images[i] = convertMedicalShortImageTo255(images[i]);
    }
    
    return images;
  }
  
  /**
   * Single-slice version without a watershed. The result holds one-element arrays with the
   * candidate-bone mask, the cortical mask and the bones reconstructed from the cortical markers.
   * It also stores the raw thresholds and the mapped ones actually used, which are 190 and 210
   * when imgInfo is null.
   */
  public BoneSegmentationResult BoneSegmentationImage(Image image, FileInfo imgInfo)
      throws Exception {

    /*
     generate bones mask using user set threshold
     generate cortical mask using user set threshold
     return the reconstructed bones, bones mask, and cortical mask
     */

    image = convertMedicalShortImageTo255(image);
    
    short[][] mapTable = new short[4][256];
    
    int boneThreshold;
    int corticalThreshold;
    
    if(imgInfo != null) {
        // Mapped values are not clamped. A mapped bone threshold above 255 produces an all-zero
        // table row and therefore an empty candidate mask.
        boneThreshold = ((int) (_boneThreshold - imgInfo.rescaleIntercept) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
        corticalThreshold = ((int) (_corticalThreshold - imgInfo.rescaleIntercept) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
    } else {
        boneThreshold = 190;
        corticalThreshold = 210;
    }

    for (int chn = 0; chn < 3; chn++) {
        for (int i = 0; i < 256; i++) {
            mapTable[chn][i] = 0;
            
            if(i >= boneThreshold) {
                mapTable[chn][i] = 255;
            }
        }
    }
    
    for(int i = 0; i < 256; i++) {
        mapTable[3][i] = 255;
    }
    
    //create the bones mask
    Image bonesMask = ImageProcessor.ImageRemap(image, mapTable);

    for (int chn = 0; chn < 3; chn++) {
        for (int i = 0; i < 256; i++) {
            mapTable[chn][i] = 0;
            
            if(i >= corticalThreshold) {
                mapTable[chn][i] = 255;
            }
        }
    }
    
    Image corticalMask = ImageProcessor.ImageRemap(image, mapTable);
    
    short[][] imageData = ImageProcessor.getImageDataShort(image);
    int width = ImageProcessor.getWidth(image);
    int height = ImageProcessor.getHeight(image);
    ColorModel cm = ImageProcessor.getColorModel(image);
    
    short[][] bonesData = ImageProcessor.getImageDataShort(bonesMask);
    short[][] corticalData = ImageProcessor.getImageDataShort(corticalMask);
    ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
    // ImageReconstruct receives component 0 of the candidate mask and of the cortical mask as
    // markers, with the configured neighbour count.
    short[] reconstructedData = reconstruct.reconstructBuffer(bonesData[0], corticalData[0], width, height);
    
    // Overwrites every component except 3, including 0, so the arrays read from bonesMask are
    // reused as the output buffer for the reconstructed image.
    for(int i = 0; i < imageData.length; i++) {
        if(i != 3) {
            System.arraycopy(reconstructedData, 0, bonesData[i], 0, bonesData[i].length);
        }
    }
    
    Image bonesCorticalMask = ImageProcessor.generateImageFromShortData(ImageProcessor.isDataBytes(bonesMask), cm, width, height, bonesData);
    
    BoneSegmentationResult result = new BoneSegmentationResult();
    result.CandidateBones = new Image[1];
    result.CandidateBones[0] = bonesMask;
    result.Cortical = new Image[1];
    result.Cortical[0] = corticalMask;
    result.Bones = new Image[1];
    result.Bones[0] = bonesCorticalMask;

    result.BoneThreshold = _boneThreshold;
    result.MappedBoneThreshold = boneThreshold;
    result.CorticalThreshold = _corticalThreshold;
    result.MappedCorticalThreshold = corticalThreshold;
    return result;

  }
  
  /**
   * Stack version that thresholds each slice after a 5 by 5 ImageProcessor.ImageMinimum pass,
   * reconstructs the bones across all slices from the cortical masks, and returns per-slice
   * candidate, cortical and reconstructed images. Unlike most stack methods, it maps the raw
   * thresholds by subtracting ImageMinIntensityValues rather than the rescale intercept. With a
   * minimum of 0 and a range of 4095, a raw 600 gives (600 * 255) / 4095 = 37.
   */
  public BoneSegmentationResult BoneSegmentationImage(Image[] images, FileInfo[] imgInfos)
      throws Exception {

    /*
     generate bones mask using user set threshold
     generate cortical mask using user set threshold
     return the reconstructed bones, bones mask, and cortical mask
     */
    short[][] bonesData = new short[images.length][];
    short[][] corticalData = new short[images.length][];
    
    short[][] data = (short[][])null;
    int width = 0;
    int height = 0;
    ColorModel cm = null;
    boolean dataByte = true;
    int numOfComponents = 0;
    
    BoneSegmentationResult result = new BoneSegmentationResult();
    result.CandidateBones = new Image[images.length];
    result.Cortical = new Image[images.length];
    result.Bones = new Image[images.length];
    
    // Only imgInfos[0] is read, for every slice. An empty array throws before any slice is
    // processed.
    FileInfo imgInfo = imgInfos[0];
    
    int boneThreshold = 0;
    int corticalThreshold = 0;
    
    for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
        Image imageT = convertMedicalShortImageTo255(images[imgIndex]);

        // ImageMinimum is applied to the rescaled slice with 5 and 5, and only its output is
        // thresholded; imageT is not used again.
        Image image = ImageProcessor.ImageMinimum(imageT, 5, 5);
        
        width = ImageProcessor.getWidth(image);
        height = ImageProcessor.getHeight(image);
        cm = ImageProcessor.getColorModel(image);
        dataByte = ImageProcessor.isDataBytes(image);
        
        short[][] mapTable = new short[4][256];
        
        if(imgInfo != null) {
            boneThreshold = ((int) (_boneThreshold - imgInfo.ImageMinIntensityValues) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
            corticalThreshold = ((int) (_corticalThreshold - imgInfo.ImageMinIntensityValues) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
        } else {
            boneThreshold = 190;
            corticalThreshold = 210;
        }

        for (int chn = 0; chn < 3; chn++) {
            for (int i = 0; i < 256; i++) {
                mapTable[chn][i] = 0;
                
                if(i >= boneThreshold) {
                    mapTable[chn][i] = 255;
                }
            }
        }
        
        for(int i = 0; i < 256; i++) {
            mapTable[3][i] = 255;
        }
        
        //create the bones mask
        Image candidateBonesMask = ImageProcessor.ImageRemap(image, mapTable);
        result.CandidateBones[imgIndex] = candidateBonesMask;
        data = ImageProcessor.getImageDataShort(candidateBonesMask);
        // The component count, size, colour model and data type of the last slice are used to
        // build every output image below, so all slices must share them.
        numOfComponents = data.length;
        bonesData[imgIndex] = data[0];
        
        for (int chn = 0; chn < 3; chn++) {
            for (int i = 0; i < 256; i++) {
                mapTable[chn][i] = 0;
                
                if(i >= corticalThreshold) {
                    mapTable[chn][i] = 255;
                }
            }
        }
        
        Image corticalMask = ImageProcessor.ImageRemap(image, mapTable);
        result.Cortical[imgIndex] = corticalMask;
        data = ImageProcessor.getImageDataShort(corticalMask);
        corticalData[imgIndex] = data[0];
    }
    
    // One buffer serves every slice. Each pass overwrites all components except index 3, which
    // stays 0 from allocation.
    data = new short[numOfComponents][width * height];
    
    for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
        for(int i = 0; i < data.length; i++) {
            if(i != 3) {
                System.arraycopy(corticalData[imgIndex], 0, data[i], 0, data[i].length);
            }
        }
        
        result.Cortical[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
    }
    
        ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
    // All slices go to the reconstruction at once, with images.length as the depth.
    short[][] reconstructedData = reconstruct.reconstructBuffer(bonesData, corticalData, width, height, images.length);
    
    data = new short[numOfComponents][width * height];
    
    for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
        
        for(int i = 0; i < data.length; i++) {
            if(i != 3) {
                System.arraycopy(reconstructedData[imgIndex], 0, data[i], 0, data[i].length);
            }
        }
        
        result.Bones[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);

    }

    result.BoneThreshold = _boneThreshold;
    result.MappedBoneThreshold = boneThreshold;
    result.CorticalThreshold = _corticalThreshold;
    result.MappedCorticalThreshold = corticalThreshold;
    
    return result;

  }
  
  /**
   * Splits the stack's bone into fragments. It thresholds each slice, reconstructs the bones
   * across slices from the cortical markers, imposes minima on the rescaled intensities at the
   * cortical masks, and floods them with RegionProcessFilterBuffer inside the reconstructed
   * region. The label map comes from getPixelsMap3D and the fragment count is getLabelCount() - 1.
   * Preview images are built only when generateOutInfo is true; otherwise their result arrays are
   * not allocated here.
   */
  public BoneFragmentsSegmentationResult boneFragmentsSegmentationImage(Image[] images, FileInfo[] imgInfos, 
      boolean generateOutInfo) throws Exception {

    short[][] bonesData = new short[images.length][];
    short[][] corticalData = new short[images.length][];
    short[][] imagesData = new short[images.length][];
    
    short[][] data = (short[][])null;
    int width = 0;
    int height = 0;
    ColorModel cm = null;
    boolean dataByte = true;
    int numOfComponents = 0;
    
    BoneFragmentsSegmentationResult result = new BoneFragmentsSegmentationResult();    
    
    FileInfo imgInfo = imgInfos[0];
    
    int boneThreshold = 0;
    int corticalThreshold = 0;
    
    // The per-slice preview arrays are allocated only when previews are wanted, and every later
    // write to them checks the same flag.
    if(generateOutInfo) {
        result.CandidateBones = new Image[images.length];
        result.Cortical = new Image[images.length];
        result.Bones = new Image[images.length];
        result.Imposed = new Image[images.length];
    }
    
    for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
        Image image = convertMedicalShortImageTo255(images[imgIndex]);
        
        data = ImageProcessor.getImageDataShort(image);
        imagesData[imgIndex] = data[0];
        width = ImageProcessor.getWidth(image);
        height = ImageProcessor.getHeight(image);
        cm = ImageProcessor.getColorModel(image);
        dataByte = ImageProcessor.isDataBytes(image);
        
        short[][] mapTable = new short[4][256];
        
        if(imgInfo != null) {
            boneThreshold = ((int) (_boneThreshold - imgInfo.rescaleIntercept) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
            corticalThreshold = ((int) (_corticalThreshold - imgInfo.rescaleIntercept) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
        } else {
            boneThreshold = 190;
            corticalThreshold = 210;
        }

        for (int chn = 0; chn < 3; chn++) {
            for (int i = 0; i < 256; i++) {
                mapTable[chn][i] = 0;
                
                if(i >= boneThreshold) {
                    mapTable[chn][i] = 255;
                }
            }
        }
        
        for(int i = 0; i < 256; i++) {
            mapTable[3][i] = 255;
        }
        
        //create the bones mask
        Image candidateBonesMask = ImageProcessor.ImageRemap(image, mapTable);
        if(generateOutInfo) {
            result.CandidateBones[imgIndex] = candidateBonesMask;
        }
        data = ImageProcessor.getImageDataShort(candidateBonesMask);
        numOfComponents = data.length;
        bonesData[imgIndex] = data[0];
        
        for (int chn = 0; chn < 3; chn++) {
            for (int i = 0; i < 256; i++) {
                mapTable[chn][i] = 0;
                
                if(i >= corticalThreshold) {
                    mapTable[chn][i] = 255;
                }
            }
        }
        
        Image corticalMask = ImageProcessor.ImageRemap(image, mapTable);
        if(generateOutInfo) {
            result.Cortical[imgIndex] = corticalMask;
        }
        data = ImageProcessor.getImageDataShort(corticalMask);

        corticalData[imgIndex] = data[0];

    }

    // Keeps an independent copy of the cortical masks before reconstructBuffer receives the
    // originals. The minimum-imposition step below then works from the masks exactly as
    // thresholded, whatever the reconstruction does with its inputs.
    short[][] corticalDataSave = new short[images.length][];
    
    for(int i = 0; i < corticalDataSave.length; i++) {
        corticalDataSave[i] = new short[corticalData[i].length];
        System.arraycopy(corticalData[i], 0, corticalDataSave[i], 0, corticalData[i].length);
    }
    
    ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
    short[][] reconstructedData = reconstruct.reconstructBuffer(bonesData, corticalData, width, height, images.length);

    if(generateOutInfo) {
        data = new short[numOfComponents][width * height];
        
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
            
            for(int i = 0; i < data.length; i++) {
                if(i != 3) {
                    System.arraycopy(reconstructedData[imgIndex], 0, data[i], 0, data[i].length);
                }
            }
            
            result.Bones[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
    
        }
    }
    
    ImposeMinimum imposeMinimum = new ImposeMinimum(_numberOfNeighbours);
    // Uses the rescaled, non-inverted intensities of all slices with the saved cortical masks as
    // markers, passing 255 and 0 as the last two arguments.
    short[][] imposeData = imposeMinimum.imposeMinimumBuffer(imagesData, corticalDataSave, width, height, images.length, 255, 0);
    
    if(generateOutInfo) {
        data = new short[numOfComponents][width * height];
        
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
            
            for(int i = 0; i < data.length; i++) {
                if(i != 3) {
                    System.arraycopy(imposeData[imgIndex], 0, data[i], 0, data[i].length);
                }
            }
            
            result.Imposed[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
    
        }
    }
    
    WatershedGrayscaleMayer watershedMayer = new WatershedGrayscaleMayer(_numberOfNeighbours);
    // The reconstructed mask is passed as the region alongside the imposed data. The results are
    // read back from the watershed object afterwards, not returned by this call.
    watershedMayer.RegionProcessFilterBuffer(imposeData, reconstructedData, width, height);
    
    result.WatershedResult = watershedMayer.getPixelsMap3D();
    // One is subtracted from the label count here, whereas the marker-driven overload reports
    // getLabelCount() unchanged.
    result.NumberOfFragments = watershedMayer.getLabelCount() - 1;

    result.BoneThreshold = _boneThreshold;
    result.MappedBoneThreshold = boneThreshold;
    result.CorticalThreshold = _corticalThreshold;
    result.MappedCorticalThreshold = corticalThreshold;
    
    return result;

  }
  
  /**
   * Variant that skips thresholding. The caller supplies the bone region and the fragment markers
   * as per-slice arrays of width * height values, and each slice is rescaled only to read its
   * intensities, size and colour model. Minima are imposed at the markers, the watershed floods
   * inside boneRegion, and the mapped thresholds are set to 128 without any mapping.
   */
  public BoneFragmentsSegmentationResult boneFragmentsSegmentationImage(Image[] images, FileInfo[] imgInfos, 
      short[][] boneRegion, short[][] fragmentsMarker, boolean generateOutInfo) throws Exception {

    short[][] imagesData = new short[images.length][];
    
    short[][] data = (short[][])null;
    int width = 0;
    int height = 0;
    ColorModel cm = null;
    boolean dataByte = true;
    int numOfComponents = 0;
    
    BoneFragmentsSegmentationResult result = new BoneFragmentsSegmentationResult();    
    
    FileInfo imgInfo = imgInfos[0];
    
    int boneThreshold = 0;
    int corticalThreshold = 0;
    
    for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
        Image image = convertMedicalShortImageTo255(images[imgIndex]);
        
        data = ImageProcessor.getImageDataShort(image);
        imagesData[imgIndex] = data[0];
        numOfComponents = data.length;
        width = ImageProcessor.getWidth(image);
        height = ImageProcessor.getHeight(image);
        cm = ImageProcessor.getColorModel(image);
        dataByte = ImageProcessor.isDataBytes(image);
     }
    
    if(generateOutInfo) {
        result.Bones = new Image[images.length];
        // Each boneRegion slice is copied into every component except 3, so each slice array must
        // hold at least width * height values.
        data = new short[numOfComponents][width*height];

        for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
            
            for(int i = 0; i < data.length; i++) {
                if(i != 3) {
                    System.arraycopy(boneRegion[imgIndex], 0, data[i], 0, data[i].length);
                }
            }
            
            result.Bones[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
    
        }
    }
    
    // The caller's markers take the place of the cortical masks used by the other overload.
    ImposeMinimum imposeMinimum = new ImposeMinimum(_numberOfNeighbours);
    short[][] imposeData = imposeMinimum.imposeMinimumBuffer(imagesData, 
        fragmentsMarker, width, height, images.length, 255, 0);
    
    if(generateOutInfo) {
        result.Imposed = new Image[images.length];
        data = new short[numOfComponents][width * height];
    
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
            
            for(int i = 0; i < data.length; i++) {
                if(i != 3) {
                    System.arraycopy(imposeData[imgIndex], 0, data[i], 0, data[i].length);
                }
            }
            
            result.Imposed[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
    
        }
    }
    
    WatershedGrayscaleMayer watershedMayer = new WatershedGrayscaleMayer(_numberOfNeighbours);
    watershedMayer.RegionProcessFilterBuffer(imposeData, boneRegion, width, height);
    
    result.WatershedResult = watershedMayer.getPixelsMap3D();
    result.NumberOfFragments = watershedMayer.getLabelCount();

    result.BoneThreshold = _boneThreshold;
    result.MappedBoneThreshold = 128;
    result.CorticalThreshold = _corticalThreshold;
    result.MappedCorticalThreshold = 128;
    
    return result;

  }

  // removes objects that are weakly attached to a larger object in the neighbouring slice,
  // checked along z, x and y in turn
  private void segmentConnectedFragments(short[][] slicesData, int width, int height) {
      
    // The working planes are copies, because segmentConnectedFragmentsSlice relabels them in
    // place. Only its removals are written back into slicesData, as zeros.
    short[] preslice = new short[slicesData[0].length];
    short[] slice = new short[slicesData[0].length];
    short[] postslice = new short[slicesData[0].length];
    
    // Axial pass. Only slices 1 to depth - 2 have both a previous and a next slice, so the first
    // and last slices are used for comparison but never changed in this pass.
    for(int i = 1; i < slicesData.length - 1; i++) {
        System.arraycopy(slicesData[i-1], 0, preslice, 0, preslice.length);
        System.arraycopy(slicesData[i], 0, slice, 0, slice.length);
        System.arraycopy(slicesData[i+1], 0, postslice, 0, postslice.length);
        
        segmentConnectedFragmentsSlice(preslice, slice, postslice, width, height);
        
        // A pixel cleared in the relabelled copy is cleared in the volume. Pixels that kept an
        // object label leave the volume value as it was.
        for(int y = 0; y < height; y++) {
            int line = y * width;
            
            for(int x = 0; x < width; x++) {
                if(slice[line + x] == 0) {
                    slicesData[i][line + x] = 0;
                }
            }
        }
    }
    
    // The second pass treats each x position as a plane of height rows by depth columns, indexed y
    // * depth + z, so depth is passed as the plane width.
    int depth = slicesData.length;
    
    preslice = new short[height * depth];
    slice = new short[height * depth];
    postslice = new short[height * depth];

    // Columns 0 and width - 1 lack a neighbour on one side and are skipped. Removals from the
    // axial pass are already visible, because slicesData was updated in place.
    for(int i = 1; i < width - 1; i++) {
        for(int y = 0; y < height; y++) {
            for(int z = 0; z < depth; z++) {
                preslice[y * depth + z] = slicesData[z][y * width + i - 1];
                slice[y * depth + z] = slicesData[z][y * width + i];
                postslice[y * depth + z] = slicesData[z][y * width + i + 1];
            }
        }
        
        segmentConnectedFragmentsSlice(preslice, slice, postslice, depth, height);
        
        for(int y = 0; y < height; y++) {
            for(int z = 0; z < depth; z++) {
                if(slice[y * depth + z] == 0) {
                    slicesData[z][y * width + i] = 0;
                }
            }
        }
        
        
    }
    
    depth = slicesData.length;
    
    preslice = new short[width * depth];
    slice = new short[width * depth];
    postslice = new short[width * depth];

    // Third pass over planes at fixed y, laid out as x * depth + z, with width passed as the plane
    // height.
    for(int i = 1; i < height - 1; i++) {
        for(int x = 0; x < width; x++) {
            for(int z = 0; z < depth; z++) {
                preslice[x * depth + z] = slicesData[z][(i-1) * width + x];
                slice[x * depth + z] = slicesData[z][i * width + x];
                postslice[x * depth + z] = slicesData[z][(i+1) * width + x];
            }
        }
        
        segmentConnectedFragmentsSlice(preslice, slice, postslice, depth, width);
        
        for(int x = 0; x < width; x++) {
            for(int z = 0; z < depth; z++) {
                if(slice[x * depth + z] == 0) {
                    slicesData[z][i * width + x] = 0;
                }
            }
        }
    }
}

/**
 * Removes an object of at least 20 pixels from the middle plane when it overlaps exactly one
 * object in the previous plane and that object is more than 1.5 times both its area and the
 * overlap. If the previous-plane test fails, or finds no overlap, the same test is made against
 * the next plane. An object touching two different labels in the previous plane is kept without
 * checking the next plane. Example: a 100-pixel object overlapping a single 300-pixel object over
 * 80 pixels gives ratios 3 and 3.75, so it is cleared.
 */
private void segmentConnectedFragmentsSlice(short[] preslice, short[] slice, short[] postslice, int width, int height) {
    Vector<Integer> presliceAreas = new Vector<Integer>();
    Vector<Integer> sliceAreas = new Vector<Integer>();
    Vector<Integer> postsliceAreas = new Vector<Integer>();
    
    // Labels all three planes with the configured neighbour count. Each areas vector gets 0 at
    // index 0, so areas.elementAt(label) is that label's pixel count.
    labelObjects(preslice, width, height, _numberOfNeighbours, presliceAreas);
    int sliceCount = labelObjects(slice, width, height, _numberOfNeighbours, sliceAreas);
    labelObjects(postslice, width, height, _numberOfNeighbours, postsliceAreas);
    
    // The same factor bounds both ratios: neighbour area over object area, and neighbour area over
    // overlap.
    double ratioThreshold = 1.5;
    
    // sliceCount is one past the last label, so labels 1 to sliceCount - 1 are visited. Objects
    // under 20 pixels are never removed.
    for(int sliceObjectLabel = 1; sliceObjectLabel < sliceCount; sliceObjectLabel++) {
        if(sliceAreas.elementAt(sliceObjectLabel) >= 20) {
            int intersectionArea = 0;
            boolean stopChecking = false;
            int intersectionLabel = -1;
            // Scanning stops as soon as a second distinct neighbour label appears, because the
            // object then touches more than one object and is kept.
            for(int y = 0; y < height && !stopChecking; y++) {
                int line = y * width;
                
                for(int x = 0; x < width && !stopChecking; x++) {
                    if(slice[line + x] == sliceObjectLabel && preslice[line + x] != 0) {
                        if(intersectionLabel == -1) {
                            intersectionLabel = preslice[line + x];
                        } else if(intersectionLabel != preslice[line + x]) {
                            stopChecking = true;
                        } else {
                            intersectionArea++;
                        }
                    }
                }
            }
            
            if(!stopChecking) {
                // The ratios are computed as doubles. An intersectionLabel of -1 means no overlap
                // at all, which skips removal here and moves on to the next plane.
                if(intersectionLabel != -1 && 
                   ((double)presliceAreas.elementAt(intersectionLabel)/sliceAreas.elementAt(sliceObjectLabel)) > ratioThreshold &&
                   ((double)presliceAreas.elementAt(intersectionLabel)/intersectionArea) > ratioThreshold) {
                    for(int y = 0; y < height; y++) {
                        int line = y * width;
                        
                        for(int x = 0; x < width; x++) {
                            if(slice[line + x] == sliceObjectLabel) {
                                slice[line + x] = 0;
                            }
                        }
                    }
                } else {
                    // Resets the scan state and repeats the same test against the next plane.
                    intersectionArea = 0;
                    stopChecking = false;
                    intersectionLabel = -1;
                    
                    for(int y = 0; y < height && !stopChecking; y++) {
                        int line = y * width;
                        for(int x = 0; x < width && !stopChecking; x++) {
                            if(slice[line + x] == sliceObjectLabel && postslice[line + x] != 0) {
                                if(intersectionLabel == -1) {
                                    intersectionLabel = postslice[line + x];
                                } else if(intersectionLabel != postslice[line + x]) {
                                    stopChecking = true;
                                } else {
                                    intersectionArea++;
                                }
                            }
                        }
                    }
                    
                    if(!stopChecking) {
                        if(intersectionLabel != -1 && 
                           ((double)postsliceAreas.elementAt(intersectionLabel)/sliceAreas.elementAt(sliceObjectLabel)) > ratioThreshold &&
                           ((double)postsliceAreas.elementAt(intersectionLabel)/intersectionArea) > ratioThreshold) {
                            for(int y = 0; y < height; y++) {

                                int line = y * width;
                                for(int x = 0; x < width; x++) {
                                    if(slice[line + x] == sliceObjectLabel) {
                                        slice[line + x] = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
}

/**
 * Labels connected nonzero pixels in place with 1, 2, 3 … in the raster order of their first
 * pixel, appends each object's pixel count to areas, and returns one more than the number of
 * objects. Every value is negated first so that foreground marks unvisited pixels; the input must
 * therefore be non-negative. Example: the 3 by 1 row {255, 0, 255} becomes {1, 0, 2}, areas
 * receives 0, 1, 1, and the method returns 3.
 */
private int labelObjects(short[] data, int width, int height, int connectivity, Vector<Integer> areas) {  
 
    // Offset pairs (dx, dy) read in order. Connectivity 4 reads only the first four pairs, and 8
    // reads all eight.
    int[] locations = {0,-1,-1,0,1,0,0,1,-1,-1,1,-1,-1,1,1,1};

    Vector<Point> checkPoints = new Vector<Point>();

    int nextLabel = 1;
    
    int totalPixels = width * height;
            
    for(int i = 0; i < totalPixels; i++) {
        data[i] = (short)-data[i];
    }

    int loactionEntitySize = 2;
    int loactionsSize = loactionEntitySize * connectivity;
    
    // Placeholder so that area indices line up with labels.
    areas.add(new Integer(0));
    
    for(int y = 0; y < height; y++) {
       
        int line = y * width;
        
        for(int x = 0; x < width; x++) {
            int seedIndex = line + x;
            
            // unprocessed - min value
            if (data[seedIndex] < 0) {
                checkPoints.add(new Point(x, y));
                data[seedIndex] = (short)nextLabel;   
                nextLabel++;
        
                int area = 0;
                
                // Depth-first fill that uses the end of checkPoints as a stack. Each pixel is
                // labelled when pushed, so it is pushed and counted at most once.
                while (checkPoints.size() > 0) {
                    int index = checkPoints.size() - 1;
                    Point testPoint = checkPoints.elementAt(index);
                    checkPoints.removeElementAt(index);

                    area++;
                    for (int i = 0; i < loactionsSize; i = i + loactionEntitySize) {
                        int addX = testPoint.x + locations[i];
                        int addY = testPoint.y + locations[i+1];
            
                        if (addX < width && addY < height &&
                            addX >= 0 && addY >= 0) {

                            if(data[addY * width + addX] < 0) {
                                // data[seedIndex] already holds the current label, so each reached
                                // neighbour copies it.
                                data[addY * width + addX] = data[seedIndex];
                                
                                checkPoints.add(new Point(addX, addY));
                            }
                        }
                    }
                }          
                          
                areas.add(new Integer(area));
            }
        }
    }
    return nextLabel;
}

/**
 * Labels connected nonzero voxels of a stack in place, in scan order z, y, x, appends each
 * object's voxel count to volumes, and returns one more than the number of objects. Connectivity 8
 * or 26 reads all 26 offset triples and any other value reads the first six, so 4 and 6 both give
 * six neighbours. Input voxels must be non-negative, since the same negation marks unvisited
 * foreground.
 */
private int labelObjects(short[][] data, int width, int height, int connectivity, Vector<Integer> volumes) {  
 
    // Offset triples (dx, dy, dz), read three values at a time.
    int[] locations = {0,0,-1,-1,0,0,0,-1,0,0,0,1,1,0,0,0,1,0,-1,-1,-1,0,-1,-1,1,-1,-1,-1,0,-1,1,0,-1,-1,1,-1,0,1,-1,1,1,-1,-1,-1,0,1,-1,0,-1,-1,1,0,-1,1,1,-1,1,-1,0,1,1,0,1,-1,1,1,0,1,1,1,1,1,-1,1,0,1,1,0};
            

    Vector<Point3d> checkPoints = new Vector<Point3d>();

    int nextLabel = 1;
    
    int totalPixels = width * height;
    
    for(int z = 0; z < data.length; z++) {
        for(int i = 0; i < totalPixels; i++) {
            data[z][i] = (short)-data[z][i];
        }
    }

    int loactionEntitySize = 3;

    int numberOfNeighbours = 0;
    
    // Maps the 2D neighbour setting onto a 3D neighbourhood, so an instance built with 8 labels in
    // 26-connectivity.
    if(connectivity == 26 || connectivity == 8) {
        numberOfNeighbours = 26;
    } else {
        numberOfNeighbours = 6;
    }
    
    int loactionsSize = loactionEntitySize * numberOfNeighbours;
    
    volumes.add(new Integer(0));
    
    for(int z = 0; z < data.length; z++) {
        for(int y = 0; y < height; y++) {
           
            int line = y * width;
            
            for(int x = 0; x < width; x++) {
                int seedIndex = line + x;
                
                // unprocessed - min value
                if (data[z][seedIndex] < 0) {
                    // Point3d holds the integer coordinates as doubles, which are cast back to int
                    // when neighbours are computed.
                    checkPoints.add(new Point3d(x, y, z));
                    data[z][seedIndex] = (short)nextLabel;   
                    nextLabel++;
    
                    int volume = 0;
                    
                    while (checkPoints.size() > 0) {
                        int index = checkPoints.size() - 1;
                        Point3d testPoint = checkPoints.elementAt(index);
                        checkPoints.removeElementAt(index);
    
                        volume++;
                        for (int i = 0; i < loactionsSize; i = i + loactionEntitySize) {
                            int addX = (int)testPoint.x + locations[i];
                            int addY = (int)testPoint.y + locations[i+1];
                            int addZ = (int)testPoint.z + locations[i+2];
                
                            if (addX < width && addY < height && addZ < data.length &&
                                addX >= 0 && addY >= 0 && addZ >= 0) {
    
                                if(data[addZ][addY * width + addX] < 0) {
                                    data[addZ][addY * width + addX] = data[z][seedIndex];
                                    
                                    checkPoints.add(new Point3d(addX, addY, addZ));
                                }
                            }
                        }
                    }          
                              
                    volumes.add(new Integer(volume));
                }
            }
        }
    }
    return nextLabel;
}

/**
 * Clears every object whose entry in volumes is at or below threshold, so with 300 an object of
 * 300 voxels is removed and one of 301 stays. volumes must come from labelObjects on the same data
 * so that index i is the size of label i. Index 0 holds 0, so its pass only rewrites zeros, and
 * each removed label costs one full scan of the volume.
 */
private void removeSmallObjects(short[][] data, int width, int height, Vector<Integer> volumes, int threshold) {
    for(int i = 0; i < volumes.size(); i++) {
        if(volumes.elementAt(i) <= threshold) {
            for(int z = 0; z < data.length; z++) {
                for(int y = 0; y < height; y++) {
                    for(int x = 0; x < width; x++) {
                        if(data[z][y * width + x] == i) {
                            data[z][y * width + x] = 0;
                        }
                    }
                }          
            }
        }
    }
}

/**
 * Zeroes every voxel that has a nonzero 26-neighbour with a different value, opening a gap where
 * labels touch. The scan runs in place in z, y, x order, so a voxel already zeroed no longer
 * counts as a different label for later voxels. Where labels 3 and 5 touch, the voxel met first is
 * cleared, and its partner may then survive.
 */
private void removeTouchedBoundaryPixels(short[][] data, int width, int height) {
    int[] locations = {0,0,-1,-1,0,0,0,-1,0,0,0,1,1,0,0,0,1,0,-1,-1,-1,0,-1,-1,1,-1,-1,-1,0,-1,1,0,-1,-1,1,-1,0,1,-1,1,1,-1,-1,-1,0,1,-1,0,-1,-1,1,0,-1,1,1,-1,1,-1,0,1,1,0,1,-1,1,1,0,1,1,1,1,1,-1,1,0,1,1,0};
    int loactionEntitySize = 3;
    int numberOfNeighbours = 26;
    
    int loactionsSize = loactionEntitySize * numberOfNeighbours;
    
    int depth = data.length;
    
    for(int z = 0; z < depth; z++) {
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                int refIndex = y * width + x;

                for(int i = 0; i < loactionsSize; i += loactionEntitySize) {
                    int addX = x + locations[i];
                    int addY = y + locations[i+1];
                    int addZ = z + locations[i+2];
                    
                    if (addX < width && addY < height && addZ < depth &&
                        addX >= 0 && addY >= 0 && addZ >= 0) {
                        int index = addY * width + addX;

                        if(data[addZ][index] != 0 && data[addZ][index] != data[z][refIndex]) {
                            data[z][refIndex] = 0;
                            break;
                        }
                    }
                }
            }
        }
    }
}

//watershed on a probability built from intensity and distance from the background

public BoneFragmentsSegmentationResult boneFragmentsSegmentationImageDistanceProbability(Image[] images, FileInfo[] imgInfos, 
      boolean generateOutInfo) throws Exception {

    // Thresholds and reconstructs the stack as the other fragment pipelines do, then measures
    // distance from the background inside the reconstructed bones. It drops cortical objects of
    // 300 voxels or fewer and floods the cost map from generateWatershedProbability, starting from
    // the remaining cortical objects.
    short[][] bonesData = new short[images.length][];
    short[][] corticalData = new short[images.length][];
    short[][] imagesData = new short[images.length][];
    
    short[][] data = (short[][])null;
    int width = 0;
    int height = 0;
    ColorModel cm = null;
    boolean dataByte = true;
    int numOfComponents = 0;
    
    BoneFragmentsSegmentationResult result = new BoneFragmentsSegmentationResult();    
    
    FileInfo imgInfo = imgInfos[0];
    
    int boneThreshold = 0;
    int corticalThreshold = 0;
    
    if(generateOutInfo) {
        result.CandidateBones = new Image[images.length];
        result.Cortical = new Image[images.length];
        result.Bones = new Image[images.length];
    }
    
    for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
        Image image = convertMedicalShortImageTo255(images[imgIndex]);
        
        data = ImageProcessor.getImageDataShort(image);
        imagesData[imgIndex] = data[0];
        width = ImageProcessor.getWidth(image);
        height = ImageProcessor.getHeight(image);
        cm = ImageProcessor.getColorModel(image);
        dataByte = ImageProcessor.isDataBytes(image);
        
        short[][] mapTable = new short[4][256];
        
        if(imgInfo != null) {
            boneThreshold = ((int) (_boneThreshold - imgInfo.rescaleIntercept) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
            corticalThreshold = ((int) (_corticalThreshold - imgInfo.rescaleIntercept) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
        } else {
            boneThreshold = 190;
            corticalThreshold = 210;
        }

        for (int chn = 0; chn < 3; chn++) {
            for (int i = 0; i < 256; i++) {
                mapTable[chn][i] = 0;
                
                if(i >= boneThreshold) {
                    mapTable[chn][i] = 255;
                }
            }
        }
        
        for(int i = 0; i < 256; i++) {
            mapTable[3][i] = 255;
        }
        
        //create the bones mask
        Image candidateBonesMask = ImageProcessor.ImageRemap(image, mapTable);
        if(generateOutInfo) {
            result.CandidateBones[imgIndex] = candidateBonesMask;
        }
        data = ImageProcessor.getImageDataShort(candidateBonesMask);
        numOfComponents = data.length;
        bonesData[imgIndex] = data[0];
        
        for (int chn = 0; chn < 3; chn++) {
            for (int i = 0; i < 256; i++) {
                mapTable[chn][i] = 0;
                
                if(i >= corticalThreshold) {
                    mapTable[chn][i] = 255;
                }
            }
        }
        
        Image corticalMask = ImageProcessor.ImageRemap(image, mapTable);
        if(generateOutInfo) {
            result.Cortical[imgIndex] = corticalMask;
        }
        data = ImageProcessor.getImageDataShort(corticalMask);

        corticalData[imgIndex] = data[0];

    }
    
    // corticalDataSave first acts as the wall for the distance step, then as the marker labels
    // after labelling and pruning; the original arrays go only to reconstructBuffer.
    short[][] corticalDataSave = new short[images.length][];
    
    for(int i = 0; i < corticalDataSave.length; i++) {
        corticalDataSave[i] = new short[corticalData[i].length];
        System.arraycopy(corticalData[i], 0, corticalDataSave[i], 0, corticalData[i].length);
    }
    
    ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
    short[][] reconstructedData = reconstruct.reconstructBuffer(bonesData, corticalData, width, height, images.length);
    
    if(generateOutInfo) {
        data = new short[numOfComponents][width * height];
        
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
            
            for(int i = 0; i < data.length; i++) {
                if(i != 3) {
                    System.arraycopy(reconstructedData[imgIndex], 0, data[i], 0, data[i].length);
                }
            }
            
            result.Bones[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
    
        }
    }
    
    //distance from the background inside the reconstructed bones
    int maxDistance = 15;
    
    // Uses 26 neighbours whatever the configured count and stops after 15 layers. The cortical
    // mask blocks the spread, so cortical voxels keep 0.
    short[][] distance = generateDistances(reconstructedData, corticalDataSave, width, height, 26, maxDistance);
    
    if(generateOutInfo) {
        result.Distance = new Image[images.length];
        data = new short[numOfComponents][width * height];
        
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
            System.arraycopy(distance[imgIndex], 0, data[0], 0, data[0].length);
            
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                int index = y * width + x;
                
                 // Negative codes, -1 for background and -2 for voxels queued but never reached,
                 // are shown as 0.
                 if(data[0][index] < 0) {
                    data[0][index] = 0;
                }
                
                // Stretches distances by 255 / maxDistance, so 3 becomes 51 and 15 becomes 255.
                data[0][index] = (short)Math.min(255, (int)data[0][index] * 255 / maxDistance);
            }
        }
        
            for(int i = 1; i < data.length; i++) {
                if(i != 3) {
                    System.arraycopy(data[0], 0, data[i], 0, data[i].length);
                }
            }
            
            result.Distance[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
        }
    }

    Vector<Integer> volumes = new Vector<Integer>();
    // Labels the cortical masks across slices and removes objects of 300 voxels or fewer, so
    // corticalDataSave now holds object labels instead of 255.
    labelObjects(corticalDataSave, width, height, _numberOfNeighbours, volumes);
    removeSmallObjects(corticalDataSave, width, height, volumes, 300);

    // distanceLimit is maxDistance / 2, which is 7 in integer division. Bone voxels at distance 1
    // to 7 get their negated distance in the cost map.
    short[][] probability = generateWatershedProbability(distance, imagesData, reconstructedData, 
        boneThreshold, corticalThreshold, width, height, maxDistance/2);
    
            WatershedGrayscaleMayer watershedMayer = new WatershedGrayscaleMayer(_numberOfNeighbours);
            // 100 equals the value generateWatershedProbability writes for cortical voxels, and
            // maxDistance / 2 equals its distance limit.
            watershedMayer.ProbabilityProcessFilterBuffer(corticalDataSave, probability, width, height, 100, maxDistance/2);
    
    result.WatershedResult = watershedMayer.getPixelsMap3D();
    // One is subtracted from the label count, as in the other automatic pipelines.
    result.NumberOfFragments = watershedMayer.getLabelCount() - 1;

    result.BoneThreshold = _boneThreshold;
    result.MappedBoneThreshold = boneThreshold;
    result.CorticalThreshold = _corticalThreshold;
    result.MappedCorticalThreshold = corticalThreshold;
    
    return result;

}

/**
 * Measures distance in neighbour steps from the background into the object voxels of data, layer
 * by layer, for up to maxDistance layers. Background is the zero region reachable from voxel (0,
 * 0, 0) and is coded -1; the first layer is every non-wall object voxel touching it. A voxel gets
 * distance d when it is first reached in layer d, and wall voxels are never entered. When the loop
 * stops, voxels queued for the next layer keep -2 and voxels never reached keep 0.
 */
private short[][] generateDistances(short[][] data, short[][] wall, 
      int width, int height, int numberOfNeighbours, int maxDistance) {
    
    int depth = data.length;
    
    // create result of depth height width of current estimate on each slice
    short[][] distances = new short[depth][width * height];
    
    //use -1 for background label
    short backgroundLabel = -1;
    // markLabel flags voxels already queued, so no voxel is queued twice.
    short markLabel = -2;
    short unprocessedDistanceLabel = 0;
    //set all background points to bg label
    labelBackground(data, distances, width, height, numberOfNeighbours, backgroundLabel);
    
    short dist = 1;
    // The separator is a unique object compared by reference. It marks the end of one distance
    // layer in the queue, so its coordinates never matter.
    Point3i seperator = new Point3i(-1,-1,-1);
    Vector<Point3i> points = new Vector<Point3i>();
    initDistancePoints(points, distances, wall, width, height, numberOfNeighbours, backgroundLabel, markLabel);
    points.add(seperator);
    
    // Points are taken from the front and appended at the back. The queue is therefore first-in
    // first-out, and the layers are processed in order.
    while(points.size() > 0) {
        Point3i distPoint = points.get(0);
        points.remove(0);
        
        if(distPoint != seperator) {
            distances[distPoint.z][distPoint.y * width + distPoint.x] = dist;
            //add all unprocessed neighbours outside the wall
            addNextDistancePointsToList(
               distPoint, points, distances, wall, width, height, numberOfNeighbours, 
                  unprocessedDistanceLabel, markLabel);
        } else {
            // At a separator with nothing left queued, every reachable voxel has its distance.
            // Otherwise the next layer starts unless dist already equals maxDistance: with 15, the
            // fifteenth layer gets 15 and no voxel gets 16.
            if(points.size() == 0) {
                break;
            } else if(dist >= maxDistance) {
                break;
            }
            dist++;
            points.add(seperator);
        }
    }

    return distances;
}

/**
 * Flood-fills backgroundLabel through the zero voxels of data, connected by numberOfNeighbours,
 * starting at voxel (0, 0, 0), which is labelled whatever its value. Zero regions not connected to
 * that corner stay unlabelled. A backgroundLabel of 0 returns at once, because 0 cannot be told
 * apart from an unlabelled entry.
 */
private void labelBackground(short[][] data, short[][] labeled, 
        int width, int height, int numberOfNeighbours, short backgroundLabel) {
           
    int[] locations = {0,0,-1,-1,0,0,0,-1,0,0,0,1,1,0,0,0,1,0,-1,-1,-1,0,-1,-1,1,-1,-1,-1,0,-1,1,0,-1,-1,1,-1,0,1,-1,1,1,-1,-1,-1,0,1,-1,0,-1,-1,1,0,-1,1,1,-1,1,-1,0,1,1,0,1,-1,1,1,0,1,1,1,1,1,-1,1,0,1,1,0};

    if(backgroundLabel == 0) {
        return;
    }

    Vector<Point3i> checkPoints = new Vector<Point3i>();

    int depth = data.length;
    
    int totalPixels = width * height;

    int loactionEntitySize = 3;
    int loactionsSize = loactionEntitySize * numberOfNeighbours;
    
    checkPoints.add(new Point3i(0, 0, 0));
    labeled[0][0] = backgroundLabel;
    
    // Stack order is enough here, because only reachability matters, not distance.
    while(checkPoints.size() > 0) {
        int index = checkPoints.size() - 1;
        Point3i testPoint = checkPoints.elementAt(index);
        checkPoints.removeElementAt(index);

        for (int i = 0; i < loactionsSize; i = i + loactionEntitySize) {
            int addX = testPoint.x + locations[i];
            int addY = testPoint.y + locations[i+1];
            int addZ = testPoint.z + locations[i+2];

            if (addX < width && addY < height && addZ < depth &&
                addX >= 0 && addY >= 0 && addZ >= 0) {

                if(data[addZ][addY * width + addX] == 0) {
                    //is not already labeled background
                    if(labeled[addZ][addY * width + addX] != backgroundLabel) {
                        labeled[addZ][addY * width + addX] = backgroundLabel;
                        
                        checkPoints.add(new Point3i(addX, addY, addZ));
                    }
                }
            }
        }
    }          
}

/**
 * Seeds the first distance layer. Each voxel that is not background and not in the wall (any voxel
 * when wall is null) and has a background neighbour is marked and queued once; the search stops at
 * the first such neighbour. Slice order decides the queue order but not the distances.
 */
private void initDistancePoints(Vector<Point3i> points, short[][] distances, short[][] wall,
        int width, int height,
        int numberOfNeighbours, short backgroundLabel, short markLabel) {
           
    int[] locations = {0,0,-1,-1,0,0,0,-1,0,0,0,1,1,0,0,0,1,0,-1,-1,-1,0,-1,-1,1,-1,-1,-1,0,-1,1,0,-1,-1,1,-1,0,1,-1,1,1,-1,-1,-1,0,1,-1,0,-1,-1,1,0,-1,1,1,-1,1,-1,0,1,1,0,1,-1,1,1,0,1,1,1,1,1,-1,1,0,1,1,0};

    int depth = distances.length;
    
    int loactionEntitySize = 3;
    int loactionsSize = loactionEntitySize * numberOfNeighbours;
    
    for(int z = 0; z < depth; z++) {
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                if(distances[z][y * width + x] != backgroundLabel && (wall == null || wall[z][y * width + x] == 0)) {
                    for (int i = 0; i < loactionsSize; i = i + loactionEntitySize) {
                        int addX = x + locations[i];
                        int addY = y + locations[i+1];
                        int addZ = z + locations[i+2];
           
                        if (addX < width && addY < height && addZ < depth &&
                            addX >= 0 && addY >= 0 && addZ >= 0) {

                            if(distances[addZ][addY * width + addX] == backgroundLabel) {
                                distances[z][y * width + x] = markLabel;
                                points.add(new Point3i(x,y,z));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }          
}

/**
 * Queues each neighbour of curPoint that still holds unprocessedDistanceLabel and lies outside the
 * wall, marking it first so that later points in the same layer skip it. Background, marked and
 * already measured voxels are never queued again.
 */
private void addNextDistancePointsToList(Point3i curPoint, 
    Vector<Point3i> points, short[][] distances, short[][] wall,
    int width, int height,
    int numberOfNeighbours, short unprocessedDistanceLabel, short markLabel) {

    int[] locations = {0,0,-1,-1,0,0,0,-1,0,0,0,1,1,0,0,0,1,0,-1,-1,-1,0,-1,-1,1,-1,-1,-1,0,-1,1,0,-1,-1,1,-1,0,1,-1,1,1,-1,-1,-1,0,1,-1,0,-1,-1,1,0,-1,1,1,-1,1,-1,0,1,1,0,1,-1,1,1,0,1,1,1,1,1,-1,1,0,1,1,0};

    int depth = distances.length;
    
    int loactionEntitySize = 3;
    int loactionsSize = loactionEntitySize * numberOfNeighbours;
    
    for (int i = 0; i < loactionsSize; i = i + loactionEntitySize) {
        int addX = curPoint.x + locations[i];
        int addY = curPoint.y + locations[i+1];
        int addZ = curPoint.z + locations[i+2];

        if (addX < width && addY < height && addZ < depth &&
            addX >= 0 && addY >= 0 && addZ >= 0) {
            
            if(distances[addZ][addY * width + addX] == unprocessedDistanceLabel &&
               (wall == null || wall[addZ][addY * width + addX] == 0)) {
                distances[addZ][addY * width + addX] = markLabel;
                points.add(new Point3i(addX, addY, addZ));
            }
        }
    }
}

/**
 * Builds a per-voxel cost map. Voxels outside the bone mask get 0, voxels at or above the cortical
 * threshold get 100, and voxels within distanceLimit of the background get the negated distance.
 * Every other voxel gets its intensity stretched onto 1–99: with thresholds 190 and 210, gray 200
 * gives (10 * 99) / 20 + 1 = 50, and gray 209 gives 95. Distance codes 0, -1 and -2 fall through
 * to the intensity branch.
 */
private short[][] generateWatershedProbability(short[][] distance, short[][] imagesData, 
        short[][] bonesData,
        int boneThreshold, int corticalThreshold, 
        int width, int height, int distanceLimit) {
            
    int depth = imagesData.length;
    
    // create result of depth height width of current estimate on each slice
    short[][] probability = new short[depth][height * width];
    
    // Intensities are on the 0–255 scale and the thresholds are their mapped counterparts, so both
    // sides of each comparison use one scale.
    for(int z = 0; z < depth; z++) {
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                int pixelIndex = y * width + x;
                
                if(bonesData[z][pixelIndex] == 0) {
                    //background
                    probability[z][pixelIndex] = 0;
                } else if(imagesData[z][pixelIndex] >= corticalThreshold) {
                    //cortical bone
                    probability[z][pixelIndex] = 100;
                } else {
                    //bone below the cortical threshold
                    if(distance[z][pixelIndex] > 0 && 
                        distance[z][pixelIndex] <= distanceLimit) {
                        //close to background
                        probability[z][pixelIndex] = (short)-distance[z][pixelIndex];
                    } else {
                        //scale intensity between the bone and cortical thresholds
                        probability[z][pixelIndex] = (short)(((imagesData[z][pixelIndex] - boneThreshold) * 99) / (corticalThreshold - boneThreshold) + 1);

                    }
                }
            }
        }
    }

    return probability;
}
 
/**
 * Thresholds and reconstructs the stack, removes cortical objects of 300 voxels or fewer, then
 * builds one probability volume per remaining cortical object with generateBaysianProbability and
 * floods them with BaysianProbabilityProcessFilterBuffer. There is no background-distance step, so
 * every bone voxel outside the cortex gets a scaled posterior. Preview images cover the candidate,
 * cortical and reconstructed masks when generateOutInfo is true.
 */
public BoneFragmentsSegmentationResult boneFragmentsSegmentationImageBaysianProbability
    (Image[] images, FileInfo[] imgInfos, boolean generateOutInfo) throws Exception {

    short[][] bonesData = new short[images.length][];
    short[][] corticalData = new short[images.length][];
    short[][] imagesData = new short[images.length][];
    
    short[][] data = (short[][])null;
    int width = 0;
    int height = 0;
    ColorModel cm = null;
    boolean dataByte = true;
    int numOfComponents = 0;
    
    BoneFragmentsSegmentationResult result = new BoneFragmentsSegmentationResult();    
    
    FileInfo imgInfo = imgInfos[0];
    
    int boneThreshold = 0;
    int corticalThreshold = 0;
    
    if(generateOutInfo) {
        result.CandidateBones = new Image[images.length];
        result.Cortical = new Image[images.length];
        result.Bones = new Image[images.length];
    }
    
    for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
        Image image = convertMedicalShortImageTo255(images[imgIndex]);
        
        data = ImageProcessor.getImageDataShort(image);
        imagesData[imgIndex] = data[0];
        width = ImageProcessor.getWidth(image);
        height = ImageProcessor.getHeight(image);
        cm = ImageProcessor.getColorModel(image);
        dataByte = ImageProcessor.isDataBytes(image);
        
        short[][] mapTable = new short[4][256];
        
        if(imgInfo != null) {
            boneThreshold = ((int) (_boneThreshold - imgInfo.rescaleIntercept) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
            corticalThreshold = ((int) (_corticalThreshold - imgInfo.rescaleIntercept) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
        } else {
            boneThreshold = 190;
            corticalThreshold = 210;
        }

        for (int chn = 0; chn < 3; chn++) {
            for (int i = 0; i < 256; i++) {
                mapTable[chn][i] = 0;
                
                if(i >= boneThreshold) {
                    mapTable[chn][i] = 255;
                }
            }
        }
        
        for(int i = 0; i < 256; i++) {
            mapTable[3][i] = 255;
        }
        
        //create the bones mask
        Image candidateBonesMask = ImageProcessor.ImageRemap(image, mapTable);
        if(generateOutInfo) {
            result.CandidateBones[imgIndex] = candidateBonesMask;
        }
        data = ImageProcessor.getImageDataShort(candidateBonesMask);
        numOfComponents = data.length;
        bonesData[imgIndex] = data[0];
        
        for (int chn = 0; chn < 3; chn++) {
            for (int i = 0; i < 256; i++) {
                mapTable[chn][i] = 0;
                
                if(i >= corticalThreshold) {
                    mapTable[chn][i] = 255;
                }
            }
        }
        
        Image corticalMask = ImageProcessor.ImageRemap(image, mapTable);
        if(generateOutInfo) {
            result.Cortical[imgIndex] = corticalMask;
        }
        data = ImageProcessor.getImageDataShort(corticalMask);

        corticalData[imgIndex] = data[0];

    }
    
    // The copy is labelled and pruned below, while the original cortical arrays go only to
    // reconstructBuffer.
    short[][] corticalDataSave = new short[images.length][];
    
    for(int i = 0; i < corticalDataSave.length; i++) {
        corticalDataSave[i] = new short[corticalData[i].length];
        System.arraycopy(corticalData[i], 0, corticalDataSave[i], 0, corticalData[i].length);
    }
    
    ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
    short[][] reconstructedData = reconstruct.reconstructBuffer(bonesData, corticalData, width, height, images.length);
    
    if(generateOutInfo) {
        data = new short[numOfComponents][width * height];
        
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
            
            for(int i = 0; i < data.length; i++) {
                if(i != 3) {
                    System.arraycopy(reconstructedData[imgIndex], 0, data[i], 0, data[i].length);
                }
            }
            
            result.Bones[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
        }
    }

    Vector<Integer> volumes = new Vector<Integer>();
    labelObjects(corticalDataSave, width, height, _numberOfNeighbours, volumes);
    removeSmallObjects(corticalDataSave, width, height, volumes, 300);
    

    // bonesData here holds the per-slice candidate masks, so the probabilities cover candidate
    // bone outside the pruned cortex; the reconstructed masks feed only the preview.
    ArrayList<BasinSpaceData> basinsSpace = generateBaysianProbability(bonesData, corticalDataSave, 
        width, height, imagesData, boneThreshold, corticalThreshold, _numberOfNeighbours);
        
    WatershedGrayscaleMayer watershedMayer = new WatershedGrayscaleMayer(_numberOfNeighbours);
    watershedMayer.BaysianProbabilityProcessFilterBuffer(basinsSpace);
    
    result.WatershedResult = watershedMayer.getPixelsMap3D();
    result.NumberOfFragments = watershedMayer.getLabelCount() - 1;
        
    result.BoneThreshold = _boneThreshold;
    result.MappedBoneThreshold = boneThreshold;
    result.CorticalThreshold = _corticalThreshold;
    result.MappedCorticalThreshold = corticalThreshold;
    
    return result;

}

/**
 * Extends the Bayesian pipeline with background distance. Distances are measured up to 15 layers
 * into the reconstructed bones, walled by the cortex, and passed to
 * generateBaysianProbabilityDistance with a limit of 7. Voxels near the background then keep their
 * distance instead of a probability and are left out of the intensity mapping. Thresholds are
 * mapped from ImageMinIntensityValues rather than the rescale intercept.
 */
public BoneFragmentsSegmentationResult boneFragmentsSegmentationImageBaysianProbabilityDistance
    (Image[] images, FileInfo[] imgInfos, boolean generateOutInfo) throws Exception {

    short[][] bonesData = new short[images.length][];
    short[][] corticalData = new short[images.length][];
    short[][] imagesData = new short[images.length][];
    
    short[][] data = (short[][])null;
    int width = 0;
    int height = 0;
    ColorModel cm = null;
    boolean dataByte = true;
    int numOfComponents = 0;
    
    BoneFragmentsSegmentationResult result = new BoneFragmentsSegmentationResult();    
    
    FileInfo imgInfo = imgInfos[0];
    
    int boneThreshold = 0;
    int corticalThreshold = 0;
    
    if(generateOutInfo) {
        result.CandidateBones = new Image[images.length];
        result.Cortical = new Image[images.length];
        result.Bones = new Image[images.length];
    }
    
    for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
        Image image = convertMedicalShortImageTo255(images[imgIndex]);
        
        data = ImageProcessor.getImageDataShort(image);
        imagesData[imgIndex] = data[0];
        width = ImageProcessor.getWidth(image);
        height = ImageProcessor.getHeight(image);
        cm = ImageProcessor.getColorModel(image);
        dataByte = ImageProcessor.isDataBytes(image);
        
        short[][] mapTable = new short[4][256];
        
        if(imgInfo != null) {
            // Subtracts the stored minimum intensity, not the rescale intercept, before scaling by
            // 255 over the range.
            boneThreshold = ((int) (_boneThreshold - imgInfo.ImageMinIntensityValues) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
            corticalThreshold = ((int) (_corticalThreshold - imgInfo.ImageMinIntensityValues) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
        } else {
            boneThreshold = 190;
            corticalThreshold = 210;
        }

        for (int chn = 0; chn < 3; chn++) {
            for (int i = 0; i < 256; i++) {
                mapTable[chn][i] = 0;
                
                if(i >= boneThreshold) {
                    mapTable[chn][i] = 255;
                }
            }
        }
        
        for(int i = 0; i < 256; i++) {
            mapTable[3][i] = 255;
        }
        
        //create the bones mask
        Image candidateBonesMask = ImageProcessor.ImageRemap(image, mapTable);
        if(generateOutInfo) {
            result.CandidateBones[imgIndex] = candidateBonesMask;
        }
        data = ImageProcessor.getImageDataShort(candidateBonesMask);
        numOfComponents = data.length;
        bonesData[imgIndex] = data[0];
        
        for (int chn = 0; chn < 3; chn++) {
            for (int i = 0; i < 256; i++) {
                mapTable[chn][i] = 0;
                
                if(i >= corticalThreshold) {
                    mapTable[chn][i] = 255;
                }
            }
        }
        
        Image corticalMask = ImageProcessor.ImageRemap(image, mapTable);
        if(generateOutInfo) {
            result.Cortical[imgIndex] = corticalMask;
        }
        data = ImageProcessor.getImageDataShort(corticalMask);

        corticalData[imgIndex] = data[0];

    }
    
    // Two copies are made because labelling rewrites its input: corticalDataSave becomes the
    // pruned marker labels, and corticalDataDistance stays binary as the distance wall.
    short[][] corticalDataSave = new short[images.length][];
    short[][] corticalDataDistance = new short[images.length][];
    
    for(int i = 0; i < corticalDataSave.length; i++) {
        corticalDataSave[i] = new short[corticalData[i].length];
        System.arraycopy(corticalData[i], 0, corticalDataSave[i], 0, corticalData[i].length);
        corticalDataDistance[i] = new short[corticalData[i].length];
        System.arraycopy(corticalData[i], 0, corticalDataDistance[i], 0, corticalData[i].length);
    }
    
    // Progress messages with System.currentTimeMillis() go to standard output between stages and
    // do not affect the results.
    System.out.println("start image reconstruction");
    System.out.println("time ="+System.currentTimeMillis());
    ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
    short[][] reconstructedData = reconstruct.reconstructBuffer(bonesData, corticalData, width, height, images.length);
    
    if(generateOutInfo) {
        data = new short[numOfComponents][width * height];
        
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
            
            for(int i = 0; i < data.length; i++) {
                if(i != 3) {
                    System.arraycopy(reconstructedData[imgIndex], 0, data[i], 0, data[i].length);
                }
            }
            
            result.Bones[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
        }
    }

    System.out.println("Finished image reconstruction");
    System.out.println("time ="+System.currentTimeMillis());
    
    System.out.println("start distance generation");
    int maxDistance = 15;
    
    // Reads the reconstructed bones and the untouched binary cortical copy, so the later
    // relabelling of corticalDataSave cannot change the wall.
    short[][] distance = generateDistances(reconstructedData, corticalDataDistance, 
        width, height, 26, maxDistance);
    
    if(generateOutInfo) {
        result.Distance = new Image[images.length];
        data = new short[numOfComponents][width * height];
        
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
            System.arraycopy(distance[imgIndex], 0, data[0], 0, data[0].length);
            
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                int index = y * width + x;
                
                 if(data[0][index] < 0) {
                    data[0][index] = 0;
                }
                
                data[0][index] = (short)Math.min(255, (int)data[0][index] * 255 / maxDistance);
            }
        }
        
            for(int i = 1; i < data.length; i++) {
                if(i != 3) {
                    System.arraycopy(data[0], 0, data[i], 0, data[i].length);
                }
            }
            
            result.Distance[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
        }
    }

    System.out.println("finished distance generation");
    System.out.println("time ="+System.currentTimeMillis());
    
    System.out.println("start removing small objects");
    Vector<Integer> volumes = new Vector<Integer>();
    labelObjects(corticalDataSave, width, height, _numberOfNeighbours, volumes);
    removeSmallObjects(corticalDataSave, width, height, volumes, 300);
    System.out.println("finished removing small objects");
    System.out.println("time ="+System.currentTimeMillis());
    
    System.out.println("start generating probability");
    // maxDistance / 2 is 7, so distances 1 to 7 replace probabilities in the scaled output passed
    // to the watershed.
    ArrayList<BasinSpaceData> basinsSpace = generateBaysianProbabilityDistance(bonesData, corticalDataSave,
        distance, maxDistance / 2,
        width, height, imagesData, boneThreshold, corticalThreshold, _numberOfNeighbours);
    System.out.println("finished generating probability");
        
    WatershedGrayscaleMayer watershedMayer = new WatershedGrayscaleMayer(_numberOfNeighbours);
    watershedMayer.BaysianProbabilityProcessFilterBuffer(basinsSpace);
    
    result.WatershedResult = watershedMayer.getPixelsMap3D();
    result.NumberOfFragments = watershedMayer.getLabelCount() - 1;
        
    result.BoneThreshold = _boneThreshold;
    result.MappedBoneThreshold = boneThreshold;
    result.CorticalThreshold = _corticalThreshold;
    result.MappedCorticalThreshold = corticalThreshold;
    
    return result;

}

/**
 * Turns cortical objects into per-basin probability volumes for the Bayesian watershed.
 * corticalData is relabelled in place with consecutive labels 1 to n, and every BasinSpaceData
 * keeps a reference to that same relabelled volume as BasinData. Several intermediate lists are
 * reused in place, so Pw, Pdw and their source lists are the same objects under new names.
 */
private ArrayList<BasinSpaceData> generateBaysianProbability(
    short[][] bonesData, short[][] corticalData, int width, int height, 
    short[][] imagesData, int boneThreshold, int corticalThreshold,
    int numberOfNeighbours) {

    //rule - inside cortical outside bone = 0
    //rule - outside cortical inside bone - locate basins
   
    //get distances
    //calculate distance probability (based on 1/distance)
    //get estimated intenties for each pixel
    //map each estimated intensity to actual intensity using all pixel values not in cortical bone
    //calculate likelihood probabilities using actual intensities and basins
    //calculate posterior probability: distance prob and likelihood probabilities
    //scale posterior probabilitiy to fit watershed and apply

    ArrayList<BasinSpaceData> basinSpaceData = new ArrayList<BasinSpaceData>();

    int depth = corticalData.length;
    
    // The returned count fixes the size of every per-basin list, whose index 0 is a placeholder.
    int numberOfBasins = labelCorticalObjectsBaysianProbability(corticalData, width, height, numberOfNeighbours);
    ArrayList<ArrayList<Point3i>> basinsPoints = generateBasinsPoints(numberOfBasins, corticalData, width, height, depth);
    // Brute-force nearest distance from every bone voxel outside the cortex to every voxel of each
    // basin. Its cost grows with basins times voxels times basin size.
    ArrayList<double[][]> distances = generateBasinsDistances(basinsPoints, corticalData, bonesData, width, height, depth);
    
    // Converts those distances in place into priors; Pw below is the same list object, not a copy.
    convertDistancesToProbabilitiesPrior_Pw(distances, corticalData, 
    width, height, depth);
    
    //distances = Pw = Prior
    
    ArrayList<double[][]> Pw = distances;
    
    // Passing null for distances makes each estimate sum the kernel over all points of the basin,
    // so the prior conversion just made does not affect it.
    ArrayList<double[][]> intensities = generateBasinsIntesities(
        basinsPoints, null, corticalData, bonesData, width, height, depth);
    
    // No background distance is given, so every bone voxel outside the cortex contributes to the
    // mapping table.
    double[] MappingTable = GenerateMappingTable(
        intensities, width, height, depth,
        imagesData, bonesData, corticalData, 
        boneThreshold, corticalThreshold, 
        (short[][])null, 0);
    
    // Replaces the estimated intensities in place with gray values on the 0–255 scale, so they can
    // be compared with imagesData.
    mapIntensitiesToPixelValues(intensities, MappingTable, imagesData, width, height, depth, 
        boneThreshold, corticalThreshold);
    
    //pixelValues = intensities
    ArrayList<double[][]> pixelValues = intensities;
    
    convertPixelValuesToProbabilitiesLikelihood_Pdw(pixelValues, imagesData,
        width, height, depth, corticalData, bonesData); 
    //pixelValues = Pdw = likelihood 
    
    ArrayList<double[][]> Pdw = pixelValues;
    
    // Combines likelihood and prior into posteriors held in new arrays; the lists passed in are
    // left as they are.
    ArrayList<double[][]> Pwd = 
        generateProbabilitiesPosterior_Pwd(Pdw, Pw, 
            width, height, depth, corticalData, bonesData);
    //Pwd = probabilities posterior
            
    ArrayList<short[][]> scaledPdw = generateScaledProbabilities(Pwd, 
        width, height, depth, 
        corticalData, bonesData, (short[][])null, 0);

    // Starts at 1 because index 0 of every per-basin list is a placeholder. One BasinSpaceData is
    // made per cortical object.
    for(int basinLabel = 1; basinLabel < scaledPdw.size(); basinLabel++) {
        BasinSpaceData basin = new BasinSpaceData();
        basin.BasinData = corticalData;
        basin.Label = basinLabel;
        basin.SpaceData = scaledPdw.get(basinLabel);
        
        basin.Width = width;
        basin.Height = height;
        basin.Depth = depth;
        
        basinSpaceData.add(basin);
    }
    
    return basinSpaceData;
}

/**
 * Distance-aware basin builder. It differs from generateBaysianProbability in two ways: intensity
 * estimates use only the stored nearest distance, and voxels within maxDistance of the background
 * are excluded from the mapping table. In the scaled output those voxels keep their distance value
 * for every basin.
 */
private ArrayList<BasinSpaceData> generateBaysianProbabilityDistance(
    short[][] bonesData, short[][] corticalData, short[][] backgroundDistance, int maxDistance, int width, int height, 
    short[][] imagesData, int boneThreshold, int corticalThreshold,
    int numberOfNeighbours) {

    //rule - inside cortical outside bone = 0
    //rule - outside cortical inside bone - locate basins
   
    //get distances
    //calculate distance probability (based on 1/distance)
    //get estimated intenties for each pixel
    //map each estimated intensity to actual intensity using all pixel values not in cortical bone
    //calculate likelihood probabilities using actual intensities and basins
    //calculate posterior probability: distance prob and likelihood probabilities
    //scale posterior probabilitiy to fit watershed and apply

    ArrayList<BasinSpaceData> basinSpaceData = new ArrayList<BasinSpaceData>();

    int depth = corticalData.length;
    
    System.out.println("time ="+System.currentTimeMillis());
    System.out.println("Labling cortical objects");

    int numberOfBasins = labelCorticalObjectsBaysianProbability(corticalData, width, height, numberOfNeighbours);
    
    System.out.println("time ="+System.currentTimeMillis());
    System.out.println("generating basins points");
    
    ArrayList<ArrayList<Point3i>> basinsPoints = generateBasinsPoints(numberOfBasins, corticalData, width, height, depth);
    
    System.out.println("time ="+System.currentTimeMillis());
    System.out.println("generating basins distances");
    
    ArrayList<double[][]> distances = generateBasinsDistances(basinsPoints, corticalData, bonesData, width, height, depth);
    
    System.out.println("time ="+System.currentTimeMillis());
    System.out.println("generating basin intensities");

    // Must run before convertDistancesToProbabilitiesPrior_Pw, which overwrites the distances in
    // place. Each estimate here uses the stored nearest distance.
    ArrayList<double[][]> intensities = generateBasinsIntesities(
        basinsPoints, distances, corticalData, bonesData, width, height, depth);
    
    System.out.println("time ="+System.currentTimeMillis());
    System.out.println("generating mapping table");
    
    // Voxels at background distance 1 to maxDistance are skipped when the table averages are
    // formed.
    double[] MappingTable = GenerateMappingTable(
        intensities, width, height, depth,
        imagesData, bonesData, corticalData, 
        boneThreshold, corticalThreshold, 
        backgroundDistance, maxDistance);
    
    mapIntensitiesToPixelValues(intensities, MappingTable, imagesData, width, height, depth, 
        boneThreshold, corticalThreshold);
    
    //pixelValues = intensities
    ArrayList<double[][]> pixelValues = intensities;
    
    System.out.println("time ="+System.currentTimeMillis());
    System.out.println("convertDistancesToProbabilitiesPrior_Pw");
    
    // Only now are the distances turned into priors, after every step that needs the raw distances
    // has run.
    convertDistancesToProbabilitiesPrior_Pw(distances, corticalData, 
    width, height, depth);
    
    //distances = Pw = Prior
    
    ArrayList<double[][]> Pw = distances;
    
    System.out.println("time ="+System.currentTimeMillis());
    System.out.println("convertPixelValuesToProbabilitiesLikelihood_Pdw");
    
    convertPixelValuesToProbabilitiesLikelihood_Pdw(pixelValues, imagesData,
        width, height, depth, corticalData, bonesData); 
    //pixelValues = Pdw = likelihood
    
    ArrayList<double[][]> Pdw = pixelValues;
    
    System.out.println("time ="+System.currentTimeMillis());
    System.out.println("generateProbabilitiesPosterior_Pwd");
    
    ArrayList<double[][]> Pwd = 
        generateProbabilitiesPosterior_Pwd(Pdw, Pw, 
            width, height, depth, corticalData, bonesData);
    //Pwd = probabilities posterior
            
    System.out.println("time ="+System.currentTimeMillis());
    System.out.println("generateScaledProbabilities");
    
    // With backgroundDistance given, voxels at distance 1 to maxDistance keep that distance, and
    // probabilities move up to maxDistance + 1 … 255.
    ArrayList<short[][]> scaledPdw = generateScaledProbabilities(Pwd, 
        width, height, depth, 
        corticalData, bonesData, backgroundDistance, maxDistance);

    for(int basinLabel = 1; basinLabel < scaledPdw.size(); basinLabel++) {
        BasinSpaceData basin = new BasinSpaceData();
        basin.BasinData = corticalData;
        basin.Label = basinLabel;
        basin.SpaceData = scaledPdw.get(basinLabel);
        
        basin.Width = width;
        basin.Height = height;
        basin.Depth = depth;
        
        basinSpaceData.add(basin);
    }
    
    return basinSpaceData;
}

/**
 * Collapses every nonzero voxel to 255 and relabels the cortical volume, so labels that
 * removeSmallObjects left with gaps become consecutive 1 to n. Returns n, the size of volumes
 * minus its placeholder.
 */
private int labelCorticalObjectsBaysianProbability(
    short[][] corticalData, int width, int height, int numberOfNeighbours) {

    int depth = corticalData.length;

    for(int z = 0; z < depth; z++) {
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                if(corticalData[z][y * width + x] != 0) {
                    corticalData[z][y * width + x] = (short)255;
                }
            }
        }  
    }

    Vector<Integer> volumes = new Vector<Integer>();
    labelObjects(corticalData, width, height, numberOfNeighbours, volumes);

    return volumes.size() - 1;
}

/**
 * Groups voxel coordinates by value: entry k lists every voxel whose value is k, and entry 0 stays
 * empty. Every nonzero value must lie between 1 and numberOfBasins, otherwise get throws
 * IndexOutOfBoundsException.
 */
private ArrayList<ArrayList<Point3i>> generateBasinsPoints(
    int numberOfBasins, short[][] corticalData, int width, int height, int depth) {
    
    ArrayList<ArrayList<Point3i>> basinsPoints = new ArrayList<ArrayList<Point3i>>();

    // Uses <= so the list holds numberOfBasins + 1 entries, index 0 included.
    for(int i = 0; i <= numberOfBasins; i++) {
        basinsPoints.add(new ArrayList<Point3i>());
    }

    for(int z = 0; z < depth; z++) {
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                if(corticalData[z][y * width + x] != 0) {
                    basinsPoints.get(corticalData[z][y * width + x]).add(new Point3i(x,y,z));
                }
            }
        }  
    }

    return basinsPoints;
}

/**
 * For each basin, stores the Euclidean distance from every bone voxel outside the cortex to the
 * nearest voxel of that basin; other voxels get 0. Distances are in voxel units with slices one
 * unit apart, and the time is printed per basin and per slice.
 */
private ArrayList<double[][]> generateBasinsDistances(ArrayList<ArrayList<Point3i>> basinsPoints,
    short[][] corticalData, short[][] bonesData, int width, int height, int depth) {

    ArrayList<double[][]> distances = new ArrayList<double[][]>();

    // Index 0 is null so that list positions equal basin labels.
    distances.add(null); 

    for(int basinLabel = 1; basinLabel < basinsPoints.size(); basinLabel++) {
        System.out.println("basin label"+basinLabel+": "+System.currentTimeMillis());
        double[][] basinDistances = new double[depth][height * width];
        distances.add(basinDistances);

        for(int z = 0; z < depth; z++) {
            System.out.println("basin label"+basinLabel+"slice"+z+": "+System.currentTimeMillis());
            
            for(int y = 0; y < height; y++) {
                for(int x = 0; x < width; x++) {

                    basinDistances[z][y * width + x] = 0;
                    if(corticalData[z][y * width + x] == 0 && bonesData[z][y * width + x] != 0) {
                        distances.get(basinLabel)[z][y * width + x] =
                            getMinimumDistance(x, y, z, basinsPoints.get(basinLabel));
                    }
                }
            }  
        }
    }

    return distances;
}

/**
 * Example: for voxel (5, 5, 0) and basin points (2, 1, 0) and (8, 5, 1), the candidates are 5 and
 * about 3.16, so 3.16 is returned. An empty list returns Double.MAX_VALUE.
 */
private double getMinimumDistance(int x, int y, int z, ArrayList<Point3i> basinPoints) {
    double minDistance = Double.MAX_VALUE;

    for(int index = 0; index < basinPoints.size(); index++) {
        Point3i p = basinPoints.get(index);
        double distance = Math.sqrt(((x - p.x) * (x - p.x)) + ((y - p.y) * (y - p.y)) + ((z - p.z) * (z - p.z)));
        
        if(distance < minDistance) {
            minDistance = distance;
        }
    }

    return minDistance;
}


/**
 * Rewrites the per-basin distances in place into priors. A cortical voxel gets 1 for its own label
 * and 0 for every other basin. Any other voxel gets each basin's inverse distance divided by the
 * sum of inverses: distances 2 and 4 give 0.5 and 0.25, a sum of 0.75, and priors of 0.667 and
 * 0.333. Voxels whose distances are all 0, such as those outside the bone mask, stay 0.
 */
private void convertDistancesToProbabilitiesPrior_Pw(ArrayList<double[][]> distances, 
    short[][] corticalData, int width, int height, int depth) {

    for(int z = 0; z < depth; z++) {
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                int locationIndex = y * width + x; 
                
                if(corticalData[z][locationIndex] != 0) {
                    for(int basinLabel = 1; basinLabel < distances.size(); basinLabel++) {
                        if(basinLabel != corticalData[z][locationIndex]) {
                            distances.get(basinLabel)[z][locationIndex] = 0;
                        } else {
                            distances.get(basinLabel)[z][locationIndex] = 1;
                        }
                    }
                } else {
                    //calculate inv distance sum
                    double invert_dist_sum = 0;

                    for(int basinLabel = 1; basinLabel < distances.size(); basinLabel++) {
                        if(distances.get(basinLabel)[z][locationIndex] != 0) {
                            invert_dist_sum = invert_dist_sum + (1 / distances.get(basinLabel)[z][locationIndex]);
                        }
                    }
                    
                    //divide each inv distance by sum
                    if(invert_dist_sum == 0) {
                        for(int basinLabel = 1; basinLabel < distances.size(); basinLabel++) {
                            distances.get(basinLabel)[z][locationIndex] = 0;
                        }
                    } else {
                        for(int basinLabel = 1; basinLabel < distances.size(); basinLabel++) {
                            distances.get(basinLabel)[z][locationIndex] 
                            = (1 / distances.get(basinLabel)[z][locationIndex]) / invert_dist_sum;
                        }
                    }
                }
            }
        }
    }
}

/**
 * Estimates an intensity for every bone voxel outside the cortex, per basin, with the kernel 2 /
 * (1 + d * d). It uses the stored nearest distance when distances is given, or sums the kernel
 * over all basin voxels when distances is null. Other voxels get 0, which
 * mapIntensitiesToPixelValues uses to skip them.
 */
private ArrayList<double[][]> generateBasinsIntesities(ArrayList<ArrayList<Point3i>> basinsPoints,
    ArrayList<double[][]> distances, short[][] corticalData, short[][] bonesData, 
    int width, int height, int depth) {

    ArrayList<double[][]> intesities = new ArrayList<double[][]>();

    intesities.add(null); 

    for(int basinLabel = 1; basinLabel < basinsPoints.size(); basinLabel++) {
        double[][] basinIntesities = new double[depth][height * width];
        intesities.add(basinIntesities);

        for(int z = 0; z < depth; z++) {
            for(int y = 0; y < height; y++) {
                for(int x = 0; x < width; x++) {

                    basinIntesities[z][y * width + x] = 0;
                    if(corticalData[z][y * width + x] == 0 && bonesData[z][y * width + x] != 0) {
                        if(distances != null) {
                            intesities.get(basinLabel)[z][y * width + x] =
                                getEstimatedIntesity(distances.get(basinLabel)[z][y * width + x]);
                        } else {
                            intesities.get(basinLabel)[z][y * width + x] =
                                getEstimatedIntesity(x, y, z, basinsPoints.get(basinLabel));
                        }
                    }
                }
            }  
        }
    }

    return intesities;
}

/**
 * Sums the kernel 2a / (a² + d²) with a = 1 over every basin voxel, so larger nearby basins give
 * higher values. Two basin voxels at distances 1 and 3 give 1.0 + 0.2 = 1.2.
 */
private double getEstimatedIntesity(int x, int y, int z, ArrayList<Point3i> basinPoints) {
    double intesity = 0;
    double a = 1.0;
    double a2 = a * a;

    for(int index = 0; index < basinPoints.size(); index++) {
        Point3i p = basinPoints.get(index);
        double distance = Math.sqrt(((x - p.x) * (x - p.x)) + ((y - p.y) * (y - p.y)) + ((z - p.z) * (z - p.z)));
        
        intesity = intesity + (2 * a / (a2 + (distance * distance)));
    }

    return intesity;
}

/**
 * Single-term kernel: distance 0 gives 2, distance 1 gives 1 and distance 3 gives 0.2.
 */
private double getEstimatedIntesity(double distance) {
    double a = 1.0;
    double a2 = a * a;
    
    double intesity = 2 * a / (a2 + (distance * distance));

    return intesity;
}

/**
 * Maps each gray value from boneThreshold to corticalThreshold - 1 to the mean summed intensity
 * estimate of the bone voxels outside the cortex that have that gray value. Empty bins between
 * filled ones are interpolated linearly, and empty bins at either end are extrapolated with the
 * slope of the nearest two bins. Bins outside the range keep -1. When backgroundDistance is given,
 * voxels at distance 1 to maxDistance are left out of the averages.
 */
private double[] GenerateMappingTable(
        ArrayList<double[][]> intensities, int width, int height, int depth,
        short[][] imagesData, short[][] bonesData, short[][] corticalData, 
        int boneThreshold, int corticalThreshold, //boneThreshold and corticalThreshold bound the used range of the mapping table
        short[][] backgroundDistance, int maxDistance) {
    
    int[] counts = new int[256];
    double[] mappingTable = new double[256];
    
    // entries outside the bone to cortical range are unused
    for(int i = 0; i < boneThreshold; i++) {
        mappingTable[i] = -1;
    }
    
    for(int i = corticalThreshold; i < 256; i++) {
        mappingTable[i] = -1;  
    }
    
    // sum of the estimated intensities of all basins for each pixel
    double[][] allSum = new double[depth][height * width];
    
    for(int z = 0; z < depth; z++) {
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                
                int index = y * width + x;
                
                if(backgroundDistance == null || backgroundDistance[z][index] <= 0 || 
                    backgroundDistance[z][index] > maxDistance) {
                    
                    for(int basinLabel = 1; basinLabel < intensities.size(); basinLabel++) {
                        allSum[z][index] += intensities.get(basinLabel)[z][index];
                    }
                }
            }
        }
    }
    
    // bin the summed estimated intensities by the actual pixel intensity
    for(int z = 0; z < depth; z++) {
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                
                int index = y * width + x;
                
                if(corticalData[z][index] == 0 && bonesData[z][index] != 0 &&
                    (backgroundDistance == null || backgroundDistance[z][index] <= 0 || 
                     backgroundDistance[z][index] > maxDistance)) {
                    // The voxel's gray value indexes the table directly. For voxels inside bone
                    // and outside cortex it lies in [boneThreshold, corticalThreshold) when both
                    // masks come from those thresholds.
                    mappingTable[imagesData[z][index]] += allSum[z][index];
                    counts[imagesData[z][index]]++;
                }
            }
        }
    }

    // average each bin
    for(int i = boneThreshold; i < corticalThreshold; i++) {
        if(counts[i] != 0) {
            mappingTable[i] = mappingTable[i] / (double)counts[i];
        }
    }
    
    int preFilledIndex = -1;
    int postFilledIndex = -1;            

    // interpolate the empty bins between filled ones
    for(int i = boneThreshold; i < corticalThreshold; i++) {
        // A filled bin only moves the left anchor forward.
        if(counts[i] != 0) {
            preFilledIndex = i;
            
        } else {
            if(preFilledIndex != -1) {
                postFilledIndex = -1;
                
                // The inner loop advances the outer index to the next filled bin, so the outer
                // loop resumes just after it.
                for(i++; i < corticalThreshold; i++) {
                    if(counts[i] != 0) {
                        postFilledIndex = i;
                        break;
                    }
                }
                
                if(postFilledIndex != -1) {
                    // Example: with bin 200 at 0.8 and bin 204 at 0.4, bins 201 to 203 become 0.7,
                    // 0.6 and 0.5.
                    for(int fillIndex = preFilledIndex + 1; fillIndex < postFilledIndex; fillIndex++) {
                        //take weighted estimate between pre and post
                        mappingTable[fillIndex] = mappingTable[preFilledIndex] +
                            ((fillIndex - preFilledIndex) * 
                            (mappingTable[postFilledIndex] - mappingTable[preFilledIndex]) / (postFilledIndex - preFilledIndex));
                        
                        // Bins filled by interpolation get count -1, so the end checks below treat
                        // them as no longer empty.
                        counts[fillIndex] = -1;    
                    }
                    preFilledIndex = postFilledIndex;
                }
            }
        }
    }
    
    // extrapolate the empty bins at the start of the range
    if(counts[boneThreshold] == 0) {
            int startIndex;
                    
        // Finds the first non-empty bin and continues the slope of its first two bins backwards.
        // If bin 195 is 0.9 and bin 196 is 0.85, the step is 0.05, so bins 194 and 193 become 0.95
        // and 1.0.
        for(startIndex = boneThreshold; startIndex < corticalThreshold; startIndex++) {
            if(counts[startIndex] != 0) {
                break;
            }
        }

        double step = mappingTable[startIndex] - mappingTable[startIndex + 1];
        
        for (startIndex--; startIndex >= boneThreshold; startIndex--) {
            mappingTable[startIndex] = mappingTable[startIndex + 1] + step;
            
            counts[startIndex] = -1;    
        }
    }
    
    // extrapolate the empty bins at the end of the range
    if(counts[corticalThreshold - 1] == 0) {
        int startIndex;

        // Mirrors the start case forwards from the last non-empty bin. With bin 205 at 0.3 and bin
        // 204 at 0.35, the step is -0.05 and bin 206 becomes 0.25.
        for(startIndex = corticalThreshold - 1; startIndex >= boneThreshold; startIndex--) {
            if(counts[startIndex] != 0) {
                break;
            }
        }

        double step = mappingTable[startIndex] - mappingTable[startIndex - 1];
        
        for (startIndex++; startIndex < corticalThreshold; startIndex++) {
            mappingTable[startIndex] = mappingTable[startIndex - 1] + step;
            
            counts[startIndex] = -1;    
        }
    }
    
    return mappingTable;
}

/**
 * Replaces each nonzero estimated intensity in place with the gray value whose table entry matches
 * it; the voxel's actual gray value breaks ties between several matches. Zeros, which mark voxels
 * outside the bone or inside the cortex, are left unchanged.
 */
private void mapIntensitiesToPixelValues(ArrayList<double[][]> intensities, double[] mappingTable, short[][] imagesData,
    int width, int height, int depth, int boneThreshold, int corticalThreshold) {
    
    for(int basinLabel = 1; basinLabel < intensities.size(); basinLabel++) {
        
        for(int z = 0; z < depth; z++) {
            for(int y = 0; y < height; y++) {
                for(int x = 0; x < width; x++) {

                    int index = y * width + x;
                    
                    if(intensities.get(basinLabel)[z][index] != 0) {
                        intensities.get(basinLabel)[z][index] = calculatePixelValue(intensities.get(basinLabel)[z][index], 
                            mappingTable, imagesData[z][index], boneThreshold, corticalThreshold);
                    }
                }
            }
        }
    }
}

/**
 * Inverse lookup in the mapping table between startMapIndex and endMapIndex - 1. Each pair of
 * adjacent bins whose values bracket value, in either direction, yields the nearer of the two
 * bins. Because the table need not be monotonic, the hit closest to refValue wins. Example: with
 * bin 200 at 0.6 and bin 201 at 0.5, value 0.58 is nearer 0.6 and gives 200. With no bracket, a
 * value below the first bin is scaled by startMapIndex over that bin's value, and any other value
 * gives endMapIndex - 1.
 */
private double calculatePixelValue(double value, double[] mappingTable, int refValue, int startMapIndex, int endMapIndex) {
    int pixelValue = -1;
    int estIndex;
    
    for(int index = startMapIndex; index < endMapIndex - 1; index++) {
        if((value >= mappingTable[index] && value < mappingTable[index + 1]) || 
            (value <= mappingTable[index] && value > mappingTable[index + 1])) {
            
            if(Math.abs(value - mappingTable[index]) > Math.abs(value - mappingTable[index + 1])) {
                estIndex = index + 1;
            } else {
                estIndex = index;
            }
            
            if(pixelValue == -1) {
                pixelValue = estIndex;
            } else if(Math.abs(pixelValue - refValue) > Math.abs(estIndex - refValue)) {
                pixelValue = estIndex;
            }
        }
    }
    
    if(pixelValue == -1) {
        if(value < mappingTable[startMapIndex]) {
            pixelValue = (int)((value * startMapIndex) / mappingTable[startMapIndex]);
        } else {
                pixelValue = endMapIndex - 1;
        }
    }
    
    return pixelValue;
}

/**
 * Rewrites the predicted gray values in place into likelihoods. A cortical voxel gets 1 for its
 * own label and 0 otherwise. Any other bone voxel gets the Laplace density (1 / 2b)
 * exp(-|predicted - actual| / b) with b = 2: a difference of 0 gives 0.25, and a difference of 2
 * gives about 0.092. Voxels outside the bone mask are not touched.
 */
private void convertPixelValuesToProbabilitiesLikelihood_Pdw(ArrayList<double[][]> pixelValues,
    short[][] imagesData, int width, int height, int depth, short[][] corticalData, short[][] bonesData) {

    double b = 2.0;
    
    for(int z = 0; z < depth; z++) {
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                int index = y * width + x;
                
                if(bonesData[z][index] != 0) {
                    if(corticalData[z][index] != 0) {
                        for(int basinLabel = 1; basinLabel < pixelValues.size(); basinLabel++) {
                            if(basinLabel == corticalData[z][index]) {
                                pixelValues.get(basinLabel)[z][index] = 1.0;
                            } else {
                                pixelValues.get(basinLabel)[z][index] = 0.0;
                            }
                        }
                    } else {
                        for(int basinLabel = 1; basinLabel < pixelValues.size(); basinLabel++) {
                            double dif = Math.abs(pixelValues.get(basinLabel)[z][index] - 
                                            imagesData[z][index]);
                            pixelValues.get(basinLabel)[z][index] = (1 / (2 * b)) * Math.exp(-dif/b);
                        }
                    }
                }
            }
        }
    }
}

// Pdw = likelihood Pw = prior
ArrayList<double[][]> generateProbabilitiesPosterior_Pwd(ArrayList<double[][]> Pdw, ArrayList<double[][]> Pw,
    int width, int height, int depth, short[][] corticalData, short[][] bonesData) {

    // For each basin and each bone voxel outside the cortex, the posterior is likelihood times
    // prior divided by the sum of those products over all basins. Likelihoods 0.25 and 0.092 with
    // priors 0.667 and 0.333 give products 0.167 and 0.031, so the posteriors are about 0.84 and
    // 0.16. Other voxels, and voxels where every product is 0, stay 0.
    ArrayList<double[][]> Pwd = new ArrayList<double[][]>();
    Pwd.add(null);
    
    for(int i = 1; i < Pdw.size(); i++) {
        Pwd.add(new double[depth][width * height]);
    }
            
    for(int z = 0; z < depth; z++) {
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                int index = y * width + x;
                
                if(bonesData[z][index] != 0 && corticalData[z][index] == 0) {
                    double sum = 0;
                    
                    for(int basinLabel = 1; basinLabel < Pdw.size(); basinLabel++) {
                        sum = sum + (Pdw.get(basinLabel)[z][index] * Pw.get(basinLabel)[z][index]);
                    }
                    
                    for(int basinLabel = 1; basinLabel < Pdw.size(); basinLabel++) {
                        if(sum == 0) {
                            Pwd.get(basinLabel)[z][index] = 0;
                        } else {
                            Pwd.get(basinLabel)[z][index] = 
                                (Pdw.get(basinLabel)[z][index] * Pw.get(basinLabel)[z][index]) / sum;
                        }
                    }
                }
            }
        }
    }
    
    return Pwd;
}

/**
 * Converts posteriors to shorts for the watershed, using one minimum and maximum taken over every
 * basin and every bone voxel outside the cortex, so all basins share one scale. Values are
 * stretched onto offset … 255 with rounding, where offset is 1, or maxDistance + 1 when
 * backgroundDistance is given. With offset 8, minimum 0 and maximum 1, a posterior of 0.5 gives
 * 0.5 * 247 + 0.5 + 8 = 132. Voxels outside that region stay 0.
 */
ArrayList<short[][]> generateScaledProbabilities(ArrayList<double[][]> Pwd, 
    int width, int height, int depth,
    short[][] corticalData, short[][] bonesData, short[][] backgroundDistance, int maxDistance) {

    ArrayList<short[][]> scaled = new ArrayList<short[][]>();
    scaled.add(null);
    
    for(int i = 1; i < Pwd.size(); i++) {
        scaled.add(new short[depth][width * height]);
    }

    // The starting values lie outside the 0 to 1 range of the posteriors, so the first voxel
    // checked sets both bounds.
    double max_p = -1;
    double min_p = 1000;
    
    for(int z = 0; z < depth; z++) {
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                int index = y * width + x;
                
                if(bonesData[z][index] != 0 && corticalData[z][index] == 0) {
                    for(int basinLabel = 1; basinLabel < Pwd.size(); basinLabel++) {

                        if(Pwd.get(basinLabel)[z][index] > max_p) {
                            max_p = Pwd.get(basinLabel)[z][index];
                        }
                        
                        if(Pwd.get(basinLabel)[z][index] < min_p) {
                            min_p = Pwd.get(basinLabel)[z][index];
                        }
                        
                    }
                }
            }
        }
    }
    
    int offset = 1;
    
    if(backgroundDistance != null)
    {
        offset = maxDistance+1;
    }
            
    for(int z = 0; z < depth; z++) {
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                int index = y * width + x;
                
                if(bonesData[z][index] != 0 && corticalData[z][index] == 0) {
                    for(int basinLabel = 1; basinLabel < Pwd.size(); basinLabel++) {
                        double value = Pwd.get(basinLabel)[z][index];
                        
                        // These voxels take the distance itself, 1 to maxDistance, which stays
                        // below offset and therefore below every scaled probability.
                        if(backgroundDistance != null && backgroundDistance[z][index] > 0 && 
                            backgroundDistance[z][index] <= maxDistance) {
                            scaled.get(basinLabel)[z][index] = 
                                (short)backgroundDistance[z][index];
                        } else {
                            scaled.get(basinLabel)[z][index] = 
                                (short)(((value - min_p) * (255 - offset) / (max_p - min_p)) + 0.5 + offset);
                        }
                    }
                }
            }
        }
    }
    
    return scaled;
}

//passes only the labeled cortical spaces, without probability data
public BoneFragmentsSegmentationResult boneFragmentsSegmentationImageBaysianProbabilityDistanceCortexOnly
    (Image[] images, FileInfo[] imgInfos, boolean generateOutInfo) throws Exception {

    // Runs the same masks, reconstruction, distance step and pruning as the Bayesian distance
    // pipeline, with thresholds mapped from the rescale intercept. The basin list it passes to the
    // watershed carries only cortical labels, with SpaceData null.
    short[][] bonesData = new short[images.length][];
    short[][] corticalData = new short[images.length][];
    short[][] imagesData = new short[images.length][];
    
    short[][] data = (short[][])null;
    int width = 0;
    int height = 0;
    ColorModel cm = null;
    boolean dataByte = true;
    int numOfComponents = 0;
    
    BoneFragmentsSegmentationResult result = new BoneFragmentsSegmentationResult();    
    
    FileInfo imgInfo = imgInfos[0];
    
    int boneThreshold = 0;
    int corticalThreshold = 0;
    
    if(generateOutInfo) {
        result.CandidateBones = new Image[images.length];
        result.Cortical = new Image[images.length];
        result.Bones = new Image[images.length];
    }
    
    for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
        Image image = convertMedicalShortImageTo255(images[imgIndex]);
        
        data = ImageProcessor.getImageDataShort(image);
        imagesData[imgIndex] = data[0];
        width = ImageProcessor.getWidth(image);
        height = ImageProcessor.getHeight(image);
        cm = ImageProcessor.getColorModel(image);
        dataByte = ImageProcessor.isDataBytes(image);
        
        short[][] mapTable = new short[4][256];
        
        // Here the mapping subtracts the rescale intercept, unlike
        // generateBaysianProbabilityDistance's caller, which subtracts the stored minimum.
        if(imgInfo != null) {
            boneThreshold = ((int) (_boneThreshold - imgInfo.rescaleIntercept) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
            corticalThreshold = ((int) (_corticalThreshold - imgInfo.rescaleIntercept) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
        } else {
            boneThreshold = 190;
            corticalThreshold = 210;
        }

        for (int chn = 0; chn < 3; chn++) {
            for (int i = 0; i < 256; i++) {
                mapTable[chn][i] = 0;
                
                if(i >= boneThreshold) {
                    mapTable[chn][i] = 255;
                }
            }
        }
        
        for(int i = 0; i < 256; i++) {
            mapTable[3][i] = 255;
        }
        
        //create the bones mask
        Image candidateBonesMask = ImageProcessor.ImageRemap(image, mapTable);
        if(generateOutInfo) {
            result.CandidateBones[imgIndex] = candidateBonesMask;
        }
        data = ImageProcessor.getImageDataShort(candidateBonesMask);
        numOfComponents = data.length;
        bonesData[imgIndex] = data[0];
        
        for (int chn = 0; chn < 3; chn++) {
            for (int i = 0; i < 256; i++) {
                mapTable[chn][i] = 0;
                
                if(i >= corticalThreshold) {
                    mapTable[chn][i] = 255;
                }
            }
        }
        
        Image corticalMask = ImageProcessor.ImageRemap(image, mapTable);
        if(generateOutInfo) {
            result.Cortical[imgIndex] = corticalMask;
        }
        data = ImageProcessor.getImageDataShort(corticalMask);

        corticalData[imgIndex] = data[0];

    }
    
    short[][] corticalDataSave = new short[images.length][];
    short[][] corticalDataDistance = new short[images.length][];
    
    for(int i = 0; i < corticalDataSave.length; i++) {
        corticalDataSave[i] = new short[corticalData[i].length];
        System.arraycopy(corticalData[i], 0, corticalDataSave[i], 0, corticalData[i].length);
        corticalDataDistance[i] = new short[corticalData[i].length];
        System.arraycopy(corticalData[i], 0, corticalDataDistance[i], 0, corticalData[i].length);
    }
    
    System.out.println("start image reconstruction");
    System.out.println("time ="+System.currentTimeMillis());
    ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
    short[][] reconstructedData = reconstruct.reconstructBuffer(bonesData, corticalData, width, height, images.length);
    
    if(generateOutInfo) {
        data = new short[numOfComponents][width * height];
        
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
            
            for(int i = 0; i < data.length; i++) {
                if(i != 3) {
                    System.arraycopy(reconstructedData[imgIndex], 0, data[i], 0, data[i].length);
                }
            }
            
            result.Bones[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
        }
    }

    System.out.println("Finished image reconstruction");
    System.out.println("time ="+System.currentTimeMillis());
    
    System.out.println("start distance generation");
    int maxDistance = 15;
    
    short[][] distance = generateDistances(reconstructedData, corticalDataDistance, 
        width, height, 26, maxDistance);
    
    if(generateOutInfo) {
        result.Distance = new Image[images.length];
        data = new short[numOfComponents][width * height];
        
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
            System.arraycopy(distance[imgIndex], 0, data[0], 0, data[0].length);
            
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                int index = y * width + x;
                
                 if(data[0][index] < 0) {
                    data[0][index] = 0;
                }
                
                data[0][index] = (short)Math.min(255, (int)data[0][index] * 255 / maxDistance);
            }
        }
        
            for(int i = 1; i < data.length; i++) {
                if(i != 3) {
                    System.arraycopy(data[0], 0, data[i], 0, data[i].length);
                }
            }
            
            result.Distance[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
        }
    }

    System.out.println("finished distance generation");
    System.out.println("time ="+System.currentTimeMillis());
    
    System.out.println("start removing small objects");
    Vector<Integer> volumes = new Vector<Integer>();
    labelObjects(corticalDataSave, width, height, _numberOfNeighbours, volumes);
    removeSmallObjects(corticalDataSave, width, height, volumes, 300);
    System.out.println("finished removing small objects");
    System.out.println("time ="+System.currentTimeMillis());
    
    System.out.println("start generating probability");
    ArrayList<BasinSpaceData> basinsSpace = generateBaysianProbabilityDistanceCortexOnly(bonesData, corticalDataSave,
        distance, maxDistance / 2,
        width, height, imagesData, boneThreshold, corticalThreshold, _numberOfNeighbours);
    System.out.println("finished generating probability");
        
    WatershedGrayscaleMayer watershedMayer = new WatershedGrayscaleMayer(_numberOfNeighbours);
    watershedMayer.BaysianProbabilityProcessFilterBuffer(basinsSpace);
    
    result.WatershedResult = watershedMayer.getPixelsMap3D();
    result.NumberOfFragments = watershedMayer.getLabelCount() - 1;
        
    result.BoneThreshold = _boneThreshold;
    result.MappedBoneThreshold = boneThreshold;
    result.CorticalThreshold = _corticalThreshold;
    result.MappedCorticalThreshold = corticalThreshold;
    
    return result;

}

//labels the cortical objects and creates a basin for each without probability data
private ArrayList<BasinSpaceData> generateBaysianProbabilityDistanceCortexOnly(
    short[][] bonesData, short[][] corticalData, short[][] backgroundDistance, int maxDistance, int width, int height, 
    short[][] imagesData, int boneThreshold, int corticalThreshold,
    int numberOfNeighbours) {

    // Relabels corticalData in place and creates one basin for each label 1 to n, all sharing the
    // relabelled volume as BasinData.
    ArrayList<BasinSpaceData> basinSpaceData = new ArrayList<BasinSpaceData>();

    int depth = corticalData.length;
    
    System.out.println("time ="+System.currentTimeMillis());
    System.out.println("Labling cortical objects");

    int numberOfBasins = labelCorticalObjectsBaysianProbability(corticalData, width, height, numberOfNeighbours);

    for(int basinLabel = 1; basinLabel <= numberOfBasins; basinLabel++) {
        BasinSpaceData basin = new BasinSpaceData();
        basin.BasinData = corticalData;
        basin.Label = basinLabel;
        basin.SpaceData = null;
        
        basin.Width = width;
        basin.Height = height;
        basin.Depth = depth;
        
        basinSpaceData.add(basin);
    }
    
    return basinSpaceData;
}

//user provides labeled cortical data and the number of labels
public BoneFragmentsSegmentationResult boneFragmentsSegmentationImageBaysianProbabilityDistanceFromCortex
    (Image[] images, FileInfo[] imgInfos, 
        short[][] userCorticalData, int numberOfCorticalLabels, boolean generateOutInfo) throws Exception {

    // The caller's labels define the basins, while the thresholds still build the candidate-bone
    // mask. The cortical mask is taken from the user labels instead of being thresholded.
    short[][] bonesData = new short[images.length][];
    short[][] corticalData = null;
    short[][] imagesData = new short[images.length][];
    
    short[][] data = (short[][])null;
    int width = 0;
    int height = 0;
    ColorModel cm = null;
    boolean dataByte = true;
    int numOfComponents = 0;
    
    short[][] corticalDataLabeled = new short[images.length][];
    corticalData = new short[images.length][];
    
    // Makes two copies of the user labels, leaving userCorticalData unchanged. corticalDataLabeled
    // keeps the labels for the basins, and corticalData is collapsed to 255 for reconstruction and
    // for the distance wall.
    for(int i = 0; i < corticalDataLabeled.length; i++) {
        corticalDataLabeled[i] = new short[userCorticalData[i].length];
        System.arraycopy(userCorticalData[i], 0, corticalDataLabeled[i], 0, userCorticalData[i].length);
        corticalData[i] = new short[userCorticalData[i].length];
        System.arraycopy(userCorticalData[i], 0, corticalData[i], 0, userCorticalData[i].length);
    }
    
    // Binary form: every nonzero label becomes 255, the value the thresholded cortical masks hold
    // in the other pipelines.
    for(int z = 0; z < corticalData.length; z++) {
        for(int i = 0; i < corticalData[z].length; i++) {
            if(corticalData[z][i] != 0) {
                corticalData[z][i] = (short)255;
            }
        }  
    }
    
    BoneFragmentsSegmentationResult result = new BoneFragmentsSegmentationResult();    
    
    FileInfo imgInfo = imgInfos[0];
    
    int boneThreshold = 0;
    int corticalThreshold = 0;
    
    if(generateOutInfo) {
        result.CandidateBones = new Image[images.length];
        result.Cortical = new Image[images.length];
        result.Bones = new Image[images.length];
    }
    
    for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
        Image image = convertMedicalShortImageTo255(images[imgIndex]);
        
        data = ImageProcessor.getImageDataShort(image);
        imagesData[imgIndex] = data[0];
        width = ImageProcessor.getWidth(image);
        height = ImageProcessor.getHeight(image);
        cm = ImageProcessor.getColorModel(image);
        dataByte = ImageProcessor.isDataBytes(image);
        
        short[][] mapTable = new short[4][256];
        
        if(imgInfo != null) {
            boneThreshold = ((int) (_boneThreshold - imgInfo.rescaleIntercept) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
            corticalThreshold = ((int) (_corticalThreshold - imgInfo.rescaleIntercept) * 255) / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);
        } else {
            boneThreshold = 190;
            corticalThreshold = 210;
        }

        for (int chn = 0; chn < 3; chn++) {
            for (int i = 0; i < 256; i++) {
                mapTable[chn][i] = 0;
                
                if(i >= boneThreshold) {
                    mapTable[chn][i] = 255;
                }
            }
        }
        
        for(int i = 0; i < 256; i++) {
            mapTable[3][i] = 255;
        }
        
        //create the bones mask
        Image candidateBonesMask = ImageProcessor.ImageRemap(image, mapTable);
        if(generateOutInfo) {
            result.CandidateBones[imgIndex] = candidateBonesMask;
        }
        data = ImageProcessor.getImageDataShort(candidateBonesMask);
        numOfComponents = data.length;
        bonesData[imgIndex] = data[0];
        
        for (int chn = 0; chn < 3; chn++) {
            for (int i = 0; i < 256; i++) {
                mapTable[chn][i] = 0;
                
                if(i >= corticalThreshold) {
                    mapTable[chn][i] = 255;
                }
            }
        }

    }
    
    // A separate copy serves as the distance wall, independent of the arrays given to
    // reconstructBuffer.
    short[][] corticalDataDistance = new short[images.length][];
    
    for(int i = 0; i < corticalDataDistance.length; i++) {
        corticalDataDistance[i] = new short[corticalData[i].length];
        System.arraycopy(corticalData[i], 0, corticalDataDistance[i], 0, corticalData[i].length);
    }
    
    System.out.println("start image reconstruction");
    System.out.println("time ="+System.currentTimeMillis());
    ImageReconstruct reconstruct = new ImageReconstruct(_numberOfNeighbours);
    short[][] reconstructedData = reconstruct.reconstructBuffer(bonesData, corticalData, width, height, images.length);
    
    if(generateOutInfo) {
        data = new short[numOfComponents][width * height];
        
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
            
            for(int i = 0; i < data.length; i++) {
                if(i != 3) {
                    System.arraycopy(reconstructedData[imgIndex], 0, data[i], 0, data[i].length);
                }
            }
            
            result.Bones[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
        }
    }

    System.out.println("Finished image reconstruction");
    System.out.println("time ="+System.currentTimeMillis());
    
    System.out.println("start distance generation");
    int maxDistance = 15;
    
    short[][] distance = generateDistances(reconstructedData, corticalDataDistance, 
        width, height, 26, maxDistance);
    
    if(generateOutInfo) {
        result.Distance = new Image[images.length];
        data = new short[numOfComponents][width * height];
        
        for(int imgIndex = 0; imgIndex < images.length; imgIndex++) {
            System.arraycopy(distance[imgIndex], 0, data[0], 0, data[0].length);
            
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                int index = y * width + x;
                
                 if(data[0][index] < 0) {
                    data[0][index] = 0;
                }
                
                data[0][index] = (short)Math.min(255, (int)data[0][index] * 255 / maxDistance);
            }
        }
        
            for(int i = 1; i < data.length; i++) {
                if(i != 3) {
                    System.arraycopy(data[0], 0, data[i], 0, data[i].length);
                }
            }
            
            result.Distance[imgIndex] = ImageProcessor.generateImageFromShortData(dataByte, cm, width, height, data);
        }
    }

    System.out.println("finished distance generation");
    System.out.println("time ="+System.currentTimeMillis());
    
    System.out.println("start removing small objects");
    System.out.println("finished removing small objects");
    System.out.println("time ="+System.currentTimeMillis());
    
    System.out.println("start generating probability");
    // numberOfCorticalLabels must be at least the largest user label, because it sizes the basin
    // lists indexed by label.
    ArrayList<BasinSpaceData> basinsSpace = generateBaysianProbabilityDistanceFromCortex(bonesData, corticalDataLabeled, 
        numberOfCorticalLabels, distance, maxDistance / 2,
        width, height, imagesData, boneThreshold, corticalThreshold, _numberOfNeighbours);
    System.out.println("finished generating probability");
        
    WatershedGrayscaleMayer watershedMayer = new WatershedGrayscaleMayer(_numberOfNeighbours);
    watershedMayer.BaysianProbabilityProcessFilterBuffer(basinsSpace);
    
    result.WatershedResult = watershedMayer.getPixelsMap3D();
    result.NumberOfFragments = watershedMayer.getLabelCount() - 1;
        
    result.BoneThreshold = _boneThreshold;
    result.MappedBoneThreshold = boneThreshold;
    result.CorticalThreshold = _corticalThreshold;
    result.MappedCorticalThreshold = corticalThreshold;
    
    return result;

}

//user provides labeled cortical data and the number of labels
private ArrayList<BasinSpaceData> generateBaysianProbabilityDistanceFromCortex(
    short[][] bonesData, short[][] labeledCorticalData, int numberOfCorticalLabels, short[][] backgroundDistance, int maxDistance, int width, int height, 
    short[][] imagesData, int boneThreshold, int corticalThreshold,
    int numberOfNeighbours) {

    //rule - inside cortical outside bone = 0
    //rule - outside cortical inside bone - locate basins
   
    //get distances
    //calculate distance probability (based on 1/distance)
    //get estimated intenties for each pixel
    //map each estimated intensity to actual intensity using all pixel values not in cortical bone
    //calculate likelihood probabilities using actual intensities and basins
    //calculate posterior probability: distance prob and likelihood probabilities
    //scale posterior probabilitiy to fit watershed and apply

    ArrayList<BasinSpaceData> basinSpaceData = new ArrayList<BasinSpaceData>();

    // Follows generateBaysianProbabilityDistance step for step but takes the caller's labels
    // unchanged instead of relabelling them, so labels may skip values. A label with no voxels
    // gets an empty point list, and every distance to it is Double.MAX_VALUE.
    int depth = labeledCorticalData.length;
    
    System.out.println("time ="+System.currentTimeMillis());
    System.out.println("Labling cortical objects");

    int numberOfBasins = numberOfCorticalLabels;
    
    System.out.println("time ="+System.currentTimeMillis());
    System.out.println("generating basins points");
    
    ArrayList<ArrayList<Point3i>> basinsPoints = generateBasinsPoints(numberOfBasins, labeledCorticalData, width, height, depth);
    
    System.out.println("time ="+System.currentTimeMillis());
    System.out.println("generating basins distances");
    
    ArrayList<double[][]> distances = generateBasinsDistances(basinsPoints, labeledCorticalData, bonesData, width, height, depth);
    
    System.out.println("time ="+System.currentTimeMillis());
    System.out.println("generating basin intensities");

    ArrayList<double[][]> intensities = generateBasinsIntesities(
        basinsPoints, distances, labeledCorticalData, bonesData, width, height, depth);
    
    System.out.println("time ="+System.currentTimeMillis());
    System.out.println("generating mapping table");
    
    double[] MappingTable = GenerateMappingTable(
        intensities, width, height, depth,
        imagesData, bonesData, labeledCorticalData, 
        boneThreshold, corticalThreshold, 
        backgroundDistance, maxDistance);
    
    mapIntensitiesToPixelValues(intensities, MappingTable, imagesData, width, height, depth, 
        boneThreshold, corticalThreshold);
    
    //pixelValues = intensities
    ArrayList<double[][]> pixelValues = intensities;
    
    System.out.println("time ="+System.currentTimeMillis());
    System.out.println("convertDistancesToProbabilitiesPrior_Pw");
    
    // As in the other distance variant, the prior conversion comes after the intensity estimate,
    // which needs the raw distances.
    convertDistancesToProbabilitiesPrior_Pw(distances, labeledCorticalData, 
    width, height, depth);
    
    //distances = Pw = Prior
    ArrayList<double[][]> Pw = distances;
    
    System.out.println("time ="+System.currentTimeMillis());
    System.out.println("convertPixelValuesToProbabilitiesLikelihood_Pdw");

    convertPixelValuesToProbabilitiesLikelihood_Pdw(pixelValues, imagesData,
        width, height, depth, labeledCorticalData, bonesData); 
    
    //pixelValues = Pdw = likelihood
    ArrayList<double[][]> Pdw = pixelValues;
    
    System.out.println("time ="+System.currentTimeMillis());
    System.out.println("generateProbabilitiesPosterior_Pwd");
    
    ArrayList<double[][]> Pwd = 
        generateProbabilitiesPosterior_Pwd(Pdw, Pw, 
            width, height, depth, labeledCorticalData, bonesData);
    
    //Pwd = probabilities posterior
            
    System.out.println("time ="+System.currentTimeMillis());
    System.out.println("generateScaledProbabilities");
    
    ArrayList<short[][]> scaledPdw = generateScaledProbabilities(Pwd, 
        width, height, depth, 
        labeledCorticalData, bonesData, backgroundDistance, maxDistance);

    for(int basinLabel = 1; basinLabel < scaledPdw.size(); basinLabel++) {
        BasinSpaceData basin = new BasinSpaceData();
        basin.BasinData = labeledCorticalData;
        basin.Label = basinLabel;
        basin.SpaceData = scaledPdw.get(basinLabel);
        
        basin.Width = width;
        basin.Height = height;
        basin.Depth = depth;
        
        basinSpaceData.add(basin);
    }
    
    return basinSpaceData;
}
}
