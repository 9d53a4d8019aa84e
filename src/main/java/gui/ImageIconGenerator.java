package gui;

import app.ImageProcessor;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Class for embedding commonly used thumbnail-sized loadable icons in the interface.
 *
 */
public class ImageIconGenerator {

    /**
     * Button icon width.
     */
    private static final int WIDTH = 12;
    /**
     * Button icon height.
     */
    private static final int HEIGHT = 12;
    
    private static String cameraIcon = "resources";

    public int getIconHeight() {
       	return HEIGHT;
    }
    public int getIconWidth() {
        return WIDTH;
    }
    
    public ImageIconGenerator() {
        
    }    
    
    public static ImageIcon makeImageIcon(String iconName) {
        Image imgIcon = null;
        return(makeImageIcon(imgIcon));
    }
    
    public static ImageIcon makeImageIcon(Image imgIcon) {
        Dimension pixelDim = new Dimension(WIDTH, HEIGHT);
        return(makeImageIcon(pixelDim, imgIcon));
    }
    
    public static ImageIcon makeImageIcon(Dimension iconSize, Image img) {
          
        float pctx = (float) iconSize.width /
                        (float) img.getWidth(null);
        float pcty = (float) iconSize.height /
                        (float) img.getHeight(null);
        
        BufferedImage scaledImage = 
            ImageProcessor.scaleImage(pctx, pcty, img, null);
        
        ImageIcon genIcon = new ImageIcon(scaledImage);
        return(genIcon);
        
    }
    
}
