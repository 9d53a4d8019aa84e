/*
 * Holds one image as flat row-major pixel arrays, either one grayscale channel or one small array
 * of channels per pixel, in byte or float form. Pixels come in through initializeImageData (from
 * an AWT Image via ImageProcessor) or the setData overloads, and pixel (x, y) always lives at
 * index y*width+x. The components field decides whether the grayscale or the per-pixel channel
 * arrays are read, and where both a byte and a float array could apply, readers check the byte one
 * first. Filtering, interpolation, rendering and the difference helpers all read through these
 * shared fields, so height, width and components must match whichever array was assigned.
 */
package app.stereo;

import app.ImageProcessor;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;

import javax.vecmath.Point2i;

public class ImageData {
   /**
    * Number of pixel rows; together with width it gives the stride used by every y*width+x lookup.
    */
   int    height = 0;
   int    width  = 0;
   /**
    * Channel count per pixel: 1 selects the grayscale arrays, anything above 1 selects the
    * per-pixel channel arrays.
    */
   int components = 0;
   
   /**
    * Grayscale samples, one byte per pixel, read as unsigned 0..255 by most methods through a 0xff
    * mask.
    */
   byte[] bpixels_g = null;
   int[]  ipixel = null;
   /**
    * One inner array per pixel, indexed [y*width+x][channel].
    */
   byte[][] bpixels_rgb = null;
   
   /**
    * Float counterparts of the byte arrays; they are read only when the matching byte array is
    * null.
    */
   float[] fpixels_g = null;
   float[][] fpixels_rgb = null;
   
   public ImageData()
   {
   }
   
   public ImageData(Image inputImage)
   {
      initializeImageData(inputImage);
   }
   
   public void initializeImageData(Image inputImage)
   {
     // Dimensions come back from ImageProcessor as numbers and are truncated to int here.
     int I_width  = (int)ImageProcessor.getWidth(inputImage);
     int I_height = (int)ImageProcessor.getHeight(inputImage);
     
     byte[] I_bpixels = null;
     int[]  I_ipixels = null;
     // Allocated before the data type is known, so it is also built for images that take the
     // grayscale path.
     byte[][] I_rgb = new byte[I_width * I_height][3];
     
     // Dimensions are stored first so the stride is in place before any pixel array is assigned.
     setRows(I_height);
     setColumns(I_width);
     
     // Get image data.
     if ((I_bpixels = (byte[])ImageProcessor.getDataBytes(inputImage)) != null) {
        // A byte buffer from ImageProcessor is taken as a single-channel image and shared as-is
        // rather than copied.
        setData(I_bpixels);
        setComponents(1);
     }
     else {
        // Otherwise the image is treated as packed int pixels, one int per pixel with red, green
        // and blue in the low three bytes.
        I_ipixels = (int[])ImageProcessor.getDataInts(inputImage);
        for (int r=0; r < I_height; r++) {
           int pix_rowoffset = r * I_width; // keeps track of current row offset
           for (int c=0; c < I_width; c++) {
              for (int b=0; b < 3; b++) {
                 // Shifting by 8*(2-b) pulls red, green and blue in order: for 0x00112233, b=0
                 // shifts by 16 to give 0x11, b=1 by 8 to give 0x22, and b=2 by 0 to give 0x33;
                 // the mask drops any higher bits.
                 I_rgb[pix_rowoffset+c][b] = (byte)((I_ipixels[pix_rowoffset+c] >> 8*(2-b)) & 0xff);
              }
           }
        }
        setData(I_rgb);
        setComponents(3);
     }
   }

