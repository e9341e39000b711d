/*
 * Wraps a real Graphics, logs each text it draws in one static list shared by all instances, and
 * forwards every call to the wrapped object. A test calls drawn() to read and clear that list, so
 * each read covers only what was drawn since the last read. Only the four text methods record
 * anything.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas's buffer graphics with every drawn text recorded, so that a test can tell what
 * the game shows. Everything else is handed on to the real graphics.
 */
public class Screen extends Graphics {
    /**
     * Shared by all instances and guarded by synchronized blocks on the list itself, because the
     * drawing methods and drawn() may run on different threads.
     */
    private static final Vector texts = new Vector();
    /**
     * Every call, text or not, is forwarded to this object, so the screen looks as it would
     * without the wrapper.
     */
    private final Graphics g;

    Screen(Graphics g) {
        this.g = g;
    }

    /** The texts drawn since the last call, joined by '|'. */
    public static String drawn() {
        // Joins the texts and empties the list under one lock, so no text is lost or read twice.
        // For example, after "A" and "B" are drawn it returns "A|B|", and a second call returns
        // "".
        synchronized (texts) {
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < texts.size(); i++) {
                b.append(texts.elementAt(i)).append('|');
            }
            texts.removeAllElements();
            return b.toString();
        }
    }

    /**
     * Skips a text equal to the one recorded just before it. A label redrawn every frame, such as
     * "Menu" in three frames, is therefore logged once ("Menu|"), while "A", "B", "A" keeps all
     * three.
     */
    private static void record(String s) {
        synchronized (texts) {
            if (texts.isEmpty() || !texts.lastElement().equals(s)) {
                texts.addElement(s);
            }
        }
    }

    public void drawString(String s, int x, int y, int a) { record(s); g.drawString(s, x, y, a); }
    /**
     * Records only the part that is drawn. For example, "Hello" with offset 1 and length 3 logs
     * "ell".
     */
    public void drawSubstring(String s, int o, int l, int x, int y, int a) { record(s.substring(o, o + l)); g.drawSubstring(s, o, l, x, y, a); }
    /**
     * Each char is logged as its own entry. Text drawn one char at a time shows up in drawn() as
     * single letters with '|' between them, except that a char equal to the one before it is
     * dropped.
     */
    public void drawChar(char c, int x, int y, int a) { record(String.valueOf(c)); g.drawChar(c, x, y, a); }
    public void drawChars(char[] c, int o, int l, int x, int y, int a) { record(new String(c, o, l)); g.drawChars(c, o, l, x, y, a); }
    /**
     * From here to the end, calls are only passed on, and nothing is recorded.
     */
    public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
    public void drawArc(int x, int y, int w, int h, int s, int e) { g.drawArc(x, y, w, h, s, e); }
    public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
    public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
    public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
    public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
    public void fillArc(int x, int y, int w, int h, int s, int e) { g.fillArc(x, y, w, h, s, e); }
    public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
    public int getBlueComponent() { return g.getBlueComponent(); }
    public int getClipHeight() { return g.getClipHeight(); }
    public int getClipWidth() { return g.getClipWidth(); }
    public int getClipX() { return g.getClipX(); }
    public int getClipY() { return g.getClipY(); }
    public int getColor() { return g.getColor(); }
    public Font getFont() { return g.getFont(); }
    public int getGrayScale() { return g.getGrayScale(); }
    public int getGreenComponent() { return g.getGreenComponent(); }
    public int getRedComponent() { return g.getRedComponent(); }
    public int getStrokeStyle() { return g.getStrokeStyle(); }
    public int getTranslateX() { return g.getTranslateX(); }
    public int getTranslateY() { return g.getTranslateY(); }
    public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
    public void setColor(int c) { g.setColor(c); }
    public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
    public void setFont(Font f) { g.setFont(f); }
    public void setGrayScale(int v) { g.setGrayScale(v); }
    public void setStrokeStyle(int s) { g.setStrokeStyle(s); }
    public void translate(int x, int y) { g.translate(x, y); }
    public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { g.drawRegion(i, sx, sy, w, h, t, x, y, a); }
    public void drawRGB(int[] d, int o, int s, int x, int y, int w, int h, boolean p) { g.drawRGB(d, o, s, x, y, w, h, p); }
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { g.fillTriangle(x1, y1, x2, y2, x3, y3); }
    public void copyArea(int sx, int sy, int w, int h, int x, int y, int a) { g.copyArea(sx, sy, w, h, x, y, a); }
    public int getDisplayColor(int c) { return g.getDisplayColor(c); }
}
