/*
 * Builds a Swing window around a MultiImageBoneSegmentation viewer for either one image or a stack
 * of slices, and forwards each control change to that viewer. The constructors wrap the input and
 * call init. Init creates the controls, wires each listener to one of the event-controller
 * methods, hands the viewer a preprocessing list holding an average and a median filter, and sets
 * the viewer's initial method, shown image and shown layer. Positions are absolute: resizeFrame
 * recomputes every bound from the frame size on each resize event. The Start button toggles the
 * viewer between runMode and stopMode, while PreProcessing and Settings open frames that receive
 * this object, whose getters expose the filters, the viewer and the window.
 */
package algorithms.morph.segmentation.watershed.gui;

import algorithms.AverageImageAlgorithmEnhancement;
import algorithms.ImageAlgorithmEnhancement;
import algorithms.MedianImageAlgorithmEnhancement;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import loaders.FileInfo;

public class BoneSegmentationFrame {
	/**
	 * Created hidden by init, so a caller must make it visible through getFrame before anything
	 * appears on screen.
	 */
	private JFrame _frame;
	
	/**
	 * Receives every control change; its method, shown image and shown layer are set directly by
	 * init and afterwards, within this class, only through radioControlChanged.
	 */
	private MultiImageBoneSegmentation _myMultiImageBoneSegmentation;
	
	private JLabel _labelImageSlideNumber;
	private JTextField _textImageSlideNumber;
	/**
	 * Its range is 0 to images.length - 1 and it carries the slice index; the text field only
	 * mirrors it or pushes a validated value into it.
	 */
	private JSlider _sliderImageSlideNumber;
	
	private JCheckBox _checkSliceOnly;
	
	private JButton _startStopSegmentation;
	
	/**
	 * Both filters start with argument 1 and are the same instances placed in _preProcessing, so
	 * changes made through getAverageFilter or getMedianFilter act on the objects that list refers
	 * to.
	 */
	private AverageImageAlgorithmEnhancement _averageFilter = new AverageImageAlgorithmEnhancement(1);
	private MedianImageAlgorithmEnhancement _medianFilter = new MedianImageAlgorithmEnhancement(1);
	private Vector<ImageAlgorithmEnhancement> _preProcessing = new Vector<ImageAlgorithmEnhancement>();
	
	private JRadioButton _radioBoneSegmentation2D;
	
	/**
	 * Mirrors the Slice Only check box; the single-image constructor sets it to false explicitly,
	 * and the multi-image constructor relies on the field default, which is also false.
	 */
	private boolean _processSliceOnly;
	/**
	 * True between a Start press and the following Stop press; buttonControlChanged flips it and
	 * uses it to choose the button text, the control enabling, and whether the viewer gets runMode
	 * or stopMode plus clear.
	 */
	private boolean _runSegmentation;
	
	private JButton _buttonPreprocessing;
	private JButton _buttonSettings;
	
	private JPanel _panelShowLayer;
	private JRadioButton _radioShowLayerNone;
	private JRadioButton _radioShowLayerBones;
	private JRadioButton _radioShowLayerFragments;
	
	private JPanel _panelShowImages;
	private JRadioButton _radioShowImagesOriginal;
	private JRadioButton _radioShowImagesImposed;
	private JRadioButton _radioShowImagesDistance;
	
	private JPanel _panelProcess;
	private JRadioButton _radioProcessBones;
	private JRadioButton _radioProcessFragments;
	
	
	/**
	 * Wraps the single image and its info into one-element arrays so the shared init path handles
	 * both cases; with one image the slice controls are created but never added to the frame.
	 */
	public BoneSegmentationFrame(Component parent, String filename, Image image, FileInfo imgInfo)
	{
		Image[] images = new Image[1];
		images[0] = image;
		FileInfo[] imgInfos = new FileInfo[1];
		imgInfos[0] = imgInfo;
		
		_processSliceOnly = false;
		
		init(parent, filename, images, imgInfos);
	}
	
	/**
	 * The images array must hold at least one entry: the slider maximum is images.length - 1, and
	 * an empty array gives a maximum below the minimum, which JSlider rejects with an
	 * IllegalArgumentException.
	 */
	public BoneSegmentationFrame(Component parent, String filename, Image[] images, FileInfo[] imgInfos)
	{
		init(parent, filename, images, imgInfos);
	}
	
