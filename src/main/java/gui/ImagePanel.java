package gui;

import app.ImageProcessor;

import datastructures.ColoredPoint2i;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JPanel;
import javax.vecmath.Point2f;
import javax.vecmath.Point2i;

/**
 * An ImagePanel is a JPanel for which an Image can be assigned.  Equivalent to
 * javax.swing.ImageIcon, but where the ImageIcon paints itself the ImagePanel
 * always paints itself over a white background with the given image.
 *
 * An ImagePanel is also the panel that is used on JFrames in the ImageFrame
 * class.
 */
public class ImagePanel extends JPanel implements Serializable
{
    static final long serialVersionUID = 7323812893946911907L;

    protected Image   originalImage = null;
    protected Image   I = null;
    protected float   rescaleValue = 1.0f;
    protected int     windowLevel  = 0;
    protected int     windowWidth  = 0;
    protected int     minIntensity = 0;
    protected int     maxIntensity = 0;
    public Map<Object, Collection>        pointSetMap = new HashMap<Object, Collection>();
    public ArrayList                      ptList = new ArrayList();  // a list of touched points
    public HashMap                        controlPoints = new HashMap();

    public ImagePanel()
    {
        super();
    }

    public ImagePanel(int dispWidth, int dispHeight)
    {
        this();
        setPreferredSize(new Dimension(dispWidth, dispHeight));     //set the preferred size of the panel
    }

    public ImagePanel(Image aImage, int dispWidth, int dispHeight)
    {
        this(dispWidth, dispHeight);
        originalImage = aImage;
        I = originalImage;
        setOpaque(true);            //we have to control the background of Image objects
        setBackground(Color.white);
    }

    /**
     * Create an image panel from an already existing image
     */
    public ImagePanel(Image aImage)
    {
        // The preferred size starts as the image's own size.
        this(aImage, ImageProcessor.getWidth(aImage), ImageProcessor.getHeight(aImage));
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeObject(new Float(rescaleValue));
        ImageProcessor.serializeImage(out, originalImage, "png");
        out.writeObject(pointSetMap);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Reads the fields in exactly the order writeObject wrote them: scale, image, then point
        // sets. Contrast settings are not written, so after reading they are zero and
        // imageTransformation applies only the scale.
        rescaleValue = ((Float) in.readObject()).floatValue();
        originalImage = ImageProcessor.deserializeImage(in);
        pointSetMap = (Map<Object,Collection>) in.readObject();
        // Touched points and control points are not serialized, so they start empty after reading.
        ptList = new ArrayList();
        controlPoints = new HashMap();
        if (originalImage != null)
            imageTransformation();
    }

    public Image getImage()
    {
		return I;
    }

    public void setImage(Image aImage)
    {
		// Replaces only the display image. The next imageTransformation rebuilds it from
		// originalImage.
		I = aImage;
    }

    public void clearptList()
    {
        ptList.clear();
    }

    public void addptList(Object pt)
    {
        ptList.add(pt);
    }

    public void removeptList(Object pt)
    {
        ptList.remove(pt);
    }

    public void setControlPoint(HashMap cMap)
    {
        // Keeps the caller's map itself, so later changes on either side are shared.
        controlPoints = cMap;
    }

    public void addControlPoint(int dummyIndex, Point2f pt)
    {
        controlPoints.put(dummyIndex, pt);
    }

    public void removeControlPoint(int dummyIndex)
    {
        controlPoints.remove(dummyIndex);
    }

    public HashMap getControlPoints()
    {
        return controlPoints;
    }

    public void clearControlPoint()
    {
        controlPoints.clear();
    }
    
    public synchronized void clearPointsets()
    {
        pointSetMap.clear();
    }

    /**
     * Adds a Pointset to the ImagePanel to be painted.
     * Each PointSet in the HashMap should have unique key.
     *
     * @param key A parent object to reference the pointset, e.g. a Surface
     * @param pts Collection of Point2i (or ColoredPoint2i) objects.
     */
    public synchronized void addPointset(Object key, Collection pts)
    {
        // An existing pointset under the same key is replaced. pts must not be null, since its
        // size is printed.
        pointSetMap.put(key, pts);
        System.out.println("added pointset with " + pts.size() + " points");
    }

    public synchronized void removePointset(Object key)
    {
        pointSetMap.remove(key);
    }

