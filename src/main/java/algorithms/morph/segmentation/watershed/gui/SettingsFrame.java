/*
 * Opens a modal dialog for editing the bone and cortical thresholds, given in HU per the labels,
 * of the segmentation object held by a BoneSegmentationFrame. Each threshold has a slider and a
 * text field: typed text is parsed and passed to the slider, and each slider change writes the
 * value back to the text field and to the segmentation object. Controls sit on a null layout and
 * are moved in proportion to the dialog size on every resize. The dialog is modal and shown at the
 * end of init, so construction returns only after it closes.
 */
package algorithms.morph.segmentation.watershed.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SettingsFrame
{
	private JDialog _frame;
		
	private JLabel _labelBonesThreshold;
	private JTextField _textBonesThreshold;
	private JSlider _sliderBonesThreshold;
	
	private JLabel _labelCorticalThreshold;
	private JTextField _textCorticalThreshold;
	private JSlider _sliderCorticalThreshold;
	
	/**
	 * Source of the segmentation object whose thresholds are read at startup and written on each
	 * slider change.
	 */
	private BoneSegmentationFrame _top;
	
	private JButton	_buttonClose;
	
	public SettingsFrame(Component parent, BoneSegmentationFrame boneSegmentation)
	{		
		init(parent, boneSegmentation);
	}
		
	public void init(Component parent, final BoneSegmentationFrame boneSegmentation)
	{
		_top = boneSegmentation;
				
		_frame = new JDialog();		
		_frame.setTitle("Settings");
		_frame.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		_frame.setModal(true);
		// Without a layout manager the controls get their bounds only from resizeFrame, which runs
		// when setSize fires the resize event.
		_frame.setLayout(null);
			
		_frame.addComponentListener(new ComponentAdapter() 
		{
			@Override
			public void componentResized(ComponentEvent e) 
			{
				resizeFrame();
			}
	    });
		
		_labelBonesThreshold = new JLabel("Bones Threshold (HU)");
		_frame.add(_labelBonesThreshold);
		
		_textBonesThreshold = new JTextField();
		_textBonesThreshold.addKeyListener(new KeyListener()
		{
			@Override
			public void keyTyped(KeyEvent e){}
			
			@Override
			public void keyReleased(KeyEvent e) 
			{
				textControlChanged(e);
			}
			
			@Override
			public void keyPressed(KeyEvent e){};
		});
		// The text is seeded from the current threshold because the later setValue fires no change
		// event.
		_textBonesThreshold.setText(_top.getMultiImageBoneSegmentation().getBonesThreshold() + "");
		_frame.add(_textBonesThreshold);
		
		// The bone range is 1 to 1000; a starting threshold outside it makes the JSlider
		// constructor throw IllegalArgumentException.
		_sliderBonesThreshold = new JSlider(JSlider.HORIZONTAL, 1, 1000, _top.getMultiImageBoneSegmentation().getBonesThreshold());		
		_sliderBonesThreshold.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e) 
			{
				sliderControlChanged(e);
			}
		});
		// This repeats the constructor value, so no event fires and nothing is written back.
		_sliderBonesThreshold.setValue(_top.getMultiImageBoneSegmentation().getBonesThreshold());
		_frame.add(_sliderBonesThreshold);
		
		_labelCorticalThreshold = new JLabel("Cortical Threshold (HU)");
		_frame.add(_labelCorticalThreshold);
		
		_textCorticalThreshold = new JTextField();
		_textCorticalThreshold.addKeyListener(new KeyListener()
		{
			@Override
			public void keyTyped(KeyEvent e){}
			
			@Override
			public void keyReleased(KeyEvent e) 
			{
				textControlChanged(e);
			}
			
			@Override
			public void keyPressed(KeyEvent e){};
		});
		_textCorticalThreshold.setText(_top.getMultiImageBoneSegmentation().getCorticalThreshold() + "");
		_frame.add(_textCorticalThreshold);
		
		// The cortical range is 1 to 2000, so a value such as 1500 is accepted here but rejected
		// by the bone field.
		_sliderCorticalThreshold = new JSlider(JSlider.HORIZONTAL, 1, 2000, _top.getMultiImageBoneSegmentation().getCorticalThreshold());		
		_sliderCorticalThreshold.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e) 
			{
				sliderControlChanged(e);
			}
		});
		_sliderCorticalThreshold.setValue(_top.getMultiImageBoneSegmentation().getCorticalThreshold());
		_frame.add(_sliderCorticalThreshold);
		
		_buttonClose = new JButton("Close");		
		_buttonClose.addActionListener(new ActionListener()
		{	
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_frame.dispose();			
			}
		});
		_frame.add(_buttonClose);
		
		_frame.setSize(400, 200);
		// Blocks here until the modal dialog is disposed.
		_frame.setVisible(true);		
	}
	
	/**
	 * Places the controls by fractions of the dialog size. At 400 by 200 the bone slider sits at
	 * (20, 40) sized 160 by 20, its text at (180, 40) sized 40 by 20 and its label at (224, 40).
	 * The cortical row sits at y 100, and Close at (160, 140) sized 80 by 20.
	 */
	private void resizeFrame()
	{
		int width = _frame.getWidth();
		int height = _frame.getHeight();
				
		int min = Math.min((int)(0.48 * width), (int)(0.6 * height));				
		
		_sliderBonesThreshold.setLocation((int)(0.05 * width), (int)(0.2 * height));
		_sliderBonesThreshold.setSize((int)(0.4 * width), (int)(0.1 * height));
		
		_textBonesThreshold.setLocation((int)(0.45 * width), (int)(0.2 * height));
		_textBonesThreshold.setSize((int)(0.1 * width), (int)(0.1 * height));
		
		_labelBonesThreshold.setLocation((int)(0.56 * width), (int)(0.2 * height));
		_labelBonesThreshold.setSize((int)(0.80 * width), (int)(0.1 * height));
		
		_sliderCorticalThreshold.setLocation((int)(0.05 * width), (int)(0.5 * height));
		_sliderCorticalThreshold.setSize((int)(0.4 * width), (int)(0.1 * height));
		
		_textCorticalThreshold.setLocation((int)(0.45 * width), (int)(0.5 * height));
		_textCorticalThreshold.setSize((int)(0.1 * width), (int)(0.1 * height));
		
		_labelCorticalThreshold.setLocation((int)(0.56 * width), (int)(0.5 * height));
		_labelCorticalThreshold.setSize((int)(0.80 * width), (int)(0.1 * height));
		
		_buttonClose.setLocation((int)(0.4 * width), (int)(0.7 * height));
		_buttonClose.setSize((int)(0.2 * width), (int)(0.1 * height));
	}

	/**
	 * Mirrors a slider move into the matching text field and threshold; the source check picks the
	 * row, so only one branch runs per event.
	 */
	public void sliderControlChanged(ChangeEvent e)
	{
		if (e.getSource() == _sliderBonesThreshold)
		{						
			int val = _sliderBonesThreshold.getValue();
		
			_textBonesThreshold.setText(val + "");			
			
			// Each slider step is written at once, so dragging pushes every intermediate value
			// into the segmentation object.
			_top.getMultiImageBoneSegmentation().setBonesThreshold(val);
		}

		if (e.getSource() == _sliderCorticalThreshold)
		{						
			int val = _sliderCorticalThreshold.getValue();
		
			_textCorticalThreshold.setText(val + "");			
			
			_top.getMultiImageBoneSegmentation().setCorticalThreshold(val);
		}
	}
	
	/**
	 * Runs on key release and forwards only whole numbers inside the slider's limits, which are
	 * read from the slider itself. Non-numeric, empty or out-of-range text leaves the slider and
	 * threshold as they were, for example "1200" typed into the bone field.
	 */
	public void textControlChanged(KeyEvent e)
	{
		if (e.getSource() == _textBonesThreshold)
		{						
			String text = _textBonesThreshold.getText();

			try
			{
				int val = Integer.parseInt(text);
				
				if (val >= _sliderBonesThreshold.getMinimum() && val <= _sliderBonesThreshold.getMaximum())
				{
					// The change listener then updates the threshold and rewrites the text field.
					_sliderBonesThreshold.setValue(val);				
				}
			}
			catch(Exception ex){}						
		}
		else if (e.getSource() == _textCorticalThreshold)
		{						
			String text = _textCorticalThreshold.getText();

			try
			{
				int val = Integer.parseInt(text);
				
				if (val >= _sliderCorticalThreshold.getMinimum() && val <= _sliderCorticalThreshold.getMaximum())
				{
					_sliderCorticalThreshold.setValue(val);				
				}
			}
			catch(Exception ex){}						
		}
	}
}