   /**
    * Correlates the filter with every channel and returns an int per [row][column][channel]; rows
    * and columns within half a filter size of the edge stay zero, so reads never leave the image.
    */
   int[][][] filterImage(float[][] filter)
   {
      int imgHeight = getRows();
      int imgWidth  = getColumns();
      int imgComps  = getComponents();
      
      int filterWidth = filter[0].length;
      int filterHeight = filter.length;
      // Half sizes put the filter's centre at (halfHeight, halfWidth); a 3-wide filter gives 1, a
      // 5-wide one gives 2.
      int halfWidth  = filterWidth  >> 1;
      int halfHeight = filterHeight >> 1;
      
      int[][][] filteredImage = new int[imgHeight][imgWidth][imgComps];
      
      int lastRow = imgHeight - halfHeight;
      int lastCol = imgWidth  - halfWidth;
      
      for (int h=halfHeight; h < lastRow; h++) {
         for (int w=halfWidth; w < lastCol; w++) {
            for (int comp=0; comp < imgComps; comp++) {
               filteredImage[h][w][comp] = 0;
               float pixValue = 0.0f;
               int rowOffset, colOffset;
               
               for (int r=0; r < filterHeight; r++) {
                  // Walks rows outward from the centre: r = 0,1,2,3,4 gives offsets 0,-1,1,-2,2,
                  // so with halfHeight 2 the filter rows used are 2,1,3,0,4, each exactly once.
                  rowOffset =  ((r & 1) == 1) ? -(r+1>>1) : (r+1>>1);
                  for (int c=0; c < filterWidth; c++) {
                     colOffset = ((c & 1) == 1) ? -(c+1>>1) : (c+1>>1);
                     // The same offset moves the filter index and the pixel position, so the
                     // kernel is applied unflipped, as a correlation.
                     pixValue += filter[halfHeight+rowOffset][halfWidth+colOffset] * getPixelValue(w+colOffset,h+rowOffset,comp);
                  }
               }
               // set the new value
               filteredImage[h][w][comp] = (int)pixValue;
            }
         }
      }
      
      return filteredImage;
   }
   
   /**
    * Builds a BufferedImage: byte data is copied through unchanged, while float data is scaled and
    * shifted into 0..255 from the range reported by minValue and maxValue.
    */
   BufferedImage render()
   {
      float minVal = minValue();
      float maxVal = maxValue();
      
      final float MAX_PIXELVAL = 255.0f;
      // Maps the data span onto 255 levels; a float range of 0..1 gives a scale of 255.
      float imgScaleFactor = (float)MAX_PIXELVAL/(maxVal-minVal);
      float imgOffset      = -minVal;
      
      // A scale close to 1 is treated as exactly 1, so data already spanning about 0..255 (factor
      // 0.75..1.25) is not stretched.
      if ((imgScaleFactor < 1.25) && (imgScaleFactor > 0.75))
         imgScaleFactor = 1.0f;
      
      // An offset smaller than a quarter of 255 (63.75) is dropped; a minimum of -100 keeps its
      // offset of 100, a minimum of -20 does not.
      if (Math.abs(imgOffset) < (0.25*MAX_PIXELVAL))
         imgOffset = 0.0f;
      
      System.out.println("rendering image: scale = " + imgScaleFactor + " offset = " + imgOffset);
      
      BufferedImage bImage = null;
      
      if (components >= 3) {
         int[] pixels = new int[width*height];
         int r, c, comp, offset=0;
         for (r=0; r < height; r++) {
            pixels[offset] = 0;
            for (c=0; c < width; c++) {
               for (comp=0; comp < components; comp++) {
                  if (bpixels_rgb != null) {
                     // Each channel shifts the earlier ones up by 8 bits, so with three channels
                     // the int ends as 0x00RRGGBB, the layout TYPE_INT_RGB expects.
                     pixels[offset] = (pixels[offset] << 8) | (bpixels_rgb[r*width+c][comp] & 255);
                  }
                  else if (fpixels_rgb != null) {
                     // Scaled float values are cut to their low 8 bits, so a result of 300 is
                     // written as 44 and -1 as 255.
                     pixels[offset] = (pixels[offset] << 8) | (int)(imgScaleFactor * (fpixels_rgb[r*width+c][comp]+imgOffset)) & 255;
                  }
               }
               // A new int array starts at zero, so each pixel's packing begins from 0 after
               // offset moves on.
               offset++;
            }
         }

         bImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
         WritableRaster raster = bImage.getRaster();
         // Writes straight into the raster's backing int array, which for TYPE_INT_RGB holds one
         // 0xRRGGBB int per pixel in the same row-major order.
         int[] imageDest = ((DataBufferInt) raster.getDataBuffer()).getData();
         System.arraycopy(pixels, 0, imageDest, 0, pixels.length);
      }
      else {
         byte[] pixels = new byte[width*height];
         int r, c, comp, offset=0;
         for (r=0; r < height; r++) {
            pixels[offset] = 0;
            for (c=0; c < width; c++) {
               for (comp=0; comp < components; comp++) {
                  if (bpixels_g != null) {
                     pixels[offset] = bpixels_g[r*width+c];
                  }
                  else if (fpixels_g != null) {
                     // The float is scaled, truncated to int, then masked, so it wraps into 0..255
                     // the same way as in the colour path.
                     pixels[offset] = (byte) ((int)(imgScaleFactor * (fpixels_g[r*width+c]+imgOffset)) & 255);
                  }
               }
               offset++;
            }
         }

         bImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
         WritableRaster raster = bImage.getRaster();
         // TYPE_BYTE_GRAY keeps one byte per pixel in row-major order, matching the order of
         // pixels.
         byte[] imageDest = ((DataBufferByte) raster.getDataBuffer()).getData();
         System.arraycopy(pixels, 0, imageDest, 0, pixels.length);
      }

      return bImage;
   }
   
