package swing;

import javax.swing.SwingUtilities;

/**
 * Does slow work off the event thread (the classic SwingWorker): subclasses
 * put the work in construct(), which runs on a new thread once start() is
 * called, and the follow-up in finished(), which then runs on the event
 * dispatching thread.
 */
public abstract class SwingWorker {
    private Thread thread;

    /**
     * Does the work; runs on the worker thread.
     */
    public abstract Object construct();

    /**
     * Called on the event dispatching thread after construct() has returned.
     */
    public void finished() {
    }

    public SwingWorker() {
        final Runnable doFinished = new Runnable() {
            public void run() {
                finished();
            }
        };

        Runnable doConstruct = new Runnable() {
            public void run() {
                construct();
                SwingUtilities.invokeLater(doFinished);
            }
        };

        thread = new Thread(doConstruct, "SwingWorker");
    }

    /**
     * Starts the worker thread.
     */
    public void start() {
        thread.start();
    }
}
