/*
 * Shows a stack of image slices in a scroll pane and overlays colored, semi-transparent
 * segmentation layers on the current slice. runMode() optionally passes every slice through the
 * preProcessing chain and then runs the chosen 2-D or 3-D watershed, bone or fragment
 * segmentation, storing per-pixel results in hashtables or result objects. The generate* methods
 * turn those results into ARGB layers, and setImage() blends the current slice with its layer.
 * While running, Ctrl-clicks grow regions or toggle watershed basins, and combineWatershedPixels()
 * merges the toggled basins. stopMode() or clear() ends a run; clear() also drops all results and
 * restores the original slices.
 */
package algorithms.morph.segmentation.watershed.gui;

import algorithms.ImageAlgorithmEnhancement;
import algorithms.morph.ImposeMinimum;
import algorithms.morph.segmentation.BoneFragmentsSegmentationResult;
import algorithms.morph.segmentation.BoneSegmentation;
import algorithms.morph.segmentation.BoneSegmentationResult;
import algorithms.morph.segmentation.regiongrowing.RegionData;
import algorithms.morph.segmentation.regiongrowing.RegionData3D;
import algorithms.morph.segmentation.regiongrowing.RegionGrowing;
import algorithms.morph.segmentation.watershed.Watershed;
import algorithms.morph.segmentation.watershed.WatershedCommon;
import algorithms.morph.segmentation.watershed.WatershedGrayscaleMayer;
import algorithms.morph.segmentation.watershed.WatershedPixel;
import algorithms.morph.segmentation.watershed.WatershedPixel3D;

import app.ImageProcessor;

import gui.ImageIconGenerator;
import gui.ImagePane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.management.Notification;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import loaders.FileInfo;

/**
  MultiImageBoneSegmentation holds a list of images in a scroll pane and allows 
  2-D and 3-D segmentation of the images, shown as colored layers over them.
 */
public class MultiImageBoneSegmentation extends ImagePane {

    //-------- image processor operations ----------------------
    /** pre-processing image algorithms, default is null.
    * could be set to a filter chain for example to transform images before running
    * watershed etc.  Each enhancement algorithim maps one Image to a new resultant
    * Image.
    */
    public Collection<ImageAlgorithmEnhancement> preProcessing;
    
    /**
     * Slices currently displayed and segmented; after preprocessing or refreshViewer() this may be
     * a different array from _originalImages.
     */
    private Image[] _images;
    /**
     * Unprocessed slices as given to a constructor or setImages(); clear() and refreshViewer()
     * fall back to this array and getImages() returns it.
     */
    private Image[] _originalImages;
    /**
     * Per-slice file information; when none is supplied it holds only nulls, so bone segmentation
     * and the Watershed3DMayer rescaling need real entries here.
     */
    private FileInfo[] _imgInfos;
    /**
     * Overlay for each slice, indexed like _images; a null entry means the slice is shown without
     * an overlay.
     */
    private Image[] _layers;
    /**
     * Fragment overlays built from a fragment segmentation run; refreshViewer() swaps them into
     * _layers when the FRAGMENTS layer type is selected.
     */
    private Image[] _layersFragments;
    /**
     * Bone, candidate and cortical overlays per slice; refreshViewer() swaps them into _layers
     * when the BONES layer type is selected.
     */
    private Image[] _layersBones;
    private String _fileName;
    /**
     * Index of the slice shown; -1 until images exist, and every redraw reads _images and _layers
     * at this index.
     */
    private int _imageIndex;
    /**
     * Chosen algorithm; runMode() and mouse clicks branch on it, and it cannot change while
     * _running is true.
     */
    private SegmentationMethodType _segmentatioMethod;
    /**
     * True between runMode() and stopMode() or clear(); Ctrl-click segmentation and basin
     * combining only act while it is set, and setImages() and setSegmentationMethodType() are
     * ignored.
     */
    private boolean _running;
    /**
     * 2-D watershed result keyed by the string "x,y", one entry per pixel of the current slice.
     */
    private Hashtable<String, WatershedPixel> _watershedPixels2D;
    /**
     * 3-D watershed result keyed by the string "x,y,z", one entry per voxel of the stack.
     */
    private Hashtable<String, WatershedPixel3D> _watershedPixels3D;
    /**
     * Maps a label, written as a decimal string, to its overlay color; built by
     * generateWatershedLayer2D() and reused when clicking and combining.
     */
    private Hashtable<String, Color> _watershedLabelsColors2D;
    private Hashtable<String, Color> _watershedLabelsColors3D;
    /**
     * Last 2-D region grown from a Ctrl-click or loaded from a .rgn2d file.
     */
    private RegionData _region2d;
    private RegionData3D _region3d;
    /**
     * Threshold passed to the region growing calls on Ctrl-click.
     */
    private int _regionThreshold;
    /**
     * Labels toggled by Ctrl-clicks in 2-D watershed modes; the first entry becomes the label of
     * the merged basin in combineWatershedPixels2D().
     */
    private Vector<Integer> _combinedLabels2D;
    private Vector<Integer> _combinedLabels3D;
    /**
     * Default bone threshold handed to BoneSegmentation in runMode().
     */
    private int _bonesThreshold = 140;
    /**
     * Default cortical threshold; also rescaled to the 0..255 range for the Watershed3DMayer path.
     */
    private int _corticalThreshold = 600;
    private BoneSegmentationResult _boneSegmentationResult;
    private BoneFragmentsSegmentationResult _fragmentSegmentationResult;
    private ShowLayerType _showLayerType;
    private ShowImageType _showImageType;
    /**
     * Bone region handed to the refine fragment segmentation; it must be set before runMode() in
     * RefineFragmentSegmentation mode.
     */
    private short[][] _refineBoneRegion;
    private short[][] _refineWatershedBasins;
    
    /**
     * Starts with no images, so setImages() must be called before any method that indexes _images;
     * _layers and _originalImages stay null until then.
     */
    public MultiImageBoneSegmentation() {
        
        _images = null;
        _imgInfos = null;
        _fileName = null;
        _imageIndex = -1;
        _segmentatioMethod = SegmentationMethodType.Regiongrowing2D;
        _running = false;
        _combinedLabels2D = new Vector<Integer>();
        _combinedLabels3D = new Vector<Integer>();
        
        // The same adapter handles both press/click and motion events, so the mode switches in
        // each callback share one source of truth.
        this.addMouseListener(multi_mia);
        this.addMouseMotionListener(multi_mia);
    }
  
    /**
     * Like the no-argument form but passes the parent to the pane; no images are set yet.
     */
    public MultiImageBoneSegmentation(Component parent) {
        
        super(parent);
        
        _images = null;
        _layers = null;
        _imgInfos = null;
        _fileName = null;
        _imageIndex = -1;
        _segmentatioMethod = SegmentationMethodType.Regiongrowing2D;
        _running = false;
        _combinedLabels2D = new Vector<Integer>();
        _combinedLabels3D = new Vector<Integer>();
        
        this.addMouseListener(multi_mia);
        this.addMouseMotionListener(multi_mia);
    }
    
    /**
     * images must hold at least one slice, since the first is shown at once and used to size the
     * pane.
     */
    public MultiImageBoneSegmentation(String filename, Image[] images, 
        FileInfo[] imgInfos) {
        
        super(images[0]);
        _imageIndex = 0;
        _images = images;
        // Both fields point at the same array until runMode() clones it for preprocessing or
        // refreshViewer() shows a derived stack.
        _originalImages = _images;
        _layers = new Image[images.length];
        // A missing info array becomes an array of nulls of the same length, so indexing by slice
        // never fails on length.
        if (imgInfos == null) {
            _imgInfos = new FileInfo[images.length];
        } else {
            _imgInfos = imgInfos;
        }
        _fileName = filename;
        _segmentatioMethod = SegmentationMethodType.Regiongrowing2D;
        _running = false;
        _combinedLabels2D = new Vector<Integer>();
        _combinedLabels3D = new Vector<Integer>();
        
        this.addMouseListener(multi_mia);
        this.addMouseMotionListener(multi_mia);
    }
  
    public MultiImageBoneSegmentation(Component parent, String filename, 
        Image[] images, FileInfo[] imgInfos) {
        
        super(parent, images[0]);
        _imageIndex = 0;
        _images = images;
        _originalImages = _images;
        _layers = new Image[images.length];
        if (imgInfos == null) {
            _imgInfos = new FileInfo[images.length];
        } else {
            _imgInfos = imgInfos;
        }
        _fileName = filename;
        _segmentatioMethod = SegmentationMethodType.Regiongrowing2D;
        _running = false;
        _combinedLabels2D = new Vector<Integer>();
        _combinedLabels3D = new Vector<Integer>();
        
        this.addMouseListener(multi_mia);
        this.addMouseMotionListener(multi_mia);
    }
  
