/*
 * Holds a camera's field of view, focal length, image dimensions and two integers named blue and
 * red. Lengths given in millimetres, through the constructor or the setters, are divided by 1000
 * before they are stored, and the getters return the stored values unchanged.
 */
package video1394;

public class CameraParameters {
    private double fovx;
    private double fovy;
    private double focalLength;
    private int xdim;
    private int ydim;
    private int blue;
    private int red;

    /**
     * Starts every value at zero; blue and red are not assigned here but stay 0 as Java field
     * defaults.
     */
    public CameraParameters(){
        fovx = 0.0;
        fovy = 0.0;
        focalLength = 0.0;
        xdim = 0;
        ydim = 0;
    }

    // Lengths are given in millimetres and stored in metres
    public CameraParameters(double fxmm, double fymm, double flmm, int xd, int yd, int b, int r){
        fovx = fxmm/1000;
        fovy = fymm/1000;
        focalLength = flmm/1000;
        xdim = xd;
        ydim = yd;
        blue = b;
        red  = r;
    }

    public void setFovx(double fxmm){
        // Uses the same conversion as the constructor, so passing 6.0 stores 0.006, which getFovx
        // then returns.
        fovx = fxmm/1000;
    }

    public void setFovy(double fymm){
        fovy = fymm/1000;
    }

    public void setFocalLength(double flmm){
        focalLength = flmm/1000;
    }

    public void setXdim(int xd){
        xdim = xd;
    }

    public void setYdim(int yd){
        ydim = yd;
    }

    public void setBlue(int b){
        blue = b;
    }

    public void setRed(int r){
        red  = r;
    }


    public double getFovx(){
        return fovx;
    }

    public double getFovy(){
        return fovy;
    }

    public double getFocalLength(){
        return focalLength;
    }

    public int getXdim(){
        return xdim;
    }

    public int getYdim(){
        return ydim;
    }

    public int getBlue(){
        return blue;
    }

    public int getRed(){
        return red;
    }
}