   /**
    * Returns one sample as a float, with x the column and y the row; byte samples come back as
    * 0..255, float samples as stored.
    */
   float getPixelValue(int x, int y, int comp) 
   {
      if (components > 1) {
         if (bpixels_rgb != null) {
            // The 0xff mask turns a stored byte of -56 into 200.
            return  (short) bpixels_rgb[y*width+x][comp] & 0xff;
         }
         else {
            // Used whenever the byte channel array is null, so fpixels_rgb must be set in that
            // case.
            return fpixels_rgb[y*width+x][comp];
         }
      }
      else {
         if (bpixels_g != null) {
            return  (short) bpixels_g[y*width+x] & 0xff;
         }
         else {
            return fpixels_g[y*width+x];
         }
      }      
   }
   
   /**
    * Rounds the position to the nearest pixel and clamps it to the image, so any coordinate is
    * accepted; only the byte arrays are read.
    */
   float[] nearestNeighborInterpolate(float x, float y)
   {
      int cols = width;
      // Math.round rounds halves up: 2.5 gives 3 and -0.5 gives 0; -3 would then be clamped to 0.
      int x0 = java.lang.Math.round(x);
      if (x0 < 0)   x0 = 0;
      if (x0 >= width) x0 = width -1;

      int y0 = java.lang.Math.round(y);
      if (y0 < 0)   y0 = 0;
      if (y0 >= height) y0 = height -1;
      
      float fxalpha_ybeta[] = new float[components];
      
      // Interpolate.
      if (components > 1) {
         for (int comp=0; comp<components; comp++) {
            fxalpha_ybeta[comp] = (float)signedByteToShort(bpixels_rgb[y0*cols+x0][comp]);
         }
      } else {
         for (int comp=0; comp < 1; comp++) {
            fxalpha_ybeta[comp] = (float)signedByteToShort(bpixels_g[y0*cols+x0]);
         }
      }
      
      return fxalpha_ybeta;
   }
   