    /**
     * Fixed-size pane without images; as with the other image-less forms, setImages() is needed
     * before segmenting.
     */
    public MultiImageBoneSegmentation(Component parent,
        int width, int height) {
        
        super(parent, width, height);
        
        _imageIndex = -1;
        _images = null;
        _layers = null;
        _imgInfos = null;
        _fileName = null;
        _segmentatioMethod = SegmentationMethodType.Regiongrowing2D;
        _running = false;
        _combinedLabels2D = new Vector<Integer>();
        _combinedLabels3D = new Vector<Integer>();
        
        this.addMouseListener(multi_mia);
        this.addMouseMotionListener(multi_mia);
    }
    
    /**
     * Combines an explicit pane size with the given slices; images[0] must exist.
     */
    public MultiImageBoneSegmentation(String filename, Image[] images, 
        FileInfo[] imgInfos, int width, int height) {
        
        super(images[0], width, height);
        
        _imageIndex = 0;
        _images = images;
        _originalImages = _images;
        _layers = new Image[images.length];
        if (imgInfos == null) {
            _imgInfos = new FileInfo[images.length];
        } else {
            _imgInfos = imgInfos;
        }
        _fileName = filename;
        _segmentatioMethod = SegmentationMethodType.Regiongrowing2D;
        _running = false;
        _combinedLabels2D = new Vector<Integer>();
        _combinedLabels3D = new Vector<Integer>();
        
        this.addMouseListener(multi_mia);
        this.addMouseMotionListener(multi_mia);
    }
  
    /**
     * Full form with parent, file name, slices, infos and pane size; images[0] must exist.
     */
    public MultiImageBoneSegmentation(Component parent, String filename, 
        Image[] images, FileInfo[] imgInfos, int width, int height) {
        
        super(parent, images[0], width, height);
        
        _imageIndex = 0;
        _images = images;
        _originalImages = _images;
        _layers = new Image[images.length];
        if (imgInfos == null) {
            _imgInfos = new FileInfo[images.length];
        } else {
            _imgInfos = imgInfos;
        }
        _fileName = filename;
        _segmentatioMethod = SegmentationMethodType.Regiongrowing2D;
        _running = false;
        _combinedLabels2D = new Vector<Integer>();
        _combinedLabels3D = new Vector<Integer>();
        
        this.addMouseListener(multi_mia);
        this.addMouseMotionListener(multi_mia);
    }
  
    @Override
    public void setImage(Image I, Image layer) {
        if (I == null) {
            return;
        }
        
        Image composite;
        
        if (layer == null) {
            composite = I;
        } else {
            // The composite is drawn into an opaque RGB image, so the overlay's alpha is blended
            // into the pixels once here rather than kept as a separate layer.
            int width = ImageProcessor.getWidth(I);
            int height = ImageProcessor.getHeight(I);
            // draw I and layer into this buffered image
            BufferedImage NewImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics MyGraphics = NewImage.createGraphics();
            MyGraphics.drawImage(I, 0, 0, width, height, this);
            // Drawn second so the semi-transparent overlay sits on top of the slice.
            MyGraphics.drawImage(layer, 0, 0, width, height, this);
            composite = (Image)NewImage;
        }
        
        if (composite != null) {
            imgPanel.setImage(composite);
            // Both the pane and the inner panel take the composite's size so the scroll pane can
            // scroll across the whole slice.
            this.setPreferredSize(new Dimension(composite.getWidth(this), 
                composite.getHeight(this)) );
            imgPanel.setPreferredSize(new Dimension(composite.getWidth(this), 
                composite.getHeight(this)) );
            // A 30x30 thumbnail of the composite is regenerated on every call, so it always
            // reflects the current overlay.
            Dimension iconSize = new Dimension(30, 30);
            imageIcon = ImageIconGenerator.makeImageIcon(iconSize, composite);

        }
       
        imgPanel.revalidate();
        imgPanel.repaint();
    }
    
    /**
     * Returns this class's own adapter; if called before the field initializer has run, such as
     * from the superclass constructor, the field is still null and null is returned.
     */
    @Override
    public MouseInputAdapter getMouseInputAdapter() {
        if (multi_mia == null) {
            return null;
        }
        return multi_mia;
    }

