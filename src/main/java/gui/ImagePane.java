package gui;

import app.ImageProcessor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.management.Notification;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

public class ImagePane extends JScrollPane 
        implements ActionListener,
                   Serializable  {
	static final long serialVersionUID = 2728033622494081589L;

	public static final int MODE_MOUSE_STROKE2D = 0x0001;
    
    public static final int MODE_MOUSE_CALIBRATION = 0x0002;

    public static final int MODE_MOUSE_CLICK2D = 0x0003;

	public int mouseMode = MODE_MOUSE_STROKE2D;
    
    public ImageFrame myImageFrame = null;
    
    public ImagePanel imgPanel = new ImagePanel();
    
    public JPopupMenu
    popup;
    
    protected ImageIcon imageIcon = null;
    
    public Point calibrationPoints[] = new Point[4];
    
    // temporary place to store selection data
    public ArrayList<Point> selectionPoints = new ArrayList<>();
    protected int x[] = new int[4];
    protected int y[] = new int[4];
    
    public ImagePane() {
        
        popup = new JPopupMenu();
        
	    for(int i = 0; i < calibrationPoints.length; i++) {
	        calibrationPoints[i] = new Point(-1,-1);
	    }
	    addMouseListener(mia);
	    addMouseMotionListener(mia);
    }
    
    public ImagePane(Component parent) {
        this();
    }
    
	public ImagePane(Image I) {
	    this(I, ImageProcessor.getWidth(I), ImageProcessor.getHeight(I));
	}
	
	public ImagePane(Component parent, int width, int height) {
	    this(parent);
	    imgPanel = new ImagePanel(width, height);
	    setPreferredSize(new java.awt.Dimension(width, height));
	    getViewport().add(imgPanel);
	}
	
	public ImagePane(Image I, int width, int height) {
	    this();
	    imgPanel = new ImagePanel(I);
	    setPreferredSize(new java.awt.Dimension(width, height));
	    getViewport().add(imgPanel);
	}
		
	public ImagePane(Component parent, Image I, int width, int height) {
	    this(parent);
	    imgPanel = new ImagePanel(I);
	    setPreferredSize(new java.awt.Dimension(width, height));
	    getViewport().add(imgPanel);
	}
	
	public ImagePane(Component parent, Image I) {
	    this(parent, I, ImageProcessor.getWidth(I), ImageProcessor.getHeight(I));
	}

    public ImagePanel getImagePanel() {
        return imgPanel;
    }
    
    public void setImagePanel(ImagePanel newImagePanel) {
        imgPanel = newImagePanel;
        getViewport().add(imgPanel);
    }
    
    public void actionPerformed(ActionEvent e) {
        Object obj = e.getSource();
        if (obj instanceof Image)
            setImage((Image) obj);
    }

    public float getScale() {
        return imgPanel.getScale();
    }
    public void setScale(float scale) {
        imgPanel.setScale(scale);
        imgPanel.imageTransformation();
        
    }
    
    public void setContrastInfo(int windowLevel, 
            int windowWidth, int min, int max) {
       
        imgPanel.setContrastInfo(windowLevel, windowWidth, min, max);
        imgPanel.imageTransformation();
    }
    
    public void setImage(Image I) {
        if (I!=null) {
            imgPanel.originalImage = I;
            setPreferredSize(new java.awt.Dimension(I.getWidth(this), I.getHeight(this)));
            imgPanel.setPreferredSize(new java.awt.Dimension(I.getWidth(this), I.getHeight(this)));
            Dimension iconSize = new Dimension(30,30);
            imageIcon = ImageIconGenerator.makeImageIcon(iconSize, I);
            imgPanel.imageTransformation();
        }
	    imgPanel.revalidate();
	    imgPanel.repaint();
    }
    
    public void setImage(Image I, Image layer) {
        Image composite = null;
        if (I == null)
            return;
        if (layer == null)
            composite = I;
        else {
            // merge the layers
            int width = ImageProcessor.getWidth(I);
            int height = ImageProcessor.getHeight(I);
            BufferedImage NewImage= new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            
            Graphics MyGraphics= NewImage.createGraphics();
            MyGraphics.drawImage(I, 0,0,width, height, Color.WHITE, null);
            MyGraphics.drawImage(layer,0,0,width,height, null);
            
            composite = NewImage;
            
        }
        if (composite!=null) {           
            imgPanel.I = composite;
            setPreferredSize(new java.awt.Dimension(composite.getWidth(this), composite.getHeight(this)));
            imgPanel.setPreferredSize(new java.awt.Dimension(composite.getWidth(this), composite.getHeight(this)));
            Dimension iconSize = new Dimension(30,30);
            imageIcon = ImageIconGenerator.makeImageIcon(iconSize, composite);
            imgPanel.imageTransformation();
        }
	    imgPanel.revalidate();
	    imgPanel.repaint();    
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(imgPanel);
    }
    
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {

        imgPanel = (ImagePanel)in.readObject();
    }
    
    public ImageIcon getImageIcon() {
        Dimension iconSize = new Dimension(30,30);
        imageIcon = ImageIconGenerator.makeImageIcon(iconSize, imgPanel.I);
        return imageIcon;
    }
    
    public Image getImage() {
        return imgPanel.I;
    }
    
    public Image getOriginalImage() {
        return imgPanel.originalImage;
    }
    
    public boolean containOriginalImage() {
        if (imgPanel.originalImage == null)
            return false;
        else return true;
    }
    
    public void setOriginalImage(Image I) {
        imgPanel.originalImage = I;
        imgPanel.imageTransformation();
        imgPanel.revalidate();
        imgPanel.repaint();
    }
    
    public void setMouseMode(int mode) {
        this.mouseMode = mode;
    }
 
    public int getMouseMode() {
        return mouseMode;
    }
   
    public MouseInputAdapter getMouseInputAdapter() {
    	if (mia == null)
    		return null;
    	else return mia;
    }
    MouseInputAdapter mia = new MouseInputAdapter() {
                    public void mousePressed(MouseEvent e) {
                        maybeShowPopup(e);

                        int modifiers = e.getModifiersEx();

                        if (SwingUtilities.isLeftMouseButton(e)) {
                            switch (mouseMode) {
                                case MODE_MOUSE_CALIBRATION:
                                    for(int i = 0; i < calibrationPoints.length; i++) {
                                        if((calibrationPoints[i].x == -1) &&
                                                (calibrationPoints[i].y == -1)) {
                                            Point mouseClickPt = e.getPoint();
                                            Point topLeftCornerPt = 
                                                getViewport().getViewPosition();
                                            mouseClickPt.x += topLeftCornerPt.x - getViewport().getX();
                                            mouseClickPt.y += topLeftCornerPt.y - getViewport().getY();
                                            // unzoom the coordinates
                                            Point mouseClickPt2 = new Point(mouseClickPt.x,
                                                    mouseClickPt.y);
                                            mouseClickPt.x *= (1.0d / imgPanel.getScale());
                                            mouseClickPt.y *= (1.0d / imgPanel.getScale());
                                            
                                            calibrationPoints[i].setLocation(mouseClickPt);

                                            x[i] = mouseClickPt2.x;
                                            y[i] = mouseClickPt2.y;
                                            
                                            // sequence of points
                                            myImageFrame.setStatus("clicked at " + mouseClickPt2 + 
                                                    " set calibration point " + (i+1) + " to " +
                                                    calibrationPoints[i]);
                                            
                                            Graphics2D g2 = (Graphics2D) imgPanel.getGraphics();
                                            g2.setColor(Color.RED);
                                            
                                            if (i < 3)
                                                g2.drawPolyline(x, y, i + 1);
                                            else {
                                                g2.drawPolygon(x, y, i + 1);
                                                
                                                if (myImageFrame.myNotificationListener != null) {
                                                    Notification myNotification = null;
                                                    Object handback = myImageFrame;
                                                    
                                                    myImageFrame.myNotificationListener.
                                                        handleNotification(myNotification, handback);
                                                }
                                            }                                            
                                            break;
                                        }
                                    }                                   
                                    break;
                                case MODE_MOUSE_CLICK2D:
                                    Point mouseClickPt = e.getPoint();
                                    Point topLeftCornerPt = 
                                        getViewport().getViewPosition();
                                    mouseClickPt.x += topLeftCornerPt.x - getViewport().getX();
                                    mouseClickPt.y += topLeftCornerPt.y - getViewport().getY();
                                    // unzoom the coordinates
                                    mouseClickPt.x *= (1.0d / imgPanel.getScale());
                                    mouseClickPt.y *= (1.0d / imgPanel.getScale());

                                    selectionPoints.add(mouseClickPt);
                                    break;
                                default:
                                    imgPanel.repaint();
                            }
                        } else if (SwingUtilities.isRightMouseButton(e)) {

                        }
                    }

                    public void mouseReleased(MouseEvent e) {
                        maybeShowPopup(e);

                        switch (mouseMode) {
                        case MODE_MOUSE_STROKE2D:
                            break;
                        case MODE_MOUSE_CALIBRATION:
                        }
                    }

                    public void mouseEntered(MouseEvent e) {
                    }

                    public void mouseExited(MouseEvent e) {
                    }

                    public void mouseDragged(MouseEvent e) {
                        int modifiers = e.getModifiersEx();

                        if ((modifiers & MouseEvent.BUTTON1_DOWN_MASK) == MouseEvent.BUTTON1_DOWN_MASK) {
                            switch (mouseMode) {
                            case MODE_MOUSE_CALIBRATION:
                                break;
                            default:
                                imgPanel.repaint();
                            }
                        }
                    }

                    public void mouseMoved(MouseEvent e) {
                    	switch (mouseMode) {
                            case MODE_MOUSE_CALIBRATION:
                                break;
                            default:
                            	// update y & x values
                            	if (myImageFrame != null) {
                            		Point scrollPosition = getViewport().getViewPosition();
                            		scrollPosition.x += e.getX() - getViewport().getX();
                            		scrollPosition.y += e.getY() - getViewport().getY(); 
                            		myImageFrame.setStatus("(" + scrollPosition.x + "," + scrollPosition.y + ")");
                            	}
                            	
                            	mouseDragged(e);
                        	}
                    }

                    public void mouseClicked(MouseEvent e) {
                        maybeShowPopup(e);

                    }

                };

    public boolean hasSufficientCalibrationData() {
        boolean status = true;
        for (int i = 0; i < 4; i++) {
            if (calibrationPoints[i].x == -1 ||
            		calibrationPoints[i].y == -1)
                status = false;
        }
        
        return status;
    }
    public Point[] getCalibrationPoints() {
        return calibrationPoints;
    }
    
    
    protected void maybeShowPopup(MouseEvent e) {
        if (e.isPopupTrigger() && popup != null) {            
            popup.show(e.getComponent(),
                    e.getX(), e.getY());
        }
    }
}