   /**
    * Blends the four byte-array pixels around (x, y) with float weights; there is no clamping, so
    * x, y must be at least 0 with floor(x)+1 below width and floor(y)+1 below height.
    */
   float[] bilinearInterpolatef(float x, float y)
   {
      int cols = width;
      
      int x0 = (int)Math.floor(x);
      int y0 = (int)Math.floor(y);
      // alpha and beta are the fractional parts: x = 2.25 gives x0 = 2 and alpha = 0.25.
      float alpha = x - x0;
      float beta = y - y0;
      float fxalpha_y0[] = new float[components];
      float fxalpha_y1[] = new float[components];
      float fxalpha_ybeta[] = new float[components];
      
      int x1 = x0+1;
      int y1 = y0+1;
      
      if (((x1-x0) != 1) || ((y1-y0) != 1))
         System.out.println("ERROR!");

      // Interpolate.
      if (getComponents() > 1) {
         for (int comp=0; comp<components; comp++) {
            fxalpha_y0[comp] = (1-alpha)*signedByteToShort(bpixels_rgb[y0*cols+x0][comp]) + alpha*signedByteToShort(bpixels_rgb[y0*cols+x1][comp]);
            fxalpha_y1[comp] = (1-alpha)*signedByteToShort(bpixels_rgb[y1*cols+x0][comp]) + alpha*signedByteToShort(bpixels_rgb[y1*cols+x1][comp]);
            // With (2,3)=10, (3,3)=30, (2,4)=50, (3,4)=70 and x=2.25, y=3.5: the y0 row gives
            // 0.75*10+0.25*30=15, the y1 row 0.75*50+0.25*70=55, and the result is
            // 0.5*15+0.5*55=35.
            fxalpha_ybeta[comp] = (1-beta)*fxalpha_y0[comp] + beta*fxalpha_y1[comp];
         }
      } else {
         for (int comp=0; comp < 1; comp++) {
            fxalpha_y0[comp] = (1-alpha)*signedByteToShort(bpixels_g[y0*cols+x0]) + alpha*signedByteToShort(bpixels_g[y0*cols+x1]);
            fxalpha_y1[comp] = (1-alpha)*signedByteToShort(bpixels_g[y1*cols+x0]) + alpha*signedByteToShort(bpixels_g[y1*cols+x1]);
            fxalpha_ybeta[comp] = (1-beta)*fxalpha_y0[comp] + beta*fxalpha_y1[comp];
         }
      }
      
      return fxalpha_ybeta;
   }
   
   /**
    * Same blend as bilinearInterpolatef with the same bounds, but each channel result is truncated
    * to int, so 35.6 becomes 35.
    */
   int[] bilinearInterpolate(float x, float y)
   {
      int cols = getColumns();
      
      int x0 = (int)Math.floor(x);
      int y0 = (int)Math.floor(y);
      float alpha = x - x0;
      float beta  = y - y0;
      float fxalpha_y0[] = new float[getComponents()];
      float fxalpha_y1[] = new float[getComponents()];
      int fxalpha_ybeta[] = new int[getComponents()];
      
      int x1 = x0+1;
      int y1 = y0+1;
      
      // Interpolate.
      if (getComponents() > 1) {
         for (int comp=0; comp<components; comp++) {
            fxalpha_y0[comp] = (1-alpha)*signedByteToShort(bpixels_rgb[y0*cols+x0][comp]) + alpha*signedByteToShort(bpixels_rgb[y0*cols+x1][comp]);
            fxalpha_y1[comp] = (1-alpha)*signedByteToShort(bpixels_rgb[y1*cols+x0][comp]) + alpha*signedByteToShort(bpixels_rgb[y1*cols+x1][comp]);
            fxalpha_ybeta[comp] = (int)((1-beta)*fxalpha_y0[comp] + beta*fxalpha_y1[comp]);
         }
      } else {
         for (int comp=0; comp < 1; comp++) {
            fxalpha_y0[comp] = (1-alpha)*signedByteToShort(bpixels_g[y0*cols+x0]) + alpha*signedByteToShort(bpixels_g[y0*cols+x1]);
            fxalpha_y1[comp] = (1-alpha)*signedByteToShort(bpixels_g[y1*cols+x0]) + alpha*signedByteToShort(bpixels_g[y1*cols+x1]);
            fxalpha_ybeta[comp] = (int)((1-beta)*fxalpha_y0[comp] + beta*fxalpha_y1[comp]);
         }
      }
      
      return fxalpha_ybeta;
   }
   
