package gui;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A parameter panel shown in a dialog of its own, with up to three answer
 * buttons (yes, no, cancel; a null label leaves the button out). Every
 * answer closes the dialog and goes to the AnswerListeners. Closing the
 * window counts as cancel.
 */
public class FancyParamDialog extends FancyParamJPanel {

	static final int YES = 0;
	static final int NO = 1;
	static final int CANCEL = 2;

	String title;
	String yesLabel;
	String noLabel;
	String cancelLabel;
	Vector answerListeners = new Vector();
	JDialog dialog = null;

	public FancyParamDialog(String title, String yesLabel, String noLabel,
		String cancelLabel, Dimension minimumSize)
	{
		super(minimumSize);
		this.title = title;
		this.yesLabel = yesLabel;
		this.noLabel = noLabel;
		this.cancelLabel = cancelLabel;
	}

	public void addAnswerListener(AnswerListener listener)
	{
		answerListeners.addElement(listener);
	}

	void answer(int answer)
	{
		dialog.dispose();
		AnswerEvent event = new AnswerEvent(this);
		for (int i=0; i<answerListeners.size(); i++)
		{
			AnswerListener listener = (AnswerListener)answerListeners.elementAt(i);
			if (answer == YES)
				listener.yes(event);
			else if (answer == NO)
				listener.no(event);
			else
				listener.cancel(event);
		}
	}

	void addAnswerButton(JPanel buttons, String label, final int answer)
	{
		if (label == null)
			return;
		JButton button = new JButton(label);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				answer(answer);
			}
		});
		buttons.add(button);
		if (answer == YES)
			dialog.getRootPane().setDefaultButton(button);
	}

	/**
	 * Lays out the controls and shows them in the dialog with its answer buttons.
	 * With key listeners enabled, Escape cancels.
	 */
	public void display()
	{
		super.display();
		dialog = new JDialog((Frame)null, title);
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				answer(CANCEL);
			}
		});
		JPanel buttons = new JPanel();
		addAnswerButton(buttons, yesLabel, YES);
		addAnswerButton(buttons, noLabel, NO);
		addAnswerButton(buttons, cancelLabel, CANCEL);
		if (keyListenersEnabled)
		{
			dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
			dialog.getRootPane().getActionMap().put("cancel", new AbstractAction() {
				static final long serialVersionUID = 1L;
				public void actionPerformed(ActionEvent e)
				{
					answer(CANCEL);
				}
			});
		}
		dialog.getContentPane().add(getJComponent(), BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setVisible(true);
	}
}
