/*
 * Finds and edits connected pixel or voxel regions in image data stored as one short array per
 * colour component, indexed y*width+x; 3D data holds one such array per slice. Every search is a
 * flood fill driven by an explicit stack. The seeded fills accept neighbours within a threshold of
 * the seed colour. The labelling fills mark each nonzero connected component. The hole fills grow
 * the background from outside, so anything left unreached counts as enclosed. Results go into
 * RegionData or RegionData3D as bounds, a pixel or voxel count, and paired start/end points for
 * each horizontal and vertical run; the fill and remove methods read those pairs back.
 */
package algorithms.morph.segmentation.regiongrowing;

import app.ImageProcessor;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

/**
 * Holds only static methods with no fields, so nothing is kept between calls and every working
 * array is allocated per call.
 */
public class RegionGrowing {

    public static RegionData ImageRegion(int x, int y, Image I, boolean removeRegion, boolean findSegments, int threshold, short[] removeColor) {

        int width = ImageProcessor.getWidth(I);
        int height = ImageProcessor.getHeight(I);

        ColorModel cm = ImageProcessor.getColorModel(I);
        short sourceData[][] = ImageProcessor.getImageDataShort(I);

        RegionData rd = ImageRegionInt(x, y, sourceData, width, height, removeRegion, findSegments, threshold, removeColor);

        Image Iout = null;
        // Only when removeRegion is set has sourceData been changed, so only then is an image
        // rebuilt from it.
        if (removeRegion == true) {
            Iout = ImageProcessor.generateImageFromShortData(ImageProcessor.isDataBytes(I), cm, width, height, sourceData);
            ImageProcessor.copyImage(I, Iout);
        }

        return rd;
    }

    /**
     * Seeded 8-connected region growing over sourceData[component][y*width+x]. A pixel joins when
     * every component differs from the seed pixel's value by at most threshold. The test is
     * against the seed, not against the neighbour the pixel was reached from: with seed 100 and
     * threshold 10, values 90 to 110 join and 111 does not, however gradual the change.
     * Preconditions are that (x, y) lies inside width by height and, when removeRegion is true,
     * that removeColor has one entry per component.
     */
    public static RegionData ImageRegionInt(int x, int y, short sourceData[][], int width, int height, boolean removeRegion, boolean findSegments, int threshold, short[] removeColor) {

        RegionData regionData = new RegionData();
        // Eight (dx, dy) pairs, one per neighbour including the diagonals; the loop below reads
        // them two at a time.
        int locations[] = {-1, -1, -1, 0, -1, 1, 0, -1, 0, 1, 1, -1, 1, 0, 1, 1};
        int numberOfComp = sourceData.length;

        // Sentinels for the bounding box; the seed is always popped, so each one is replaced
        // before Bounds is built.
        int min_x = 99999999, min_y = 99999999, max_x = -1, max_y = -1;

        // isAdded marks pixels already pushed, so each pixel enters the stack at most once and
        // area counts each region pixel once; isRegion keeps the final mask for the segment pass.
        boolean[] isAdded = new boolean[sourceData[0].length];
        boolean[] isRegion = new boolean[sourceData[0].length];

        // The seed colour is copied before the loop because removeRegion may overwrite the seed
        // pixel in sourceData; the copy keeps the reference colour fixed for the whole fill.
        short[] seedColor = new short[numberOfComp];
        Vector<Point> checkPoints = new Vector<Point>();

        regionData.seedPoint.x = x;
        regionData.seedPoint.y = y;
        checkPoints.add(new Point(x, y));

        // The seed is counted and marked here, before the loop, so the first pop only has to
        // examine its neighbours.
        int pixelLocation = y * width + x;
        isAdded[pixelLocation] = true;
        regionData.area++;
        isRegion[pixelLocation] = true;
        for (int comp = 0; comp < numberOfComp; comp++) {
            seedColor[comp] = sourceData[comp][pixelLocation];

        }

        // checkPoints is used as a stack: the last element is removed on each turn, giving a
        // depth-first fill whose stack holds pixels that are pushed but not yet expanded.
        while (checkPoints.size() > 0) {
            int index = checkPoints.size() - 1;
            Point testPoint = checkPoints.elementAt(index);
            checkPoints.removeElementAt(index);
            // i runs 0, 2, ..., 14, reading all eight offset pairs.
            for (int i = 0; i < 15; i += 2) {
                int addX = testPoint.x + locations[i];
                int addY = testPoint.y + locations[i + 1];
                // Neighbours outside the image are skipped; there is no wrap-around to the
                // opposite edge.
                if ((addX < width) && (addY < height) && (addX >= 0) && (addY >= 0)) {
                    pixelLocation = addY * width + addX;
                    // Only pixels not yet added are compared. A pixel that fails the threshold is
                    // not marked and may be compared again from another neighbour, with the same
                    // outcome because the seed colour and that pixel's value do not change.
                    if (isAdded[pixelLocation] == false) {
                        boolean regionPixel = true;
                        for (int comp = 0; comp < numberOfComp; comp++) {
                            if (Math.abs(seedColor[comp] - sourceData[comp][pixelLocation]) > threshold) {
                                regionPixel = false;
                                break;
                            }
                        }
                        if (regionPixel == true) {
                            isRegion[pixelLocation] = true;
                            checkPoints.add(new Point(addX, addY));
                            isAdded[pixelLocation] = true;
                            regionData.area++;
                        }
                    }
                }
            }

            // Bounds are updated from the popped pixel rather than at push time; every pushed
            // pixel is eventually popped, so the box still covers the whole region.
            pixelLocation = testPoint.y * width + testPoint.x;
            if (testPoint.y < min_y) {
                min_y = testPoint.y;
            }
            if (testPoint.y > max_y) {
                max_y = testPoint.y;
            }
            if (testPoint.x < min_x) {
                min_x = testPoint.x;
            }
            if (testPoint.x > max_x) {
                max_x = testPoint.x;
            }
            // Painting happens only after this pixel's neighbours were tested, and those tests
            // read the neighbours rather than this pixel, so overwriting it here cannot change
            // which pixels join.
            if (removeRegion == true) {
                for (int comp = 0; comp < numberOfComp; comp++) {
                    sourceData[comp][pixelLocation] = removeColor[comp];
                }
            }

        }

        // Width and height are inclusive spans: a region from x=3 to x=7 gets width 5.
        regionData.Bounds = new Rectangle(min_x, min_y, max_x - min_x + 1, max_y - min_y + 1);

        // The run lists are built only on request, since building them needs a full scan of the
        // bounding box.
        if (findSegments == true) {
            ImageRegionSegments(regionData, isRegion, width);
        }

        return regionData;
    }

