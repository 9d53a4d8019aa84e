/*
 * Opens one window per Markov random field and keeps redrawing it from the field's current site
 * values. addDeformationGenerator appends to three parallel lists: fields, initial images and
 * frames. processStimulus walks them by shared index and has updateGeometry rebuild each frame's
 * picture. run repeats that pass, sleeping a random interval between passes, until the enabled
 * flag is cleared. The key listener methods only log events.
 */
package mrf.gui;

import app.ShowEDRProduct;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;

import graph.GraphNode;
import graph.Image1DGraphNode;
import graph.Image4DGraphNode;
import graph.MeshGraph;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.vecmath.Point4f;

import mrf.DefaultMarkovRandomField;
import mrf.j2d.Java1DRandomField;
import mrf.j2d.Java4DRandomField;

/**
 * an image renderer, e.g., for Java2D
 */
public class ImageMRFRenderer extends Thread implements KeyListener
{
	/**
	 * Holds whatever setSchedulingInterval last stored; the constructor stores 500.
	 */
	int wakeupTimeInterval = Integer.MAX_VALUE;

	/**
	 * These three lists are parallel: entry i of each belongs to the same field. Adding and
	 * clearing always touch all three together, which keeps their sizes equal for processStimulus.
	 */
	ArrayList deformationGenerators = new ArrayList();
	ArrayList outputImages = new ArrayList();
	ArrayList outputComponents = new ArrayList();

	public ImageMRFRenderer()
	{
		super();
		
		// default scheduling interval (in msec)
		setSchedulingInterval(500);
	}

	/**
	 * The initial picture comes from the first selected site only. If the field has no selected
	 * sites, or the first one is neither an Image1DGraphNode nor an Image4DGraphNode,
	 * originalImage stays null and that null is what ShowEDRProduct receives.
	 */
	public void addDeformationGenerator( DefaultMarkovRandomField dynamicImage )
	{
		deformationGenerators.add(dynamicImage);

		// Initialize the image with the original image

		Image originalImage = null;
	
		Iterator iterator = dynamicImage.getSelectedSites().iterator();
		if (iterator.hasNext())
			{
				GraphNode node = (GraphNode)iterator.next();
				if (node instanceof Image1DGraphNode)
					{
						Image1DGraphNode site = (Image1DGraphNode)node;
						originalImage = site.getImage();
					}
				else if (node instanceof Image4DGraphNode)
					{
						Image4DGraphNode site = (Image4DGraphNode)node;
						originalImage = site.getImage();
					}
			}

		int width = ShowEDRProduct.getWidth( originalImage );
		int height = ShowEDRProduct.getHeight( originalImage );

		System.out.println("width = " + width + " height = " + height);

		// for NanoEDR sytle mesh node variables
		ColorModel cm = ShowEDRProduct.getColorModel(originalImage);
		BufferedImage bi = null;
		ImageFrame imgFrame = null;
			
		// A byte buffer selects the one-byte-per-pixel path; otherwise the int path is taken.
		// Either way width*height elements are copied, e.g. 640x480 copies 307200 entries. The
		// raster's buffer cast must match the color model, or a ClassCastException is thrown.
		if (ShowEDRProduct.getDataBytes(originalImage) != null)
			{


				byte[] pixelData = (byte[])ShowEDRProduct.getDataBytes(originalImage);				

				WritableRaster raster = cm.createCompatibleWritableRaster(width, height);
					
				bi = new BufferedImage(cm, raster, false, null);
		
				// Write pixel values to BufferedImage
				byte[] imageDest = (byte[])((DataBufferByte)raster.getDataBuffer()).getData();
		
				System.arraycopy(pixelData, 0, imageDest, 0, (width*height) );
					
				// Create frame to render into

				imgFrame = new ImageFrame("Output " + outputComponents.size(), width, height);
			}
		else
			{
				int[] pixelData = ShowEDRProduct.getDataInts(originalImage);				

				WritableRaster raster = cm.createCompatibleWritableRaster(width, height);
					
				bi = new BufferedImage(cm, raster, false, null);
		
				// Write pixel values to BufferedImage
				int[] imageDest = (int[])((DataBufferInt)raster.getDataBuffer()).getData();
		
				System.arraycopy(pixelData, 0, imageDest, 0, (width*height) );
					
				// Create frame to render into

				imgFrame = new ImageFrame("Output " + outputComponents.size(), width, height);

			}
		

		// The image, the frame and the already stored field now share the same index across the
		// three lists.
		outputImages.add(bi);
		imgFrame.setImage(bi);
		outputComponents.add(imgFrame);	
	}

	/**
	 * Only the lists are emptied; frames already on screen are left open.
	 */
	public void removeDeformationGenerators()
	{
		deformationGenerators.clear();
		outputImages.clear();
		outputComponents.clear();
	}

	/**
	 * Read by the loop condition in run, so clearing it ends the thread after its current pass.
	 */
	boolean enabled = true;
	public boolean getEnable()
	{
		return enabled;
	}

