package gui;

import app.ImageProcessor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.vecmath.Point3i;

public class MultiImageFrame extends ImageFrame
{
    int[] selectedDICOMIndices = null;          // currently selected DICOM volume
    float isoContourValue    = 0;
    Image[]  images;

    public MultiImageFrame(Component parent, String filename, Image[] images)
    {
        // images must hold at least one frame; the first one is shown initially.
        super(parent,filename,images[0]);

        this.images = images;

        this.myImagePane.addMouseListener(new MouseListener() {
                public void mouseEntered(MouseEvent e) {}
                public void mouseExited(MouseEvent e) {}
                // A click is also handled as a press, so one click samples the pixel twice.
                public void mouseClicked(MouseEvent e) { mousePressed(e); }
                public void mouseReleased(MouseEvent e) {}

                //check at which X and Y position mouse was clicked
                public void mousePressed(MouseEvent e)
                {
                    int mX = e.getX();
                    int mY = e.getY();
                    int pixelVal = getPixelAt(mX, mY);

                    String posStr = new String("("+mX+","+mY+") = "+pixelVal);
                    System.out.println(posStr);

                    // Receives -1 when no frame is selected or the index lies past the end of the
                    // slice.
                    isoContourValue = pixelVal;
                }
            });

        // Create the frame list containing the loaded DICOM volumes
        ListModel frameListModel = new DefaultListModel();            // define the list
        final JList frameList = new JList(frameListModel);

        frameList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    JList frameList = (JList) e.getSource();
                    int[] selectedIndices = frameList.getSelectedIndices();    // get clicked frames
                    // An empty selection, as during deselection, keeps the previously shown frame.
                    if (selectedIndices.length == 0)
                        return;
                    selectedDICOMIndices = selectedIndices;                    // bring clicked frames to Front
                    // With several frames selected, only the first one is shown.
                    setImageIndex( selectedIndices[0] );
                }
            });

        // list defaults
        for (int i = 0; i < images.length; i++) {
            ((DefaultListModel)frameList.getModel()).addElement(filename+"_frame"+i);
        }


        JScrollPane framePane = new JScrollPane(frameList);               // define a scrollpane on the list
        framePane.getViewport().setView(frameList);                       // define a viewport on the shown frames
        getContentPane().add(framePane, BorderLayout.WEST);               // add the list to the content pane of the DICOM_Frame

        pack();
    }

    /**
     * Shows the raw frame; the panel's scale and contrast are not applied to it.
     */
    public void setImageIndex(int index)
    {
        //quick hack
        this.myImagePane.setImage(images[index]);
    }

    public int getPixelAt(int mX, int mY)
    {
        int pixelVal = 0;

        // Until a frame is chosen in the list there is nothing to sample, so -1 is returned.
        if (selectedDICOMIndices == null)
        {
            return -1;
        }

        int selectedDICOMIndex = selectedDICOMIndices[0];

        // determine grey value of point (mX, mY) in picture
        Point3i imgDim3D = new Point3i();
        // All frames are taken to share the width and height of frame 0.
        imgDim3D = new Point3i(ImageProcessor.getWidth(images[0]),
                               ImageProcessor.getHeight(images[0]),
                               images.length);
        
        int[] curSlice = ImageProcessor.getDataInts(this.images[selectedDICOMIndex]);
        // Row-major index using the width of frame 0. For a 256-pixel-wide frame, a click at
        // (10,3) reads element 3*256+10 = 778.
        int index = mY * imgDim3D.x + mX;                                         // index where (mX, mY) is in the picture
        if (index < curSlice.length)
        {
            int argb = curSlice[index];
            // Keeps the lowest byte, the blue channel of a packed ARGB value, which equals the
            // grey level when red, green and blue are equal.
            int greyLevel = argb & 255;                                 // make the greyvalue from the binary Integer
            return greyLevel;
        }

        return -1;
    }
}