    /**
     * Converts the isRegion mask inside Bounds into run lists. For each row of the box it adds a
     * start point and an end point for every maximal run of region pixels, left to right, so
     * HorizontalSegments alternates start, end with both points on one row. Columns are scanned
     * the same way into VerticalSegments. Example: on row 4, with Bounds x from 2 to 8 and region
     * pixels at 3, 4, 5 and 8, the pairs are (3,4)-(5,4) and (8,4)-(8,4).
     */
    private static void ImageRegionSegments(RegionData regionData, boolean[] isRegion, int width) {
        int y = regionData.Bounds.y;

        for (int j = 0; j < regionData.Bounds.height; j++, y++) {
            int yLine = y * width;
            boolean onSegment = false;
            for (int x = regionData.Bounds.x, i = 0; i < regionData.Bounds.width; i++, x++) {
                // A run ends at the first non-region pixel, so its last pixel is x - 1.
                if ((isRegion[yLine + x] == false) && (onSegment == true)) {
                    regionData.HorizontalSegments.add(new Point(x - 1, y));
                    onSegment = false;
                } else if ((isRegion[yLine + x] == true) && (onSegment == false)) {
                    regionData.HorizontalSegments.add(new Point(x, y));
                    onSegment = true;
                }
            }
            // A run still open at the right edge of the box is closed at the box's last column,
            // which is why a single-pixel run there yields two equal points.
            if (onSegment == true) {
                regionData.HorizontalSegments.add(new Point(regionData.Bounds.x + regionData.Bounds.width - 1, y));
                onSegment = false;
            }

        }

        // Same scan by columns; yLine advances by width to step one row down in the flat array.
        for (int x = regionData.Bounds.x, i = 0; i < regionData.Bounds.width; x++, i++) {
            boolean onSegment = false;
            y = regionData.Bounds.y;
            int yLine = y * width;
            for (int j = 0; j < regionData.Bounds.height; j++, y++, yLine += width) {
                if ((isRegion[yLine + x] == false) && (onSegment == true)) {
                    regionData.VerticalSegments.add(new Point(x, y - 1));
                    onSegment = false;
                } else if ((isRegion[yLine + x] == true) && (onSegment == false)) {
                    regionData.VerticalSegments.add(new Point(x, y));
                    onSegment = true;
                }
            }
            // Closes a run that touches the bottom of the box at the box's last row.
            if (onSegment == true) {
                regionData.VerticalSegments.add(new Point(x, regionData.Bounds.y + regionData.Bounds.height - 1));
                onSegment = false;
            }

        }
    }

    /**
     * Returns a region covering the same pixels plus every hole they enclose. It paints the
     * horizontal runs into a mask padded by one pixel on every side, then lets FillImageRegionInt
     * flood the background from the padding corner. Whatever the background cannot reach becomes
     * the filled region. A null region gives null, and a region whose run lists are null is
     * returned as is.
     */
    public static RegionData FillImageRegion(RegionData region) {

        if (region == null) {
            return null;
        }

        if ((region.HorizontalSegments == null) || (region.VerticalSegments == null)) {
            return region;
        }

        // one pixel of empty border around the region so the background is connected
        int width = (int) region.Bounds.getWidth() + 2;
        int height = (int) region.Bounds.getHeight() + 2;

        // A single-component mask; only the difference between 255 and the default 0 matters to
        // the fill below.
        short sourceData[][] = new short[1][width * height];

        int location = 0;

        // Pairs are read as start and end on one row, so the list must hold an even number of
        // points in start, end order.
        for (int i = 0; i < region.HorizontalSegments.size(); i += 2) {
            Point p = region.HorizontalSegments.get(i);
            Point pend = region.HorizontalSegments.get(i + 1);
            for (int x = p.x; x <= pend.x; x++) {
                // Coordinates shift by minus Bounds and plus 1 for the padding, so a run point at
                // (Bounds.x, Bounds.y) lands at mask position (1, 1).
                location = ((p.y - region.Bounds.y + 1) * width + (x - region.Bounds.x + 1));
                sourceData[0][location] = 255;
            }
        }

        RegionData rd = FillImageRegionInt(sourceData, width, height, region);

        return rd;

    }

    /**
     * Flood fills the padded mask from corner (0, 0), which is always padding and so always 0,
     * through 4-connected neighbours with exactly the corner's value. The background uses
     * 4-connectivity while ImageRegionInt grows regions with 8. That way the background cannot
     * slip diagonally between two region pixels that touch only at a corner, and such a diagonal
     * wall still encloses a hole. The result keeps the input's seed coordinates and bounds.
     */
    private static RegionData FillImageRegionInt(short sourceData[][], int width, int height, RegionData region) {
        RegionData regionData = new RegionData();

        // grow the background from the corner; everything not reached is the filled region
        int x = 0;
        int y = 0;
        // Four (dx, dy) pairs: left, up, down, right; i runs 0, 2, 4, 6.
        int locations[] = {-1, 0, 0, -1, 0, 1, 1, 0};
        int numberOfComp = sourceData.length;

        int min_x = 99999999, min_y = 99999999, max_x = -1, max_y = -1;

        boolean[] isAdded = new boolean[sourceData[0].length];
        boolean[] isRegion = new boolean[sourceData[0].length];

        short[] seedColor = new short[numberOfComp];
        Vector<Point> checkPoints = new Vector<Point>();

        checkPoints.add(new Point(x, y));

        int pixelLocation = y * width + x;
        isAdded[pixelLocation] = true;
        regionData.area++;
        isRegion[pixelLocation] = true;
        for (int comp = 0; comp < numberOfComp; comp++) {
            seedColor[comp] = sourceData[comp][pixelLocation];

        }

        while (checkPoints.size() > 0) {
            int index = checkPoints.size() - 1;
            Point testPoint = checkPoints.elementAt(index);
            checkPoints.removeElementAt(index);
            for (int i = 0; i < 7; i += 2) {
                int addX = testPoint.x + locations[i];
                int addY = testPoint.y + locations[i + 1];
                if ((addX < width) && (addY < height) && (addX >= 0) && (addY >= 0)) {
                    pixelLocation = addY * width + addX;
                    if (isAdded[pixelLocation] == false) {
                        boolean regionPixel = true;
                        for (int comp = 0; comp < numberOfComp; comp++) {
                            // Uses exact equality rather than a threshold, so any painted pixel
                            // (255) stops the background.
                            if (seedColor[comp] != sourceData[comp][pixelLocation]) {
                                regionPixel = false;
                                break;
                            }
                        }
                        if (regionPixel == true) {
                            isRegion[pixelLocation] = true;
                            checkPoints.add(new Point(addX, addY));
                            isAdded[pixelLocation] = true;
                            regionData.area++;
                        }
                    }
                }
            }

            // The box computed here is not used for the result, whose Bounds come from the input
            // region.
            pixelLocation = testPoint.y * width + testPoint.x;
            if (testPoint.y < min_y) {
                min_y = testPoint.y;
            }
            if (testPoint.y > max_y) {
                max_y = testPoint.y;
            }
            if (testPoint.x < min_x) {
                min_x = testPoint.x;
            }
            if (testPoint.x > max_x) {
                max_x = testPoint.x;
            }

        }

        regionData.seedPoint.x = region.seedPoint.x;
        regionData.seedPoint.y = region.seedPoint.y;

        // Bounds are copied unchanged, because filling holes never extends past the region's outer
        // outline.
        regionData.Bounds = new Rectangle(region.Bounds.x, region.Bounds.y, region.Bounds.width, region.Bounds.height);

        // area counted background pixels, so subtracting it from the padded total leaves the
        // region plus its holes. Example: a 3 by 3 ring with an empty centre gives a 5 by 5 mask;
        // the fill reaches the 16 padding pixels, so area is 25 - 16 = 9.
        regionData.area = width * height - regionData.area;

        FillImageRegionSegments(regionData, isRegion, width);

        return regionData;
    }

