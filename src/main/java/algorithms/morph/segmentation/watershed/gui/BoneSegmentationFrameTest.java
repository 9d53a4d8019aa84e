/*
 * Builds a Swing window around a MultiImageBoneSegmentation panel that shows a stack of images,
 * with controls that tune and drive it. Each numeric setting is a slider paired with a text field.
 * Typing only moves the slider, and the slider's change handler updates the text and sends the
 * value either to the panel or to one of two filters in a pre-processing vector that the panel
 * shares. Radio buttons choose the segmentation method. Start/Stop toggles a run flag, and
 * Combine, Save and Load act only while that flag is set. Components are placed by hand from the
 * frame size each time the frame is resized.
 */
package algorithms.morph.segmentation.watershed.gui;

import algorithms.AverageImageAlgorithmEnhancement;
import algorithms.ImageAlgorithmEnhancement;
import algorithms.MedianImageAlgorithmEnhancement;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import loaders.FileInfo;

/**
 * Holds the frame and every control as fields. Each listener forwards to one of four handlers
 * (slider, text, radio, button), and each handler decides what to do by comparing the event source
 * with these fields. A new control therefore needs both a field and a branch in the matching
 * handler.
 */
public class BoneSegmentationFrameTest {

    private JFrame _frame;

    /**
     * Panel that receives the slide index, region threshold, method type and pre-processing vector
     * from this class; the Start/Stop button moves it into and out of run mode.
     */
    private MultiImageBoneSegmentation _myMultiImageBoneSegmentation;

    private JLabel _labelImageSlideNumber;
    private JTextField _textImageSlideNumber;
    private JSlider _sliderImageSlideNumber;

    private JLabel _labelAverageSize;
    private JTextField _textAverageSize;
    private JSlider _sliderAverageSize;

    private JLabel _labelMedianSize;
    private JTextField _textMedianSize;
    private JSlider _sliderMedianSize;

    private JLabel _labelRegionRange;
    private JTextField _textRegionRange;
    private JSlider _sliderRegionRange;

    private JRadioButton _radioWatershed2D;
    private JRadioButton _radioWatershed3D;
    private JRadioButton _radioRegionGrowing2D;
    private JRadioButton _radioRegionGrowing3D;
    private JCheckBox _checkFillRegion;

    private JButton _startStopSegmentation;
    private JButton _combineWatershedLabels;
    private JButton _saveWatershedPixels;
    private JButton _loadWatershedPixels;

    /**
     * True from a Start press until the next Stop press. Combine, Save and Load return at once
     * while it is false, and the Start/Stop handler reads it to decide which way to toggle.
     */
    private boolean _runSegmentation;

    /**
     * Both filters are built with 3, but init calls setDimension(1) on each to match its slider's
     * starting value, so the 3 is replaced before the frame is shown.
     */
    private AverageImageAlgorithmEnhancement _averageFilter = new AverageImageAlgorithmEnhancement(3);
    private MedianImageAlgorithmEnhancement _medianFilter = new MedianImageAlgorithmEnhancement(3);

    /**
     * Average filter first, then median. The panel is given this same vector object, so later
     * setDimension calls from the sliders reach it without assigning the vector again.
     */
    private Vector<ImageAlgorithmEnhancement> _preProcessing = new Vector<ImageAlgorithmEnhancement>();

    private JRadioButton _radioWatershedMayer3D;

    public BoneSegmentationFrameTest(Component parent,String filename, Image[] images, FileInfo[] imgInfos) {
        init(parent, filename, images, imgInfos);
    }