    /**
     * Created as an instance field, so it already exists when the constructors register it as both
     * mouse and motion listener.
     */
    MouseInputAdapter multi_mia = new MouseInputAdapter() {

        @Override
        public void mousePressed(MouseEvent e) {

            maybeShowPopup(e);

            // Extended modifiers are kept for the separate right-button check at the end of the
            // method.
            int modifiers = e.getModifiersEx();

            if (SwingUtilities.isLeftMouseButton(e)) {

                //left mouse button pressed
                switch (getMouseMode()) {
                    // Mouse mode 2: fills the first calibration slot still marked (-1,-1); each
                    // press fills at most one slot because of the break inside the loop.
                    case 2:
                    {
                        // add a calibration point
                        for (int i = 0; i < calibrationPoints.length; ++i) {
                            if (calibrationPoints[i].x == -1 && calibrationPoints[i].y == -1) {

                                Point mouseClickPt = e.getPoint();

                                // Event coordinates are relative to the visible viewport, so the
                                // scroll offset is added to get panel coordinates.
                                Point topLeftCornerPt = getViewport().getViewPosition();

                                mouseClickPt.x += topLeftCornerPt.x;
                                mouseClickPt.y += topLeftCornerPt.y;

                                // The unscaled panel coordinates are kept for drawing on screen,
                                // while the zoom-corrected point is what gets stored in the
                                // calibration slot.
                                Point mouseClickPt2 = new Point(mouseClickPt.x, mouseClickPt.y);

                                //adjust for zoom
                                mouseClickPt.x = (int)(mouseClickPt.x * (1./imgPanel.getScale()));
                                mouseClickPt.y = (int)(mouseClickPt.y * (1./imgPanel.getScale()));
                                calibrationPoints[i].setLocation(mouseClickPt);

                                x[i] = mouseClickPt2.x;
                                y[i] = mouseClickPt2.y;

                                myImageFrame.setStatus("clicked at " + mouseClickPt2 + " set calibration point " + 
                                    (i + 1) + " to "  + calibrationPoints[i]);

                                // Draws directly on the panel graphics, so the outline is not part
                                // of the image and disappears on the next repaint.
                                Graphics2D g2 = (Graphics2D)imgPanel.getGraphics();

                                g2.setColor(Color.RED);

                                // The first three points are joined as an open polyline; from the
                                // fourth point on the outline is closed as a polygon and the
                                // frame's notification listener, if any, is told.
                                if (i < 3) {

                                    g2.drawPolyline(x, y, i + 1);

                                } else {

                                    g2.drawPolygon(x, y, i + 1);

                                    if (myImageFrame.getNotificationListener() != null) {
                                        Notification myNotification = null; // use null for now
                                        Object handback = myImageFrame;
                                        myImageFrame.getNotificationListener().handleNotification(myNotification, handback);
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // Mouse mode 3: every press appends one zoom-corrected image point to
                    // selectionPoints, with no limit on their number.
                    case 3:
                    {
                        // add a point
                        Point mouseClickPt = e.getPoint();

                        Point topLeftCornerPt = getViewport().getViewPosition();

                        mouseClickPt.x += topLeftCornerPt.x;
                        mouseClickPt.y += topLeftCornerPt.y;

                        //adjust for zoom
                        mouseClickPt.x = (int)(mouseClickPt.x * (1./imgPanel.getScale()));
                        mouseClickPt.y = (int)(mouseClickPt.y * (1./imgPanel.getScale()));

                        selectionPoints.add(mouseClickPt);
                        break;
                    }
                }

            } else if (SwingUtilities.isRightMouseButton(e)) {
                //right mouse button pressed
                System.out.println("RightMouse");
            }
            // Checked separately from isRightMouseButton, so a right press can print both
            // messages.
            if ((modifiers & InputEvent.BUTTON3_DOWN_MASK) == InputEvent.BUTTON3_DOWN_MASK) {
                //right mouse button pressed
                System.out.println("RightMouse2");
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {

            // Popup handling runs on release as well as on press.
            maybeShowPopup(e);

            switch (getMouseMode()) {
                case 2:
                {
                    break;
                }
                case 3:
                {
                    break;
                }
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        // Repaints only while the left button is held, except in mouse mode 2, where the panel is
        // left untouched so the drawn calibration outline is not cleared.
        @Override
        public void mouseDragged(MouseEvent e) {
            
            // during pressed and drag, show cursor
            int flags = e.getModifiersEx();
            if ((flags & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK) {

                switch (getMouseMode()) {
                    case 2:
                    {
                        break;
                    }
                    default:
                    {
                        imgPanel.repaint();
                    }
                }
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {

            // In mouse mode 2 moving does nothing; in every other mode the status shows the
            // unscaled panel coordinates under the cursor.
            switch (getMouseMode()) {
                case 2:
                {
                    break;
                }
                default:
                {

                    // display the x,y location
                    if (myImageFrame != null) {

                        Point scrollPosition = getViewport().getViewPosition();

                        scrollPosition.x += e.getX();
                        scrollPosition.y += e.getY();

                        myImageFrame.setStatus("(" + scrollPosition.x + "," + scrollPosition.y + ")");
                    }
                    // Forwarded so the drag rule also applies when a move event arrives with the
                    // left button held.
                    mouseDragged(e);
                    break;
                }
            }
         }

        @Override
        public void mouseClicked(MouseEvent e) {

            // Segmentation clicks only count while running and with Ctrl held; other clicks fall
            // through to the popup check at the end.
            if (_running && e.isControlDown() == true) {
                Point scrollPosition = getViewport().getViewPosition();
                // Converts to image pixels: with the view at (100,40), a click at (20,10) and
                // scale 2, this gives ((100+20)/2, (40+10)/2) = (60,25).
                int x = (int)((scrollPosition.x + e.getX()) * (1./imgPanel.getScale()));
                int y = (int)((scrollPosition.y + e.getY()) * (1./imgPanel.getScale()));

                if (_segmentatioMethod == SegmentationMethodType.Regiongrowing2D) {
                    // Grows a region from the clicked pixel of the current slice and replaces only
                    // that slice's overlay.
                    _region2d = RegionGrowing.ImageRegion(x, y, _images[_imageIndex], false, true, _regionThreshold, new short[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0});
                    _layers[_imageIndex] = generateRegion2DLayer();
                    setImage(_images[_imageIndex], _layers[_imageIndex]);
                    return;
                } else if (_segmentatioMethod == SegmentationMethodType.Regiongrowing3D) {
                    // The 3-D region starts from the clicked pixel on the current slice and yields
                    // one overlay per slice, so the whole _layers array is replaced.
                    _region3d = RegionGrowing.ImageRegion3D(x, y, _imageIndex, _images, _regionThreshold);
                    _layers = generateRegion3DLayer();
                    setImage(_images[_imageIndex], _layers[_imageIndex]);
                    return;
                } else if ((_segmentatioMethod == SegmentationMethodType.Watershed2D
                    || _segmentatioMethod == SegmentationMethodType.BoneSegmentation2D
                    || _segmentatioMethod == SegmentationMethodType.Watershed2DMayer) && _watershedPixels2D != null) {
                    // Toggles the clicked basin's selection and redraws the current slice's
                    // overlay; a click on a watershed line or outside the result yields a null
                    // layer, so the slice shows without overlay.
                    _layers[_imageIndex] = mouseClickProcessWatershed2D(x, y);
                    setImage(_images[_imageIndex], _layers[_imageIndex]);
                    return;
                } else if ((_segmentatioMethod == SegmentationMethodType.Watershed3D
                    || _segmentatioMethod == SegmentationMethodType.Watershed3DMayer) && _watershedPixels3D != null) {
                    Image[] clicked = mouseClickProcessWatershed3D(x, y, _imageIndex);
                    // A click on a watershed voxel returns null; the old layers are kept in that
                    // case so the stack keeps its overlay.
                    if (clicked != null) {
                        _layers = clicked;
                    }
                    setImage(_images[_imageIndex], _layers[_imageIndex]);
                    return;
                }  

            }
            maybeShowPopup(e);
        }
    };

    /**
     * Replaces the stack with fresh, empty overlays and null infos and shows slice 0; ignored
     * while running, and value must be non-empty.
     */
    public void setImages(Image[] value) {
        if (_running)
            return;
        
        _images = value;
        _originalImages = _images;
        _layers = new Image[value.length];
        _imgInfos = new FileInfo[value.length];
        _imageIndex = 0;
        this.setImage(_images[_imageIndex], _layers[_imageIndex]);
    }

    /**
     * Returns the unprocessed slices, not the preprocessed or derived ones being displayed.
     */
    public Image[] getImages() {
        return _originalImages;
    }

    /**
     * Out-of-range indices are ignored; while running in Watershed2D mode the index cannot change,
     * so the view stays on the slice the 2-D result was computed from.
     */
    public void setImageIndex(int value) {
        if (_running && _segmentatioMethod == SegmentationMethodType.Watershed2D)
            return;
        
        if (value < _images.length && value >= 0) {
            _imageIndex = value;
            this.setImage(_images[_imageIndex], _layers[_imageIndex]);
        }
    }

    public int getImageIndex() {
        return _imageIndex;
    }
    
    public void setCorticalThreshold(int value) {
        _corticalThreshold = value;
    }
    
    public int getCorticalThreshold() {
        return _corticalThreshold;
    }
    
    public void setBonesThreshold(int value) {
        _bonesThreshold = value;
    }
    
    public int getBonesThreshold() {
        return _bonesThreshold;
    }
    
    public BoneSegmentationResult getBoneSegmentationResult() {
        return _boneSegmentationResult;
    }
    

    /**
     * Ignored while running, so the method used by runMode() and the click handler cannot change
     * mid-run.
     */
    public void setSegmentationMethodType(SegmentationMethodType value) {
        
        if (_running)
           return;
        
        _segmentatioMethod = value;
    }

    public SegmentationMethodType getSegmentatioMethod() {
        return _segmentatioMethod;
    }
    
    public void setShowLayerType(ShowLayerType value) {
       _showLayerType = value;
    }
    
    public ShowLayerType getShowLayerType() {
        return _showLayerType;
    }
    
    public void setShowImageType(ShowImageType value) {
       _showImageType = value;
    }
    
    public ShowImageType getShowImageType() {
        return _showImageType;
    }
    
    public void setRefineBoneRegion(short[][] value) {
        _refineBoneRegion = value;
    }
    
    public short[][] getRefineBoneRegion() {
        return _refineBoneRegion;
    }
    
    public void setRefineWatershedBasins(short[][] value) {
        _refineWatershedBasins = value;
    }
    
    public short[][] getRefineWatershedBasins() {
        return _refineWatershedBasins;
    }
    
    public Hashtable<String, WatershedPixel> getWatershedPixels2D() {
        return _watershedPixels2D;
    }

    public void setRegionThreshold(int value) {
        _regionThreshold = value;
    }

    public int getRegionThreshold() {
        return _regionThreshold;
    }

    public RegionData getRegionData2D() {
        return _region2d;
    }

    /**
     * Opens the stream used by every load method; classes are only resolved if their package is
     * java.lang, java.util, java.awt, javax.vecmath or starts with "algorithms.", otherwise
     * reading fails with InvalidClassException.
     */
    private static ObjectInputStream openSegmentationData(FileInputStream fis) throws IOException {
        return new ObjectInputStream(fis) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // Array class names start with one '[' per dimension: for "[[Ljava.awt.Point;"
                // dims is 2, and for a non-array name lastIndexOf returns -1 so dims is 0.
                int dims = name.lastIndexOf('[') + 1;
                if (dims > 0) {
                    // A character other than 'L' after the brackets marks a primitive array such
                    // as "[I", which is resolved without the package check.
                    if (name.charAt(dims) != 'L') {
                        return super.resolveClass(desc);
                    }
                    // Strips the 'L' prefix and trailing ';', so "[Ljava.lang.String;" is checked
                    // as "java.lang.String".
                    name = name.substring(dims + 1, name.length() - 1);
                }
                int dot = name.lastIndexOf('.');
                // Classes without a package get an empty package string, which matches none of the
                // allowed packages and is rejected.
                String pkg = (dot < 0) ? "" : name.substring(0, dot);
                // The first four packages must match exactly, so subpackages such as java.awt.geom
                // are rejected, while any subpackage under algorithms is accepted.
                if (!pkg.equals("java.lang") && !pkg.equals("java.util")
                    && !pkg.equals("java.awt") && !pkg.equals("javax.vecmath") && !pkg.startsWith("algorithms.")) {
                    throw new InvalidClassException(desc.getName(), "unexpected class in segmentation data");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Serializes the current 2-D region to fileName plus ".rgn2d"; I/O errors are only printed.
     */
    public void saveRegionData2D(String fileName) {

        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            fos = new FileOutputStream(fileName + ".rgn2d");
            out = new ObjectOutputStream(fos);
            out.writeObject(_region2d);
            out.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The field is cleared first so that any failed or rejected read leaves it null and the method
     * returns without touching the overlay.
     */
    public void loadRegionData2D(String fileName) {

        _region2d = null;

        FileInputStream fis = null;
        ObjectInputStream in = null;
        try {
            fis = new FileInputStream(fileName + ".rgn2d");
            in = openSegmentationData(fis);
            _region2d = (RegionData)in.readObject();
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }

        if (_region2d == null) {
            return;
        }
        // A successful load redraws only the current slice's overlay from the loaded region.
        _layers[_imageIndex] = generateRegion2DLayer();
        setImage(_images[_imageIndex], _layers[_imageIndex]);
    }
    
    public RegionData3D getRegionData3D() {
        return _region3d;
    }
    
    /**
     * Serializes the 3-D region to fileName plus ".rgn3d"; errors are only printed.
     */
    public void saveRegionData3D(String fileName) {

        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            fos = new FileOutputStream(fileName + ".rgn3d");
            out = new ObjectOutputStream(fos);
            out.writeObject(_region3d);
            out.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Like loadRegionData2D, but a successful load rebuilds the overlays for every slice.
     */
    public void loadRegionData3D(String fileName) {

        _region3d = null;

        FileInputStream fis = null;
        ObjectInputStream in = null;
        try {
            fis = new FileInputStream(fileName + ".rgn3d");
            in = openSegmentationData(fis);
            _region3d = (RegionData3D)in.readObject();
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }

        if (_region3d == null) {
            return;
        }
        _layers = generateRegion3DLayer();
        setImage(_images[_imageIndex], _layers[_imageIndex]);
    }
    
    /**
     * Serializes the 2-D watershed hashtable to fileName plus ".w2d"; errors are only printed.
     */
    public void saveWatershedPixels2D(String fileName) {

        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            fos = new FileOutputStream(fileName + ".w2d");
            out = new ObjectOutputStream(fos);
            out.writeObject(_watershedPixels2D);
            out.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The cast is unchecked: the stream only proves the object is some allowed class, and a wrong
     * element type would show up later as a ClassCastException in generateWatershedLayer2D().
     */
    public void loadWatershedPixels2D(String fileName) {

        _watershedPixels2D = null;

        FileInputStream fis = null;
        ObjectInputStream in = null;
        try {
            fis = new FileInputStream(fileName + ".w2d");
            in = openSegmentationData(fis);
            _watershedPixels2D = (Hashtable<String, WatershedPixel>)in.readObject();
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }

        if (_watershedPixels2D == null) {
            return;
        }
        // Rebuilds the label colors and the current slice's overlay from the loaded pixels; the
        // hashtable must cover every pixel of the current slice.
        _layers[_imageIndex] = generateWatershedLayer2D();
        setImage(_images[_imageIndex], _layers[_imageIndex]);
    }
    
    public Hashtable<String, WatershedPixel3D> getWatershedPixels3D() {
        return _watershedPixels3D;
    }
    
    /**
     * Serializes the 3-D watershed hashtable to fileName plus ".w3d"; errors are only printed.
     */
    public void saveWatershedPixels3D(String fileName) {

        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            fos = new FileOutputStream(fileName + ".w3d");
            out = new ObjectOutputStream(fos);
            out.writeObject(_watershedPixels3D);
            out.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads a 3-D watershed result and rebuilds overlays for all slices; a failed read leaves the
     * field null and the view unchanged.
     */
    public void loadWatershedPixels3D(String fileName) {

        _watershedPixels3D = null;

        _watershedPixels3D = null;

        FileInputStream fis = null;
        ObjectInputStream in = null;
        Hashtable<String, WatershedPixel3D> watershedSlice = null;
        try {
            fis = new FileInputStream(fileName + ".w3d");
            in = openSegmentationData(fis);
            _watershedPixels3D = (Hashtable<String, WatershedPixel3D>)in.readObject();
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }

        if (_watershedPixels3D == null) {
            return;
        }
        // The loaded table must hold an entry for every voxel of the current stack, or the layer
        // generation fails on a missing key.
        _layers = generateWatershedLayer3D();
        setImage(_images[_imageIndex], _layers[_imageIndex]);
    }
    
    /**
     * Picks overlays by _showLayerType and slices by _showImageType, falling back to no overlays
     * and the original slices when the chosen result is missing, then redraws the current slice.
     */
    public void refreshViewer() {
        // set the layers
        if (_showLayerType == ShowLayerType.BONES && _layersBones != null) {
            _layers = _layersBones;
        } else if (_showLayerType == ShowLayerType.FRAGMENTS && _layersFragments != null) {
            _layers = _layersFragments;
        } else {
            // A fresh array of nulls means no overlay on any slice.
            _layers = new Image[_images.length];
        }
        
        // Derived stacks replace _images, so later runMode() calls would segment those images; the
        // fallback always restores _originalImages.
        if (_showImageType == ShowImageType.IMPOSEDMINIMUM && _fragmentSegmentationResult != null 
            && _fragmentSegmentationResult.Imposed != null && _fragmentSegmentationResult.Imposed != null) {
            _images = _fragmentSegmentationResult.Imposed;
        } else if (_showImageType == ShowImageType.DISTANCE && _fragmentSegmentationResult != null 
            && _fragmentSegmentationResult.Distance != null) {
            _images = _fragmentSegmentationResult.Distance;
        } else {
           _images = _originalImages;
        }
        
        // refresh the viewer
        setImage(_images[_imageIndex], _layers[_imageIndex]);
    }
    
    /**
     * Enters running mode, then applies preprocessing and the chosen segmentation; the region
     * growing modes do no work here and wait for Ctrl-clicks.
     */
    public void runMode() {
        _running = true;
        
        if (preProcessing != null) {
            Image I = null;
            // Cloning the array keeps _originalImages untouched while processed slices are written
            // back into _images.
            _images = _images.clone();
            for (int index = 0; index < _images.length; index++) {
                I = _images[index];
                // iterate through it to 'fold' result of one algorithm into the next
                Iterator<ImageAlgorithmEnhancement> in_it = preProcessing.iterator();
                // Each algorithm receives the previous output, so with two enhancements A then B a
                // slice becomes B(A(slice)); a null or empty output keeps the previous image, and
                // a null slice skips the chain.
                while (in_it.hasNext() && I != null) {
                    ImageAlgorithmEnhancement element = in_it.next();
                    Vector input = new Vector<Image>();
                    input.add(I);
                    Collection output = element.execute((Collection)input, null);
                    if (output != null) {
                        Iterator out_it = output.iterator();
                        if (out_it.hasNext()) {
                          // for the moment we only want 1 image
                          I = (Image)out_it.next();
                        }
                    }
                }
                // A slice is only replaced when the chain produced an image.
                if (I != null) {
                    _images[index] = I;
                }
            }
        }
        
        if (_segmentatioMethod == SegmentationMethodType.Watershed2D) {

            _watershedPixels2D = null;

            // 2-D watershed is computed for the current slice only; its result is keyed by "x,y"
            // and drawn as that slice's overlay.
            _watershedPixels2D = Watershed.WatershedImage(_images[_imageIndex]);
            _layers[_imageIndex] = generateWatershedLayer2D();
            setImage(_images[_imageIndex], _layers[_imageIndex]);

        } else if (_segmentatioMethod == SegmentationMethodType.Watershed3D) {
        
            _watershedPixels3D = null;

            try {
                // 3-D watershed covers the whole stack and produces one overlay per slice;
                // exceptions are printed and leave _watershedPixels3D null.
                _watershedPixels3D = Watershed.WatershedImage3D(_images);
                _layers = generateWatershedLayer3D();
                setImage(_images[_imageIndex], _layers[_imageIndex]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (_segmentatioMethod == SegmentationMethodType.Watershed2DMayer) {
        
            _watershedPixels2D = null;

            try {
                // Mayer watershed with 4-neighbour connectivity on the current slice.
                WatershedGrayscaleMayer watershed = new WatershedGrayscaleMayer(4);
                watershed.setNumberOfNeighbours(4);
                _watershedPixels2D = watershed.ProcessFilter(_images[_imageIndex]);
                _layers[_imageIndex] = generateWatershedLayer2D();
                setImage(_images[_imageIndex], _layers[_imageIndex]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
        } else if (_segmentatioMethod == SegmentationMethodType.Watershed3DMayer) {
        
            // Builds a 3-D Mayer watershed on the stack after imposing minima at pixels above the
            // cortical threshold.
            _watershedPixels3D = null;

            try {
                BoneSegmentation boneSegmentation = new BoneSegmentation(4);
                Image[] images255 = new Image[_images.length];
                Image[] corticalImages = new Image[_images.length];
                int imageIndex = 0;

                // The rescaling uses the first slice's info for the whole stack, so _imgInfos[0]
                // must be non-null.
                FileInfo imgInfo = _imgInfos[0];
                // Maps the cortical threshold from the stored intensity range to 0..255 with
                // integer division: with minimum 0, maximum 1000 and threshold 600 this gives
                // 600*255/1000 = 153.
                int corticalThreshold = (int)(_corticalThreshold - imgInfo.ImageMinIntensityValues) * 255
                    / (imgInfo.ImageMaxIntensityValues - imgInfo.ImageMinIntensityValues);

                for (imageIndex = 0; imageIndex < _images.length; imageIndex++) {
                    Image imgrescaled = boneSegmentation.convertMedicalShortImageTo255(_images[imageIndex]);
                    images255[imageIndex] = imgrescaled;

                    // The lookup table turns a rescaled slice into a binary mask: each channel
                    // value at or above the rescaled threshold becomes 255, all others 0; only
                    // channels 0 to 2 are filled.
                    short[][] mapTable = new short[4][256];
                    for (int chn = 0; chn < 3; chn ++) {
                        for (int i = 0; i < 256; i++) {
                            mapTable[chn][i] = 0;
                            if (i >= corticalThreshold) {
                                mapTable[chn][i] = 255;
                            }
                        }
                    }
                    corticalImages[imageIndex] = ImageProcessor.ImageRemap(imgrescaled, mapTable);
                }

                ImposeMinimum imposeMinimum = new ImposeMinimum(4);
                // The 0..255 slices and their cortical masks are passed together, one mask per
                // slice in the same order.
                Image[] minimposed = imposeMinimum.imposeMinimum(images255, corticalImages);

                WatershedGrayscaleMayer watershed = new WatershedGrayscaleMayer(4);
                watershed.setNumberOfNeighbours(4);
                _watershedPixels3D = watershed.ProcessFilter(minimposed);
                _layers = generateWatershedLayer3D();
                setImage(_images[_imageIndex], _layers[_imageIndex]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
        } else if (_segmentatioMethod == SegmentationMethodType.BoneSegmentation2D) {
            
            // Bone segmentation of the current slice; the result keeps the bone, candidate and
            // cortical images and only slice 0 of those arrays is drawn as the current slice's
            // overlay.
            try {

                _watershedPixels2D = null;
                
                BoneSegmentation boneSegmentation = new BoneSegmentation(4);
                boneSegmentation.setBoneThreshold(_bonesThreshold);
                boneSegmentation.setCorticalThreshold(_corticalThreshold);
                _boneSegmentationResult = boneSegmentation.BoneSegmentationImage(_images[_imageIndex], 
                    _imgInfos[_imageIndex]);
                _layers[_imageIndex] = generateBoneSegmentationResultSliceLayer(
                    _boneSegmentationResult.Bones, _boneSegmentationResult.CandidateBones, 
                    _boneSegmentationResult.Cortical, 0);
                setImage(_images[_imageIndex], _layers[_imageIndex]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (_segmentatioMethod == SegmentationMethodType.BoneSegmentation3D) {
            
            // Runs bone segmentation over the whole stack and builds bone overlays for every
            // slice, then lets refreshViewer() decide whether they are shown.
            try {
                _watershedPixels2D = null;
                
                BoneSegmentation boneSegmentation = new BoneSegmentation(4);
                boneSegmentation.setBoneThreshold(_bonesThreshold);
                boneSegmentation.setCorticalThreshold(_corticalThreshold);
                _boneSegmentationResult = boneSegmentation.BoneSegmentationImage(_images, _imgInfos);
                int imageIndex;
                // _layersBones is filled but only reaches _layers when the BONES layer type is
                // selected in refreshViewer().
                _layersBones = new Image[_images.length];
                for (imageIndex =0; imageIndex < _images.length; imageIndex++){
                 _layersBones[imageIndex] = generateBoneSegmentationResultSliceLayer(
                    _boneSegmentationResult.Bones, _boneSegmentationResult.CandidateBones, 
                    _boneSegmentationResult.Cortical, imageIndex);
                }
                
                refreshViewer();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
        } else if (_segmentatioMethod == SegmentationMethodType.FragmentSegmentation) {
            
            // Clears every earlier result first, so an exception during segmentation leaves no
            // stale bone or fragment overlays behind.
            try {
                _watershedPixels2D = null;
                _watershedPixels3D = null;
                _layersBones = null;
                _layersFragments = null;
                _fragmentSegmentationResult = null;
                int imageIndex;
                
                BoneSegmentation boneSegmentation = new BoneSegmentation(4);
                boneSegmentation.setBoneThreshold(_bonesThreshold);
                boneSegmentation.setCorticalThreshold(_corticalThreshold);
                _fragmentSegmentationResult = boneSegmentation.boneFragmentsSegmentationImageBaysianProbabilityDistance(_images, _imgInfos, true);
               
                
                _layersBones = new Image[_images.length];
                for (imageIndex =0; imageIndex < _images.length; imageIndex++){
                 _layersBones[imageIndex] = generateBoneSegmentationResultSliceLayer(
                    _fragmentSegmentationResult.Bones, _fragmentSegmentationResult.CandidateBones, 
                    _fragmentSegmentationResult.Cortical, imageIndex);
                }
                // Fragments are colored by label number 1 to NumberOfFragments from the watershed
                // array, not from the hashtable.
                _layersFragments = generateWatershedLayer3D(
                    _fragmentSegmentationResult.WatershedResult, _fragmentSegmentationResult.NumberOfFragments);
                refreshViewer();
           } catch (Exception ex) {
               ex.printStackTrace();
           }
        
        } else if (_segmentatioMethod == SegmentationMethodType.RefineFragmentSegmentation) {
            
            // Same flow as FragmentSegmentation but passes the refine bone region and watershed
            // basins, which must be set beforehand.
            try {
                _watershedPixels2D = null;
                _watershedPixels3D = null;
                _layersBones = null;
                _layersFragments = null;
                _fragmentSegmentationResult = null;
                int imageIndex;
                
                BoneSegmentation boneSegmentation = new BoneSegmentation(4);
                boneSegmentation.setBoneThreshold(_bonesThreshold);
                boneSegmentation.setCorticalThreshold(_corticalThreshold);
                _fragmentSegmentationResult = boneSegmentation.boneFragmentsSegmentationImage(_images, _imgInfos, 
                    _refineBoneRegion, _refineWatershedBasins, true);
               
                
                _layersBones = new Image[_images.length];
                for (imageIndex =0; imageIndex < _images.length; imageIndex++){
                 _layersBones[imageIndex] = generateBoneSegmentationResultSliceLayer(
                    _fragmentSegmentationResult.Bones, _fragmentSegmentationResult.CandidateBones, 
                    _fragmentSegmentationResult.Cortical, imageIndex);
                }
                _layersFragments = generateWatershedLayer3D(
                    _fragmentSegmentationResult.WatershedResult, _fragmentSegmentationResult.NumberOfFragments);
                refreshViewer();
           } catch (Exception ex) {
               ex.printStackTrace();
           }
        } 
    }
    
    /**
     * Only ends running mode; results, overlays and the displayed stack stay as they are.
     */
    public void stopMode() {
        _running = false;
    }
    
    /**
     * Ends running mode, drops every result, selection and color table, and shows the current
     * slice of the original stack without overlay.
     */
    public void clear() {
        
        _running = false;
        
        _watershedPixels3D = null;
        _watershedPixels2D = null;
        _watershedLabelsColors2D = null;
        _watershedLabelsColors3D = null;
        _combinedLabels2D.clear();
        _combinedLabels3D.clear();
        _region2d = null;
        _region3d = null;
        _layersBones = null;
        _layersFragments = null;
        _fragmentSegmentationResult = null;
        // The new overlay array is sized from the current stack before _originalImages is
        // restored; both have one image per slice.
        _layers = new Image[_images.length];
        _images = _originalImages;
        this.setImage(_images[_imageIndex], _layers[_imageIndex]);
    }

    /**
     * Assigns a semi-transparent color to each distinct non-watershed label of the current slice
     * and paints one pixel per entry; the hashtable must hold every "x,y" of the slice.
     */
    private BufferedImage generateWatershedLayer2D() {
        
        // generate same size, semi-transparent layer with a distinct color for each label
        int width = ImageProcessor.getWidth(_images[_imageIndex]);
        int height = ImageProcessor.getHeight(_images[_imageIndex]);

        Vector<String> labels = new Vector<String>();
        // In the first pass the table is only used as a set to find distinct labels in scan order;
        // it is cleared before the real colors are stored.
        _watershedLabelsColors2D = new Hashtable<String, Color>(width * height);
        int labelsCount = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                WatershedPixel pix = (WatershedPixel)_watershedPixels2D.get(x + "," + y);
                if (pix.Label != WatershedCommon.WSHED && !_watershedLabelsColors2D.containsKey("" + pix.Label)) {
                    labelsCount++;
                    _watershedLabelsColors2D.put("" + pix.Label, new Color(0, 0, 0, 1.0f));
                    labels.add("" + pix.Label);
                }
            }
        }

        // The step is chosen so about labelsCount colors fit in the RGB cube: for 8 labels the
        // cube root is 2 and the step is 0.5. With no labels the loop below does not run.
        float colorStep = 1.0f / (float)Math.pow(labelsCount, 1.0/3.0);
        float r = 0, g = 0, b = 0;
        _watershedLabelsColors2D.clear();
        for (int label = 0; label < labelsCount; label++) {
            // Red advances first, carrying into green and then blue when it passes 1.0; with step
            // 0.5 the colors run (0.5,0,0), (1,0,0), (0,0.5,0), (0.5,0.5,0) and so on, and blue is
            // held at 1.0 once it overflows.
            r += colorStep;
            if (r > 1.0f) {
                r = 0;
                g += colorStep;
                if (g > 1.0f) {
                    g = 0;
                    b += colorStep;
                    if (b > 1.0f) {
                        b = 1.0f;
                    }
                }
            }
            // Colors are handed out in reverse order of first appearance, so the last label found
            // gets the first color.
            _watershedLabelsColors2D.put(labels.get(labelsCount - 1 - label), new Color(r, g, b, 0.5f));
        }

        // draw the layers for each label
        BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D layerg = layer.createGraphics();
        Shape rectangle = new Rectangle2D.Float(0, 0, width, height);
        // Clears the layer to fully transparent so unlabelled and watershed pixels show the slice
        // unchanged.
        layerg.setColor(new Color(0, 0, 0, 0));
        layerg.fill(rectangle);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                WatershedPixel pix = (WatershedPixel)_watershedPixels2D.get(x + "," + y);
                if (pix.Label != WatershedCommon.WSHED) {
                    layerg.setColor(_watershedLabelsColors2D.get("" + pix.Label));
                    rectangle = new Rectangle2D.Float(x, y, 1, 1);
                    layerg.fill(rectangle);
                }
            }
        }
        
        return layer;
    }
    
    /**
     * Builds one overlay per slice from a z, y, x indexed watershed array whose labels run 1 to
     * labelsCount, using the same color stepping as the 2-D layer.
     */
    private BufferedImage[] generateWatershedLayer3D(WatershedPixel3D[][][] watershed, int labelsCount) {
        
        // generate same size, semi-transparent layers with a distinct color for each label
        int width = ImageProcessor.getWidth(_images[_imageIndex]);
        int height = ImageProcessor.getHeight(_images[_imageIndex]);
        int depth = _images.length;

        _watershedLabelsColors3D = new Hashtable<String, Color>(width * height * depth);

        float colorStep = 1.0f / (float)Math.pow(labelsCount, 1.0/3.0);
        float r = 0, g = 0, b = 0;
        // Label numbers map directly to colors here, so label 1 always gets the first color
        // regardless of where it appears.
        for (int label = 1; label <= labelsCount; label++) {
            r += colorStep;
            if (r > 1.0f) {
                r = 0;
                g += colorStep;
                if (g > 1.0f) {
                    g = 0;
                    b += colorStep;
                    if (b > 1.0f) {
                        b = 1.0f;
                    }
                }
            }
            _watershedLabelsColors3D.put("" + label, new Color(r, g, b, 0.5f));
        }

        BufferedImage[] layers = new BufferedImage[depth];
        for (int z = 0; z < depth; z++) {
            // draw the layers for each label
            BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D layerg = layer.createGraphics();
            Shape rectangle = new Rectangle2D.Float(0, 0, width, height);
            layerg.setColor(new Color(0, 0, 0, 0));
            layerg.fill(rectangle);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    WatershedPixel3D pix = (WatershedPixel3D)watershed[z][y][x];
                    // Uses a greater-than test, so only labels above the watershed value are
                    // painted.
                    if (pix.Label > WatershedCommon.WSHED) {
                        layerg.setColor(_watershedLabelsColors3D.get("" + pix.Label));
                        rectangle = new Rectangle2D.Float(x, y, 1, 1);
                        layerg.fill(rectangle);
                    }
                }
            }
            layers[z] = layer;
        }
        
        return layers;
    }
    
    /**
     * Like the 2-D layer builder but over the whole stack held in _watershedPixels3D, returning
     * one overlay per slice; every "x,y,z" key must be present.
     */
    private BufferedImage[] generateWatershedLayer3D() {
        
        // generate same size, semi-transparent layers with a distinct color for each label
        int width = ImageProcessor.getWidth(_images[_imageIndex]);
        int height = ImageProcessor.getHeight(_images[_imageIndex]);
        int depth = _images.length;

        Vector<String> labels = new Vector<String>();
        _watershedLabelsColors3D = new Hashtable<String, Color>(width * height * depth);
        int labelsCount = 0;
        // First pass collects distinct labels across all slices so a basin keeps the same color on
        // every slice.
        for (int z = 0; z < depth; z++)
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    WatershedPixel3D pix = _watershedPixels3D.get(x + "," + y + "," + z);
                    if (pix.Label != WatershedCommon.WSHED && !_watershedLabelsColors3D.containsKey("" + pix.Label)) {
                        labelsCount++;
                        _watershedLabelsColors3D.put("" + pix.Label, new Color(0, 0, 0, 1.0f));
                        labels.add("" + pix.Label);
                    }
                }
            }

        float colorStep = 1.0f / (float)Math.pow(labelsCount, 1.0/3.0);
        float r = 0, g = 0, b = 0;
        _watershedLabelsColors3D.clear();
        for (int label = 0; label < labelsCount; label++) {
            r += colorStep;
            if (r > 1.0f) {
                r = 0;
                g += colorStep;
                if (g > 1.0f) {
                    g = 0;
                    b += colorStep;
                    if (b > 1.0f) {
                        b = 1.0f;
                    }
                }
            }
            // As in 2-D, colors are assigned in reverse order of first appearance.
            _watershedLabelsColors3D.put(labels.get(labelsCount - 1 - label), new Color(r, g, b, 0.5f));
        }

        BufferedImage[] layers = new BufferedImage[depth];
        for (int z = 0; z < depth; z++) {
            // draw the layers for each label
            BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D layerg = layer.createGraphics();
            Shape rectangle = new Rectangle2D.Float(0, 0, width, height);
            layerg.setColor(new Color(0, 0, 0, 0));
            layerg.fill(rectangle);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    WatershedPixel3D pix = (WatershedPixel3D)_watershedPixels3D.get(x + "," + y + "," + z);
                    if (pix.Label != WatershedCommon.WSHED) {
                        layerg.setColor(_watershedLabelsColors3D.get("" + pix.Label));
                        rectangle = new Rectangle2D.Float(x, y, 1, 1);
                        layerg.fill(rectangle);
                    }
                }
            }
            layers[z] = layer;
        }
        
        return layers;
    }

    /**
     * Paints the 2-D region in translucent green on a transparent layer sized to the current
     * slice.
     */
    private Image generateRegion2DLayer() {

        int width = ImageProcessor.getWidth(_images[_imageIndex]);
        int height = ImageProcessor.getHeight(_images[_imageIndex]);

        // draw the region's horizontal segments
        BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D layerg = layer.createGraphics();
        Shape rectangle = new Rectangle2D.Float(0, 0, width, height);
        layerg.setColor(new Color(0, 0, 0, 0));
        layerg.fill(rectangle);
        layerg.setColor(new Color(0, 1.0f, 0, 0.25f));
        // HorizontalSegments holds start and end points in pairs; the run is inclusive, so a pair
        // (3,5) and (7,5) fills 5 pixels on row 5.
        for (int i = 0; i < _region2d.HorizontalSegments.size(); i+=2) {
            Point p = (Point)_region2d.HorizontalSegments.get(i);
            Point pend = (Point)_region2d.HorizontalSegments.get(i + 1);
            rectangle = new Rectangle2D.Float(p.x, p.y, pend.x - p.x + 1, 1);
            layerg.fill(rectangle);
        }

        return layer;
    }

    /**
     * Builds one overlay per slice from the 2-D regions stored in the 3-D region, keyed by the
     * slice index as a string.
     */
    private Image[] generateRegion3DLayer() {

        int width = ImageProcessor.getWidth(_images[_imageIndex]);
        int height = ImageProcessor.getHeight(_images[_imageIndex]);

        // draw the region's horizontal segments for each slice
        BufferedImage[] layers = new BufferedImage[_images.length];
        BufferedImage layer;
        Graphics2D layerg;
        Shape rectangle;
        Point p;
        Point pend;
        RegionData region2d;

        for (int k = 0; k < _images.length; k++) {
           // Slices without a stored region keep a null layer and are shown without overlay.
           if (_region3d.regions2D.containsKey("" + k)) {
               region2d = _region3d.regions2D.get("" + k);
               layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
               layerg = layer.createGraphics();
               rectangle = new Rectangle2D.Float(0, 0, width, height);
               layerg.setColor(new Color(0, 0, 0, 0));
               layerg.fill(rectangle);
               layerg.setColor(new Color(0, 1.0f, 0, 0.25f));
               for (int i = 0; i < region2d.HorizontalSegments.size(); i += 2) {
                   p = (Point)region2d.HorizontalSegments.get(i);
                   pend = (Point)region2d.HorizontalSegments.get(i + 1);
                   rectangle = new Rectangle2D.Float(p.x, p.y, pend.x - p.x + 1, 1);
                   layerg.fill(rectangle);
               }
               layers[k] = layer;
           }
        }

        return layers;
    }
    
    /**
     * Paints one slice of a bone segmentation result: cortical pixels yellow, bone pixels green
     * and remaining candidate pixels blue, all at half opacity.
     */
    private BufferedImage generateBoneSegmentationResultSliceLayer(Image[] bones, Image[] candidateBones,
        Image[] cortical, int imageIndex) {

        int width = ImageProcessor.getWidth(bones[imageIndex]);
        int height = ImageProcessor.getHeight(bones[imageIndex]);

        // draw the cortical, bone and candidate pixels of this slice
        BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D layerg = layer.createGraphics();
        Shape rectangle = new Rectangle2D.Float(0, 0, width, height);
        layerg.setColor(new Color(0, 0, 0, 0));
        layerg.fill(rectangle);
        int index;
        
        // Only channel 0 of each result image is read, indexed as y*width+x.
        short[][] data = ImageProcessor.getImageDataShort(bones[imageIndex]);
        short[] bonesData = data[0];
        short[] candidateData;
        if (candidateBones != null) {
            data = ImageProcessor.getImageDataShort(candidateBones[imageIndex]);
            candidateData = data[0];
        } else {
            // A missing candidate or cortical stack is replaced by the bone data, so with no
            // cortical stack every bone pixel tests as cortical and is painted yellow.
            candidateData = bonesData;
        }
        short[] corticalData;
        if (cortical != null) {
            data = ImageProcessor.getImageDataShort(cortical[imageIndex]);
            corticalData = data[0];
        } else {
            corticalData = bonesData;
        }
        
        Color candidateColor = new Color(0, 0.0f, 1.0f, 0.5f);
        Color boneColor = new Color(0, 1.0f, 0, 0.5f);
        Color corticalColor = new Color(1.0f, 1.0f, 0, 0.5f);
        
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                index = y * width + x;
                // Cortical wins over bone and bone over candidate when a pixel is set in several
                // masks.
                if (candidateData[index] != 0 || corticalData[index] != 0 || bonesData[index] != 0) {
                    if (corticalData[index] != 0) {
                        layerg.setColor(corticalColor);
                    } else if (bonesData[index] != 0) {
                        layerg.setColor(boneColor);
                    } else {
                        layerg.setColor(candidateColor);
                    }
                    rectangle = new Rectangle2D.Float(x, y, 1, 1);
                    layerg.fill(rectangle);
                }
            }
        }
        
        return layer;
    }
    
    /**
     * Toggles the clicked basin in _combinedLabels2D and redraws the slice with selected basins in
     * violet and the rest in their label colors; returns null for missing or watershed pixels.
     */
    private Image mouseClickProcessWatershed2D(int x, int y) {
        
        if (_watershedPixels2D == null)
            return null;
        
        WatershedPixel pixel = (WatershedPixel)_watershedPixels2D.get(x + "," + y);

        if (pixel == null || pixel.Label == WatershedCommon.WSHED)
            return null;

        // if already selected, remove selection, else add

        boolean newSelection = true;
        // A label found in the list is removed, which unselects it; otherwise it is appended and
        // becomes selected.
        for (int i = 0; i < _combinedLabels2D.size(); i++) {
            if (pixel.Label == _combinedLabels2D.get(i).intValue()) {
                // remove this existing from combining
                _combinedLabels2D.remove(i);
                newSelection = false;
            }
        }
        if (newSelection) {
            _combinedLabels2D.add(new Integer(pixel.Label));
        }

        int width = ImageProcessor.getWidth(_images[_imageIndex]);
        int height = ImageProcessor.getHeight(_images[_imageIndex]);

        // draw the layers for each label
        BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D layerg = layer.createGraphics();
        Shape rectangle = new Rectangle2D.Float(0, 0, width, height);
        layerg.setColor(new Color(0, 0, 0, 0));
        layerg.fill(rectangle);
        Color selectionColor = new Color(0.5f, 0, 1.0f, 0.75f);
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                WatershedPixel pix = (WatershedPixel)_watershedPixels2D.get(i + "," + j);
                // Colors come from the table built by generateWatershedLayer2D(), so that layer
                // must have been generated first.
                Color pixColor = _watershedLabelsColors2D.get("" + pix.Label);
                if (pix.Label != WatershedCommon.WSHED) {
                    for (int z = 0; z < _combinedLabels2D.size(); z++) {
                        if (pix.Label == _combinedLabels2D.get(z).intValue()) {
                            pixColor = selectionColor;
                        }
                    }
                    layerg.setColor(pixColor);
                    rectangle = new Rectangle2D.Float(i, j, 1, 1);
                    layerg.fill(rectangle);
                }
            }
        }

        return layer;
    }
    
    /**
     * 3-D form of the basin toggle: the clicked voxel is on slice z, and every slice's overlay is
     * redrawn with the selected basins in violet.
     */
    private Image[] mouseClickProcessWatershed3D(int x, int y, int z) {
        
        if (_watershedPixels3D == null)
            return null;
        
        WatershedPixel3D pixel = (WatershedPixel3D)_watershedPixels3D.get(x + "," + y + "," + z);

        if (pixel == null || pixel.Label == WatershedCommon.WSHED)
            return null;

        // if already selected, remove selection, else add

        boolean newSelection = true;
        for (int i = 0; i < _combinedLabels3D.size(); i++) {
            if (pixel.Label == _combinedLabels3D.get(i).intValue()) {
                // remove this existing from combining
                _combinedLabels3D.remove(i);
                newSelection = false;
            }
        }
        if (newSelection) {
            _combinedLabels3D.add(new Integer(pixel.Label));
        }

        int width = ImageProcessor.getWidth(_images[_imageIndex]);
        int height = ImageProcessor.getHeight(_images[_imageIndex]);
        int depth = _images.length;

        // draw the layers for each label
        BufferedImage[] layers = new BufferedImage[depth];
        
        
        WatershedPixel3D pix;
        Color pixColor;
        BufferedImage layer;
        Graphics2D layerg;
        Shape rectangle;
        Color selectionColor = new Color(0.5f, 0, 1.0f, 0.75f);

        // Each slice gets its own transparent layer, painted from the "i,j,k" entries of the 3-D
        // table.
        for (int k = 0; k < depth; k++) {
            // draw the layers for each label
            layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            layerg = layer.createGraphics();
            rectangle = new Rectangle2D.Float(0, 0, width, height);
            layerg.setColor(new Color(0, 0, 0, 0));
            layerg.fill(rectangle);
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    pix = (WatershedPixel3D)_watershedPixels3D.get(i + "," + j + "," + k);
                    pixColor = _watershedLabelsColors3D.get("" + pix.Label);
                    if (pix.Label != WatershedCommon.WSHED) {
                        for (int c = 0; c < _combinedLabels3D.size(); c++) {
                            if (pix.Label == _combinedLabels3D.get(c).intValue()) {
                                pixColor = selectionColor;
                            }
                        }
                        layerg.setColor(pixColor);
                        rectangle = new Rectangle2D.Float(i, j, 1, 1);
                        layerg.fill(rectangle);
                    }
                }
            }
            layers[k] = layer;
        }

        return layers;
    }

    /**
     * Merges the toggled basins; does nothing unless running in a 2-D or 3-D watershed mode, and
     * the bone and fragment modes are not handled here.
     */
    public void combineWatershedPixels() {

        if (!_running)
            return;

        if (_segmentatioMethod == SegmentationMethodType.Watershed2D ||
            _segmentatioMethod == SegmentationMethodType.Watershed3D ||
            _segmentatioMethod == SegmentationMethodType.Watershed3DMayer ||
            _segmentatioMethod == SegmentationMethodType.Watershed2DMayer) {

            if (_segmentatioMethod == SegmentationMethodType.Watershed2D ||
                _segmentatioMethod == SegmentationMethodType.Watershed2DMayer) {
                combineWatershedPixels2D();
            } else if (_segmentatioMethod == SegmentationMethodType.Watershed3D ||
                _segmentatioMethod == SegmentationMethodType.Watershed3DMayer) {
                combineWatershedPixels3D();
            }
        }
    }

    /**
     * Relabels the selected basins with the first selected label, folds in watershed pixels that
     * touch only selected basins, clears the selection and redraws the overlay.
     */
    private void combineWatershedPixels2D() {

        // Eight (dx,dy) pairs for the 8-neighbourhood; connection is the array length, so the loop
        // below steps through it two values at a time.
        int[] locations = {1, 0, 0, -1, 0, 1, -1, 0, 1, 1, 1, -1, -1, 1, -1, -1};
        int connection = 16;

        if (_watershedPixels2D != null && !_combinedLabels2D.isEmpty()) {

            // relabel the selected basins, and the watershed pixels enclosed only by them, 
            // with the first selected label (8 neighbors)
            int label = _combinedLabels2D.get(0).intValue();
            int n, c, x, y, i, j;
            WatershedPixel pix, nig;
            int width = ImageProcessor.getWidth(_images[0]);
            int height = ImageProcessor.getHeight(_images[0]);
            for (j = 0; j < height; j++) {
                for (i = 0; i < width; i++) {
                    pix = (WatershedPixel)_watershedPixels2D.get(i + "," + j);
                    // Labels are changed in place during the scan, so neighbours visited earlier
                    // may already carry the surviving label, which is itself in the list and still
                    // counts as selected.
                    if (pix.Label != WatershedCommon.WSHED) {
                        for (c = 0; c < _combinedLabels2D.size(); c++) {
                            if (pix.Label == _combinedLabels2D.get(c).intValue()) {
                                pix.Label = label;
                                break;
                            }
                        }
                    } else {
                        // look at neighbors for any in _combinedLabels2D
                        boolean remove = true;
                        for (n = 0; n < connection; n += 2) {
                            x = i + locations[n];
                            y = j + locations[n + 1];
                            // Neighbours outside the slice and neighbours that are watershed
                            // pixels are ignored; a watershed pixel with no labelled neighbour at
                            // all is therefore relabeled too.
                            if (x >= 0 && x < width && y >= 0 && y < height) {
                                nig = (WatershedPixel)_watershedPixels2D.get(x + "," + y);
                                if (nig.Label != WatershedCommon.WSHED) {
                                    for (c = 0; c < _combinedLabels2D.size(); c++) {
                                        if (nig.Label == _combinedLabels2D.get(c).intValue()) {
                                            break;
                                        }
                                    }
                                    // c reaching the list size means the neighbour's label was not
                                    // found among the selected ones, so this watershed pixel
                                    // borders an unselected basin and stays a watershed.
                                    if (c == _combinedLabels2D.size()) {
                                        // some neighbor is not selected for combining
                                        remove = false;
                                        break;
                                    }
                                }
                            }
                        }
                        if (remove) {
                            pix.Label = label;
                        }
                    }
                }
            }
            _combinedLabels2D.clear();

            // draw the layers for each label
            BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D layerg = layer.createGraphics();
            Shape rectangle = new Rectangle2D.Float(0, 0, width, height);
            layerg.setColor(new Color(0, 0, 0, 0));
            layerg.fill(rectangle);
            Color pixColor;
            Color selectionColor = new Color(0.5f, 0, 1.0f, 0.75f);
            for (j = 0; j < height; j++) {
                for (i = 0; i < width; i++) {
                    pix = (WatershedPixel)_watershedPixels2D.get(i + "," + j);
                    // Redraws with the existing color table; the merged basin is painted in the
                    // surviving label's color.
                    pixColor = _watershedLabelsColors2D.get("" + pix.Label);
                    if (pix.Label != WatershedCommon.WSHED) {
                        layerg.setColor(pixColor);
                        rectangle = new Rectangle2D.Float(i, j, 1, 1);
                        layerg.fill(rectangle);
                    }
                }
            }

            _layers[_imageIndex] = layer;
            setImage(_images[_imageIndex], _layers[_imageIndex]);
        }
    }

    /**
     * 3-D form of the merge: relabels selected basins across the stack and folds in watershed
     * voxels whose labelled 26-neighbours all belong to selected basins.
     */
    private void combineWatershedPixels3D() {

        // Twenty-six (dx,dy,dz) triples; connection is the array length, 78 = 26*3, and the loop
        // steps through it three values at a time.
        int[] locations = {1, 0, -1, 0, -1, -1, 0, 1, -1, -1, 0, -1, 1, 1, -1, 1, -1, -1, -1, 1, -1, -1, -1, -1, 1, 0, 0, 0, -1, 0, 0, 1, 0, -1, 0, 0, 1, 1, 0, 1, -1, 0, -1, 1, 0, -1, -1, 0, 1, 0, 1, 0, -1, 1, 0, 1, 1, -1, 0, 1, 1, 1, 1, 1, -1, 1, -1, 1, 1, -1, -1, 1, 0, 0, -1, 0, 0, 1};
        int connection = 78;

        if (_watershedPixels3D != null && !_combinedLabels3D.isEmpty()) {

            // relabel the selected basins, and the watershed voxels enclosed only by them, 
            // with the first selected label (26 neighbors)
            int label = _combinedLabels3D.get(0).intValue();
            int n, c, i, j, k;
            WatershedPixel3D pix, nig;
            int width = ImageProcessor.getWidth(_images[0]);
            int height = ImageProcessor.getHeight(_images[0]);
            int depth = _images.length;
            // As in 2-D, relabeling is done in place, and out-of-stack or watershed neighbours do
            // not block a watershed voxel from being merged.
            for (k = 0; k < depth; k++) {
                for (j = 0; j < height; j++) {
                    for (i = 0; i < width; i++) {
                        pix = (WatershedPixel3D)_watershedPixels3D.get(i + "," + j + "," + k);
                        if (pix.Label != WatershedCommon.WSHED) {
                            for (c = 0; c < _combinedLabels3D.size(); c++) {
                                if (pix.Label == _combinedLabels3D.get(c).intValue()) {
                                    pix.Label = label;
                                    break;
                                }
                            }
                        } else {
                            // look at neighbors for any in _combinedLabels3D
                            boolean remove = true;
                            for (n = 0; n < connection; n += 3) {
                                int x = i + locations[n];
                                int y = j + locations[n + 1];
                                int z = k + locations[n + 2];
                                if (x >= 0 && x < width && y >= 0 && y < height && z >= 0 && z < depth) {
                                    nig = (WatershedPixel3D)_watershedPixels3D.get(x + "," + y + "," + z);
                                    if (nig.Label != WatershedCommon.WSHED) {
                                        for (c = 0; c < _combinedLabels3D.size(); c++) {
                                            if (nig.Label == _combinedLabels3D.get(c).intValue()) {
                                                break;
                                            }
                                        }
                                        if (c == _combinedLabels3D.size()) {
                                            // some neighbor is not selected for combining
                                            remove = false;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (remove) {
                                pix.Label = label;
                            }
                        }
                    }
                }
            }
            // The selection is emptied after merging, so the next Ctrl-click starts a new group.
            _combinedLabels3D.clear();

            // draw the layers for each label
            BufferedImage[] layers = new BufferedImage[depth];
            for (int z = 0; z < depth; z++) {
                // draw the layers for each label
                BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D layerg = layer.createGraphics();
                Shape rectangle = new Rectangle2D.Float(0, 0, width, height);
                layerg.setColor(new Color(0, 0, 0, 0));
                layerg.fill(rectangle);
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        pix = (WatershedPixel3D)_watershedPixels3D.get(x + "," + y + "," + z);
                        if (pix.Label != WatershedCommon.WSHED) {
                            layerg.setColor(_watershedLabelsColors3D.get("" + pix.Label));
                            rectangle = new Rectangle2D.Float(x, y, 1, 1);
                            layerg.fill(rectangle);
                        }
                    }
                }
                layers[z] = layer;
            }

            // All slice overlays are replaced, since a merged basin may span several slices.
            _layers = layers;
            setImage(_images[_imageIndex], _layers[_imageIndex]);
        }
    }
    
    /**
     * Runs bone segmentation on the current slice and stores its result as the 2-D watershed
     * table, keyed as the click and combine code expects.
     */
    private void boneSegmentation2D() throws Exception {
        
        BoneSegmentation boneSegmentation = new BoneSegmentation(4);
        _watershedPixels2D = boneSegmentation.BoneSegmentation(_images[_imageIndex], _imgInfos[_imageIndex]);
    }
    
}