    /**
     * Emits run lists for the filled region by scanning the whole padded mask for pixels the
     * background did not reach, that is, where isRegion is false. It converts them back to image
     * coordinates with offsets of Bounds minus 1. The padding ring is always reached by the
     * background, so every run starts and ends inside the original Bounds.
     */
    private static void FillImageRegionSegments(RegionData regionData, boolean[] isRegion, int width) {
        int offsetX = regionData.Bounds.x - 1;
        int offsetY = regionData.Bounds.y - 1;
        int height = regionData.Bounds.height + 2;
        int y = 0;

        for (int j = 0; j < height; y++, j++) {
            int yLine = y * width;
            boolean onSegment = false;
            for (int x = 0, i = 0; i < width; i++, x++) {
                // Here isRegion true means background, so a background pixel ends a run and a
                // non-background one starts it, the reverse of ImageRegionSegments.
                if ((isRegion[yLine + x] == true) && (onSegment == true)) {
                    regionData.HorizontalSegments.add(new Point(x - 1 + offsetX, y + offsetY));
                    onSegment = false;
                } else if ((isRegion[yLine + x] == false) && (onSegment == false)) {
                    regionData.HorizontalSegments.add(new Point(x + offsetX, y + offsetY));
                    onSegment = true;
                }
            }
            if (onSegment == true) {
                regionData.HorizontalSegments.add(new Point(regionData.Bounds.x + regionData.Bounds.width - 1, y + offsetY));
                onSegment = false;
            }

        }

        for (int x = 0, i = 0; i < width; x++, i++) {
            boolean onSegment = false;
            y = 0;
            int yLine = y * width;
            for (int j = 0; j < height; j++, y++, yLine += width) {
                if ((isRegion[yLine + x] == true) && (onSegment == true)) {
                    regionData.VerticalSegments.add(new Point(x + offsetX, y - 1 + offsetY));
                    onSegment = false;
                } else if ((isRegion[yLine + x] == false) && (onSegment == false)) {
                    regionData.VerticalSegments.add(new Point(x + offsetX, y + offsetY));
                    onSegment = true;
                }
            }
            if (onSegment == true) {
                regionData.VerticalSegments.add(new Point(x + offsetX, regionData.Bounds.y + regionData.Bounds.height - 1));
                onSegment = false;
            }

        }
    }

    /**
     * Grows a 3D region from voxel (x, y, z) across the slice images in I. Width and height are
     * taken from the first slice, so all slices must share that size.
     */
    public static RegionData3D ImageRegion3D(int x, int y, int z, Image[] I, int threshold) {

        int width = ImageProcessor.getWidth(I[0]);
        int height = ImageProcessor.getHeight(I[0]);

        RegionData3D rd = ImageRegion3DInt(x, y, z, I, width, height, threshold);

        return rd;
    }

    /**
     * Seeded 26-connected region growing through a stack of slices, with the same seed-relative
     * threshold test as ImageRegionInt. Pixel data is read only for a sliding window of slices
     * kept in imagesData, while the visited and region masks span every slice.
     */
    private static RegionData3D ImageRegion3DInt(int x, int y, int z, Image[] I1, int width, int height, int threshold) {

        RegionData3D regionData = new RegionData3D();

        // Twenty-six (dx, dy, dz) triples: the nine neighbours in each of the slices below and
        // above, and the eight in the same slice; the loop reads i = 0, 3, ..., 75.
        int locations[] = {-1, -1, -1, -1, 0, -1, -1, 1, -1, 0, -1, -1, 0, 1, -1, 1, -1, -1, 1, 0, -1, 1, 1, -1,
            -1, -1, 1, -1, 0, 1, -1, 1, 1, 0, -1, 1, 0, 1, 1, 1, -1, 1, 1, 0, 1, 1, 1, 1, 0, 0, -1, 0, 0, 1,
            -1, -1, 0, -1, 0, 0, -1, 1, 0, 0, -1, 0, 0, 1, 0, 1, -1, 0, 1, 0, 0, 1, 1, 0};

        // only a window of slices around the current point is kept in memory
        int MaxImagesBufferSize = 11;
        // The window holds 11 slices, or every slice when fewer exist.
        if (MaxImagesBufferSize > I1.length) {
            MaxImagesBufferSize = I1.length;
        }

        Vector<short[][]> imagesData = new Vector<short[][]>();

        // firsy is the slice index stored at imagesData position 0, and the window is centred on z
        // and clamped to the stack. Example with 30 slices: z=2 gives -3, clamped to 0 (slices 0
        // to 10); z=15 gives 10 (slices 10 to 20); z=28 gives 23, and because 23 + 11 reaches 30
        // it becomes 19 (slices 19 to 29).
        int firsy = z - MaxImagesBufferSize / 2;
        if (firsy < 0) {
            firsy = 0;
        } else if (firsy + MaxImagesBufferSize >= I1.length) {
            firsy = I1.length - MaxImagesBufferSize;
        }

        for (int i = 0; i < MaxImagesBufferSize; i++) {
            imagesData.add(ImageProcessor.getImageDataShort(I1[firsy + i]));
        }

        // sourceData points at slice imageZ inside the window; imageZ tracks which slice that is,
        // so the data is swapped only when a neighbour lies in another slice.
        short sourceData[][] = imagesData.get(z - firsy);
        int imageZ = z;

        int numberOfComp = sourceData.length;

        int min_x = 99999999, min_y = 99999999, min_z = 99999999, max_x = -1, max_y = -1, max_z = -1;

        // The masks cover all slices, not only the window, and are indexed [slice][y*width+x].
        boolean[][] isVisited = new boolean[I1.length][sourceData[0].length];
        boolean[][] isRegion = new boolean[I1.length][sourceData[0].length];

        short[] seedColor = new short[numberOfComp];
        Vector<Point3d> checkPoints = new Vector<Point3d>();

        regionData.seedPoint.x = x;
        regionData.seedPoint.y = y;
        regionData.seedPoint.z = z;

        checkPoints.add(new Point3d(x, y, z));

        int pixelLocation = y * width + x;
        isVisited[z][pixelLocation] = true;
        regionData.volume++;
        isRegion[z][pixelLocation] = true;
        for (int comp = 0; comp < numberOfComp; comp++) {
            seedColor[comp] = sourceData[comp][pixelLocation];

        }

        while (checkPoints.size() > 0) {
            int index = checkPoints.size() - 1;
            Point3d testPoint = checkPoints.elementAt(index);
            checkPoints.removeElementAt(index);
            if (testPoint.z == 59) {
                testPoint.z = testPoint.z + 1 - 1;
            }

            // The window follows the popped voxel's slice. The returned index replaces firsy, so
            // later lookups at addZ - firsy address the updated window.
            firsy = ImageProcessor.UpdateImagesBuffer(I1, imagesData, (int) testPoint.z, firsy);

            for (int i = 0; i < 77; i += 3) {
                int addX = (int) testPoint.x + locations[i];
                int addY = (int) testPoint.y + locations[i + 1];
                int addZ = (int) testPoint.z + locations[i + 2];

                if ((addX < width) && (addY < height) && (addZ < I1.length) && (addX >= 0) && (addY >= 0) && (addZ >= 0)) {
                    pixelLocation = addY * width + addX;
                    // Unlike the 2D fill, a voxel is marked visited as soon as it is tested, so a
                    // voxel that fails the threshold is never compared again.
                    if (isVisited[addZ][pixelLocation] == false) {
                        isVisited[addZ][pixelLocation] = true;
                        boolean regionPixel = true;

                        // addZ - firsy is the neighbour slice's position within the window.
                        if (imageZ != addZ) {

                            if (addZ < firsy || addZ - firsy >= imagesData.size()) {
                                JOptionPane.showMessageDialog(null, "addZ: " + addZ + ", firstIndex: " + firsy
                                        + ", imagesData size: " + imagesData.size() + "z point: " + (int) testPoint.z);
                            }
                            sourceData = imagesData.get(addZ - firsy);
                            imageZ = addZ;
                        }

                        for (int comp = 0; comp < numberOfComp; comp++) {
                            if (Math.abs(seedColor[comp] - sourceData[comp][pixelLocation]) > threshold) {
                                regionPixel = false;
                                break;
                            }
                        }
                        if (regionPixel == true) {
                            isRegion[addZ][pixelLocation] = true;
                            checkPoints.add(new Point3d(addX, addY, addZ));
                            regionData.volume++;
                        }
                    }
                }
            }
            // Bounds come from popped voxels, cast to int because Point3d holds doubles.
            pixelLocation = (int) testPoint.y * width + (int) testPoint.x;
            if (testPoint.x < min_x) {
                min_x = (int) testPoint.x;
            }
            if (testPoint.x > max_x) {
                max_x = (int) testPoint.x;
            }
            if (testPoint.y < min_y) {
                min_y = (int) testPoint.y;
            }
            if (testPoint.y > max_y) {
                max_y = (int) testPoint.y;
            }
            if (testPoint.z < min_z) {
                min_z = (int) testPoint.z;
            }
            if (testPoint.z > max_z) {
                max_z = (int) testPoint.z;
            }

        }

        // Corners are inclusive: a region spanning x from 3 to 7 has lowerCorner.x 3 and
        // upperCorner.x 7.
        regionData.lowerCorner = new Point3d(min_x, min_y, min_z);
        regionData.upperCorner = new Point3d(max_x, max_y, max_z);

        ImageRegion3DSegments(regionData, isRegion, width);

        return regionData;
    }

