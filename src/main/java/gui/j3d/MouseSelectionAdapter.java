package gui.j3d;

import app.Renderer;

import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.picking.PickResult;
import com.sun.j3d.utils.picking.PickTool;

import datastructures.SceneFile;

import java.awt.event.MouseEvent;

import javax.media.j3d.Locale;
import javax.media.j3d.SceneGraphPath;
import javax.swing.event.MouseInputAdapter;

/**
 * Selects, on a mouse click in a Renderer, the dataset whose geometry is
 * under the mouse (found by the SceneFile on its branch); a click on the
 * background clears the selection.
 */
public class MouseSelectionAdapter extends MouseInputAdapter {
    Renderer renderer;

    public MouseSelectionAdapter(Renderer renderer) {
        this.renderer = renderer;
    }

    public void mouseClicked(MouseEvent e) {
        Locale locale = (Locale) renderer.getVirtualUniverse().getAllLocales().nextElement();
        PickCanvas pickCanvas = new PickCanvas(renderer, locale);
        pickCanvas.setMode(PickTool.GEOMETRY);
        pickCanvas.setTolerance(4.0f);
        pickCanvas.setShapeLocation(e);
        PickResult result = pickCanvas.pickClosest();
        int setnum = -1;
        if (result != null) {
            SceneGraphPath path = result.getSceneGraphPath();
            for (int i = 0; i < path.nodeCount(); i++) {
                Object userData = path.getNode(i).getUserData();
                if (userData instanceof SceneFile) setnum = ((SceneFile) userData).getFileNum();
            }
        }
        renderer.setSelectedDataset(setnum);
        System.out.println("Selected dataset " + setnum);
    }
}