   /**
    * Scans every sample of the byte array for the current channel count, or the float one if that
    * is null; an image with no pixels returns Float.MAX_VALUE.
    */
   float minValue()
   {
      int r, c, comp;
      float pixelVal = 0.0f;
      float minVal = Float.MAX_VALUE;
      
      if (components > 1) {
         for (r=0; r < height; r++) {
            for (c=0; c < width; c++) {
               for (comp=0; comp < components; comp++) {
                  if (bpixels_rgb != null) {
                     pixelVal = bpixels_rgb[r*width+c][comp];
                  }
                  else if (fpixels_rgb != null) {
                     pixelVal = fpixels_rgb[r*width+c][comp];
                  }
                  
                  if (pixelVal < minVal) {
                     minVal = pixelVal;
                  }
               }
            }
         }
      }
      else {
         for (r=0; r < height; r++) {
            for (c=0; c < width; c++) {
               if (bpixels_g != null) {
                  pixelVal = bpixels_g[r*width+c];
               }
               else if (fpixels_g != null) {
                  pixelVal = fpixels_g[r*width+c];
               }
               
               if (pixelVal < minVal) {
                  minVal = pixelVal;
               }
            }
         }
      }
      
      return minVal;
   }
   
   /**
    * Mirrors minValue, tracking the largest sample instead, with the same choice of array.
    */
   float maxValue()
   {
      int r, c, comp;
      float pixelVal = 0.0f;
      float maxVal = Float.MIN_VALUE;
      
      if (components > 1) {
         for (r=0; r < height; r++) {
            for (c=0; c < width; c++) {
               for (comp=0; comp < components; comp++) {
                  if (bpixels_rgb != null) {
                     pixelVal = bpixels_rgb[r*width+c][comp];
                  }
                  else if (fpixels_rgb != null) {
                     pixelVal = fpixels_rgb[r*width+c][comp];
                  }
                  
                  if (pixelVal > maxVal) {
                     maxVal = pixelVal;
                  }
               }
            }
         }
      }
      else {
         for (r=0; r < height; r++) {
            for (c=0; c < width; c++) {
               if (bpixels_g != null) {
                  pixelVal = bpixels_g[r*width+c];
               }
               else if (fpixels_g != null) {
                  pixelVal = fpixels_g[r*width+c];
               }
               
               if (pixelVal > maxVal) {
                  maxVal = pixelVal;
               }
            }
         }
      }
      
      return maxVal;
   }
   
   /**
    * Packs each pixel's channels into one int, high channel first, giving 0x00RRGGBB for three
    * channels; for a single-channel image nothing is packed and null is returned.
    */
   int[] toIntArray()
   {
      int r, c, comp, offset;
      int pixels[] = null;
      
      if (components > 1) {
         pixels = new int[width*height];
         offset=0;
         for (r=0; r < height; r++) {
            pixels[offset] = 0;
            for (c=0; c < width; c++) {
               for (comp=0; comp < components; comp++) {
                  if (bpixels_rgb != null) {
                     pixels[offset] = (pixels[offset] << 8) | (bpixels_rgb[r*width+c][comp] & 255);
                  }
                  else if (fpixels_rgb != null) {
                     // Float samples are narrowed to a byte and then masked, so 200.7 becomes 200
                     // and 300 wraps to 44.
                     pixels[offset] = (pixels[offset] << 8) | ((byte)(fpixels_rgb[r*width+c][comp]) & 255);
                  }
               }
               offset++;
            }
         }
      }
      return pixels;
   }
   
   /**
    * Returns the grayscale array itself, so writes to the result change this image; it is null
    * unless grayscale bytes were set.
    */
   byte[] toByteArray()
   {
      return bpixels_g;
   }
   
   /// mutators
   void setData(byte bpixels_g[])
   {
      // These single-array setters only swap the reference: height, width and components must be
      // set separately to match.
      this.bpixels_g = bpixels_g;
   }
   
   void setData(byte bpixels_rgb[][])
   {
      // Readers check byte arrays before float ones, so a byte array set earlier still wins over a
      // float array set later.
      this.bpixels_rgb = bpixels_rgb;
   }
   
   void setData(float fpixels_g[])
   {
      this.fpixels_g = fpixels_g;
   }
   