    /**
     * Builds one RegionData for each slice between the corners. Each gets the 3D box's x-y extent
     * as its Bounds and run lists computed as in ImageRegionSegments, and is stored under the
     * slice number as a decimal string. Neighbours differ by at most one slice, so each slice in
     * that range holds at least one region voxel.
     */
    private static void ImageRegion3DSegments(RegionData3D regionData, boolean[][] isRegion, int width) {
        // The capacity hint is the number of slices in the range.
        regionData.regions2D = new Hashtable<String, RegionData>((int) (regionData.upperCorner.z - regionData.lowerCorner.z + 1));

        for (int z = (int) regionData.lowerCorner.z; z <= regionData.upperCorner.z; z++) {
            boolean[] isRegionSlice = isRegion[z];

            RegionData regionData2D = new RegionData();
            regionData2D.Bounds = new Rectangle((int) regionData.lowerCorner.x, (int) regionData.lowerCorner.y,
                    (int) regionData.upperCorner.x - (int) regionData.lowerCorner.x + 1,
                    (int) regionData.upperCorner.y - (int) regionData.lowerCorner.y + 1);

            int y = (int) regionData.lowerCorner.y;

            for (; y <= regionData.upperCorner.y; y++) {
                int yLine = y * width;
                boolean onSegment = false;
                for (int x = (int) regionData.lowerCorner.x; x <= regionData.upperCorner.x; x++) {
                    if ((isRegionSlice[yLine + x] == false) && (onSegment == true)) {
                        regionData2D.HorizontalSegments.add(new Point(x - 1, y));
                        onSegment = false;
                    } else if ((isRegionSlice[yLine + x] == true) && (onSegment == false)) {
                        regionData2D.HorizontalSegments.add(new Point(x, y));
                        onSegment = true;
                    }
                }
                if (onSegment == true) {
                    regionData2D.HorizontalSegments.add(new Point(regionData2D.Bounds.x + regionData2D.Bounds.width - 1, y));
                    onSegment = false;
                }

            }

            for (int x = (int) regionData.lowerCorner.x; x <= regionData.upperCorner.x; x++) {
                boolean onSegment = false;
                y = (int) regionData.lowerCorner.y;
                int yLine = y * width;
                for (; y <= regionData.upperCorner.y; y++, yLine += width) {
                    if ((isRegionSlice[yLine + x] == false) && (onSegment == true)) {
                        regionData2D.VerticalSegments.add(new Point(x, y - 1));
                        onSegment = false;
                    } else if ((isRegionSlice[yLine + x] == true) && (onSegment == false)) {
                        regionData2D.VerticalSegments.add(new Point(x, y));
                        onSegment = true;
                    }
                }
                if (onSegment == true) {
                    regionData2D.VerticalSegments.add(new Point(x, regionData2D.Bounds.y + regionData2D.Bounds.height - 1));
                    onSegment = false;
                }

            }
            regionData.regions2D.put("" + z, regionData2D);
        }
    }

    /**
     * 3D counterpart of FillImageRegion. It paints each slice's horizontal runs into a byte volume
     * padded by one voxel on every side, floods the background from the corner with
     * FillImageRegion3DInt, and returns a region made of everything the background could not
     * reach. A null region gives null, and a region without per-slice records is returned as is.
     */
    public static RegionData3D FillImageRegion(RegionData3D region) {
        if (region == null) {
            return null;
        }

        if ((region.regions2D == null) || region.regions2D.isEmpty()) {
            return region;
        }

        int lengthX = (int) (region.upperCorner.x - region.lowerCorner.x + 1) + 2;
        int lengthY = (int) (region.upperCorner.y - region.lowerCorner.y + 1) + 2;
        int lengthZ = (int) (region.upperCorner.z - region.lowerCorner.z + 1) + 2;

        // Indexed [padded slice][padded y * lengthX + padded x]; byte zero is background and any
        // painted voxel is nonzero.
        byte sourceData[][] = new byte[lengthZ][lengthY * lengthX];

        int location = 0;

        for (int z = (int) region.lowerCorner.z; z <= region.upperCorner.z; z++) {
            // Slices missing from regions2D stay empty in the mask.
            if (region.regions2D.containsKey(z + "")) {
                RegionData region2D = region.regions2D.get(z + "");
                int locationZ = z - (int) region.lowerCorner.z + 1;
                for (int i = 0; i < region2D.HorizontalSegments.size(); i += 2) {
                    Point p = region2D.HorizontalSegments.get(i);
                    Point pend = region2D.HorizontalSegments.get(i + 1);
                    for (int x = p.x; x <= pend.x; x++) {
                        // Same shift as the 2D fill: subtract the lower corner, then add 1 for the
                        // padding.
                        location = ((p.y - (int) region.lowerCorner.y + 1) * lengthX + (x - (int) region.lowerCorner.x + 1));
                        // -1 only serves as a nonzero byte; the fill tests for zero alone.
                        sourceData[locationZ][location] = -1;
                    }
                }
            }
        }

        RegionData3D rd = FillImageRegion3DInt(sourceData, lengthX, lengthY, lengthZ, region);

        return rd;
    }

