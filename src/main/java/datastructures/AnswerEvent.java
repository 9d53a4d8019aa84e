package datastructures;

import java.util.EventObject;

/**
 * The answer a user gave in a dialog; which answer it was is told by the
 * AnswerListener method it is passed to. The source is the dialog.
 */
public class AnswerEvent extends EventObject {

	static final long serialVersionUID = 1L;

	public AnswerEvent(Object source)
	{
		super(source);
	}
}