   void setData(float fpixels_rgb[][])
   {
      this.fpixels_rgb = fpixels_rgb;
   }
   
   void setData(int ipixel[])
   {
      this.ipixel = ipixel;
   }
   
   /**
    * Copies a [row][column][channel] byte array into a new flat array and takes all three sizes
    * from it; sizes come from the first row and first pixel, so rows must be equal length and an
    * empty array throws.
    */
   void setData(byte xycPixels[][][])
   {
      height     = xycPixels.length;
      width      = xycPixels[0].length;
      components = xycPixels[0][0].length;
      
      if (xycPixels[0][0].length > 1) {
         bpixels_rgb = new byte[xycPixels.length*xycPixels[0].length][xycPixels[0][0].length];
         for (int r=0; r < xycPixels.length; r++) {
            for (int c=0; c < xycPixels[0].length; c++) {
               for (int comp=0; comp < xycPixels[0][0].length; comp++) {
                  // Pixel (r, c) goes to flat index r*columns+c, the row-major layout every reader
                  // expects.
                  bpixels_rgb[r*xycPixels[0].length+c][comp] = xycPixels[r][c][comp];
               }
            }
         }
      }
      else {
         bpixels_g = new byte[xycPixels.length*xycPixels[0].length];
         for (int r=0; r < xycPixels.length; r++) {
            for (int c=0; c < xycPixels[0].length; c++) {
               for (int comp=0; comp < xycPixels[0][0].length; comp++) {
                  // With one channel the inner loop runs once, copying the single sample.
                  bpixels_g[r*xycPixels[0].length+c] = xycPixels[r][c][comp];
               }
            }
         }
      }
   }
   
   /**
    * Float version of the three-dimensional setter, with the same layout rules and size checks.
    */
   void setData(float xycPixels[][][])
   {
      height     = xycPixels.length;
      width      = xycPixels[0].length;
      components = xycPixels[0][0].length;
      
      if (xycPixels[0][0].length > 1) {
         fpixels_rgb = new float[xycPixels.length*xycPixels[0].length][xycPixels[0][0].length];
         for (int r=0; r < xycPixels.length; r++) {
            for (int c=0; c < xycPixels[0].length; c++) {
               for (int comp=0; comp < xycPixels[0][0].length; comp++) {
                  fpixels_rgb[r*xycPixels[0].length+c][comp] = xycPixels[r][c][comp];
               }
            }
         }
      }
      else {
         fpixels_g = new float[xycPixels.length*xycPixels[0].length];
         for (int r=0; r < xycPixels.length; r++) {
            for (int c=0; c < xycPixels[0].length; c++) {
               for (int comp=0; comp < xycPixels[0][0].length; comp++) {
                  fpixels_g[r*xycPixels[0].length+c] = xycPixels[r][c][comp];
               }
            }
         }
      }
   }
   
   void setRows(int height)
   {
      this.height = height;
   }
   
   void setColumns(int width)
   {
      this.width  = width;
   }
   
   void setComponents(int components)
   {
      this.components = components;
   }
   
   /// accessors
   int getRows()
   {
      return height;
   }
   
   int getColumns()
   {
      return width;
   }
   
   int getComponents()
   {
      return components;
   }
   
   /**
    * Filters the whole image by treating it as a region at (0, 0) with its full size.
    */
   float[][][] filterFloatImage(float[][] filter)
   {
      return filterFloatImage(filter,0,0,getColumns(),getRows());
   }
   