    /**
     * Floods the zero voxels of the padded volume from (0, 0, 0) through the six face neighbours.
     * Face connectivity keeps the background from leaking through edge or corner contacts of a
     * 26-connected region. The returned volume is the padded total minus the background count, and
     * its corners are clones of the input's.
     */
    private static RegionData3D FillImageRegion3DInt(byte sourceData[][], int width, int height, int depth, RegionData3D region) {

        int x = 0;
        int y = 0;
        int z = 0;

        RegionData3D regionData = new RegionData3D();

        // Six (dx, dy, dz) triples for the face neighbours; i runs 0, 3, ..., 15.
        int locations[] = {-1, 0, 0, 1, 0, 0, 0, -1, 0, 0, 1, 0, 0, 0, -1, 0, 0, 1};
        boolean[][] isVisited = new boolean[sourceData.length][sourceData[0].length];
        boolean[][] isRegion = new boolean[sourceData.length][sourceData[0].length];

        Vector<Point3d> checkPoints = new Vector<Point3d>();

        regionData.seedPoint.x = x;
        regionData.seedPoint.y = y;
        regionData.seedPoint.z = z;

        checkPoints.add(new Point3d(x, y, z));

        int pixelLocation = y * width + x;
        isVisited[z][pixelLocation] = true;
        regionData.volume++;
        isRegion[z][pixelLocation] = true;

        while (checkPoints.size() > 0) {
            int index = checkPoints.size() - 1;
            Point3d testPoint = checkPoints.elementAt(index);
            checkPoints.removeElementAt(index);

            for (int i = 0; i < 17; i += 3) {
                int addX = (int) testPoint.x + locations[i];
                int addY = (int) testPoint.y + locations[i + 1];
                int addZ = (int) testPoint.z + locations[i + 2];

                if ((addX < width) && (addY < height) && (addZ < depth) && (addX >= 0) && (addY >= 0) && (addZ >= 0)) {
                    pixelLocation = addY * width + addX;
                    if (isVisited[addZ][pixelLocation] == false) {
                        isVisited[addZ][pixelLocation] = true;
                        boolean regionPixel = true;
                        // Any nonzero byte, that is any painted voxel, blocks the background.
                        if (sourceData[addZ][pixelLocation] != 0) {
                            regionPixel = false;
                        }
                        if (regionPixel == true) {
                            isRegion[addZ][pixelLocation] = true;
                            checkPoints.add(new Point3d(addX, addY, addZ));
                            regionData.volume++;
                        }
                    }
                }
            }
        }

        regionData.seedPoint.x = region.seedPoint.x;
        regionData.seedPoint.y = region.seedPoint.y;
        regionData.lowerCorner = (Point3d) region.lowerCorner.clone();
        regionData.upperCorner = (Point3d) region.upperCorner.clone();

        // Example: a single-voxel region gives a 3 by 3 by 3 volume in which all 26 surrounding
        // voxels are reached, so volume is 27 - 26 = 1.
        regionData.volume = width * height * depth - regionData.volume;

        FillImageRegion3DSegments(regionData, isRegion);

        return regionData;
    }

    /**
     * Rebuilds per-slice run lists from the background mask. It scans every padded slice, row and
     * column for voxels the background missed, shifting coordinates back by lowerCorner minus 1.
     * The two padding slices are entirely background, so their entries, keyed one below the lower
     * z and one above the upper z, carry empty run lists.
     */
    private static void FillImageRegion3DSegments(RegionData3D regionData, boolean[][] isRegion) {

        int lengthX = (int) (regionData.upperCorner.x - regionData.lowerCorner.x + 1) + 2;
        int lengthY = (int) (regionData.upperCorner.y - regionData.lowerCorner.y + 1) + 2;
        int lengthZ = (int) (regionData.upperCorner.z - regionData.lowerCorner.z + 1) + 2;

        int offsetX = -1 + (int) regionData.lowerCorner.x;
        int offsetY = -1 + (int) regionData.lowerCorner.y;
        int offsetZ = -1 + (int) regionData.lowerCorner.z;

        regionData.regions2D = new Hashtable<String, RegionData>((int) (regionData.upperCorner.z - regionData.lowerCorner.z + 1));

        for (int z = 0; z < lengthZ; z++) {
            boolean[] isRegionSlice = isRegion[z];

            RegionData regionData2D = new RegionData();

            regionData2D.Bounds = new Rectangle((int) regionData.lowerCorner.x, (int) regionData.lowerCorner.y,
                    (int) regionData.upperCorner.x - (int) regionData.lowerCorner.x + 1,
                    (int) regionData.upperCorner.y - (int) regionData.lowerCorner.y + 1);

            int y = 0;

            for (; y < lengthY; y++) {
                int yLine = y * lengthX;
                boolean onSegment = false;
                for (int x = 0; x < lengthX; x++) {
                    // As in FillImageRegionSegments, isRegion true marks background, so the run
                    // test is reversed.
                    if ((isRegionSlice[yLine + x] == true) && (onSegment == true)) {
                        regionData2D.HorizontalSegments.add(new Point(x - 1 + offsetX, y + offsetY));
                        onSegment = false;
                    } else if ((isRegionSlice[yLine + x] == false) && (onSegment == false)) {
                        regionData2D.HorizontalSegments.add(new Point(x + offsetX, y + offsetY));
                        onSegment = true;
                    }
                }
                if (onSegment == true) {
                    regionData2D.HorizontalSegments.add(new Point(regionData2D.Bounds.x + regionData2D.Bounds.width - 1, y + offsetY));
                    onSegment = false;
                }

            }

            for (int x = 0; x < lengthX; x++) {
                boolean onSegment = false;
                y = 0;
                int yLine = y * lengthX;
                for (; y < lengthY; y++, yLine += lengthX) {
                    if ((isRegionSlice[yLine + x] == true) && (onSegment == true)) {
                        regionData2D.VerticalSegments.add(new Point(x + offsetX, y - 1 + offsetY));
                        onSegment = false;
                    } else if ((isRegionSlice[yLine + x] == false) && (onSegment == false)) {
                        regionData2D.VerticalSegments.add(new Point(x + offsetX, y + offsetY));
                        onSegment = true;
                    }
                }
                if (onSegment == true) {
                    regionData2D.VerticalSegments.add(new Point(x + offsetX, regionData2D.Bounds.y + regionData2D.Bounds.height - 1));
                    onSegment = false;
                }

            }
            // The key converts the padded slice index back to the image slice number.
            regionData.regions2D.put("" + (z + offsetZ), regionData2D);
        }
    }

