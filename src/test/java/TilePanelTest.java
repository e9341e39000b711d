/*
 * Paints a TilePanel with a stub image that gives only its size and a stub Graphics that records
 * the x of each drawImage call. The recorded x values show where tile columns start inside the
 * panel.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TilePanelTest {
    /** A 60 px panel at x 50 with 30 px tiles gets columns at 50 and 80. */
    @Test
    public void tilesFillAPanelRightOfOtherWidgets() {
        // Final, so that the anonymous Graphics below can add to it.
        final Vector columns = new Vector();
        TilePanel panel = new TilePanel(0);
        panel.setX(50);
        panel.setSize(60, 10);
        panel.setTileImage(new Image() {
            public int getWidth() { return 30; }
            public int getHeight() { return 10; }
        });
        panel.paint(0, 0, new Graphics() {
            public void drawImage(Image i, int x, int y, int a) { columns.addElement(new Integer(x)); }
        });
        // A 60 px width with 30 px tiles fits two tiles, placed at x 50 and 50 + 30 = 80.
        assertEquals("[50, 80]", columns.toString());
    }
}
