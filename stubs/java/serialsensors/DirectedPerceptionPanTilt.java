package serialsensors;

/**
 * Stand-in for the Directed Perception pan-tilt unit that turns the laser of the
 * scanner (video1394.SceneGrab); the real one is driven through a serial port.
 * It keeps the position the unit was last moved to, in the unit's positions
 * (77.7777 per degree). There is one unit, so every object drives the same
 * position, and the scanner stand-in (stubs/c/dc1394_java.c) reads it to place
 * the laser line in the frames it returns.
 */
public class DirectedPerceptionPanTilt {

    /** pan position, read by the scanner stand-in */
    static int panPosition = 0;
    /** tilt position, read by the scanner stand-in */
    static int tiltPosition = 0;

    /**
     * Opens the unit on a serial port.
     * @param port serial port number
     * @param baud baud rate
     */
    public DirectedPerceptionPanTilt(int port, int baud) {
        System.out.println("pan-tilt stand-in on port " + port + " at " + baud + " baud");
    }

    /** Turns the pan axis to an absolute position. */
    public void movePanTo(int position) {
        panPosition = position;
    }

    /** Turns the tilt axis to an absolute position. */
    public void moveTiltTo(int position) {
        tiltPosition = position;
    }
}
