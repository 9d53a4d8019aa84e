package datastructures;

import java.util.EventListener;

/**
 * Receives the answer of a dialog with yes, no and cancel buttons.
 */
public interface AnswerListener extends EventListener {

	public void yes(AnswerEvent e);

	public void no(AnswerEvent e);

	public void cancel(AnswerEvent e);
}