   /**
    * Filters only the width×height region at (x, y) and returns floats indexed relative to that
    * corner; the region must lie inside the image, and its own border of half a filter size stays
    * zero.
    */
   float[][][] filterFloatImage(float[][] filter,int x,int y,int width,int height)
   {
      int imgComps  = getComponents();
      
      int filterWidth = filter[0].length;
      int filterHeight = filter.length;
      int halfWidth  = filterWidth  >> 1;
      int halfHeight = filterHeight >> 1;
      
      float[][][] filteredImage = new float[height][width][imgComps];
      
      // Starting half a filter in from the region edge means the most negative offset lands
      // exactly on x or y, so no pixel outside the region is read.
      int firstRow = y + halfHeight;
      int firstCol = x + halfWidth;
      int lastRow = y + height - halfHeight;
      int lastCol = x + width  - halfWidth;
      
      for (int h=firstRow; h < lastRow; h++) {
         for (int w=firstCol; w < lastCol; w++) {
            for (int comp=0; comp < imgComps; comp++) {
               filteredImage[h-y][w-x][comp] = 0.0f;
               float pixValue = 0.0f;
               int rowOffset, colOffset;
               
               for (int r=0; r < filterHeight; r++) {
                  rowOffset =  ((r & 1) == 1) ? -(r+1>>1) : (r+1>>1);
                  for (int c=0; c < filterWidth; c++) {
                     colOffset = ((c & 1) == 1) ? -(c+1>>1) : (c+1>>1);
                     pixValue += filter[halfHeight+rowOffset][halfWidth+colOffset] * getPixelValue(w+colOffset,h+rowOffset,comp);
                  }
               }
               // set the new value
               filteredImage[h-y][w-x][comp] = pixValue;
            }
         }
      }
      
      return filteredImage;
   }
   
   /**
    * Double-coordinate variant returning float channels; the fractions are taken in double and
    * cast to float, with the same bounds as the other bilinear methods.
    */
   float[] bilinearInterpolate(double x, double y)
   {
      int cols = getColumns();
      
      int x0 = (int)Math.floor(x);
      int y0 = (int)Math.floor(y);
      float alpha = (float)x - x0;
      float beta  = (float)y - y0;
      float fxalpha_y0[] = new float[getComponents()];
      float fxalpha_y1[] = new float[getComponents()];
      float fxalpha_ybeta[] = new float[getComponents()];
      
      int x1 = x0+1;
      int y1 = y0+1;
      
      // Interpolate.
      if (getComponents() > 1) {
         for (int comp=0; comp<components; comp++) {
            fxalpha_y0[comp] = (1-alpha)*signedByteToShort(bpixels_rgb[y0*cols+x0][comp])
                             + alpha*signedByteToShort(bpixels_rgb[y0*cols+x1][comp]);
            fxalpha_y1[comp] = (1-alpha)*signedByteToShort(bpixels_rgb[y1*cols+x0][comp])
                             + alpha*signedByteToShort(bpixels_rgb[y1*cols+x1][comp]);
            fxalpha_ybeta[comp] = (1-beta)*fxalpha_y0[comp] + beta*fxalpha_y1[comp];
         }
      }
      else {
         for (int comp=0; comp < 1; comp++) {
            fxalpha_y0[comp] = (1-alpha)*signedByteToShort(bpixels_g[y0*cols+x0])
                             + alpha*signedByteToShort(bpixels_g[y0*cols+x1]);
            fxalpha_y1[comp] = (1-alpha)*signedByteToShort(bpixels_g[y1*cols+x0])
                             + alpha*signedByteToShort(bpixels_g[y1*cols+x1]);
            fxalpha_ybeta[comp] = (1-beta)*fxalpha_y0[comp] + beta*fxalpha_y1[comp];
         }
      }
      
      return fxalpha_ybeta;
   }
   
   /**
    * Copies the w×h window at (x, y) into a new [row][column][channel] float array; byte samples
    * become 0..255. The window must lie inside the image.
    */
   float[][][] getSubImage(int x, int y, int w, int h)
   {
      float[][][] subImage = new float[h][w][components];
      
      for (int xPos=x; xPos < x+w; xPos++)
         for (int yPos=y; yPos < y+h; yPos++)
            for (int comp = 0; comp < components; comp++) {
               if (components > 1) {
                  if (bpixels_rgb != null) {
                     subImage[yPos-y][xPos-x][comp] = (short) bpixels_rgb[yPos*width+xPos][comp] & 0xff;
                  }
                  else if (fpixels_rgb != null) {
                     subImage[yPos-y][xPos-x][comp] = fpixels_rgb[yPos*width+xPos][comp];
                  }
               }
               else {
                  if (bpixels_g != null) {
                     subImage[yPos-y][xPos-x][comp] = (short) bpixels_g[yPos*width+xPos] & 0xff;
                  }
                  else if (fpixels_g != null) {
                     subImage[yPos-y][xPos-x][comp] = fpixels_g[yPos*width+xPos];
                  }
               }
            }

      return subImage;
   }
   
