package view;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Locale;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.media.j3d.VirtualUniverse;

/**
 * A virtual universe with one Locale and one View that renders into a canvas.
 * The view platform sits in its own branch under a TransformGroup, so the
 * viewing position can be moved with setViewingTransform.
 */
public class VUniverse extends VirtualUniverse {
    Locale locale;
    View view;
    TransformGroup viewTransform;

    public VUniverse(Canvas3D canvas) {
        locale = new Locale(this);

        ViewPlatform viewPlatform = new ViewPlatform();
        viewTransform = new TransformGroup();
        viewTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        viewTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        viewTransform.addChild(viewPlatform);
        BranchGroup viewBranch = new BranchGroup();
        viewBranch.addChild(viewTransform);

        view = new View();
        view.setPhysicalBody(new PhysicalBody());
        view.setPhysicalEnvironment(new PhysicalEnvironment());
        view.addCanvas3D(canvas);
        view.attachViewPlatform(viewPlatform);

        locale.addBranchGraph(viewBranch);
    }

    /**
     * Adds a branch graph to the universe's locale.
     */
    public void addBranchGraph(BranchGroup branchGroup) {
        locale.addBranchGraph(branchGroup);
    }

    public View getView() {
        return view;
    }

    /**
     * Places the view platform (the eye) with the given transform in virtual world coordinates.
     */
    public void setViewingTransform(Transform3D t3d) {
        viewTransform.setTransform(t3d);
    }
}
