/*
 * Polls a file of fixed-size image blocks and shows each newly completed block in an image frame.
 * The file holds NUMBLOCKS blocks, each made of a one-byte status flag followed by BLOCKSIZE bytes
 * of 24-bit pixels. For each attempt, main reopens the file and skips to the block;
 * isBlockAvailable checks the flag, then readImageBlock reads and converts the pixels. The pixels
 * buffer and bufImage are shared, so getImage returns the last block read.
 */
package loaders;

import app.JMiner;

import gui.ImageFrame;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;

import video1394.MakeBufferedImage;

public class VIDImageStream implements ImageStream {

  // Parameters
  static final int NUMBLOCKS = 10;
  static final int width = 200;
  static final int height = 200;
  static final int BLOCKSIZE = width * height * 3; // bytes => 24 bit/pixel
  /**
   * The mark limit spans all blocks with their flags: 200*200*3 = 120000 bytes per block, so
   * 1200010 bytes in all.
   */
  static final int READLIMIT = BLOCKSIZE * NUMBLOCKS + NUMBLOCKS;
  static final int BLOCK_BUSY = 10; // value of first byte in a block that is
                                    // still being written
  static final int BLOCK_AVAILABLE = 20; // value of first byte in block
                                         // indicating an available image block
                                         // to be processed

  // State variables
  byte[] pixels = new byte[BLOCKSIZE];
  BufferedImage bufImage = null;

  @Override
  public Image getImage() {
    return bufImage;
  }

  @Override
  public void readStream(InputStream is) {

  }

  /**
   * On a ready flag, the stream is left just past it at the pixel data; otherwise reset rewinds to
   * the flag.
   */
  private boolean isBlockAvailable(InputStream is) throws IOException {
    is.mark(READLIMIT);
    int headerByte = is.read();
    if (headerByte == BLOCK_AVAILABLE) {
      return true;
    } else {
      is.reset();
      return false;
    }
  }

  /**
   * One pixel array is reused for every block, and fileType 98 selects the three-bytes-per-pixel
   * layout.
   */
  private BufferedImage readImageBlock(InputStream is) throws IOException {
    is.read(pixels, 0, pixels.length);

    FileInfo fileInfo = new FileInfo();
    fileInfo.fileType = 98;
    fileInfo.height = height;
    fileInfo.width = width;

    bufImage = MakeBufferedImage.byteArrayToBufferedImage(pixels, fileInfo);
    return bufImage;

  }

  @Override
  public Image createImage(String urlString) {
    return null;
  }

  @Override
  public Image createImage(byte[] imageBytes) {
    return null;
  }

  public static void main(String[] args) {
    ResourceBundle minerbundle = ResourceBundle.getBundle("resources.jminer");
    JMiner miner = new JMiner(null,
        GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
            .getDefaultConfiguration(),
        minerbundle);

    ImageFrame frame0 = miner.createImageFrame("camera[0]", null);
    String vidFile = args.length > 0 ? args[0] : "/bfin_nfs/bfin_videoout.vid";
    boolean printOnce = true;
    VIDImageStream imgStream = new VIDImageStream();

    // keep polling even after a failed read
    while (true) {
      try {
        int i = 0;

        while (i < NUMBLOCKS) {
          FileInputStream fis = new FileInputStream(vidFile);
          // Block i starts after i blocks plus their flag bytes, so block 2 starts at byte 240002.
          fis.skip((long) i * (BLOCKSIZE + 1));
          BufferedInputStream sourceFile = new BufferedInputStream(fis);
          if (imgStream.isBlockAvailable(sourceFile)) {
            System.out.println("Reading newly available image at index " + i);
            printOnce = false;
            BufferedImage bImage = imgStream.readImageBlock(sourceFile);
            frame0.myImagePane.setImage(bImage);
            // Only a displayed block advances the index; after the last block, the outer loop
            // restarts at 0.
            i++;
          } else {
            // A block that is not ready is retried at the same index every 300 ms.
            Thread.sleep(300);
            System.out.println("Waiting for next available image at index " + i);
            printOnce = true;

          }
          sourceFile.close();
          fis.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }
}
