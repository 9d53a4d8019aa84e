/*
 * Opens a modal dialog for choosing the window sizes of the average and median filters held by a
 * BoneSegmentationFrame, with a slider and a text field for each filter. Typed text is parsed and
 * passed to the slider. Each slider change writes the value back to the text field and into the
 * filter, so the filter is only changed by way of the slider. Controls sit on a null layout and
 * are moved in proportion to the dialog size on each resize. Because the dialog is modal and shown
 * at the end of init, construction returns only after it closes.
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

public class PreprocessingFrame
{
	/**
	 * Modal dialog that holds all the controls; it is disposed by the Close button or by the
	 * window close box.
	 */
	private JDialog _frame;
		
	private JLabel _labelAverageSize;
	private JTextField _textAverageSize;
	private JSlider _sliderAverageSize;
	
	private JLabel _labelMedianSize;
	private JTextField _textMedianSize;
	private JSlider _sliderMedianSize;
	
	/**
	 * Owner of the average and median filters whose dimensions this dialog reads at startup and
	 * writes on each slider change.
	 */
	private BoneSegmentationFrame _top;
	
	private JButton	_buttonClose;
	
	public PreprocessingFrame(Component parent, BoneSegmentationFrame boneSegmentation)
	{		
		init(parent, boneSegmentation);
	}
		
	public void init(Component parent, final BoneSegmentationFrame boneSegmentation)
	{
		_top = boneSegmentation;
				
		_frame = new JDialog();		
		_frame.setTitle("Preprocessing");
		_frame.setModal(true);
		_frame.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// With no layout manager the controls have no bounds until resizeFrame sets them, which
		// the resize listener triggers when setSize runs.
		_frame.setLayout(null);
			
		_frame.addComponentListener(new ComponentAdapter() 
		{
			@Override
			public void componentResized(ComponentEvent e) 
			{
				resizeFrame();
			}
	    });
		
		_labelAverageSize = new JLabel("Average");
		_frame.add(_labelAverageSize);
		
		_textAverageSize = new JTextField();
		_textAverageSize.addKeyListener(new KeyListener()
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
		// The text is seeded from the current filter size because the later setValue fires no
		// event that would fill it in.
		_textAverageSize.setText(_top.getAverageFilter().getDimension() + "");
		_frame.add(_textAverageSize);
		
		// JSlider throws IllegalArgumentException if the starting dimension lies outside 1 to 100,
		// so the filter must already hold a size in that range.
		_sliderAverageSize = new JSlider(JSlider.HORIZONTAL, 1, 100, _top.getAverageFilter().getDimension());		
		_sliderAverageSize.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e) 
			{
				sliderControlChanged(e);
			}
		});
		// This equals the value passed to the constructor, so no change event fires and the filter
		// is not rewritten here.
		_sliderAverageSize.setValue(_top.getAverageFilter().getDimension());
		_frame.add(_sliderAverageSize);
		
		_labelMedianSize = new JLabel("Median");
		_frame.add(_labelMedianSize);
		
		_textMedianSize = new JTextField();
		_textMedianSize.addKeyListener(new KeyListener()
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
		_textMedianSize.setText(_top.getMedianFilter().getDimension() + "");
		_frame.add(_textMedianSize);
		
		_sliderMedianSize = new JSlider(JSlider.HORIZONTAL, 1, 100, _top.getMedianFilter().getDimension());		
		_sliderMedianSize.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e) 
			{
				sliderControlChanged(e);
			}
		});
		_sliderMedianSize.setValue(_top.getMedianFilter().getDimension());
		_frame.add(_sliderMedianSize);
		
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
		// For a modal dialog this call blocks until the dialog is disposed.
		_frame.setVisible(true);		
	}
	
	/**
	 * Lays out the controls as fractions of the dialog size. At the initial 400 by 200 the average
	 * slider sits at (40, 40) sized 160 by 20 and its text field at (204, 40). The median row sits
	 * at y 100, and Close at (160, 140) sized 80 by 20.
	 */
	private void resizeFrame()
	{
		int width = _frame.getWidth();
		int height = _frame.getHeight();
				
		int min = Math.min((int)(0.48 * width), (int)(0.6 * height));				
		
		_sliderAverageSize.setLocation((int)(0.1 * width), (int)(0.2 * height));
		_sliderAverageSize.setSize((int)(0.4 * width), (int)(0.1 * height));
		
		_textAverageSize.setLocation((int)(0.51 * width), (int)(0.2 * height));
		_textAverageSize.setSize((int)(0.1 * width), (int)(0.1 * height));
		
		_labelAverageSize.setLocation((int)(0.66 * width), (int)(0.2 * height));
		_labelAverageSize.setSize((int)(0.80 * width), (int)(0.1 * height));
		
		_sliderMedianSize.setLocation((int)(0.1 * width), (int)(0.5 * height));
		_sliderMedianSize.setSize((int)(0.4 * width), (int)(0.1 * height));
		
		_textMedianSize.setLocation((int)(0.51 * width), (int)(0.5 * height));
		_textMedianSize.setSize((int)(0.1 * width), (int)(0.1 * height));
		
		_labelMedianSize.setLocation((int)(0.66 * width), (int)(0.5 * height));
		_labelMedianSize.setSize((int)(0.80 * width), (int)(0.1 * height));
		
		_buttonClose.setLocation((int)(0.4 * width), (int)(0.7 * height));
		_buttonClose.setSize((int)(0.2 * width), (int)(0.1 * height));
	}

	/**
	 * Single handler for slider moves: it copies the value into the matching text field and the
	 * matching filter's dimension, so both stay equal to the slider.
	 */
	public void sliderControlChanged(ChangeEvent e)
	{
		if (e.getSource() == _sliderAverageSize)
		{						
			int val = _sliderAverageSize.getValue();
		
			_textAverageSize.setText(Integer.toString(val));			
			
			_top.getAverageFilter().setDimension(val);
		}

		if (e.getSource() == _sliderMedianSize)
		{						
			int val = _sliderMedianSize.getValue();
		
			_textMedianSize.setText(Integer.toString(val));			
			
			_top.getMedianFilter().setDimension(val);
		}
	}
	
	/**
	 * Runs on key release and parses the whole field. It moves the slider only for whole numbers
	 * within the slider's range: "50" sets the average size to 50 through the slider listener,
	 * while "abc", "" or "150" leave everything unchanged.
	 */
	public void textControlChanged(KeyEvent e)
	{
		if (e.getSource() == _textAverageSize)
		{						
			String text = _textAverageSize.getText();

			try
			{
				int val = Integer.parseInt(text);
				
				if (val >= _sliderAverageSize.getMinimum() && val <= _sliderAverageSize.getMaximum())
				{
					// When the value actually changes, this triggers sliderControlChanged, which
					// rewrites the text, so typing "050" is shown back as "50".
					_sliderAverageSize.setValue(val);				
				}
			}
			catch(Exception ex){}						
		}
		else if (e.getSource() == _textMedianSize)
		{						
			String text = _textMedianSize.getText();

			try
			{
				int val = Integer.parseInt(text);
				
				if (val >= _sliderMedianSize.getMinimum() && val <= _sliderMedianSize.getMaximum())
				{
					_sliderMedianSize.setValue(val);				
				}
			}
			catch(Exception ex){}						
		}
	}
}
