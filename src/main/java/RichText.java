/*
 * Lays out a markup string into pages of styled text segments and draws them page by page.
 * Segments live in one shared static pool: layout resets it, then walks the string, appending
 * characters to the current segment and starting a new segment at each style tag, line break or
 * page break, each copying the previous one's style. render later draws only the segments whose
 * page number matches pageCounter and advances a page on a key press. All state is static, so one
 * layout is active at a time and layout must run before render.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 富文本渲染器。
 * 支持HTML语言标签，包括换行、字体、颜色、对齐、表情等。
 */
public class RichText {

    /**
     * Position of the segment inside the text box.
     */
    public int x = 0, y = 0;
    /**
     * Page number this segment belongs to, compared with pageCounter when drawing.
     */
    public int lineCount = 0; // 所在页
    /**
     * 10 centres the segment, 11 right-aligns it, anything else draws it at x.
     */
    public int align = 0;
    public int style = 0;
    public int color = 0xffffff;      // 字体颜色
    public int bgColor = 0x000000;      // 背景颜色

    /**
     * A value of 0 or more makes the segment draw emoteImage.
     */
    public int imageIndex = -1;      // 表情的index
    public boolean newLine = false;
    public BitmapFont emoteImage = null;
    public String text = null;

    /**
     * Segment pool reused across layouts; addPage doubles it when it fills.
     */
    private static RichText[] pages = new RichText[200]; // 保存所有文本段落
    /**
     * Index of the segment being filled, which is also the last one in use.
     */
    private static int currentPage = 0;                   // 当前段落索引
    private static int lineWidth = 0;
    private static int boxHeight = 0;
    private static boolean hasText = false;
    /**
     * Page shown now; pageCount is the highest page number layout produced.
     */
    private static int pageCounter = 0; // 当前画到第几页了
    private static int pageCount = 0; // 最多有几页
    public static boolean active = true;
    private static boolean drawing = false;
    private static int reserveCount = 0;
    private static int reserveIndex = 0;

    /**
     * 创建富文本对象。
     */
    private RichText() {
        // Segments are only created by initPages and addPage.
        reset();
    }

    /**
     * 重置富文本属性为默认值。
     */
    private void reset() {
        // The default colour matches the one <BASECOLOR> restores.
        color = 0xffe63a;
        bgColor = 0x000000;
        style = 0;
        text = "";
        align = -1;
        lineCount = 0;
        imageIndex = -1;
        emoteImage = null;
    }