	public void setEnable(boolean enableVal)
	{
		enabled = enableVal;
	}

	public void setSchedulingInterval(int timeInterval)
	{
		wakeupTimeInterval = timeInterval;
	}

	/**
	 * Prints and clears the flag only on the first call; run still finishes its current update and
	 * sleep before it exits.
	 */
	public void disable()
	{
		if (getEnable() == true) 
			{
				System.out.println("DeformationBehavior::terminating");
				setEnable(false);
			}
	}

	
	
	/**
	 * The do-while makes at least one pass even if the renderer was disabled before start. Each
	 * sleep lasts 0 to 999 ms. An interrupt is swallowed, so it only shortens that sleep.
	 */
	public void run() 
	{

		System.out.println("ImageMRFRenderer::Thread run() called." );

		do
			{
				// update all DefaultMarkovRandomField's asynchronously
				processStimulus(null);

				try {
					// rest a random time interval before another update
					Thread.sleep( (int)(Math.random()*1000.0));
				} catch (InterruptedException e) {}

			} while (enabled == true);

		System.out.println("Java1DMarkovRandomField minimizer thread exiting.");
	}
	

	
	/**
	 * The passed image supplies only width, height and color model; a new BufferedImage is built
	 * on every call. The site generator must be a MeshGraph or the cast throws.
	 */
	public void updateGeometry( BufferedImage image, ImageFrame component, DefaultMarkovRandomField mrf )
	{
		MeshGraph dynSurface = (MeshGraph)mrf.getSiteGenerator();

		// get the vertices we are to modify
		DynamicIndexedGeometryArray passedGeom = dynSurface.getGeometry();
				
		boolean optVerbose=false;

		passedGeom.getGeometry();
		passedGeom.getGeometryUpdater();

		int width = image.getWidth();
		int height = image.getHeight();

		BufferedImage bi = null;

		// A field of any other type leaves bi null, and that null is what gets passed to the
		// frame.
		if (mrf instanceof Java1DRandomField)
			{

				// for JAVA2D sytle mesh node variables
				byte[] newImageBytes = new byte[ width*height ];

				Iterator iterator = mrf.getSelectedSites().iterator();
				while (iterator.hasNext()) 
					{
						Image1DGraphNode site = (Image1DGraphNode)iterator.next();

						if (site == null)
							{
								System.out.println("got site " + site);
								System.out.println("index " + site.getIndex());
							}					
								
						// The value is truncated to int and only its low 8 bits are kept, e.g.
						// 300.7 becomes 300, then 44.
						newImageBytes[site.getIndex()] = (byte) ( (int)site.getLocation() & 0xff);
					}
				ColorModel cm = ShowEDRProduct.getColorModel(image);
				WritableRaster raster = cm.createCompatibleWritableRaster(width, height);
					
				bi = new BufferedImage(cm, raster, false, null);
		
				// Write pixel values to BufferedImage
				byte[] imageDest = (byte[])((DataBufferByte)raster.getDataBuffer()).getData();
		
				System.arraycopy(newImageBytes, 0, imageDest, 0, (width*height) );	
			}
		else if (mrf instanceof Java4DRandomField)
			{					
				System.out.println("Rendering new Java4DRandomField image.");
				

				// for JAVA2D sytle mesh node variables
				
				int[] newImageInts = new int[ width*height ];
			
			
				Iterator iterator = mrf.getSelectedSites().iterator();
				while (iterator.hasNext()) 
					{
						Image4DGraphNode site = (Image4DGraphNode)iterator.next();

						if (site == null)
							{
								System.out.println("got site " + site);
								System.out.println("index " + site.getIndex());
							}					

						// Each channel is truncated and masked to 8 bits before shifting, e.g.
						// (1,2,3,4) packs to 0x01020304 and a channel of 256 contributes 0.
						Point4f pixelFloatVal = (Point4f)site.getLocation();
						// pack the four channels into one int, x in the highest byte
						int pixelIntVal = (
								  (((int)pixelFloatVal.x) & 0xff) << 24 |
								  (((int)pixelFloatVal.y) & 0xff) << 16 |
								  (((int)pixelFloatVal.z) & 0xff) << 8 |
								  (((int)pixelFloatVal.w) & 0xff) );

						newImageInts[site.getIndex()] = pixelIntVal;						
					}

				ColorModel cm = ShowEDRProduct.getColorModel(image);
				WritableRaster raster = cm.createCompatibleWritableRaster(width, height);
					
				bi = new BufferedImage(cm, raster, false, null);
		
				// Write pixel values to BufferedImage
				int[] imageDest = (int[])((DataBufferInt)raster.getDataBuffer()).getData();
		
				System.arraycopy(newImageInts, 0, imageDest, 0, (width*height) );					
			}

		// Only the frame receives the new image. The stored entry in outputImages is never
		// replaced, so later calls keep reading the initial image's size and color model.
		component.setImage(bi);

		if (optVerbose)
			System.out.println("ImageMRFRenderer::updateGeometry() - Screen updated.");
	}