    /**
     * draw the images
     */
    public void paintComponent(Graphics g)
    {
 		Graphics2D g2 = (Graphics2D)g;

        // get dimension of component
        Dimension size = getSize();
        Shape drawScr = new Rectangle(0,0,size.width,size.height);      //draw box, which the points will be painted
        g2.draw(drawScr);
        g2.setColor(Color.WHITE);       // paint the background as white
        g2.fill(drawScr);

        // draw display Image
        if (I!=null)
            g2.drawImage(I, 0, 0, null);

        // draw pointsets
        Iterator<Collection> pointSetIter = pointSetMap.values().iterator();
        while (pointSetIter.hasNext()) {
            Collection pointCollection = pointSetIter.next();
            // Holds the scaled points of this set so that the neighbour search works in display
            // pixels.
            ArrayList ptsArr = new ArrayList();
            Iterator<Point2i> pointIter = pointCollection.iterator();
            while (pointIter.hasNext()) {
                Point2i pt = pointIter.next();
                // Points are stored in image coordinates and scaled to match the scaled display
                // image. For example, (10,7) at scale 1.5 becomes (15.0,10.5) and rounds to
                // (15,11).
                if (rescaleValue !=1.0)  {
                    Point2f ptFloat = new Point2f(pt.x, pt.y);
                    ptFloat.scale(rescaleValue);
                    pt = new Point2i(Math.round(ptFloat.x), Math.round(ptFloat.y));
                    ptsArr.add(pt);
                } else {
                    ptsArr.add(pt);
                }
            }

            pointIter = pointCollection.iterator();
            while (pointIter.hasNext()) {
                Point2i pt = pointIter.next();
                Point2i[] cpts = new Point2i[2];

                // The colour is not reset for plain Point2i entries, so they take whatever colour
                // was last set on the Graphics.
                if (pt instanceof ColoredPoint2i) {
                    g2.setColor(((ColoredPoint2i) pt).getColor());
                }
                if (rescaleValue !=1.0)  {
                    Point2f ptFloat = new Point2f(pt.x, pt.y);
                    ptFloat.scale(rescaleValue);
                    pt = new Point2i(Math.round(ptFloat.x), Math.round(ptFloat.y));
                    // Neighbours are looked up only when scaled. At scale 1.0 both entries stay
                    // null and no connecting lines are drawn.
                    cpts = findClosestPoints(pt, ptsArr);
                }

                g2.drawOval(pt.x, pt.y, 1, 1);

                // connect the point to its nearest neighbours
                if (cpts[0] != null)
                    g2.drawLine(pt.x, pt.y, cpts[0].x, cpts[0].y);

                if (cpts[1] != null)
                    g2.drawLine(pt.x, pt.y, cpts[1].x, cpts[1].y);
            }
        }

        // draw touched point
        if (ptList != null) {
            for (int i = 0; i < ptList.size(); i++)  {
                // Every entry of ptList must be a Point2f, otherwise this cast throws.
                Point2f pt = (Point2f)ptList.get(i);
                g2.setColor(Color.yellow);
                if (rescaleValue !=1.0)  {
                    Point2f ptFloat = new Point2f(pt.x, pt.y);
                    ptFloat.scale(rescaleValue);
                    pt = new Point2f(Math.round(ptFloat.x), Math.round(ptFloat.y));
                    g2.setColor(Color.yellow);
                }
                g2.drawOval((int)pt.x, (int)pt.y, 1, 1);    //draw touched point
            }
        }

        // quickHack
        // draw control points as defined in result file
        // the points are moved according to rescaleValue
        if (!controlPoints.isEmpty()) {
            Set<Integer> keySet = controlPoints.keySet();

            for (Integer i : keySet) {
                // Values must be Point2f. The copy keeps the stored point from being scaled in
                // place on every repaint.
                Point2f ptFix = (Point2f)controlPoints.get(i);
                Point2f pt = new Point2f(ptFix.x, ptFix.y);
                
                pt.scale(rescaleValue);
                String number = i.toString();

                g2.setColor(Color.blue);                                    //make a cross
                g2.drawLine((int)pt.x, (int)pt.y - 6, (int)pt.x, (int)pt.y + 6);
                g2.drawLine((int)pt.x - 6, (int)pt.y, (int)pt.x + 6, (int)pt.y);

                g2.setColor(Color.RED);
                g2.drawOval((int)pt.x - 3, (int)pt.y - 3, 6, 6);            //also inner and outer circle
                g2.drawOval((int)pt.x - 6, (int)pt.y - 6, 12, 12);

                g2.setColor(Color.white);                                //add a white Rectangle
                Rectangle2D rect = g2.getFontMetrics().getStringBounds(number, g2);
                // getStringBounds is relative to the baseline with a negative minY, so the box
                // reaches upward from the text baseline at pt + 6.
                g2.fillRect((int)rect.getMinX() + (int) pt.x + 6, (int)rect.getMinY() + (int) pt.y + 6, (int)rect.getWidth(), (int)rect.getHeight());

                g2.setColor(Color.BLACK);                                //add index number String besides the point
                // The label's baseline sits 6 pixels right of and below the point, at the ends of
                // the cross arms.
                g2.drawString(number, (int)pt.x + 6, (int)pt.y + 6);
            }
        }
    }