    /**
     * Labels every connected component of nonzero pixels in data and returns one RegionData per
     * component, in the raster order of each component's first pixel. data is overwritten:
     * background stays 0 and each component's pixels take its label 1, 2, 3, and so on.
     * numberOfNeighbours sets how many offset pairs are used, so 4 gives edge-adjacent
     * connectivity and 8 adds the diagonals. Touching pixels with different nonzero values join
     * the same component.
     */
    public static Vector<RegionData> ExtractObjectsRegionsBuffer(short[] data, int width, int height, int numberOfNeighbours) throws Exception {
        Vector<RegionData> objects = new Vector<RegionData>();

        // The first four pairs are the edge neighbours and the last four the diagonals, which lets
        // numberOfNeighbours 4 or 8 choose the connectivity by prefix.
        int locations[] = {0, -1, -1, 0, 1, 0, 0, 1, -1, -1, 1, -1, -1, 1, 1, 1};

        int min_x = 999999, min_y = 999999, max_x = -1000, max_y = -1000;

        Vector<Point> checkPoints = new Vector<Point>();

        int nextLabel = 1;

        int totalPixels = width * height;
        // Negating marks every foreground pixel as unlabelled (negative) while labels stay
        // positive, so one array serves as both input and label map. The check runs inside the
        // same loop, so when it throws, the pixels before the offending one are already negated.
        for (int i = 0; i < totalPixels; i++) {
            if (data[i] < 0) {
                throw new Exception("data MUST be positive or zero");
            }
            //reverse signs
            data[i] = (short) -data[i];
        }

        int loactionEntitySize = 2;
        int loactionsSize = loactionEntitySize * numberOfNeighbours;
        for (int y = 0; y < height; y++) {
            int line = y * width;
            for (int x = 0; x < width; x++) {
                int seedIndex = line + x;
                // A negative pixel here is the first unlabelled pixel of a new component in raster
                // order.
                if (data[seedIndex] < 0) {
                    checkPoints.add(new Point(x, y));
                    // The label is written before the push, and every neighbour is labelled before
                    // it is pushed, so no pixel enters the stack twice.
                    data[seedIndex] = (short) nextLabel;
                    nextLabel++;

                    RegionData regionData = new RegionData();
                    // Sentinels are reset for each component so one box does not carry into the
                    // next.
                    min_x = 999999;
                    min_y = 999999;
                    max_x = -1000;
                    max_y = -1000;

                    while (checkPoints.size() > 0) {
                        int index = checkPoints.size() - 1;
                        Point testPoint = checkPoints.elementAt(index);
                        checkPoints.removeElementAt(index);

                        if (testPoint.y < min_y) {
                            min_y = testPoint.y;
                        }
                        if (testPoint.y > max_y) {
                            max_y = testPoint.y;
                        }
                        if (testPoint.x < min_x) {
                            min_x = testPoint.x;
                        }
                        if (testPoint.x > max_x) {
                            max_x = testPoint.x;
                        }
                        // area counts pops, which equal pushes because of the label-before-push
                        // rule.
                        regionData.area++;

                        // loactionsSize is twice numberOfNeighbours, so only the first
                        // numberOfNeighbours offset pairs are tried.
                        for (int i = 0; i < loactionsSize; i += loactionEntitySize) {
                            int addX = testPoint.x + locations[i];
                            int addY = testPoint.y + locations[i + 1];

                            if ((addX < width) && (addY < height) && (addX >= 0) && (addY >= 0)) {
                                int pixelLocation = addY * width + addX;
                                // Any negative neighbour joins, whatever its original value.
                                if (data[pixelLocation] < 0) {
                                    data[pixelLocation] = data[seedIndex];
                                    checkPoints.add(new Point(addX, addY));

                                }
                            }
                        }

                    }
                    regionData.Bounds = new Rectangle(min_x, min_y, max_x - min_x + 1, max_y - min_y + 1);

                    // Passes the component's label so that the run scan ignores other components
                    // inside the same box.
                    GenerateObjectImageRegionSegmentsBuffer(regionData, data, data[seedIndex], width);

                    objects.add(regionData);
                }
            }
        }

        return objects;
    }

    /**
     * Builds run lists for the pixels carrying label inside Bounds, reading the full-width buffer
     * with imageWidth as the row stride. Pixels of other components inside the box are excluded,
     * and the output layout matches ImageRegionSegments.
     */
    private static void GenerateObjectImageRegionSegmentsBuffer(RegionData regionData, short[] data, int label, int imageWidth) {
        int offsetX = regionData.Bounds.x;

        int offsetY = regionData.Bounds.y;

        int height = regionData.Bounds.height;
        int width = regionData.Bounds.width;
        int y = 0;

        for (int j = 0; j < height; y++, j++) {
            // yLine is the buffer index of the box's left edge on this row.
            int yLine = (y + offsetY) * imageWidth + offsetX;
            boolean onSegment = false;
            for (int x = 0, i = 0; i < width; i++, x++) {
                if ((data[yLine + x] != label) && (onSegment == true)) {
                    regionData.HorizontalSegments.add(new Point(x - 1 + offsetX, y + offsetY));
                    onSegment = false;
                } else if ((data[yLine + x] == label) && (onSegment == false)) {
                    regionData.HorizontalSegments.add(new Point(x + offsetX, y + offsetY));
                    onSegment = true;
                }
            }
            if (onSegment == true) {
                regionData.HorizontalSegments.add(new Point(regionData.Bounds.x + regionData.Bounds.width - 1, y + offsetY));
                onSegment = false;
            }

        }

        for (int x = 0, i = 0; i < width; x++, i++) {
            boolean onSegment = false;
            y = 0;
            int yLine = offsetY * imageWidth + offsetX;
            for (int j = 0; j < height; j++, y++, yLine += imageWidth) {
                if ((data[yLine + x] != label) && (onSegment == true)) {
                    regionData.VerticalSegments.add(new Point(x + offsetX, y - 1 + offsetY));
                    onSegment = false;
                } else if ((data[yLine + x] == label) && (onSegment == false)) {
                    regionData.VerticalSegments.add(new Point(x + offsetX, y + offsetY));
                    onSegment = true;
                }
            }
            if (onSegment == true) {
                regionData.VerticalSegments.add(new Point(x + offsetX, regionData.Bounds.y + regionData.Bounds.height - 1));
                onSegment = false;
            }

        }
    }

