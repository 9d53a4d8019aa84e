package gui.j3d;

import app.Renderer;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Turns mouse drags on a Renderer into motions of the selected dataset (or of
 * the whole scene when none is selected): the left button turns it, the right
 * button moves it across the screen, the middle button (or shift with the
 * left button) moves it towards or away from the eye.
 */
public class MouseTransformAdapter extends MouseInputAdapter {
    Renderer renderer;
    int lastX;
    int lastY;

    public MouseTransformAdapter(Renderer renderer) {
        this.renderer = renderer;
    }

    public void mousePressed(MouseEvent e) {
        lastX = e.getX();
        lastY = e.getY();
    }

    public void mouseDragged(MouseEvent e) {
        double dx = e.getX() - lastX;
        double dy = e.getY() - lastY;
        lastX = e.getX();
        lastY = e.getY();
        double size = Math.max(1, renderer.getHeight());
        if (SwingUtilities.isMiddleMouseButton(e) || (SwingUtilities.isLeftMouseButton(e) && e.isShiftDown())) {
            renderer.translate(0.0, 0.0, 2.0 * dy / size);
        } else if (SwingUtilities.isLeftMouseButton(e)) {
            renderer.rotate(Math.PI * dy / size, Math.PI * dx / size);
        } else if (SwingUtilities.isRightMouseButton(e)) {
            renderer.translate(dx / size, -dy / size, 0.0);
        }
    }
}
