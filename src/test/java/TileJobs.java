import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Run inside MicroEmulator, with no scene running: map 86 (tools/DataGen.java: floor.png in every
 * cell of layer 0, wall.png where a wall is in layer 1, clear colour 0x70a050) drawn on an image.
 */
public class TileJobs {
    static final int FLOOR = 0x70a050, WALL = 0x604030;

    /** A layer of type 0 shown for 3 ticks and hidden for 1 is drawn on ticks 0-2 of each cycle. */
    public static void blinkingLayerShowsForItsVisibleTicks() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeUTF("floor.png");
        out.writeBoolean(false);
        short[] fields = { 0, 0, 3, 1, 0, 0, 0, 0, 0, 0 }; // x, y, visible and hidden ticks, six params
        for (int i = 0; i < fields.length; i++) {
            out.writeShort(fields[i]);
        }
        TileMap map = TileMap.load(86, 240, 320);
        TileLayer layer = new TileLayer(map);
        layer.read(new DataReader(bytes.toByteArray()));
        layer.load();
        Image screen = Image.createImage(16, 16);
        String drawn = "";
        for (map.frame = 0; map.frame < 8; map.frame++) {
            Graphics g = screen.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 16, 16);
            layer.paint(g, 0, 0);
            drawn += pixel(screen, 8, 8) == FLOOR ? "x" : "-";
        }
        assertEquals("xxx-xxx-", drawn);
    }

    /**
     * Scrolling right a tile at a time brings in column 17, drawn into the buffer cells that held
     * column 1. With column 1 of row 0 a wall and column 17 of row 0 empty, no wall shows there.
     */
    public static void scrolledInEmptyCellShowsNoOldTile() throws Exception {
        TileMap map = TileMap.load(86, 240, 320);
        map.cacheEnabled = true;
        map.prepare();
        map.layers[1].params[1] = 0;
        map.layers[0].params[17] = -1;
        Image screen = Image.createImage(240, 320);
        for (int x = 0; x <= 48; x += 16) {
            map.setOffset(x, 0);
            map.paintCached(screen.getGraphics(), 0, map.layerCount - 1);
        }
        assertEquals("the wall row's column 4", WALL, pixel(screen, 4 * 16 - 48 + 8, 16 * 16 + 8));
        assertEquals("column 17, row 0", FLOOR, pixel(screen, 17 * 16 - 48 + 8, 8));
        map.release();
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
