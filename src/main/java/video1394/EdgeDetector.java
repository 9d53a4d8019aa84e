/*
 * Turns an image into a binary edge map. sobelEdge convolves each pixel's 3x3 neighbourhood of red
 * values with two Sobel kernels, clips the gradient magnitude to 0..255 and maps it to 0 or 255
 * using threshold. The result holds one byte per pixel in row-major order. It is passed to
 * MakeBufferedImage as an 8-bit grayscale image and saved as edgeImage.png in the working
 * directory, then returned.
 */
package video1394;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import loaders.FileInfo;

public class EdgeDetector {
    /**
     * Cut-off for the clipped magnitude, 128 unless the one-argument constructor sets it;
     * magnitudes at or above it become 255 and the rest become 0.
     */
    public int threshold;
    private BufferedImage buffImg;
    private BufferedImage buffImg1;

    public EdgeDetector() {
        threshold = 128;
    }

    public EdgeDetector(int thres) {
        threshold = thres;
    }


    public byte[] sobelEdge(BufferedImage bi1, int xdim, int ydim) {

        // Sized for three bytes per pixel, but only the first xdim*ydim entries are written; the
        // rest stay zero.
        byte newData[] = new byte[xdim*ydim*3];

        int rgb = 0, alpha=0, red = 0, green = 0, blue = 0, gray = 0;

        int[][] sobel_x = {{-1,0,1},{-2,0,2},{-1,0,1}};
        int[][] sobel_y = {{-1,-2,-1},{0,0,0},{1,2,1}};
        int w = xdim;
        int h = ydim;
        int widthIndex = 0;


        for( int yy = 0; yy < h; yy++){
            for( int xx = 0; xx < w; xx++){
                int tempXval = 0;
                int tempYval = 0;
                int newValue = 0;
                int indexX = 0;
                int indexY = 0;
                for( int i = -1; i < 2; i++){
                    for( int j = -1; j < 2; j++){
                        // Clamp neighbour coordinates to the image border
                        if( ( xx+i ) < 0){
                            indexX = 0;
                        }
                        else
                        if( ( xx+i ) > ( w-1 ) ){
                            indexX = w-1;
                        }
                        else{
                            indexX = xx + i;
                        }

                        if( ( yy+j ) < 0){
                            indexY = 0;
                        }
                        else
                        if( ( yy+j ) > ( h-1 ) ){
                            indexY = h-1;
                        }
                        else{
                            indexY = yy + j;
                        }

                        rgb = bi1.getRGB(indexX,indexY);
                        alpha = (rgb >> 24) & 0xff;
                        red = (rgb >> 16) & 0xff;
                        green = (rgb >> 8) & 0xff;
                        blue = rgb & 0xff;

                        // Equals the red value itself, so green and blue play no part in the
                        // gradient.
                        int tempBuffValue = (int) (Math.sqrt(red*red)/Math.sqrt(1.0));

                        // Each kernel sums to zero, so a flat region gives 0. Take a vertical step
                        // where column xx-1 is 0 and columns xx and xx+1 are 255: tempXval =
                        // 255*(1+2+1) = 1020 and tempYval = 0, so the magnitude is clipped to 255.
                        tempXval = tempXval + tempBuffValue*sobel_y[i+1][j+1];
                        tempYval = tempYval + tempBuffValue*sobel_x[i+1][j+1];
                    }
                }
                newValue = (int) Math.sqrt(tempXval*tempXval + tempYval*tempYval);
                if (newValue>255){
                    newValue = 255;
                }
                if (newValue<0){
                	newValue = 0;
            	}

                if (newValue<threshold){
                    newValue = 0;
                }
                if (newValue>=threshold) {
                	newValue = 255;
                }
                newData[widthIndex] = (byte)newValue;

                widthIndex++;
            }
        }

        // Write the edge map to disk as an 8-bit grayscale image
        FileInfo fi2 = new FileInfo();
        fi2.fileType = 101;
        fi2.width = xdim;
        fi2.height = ydim;
        BufferedImage bi2 = MakeBufferedImage.byteArrayToBufferedImage(newData, fi2);
        // A failed write is only reported on standard output, and the edge data is still returned.
        try {
          File f2;
          f2 = new File("edgeImage.png");
          ImageIO.write(bi2, "png", f2);
        } catch (IOException e) {
          System.out.println("Error Writing File");
        }

        return newData;
    }
}