	/**
	 * Each call creates a new JFrame and a fresh set of controls and listeners. The text field is
	 * created before the slider, so the slider's change listener can already update it.
	 */
	public void init(Component parent, String filename, Image[] images, FileInfo[] imgInfos)
	{
		_frame = new JFrame("Bone Segmentation");
		
        // Closing the window disposes only this frame instead of exiting the application.
        _frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // With a null layout nothing is placed automatically, so every component needs explicit
        // bounds, which resizeFrame supplies on each resize event.
        _frame.setLayout(null);
        _frame.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                resizeFrame();
            }
        });
        
        // Add Image Viewer (consider wrap with ScrollPane)      
        _myMultiImageBoneSegmentation = new MultiImageBoneSegmentation(parent, filename, images, imgInfos);
        
        _frame.add(_myMultiImageBoneSegmentation);
        
		// Label for Slider and TextControl 
        _labelImageSlideNumber = new JLabel("Slide Index");
        
        // Slider and TextControl for image slice choice
        _textImageSlideNumber = new JTextField();
        // Reacts on key release, after the character is already in the document, so getText sees
        // the edited value; pressed and typed events are ignored.
        _textImageSlideNumber.addKeyListener(new KeyListener(){
			public void keyPressed(KeyEvent e) {};

			public void keyReleased(KeyEvent e) {
				textControlChanged(e);
			}

			public void keyTyped(KeyEvent e) {};
        	
        });
        _textImageSlideNumber.setText("0");
        
        _sliderImageSlideNumber = new JSlider(JSlider.HORIZONTAL, 0, images.length - 1, 0);
        _sliderImageSlideNumber.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				sliderControlChanged(e);
			}
        });
        _sliderImageSlideNumber.setValue(0);
        
        // Add the text field and the slider
        if (images.length > 1)
        {
            // Slice navigation is added only for a stack; for a single image these controls still
            // exist and resizeFrame still sets their bounds, but they are never added to the
            // frame.
            _frame.add(_textImageSlideNumber);
	        _frame.add(_sliderImageSlideNumber);
	        _frame.add(_labelImageSlideNumber);
        }
        
        // Slice Only Check Box
        _checkSliceOnly = new JCheckBox("Slice Only");
        // Starts from _processSliceOnly, which is false on both constructor paths.
        _checkSliceOnly.setSelected(_processSliceOnly);
        _checkSliceOnly.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                checkControlChanged(e);
            }
        });
        if (images.length > 1)
        {
            _frame.add(_checkSliceOnly);
        }

        // Radio Buttons for chosen Algorithm
        _radioBoneSegmentation2D = new JRadioButton("Bone Segmentation 2D");
        _radioBoneSegmentation2D.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                radioControlChanged(e);
            }
        });
        
        
        // Button Start
        _startStopSegmentation = new JButton("Start");
        // Start, PreProcessing and Settings share buttonControlChanged, which tells them apart by
        // the event source.
        _startStopSegmentation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                buttonControlChanged(e);
            }
        });
        _frame.add(_startStopSegmentation);
        
		_buttonPreprocessing = new JButton("PreProcessing");
        _buttonPreprocessing.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                buttonControlChanged(e);
            }
        });
        _frame.add(_buttonPreprocessing);
        
        // Button Settings
        _buttonSettings = new JButton("Settings");
        _buttonSettings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                buttonControlChanged(e);
            }
        });
        _frame.add(_buttonSettings);
        
        // Definition of Preprocessing-options
        _preProcessing.add(_averageFilter);
        // The average filter is added before the median filter, giving the list that order.
        _preProcessing.add(_medianFilter);
        // The viewer field receives this same Vector object, so later additions to _preProcessing
        // are visible through the viewer's field.
        _myMultiImageBoneSegmentation.preProcessing = _preProcessing;
	        
        // Starts in the stopped state, matching the "Start" label given to the button above.
        _runSegmentation = false;
        
        // Panel Show Layer
        _panelShowLayer = new JPanel();
        _panelShowLayer.setLayout(new FlowLayout());
        TitledBorder title = BorderFactory.createTitledBorder("Show Layer: ");
        _panelShowLayer.setBorder(title);
        
        _radioShowLayerNone = new JRadioButton("None");
        _radioShowLayerNone.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				radioControlChanged(e);				
			}
        });
        _panelShowLayer.add(_radioShowLayerNone);

        _radioShowLayerBones = new JRadioButton("Bones");
        _radioShowLayerBones.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				radioControlChanged(e);				
			}
        });
        _panelShowLayer.add(_radioShowLayerBones);

        _radioShowLayerFragments = new JRadioButton("Fragments");
        _radioShowLayerFragments.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				radioControlChanged(e);				
			}
        });
        _panelShowLayer.add(_radioShowLayerFragments);
        
        // Each ButtonGroup keeps at most one of its buttons selected, so selecting one deselects
        // the others in the same panel without extra code.
        ButtonGroup groupLayer = new ButtonGroup();
        groupLayer.add(_radioShowLayerNone);
        groupLayer.add(_radioShowLayerBones);
        groupLayer.add(_radioShowLayerFragments);
        
        _frame.add(_panelShowLayer);

        // Panel Show Images
        _panelShowImages = new JPanel();
        _panelShowImages.setLayout(new FlowLayout());
        title = BorderFactory.createTitledBorder("Show Images: ");
        _panelShowImages.setBorder(title);
        
        _radioShowImagesOriginal = new JRadioButton("Original");
        _radioShowImagesOriginal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				radioControlChanged(e);				
			}
        });
        _panelShowImages.add(_radioShowImagesOriginal);

        _radioShowImagesImposed = new JRadioButton("Imposed Minimum");
        _radioShowImagesImposed.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				radioControlChanged(e);				
			}
        });
        _panelShowImages.add(_radioShowImagesImposed);

        _radioShowImagesDistance = new JRadioButton("Distance");
        _radioShowImagesDistance.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				radioControlChanged(e);				
			}
        });
        _panelShowImages.add(_radioShowImagesDistance);
        
        ButtonGroup groupImages = new ButtonGroup();
        groupImages.add(_radioShowImagesOriginal);
        groupImages.add(_radioShowImagesImposed);
        groupImages.add(_radioShowImagesDistance);
        
        _frame.add(_panelShowImages);
        
        // Panel Process
        _panelProcess = new JPanel();
        _panelProcess.setLayout(new FlowLayout());
        title = BorderFactory.createTitledBorder("Process: ");
        _panelProcess.setBorder(title);
        
        _radioProcessBones = new JRadioButton("Bones");
        _radioProcessBones.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				radioControlChanged(e);				
			}
        });
        _panelProcess.add(_radioProcessBones);

        _radioProcessFragments = new JRadioButton("Fragments");
        _radioProcessFragments.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				radioControlChanged(e);				
			}
        });
        _panelProcess.add(_radioProcessFragments);
        
        ButtonGroup groupProcess = new ButtonGroup();
        groupProcess.add(_radioProcessBones);
        groupProcess.add(_radioProcessFragments);
        
        _frame.add(_panelProcess);
        
        // init all attributes of the MyMultiImageBoneSegmentation object set by radio buttons
        _radioProcessBones.setSelected(true);
        // setSelected on a radio button fires no ActionEvent, so radioControlChanged is not
        // triggered here; the matching viewer setters are called directly to keep buttons and
        // viewer in step. The Bones process choice maps to BoneSegmentation3D.
        _myMultiImageBoneSegmentation.setSegmentationMethodType(SegmentationMethodType.BoneSegmentation3D);
        _radioShowImagesOriginal.setSelected(true);
        _myMultiImageBoneSegmentation.setShowImageType(ShowImageType.ORIGINAL);
        _radioShowLayerBones.setSelected(true);
        _myMultiImageBoneSegmentation.setShowLayerType(ShowLayerType.BONES);

		// This size feeds resizeFrame; for example, the image panel becomes min(0.59*800,
		// 0.74*600) = min(472, 444) = 444 pixels square.
		_frame.setSize(800, 600);
        // The frame stays hidden after init; a caller shows it through getFrame().
        _frame.setVisible(false);        
	}
	
	/**
	 * Places every component at fractions of the current frame width and height, so the layout
	 * scales with the window; each call overwrites all bounds.
	 */
	private void resizeFrame()
	{
        int width = _frame.getWidth();
        int height =_frame.getHeight();
        
        // Adjust size of MultImageBoneSegmentation
        int imagePanelSize = Math.min((int) (0.59 * width), (int) (0.74 * height));
        // The square viewer is centred horizontally, and its centre sits at 40 percent of the
        // height; at 800 by 600 the side is 444, giving x = 400 - 222 = 178 and y = 240 - 222 =
        // 18.
        _myMultiImageBoneSegmentation.setLocation((int) (0.5 * width - imagePanelSize/2), (int) (0.4 * height - imagePanelSize/2));
        _myMultiImageBoneSegmentation.setSize(imagePanelSize, imagePanelSize);
        
        // Adjust size of control elements in the south of this
        _labelImageSlideNumber.setLocation((int) (0.61 * width), (int) (0.8 * height));    
        _labelImageSlideNumber.setSize((int) (0.8 * width), (int) (0.04 * height));    

        _textImageSlideNumber.setLocation((int) (0.56 * width), (int) (0.8 * height));    
        _textImageSlideNumber.setSize((int) (0.04 * width), (int) (0.04 * height));    
        
        // The slice row at 80 percent of the height runs left to right: slider at 35, text field
        // at 56 and label at 61 percent of the width.
        _sliderImageSlideNumber.setLocation((int) (0.35 * width), (int) (0.8 * height));    
        _sliderImageSlideNumber.setSize((int) (0.2 * width), (int) (0.04 * height));
        
        // The button row at 86 percent of the height places Start, Settings, PreProcessing and
        // Slice Only at 4, 29, 53 and 77 percent of the width, each 20 percent wide.
        _startStopSegmentation.setLocation((int) (0.04 * width), (int) (0.86 * height));    
        _startStopSegmentation.setSize((int) (0.2 * width), (int) (0.04 * height));    
        
        _buttonSettings.setLocation((int) (0.29 * width), (int) (0.86 * height));    
        _buttonSettings.setSize((int) (0.2 * width), (int) (0.04 * height));
        
        _buttonPreprocessing.setLocation((int) (0.53 * width), (int) (0.86 * height));    
        _buttonPreprocessing.setSize((int) (0.2 * width), (int) (0.04 * height));
        
        _checkSliceOnly.setLocation((int) (0.77 * width), (int) (0.86 * height));    
        _checkSliceOnly.setSize((int) (0.2 * width), (int) (0.04 * height));    
        
        // Adjust size of radio button panels in the west of this
        _panelShowLayer.setLocation((int) (0.01 * width), (int) (0.05 * height));    
        _panelShowLayer.setSize((int) (0.2 * width), (int) (0.2 * height));    

        _panelShowImages.setLocation((int) (0.01 * width), (int) (0.3 * height));    
        _panelShowImages.setSize((int) (0.2 * width), (int) (0.2 * height));

        _panelProcess.setLocation((int) (0.01 * width), (int) (0.55 * height));    
        _panelProcess.setSize((int) (0.2 * width), (int) (0.2 * height));
	}
	
	// ========================================================================
	//                          EventControllers

	// Control changes of slider on slice slice_number
	public void sliderControlChanged(ChangeEvent e)
	{
        // Copies the slider value into the text field and the viewer's image index. It also runs
        // after a text entry that changes the value, because textControlChanged sets the slider
        // and the slider then fires this change.
        if(e.getSource() == this._sliderImageSlideNumber)
        {
        	int value = _sliderImageSlideNumber.getValue();
        	_textImageSlideNumber.setText(Integer.toString(value));
        	_myMultiImageBoneSegmentation.setImageIndex(value);
		}
	}
	
	// Control changes of slide slice_number edit field (text field)
	public void textControlChanged(KeyEvent e)
	{
        // Non-numeric text makes parseInt throw, and out-of-range numbers fail the bounds check;
        // in both cases the slider and viewer keep their index while the text field keeps what was
        // typed. With five slices, typing 7 leaves the slider where it was, while typing 3 moves
        // it to 3.
        if(e.getSource() == this._textImageSlideNumber)
        {
        	String text = _textImageSlideNumber.getText();
        	try
        	{
        		int value = Integer.parseInt(text);
        		if(value >= _sliderImageSlideNumber.getMinimum() && value <= _sliderImageSlideNumber.getMaximum()){
        			_sliderImageSlideNumber.setValue(value); 
        		}
        	}
        	catch(Exception exc){}	
        }
	}
	
	// Control changes of the radio button groups (process, shown layer, shown image)
	public void radioControlChanged(ActionEvent e)
	{
		// Each branch checks both the source and isSelected, so an event changes the viewer only
		// when its own button is selected; at most one branch matches a given source.
		if (e.getSource() == this._radioProcessBones && this._radioProcessBones.isSelected())
		{
			_myMultiImageBoneSegmentation.setSegmentationMethodType(SegmentationMethodType.BoneSegmentation3D);
		}
		if (e.getSource() == this._radioProcessFragments && this._radioProcessFragments.isSelected())
		{
			_myMultiImageBoneSegmentation.setSegmentationMethodType(SegmentationMethodType.FragmentSegmentation);
		}

		if (e.getSource() == this._radioShowLayerNone && this._radioShowLayerNone.isSelected())
		{
			_myMultiImageBoneSegmentation.setShowLayerType(ShowLayerType.NONE);
		}
		if (e.getSource() == this._radioShowLayerBones && this._radioShowLayerBones.isSelected())
		{
			_myMultiImageBoneSegmentation.setShowLayerType(ShowLayerType.BONES);
		}
		if (e.getSource() == this._radioShowLayerFragments && this._radioShowLayerFragments.isSelected())
		{
			_myMultiImageBoneSegmentation.setShowLayerType(ShowLayerType.FRAGMENTS);
		}

		if (e.getSource() == this._radioShowImagesOriginal && this._radioShowImagesOriginal.isSelected())
		{
			_myMultiImageBoneSegmentation.setShowImageType(ShowImageType.ORIGINAL);
		}
		if (e.getSource() == this._radioShowImagesImposed && this._radioShowImagesImposed.isSelected())
		{
			_myMultiImageBoneSegmentation.setShowImageType(ShowImageType.IMPOSEDMINIMUM);
		}
		if (e.getSource() == this._radioShowImagesDistance && this._radioShowImagesDistance.isSelected())
		{
			_myMultiImageBoneSegmentation.setShowImageType(ShowImageType.DISTANCE);
		}
		
		// the viewer is refreshed after every radio button event
		_myMultiImageBoneSegmentation.refreshViewer();
	}	

	/**
	 * Only records the check box state in _processSliceOnly; the viewer is not notified here.
	 */
	public void checkControlChanged(ActionEvent e)
	{
		if (e.getSource() == _checkSliceOnly)
		{
			_processSliceOnly = _checkSliceOnly.isSelected();
		}
	}
	
	public void buttonControlChanged(ActionEvent e)
	{
		if (e.getSource() == _startStopSegmentation)
		{
			// On Start, the label becomes Stop and controls are disabled before the viewer enters
			// runMode. On Stop, the steps reverse, and the viewer is cleared after stopMode.
			if (!_runSegmentation)
			{
				_startStopSegmentation.setText("Stop");
				this.enableControls(false);
				_runSegmentation = true;
				_myMultiImageBoneSegmentation.runMode();				
			}
			else 
			{
				_startStopSegmentation.setText("Start");
				this.enableControls(true);
				_runSegmentation = false;
				_myMultiImageBoneSegmentation.stopMode();
				_myMultiImageBoneSegmentation.clear();
			}
			
		}
		else if(e.getSource() == _buttonPreprocessing)
		{
			// Each press constructs a new frame that receives this object.
			new PreprocessingFrame(null, this);			
		}
		else if(e.getSource() == _buttonSettings)
		{
			new SettingsFrame(null, this);			
		}
	}
	
	/**
	 * The check box is toggled in every case; the slice label, text field and slider are toggled
	 * only when the viewer's method is Regiongrowing2D or Watershed2D, so with any other method
	 * they stay enabled during a run.
	 */
	private void enableControls(boolean enable)
	{
        if(_myMultiImageBoneSegmentation.getSegmentatioMethod() == SegmentationMethodType.Regiongrowing2D 
        		|| _myMultiImageBoneSegmentation.getSegmentatioMethod() == SegmentationMethodType.Watershed2D)
        {
			_labelImageSlideNumber.setEnabled(enable);
			_textImageSlideNumber.setEnabled(enable);
			_sliderImageSlideNumber.setEnabled(enable);        	
        }
    	_checkSliceOnly.setEnabled(enable);		
	}
	
	public AverageImageAlgorithmEnhancement getAverageFilter()
	{
		return _averageFilter;
	}
	
	public MedianImageAlgorithmEnhancement getMedianFilter()
	{
		return _medianFilter;
	}
	
	/**
	 * Lets the frames opened from this window reach the viewer it drives.
	 */
	public MultiImageBoneSegmentation getMultiImageBoneSegmentation()
	{
		return _myMultiImageBoneSegmentation;
	}
	
	/**
	 * Returns the window built by init, which starts hidden.
	 */
	public JFrame getFrame()
	{
		return _frame;
	}
}