    /**
     * 3D counterpart over data[slice][y*width+x]. It negates the data, labels each connected
     * component of nonzero voxels, and returns one RegionData3D per component with volume, seed,
     * corners and per-slice run lists. The first six offset triples are the face neighbours, so
     * numberOfNeighbours 6 gives face connectivity and larger counts add further triples.
     */
    public static Vector<RegionData3D> ExtractObjectsRegionsBuffer(short[][] data, int width, int height, int numberOfNeighbours) throws Exception {
        Vector<RegionData3D> objects = new Vector<RegionData3D>();

        int locations[] = {0, 0, -1, -1, 0, 0, 0, -1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, -1, -1, -1, 0, -1, -1, 1, -1, -1, -1, 0, -1, 1, 0, -1, -1, 1, -1, 0, 1, -1, 1, 1,
            -1, -1, -1, 0, 1, -1, 0, -1, -1, 1, 0, -1, 1, 1, -1, 1, -1, 0, 1, 1, 0, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1, -1, 1, 0, 1, 1, 0};

        int min_x = 999999, min_y = 999999, min_z = 999999, max_x = -1000, max_y = -1000, max_z = -1000;

        Vector<Point3d> checkPoints = new Vector<Point3d>();

        int nextLabel = 1;

        int depth = data.length;
        int totalPixels = width * height;
        // Same negate-and-check as the 2D overload; an exception leaves the earlier voxels
        // negated.
        for (int z = 0; z < depth; z++) {
            for (int i = 0; i < totalPixels; i++) {
                if (data[z][i] < 0) {
                    throw new Exception("data MUST be positive or zero");
                }
                //reverse signs
                data[z][i] = (short) -data[z][i];
            }
        }
        int loactionEntitySize = 3;
        // Only the first numberOfNeighbours triples of locations are tried.
        int loactionsSize = loactionEntitySize * numberOfNeighbours;
        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                int line = y * width;
                for (int x = 0; x < width; x++) {
                    int seedIndex = line + x;
                    int seedZ = z;
                    if (data[seedZ][seedIndex] < 0) {
                        checkPoints.add(new Point3d(x, y, z));
                        data[seedZ][seedIndex] = (short) nextLabel;
                        nextLabel++;

                        RegionData3D regionData = new RegionData3D();
                        min_x = 999999;
                        min_y = 999999;
                        min_z = 999999;
                        max_x = -1000;
                        max_y = -1000;
                        max_z = -1000;

                        while (checkPoints.size() > 0) {
                            int index = checkPoints.size() - 1;
                            Point3d testPoint = checkPoints.elementAt(index);
                            checkPoints.removeElementAt(index);

                            if (testPoint.z < min_z) {
                                min_z = (int) testPoint.z;
                            }
                            if (testPoint.z > max_z) {
                                max_z = (int) testPoint.z;
                            }
                            if (testPoint.y < min_y) {
                                min_y = (int) testPoint.y;
                            }
                            if (testPoint.y > max_y) {
                                max_y = (int) testPoint.y;
                            }
                            if (testPoint.x < min_x) {
                                min_x = (int) testPoint.x;
                            }
                            if (testPoint.x > max_x) {
                                max_x = (int) testPoint.x;
                            }
                            regionData.volume++;

                            for (int i = 0; i < loactionsSize; i += loactionEntitySize) {
                                int addX = (int) testPoint.x + locations[i];
                                int addY = (int) testPoint.y + locations[i + 1];
                                int addZ = (int) testPoint.z + locations[i + 2];

                                if ((addX < width) && (addY < height) && (addZ < depth) && (addX >= 0) && (addY >= 0) && (addZ >= 0)) {
                                    int pixelLocation = addY * width + addX;
                                    if (data[addZ][pixelLocation] < 0) {
                                        data[addZ][pixelLocation] = data[seedZ][seedIndex];
                                        checkPoints.add(new Point3d(addX, addY, addZ));

                                    }
                                }
                            }

                        }
                        // The seed is the component's first voxel in slice, row, column order.
                        regionData.seedPoint.x = x;
                        regionData.seedPoint.y = y;
                        regionData.seedPoint.z = z;
                        regionData.lowerCorner = new Point3d(min_x, min_y, min_z);
                        regionData.upperCorner = new Point3d(max_x, max_y, max_z);

                        GenerateObjectImageRegionSegmentsBuffer(regionData, data, data[seedZ][seedIndex], width);

                        objects.add(regionData);
                    }
                }
            }
        }

        return objects;
    }

    /**
     * For each slice between the corners, builds run lists of voxels carrying label, uses the
     * component's x-y box as Bounds, and stores the result under the slice number as a string.
     * data is read at full width, with imageWidth as the row stride.
     */
    private static void GenerateObjectImageRegionSegmentsBuffer(RegionData3D regionData, short[][] data, int label, int imageWidth) {

        int lengthX = (int) (regionData.upperCorner.x - regionData.lowerCorner.x + 1);
        int lengthY = (int) (regionData.upperCorner.y - regionData.lowerCorner.y + 1);
        int lengthZ = (int) (regionData.upperCorner.z - regionData.lowerCorner.z + 1);

        int offsetX = (int) regionData.lowerCorner.x;
        int offsetY = (int) regionData.lowerCorner.y;
        int offsetZ = (int) regionData.lowerCorner.z;

        regionData.regions2D = new Hashtable<String, RegionData>((int) (regionData.upperCorner.z - regionData.lowerCorner.z + 1));

        for (int z = 0; z < lengthZ; z++) {
            RegionData regionData2D = new RegionData();
            regionData2D.Bounds = new Rectangle((int) regionData.lowerCorner.x, (int) regionData.lowerCorner.y,
                    (int) regionData.upperCorner.x - (int) regionData.lowerCorner.x + 1,
                    (int) regionData.upperCorner.y - (int) regionData.lowerCorner.y + 1);

            int y = 0;

            for (; y < lengthY; y++) {
                int yLine = (y + offsetY) * imageWidth + offsetX;
                boolean onSegment = false;
                for (int x = 0; x < lengthX; x++) {
                    if ((data[z + offsetZ][yLine + x] != label) && (onSegment == true)) {
                        regionData2D.HorizontalSegments.add(new Point(x - 1 + offsetX, y + offsetY));
                        onSegment = false;
                    } else if ((data[z + offsetZ][yLine + x] == label) && (onSegment == false)) {
                        regionData2D.HorizontalSegments.add(new Point(x + offsetX, y + offsetY));
                        onSegment = true;
                    }
                }
                if (onSegment == true) {
                    regionData2D.HorizontalSegments.add(new Point(regionData2D.Bounds.x + regionData2D.Bounds.width - 1, y + offsetY));
                    onSegment = false;
                }

            }

            for (int x = 0; x < lengthX; x++) {
                boolean onSegment = false;
                y = 0;
                int yLine = (y + offsetY) * imageWidth + offsetX;
                for (; y < lengthY; y++, yLine += imageWidth) {
                    if ((data[z + offsetZ][yLine + x] != label) && (onSegment == true)) {
                        regionData2D.VerticalSegments.add(new Point(x + offsetX, y - 1 + offsetY));
                        onSegment = false;
                    } else if ((data[z + offsetZ][yLine + x] == label) && (onSegment == false)) {
                        regionData2D.VerticalSegments.add(new Point(x + offsetX, y + offsetY));
                        onSegment = true;
                    }
                }
                if (onSegment == true) {
                    regionData2D.VerticalSegments.add(new Point(x + offsetX, regionData2D.Bounds.y + regionData2D.Bounds.height - 1));
                    onSegment = false;
                }

            }
            regionData.regions2D.put("" + (z + offsetZ), regionData2D);
        }
    }

    /**
     * Fills holes in a mask in place. Zero pixels connected to the outside of the image are
     * background, and every other pixel, including enclosed zeros, ends up 1. A ring of seed
     * points just outside the image starts the fill; those points are never in bounds and only
     * reach the border pixels. With numberOfNeighbours 4, an 8-connected outline still encloses
     * its interior. Example: a 3 by 3 ring of 1s around a 0, away from the border, ends with its
     * centre set to 1.
     */
    public static void fillAllObjectsBuffer(short[] data, int width, int height, int numberOfNeighbours) throws Exception {

        int locations[] = {0, -1, -1, 0, 1, 0, 0, 1, -1, -1, 1, -1, -1, 1, 1, 1};

        Vector<Point> checkPoints = new Vector<Point>();

        int totalPixels = width * height;

        int loactionEntitySize = 2;
        int loactionsSize = loactionEntitySize * numberOfNeighbours;

        // put boundary points to background - from left top to right top to right bottom to left bottom
        int y = -1;
        // This row above the image includes both outside corners. With the left column, the row
        // below and the right column added next, every border pixel has an edge neighbour among
        // the seeds.
        for (int x = -1; x <= width; x++) {
            checkPoints.add(new Point(x, y));
        }
        int x = -1;
        for (y = 0; y <= height; y++) {
            checkPoints.add(new Point(x, y));
        }
        y = height;
        for (x = 0; x <= width; x++) {
            checkPoints.add(new Point(x, y));
        }
        x = width;
        for (y = 0; y < height; y++) {
            checkPoints.add(new Point(x, y));
        }

        // -1 marks reached background; it differs from 0, so reached pixels are not pushed again.
        int seedLabel = -1;
        while (checkPoints.size() > 0) {
            int index = checkPoints.size() - 1;
            Point testPoint = checkPoints.elementAt(index);
            checkPoints.removeElementAt(index);

            for (int i = 0; i < loactionsSize; i += loactionEntitySize) {
                int addX = testPoint.x + locations[i];
                int addY = testPoint.y + locations[i + 1];

                if ((addX < width) && (addY < height) && (addX >= 0) && (addY >= 0)) {
                    int pixelLocation = addY * width + addX;
                    // Only pixels equal to 0 count as background; any nonzero value blocks the
                    // fill.
                    if (data[pixelLocation] == 0) {
                        data[pixelLocation] = (short) seedLabel;
                        checkPoints.add(new Point(addX, addY));
                    }
                }
            }
        }

        // The final pass maps reached background to 0 and everything else to 1, so object pixels
        // lose their original values.
        for (int p = 0; p < totalPixels; p++) {
            if (data[p] == seedLabel) {
                data[p] = 0;
            } else {
                data[p] = 1;
            }
        }
    }

    /**
     * 3D version of the hole fill. It seeds a ring around each slice plus two planes just before
     * slice 0 and just after the last slice, floods the zero voxels, then writes 0 for reached
     * background and 1 everywhere else. numberOfNeighbours selects a prefix of the offset triples,
     * the first six being the face neighbours.
     */
    public static void fillAllObjectsBuffer(short[][] data, int width, int height, int numberOfNeighbours) throws Exception {
        int locations[] = {0, 0, -1, -1, 0, 0, 0, -1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, -1, -1, -1, 0, -1, -1, 1, -1, -1, -1, 0, -1, 1, 0, -1, -1, 1, -1, 0, 1, -1, 1, 1,
            -1, -1, -1, 0, 1, -1, 0, -1, -1, 1, 0, -1, 1, 1, -1, 1, -1, 0, 1, 1, 0, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1, -1, 1, 0, 1, 1, 0};

        Vector<Point3d> checkPoints = new Vector<Point3d>();

        int depth = data.length;

        int totalPixels = width * height;

        int loactionEntitySize = 3;
        int loactionsSize = loactionEntitySize * numberOfNeighbours;

        // put boundary points to background - from left top to right top to right bottom to left bottom
        for (int z = 0; z < depth; z++) {
            int y = -1;
            for (int x = -1; x <= width; x++) {
                checkPoints.add(new Point3d(x, y, z));
            }
            int x = -1;
            for (y = 0; y <= height; y++) {
                checkPoints.add(new Point3d(x, y, z));
            }
            y = height;
            for (x = 0; x <= width; x++) {
                checkPoints.add(new Point3d(x, y, z));
            }
            x = width;
            for (y = 0; y < height; y++) {
                checkPoints.add(new Point3d(x, y, z));
            }
        }
        // slices just before the first and just after the last
        for (int y = 0; y <= height; y++) {
            for (int x = -1; x <= width; x++) {
                checkPoints.add(new Point3d(x, y, -1));
                checkPoints.add(new Point3d(x, y, depth));
            }
        }

        int seedLabel = -1;
        while (checkPoints.size() > 0) {
            int index = checkPoints.size() - 1;
            Point3d testPoint = checkPoints.elementAt(index);
            checkPoints.removeElementAt(index);

            for (int i = 0; i < loactionsSize; i += loactionEntitySize) {
                int addX = (int) testPoint.x + locations[i];
                int addY = (int) testPoint.y + locations[i + 1];
                int addZ = (int) testPoint.z + locations[i + 2];
                // Seed points outside the volume are never processed themselves; they only lead
                // into the voxels on the faces of the volume.
                if ((addX < width) && (addY < height) && (addZ < depth) && (addX >= 0) && (addY >= 0) && (addZ >= 0)) {
                    int pixelLocation = addY * width + addX;
                    if (data[addZ][pixelLocation] == 0) {
                        data[addZ][pixelLocation] = (short) seedLabel;
                        checkPoints.add(new Point3d(addX, addY, addZ));
                    }
                }
            }
        }

        for (int z = 0; z < depth; z++) {
            for (int p = 0; p < totalPixels; p++) {
                if (data[z][p] == seedLabel) {
                    data[z][p] = 0;
                } else {
                    data[z][p] = 1;
                }
            }
        }
    }

    /**
     * Writes 0 to every pixel covered by the region's horizontal runs in a row-major buffer of the
     * given width. Pixels between runs on the same row are left alone, so holes keep their values.
     */
    public static void RemoveObjectBuffer(RegionData region, short[] data, int width) throws Exception {
        for (int i = 0; i < region.HorizontalSegments.size(); i += 2) {
            Point p = region.HorizontalSegments.get(i);
            Point pend = region.HorizontalSegments.get(i + 1);
            for (int x = p.x; x <= pend.x; x++) {
                data[p.y * width + x] = 0;
            }
        }
    }

    /**
     * 3D version: for each slice index of data, looks up that slice's record by its number as a
     * string and zeros its runs; slices with no record are left untouched.
     */
    public static void RemoveObjectBuffer(RegionData3D region, short[][] data, int width) throws Exception {
        for (int z = 0; z < data.length; z++) {
            RegionData region2D = region.regions2D.get(z + "");
            if (region2D != null) {
                for (int i = 0; i < region2D.HorizontalSegments.size(); i += 2) {
                    Point p = region2D.HorizontalSegments.get(i);
                    Point pend = region2D.HorizontalSegments.get(i + 1);
                    for (int x = p.x; x <= pend.x; x++) {
                        data[z][p.y * width + x] = 0;
                    }
                }
            }
        }
    }

}
