/*
 * Builds a Swing window for refining a bone segmentation over one or more images, wrapping a
 * MultiImageBoneSegmentation display panel with slide navigation, two radio groups for the shown
 * layer and image type, a start/stop toggle and a close button. Both constructors funnel into
 * init, which wires every control to one of four handler methods, sets the default display modes
 * and turns the seed points into a per-slice label array that is passed to the panel together with
 * the bone region. The frame has no layout manager, so resizeFrame places each component as a
 * fraction of the frame size whenever it is resized. The slider drives the slide index: the text
 * field only pushes valid values into it, and the slider's listener updates the text and the
 * panel. The frame starts hidden and is reached through getFrame.
 */
package algorithms.morph.segmentation.watershed.gui;

import app.ImageProcessor;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3i;

import loaders.FileInfo;

/**
 * Holds the controls plus the bone-region, seed and basin data; init is the only method that
 * assigns the data fields.
 */
public class BoneRefineSegmentationFrame {

    private JFrame _frame;
    // Panel that displays the images and the segmentation results
    private MultiImageBoneSegmentation _myMultiImageBoneSegmentation;

    // For navigating through multiple images
    private JLabel _labelImageSlideNumber;
    private JTextField _textImageSlideNumber;
    private JSlider _sliderImageSlideNumber;

    // For starting segmentation
    private JButton _startStopSegmentation;

    // For selecting defaultBoneSegmentation2D
    private JRadioButton _radioBoneSegmentation2D;

    // For start and stop
    private boolean _runSegmentation;

    private JButton _buttonClose;

    private JPanel _panelShowLayer;
    private JRadioButton _radioShowLayerNone;
    private JRadioButton _radioShowLayerBones;
    private JRadioButton _radioShowLayerFragments;

    private JPanel _panelShowImages;
    private JRadioButton _radioShowImagesOriginal;
    private JRadioButton _radioShowImagesImposed;

    /**
     * One row per image, each with width*height entries holding 0 or a 1-based seed index, as
     * built by generateWatershedBasins.
     */
    short[][] _watershedBasins;

    /**
     * Stored exactly as the caller passed it and handed to the panel; its shape is not checked
     * here.
     */
    short[][] _boneRegion;

    /**
     * Untyped list whose elements are cast to Point3i in generateWatershedBasins, so any other
     * element type fails there with a ClassCastException.
     */
    ArrayList _seedImagePoints;

    /**
     * Wraps the single image and its info into length-1 arrays so init handles one image and many
     * images the same way.
     */
    public BoneRefineSegmentationFrame(Component parent, String filename, Image image,
        FileInfo imgInfo, short[][] boneRegion, ArrayList seedImagePoints) {

        Image[] images = new Image[1];
        images[0] = image;
        FileInfo[] imgInfos = new FileInfo[1];
        imgInfos[0] = imgInfo;

        init(parent, filename, images, imgInfos, boneRegion, seedImagePoints);
    }

    /**
     * images must hold at least one element: the slider is built with maximum images.length - 1
     * and the basin sizes come from images[0].
     */
    public BoneRefineSegmentationFrame(Component parent, String filename, Image[] images, 
        FileInfo[] imgInfos, short[][] boneRegion, ArrayList seedImagePoints) {

        init(parent, filename, images, imgInfos, boneRegion, seedImagePoints);
    }

