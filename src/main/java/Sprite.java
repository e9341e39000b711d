import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame and sequence data of one sprite, read from "<base>.bin" through ResourceLoader, and the
 * image its frames are cut from. The .bin holds: UTF imageName; i16 F; F x {i16 srcX, srcY, w, h,
 * anchorX, anchorY}; i16 S; S x {i16 n; i16 entry[n]}, where entry = frameId (bits 0-9) | ticks
 * << 10.
 */
public class Sprite {
    public String imageName;
    public Image image;
    public short[][] sequences;
    public short[] frameLeft;
    public short[] frameTop;
    public short[] frameRight;
    public short[] frameBottom;
    private short[] srcX;
    private short[] srcY;
    private short[] srcW;
    private short[] srcH;
    private int palette;

    public Sprite(String base, int palette, boolean loadImageNow) throws IOException {
        DataReader r = ResourceLoader.openReader(base + ".bin");
        if (r == null) {
            throw new IOException(base + ".bin");
        }
        this.imageName = r.readUTF();
        int count = r.readShort();
        this.srcX = new short[count];
        this.srcY = new short[count];
        this.srcW = new short[count];
        this.srcH = new short[count];
        this.frameLeft = new short[count];
        this.frameTop = new short[count];
        this.frameRight = new short[count];
        this.frameBottom = new short[count];
        for (int i = 0; i < count; i++) {
            this.srcX[i] = r.readShort();
            this.srcY[i] = r.readShort();
            this.srcW[i] = r.readShort();
            this.srcH[i] = r.readShort();
            short anchorX = r.readShort();
            short anchorY = r.readShort();
            this.frameLeft[i] = (short) -anchorX;
            this.frameTop[i] = (short) -anchorY;
            this.frameRight[i] = (short) (this.srcW[i] - anchorX);
            this.frameBottom[i] = (short) (this.srcH[i] - anchorY);
        }
        count = r.readShort();
        this.sequences = new short[count][];
        for (int i = 0; i < count; i++) {
            this.sequences[i] = new short[r.readShort()];
            for (int j = 0; j < this.sequences[i].length; j++) {
                this.sequences[i][j] = r.readShort();
            }
        }
        this.palette = palette;
        if (loadImageNow) {
            this.reloadImage();
        }
    }

    /**
     * One sprite per scene resource id, in the order of the ids, so a node's typeId indexes it.
     * Id to name: resource id n is the sprite base "/" + n, read from "n.bin". A missing one
     * leaves its slot null.
     */
    public static Sprite[] loadFont(long[] ids) {
        Sprite[] sprites = new Sprite[ids.length];
        for (int i = 0; i < ids.length; i++) {
            try {
                sprites[i] = new Sprite("/" + ids[i], 0, true);
            } catch (Exception e) {
                System.out.println("文件读取错误：无法找到文件/" + ids[i]);
            }
        }
        return sprites;
    }

    public void setPalette(int palette) {
        this.palette = palette;
        this.reloadImage();
    }

    public void setImage(String name) {
        this.imageName = name;
        this.reloadImage();
    }

    public void reloadImage() {
        this.image = GameMain.getIndexedImage(this.imageName, this.palette);
    }

    public void releaseImage() {
        if (this.image != null) {
            GameMain.removeIndexedImage(this.imageName, this.palette);
        }
        this.image = null;
    }

    public void dispose() {
        this.releaseImage();
    }

    /**
     * Draws the frame with its anchor at x, y; a flip mirrors the frame around the anchor.
     */
    public void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frameId) {
        if (this.image == null) {
            return;
        }
        // Transforms of javax.microedition.lcdui.game.Sprite: 2 mirror, 1 mirror and rotate 180
        // (a vertical flip), 3 rotate 180 (both).
        int transform = (flipX ? 2 : 0) ^ (flipY ? 1 : 0);
        int left = flipX ? x - this.frameRight[frameId] : x + this.frameLeft[frameId];
        int top = flipY ? y - this.frameBottom[frameId] : y + this.frameTop[frameId];
        g.drawRegion(this.image, this.srcX[frameId], this.srcY[frameId], this.srcW[frameId], this.srcH[frameId], transform, left, top, 20);
    }
}
