/*
 * Builds a list of images from GIF bytes by asking GifDecoder for each frame in turn and keeping
 * the frames that are not null.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ImageList {
    private Vector images;
    /**
     * Starts at 0, and nothing here changes it, so getCurrent always returns the first image that
     * was added.
     */
    private int currentIndex;

    public ImageList() {
        this.images = new Vector(1);
        this.currentIndex = 0;

    }

    public void addImage(Image img) {
        this.images.addElement(img);
    }

    public int size() {
        return this.images.size();
    }

    public Image getCurrent() {
        if (size() == 0)
            return null;
        return (Image) this.images.elementAt(this.currentIndex);
    }

    /**
     * Returns null only if setting up or releasing the decoder throws. A failure while reading a
     * frame instead ends the loop and keeps the frames collected so far.
     */
    public static ImageList load(byte[] bt) {
        try {
            ImageList imgs = new ImageList();

            byte[] data = null;

            GifDecoder de = new GifDecoder(bt);

            while (de.hasMinData()) {
                try {
                    Image img = de.currentFrame();

                    if ((imgs != null) && (img != null)) {
                        imgs.addImage(img);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // Breaking here skips nextFrame, so the loop does not keep going over a frame
                    // that failed.
                    break;
                }

                de.nextFrame();
            }

            de.release();
            de = null;

            return imgs;
        } catch (Exception localException1) {
            localException1.printStackTrace();
        }
        return null;
    }
}