   /**
    * Reinterprets a byte as unsigned: -1 becomes 255 and 127 stays 127.
    */
   short signedByteToShort(byte b)
   {
      return (short)(b & 0xff);
   }
   
   /******************
    * Helper methods
    ******************/
   int absDifference(Point2i p1, ImageData I1, Point2i p2, ImageData I2)
   {
      int diff = 0;
      if (I1.components > 1) {
         // The branch follows I1's channel count while the loop runs over this object's
         // components.
         for (int comp=0; comp < components; comp++)
            diff += Math.abs((I1.bpixels_rgb[p1.y*I1.getColumns()+p1.x][comp] & 0xff) - (I2.bpixels_rgb[p2.y*I2.getColumns()+p2.x][comp] & 0xff));
      }
      else 
          diff += Math.abs((I1.bpixels_g[p1.y*I1.getColumns()+p1.x] & 0xff) - (I2.bpixels_g[p2.y*I2.getColumns()+p2.x] & 0xff));
         
      return diff;
   }
   
   /**
    * Same sum as the Point2i version, with coordinates passed as plain row and column values and
    * strides read from each image's width field.
    */
   int absDifference(int p1y, int p1x, ImageData I1, int p2y, int p2x, ImageData I2)
   {
      int diff = 0;
      if (I1.components > 1) {
         for (int comp=0; comp < components; comp++)
            diff += Math.abs((I1.bpixels_rgb[p1y*I1.width+p1x][comp] & 0xff) - (I2.bpixels_rgb[p2y*I2.width+p2x][comp] & 0xff));
      }
      else
         diff += Math.abs((I1.bpixels_g[p1y*I1.width+p1x] & 0xff) - (I2.bpixels_g[p2y*I2.width+p2x] & 0xff));
      
      return diff;
   }
   
   /**
    * Sums squared per-channel differences in a float and returns it as int; three channels reach
    * at most 3*65025 = 195075, which float holds exactly.
    */
   int sqrDifference(Point2i p1, ImageData I1, Point2i p2, ImageData I2)
   {
      float sum = 0.0f;
      int diff = 0;
      if (I1.components > 1) {
         for (int comp=0; comp<components; comp++) {
            diff = (I1.bpixels_rgb[p1.y*I1.getColumns()+p1.x][comp] & 0xff) - (I2.bpixels_rgb[p2.y*I2.getColumns()+p2.x][comp] & 0xff);
            sum += diff*diff;
         }
      }
      else {
         diff = (I1.bpixels_g[p1.y*I1.getColumns()+p1.x] & 0xff) - (I2.bpixels_g[p2.y*I2.getColumns()+p2.x] & 0xff);
         sum += diff*diff;
      }
      
      return (int)sum;
   }
   
   /**
    * Returns the dot product of the two pixels' unsigned channels: (10,20,30) and (1,2,3) give
    * 10+40+90 = 140.
    */
   float mul(Point2i p1, ImageData I1, Point2i p2, ImageData I2)
   {
      float product = 0.0f;
      if (I1.components > 1) {
         for (int comp=0; comp<components; comp++) {
            product += (I1.bpixels_rgb[p1.y*I1.getColumns()+p1.x][comp] & 0xff) * (I2.bpixels_rgb[p2.y*I2.getColumns()+p2.x][comp] & 0xff);
         }
      }
      else {
         product += (I1.bpixels_g[p1.y*I1.getColumns()+p1.x] & 0xff) * (I2.bpixels_g[p2.y * I2.getColumns() + p2.x] & 0xff);
      }
      
      return product;
   }
}