	/**
	 * updates the output image of every DefaultMarkovRandomField
	 * @param criteria  not used
	 */
	public void processStimulus(Enumeration criteria) 
	{
		System.out.println("ImageMRFRenderer::processStimulus()");

		// Indexing outputComponents and outputImages by the field's position relies on
		// addDeformationGenerator having filled all three lists in step.
		for (int i = 0; i < deformationGenerators.size(); i++)
			{
				DefaultMarkovRandomField mrf = (DefaultMarkovRandomField)deformationGenerators.get(i);
				ImageFrame component = (ImageFrame)outputComponents.get(i);
				BufferedImage image = (BufferedImage)outputImages.get(i);

				updateGeometry( image, component, mrf );				
			}
	}
	
	/**
	 * The frame is packed and shown from its constructor, with an ImagePane filling the center of
	 * a BorderLayout.
	 */
	class ImageFrame extends JFrame
	{		
		ImageFrame( String title, int width, int height )
		{
			super(title);
			getContentPane().setLayout(new BorderLayout());
			
			// here we draw the image we just displayed
			ipane = new ImagePane(width, height);

			getContentPane().add("Center", ipane);			
			pack();

			setVisible(true);
		}
		
		ImagePane ipane;
	
		void setImage(Image I) { ipane.setImage(I); }
		Image getImage() { return ipane.getImage(); }
	
		/**
		 * A scroll pane whose viewport holds one ImagePanel, so images larger than the window can
		 * be scrolled.
		 */
		class ImagePane extends JScrollPane
		{	
			ImagePanel imgPanel;
			
			class ImagePanel extends JPanel
			{
				Image I=null;
				
				/**
				 * Sets only the preferred size; the image stays null until setImage fills it.
				 */
				ImagePanel(int width, int height)
				{
					setPreferredSize(new Dimension(width,height));
				}

				/**
				 * The width and height arguments are ignored here; this form makes the panel
				 * opaque with a white background instead.
				 */
				ImagePanel(Image I, int width, int height)
				{
					this.I = I;
					setOpaque(true);
					setBackground(Color.white);
				}

				ImagePanel(Image I)
				{
					this(I,ShowEDRProduct.getWidth(I),ShowEDRProduct.getHeight(I));
				}

				/**
				 * Clears the whole panel to white on every paint, then draws the image, if any, at
				 * the origin without an observer.
				 */
				public void paintComponent(Graphics g) {
					Graphics2D g2 = (Graphics2D)g;

					Dimension size = getSize();		
					Shape drawScr = new Rectangle(0, 0, size.width, size.height);
					g2.draw(drawScr);
					g2.setColor(Color.WHITE);
					g2.fill(drawScr);

					if (I!=null)
						g2.drawImage(I,0,0, null);
				}
			}

			ImagePane( int width, int height )
			{
				imgPanel = new ImagePanel( width, height );
				setPreferredSize(new Dimension(width,height));
				getViewport().add(imgPanel);	
			}
			
			ImagePane( Image I, int width, int height )
			{
				imgPanel = new ImagePanel( I );
				setPreferredSize(new Dimension(width,height));
				getViewport().add(imgPanel);	
			}
			
			ImagePane(Image I)
			{
				this(I,ShowEDRProduct.getWidth(I),ShowEDRProduct.getHeight(I));
			}
		
			/**
			 * Both the pane and the panel are resized to the new image, then revalidate lets the
			 * scroll viewport pick up the new size before repaint. With a BufferedImage the size
			 * is known at once, so getWidth and getHeight with this as observer return real
			 * values.
			 */
			void setImage(Image I) { 
				imgPanel.I = I;
				setPreferredSize(new Dimension(I.getWidth(this),I.getHeight(this)));
				imgPanel.setPreferredSize(new Dimension(I.getWidth(this),I.getHeight(this)));
				imgPanel.revalidate();
				imgPanel.repaint();
			}
			
			Image getImage() { return imgPanel.I; }
		}
	}
	
	/**
	 * The three key callbacks differ only in the prefix they hand to displayInfo.
	 */
	public void keyTyped(KeyEvent e)
    {
		displayInfo(e, "DeformationUpdater::KEY TYPED: ");
    }
	
	public void keyPressed(KeyEvent e)
    {
		displayInfo(e, "DeformationUpdater::KEY PRESSED: ");
    }
	
	public void keyReleased(KeyEvent e)
    {
		displayInfo(e, "DeformationUpdater::KEY RELEASED: ");
    }
	
	/**
	 * Prints the prefix, the event's own text and the modifier names as KeyEvent spells them, e.g.
	 * "Shift+Ctrl".
	 */
	protected void displayInfo(KeyEvent e, String prefix)
	{
		char c = e.getKeyChar();
		int keyCode = e.getKeyCode();
		int modifiers = e.getModifiers();
		String tmpString = KeyEvent.getKeyModifiersText(modifiers);
		System.out.println( 
							prefix + "Got key event " + e + " with modifiers " + tmpString);
    }
}
