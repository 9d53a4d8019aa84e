/*
 * Turns encoded image bytes or a URL into an AWT Image through the default Toolkit, then blocks on
 * a MediaTracker until loading ends and prints its status flags and size. The most recent image is
 * kept in a field, which getImage returns, and readStream does nothing. Exceptions are caught and
 * printed, so a failed load still returns whatever the field holds, which may be null.
 */
package loaders;

import app.ShowEDRProduct;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JPanel;

public class DefaultImageStream implements ImageStream {
    Toolkit toolkit=Toolkit.getDefaultToolkit();
    /**
     * Last image made by either createImage overload. It is null until one of them runs and is
     * replaced on each call.
     */
    Image I=null;
    
    public Image getImage() {
        return I;
    }
    
    public void readStream(InputStream is) {
    }
    
    public Image createImage(byte[] i){
        
        boolean optVerbose=false;
        MediaTracker MediaTracker = null;
        
        try{
            I =toolkit.createImage(i);
            // A MediaTracker needs a component, and a new JPanel is used only to meet that need.
            MediaTracker =new MediaTracker(new JPanel() );
            MediaTracker.addImage(I,0);
            // Blocks the calling thread until image 0 has loaded, aborted or failed, because
            // Toolkit.createImage returns before the pixels are decoded.
            MediaTracker.waitForID(0);
            // Passing true also starts loading any image not yet started. The result is a bit
            // mask, tested flag by flag below.
            int stat = MediaTracker.statusAll(true);
            
            // test the load status flags
            boolean aborted =  (stat & MediaTracker.ABORTED) ==MediaTracker.ABORTED ;
            boolean complete =  (stat & MediaTracker.COMPLETE) ==MediaTracker.COMPLETE ;
            boolean errored =  (stat & MediaTracker.ERRORED) ==MediaTracker.ERRORED ;
            boolean loading =  (stat & MediaTracker.LOADING) ==MediaTracker.LOADING ;
            
            System.out.println("Status aborted = "+aborted);
            System.out.println("Status complete = " + complete );
            System.out.println("Status errored = " + errored );
            System.out.println("Status loading = "+loading);
            
        }
        
        catch(Exception ee){ee.printStackTrace();}
        
        
        System.out.println("Image = " + I);
        System.out.println("width = " + 
                           ShowEDRProduct.getWidth(I) + " height = " + 
                           ShowEDRProduct.getHeight(I));
        
        return I;
    }
    
    public Image createImage(String url){
        
        boolean optVerbose=false;
        MediaTracker MediaTracker = null;
        
        try{
            URL u = new URL(url);
            System.out.println("url = " + url);
            // Unlike createImage, Toolkit.getImage may return a cached Image for a URL it has
            // already seen.
            I =toolkit.getImage(u);
            MediaTracker =new MediaTracker(new JPanel() );
            MediaTracker.addImage(I,0);
            MediaTracker.waitForID(0);
            int stat = MediaTracker.statusAll(true);
            
            // test the load status flags
            boolean aborted =  (stat & MediaTracker.ABORTED) ==MediaTracker.ABORTED ;
            boolean complete =  (stat & MediaTracker.COMPLETE) ==MediaTracker.COMPLETE ;
            boolean errored =  (stat & MediaTracker.ERRORED) ==MediaTracker.ERRORED ;
            boolean loading =  (stat & MediaTracker.LOADING) ==MediaTracker.LOADING ;
            
            System.out.println("Status aborted = "+aborted);
            System.out.println("Status complete = " + complete );
            System.out.println("Status errored = " + errored );
            System.out.println("Status loading = "+loading);
            
        }
        
        catch(Exception ee){ee.printStackTrace();}
        
        
        System.out.println("Image = " + I);
        System.out.println("width = " + 
                           ShowEDRProduct.getWidth(I) + " height = " + 
                           ShowEDRProduct.getHeight(I));
        
        return I;
        
    }
    
}