    /**
     * Initializes all the variables and sets up the frame to pop up
     */
    public void init(Component parent, String filename,
        Image[] images, FileInfo[] imgInfos, short[][] boneRegion, ArrayList seedImagePoints) {

        _frame = new JFrame("Bone Segmentation");
        // DISPOSE_ON_CLOSE releases only this window rather than ending the application.
        _frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Absolute layout; components are repositioned by resizeFrame() after a frame resize
        _frame.setLayout(null);
        // Because the layout is null, components get positions and sizes only when this listener
        // runs resizeFrame.
        _frame.addComponentListener(
            new ComponentAdapter() {
                public void componentResized (ComponentEvent e) {
                    resizeFrame();
                }
            }
        );

        // Set the panel for displaying images and segmentation results
        _myMultiImageBoneSegmentation = new MultiImageBoneSegmentation(parent, filename, images, imgInfos);
        _frame.add(_myMultiImageBoneSegmentation);

        _labelImageSlideNumber = new JLabel("Slide Index");
        _textImageSlideNumber = new JTextField();
        // keyReleased is used so the field's text already contains the typed character when it is
        // parsed.
        _textImageSlideNumber.addKeyListener(
            new KeyListener() {
                public void keyPressed(KeyEvent e) {;}
                public void keyReleased(KeyEvent e) {textControlChanged(e);}
                public void keyTyped(KeyEvent e) {;}
            }
        );
        _textImageSlideNumber.setText("0");
        // Orientation 0 is horizontal; the range covers every image index, e.g. five images give 0
        // to 4.
        _sliderImageSlideNumber = new JSlider(0, 0, images.length - 1, 0);
        _sliderImageSlideNumber.addChangeListener(
            new ChangeListener() {
                public void stateChanged(ChangeEvent e) {sliderControlChanged(e);}
            }
        );
        // The value is already 0, so this fires no change event and does not call
        // sliderControlChanged.
        _sliderImageSlideNumber.setValue(0);
        // The navigation controls are always created, so resizeFrame can position them without
        // null checks, but they are added only when there is more than one image to navigate.
        if (images.length > 1) {
            _frame.add(_textImageSlideNumber);
            _frame.add(_sliderImageSlideNumber);
            _frame.add(_labelImageSlideNumber);
        }

        _startStopSegmentation = new JButton("Start");
        // Both buttons share buttonControlChanged, which tells them apart by event source.
        _startStopSegmentation.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {buttonControlChanged(e);}
            }
        );
        _frame.add(_startStopSegmentation);

        _buttonClose = new JButton("Close");
        _buttonClose.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {buttonControlChanged(e);}
            }
        );
        _frame.add(_buttonClose);

        // false matches the initial "Start" label; the two are flipped together in
        // buttonControlChanged.
        _runSegmentation = false;

        _panelShowLayer = new JPanel();
        _panelShowLayer.setLayout(new FlowLayout());
        TitledBorder title = BorderFactory.createTitledBorder("Show Layer: ");
        _panelShowLayer.setBorder(title);

        _radioShowLayerNone = new JRadioButton("None");
        _radioShowLayerNone.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {radioControlChanged(e);}
            }
        );
        _panelShowLayer.add(_radioShowLayerNone);

        _radioShowLayerBones = new JRadioButton("Bones");
        _radioShowLayerBones.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {radioControlChanged(e);}
            }
        );
        _panelShowLayer.add(_radioShowLayerBones);

        _radioShowLayerFragments = new JRadioButton("Fragments");
        _radioShowLayerFragments.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {radioControlChanged(e);}
            }
        );
        _panelShowLayer.add(_radioShowLayerFragments);

        // The ButtonGroup keeps the three layer choices mutually exclusive.
        ButtonGroup groupLayer = new ButtonGroup();
        groupLayer.add(_radioShowLayerNone);
        groupLayer.add(_radioShowLayerBones);
        groupLayer.add(_radioShowLayerFragments);

        _frame.add(_panelShowLayer);

        _panelShowImages = new JPanel();
        _panelShowImages.setLayout(new FlowLayout());
        title = BorderFactory.createTitledBorder("Show Images: ");
        _panelShowImages.setBorder(title);

        _radioShowImagesOriginal = new JRadioButton("Original");
        _radioShowImagesOriginal.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {radioControlChanged(e);}
            }
        );
        _panelShowImages.add(_radioShowImagesOriginal);

        _radioShowImagesImposed = new JRadioButton("Imposed Minimum");
        _radioShowImagesImposed.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {radioControlChanged(e);}
            }
        );
        _panelShowImages.add(_radioShowImagesImposed);

        ButtonGroup groupImages = new ButtonGroup();
        groupImages.add(_radioShowImagesOriginal);
        groupImages.add(_radioShowImagesImposed);

        _frame.add(_panelShowImages);

        // The default selection opens in the refine fragment segmentation mode
        _myMultiImageBoneSegmentation.setSegmentationMethodType(SegmentationMethodType.RefineFragmentSegmentation);
        // The default show the original image
        _radioShowImagesOriginal.setSelected(true);
        // setSelected fires no ActionEvent, so the panel mode is set directly to match the
        // selected radio button.
        _myMultiImageBoneSegmentation.setShowImageType(ShowImageType.ORIGINAL);

        // The default show the bones layer
        _radioShowLayerBones.setSelected(true);
        // Same pairing as above: the radio state and the panel's layer type must agree from the
        // start.
        _myMultiImageBoneSegmentation.setShowLayerType(ShowLayerType.BONES);

        _boneRegion = boneRegion;
        /*
           seedImagePoints contains the seed locations as Point3i:
           x and y are pixel co-ordinates, z is the image index.
        */
        _seedImagePoints = seedImagePoints;
        // Needs images only for their dimensions and count; the labels come from the order of
        // seedImagePoints.
        _watershedBasins = generateWatershedBasins(images, seedImagePoints);

        // Both arrays reach the panel before the frame can be shown or segmentation started.
        _myMultiImageBoneSegmentation.setRefineBoneRegion(_boneRegion);

        _myMultiImageBoneSegmentation.setRefineWatershedBasins(_watershedBasins);

        _frame.setSize(800, 600);

        // Starts hidden; callers show it through getFrame().setVisible(true)
        _frame.setVisible(false);
    }

    /**
     * Hard coded frame re-arranged during resizing operations
     */
    private void resizeFrame() {

        int width = _frame.getWidth();
        int height = _frame.getHeight();

        // The image panel is square, sized by the tighter of 59% of width and 74% of height; at
        // 800x600 that is min(472, 444) = 444.
        int imagePanelSize = Math.min((int)(0.59 * width), (int)(0.74 * height));
        // Centred horizontally with its centre at 40% of the height; at 800x600 it lands at x =
        // 400 - 222 = 178, y = 240 - 222 = 18.
        _myMultiImageBoneSegmentation.setLocation((int)(0.5 * width - imagePanelSize / 2), (int)(0.4 * height - imagePanelSize / 2));
        _myMultiImageBoneSegmentation.setSize(imagePanelSize, imagePanelSize);

        _labelImageSlideNumber.setLocation((int)(0.61 * width), (int)(0.80 * height));
        _labelImageSlideNumber.setSize((int)(0.80 * width), (int)(0.04 * height));
        _textImageSlideNumber.setLocation((int)(0.56 * width), (int)(0.80 * height));
        _textImageSlideNumber.setSize((int)(0.04 * width), (int)(0.04 * height));
        // Slider, text field and label share the row at 80% height; at 800x600 the slider spans x
        // 280 to 440, the text field starts at 448 and the label at 488.
        _sliderImageSlideNumber.setLocation((int)(0.35 * width), (int)(0.80 * height));
        _sliderImageSlideNumber.setSize((int)(0.20 * width), (int)(0.04 * height));

        // Start and Close sit on a row at 86% height, one at the left edge and one just past the
        // middle.
        _startStopSegmentation.setLocation((int)(0.04 * width), (int)(0.86 * height));
        _startStopSegmentation.setSize((int)(0.20 * width), (int)(0.04 * height));

        _buttonClose.setLocation((int)(0.53 * width), (int)(0.86 * height));
        _buttonClose.setSize((int)(0.20 * width), (int)(0.04 * height));

        // The two radio panels stack in a left column, each 20% of the width and height.
        _panelShowLayer.setLocation((int)(0.01 * width), (int)(0.05 * height));
        _panelShowLayer.setSize((int)(0.20 * width), (int)(0.20 * height));

        _panelShowImages.setLocation((int)(0.01 * width), (int)(0.30 * height));
        _panelShowImages.setSize((int)(0.20 * width), (int)(0.20 * height));
    }

    /**
     * Slider control for navigating through multiple images
     */
    public void sliderControlChanged(ChangeEvent e) {

        if (e.getSource() == _sliderImageSlideNumber) {

            // The slider clamps its value to its range, so the index sent to the panel is always a
            // valid image index; setText fires no key event, so updating the field does not loop
            // back into textControlChanged.
            int value = _sliderImageSlideNumber.getValue();
            _textImageSlideNumber.setText(Integer.toString(value));
            _myMultiImageBoneSegmentation.setImageIndex(value);
        }
    }

    /**
     * Text field control for navigating through multiple images
     */
    public void textControlChanged(KeyEvent e) {

        if (e.getSource() == _textImageSlideNumber) {

            String text = _textImageSlideNumber.getText();

            try {
                // Empty or non-numeric text throws and is ignored by the catch; out-of-range
                // numbers are rejected rather than clamped, e.g. "7" with maximum 4 leaves the
                // slider unchanged.
                int value = Integer.parseInt(text);
                if (value < _sliderImageSlideNumber.getMinimum()) return;
                if (value > _sliderImageSlideNumber.getMaximum()) return;
                // A changed value makes the slider fire sliderControlChanged, which rewrites the
                // text and updates the panel.
                _sliderImageSlideNumber.setValue(value);

            } catch (Exception exc) {
                return;
            }
        }
    }

    /**
     * Radio control for selecting the shown layer and image type
     */
    public void radioControlChanged(ActionEvent e) {

        // Each branch checks both the source and isSelected, so only the clicked, now-selected
        // button changes a mode; refreshViewer runs after any of these events.
        if ((e.getSource() == _radioShowLayerNone) && _radioShowLayerNone.isSelected()) {
            _myMultiImageBoneSegmentation.setShowLayerType(ShowLayerType.NONE);
        }
        if ((e.getSource() == _radioShowLayerBones) && _radioShowLayerBones.isSelected()) {
            _myMultiImageBoneSegmentation.setShowLayerType(ShowLayerType.BONES);
        }
        if ((e.getSource() == _radioShowLayerFragments) && _radioShowLayerFragments.isSelected()) {
            _myMultiImageBoneSegmentation.setShowLayerType(ShowLayerType.FRAGMENTS);
        }
        if ((e.getSource() == _radioShowImagesOriginal) && _radioShowImagesOriginal.isSelected()) {
            _myMultiImageBoneSegmentation.setShowImageType(ShowImageType.ORIGINAL);
        }
        if ((e.getSource() == _radioShowImagesImposed) && _radioShowImagesImposed.isSelected()) {
            _myMultiImageBoneSegmentation.setShowImageType(ShowImageType.IMPOSEDMINIMUM);
        }
        _myMultiImageBoneSegmentation.refreshViewer();
    }

    /**
     * Start button toggles between start and stop of segmentation
     */
    public void buttonControlChanged(ActionEvent e) {

        if (e.getSource() == _startStopSegmentation) {
            // The label, the flag and the panel's mode always switch together; stopping also calls
            // clear on the panel.
            if (!_runSegmentation) {
                _startStopSegmentation.setText("Stop");
                _runSegmentation = true;
                _myMultiImageBoneSegmentation.runMode();
            } else {
                _startStopSegmentation.setText("Start");
                _runSegmentation = false;
                _myMultiImageBoneSegmentation.stopMode();
                _myMultiImageBoneSegmentation.clear();
            }
        } else if (e.getSource() == _buttonClose) {
            // Disposes the frame
            _frame.dispose();
        }
    }

    /**
     * Labels each seed pixel with its 1-based seed index; all other pixels stay 0
     */
    private short[][]  generateWatershedBasins(Image[] images, ArrayList seeds) {
        
        // Every slice gets width*height entries based on the first image's dimensions.
        int width = ImageProcessor.getWidth(images[0]);
        int height = ImageProcessor.getHeight(images[0]);
        int depth = images.length;
        
        // Java zero-fills the arrays, so pixels that are not seeds keep label 0.
        short[][] basins = new short[depth][width*height];
        for (int i = 0; i < seeds.size(); ++i) {
              Point3i imgPixel = (Point3i) seeds.get(i);
              // Row-major indexing: the second seed at (10, 3, 1) in a 512-wide image sets
              // basins[1][3*512+10 = 1546] = 2; a later seed on the same pixel overwrites an
              // earlier one, a seed outside the image or slice range throws
              // ArrayIndexOutOfBoundsException, and more than 32767 seeds wrap to negative labels
              // through the short cast.
              basins[imgPixel.z][imgPixel.y * width + imgPixel.x] = (short)(i + 1);
        }
        
        return basins;
    }
    
    /**
     * User can always retrieve the frame and do their own thing with it, like closing automatically
     */
    public JFrame getFrame() {
        // Returns the same frame instance each time, so callers can show, move or dispose it
        // directly.
        return _frame;
    }
}