    /**
     * Creates each control, adds it to the frame and wires its listener, then sizes the frame to
     * 800x600 and shows it. Resizing the frame, including this first setSize, fires the resize
     * listener that positions everything.
     */
    public void init(Component parent, String filename, Image[] images, FileInfo[] imgInfos) {
        _frame = new JFrame("Bone Segmentation");
        _frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // With no layout manager, each component keeps only the bounds that resizeFrame gives it;
        // without the resize listener every control would stay at zero size.
        _frame.setLayout(null);
        _frame.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                resizeFrame();
            }
        });

        _myMultiImageBoneSegmentation = new MultiImageBoneSegmentation(parent, filename, images, imgInfos);
        _frame.add(_myMultiImageBoneSegmentation);

        _labelImageSlideNumber = new JLabel("Slide Index");
        _frame.add(_labelImageSlideNumber);
        _textImageSlideNumber = new JTextField();
        // Only keyReleased is handled, because by then the field's text already includes the key
        // just typed, so textControlChanged parses the updated value.
        _textImageSlideNumber.addKeyListener(new KeyListener() {
            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                textControlChanged(e);
            }

            @Override
            public void keyTyped(KeyEvent e) {
            }
        });
        // setText fires no key event, so this starting text is not parsed; it just matches the
        // slider's starting value of 0.
        _textImageSlideNumber.setText("0");
        _frame.add(_textImageSlideNumber);
        // One slider step per image, from 0 to images.length - 1. An empty array gives a maximum
        // of -1, which the JSlider constructor rejects because the value 0 would lie outside the
        // range.
        _sliderImageSlideNumber = new JSlider(JSlider.HORIZONTAL, 0, images.length - 1, 0);
        _sliderImageSlideNumber.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                sliderControlChanged(e);
            }
        });
        // The value is already 0, so no change event fires here and setImageIndex is not called
        // during init.
        _sliderImageSlideNumber.setValue(0);
        _frame.add(_sliderImageSlideNumber);

        _labelAverageSize = new JLabel("Average");
        _frame.add(_labelAverageSize);
        _textAverageSize = new JTextField();
        _textAverageSize.addKeyListener(new KeyListener() {
            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                textControlChanged(e);
            }

            @Override
            public void keyTyped(KeyEvent e) {
            }
        });
        _textAverageSize.setText("1");
        _frame.add(_textAverageSize);
        // Range 1 to 100, starting at 1. setValue(1) on a slider that is already 1 fires no event,
        // so the filter's dimension is set directly on the next lines instead.
        _sliderAverageSize = new JSlider(JSlider.HORIZONTAL, 1, 100, 1);
        _sliderAverageSize.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                sliderControlChanged(e);
            }
        });
        _sliderAverageSize.setValue(1);
        _averageFilter.setDimension(1);
        _frame.add(_sliderAverageSize);


        _labelMedianSize = new JLabel("Median");
        _frame.add(_labelMedianSize);
        _textMedianSize = new JTextField();
        _textMedianSize.addKeyListener(new KeyListener() {
            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                textControlChanged(e);
            }

            @Override
            public void keyTyped(KeyEvent e) {
            }
        });
        _textMedianSize.setText("1");
        _frame.add(_textMedianSize);
        _sliderMedianSize = new JSlider(JSlider.HORIZONTAL, 1, 100, 1);
        _sliderMedianSize.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                sliderControlChanged(e);
            }
        });
        _sliderMedianSize.setValue(1);
        // Set directly for the same reason as the average filter: the median slider's setValue(1)
        // does not change its value, so sliderControlChanged never runs.
        _medianFilter.setDimension(1);
        _frame.add(_sliderMedianSize);

        _labelRegionRange = new JLabel("Region range");
        _frame.add(_labelRegionRange);
        _textRegionRange = new JTextField();
        _textRegionRange.addKeyListener(new KeyListener() {
            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                textControlChanged(e);
            }

            @Override
            public void keyTyped(KeyEvent e) {
            }
        });
        _textRegionRange.setText("25");
        // Threshold pushed to the panel directly because setValue(25) below does not change the
        // slider. The text, the panel value and the slider's initial value must all stay at 25
        // together.
        _myMultiImageBoneSegmentation.setRegionThreshold(25);
        _frame.add(_textRegionRange);
        _sliderRegionRange = new JSlider(JSlider.HORIZONTAL, 1, 100, 25);
        _sliderRegionRange.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                sliderControlChanged(e);
            }
        });
        _sliderRegionRange.setValue(25);
        _frame.add(_sliderRegionRange);
        
        // Starts selected; enableControls greys it out during a run along with the numeric
        // settings.
        _checkFillRegion = new JCheckBox("Fill region");
        _checkFillRegion.setSelected(true);
        _frame.add(_checkFillRegion);

        _radioWatershed2D = new JRadioButton("Watershed 2D");
        _radioWatershed2D.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                radioControlChanged(e);
            }
        });
        _frame.add(_radioWatershed2D);
        _radioWatershed3D = new JRadioButton("Watershed 3D");
        _radioWatershed3D.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                radioControlChanged(e);
            }
        });
        _frame.add(_radioWatershed3D);

        _radioRegionGrowing2D = new JRadioButton("Region growing 2D");
        _radioRegionGrowing2D.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                radioControlChanged(e);
            }
        });
        _frame.add(_radioRegionGrowing2D);
        _radioRegionGrowing3D = new JRadioButton("Region growing 3D");
        _radioRegionGrowing3D.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                radioControlChanged(e);
            }
        });
        _frame.add(_radioRegionGrowing3D);

        _radioWatershedMayer3D = new JRadioButton("WaterShedMayer 3D");
        _radioWatershedMayer3D.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                radioControlChanged(e);
            }
        });
        _frame.add(_radioWatershedMayer3D);

        // The group keeps only one method radio selected at a time. setSelected fires no
        // ActionEvent, so the panel's starting method is set explicitly and must match the radio
        // selected here.
        ButtonGroup group = new ButtonGroup();
        group.add(_radioWatershed2D);
        group.add(_radioWatershed3D);
        group.add(_radioRegionGrowing2D);
        group.add(_radioRegionGrowing3D);
        group.add(_radioWatershedMayer3D);
        _myMultiImageBoneSegmentation.setSegmentationMethodType(SegmentationMethodType.Regiongrowing2D);
        _radioRegionGrowing2D.setSelected(true);

        // All four buttons share buttonControlChanged, which tells them apart by event source;
        // this one's label switches between Start and Stop.
        _startStopSegmentation = new JButton("Start");
        _startStopSegmentation.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                buttonControlChanged(e);
            }
        });
        _frame.add(_startStopSegmentation);

        _combineWatershedLabels = new JButton("Combine");
        _combineWatershedLabels.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                buttonControlChanged(e);
            }
        });
        _frame.add(_combineWatershedLabels);

        _saveWatershedPixels = new JButton("Save");
        _saveWatershedPixels.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                buttonControlChanged(e);
            }
        });
        _frame.add(_saveWatershedPixels);

        _loadWatershedPixels = new JButton("Load");
        _loadWatershedPixels.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                buttonControlChanged(e);
            }
        });
        _frame.add(_loadWatershedPixels);

        _preProcessing.add(_averageFilter);
        _preProcessing.add(_medianFilter);

        // Plain field assignment, so the panel and this frame hold the same vector and the same
        // filter objects.
        _myMultiImageBoneSegmentation.preProcessing = _preProcessing;

        _runSegmentation = false;

        _frame.setSize(800, 600);
        _frame.setVisible(true);
    }

    /**
     * Places every component at fractions of the frame's current width and height. The image panel
     * is square, with side min(48% of width, 60% of height), centred at 50% of width and 35% of
     * height. For an 800x600 frame: side = min(384, 360) = 360, top-left = (400 - 180, 210 - 180)
     * = (220, 30).
     */
    private void resizeFrame() {
        int width = _frame.getWidth();
        int height = _frame.getHeight();
        int imagePanelSize = Math.min((int) (0.48 * width), (int) (0.6 * height));
        _myMultiImageBoneSegmentation.setLocation((int) (0.5 * width - imagePanelSize / 2), (int) (0.35 * height - imagePanelSize / 2));
        _myMultiImageBoneSegmentation.setSize(imagePanelSize, imagePanelSize);
        // Slide row at 66% height: slider at 35% of width, 20% wide; text at 56%, 4% wide; label
        // at 61%. At 800 wide that gives slider x=280 w=160, text x=448 w=32, label x=488.
        _labelImageSlideNumber.setLocation((int) (0.61 * width), (int) (0.66 * height));
        _labelImageSlideNumber.setSize((int) (0.8 * width), (int) (0.04 * height));
        _textImageSlideNumber.setLocation((int) (0.56 * width), (int) (0.66 * height));
        _textImageSlideNumber.setSize((int) (0.04 * width), (int) (0.04 * height));
        _sliderImageSlideNumber.setLocation((int) (0.35 * width), (int) (0.66 * height));
        _sliderImageSlideNumber.setSize((int) (0.2 * width), (int) (0.04 * height));
        // The average, median and region rows share one pattern: slider at 55%, text at 76%, label
        // at 81% of width. They stack at 70%, 75% and 80% of height, each row 4% tall.
        _labelAverageSize.setLocation((int) (0.81 * width), (int) (0.7 * height));
        _labelAverageSize.setSize((int) (0.8 * width), (int) (0.04 * height));
        _textAverageSize.setLocation((int) (0.76 * width), (int) (0.7 * height));
        _textAverageSize.setSize((int) (0.04 * width), (int) (0.04 * height));
        _sliderAverageSize.setLocation((int) (0.55 * width), (int) (0.7 * height));
        _sliderAverageSize.setSize((int) (0.2 * width), (int) (0.04 * height));
        _labelMedianSize.setLocation((int) (0.81 * width), (int) (0.75 * height));
        _labelMedianSize.setSize((int) (0.8 * width), (int) (0.04 * height));
        _textMedianSize.setLocation((int) (0.76 * width), (int) (0.75 * height));
        _textMedianSize.setSize((int) (0.04 * width), (int) (0.04 * height));
        _sliderMedianSize.setLocation((int) (0.55 * width), (int) (0.75 * height));
        _sliderMedianSize.setSize((int) (0.2 * width), (int) (0.04 * height));
        _labelRegionRange.setLocation((int) (0.81 * width), (int) (0.8 * height));
        _labelRegionRange.setSize((int) (0.8 * width), (int) (0.04 * height));
        _textRegionRange.setLocation((int) (0.76 * width), (int) (0.8 * height));
        _textRegionRange.setSize((int) (0.04 * width), (int) (0.04 * height));
        _sliderRegionRange.setLocation((int) (0.55 * width), (int) (0.8 * height));
        _sliderRegionRange.setSize((int) (0.2 * width), (int) (0.04 * height));
        _checkFillRegion.setLocation((int) (0.55 * width), (int) (0.85 * height));
        _checkFillRegion.setSize((int) (0.2 * width), (int) (0.04 * height));
        // The method radios form a left column at 1% of width, from 70% to 86% of height in 4%
        // steps. Each is 3% tall, so neighbours leave a 1% gap.
        _radioWatershed2D.setLocation((int) (0.01 * width), (int) (0.7 * height));
        _radioWatershed2D.setSize((int) (0.2 * width), (int) (0.03 * height));
        _radioWatershed3D.setLocation((int) (0.01 * width), (int) (0.74 * height));
        _radioWatershed3D.setSize((int) (0.2 * width), (int) (0.03 * height));
        _radioRegionGrowing2D.setLocation((int) (0.01 * width), (int) (0.78 * height));
        _radioRegionGrowing2D.setSize((int) (0.2 * width), (int) (0.03 * height));
        _radioRegionGrowing3D.setLocation((int) (0.01 * width), (int) (0.82 * height));
        _radioRegionGrowing3D.setSize((int) (0.2 * width), (int) (0.03 * height));
        _radioWatershedMayer3D.setLocation((int) (0.01 * width), (int) (0.86 * height));
        _radioWatershedMayer3D.setSize((int) (0.2 * width), (int) (0.03 * height));
            
        // Buttons sit in a column at 30% of width, 20% wide, on rows at 70/75/80/85% of height.
        // Start/Stop is last, level with the Fill region checkbox.
        _combineWatershedLabels.setLocation((int) (0.3 * width), (int) (0.7 * height));
        _combineWatershedLabels.setSize((int) (0.2 * width), (int) (0.04 * height));
        _saveWatershedPixels.setLocation((int) (0.3 * width), (int) (0.75 * height));
        _saveWatershedPixels.setSize((int) (0.2 * width), (int) (0.04 * height));
        _loadWatershedPixels.setLocation((int) (0.3 * width), (int) (0.8 * height));
        _loadWatershedPixels.setSize((int) (0.2 * width), (int) (0.04 * height));
        _startStopSegmentation.setLocation((int) (0.3 * width), (int) (0.85 * height));
        _startStopSegmentation.setSize((int) (0.2 * width), (int) (0.04 * height));

    }

    /**
     * The only place where values are applied, since typing in a field just moves its slider. Each
     * branch copies the slider value into its text field and then forwards it. Example: typing 40
     * in the region field calls setValue(40), which arrives here, sets the text to "40" and calls
     * setRegionThreshold(40). setText fires no key event, so the two handlers do not call each
     * other in a loop.
     */
    public void sliderControlChanged(ChangeEvent e) {
        if (e.getSource() == _sliderImageSlideNumber) {
            int value = _sliderImageSlideNumber.getValue();
            _textImageSlideNumber.setText(Integer.toString(value));
            // Value is always within 0..images.length - 1 because the slider limits it.
            _myMultiImageBoneSegmentation.setImageIndex(value);
        }
        if (e.getSource() == _sliderAverageSize) {
            int value = _sliderAverageSize.getValue();
            _textAverageSize.setText(Integer.toString(value));
            // Changes the filter object inside the shared pre-processing vector, so the panel sees
            // the new dimension through that vector.
            _averageFilter.setDimension(value);
        }
        if (e.getSource() == _sliderMedianSize) {
            int value = _sliderMedianSize.getValue();
            _textMedianSize.setText(Integer.toString(value));
            _medianFilter.setDimension(value);
        }
        if (e.getSource() == _sliderRegionRange) {
            int value = _sliderRegionRange.getValue();
            _textRegionRange.setText(Integer.toString(value));
            _myMultiImageBoneSegmentation.setRegionThreshold(value);
        }
    }

    /**
     * Runs on every key release in one of the four fields. Text that does not parse as an int
     * (empty, "-", letters) or that falls outside the slider's min..max is ignored: the field
     * keeps the raw text while the slider and settings stay as they were. Example: "150" or "0" in
     * the average field fails the 1..100 check and changes nothing.
     */
    public void textControlChanged(KeyEvent e) {
        if (e.getSource() == _textImageSlideNumber) {
            String text = _textImageSlideNumber.getText();
            try {
                // The NumberFormatException from half-typed input is caught and swallowed below,
                // so editing through an empty field does not disturb the settings.
                int value = Integer.parseInt(text);
                // Checking against the slider's own limits means only values the slider accepts
                // reach sliderControlChanged; for the slide index the upper limit is images.length
                // - 1.
                if ((value >= _sliderImageSlideNumber.getMinimum()) && (value <= _sliderImageSlideNumber.getMaximum())) {
                    _sliderImageSlideNumber.setValue(value);
                }
            } catch (Exception exc) {
            }
        } else if (e.getSource() == _textAverageSize) {
            String text = _textAverageSize.getText();
            try {
                int value = Integer.parseInt(text);
                if ((value >= _sliderAverageSize.getMinimum()) && (value <= _sliderAverageSize.getMaximum())) {
                    _sliderAverageSize.setValue(value);
                }
            } catch (Exception exc) {
            }
        } else if (e.getSource() == _textMedianSize) {
            String text = _textMedianSize.getText();
            try {
                int value = Integer.parseInt(text);
                if ((value >= _sliderMedianSize.getMinimum()) && (value <= _sliderMedianSize.getMaximum())) {
                    _sliderMedianSize.setValue(value);
                }
            } catch (Exception exc) {
            }
        } else if (e.getSource() == _textRegionRange) {
            String text = _textRegionRange.getText();
            try {
                int value = Integer.parseInt(text);
                if ((value >= _sliderRegionRange.getMinimum()) && (value <= _sliderRegionRange.getMaximum())) {
                    _sliderRegionRange.setValue(value);
                }
            } catch (Exception exc) {
            }
        }
    }

    /**
     * Only the branch whose radio sent the event can match, so at most one method type is set per
     * click. Clicking the radio that is already selected keeps it selected and sends the same type
     * to the panel again.
     */
    public void radioControlChanged(ActionEvent e) {
        if ((e.getSource() == _radioWatershed2D) && _radioWatershed2D.isSelected()) {
            _myMultiImageBoneSegmentation.setSegmentationMethodType(SegmentationMethodType.Watershed2D);
        }
        if ((e.getSource() == _radioWatershed3D) && _radioWatershed3D.isSelected()) {
            _myMultiImageBoneSegmentation.setSegmentationMethodType(SegmentationMethodType.Watershed3D);
        }
        if ((e.getSource() == _radioRegionGrowing2D) && _radioRegionGrowing2D.isSelected()) {
            _myMultiImageBoneSegmentation.setSegmentationMethodType(SegmentationMethodType.Regiongrowing2D);
        }
        if ((e.getSource() == _radioRegionGrowing3D) && _radioRegionGrowing3D.isSelected()) {
            _myMultiImageBoneSegmentation.setSegmentationMethodType(SegmentationMethodType.Regiongrowing3D);
        }
        if ((e.getSource() == _radioWatershedMayer3D) && _radioWatershedMayer3D.isSelected()) {
            _myMultiImageBoneSegmentation.setSegmentationMethodType(SegmentationMethodType.Watershed3DMayer);
        }
    }

    /**
     * Start sets the label to Stop, disables the settings, sets the flag and calls runMode. Stop
     * reverses those steps, then calls stopMode followed by clear. Combine, Save and Load each
     * require the run flag.
     */
    public void buttonControlChanged(ActionEvent e) {
        if (e.getSource() == _startStopSegmentation) {
            if (!_runSegmentation) {
                _startStopSegmentation.setText("Stop");
                // Runs before runMode and reads the panel's current method. The slide controls are
                // disabled only for a 2D method, so with a 3D method they stay usable during a
                // run.
                enableControls(false);
                _runSegmentation = true;
                _myMultiImageBoneSegmentation.runMode();
            } else {
                _startStopSegmentation.setText("Start");
                enableControls(true);
                _runSegmentation = false;
                _myMultiImageBoneSegmentation.stopMode();
                // clear runs after stopMode on every Stop press.
                _myMultiImageBoneSegmentation.clear();
            }
        } else if (e.getSource() == _combineWatershedLabels) {
            // Before Start, or after Stop, this returns without touching the panel.
            if (!_runSegmentation) {
                return;
            }
            _myMultiImageBoneSegmentation.combineWatershedPixels();

        } else if (e.getSource() == _saveWatershedPixels) {
            if (!_runSegmentation) {
                return;
            }
            // Parent is null, so the dialog is not tied to this frame. Cancel returns null and an
            // empty entry returns ""; both end the action without saving.
            String filename = JOptionPane.showInputDialog(
                    null,
                    "Enter file name : ",
                    "",
                    JOptionPane.INFORMATION_MESSAGE);
            if (filename == null || filename.isEmpty()) {
                return;
            }
            // Picks the save routine for the selected method: watershed pixels for the watershed
            // radios, region data for the region-growing radios, each in a 2D or 3D form.
            if (_radioWatershed2D.isSelected()) {
                _myMultiImageBoneSegmentation.saveWatershedPixels2D(filename);
            } else if (_radioWatershed3D.isSelected()) {
                _myMultiImageBoneSegmentation.saveWatershedPixels3D(filename);
            } else if (_radioRegionGrowing2D.isSelected()) {
                _myMultiImageBoneSegmentation.saveRegionData2D(filename);
            } else if (_radioRegionGrowing3D.isSelected()) {
                _myMultiImageBoneSegmentation.saveRegionData3D(filename);
            }
        } else if (e.getSource() == _loadWatershedPixels) {
            if (!_runSegmentation) {
                return;
            }
            // Same prompt and null/empty handling as Save.
            String filename = JOptionPane.showInputDialog(
                    null,
                    "Enter file name : ",
                    "",
                    JOptionPane.INFORMATION_MESSAGE);
            if (filename == null || filename.isEmpty()) {
                return;
            }
            // Mirrors the save dispatch, calling the load routine that matches the selected method
            // radio.
            if (_radioWatershed2D.isSelected()) {
                _myMultiImageBoneSegmentation.loadWatershedPixels2D(filename);
            } else if (_radioWatershed3D.isSelected()) {
                _myMultiImageBoneSegmentation.loadWatershedPixels3D(filename);
            } else if (_radioRegionGrowing2D.isSelected()) {
                _myMultiImageBoneSegmentation.loadRegionData2D(filename);
            } else if (_radioRegionGrowing3D.isSelected()) {
                _myMultiImageBoneSegmentation.loadRegionData3D(filename);
            }

        }
    }

    /**
     * Enables or disables the settings as a group. The slide index controls are toggled only when
     * the panel's method is Regiongrowing2D or Watershed2D, a check made at call time, so the same
     * method must be in force on Start and on Stop for them to be disabled and then re-enabled.
     */
    private void enableControls(boolean enable) {
        if (_myMultiImageBoneSegmentation.getSegmentatioMethod() == SegmentationMethodType.Regiongrowing2D || 
            _myMultiImageBoneSegmentation.getSegmentatioMethod() == SegmentationMethodType.Watershed2D
        ) {           
            _labelImageSlideNumber.setEnabled(enable);
            _textImageSlideNumber.setEnabled(enable);
            _sliderImageSlideNumber.setEnabled(enable);
        }
        _labelAverageSize.setEnabled(enable);
        _textAverageSize.setEnabled(enable);
        _sliderAverageSize.setEnabled(enable);
        _labelMedianSize.setEnabled(enable);
        _textMedianSize.setEnabled(enable);
        _sliderMedianSize.setEnabled(enable);
        _labelRegionRange.setEnabled(enable);
        _textRegionRange.setEnabled(enable);
        _sliderRegionRange.setEnabled(enable);
        _radioWatershed2D.setEnabled(enable);
        _radioWatershed3D.setEnabled(enable);
        _radioRegionGrowing2D.setEnabled(enable);
        _radioRegionGrowing3D.setEnabled(enable);
        _checkFillRegion.setEnabled(enable);
    }

}