   private Point2i[] findClosestPoints(Point2i pt, ArrayList pts)
   { // return at most 2 (euclidean) closest points to 'pt' within a fixed distance
      Point2i [] rtPts = new Point2i[2];

      final int pixelDistance = 6;

      // collect the points by distance in a hashmap
      HashMap disMap = new HashMap();

      for (int i = 0; i < pts.size(); i++)
      {
         Point2i p = (Point2i)pts.get(i);

         // Skips the point itself and any duplicate of it, which would only give a zero-length
         // line.
         if (!p.equals(pt))
         {
            double d = Math.sqrt((p.x - pt.x) * (p.x - pt.x) + (p.y - pt.y) * (p.y - pt.y));

            // The radius grows with the zoom. At scale 2.0 only points closer than 12 pixels
            // count.
            if (d < (pixelDistance * rescaleValue))
            {
               // Points are keyed by distance, so two neighbours at exactly the same distance
               // collide and only the last one put survives.
               disMap.put(d, p);
            }
         }
      }

      // The TreeMap orders the distances ascending, so the first two keys are the two nearest
      // points.
      Map sortedMap = new TreeMap(disMap);
      Set keyset = sortedMap.keySet();

      int index = 0;
      for (Iterator iter = keyset.iterator(); iter.hasNext(); )
      {
         double d = (Double)iter.next();
         Point2i cp = (Point2i)disMap.get(d);

         if (index < 2)
         {
            rtPts[index] = cp;
         }
         index++;
      }

      return rtPts;
   }

    /* ***** Scale, Contrast, and WW/WL methods ***** */
    public float getScale()
    {
        return rescaleValue;
    }

    /*
     * setting scale
     */
    public void setScale(float aScale)
    {
        // Only stores the value; imageTransformation must run to rescale the display image.
        rescaleValue = aScale;
    }

    public int getContrastLevel()
    {
        return windowLevel;
    }

    public int getContrastWidth()
    {
        return windowWidth;
    }

    public int getImageMaxIntensity()
    {
        return maxIntensity;
    }

    public int getImageMinIntensity()
    {
        return minIntensity;
    }
    /**
     * Setting the contrast info
     */
    public void setContrastInfo(int aWindowLevel,int aWindowWidth,int aMinIntensity,int aMaxIntensity)
    {
        windowLevel = aWindowLevel;
		windowWidth = aWindowWidth;
		minIntensity = aMinIntensity;
		maxIntensity = aMaxIntensity;
    }

    /**
     * Method adds any contrasting and scaling of the original image,
     * yielding the current display image.
     * This method should be called after setContrastInfo() and setScale(),
     * to regenerate the display image.
     */
    public void imageTransformation()
    {
        // Contrast applies only when both level and width are non-zero. Scaling is then applied to
        // the contrasted image, never to the original.
        if ((windowLevel!=0) && (windowWidth!=0)) {
            // contrasting images
            I = ImageProcessor.contrastImageWLWW(windowLevel,
                                                 windowWidth,
                                                 originalImage,
                                                 minIntensity,
                                                 maxIntensity);
            // scaling images
            if(rescaleValue!=1.0)
                I = ImageProcessor.scaleImage(rescaleValue,
                                              rescaleValue,
                                              I,
                                              this);
        } else if(rescaleValue!=1.0) {
            // scaling images
            I = ImageProcessor.scaleImage(rescaleValue, rescaleValue, originalImage, this);
        } else {
            // if all fails use:
            I = originalImage;
        }

        // Making panel rigth size
        Dimension newDimension = new Dimension();
        // The preferred size follows the transformed image, so an enclosing scroll pane picks up
        // the new size.
        newDimension.height = ImageProcessor.getHeight(I);
        newDimension.width = ImageProcessor.getWidth(I);
        setPreferredSize(newDimension);
        updateUI();
    }
}
