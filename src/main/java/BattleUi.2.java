/*
 * Draws the battle and menu user interface onto the shared game canvas: selectable lists with a
 * scrollbar, outlined text, paged rich-text message boxes, fading or scrolling story text, and a
 * loading screen with a tip and a progress image. The blocking helpers such as
 * selectFromListOptions, showMessageFull and showTextAnimation all run the same frame loop:
 * startFrameDelay, draw, flushBuffer, read input, then waitForDelay. Menu state lives in static
 * fields (scroll offset, cursor, redraw flag, option labels), so only one menu can be active at a
 * time. setOptions must come before a menu that should show a description panel for the
 * highlighted entry, and clearOptions turns that panel off again.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleUi implements CommandListener {
    public static int selectedIndex;
    public static int colorWhite;
    public static int scrollOffset;
    public static int focusIndex;
    public static int timeLimit;
    public static Image[] iconImages;
    public static BitmapFont barrayIcons;
    public static BitmapFont numberIcons;
    /**
     * Vertical scroll offset in pixels for drawSelectableMenu. It only changes in steps of the row
     * pitch, and selectMenuItem and selectFromListOptions reset it to 0 before their loops.
     */
    private static int counter;
    /**
     * Cursor index, kept across frames and calls. drawSelectableMenu both reads it and returns it.
     */
    private static int savedCursorY;
    /**
     * When false, drawSelectableMenu skips drawing and only reads keys. It starts true, so the
     * first call draws, and any key press sets it again for the next frame.
     */
    private static boolean needsRedraw;
    public static boolean clipEnabled;
    /**
     * Panel bounds for the per-entry description drawn under a menu. It is non-null only between
     * setOptions and clearOptions.
     */
    private static int[] clipBounds;
    /**
     * Description texts indexed by cursor position, paired with clipBounds.
     */
    private static String[] labels;
    /**
     * Lazily created by uploadRecord and then reused on later calls.
     */
    private static MenuScreen currentMenu;
    /**
     * Loaded once on first use by drawTitleScreen together with shadowImage. shadowImage is drawn
     * over it, clipped to show the progress.
     */
    private static Image borderImage;
    private static Image shadowImage;
    /**
     * Index of the tip shown by drawTitleScreen. It is chosen only when progress is 0, so later
     * progress frames keep the same tip.
     */
    private static int lastSelection;
    private static final int[] columnWidths;


    /**
     * Draws one frame of a scrolling menu, handles up and down keys, and returns the cursor index.
     * items[r] holds one column of entries stacked top to bottom, so the cursor counts entries of
     * items[0], and colOffsets[r] shifts column r. Drawing happens before input is read, so a key
     * press shows on the next call. An empty items array or empty first column draws only the
     * frame and returns 0, leaving all state untouched.
     */
    public static int drawSelectableMenu(Graphics g, int[] bounds, String[][] items, int[] colOffsets, int rowSpacing, boolean showCursor, BitmapFont iconFont, boolean needRefresh) {
        if (items.length == 0 || items[0].length == 0) {
            drawSlotFrame(bounds);
            return 0;
        }
        GameMain.getCanvas();
        if (needsRedraw) {
            int[] layout = insetRect(bounds);
            // Copies the layout, inserting -1 and 0 at indexes 4 and 5, so layout[4..8] become
            // tempBounds[6..10]: text fill and outline colours (6, 7), selected text colour (8),
            // its shadow (9) and highlight bar colour (10).
            int[] tempBounds = new int[]{layout[0], layout[1], layout[2], layout[3], -1, 0, 
                layout[4], layout[5], layout[6], layout[7], layout[8]};
            int lineH = GameCanvas.lineHeight;
            int yIncr = lineH + rowSpacing;
            int cursorRight = layout[0] + layout[2] - 2;
            // Height in pixels of one scrollbar thumb step, at least 1. For example, a 60 pixel
            // area with 6 entries gives a 10 pixel thumb.
            int itemsPerScreenH = layout[3] / items[0].length;
            if (itemsPerScreenH <= 0) {
                itemsPerScreenH = 1;
            }
            boolean adjusting = true;
            int cursorY = savedCursorY < 0 ? 0 : savedCursorY;
            // scroll the list until the selected row lies inside the visible area
            while (adjusting) {
                if ((cursorY + 1) * yIncr + counter > layout[3]) {
                    counter -= yIncr;
                    continue;
                }
                if (cursorY * yIncr + counter < 0) {
                    counter += yIncr;
                    continue;
                }
                adjusting = false;
            }
            drawSlotFrame(bounds);
            g.setClip(layout[0], layout[1], layout[2], layout[3]);
            g.clipRect(layout[0], layout[1], layout[2], layout[3]);
            for (int row = 0; row < items.length; ++row) {
                // Each column restarts at the top of the scrolled area. Once that start is past
                // the bottom edge, no later column is drawn.
                tempBounds[1] = layout[1] + counter + rowSpacing;
                if (tempBounds[1] >= layout[1] + layout[3]) break;
                if (colOffsets != null) {
                    tempBounds[0] = layout[0] + colOffsets[row];
                }
                for (int col = 0; col < items[row].length; ++col) {
                    // The highlight bar is drawn only for the first column, and only when input is
                    // live. A confirm press overlays a second bar in a fixed colour.
                    if (col == savedCursorY && row == 0 && needRefresh) {
                        g.setColor(tempBounds[10]);
                        g.fillRect(layout[0] - 10, tempBounds[1] - rowSpacing, layout[2] + 10, yIncr);
                        if (GameCanvas.isConfirmPressed()) {
                            g.setColor(6772735);
                            g.fillRect(layout[0], tempBounds[1] - rowSpacing, layout[2], yIncr);
                        }
                    }
                    // An entry containing an <ICON=n> tag is drawn as sprite n from iconFont, or
                    // from numberIcons when iconFont is null, instead of as text.
                    if (items[row][col].indexOf("<ICON=") >= 0) {
                        BitmapFont font = numberIcons;
                        if (iconFont != null) {
                            font = iconFont;
                        }
                        int iconIndex = GameUtils.parseTagValue(items[row][col], "ICON");
                        BattleUi.drawSprite(font, tempBounds[0], tempBounds[1] + lineH - 3, iconIndex);
                    } else {
                        BattleUi.drawOutlinedTextAligned(g, tempBounds[0], tempBounds[1] - rowSpacing / 2, tempBounds[6], tempBounds[7], items[row][col], 0);
                        // The selected entry is drawn again over its normal outlined text, with a
                        // one-pixel shadow in colour 9 and then the text in colour 8.
                        if (col == savedCursorY) {
                            g.setColor(tempBounds[9]);
                            g.drawString(items[row][col], tempBounds[0] + 1, tempBounds[1] + 1 - rowSpacing / 2, 0);
                            g.setColor(tempBounds[8]);
                            g.drawString(items[row][col], tempBounds[0], tempBounds[1] - rowSpacing / 2, 0);
                        }
                    }
                    tempBounds[1] += yIncr;
                }
            }
            // Resets the clip to the full screen so the scrollbar and description panel outside
            // the menu area are not clipped away.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The scrollbar appears only when the entries are taller than the area. It is a black
            // track with a white thumb placed at thumb height times the cursor index.
            if (items[0].length * yIncr > layout[3]) {
                g.setColor(0);
                g.fillRect(cursorRight - 1, layout[1], 5, layout[3] - 16);
                g.setColor(16777215);
                g.fillRect(cursorRight, layout[1] + itemsPerScreenH * savedCursorY, 3, itemsPerScreenH);
            }
            if (clipBounds != null) {
                // Clamps the cursor so a labels array shorter than the entry list cannot be
                // indexed past its end.
                if (savedCursorY > labels.length - 1) {
                    savedCursorY = labels.length - 1;
                }
                BattleUi.showMessage(clipBounds, labels[savedCursorY], false);
            }
        }
        needsRedraw = false;
        if (needRefresh) {
            if (GameCanvas.anyPressed()) {
                needsRedraw = true;
            }
            if (GameCanvas.isKeyPressed(1)) {
                // Adding the count before subtracting keeps the modulo non-negative and makes the
                // cursor wrap. With 4 entries, pressing up on 0 gives (0+4-1)%4 = 3, and pressing
                // down on 3 gives (3+4+1)%4 = 0.
                savedCursorY = (savedCursorY + items[0].length - 1) % items[0].length;
            } else if (GameCanvas.isKeyPressed(16)) {
                savedCursorY = (savedCursorY + items[0].length + 1) % items[0].length;
            }
        }
        return savedCursorY;
    }

    /**
     * Blocks while showing text split at <BR> markers and wrapped to the screen width less two
     * character widths. Mode 0 scrolls the lines up from below the screen. Mode 1 fades a centred
     * block in, holds it and fades it out. Any other mode draws nothing.
     */
    public static void showTextAnimation(String text, int mode) {
        GameCanvas canvas = GameMain.getCanvas();
        Graphics g = canvas.getGraphics();
        String[] lines = GameUtils.splitText(text, "<BR>", GameCanvas.screenWidth - GameCanvas.charWidth * 2);
        int cx = GameCanvas.screenWidth / 2;
        int lineH = GameCanvas.lineHeight + 2;
        int n = 5;
        int[] textColors = new int[]{140, 106, 87};
        int[] outlineColors = new int[]{40, 40, 40};
        int[] textR = new int[n];
        int[] textG = new int[n];
        int[] textB = new int[n];
        int[] outlineR = new int[n];
        int[] outlineG = new int[n];
        int[] outlineB = new int[n];
        // Builds a five-step fade palette. Step 0 stays black, and step i is the base colour
        // divided by (n - i). For a red of 140 the steps are 0, 35, 46, 70, 140.
        for (int i = 1; i < n; ++i) {
            textR[i] = textColors[0] / (n - i);
            textG[i] = textColors[1] / (n - i);
            textB[i] = textColors[2] / (n - i);
            outlineR[i] = outlineColors[0] / (n - i);
            outlineG[i] = outlineColors[1] / (n - i);
            outlineB[i] = outlineColors[2] / (n - i);
        }
        if (mode == 0) {
            int[] lineIdx = new int[lines.length];
            int[] lineY = new int[lines.length];
            int fadeEnd = GameCanvas.screenHeight - lineH * 2;
            int fadeStart = lineH * 2;
            for (int ii = 0; ii < lineIdx.length; ++ii) {
                lineIdx[ii] = 0;
                // Lines start below the screen, one line height apart, so they enter one after
                // another.
                lineY[ii] = GameCanvas.screenHeight + ii * lineH;
            }
            boolean done = false;
            int speed = 2;
            int fastSpeed = 5;
            while (!done) {
                GameUtils.startFrameDelay();
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                done = true;
                for (int ii = 0; ii < lines.length; ++ii) {
                    g.setColor(textR[lineIdx[ii]], textG[lineIdx[ii]], textB[lineIdx[ii]]);
                    int textCol = g.getColor();
                    g.setColor(outlineR[lineIdx[ii]], outlineG[lineIdx[ii]], outlineB[lineIdx[ii]]);
                    int outCol = g.getColor();
                    GameUtils.drawOutlinedText(g, lines[ii], cx, lineY[ii], outCol, textCol, 17);
                    lineY[ii] = lineY[ii] - speed;
                    if (GameCanvas.anyKeyHeld()) {
                        lineY[ii] = lineY[ii] - fastSpeed;
                    }
                    // A line brightens one palette step per frame while it is between fadeStart
                    // and fadeEnd. Once it rises above fadeStart, it darkens one step per frame
                    // back toward black.
                    if (lineY[ii] < fadeEnd && lineY[ii] > fadeStart && lineIdx[ii] < n - 1) {
                        ++lineIdx[ii];
                    } else if (lineY[ii] < fadeStart && lineIdx[ii] > 0) {
                        --lineIdx[ii];
                    }
                    // The animation ends only when every line has reached y <= 0. Any line still
                    // below that keeps the loop running.
                    if (lineY[ii] <= 0) continue;
                    done = false;
                }
                canvas.flushBuffer();
                GameUtils.waitForDelay();
            }
        } else if (mode == 1) {
            int i;
            int ii = 0;
            // Used as the top y of the text block, which is centred vertically on the screen.
            int lineIdx = (GameCanvas.screenHeight - lines.length * lineH) / 2;
            for (i = 0; i < n; ++i) {
                GameUtils.startFrameDelay();
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(textR[i], textG[i], textB[i]);
                int textCol = g.getColor();
                g.setColor(outlineR[i], outlineG[i], outlineB[i]);
                int outCol = g.getColor();
                for (int j = 0; j < lines.length; ++j) {
                    GameUtils.drawOutlinedText(g, lines[j], cx, lineIdx + j * lineH, outCol, textCol, 17);
                }
                canvas.flushBuffer();
                GameUtils.waitForDelay();
            }
            // Holds the full-brightness text for up to 30 frames. Any key press sets the counter
            // to 30 so the hold ends after this frame.
            for (i = 0; i < 30; ++i) {
                GameUtils.startFrameDelay();
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(textR[n - 1], textG[n - 1], textB[n - 1]);
                int textCol = g.getColor();
                g.setColor(outlineR[n - 1], outlineG[n - 1], outlineB[n - 1]);
                int outCol = g.getColor();
                for (int j = 0; j < lines.length; ++j) {
                    GameUtils.drawOutlinedText(g, lines[j], cx, lineIdx + j * lineH, outCol, textCol, 17);
                }
                canvas.flushBuffer();
                if (GameCanvas.anyPressed()) {
                    i = 30;
                }
                GameUtils.waitForDelay();
            }
            // Fades out by walking the palette from step 4 back down to 0.
            for (int ii2 = 0; ii2 < 5; ++ii2) {
                GameUtils.startFrameDelay();
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(textR[4 - ii2], textG[4 - ii2], textB[4 - ii2]);
                int textCol = g.getColor();
                g.setColor(outlineR[4 - ii2], outlineG[4 - ii2], outlineB[4 - ii2]);
                int outCol = g.getColor();
                for (int jj = 0; jj < lines.length; ++jj) {
                    GameUtils.drawOutlinedText(g, lines[jj], cx, lineIdx + jj * lineH, outCol, textCol, 17);
                }
                canvas.flushBuffer();
                GameUtils.waitForDelay();
            }
        }
    }

    /**
     * Blocks until confirm or cancel, redrawing the menu every frame with drawMenu. It returns
     * returnValues[index] on confirm and -1 on cancel. A null returnValues maps each index to
     * itself. The scroll offset is reset first so the menu opens at the top.
     */
    public static int selectMenuItem(int[] bounds, String[][] items, int[] colOffsets, int rowSpacing, int[] returnValues, BitmapFont iconFont, boolean canvasType) {
        if (returnValues == null) {
            returnValues = new int[items.length];
            for (int i = 0; i < items.length; ++i) {
                returnValues[i] = i;
            }
        }
        scrollTo(0, 0);
        GameCanvas canvas = GameMain.getCanvas();
        Graphics g = canvas.getGraphics();
        int[] layout = insetRect(bounds);
        boolean done = false;
        counter = 0;
        int selectedIdx = 0;
        while (!done) {
            GameUtils.startFrameDelay();
            selectedIdx = BattleUi.drawMenu(g, layout, items, colOffsets, rowSpacing, true, iconFont);
            if (canvasType) {
                arrows(true, true, 0, GameCanvas.screenHeight, GameCanvas.screenWidth);
            }
            canvas.flushBuffer();
            if (GameCanvas.isConfirmPressed()) {
                done = true;
            } else if (GameCanvas.isCancelPressed()) {
                done = true;
                selectedIdx = -1;
            }
            GameUtils.waitForDelay();
        }
        if (selectedIdx == -1) {
            return -1;
        }
        return returnValues[selectedIdx];
    }

    /**
     * Uses the default behaviour of selectFromListOptions: resets the scroll with scrollTo and
     * draws the arrows.
     */
    public static int selectFromList(int[] bounds, String[] items, int[] returnValues, boolean titleVisible) {
        return BattleUi.selectFromListOptions(bounds, items, returnValues, titleVisible, true, true);
    }

    /**
     * Wraps a flat item list into a single column with x offset 0 and runs the same confirm and
     * cancel loop as selectMenuItem. It returns -1 on cancel, otherwise the mapped value.
     * showTitle controls whether scrollTo(0, 0) runs first, and hasLabel controls whether the
     * arrows are drawn each frame.
     */
    public static int selectFromListOptions(int[] bounds, String[] items, int[] returnValues, boolean titleVisible, boolean showTitle, boolean hasLabel) {
        if (returnValues == null) {
            returnValues = new int[items.length];
            for (int i = 0; i < items.length; ++i) {
                returnValues[i] = i;
            }
        }
        if (showTitle) {
            scrollTo(0, 0);
        }
        GameCanvas canvas = GameMain.getCanvas();
        Graphics g = canvas.getGraphics();
        boolean done = false;
        counter = 0;
        int selectedIdx = 0;
        String[][] wrappedItems = new String[][]{items};
        int[] xOffset = new int[]{0};
        while (!done) {
            GameUtils.startFrameDelay();
            selectedIdx = BattleUi.showOptionMenu(g, bounds, wrappedItems, xOffset, 0, titleVisible);
            if (hasLabel) {
                arrows(true, true, 0, GameCanvas.screenHeight, GameCanvas.screenWidth);
            }
            canvas.flushBuffer();
            if (GameCanvas.isConfirmPressed()) {
                done = true;
            } else if (GameCanvas.isCancelPressed()) {
                selectedIdx = -1;
                done = true;
            }
            GameUtils.waitForDelay();
        }
        if (selectedIdx == -1) {
            return -1;
        }
        return returnValues[selectedIdx];
    }

    /**
     * Clears any earlier options first, then stores the panel bounds and labels. Later
     * drawSelectableMenu frames then show labels[cursor] in that panel.
     */
    public static void setOptions(int[] bounds, String[] items) {
        BattleUi.clearOptions();
        clipBounds = bounds;
        labels = items;
        clipEnabled = true;
    }

    public static void clearOptions() {
        clipBounds = null;
        labels = null;
        clipEnabled = false;
    }

    public static void drawOutlinedText(Graphics g, int x, int y, int fillColor, int outlineColor, String text) {
        BattleUi.drawOutlinedTextAligned(g, x, y, fillColor, outlineColor, text, 0);
    }

    /**
     * Draws the text twice in outlineColor, shifted one pixel right and one pixel down, then in
     * fillColor at (x, y). The visible result is an edge on the right and bottom sides.
     */
    public static void drawOutlinedTextAligned(Graphics g, int x, int y, int fillColor, int outlineColor, String text, int anchor) {
        g.setColor(outlineColor);
        GameMain.getCanvas().drawAligned(g, text, x + 1, y, anchor);
        GameMain.getCanvas().drawAligned(g, text, x, y + 1, anchor);
        g.setColor(fillColor);
        GameMain.getCanvas().drawAligned(g, text, x, y, anchor);
    }

    /**
     * Draws the text outlined with t3 and t4, then draws it again in fillColor clipped to a strip
     * lineHeight/2 + 1 pixels tall starting at y, so only the top half is recoloured. The caller's
     * clip is saved first and restored afterwards.
     */
    public static void drawClippedText(Graphics g, int x, int y, int fillColor, int t3, int t4, String text, int anchor) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        BattleUi.drawOutlinedTextAligned(g, x, y, t3, t4, text, 0);
        g.setColor(fillColor);
        g.clipRect(0, y, GameCanvas.screenWidth, GameCanvas.lineHeight / 2 + 1);
        g.setClip(0, y, GameCanvas.screenWidth, GameCanvas.lineHeight / 2 + 1);
        g.drawString(text, x, y, anchor);
        g.clipRect(cx, cy, cw, ch);
        g.setClip(cx, cy, cw, ch);
    }

    public static void showMessage(int[] bounds, String text, boolean usePagination) {
        BattleUi.showMessageFull(bounds, text, usePagination, true);
    }

    /**
     * Lays out the content with RichText to the inset area of bounds. Without scrolling, it
     * renders once and does not flush, so the caller must present the frame. With scrolling, it
     * blocks, redrawing the panel every frame until RichText.render returns 2. A return of 1 draws
     * an animated indicator from barrayIcons centred near the bottom edge.
     */
    public static void showMessageFull(int[] bounds, String content, boolean scrolling, boolean showFrame) {
        GameCanvas canvas = GameMain.getCanvas();
        Graphics g = canvas.getGraphics();
        int[] inner = insetRect(bounds);
        if (showFrame) {
            drawSlotFrame(bounds);
        }
        RichText.layout(content, inner[2], inner[3]);
        RichText.active = scrolling;
        if (scrolling) {
            int result = 0;
            while (result != 2) {
                GameUtils.startFrameDelay();
                drawPanel(bounds[0], bounds[1], bounds[2], bounds[3]);
                result = RichText.render(g, inner[0], inner[1]);
                if (result == 1) {
                    barrayIcons.drawSprite(g, bounds[0] + bounds[2] / 2 - 5, bounds[1] + bounds[3] - 10);
                    barrayIcons.advanceFrame();
                }
                canvas.flushBuffer();
                GameUtils.waitForDelay();
            }
        } else {
            RichText.render(g, inner[0], inner[1]);
        }
    }

    /**
     * Shows a fixed text in a paged 9 by 8 message box with a frame, and blocks until the pages
     * are done.
     */
    public static void showIntroText() {
        String text = "\u4e00\u540d\u68a6\u60f3\u6210\u4e3a\u5927\u9a6f\u517d\u5e08\u7684\u70ed\u8840\u5c11\u5e74\uff0c\u5728\u5bfb\u627e\u5e7b\u517d\u65e0\u7684\u8fc7\u7a0b\u4e2d\uff0c\u5076\u9047\u5f02\u4e16\u6076\u9b54\u5c11\u5973\u548c\u66b4\u529b\u738b\u56fd\u516c\u4e3b\u3002\u5728\u5766\u5c3c\u4e9a\u7684\u5386\u53f2\u4e0a\uff0c\u4ed6\u4eec\u5c06\u8c31\u5199\u4e00\u66f2\u600e\u6837\u7684\u602a\u517d\u4f20\u5947\uff1f<BR>\u64cd\u4f5c\u8bf4\u660e\uff1a<BR>\u4e0a\uff082\u952e\uff09\uff1a\u83dc\u5355\u5411\u4e0a/\u89d2\u8272\u5411\u4e0a\u79fb\u52a8<BR>\u4e0b\uff088\u952e\uff09\uff1a\u83dc\u5355\u5411\u4e0b/\u89d2\u8272\u5411\u4e0b\u79fb\u52a8<BR>\u5de6\uff084\u952e\uff09\uff1a\u83dc\u5355\u5411\u5de6/\u89d2\u8272\u5411\u5de6\u79fb\u52a8<BR>\u53f3\uff082\u952e\uff09\uff1a\u83dc\u5355\u5411\u53f3/\u89d2\u8272\u5411\u53f3\u79fb\u52a8<BR>\u4e2d\uff085\u952e\uff09\uff1a\u786e\u5b9a/\u5bf9\u8bdd<BR>"
                + "\u53f3\u8f6f\u952e\uff1a\u53d6\u6d88/\u6e38\u620f\u4e2d\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355<BR>\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u6e38\u620f\u4e2d\u8c03\u51fa\u7279\u6b8a\u6d88\u8d39\u83dc\u5355"
                + "<BR>\u7248\u672c\u53f7:1.0.0";
        int[] bounds = BattleUi.computeLayout(9, 8);
        BattleUi.showMessageFull(bounds, text, true, true);
    }

    /**
     * Despite its name, returns how many character cells wide the text is, ignoring text inside
     * <...> tags. It rounds up and is never less than 1. Example with a charWidth of 12: a width
     * of 30 gives 30/12 = 2, and 3000/2 = 1500 differs from 1200, so the result is 3. A width of
     * 24 stays 2. A width of 5 gives 0, which becomes 1.
     */
    public static int countLines(String text) {
        int i = 0;
        boolean inTag = false;
        String tmp = "";
        // measure only the text outside of <...> tags
        for (int j = 0; j < text.length(); ++j) {
            if (text.charAt(j) == '<') {
                inTag = true;
            } else if (text.charAt(j) == '>') {
                inTag = false;
            }
            if (inTag) continue;
            tmp = tmp + text.charAt(j);
            ++i;
        }
        GameMain.getCanvas();
        int len = GameCanvas.smallFont.stringWidth(tmp);
        GameMain.getCanvas();
        i = len / GameCanvas.charWidth;
        if (i == 0) {
            i = 1;
        } else {
            int scaled = len * 100 / i;
            GameMain.getCanvas();
            if (scaled != GameCanvas.charWidth * 100) {
                ++i;
            }
        }
        return i;
    }

    /**
     * Sizes a box from the widest line, in cells, and the line count. It shows two frames of a
     * growing panel at 0 and 1/3 size, then shows the whole text in paged mode with a <FONT=3>
     * prefix.
     */
    public static void showTitledMessage(String text) {
        String[] lines = GameUtils.splitMarkedText(text, "<BR>", GameCanvas.charWidth * 10);
        int maxLineWidth = 0;
        for (int i = 0; i < lines.length; ++i) {
            int lineWidth = BattleUi.countLines(lines[i]);
            if (lineWidth <= maxLineWidth) continue;
            maxLineWidth = lineWidth;
        }
        int[] bounds = BattleUi.computeLayout(maxLineWidth, lines.length);
        GameCanvas canvas = GameMain.getCanvas();
        canvas.getGraphics();
        for (int i = 0; i < 2; ++i) {
            GameUtils.startFrameDelay();
            drawPanel(bounds[0], bounds[1], bounds[2] / 3 * i, bounds[3] / 3 * i);
            canvas.flushBuffer();
            GameUtils.waitForDelay();
        }
        BattleUi.showMessage(bounds, "<FONT=3>" + text, true);
    }

    public static void promptAndSaveName() {
        // Uses the current GameState.label as the default. A null result keeps the old name, and
        // the record is saved in both cases.
        String name = BattleUi.showInputDialog("\u8f93\u5165\u540d\u5b57", "\u540d\u5b57", GameState.label, true, true, 5);
        if (name != null) {
            GameState.label = name;
        }
        Settings.saveRecord("record/Record", Settings.exportRecord());
    }

    /**
     * With doUpload, shows loading progress at 0, 50 and 100 percent while the scene releases its
     * resources and then its images. It runs uploadRecord, then reloads both afterwards. Without
     * doUpload, only uploadRecord runs. Each scene call is skipped when GameMain.scene is null.
     */
    public static void showTitleAndLadder(boolean showTitle, boolean doUpload) {
        if (doUpload) {
            BattleUi.drawTitleScreen(0);
            if (GameMain.scene != null) {
                GameMain.scene.releaseResources();
            }
            BattleUi.drawTitleScreen(50);
            if (GameMain.scene != null) {
                GameMain.scene.releaseImages();
            }
            BattleUi.drawTitleScreen(100);
        }
        BattleUi.uploadRecord();
        if (doUpload) {
            if (GameMain.scene != null) {
                GameMain.scene.reloadResources();
            }
            if (GameMain.scene != null) {
                GameMain.scene.reloadImages();
            }
        }
    }

    public static void showAchievementMenu() {
        int option = BattleUi.showChoiceMenu("\u8fd9\u91cc\u53ef\u4ee5\u67e5\u770b\u522b\u4eba\u7684\u6210\u5c31\u6216\u8005\u4e0a\u4f20\u4f60\u81ea\u5df1\u7684\u6210\u5c31\u3002",
                new String[]{"\u53d6\u6d88\u8fd4\u56de", "\u6210\u5c31\u4e0a\u4f20", "\u67e5\u770b\u522b\u4eba"}, true);
        // Option 1 asks for a second confirmation, and only a choice of 0 there leads to name
        // entry and saving the record. Option 2 goes to showTitleAndLadder with loading screens.
        // Any other choice does nothing.
        if (option == 1 && 0
                == BattleUi.showChoiceMenu("\u6210\u5c31\u4e0a\u4f20\u9700\u8981\u8054\u7f51\uff0c\u786e\u8ba4\u8981\u8fdb\u884c\u6210\u5c31\u4e0a\u4f20\u5417\uff1f",
                GameState.confirmOptions, true)) {
            BattleUi.promptAndSaveName();
        } else if (option == 2) {
            BattleUi.showTitleAndLadder(true, true);
        }
    }

    private static void uploadRecord() {
        if (currentMenu == null) {
            currentMenu = new MenuScreen();
        }
        // The request address includes the user id from Settings.
        currentMenu.run("http://games.example/record/ladder.jsp?x6id=" + Settings.getUserId());
    }

    /**
     * Draws a loading frame with s as progress in percent. It shows a tip, then borderImage at the
     * bottom right, then shadowImage over it clipped to the left s percent of borderImage's width.
     * For example, a 100 pixel wide image at s = 50 shows 50 pixels. It flushes the canvas itself,
     * and a value of s = 0 picks a new random tip.
     */
    public static void drawTitleScreen(int s) {
        if (s == 0) {
            lastSelection = GameUtils.randomInt(0, 100) % tips.length;
        }
        try {
            if (borderImage == null) {
                borderImage = GameMain.loadImage("title.png");
                shadowImage = GameMain.loadImage("title2.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int bot = borderImage.getHeight();
        GameCanvas canvas = GameMain.getCanvas();
        Graphics g = canvas.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(16777215);
        int[] bounds = BattleUi.computeLayout(8, 8);
        BattleUi.showMessageFull(bounds, tips[lastSelection], false, false);
        int imgW = borderImage.getWidth();
        int xMax = GameCanvas.screenWidth - imgW;
        int drawW = borderImage.getWidth() * s / 100;
        g.drawImage(borderImage, xMax, GameCanvas.screenHeight - bot, 0);
        g.setClip(xMax, 0, drawW, GameCanvas.screenHeight);
        g.drawImage(shadowImage, xMax, GameCanvas.screenHeight - bot, 0);
        // Restores the full-screen clip so the narrowed progress clip does not affect later
        // drawing.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        canvas.flushBuffer();
    }

    public static void drawPlaceholder(int frame) {
    }

    /**
     * The Graphics argument is ignored, and the call goes to showConfirmBox with false.
     */
    public static boolean showConfirm(Graphics g, String s) {
        return BattleUi.showConfirmBox(s, false);
    }

    static {
        selectedIndex = 0;
        colorWhite = 16777215;
        scrollOffset = 0;
        focusIndex = 0;
        timeLimit = 10000;
        iconImages = new Image[4];
        barrayIcons = new BitmapFont("barray", 0, true);
        numberIcons = new BitmapFont("nicons", 0, true);
        counter = 0;
        savedCursorY = 0;
        // Starts true so that the first drawSelectableMenu call draws before any key has been
        // pressed.
        needsRedraw = true;
        clipEnabled = false;
        clipBounds = null;
        labels = null;
        currentMenu = null;
        lastSelection = 0;
        // Each value is a plain integer. The shown methods never read this array.
        columnWidths = new int[]{70, 175, 118};
    }
}