    /**
     * 清空所有页面。
     */
    public static void initPages() {
        currentPage = 0;
        pageCounter = 0;
        reserveCount = 0;
        reserveIndex = 0;
        pageCount = 0;
        active = true;
        drawing = false;
        // Slots are created once and reset on later calls.
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == null) {
                pages[i] = new RichText();
            }
            pages[i].reset();
        }
    }

    /**
     * 渲染富文本内容
     * @param g 图形上下文
     * @param x X坐标
     * @param y Y坐标
     * @return 返回0表示已翻页，1表示仍在显示当前页，2表示已超过最后一页
     */
    public static int render(Graphics g, int x, int y) {
        int result = 0;
        drawing = true;
        GameMain.getCanvas();
        // Returns 1 while the current page stays up, 0 after a key press turns to a page that
        // exists, and 2 once a press goes past pageCount, which also clamps pageCounter to the
        // last page.
        if (!active || drawing) {
            drawPage(g, x, y);
            if (active && GameCanvas2.anyPressed()) {
                pageCounter++;
                drawing = false;
            }
        }
        if (pageCounter > pageCount) {
            pageCounter = pageCount;
            result = 2;
        } else if (drawing || !active) {
            result = 1;
        }
        return result;
    }

    /**
     * 绘制当前页的所有段落
     * @param g 图形上下文
     * @param x X坐标
     * @param y Y坐标
     */
    private static void drawPage(Graphics g, int x, int y) {
        // Scans every used segment on each draw, so cost grows with the whole text, not the page.
        for (int n = 0; n <= currentPage; n++) {
            if (pages[n].lineCount == pageCounter) {
                pages[n].drawLine(g, x, y);
            }
        }
    }

    /**
     * 绘制富文本内容。
     * @param g 图形上下文。
     * @param offsetX X坐标偏移量。
     * @param offsetY Y坐标偏移量。
     */
    private void drawLine(Graphics g, int offsetX, int offsetY) {
        if ((text != null) && (text.length() > 0)) {
            if (align == 10) {
                // Centring example: lineWidth 200 and a 60-pixel text add 70; right alignment adds
                // 200 - 60 - 16 = 124.
                offsetX = (int) (offsetX + lineWidth / 2 - (g.getFont().stringWidth(text) >> 1));
            } else if (align == 11) {
                offsetX = offsetX + lineWidth - g.getFont().stringWidth(text) - 16;
            }
            drawText(g, offsetX + x, offsetY + y, text, 0);
        }

        if (imageIndex >= 0) {
            // The emote sits one line below the segment and moves to its next frame on every draw,
            // so it animates while shown.
            emoteImage.drawSprite(g, offsetX + x, offsetY + y + GameCanvas2.lineHeight);
            emoteImage.advanceFrame();
        }
    }

    /**
     * 绘制文本。
     * @param g 图形上下文
     * @param x X坐标
     * @param y Y坐标
     * @param text 要绘制的文本
     * @param align 锚点
     */
    private void drawText(Graphics g, int x, int y, String text, int align) {
        // Style 1 to 3 pick the drawing helper; any other value uses the default outlined text.
        if (style == 1) {
            GameUtils.drawOutlinedText(g, text, x, y, color, bgColor, align);
        } else if (style == 2) {
            GameUtils.drawBorderedText(g, text, x, y, color, bgColor, align);
        } else if (style == 3) {
            BattleUi.drawClippedText(g, x, y, 15133435, 10728183, bgColor, text, align);
        } else {
            BattleUi.drawOutlinedText(g, x, y, color, bgColor, text);
        }
    }

    /**
     * 解析并布局富文本内容。
     * 支持HTML标签，如<COLOR>, <BCOLOR>, <LEFT>, <CENTER>, <RIGHT>等。
     * @param content 要布局的富文本内容
     * @param width 布局宽度
     * @param height 布局高度
     */
    public static void layout(String content, int width, int height) {
        int i;
        boolean inTag = false;             // 检测是否为html标记
        String str = "";

        initPages();
        pages[currentPage].reset();
        pages[currentPage].align = 0;
        lineWidth = width;
        boxHeight = height;                      // 内容块高度
        int[] xy = {0, 0};
        int lastTagPos = 99;
        int retreat = 0;

        // Text is measured with smallFont; a character that does not fit triggers a page or line
        // break and is then retried through i--, so it is never lost.
        for (i = 0; i < content.length(); i++) {        // i指向content中的一个字
            char c = content.charAt(i);                 // 读取一个字
            int cw = GameCanvas2.smallFont.charWidth(c); // 当前字的宽度

            if (c == '<') {                             // 是否为标签
                // The '<' is collected too, so parseTag receives the whole tag, e.g.
                // "<COLOR=FF0000>".
                inTag = true;                           // 记录在标签中
            } else if (c == '>') {                      // 是否为标签
                inTag = false;                          // 记录已经脱离标签
                parseTag(str + '>', xy, width, height); // 解析标签
                str = "";
                continue;
            }

            if (inTag) {
                str += c;
            } else if (xy[1] + GameCanvas2.lineHeight > height) {
                newPage(xy);
                i--;
            } else if (xy[0] + cw > width) {
                breakLine(xy, false);
                i--;
            } else {
                pages[currentPage].text += content.charAt(i);
                xy[0] += cw;
                hasText = true;
            }
        }
    }

    /**
     * 换行
     * @param xy 坐标数组
     * @param half 是否为半行
     */
    private static void breakLine(int[] xy, boolean half) {
        if ((pages[currentPage].text != null) || ("".equals(pages[currentPage].text)) || (pages[currentPage].newLine)) {
            // A line break returns to column 0, moves down a full or half line and starts a
            // segment there.
            xy[0] = 0;

            if (!half) {
                xy[1] += GameCanvas2.lineHeight;
            } else {
                xy[1] += GameCanvas2.lineHeight >> 1;
            }

            addPage(xy[0], xy[1]);
            pages[currentPage].x = xy[0];
            pages[currentPage].y = xy[1];
        }
    }

    /**
     * 分页
     * @param xy 坐标数组
     */
    private static void newPage(int[] xy) {
        // A page break returns to the box origin and starts a segment one page number higher.
        xy[0] = 0;
        xy[1] = 0;
        addPage(0, 0);
        pages[currentPage].lineCount++;
        pageCount++;
    }

    /**
     * 增加新段落
     * @param x 新段落的X坐标
     * @param y 新段落的Y坐标
     */
    private static void addPage(int x, int y) {
        currentPage++;
        // 段落表满时加倍扩容
        if (currentPage == pages.length) {
            // Example: a full 200-slot pool becomes 400 slots, keeping the existing segments and
            // filling the rest with fresh ones.
            RichText[] more = new RichText[pages.length * 2];
            for (int i = 0; i < more.length; i++) {
                more[i] = i < pages.length ? pages[i] : new RichText();
            }
            pages = more;
        }

        // The new segment inherits position, page number, alignment, style and colours; copyFrom
        // leaves imageIndex and emoteImage alone, so an emote stays on its own segment.
        pages[currentPage].copyFrom(pages[currentPage - 1]);
        pages[currentPage].text = "";
        pages[currentPage].x = x;
        pages[currentPage].y = y;
        hasText = false;
    }

    /**
     * 拷贝富文本属性。
     * @param source 源富文本对象。
     */
    public void copyFrom(RichText source) {
        x = source.x;
        y = source.y;
        lineCount = source.lineCount;
        align = source.align;
        style = source.style;
        color = source.color;
        bgColor = source.bgColor;
        text = source.text;
    }

    /**
     * 解析标签
     * @param tag 标签内容
     * @param xy 坐标数组
     * @param width 宽度
     * @param height 高度
     * @return 总是返回0
     */
    private static int parseTag(String tag, int[] xy, int width, int height) {
        // Each style tag starts a new segment, so text before it keeps the old style; a tag not
        // listed here is ignored.
        if (tag.indexOf("<COLOR=", 0) >= 0) {
            addPage(xy[0], xy[1]);
            // Reads exactly six hex digits after the '=': "<COLOR=FF0000>" yields 0xFF0000; a
            // shorter tag throws StringIndexOutOfBoundsException and non-hex digits throw
            // NumberFormatException.
            pages[currentPage].color = Integer.parseInt(tag.substring(7, 13), 16);
        } else if (tag.indexOf("<BCOLOR=", 0) >= 0) {
            addPage(xy[0], xy[1]);
            pages[currentPage].bgColor = Integer.parseInt(tag.substring(8, 14), 16);
        } else if (tag.indexOf("<BASECOLOR>", 0) >= 0) {
            addPage(xy[0], xy[1]);
            pages[currentPage].color = 0xffe63a;
            pages[currentPage].bgColor = 0x000000;
        } else if (tag.indexOf("<CENTER>") >= 0) {
            addPage(xy[0], xy[1]);
            pages[currentPage].align = 10;
        } else if (tag.indexOf("<LEFT>") >= 0) {
            addPage(xy[0], xy[1]);
            pages[currentPage].align = 0;
        } else if (tag.indexOf("<RIGHT>") >= 0) {
            addPage(xy[0], xy[1]);
            pages[currentPage].align = 11;
        } else if (tag.indexOf("<BR>", 0) >= 0) {
            // If two more lines would not fit, a page break is used instead of a line break.
            if (xy[1] + (GameCanvas2.lineHeight << 1) > height) {
                newPage(xy);
            } else {
                breakLine(xy, false);
            }

            pages[currentPage].newLine = true;
        } else if (tag.indexOf("<HALFBR>", 0) >= 0) {
            breakLine(xy, true);
        } else if (tag.indexOf("<FONT=", 0) >= 0) {
            addPage(xy[0], xy[1]);
            // One decimal digit: "<FONT=2>" gives style 2.
            pages[currentPage].style = Integer.parseInt(tag.substring(6, 7), 10);
        } else if (tag.indexOf("<PLN>", 0) >= 0) {
        } else if (tag.indexOf("<EMOTE=", 0) >= 0) {
            // Two decimal digits: "<EMOTE=05>" gives icon 5. The emote gets its own segment, x
            // moves past the icon width, and another segment is started for the text after it.
            int eId = Integer.parseInt(tag.substring(7, 9), 10);

            BattleUi.msgEmoteIcons.setAnimation(eId, true);
            hasText = true;
            addPage(xy[0], xy[1]);
            pages[currentPage].imageIndex = eId;
            pages[currentPage].emoteImage = BattleUi.msgEmoteIcons.duplicate();
            xy[0] += BattleUi.msgEmoteIcons.getWidth();
            hasText = true;
            addPage(xy[0], xy[1]);
        }
        return 0;
    }
}
