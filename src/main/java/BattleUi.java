/*
 * Holds the shared static state and layout tables for menus, dialogs and popups, plus a few
 * drawing entry points. Icon fonts are loaded lazily into iconSets by getIcon and dropped again by
 * releaseIcons, so callers should always fetch through getIcon rather than reading the array
 * directly. drawPopup animates a panel open over the bottom banner area, draws an optional sprite
 * and speaker name above it, then hands the text to showMessage. handleMenuAction runs one
 * sub-screen between a scene suspend and a scene pause. Only the singleton instance is an object;
 * all other state is static and shared by every caller.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

// Menu, dialog and popup drawing.
public class BattleUi implements CommandListener {
    /**
     * The single CommandListener object; every other member is static, so this instance carries no
     * state of its own.
     */
    public static BattleUi instance = new BattleUi();
    /**
     * Fixed hint texts, indexed 0 to 13.
     */
    public static final String[] tips = {
        "怪兽每升1级就可以获得1点潜力值，新捕捉的宠物潜力值为0。",
        "低级宠物比高级宠物拥有更好的发展潜力。",
        "公主的衣服不仅优雅高贵，还可以极大的提高你的能力。",
        "皇帝的新装会让你不受怪兽的侵扰。",
        "如果觉得自己体质单薄，可以尝试一下剑士套装。",
        "部分高级宠物的进化需要宠物店里的孵化阵。",
        "议会中的很多议题会对你的冒险有极大的帮助。",
        "在宠物商店里可以购买到你心仪的宠物。",
        "酒馆的公告牌处可以上传成就。",
        "想要开放宠物商店，出售更多道具？请到议会提议题。",
        "两个同样的符文可以合成一个更高级的符文。",
        "镶嵌符文可以让宠物变得更强大。",
        "每种宠物都有自己独特的技能，而进化会让他们获得新的技能。",
        "每十级就可以获得一个符文槽。"
    };
    public static Image backgroundImage = null;
    /**
     * Four image slots that start empty.
     */
    public static Image[] cachedImages = new Image[4];
    /**
     * Loaded once when the class initializes, so every screen here shares the same font instance.
     */
    public static BitmapFont barrayIcons = new BitmapFont("barray", 0, true);
    public static BitmapFont msgEmoteIcons = new BitmapFont("msgemote", 0, true);
    public static BitmapFont emoteIcons = new BitmapFont("emote", 0, true);
    private static BitmapFont[] extraIcons = new BitmapFont[10];
    /**
     * Cache slots for getIcon, indices 0 to 5; a null entry means that set is not loaded yet or
     * was released.
     */
    public static BitmapFont[] iconSets = new BitmapFont[6];
    /**
     * Supplies the small header glyphs that drawSprite draws by index 0 to 3; the buy and sell
     * headers differ only in using index 0 or 1 at the far left.
     */
    public static BitmapFont numberIcons = new BitmapFont("nicons", 0, true);
    public static final String[] shopActions = {"购买", "出售", "离开"};
    public static final String[] buyActions = {"购买", "离开"};
    /**
     * Three column widths that add up to 363.
     */
    private static final int[] columnWidths = {70, 175, 118};
    public static int frameCount = 0;
    public static int bgColor = 15654848;
    public static int colorRed = 16711680;
    /**
     * Passed to drawOutlinedText in the slot where the other tutorial calls pass an outline
     * colour.
     */
    public static int selectedIndex = 0;
    /**
     * Default tab text colour in the tutorial. Only the first tab is drawn in highlightRect's
     * colour instead.
     */
    public static int colorWhite = 16777215;
    public static int scrollOffset = 0;
    public static int focusIndex = 0;
    /**
     * Starts null, so code reading the rows must allow for no list being present.
     */
    public static String[][] listEntries = (String[][])null;
    /**
     * Column x offsets handed to showOptionMenu by the item and trade menus; columnXExtents below
     * plays the same part for the shop.
     */
    public static int[] columnXPositions = {20, 40, 160};
    public static int[] columnXExtents = {20, 75, 160};
    public static int timeLimit = 10000;
    /**
     * Holds the item or monster id for each row of listEntries. A selected row index is always
     * looked up here before acting, and the item and trade menus treat an id of 0 or less as an
     * empty row.
     */
    public static int[] cachedRect = null;
    public static byte menuState = 0;
    /**
     * Vertical scroll offset in pixels for drawSelectableMenu. It only changes in steps of the row
     * pitch, and selectMenuItem and selectFromListOptions reset it to 0 before their loops.
     */
    private static int counter = 0;
    /**
     * Cursor index, kept across frames and calls. drawSelectableMenu both reads it and returns it.
     */
    private static int savedCursorY = 0;
    /**
     * Index of the tip shown by drawTitleScreen. It is chosen only when progress is 0, so later
     * progress frames keep the same tip.
     */
    private static int lastSelection = 0;
    public static int pageIndex = 0;
    /**
     * When false, drawSelectableMenu skips drawing and only reads keys. It starts true, so the
     * first call draws, and any key press sets it again for the next frame.
     */
    private static boolean needsRedraw = true;
    /**
     * When true, showScrollMenu shortens its list so the bottom edge stops at clipBounds[1].
     * clipBounds must be non-null whenever this flag is set.
     */
    public static boolean clipEnabled = false;
    /**
     * Panel bounds for the per-entry description drawn under a menu. It is non-null only between
     * setOptions and clearOptions.
     */
    private static int[] clipBounds = null;
    /**
     * Description texts indexed by cursor position, paired with clipBounds.
     */
    private static String[] labels = null;
    /**
     * Lazily created by uploadRecord and then reused on later calls.
     */
    private static MenuScreen currentMenu = null;
    private static final String[] mainMenuLabels = {"系统设置", "怪兽属性", "战斗设置", "道具物品", "成就查询", "积分操作", "任务查询", "怪兽图鉴", "游戏帮助"};
    private static final String[] menuLabels = {"积分上传", "积分查询"};
    public static String[] mainMenuItems = {"关于符文", "宠物进化", "关于议会", "进化操作", "符文操作"};
    private static String[] saveMenuItems = {"保存游戏", "读取游戏", "音乐：开", "回主菜单"};
    /**
     * Index 0 is the formation screen title, index 1 labels a slot holding -2 and index 2 labels a
     * slot holding -1.
     */
    private static final String[] battleMenuLabels = {"战斗设置", "锁定位置", "空闲位置"};
    /**
     * Set by runEvolution when the player activates the confirm row, and cleared there again when
     * the conditions stay unmet.
     */
    public static boolean menuOpen = false;
    /**
     * Six corner points of a hexagon 84 wide and 70 tall, listed clockwise from the top-left
     * corner.
     */
    private static final int[][] hexVertices = {{21, 0}, {63, 0}, {84, 35}, {63, 70}, {21, 70}, {0, 35}};
    /**
     * Half of the hexagon's 84 by 70 size, giving its centre offset.
     */
    private static final int[] halfSize = {42, 35};
    /**
     * Scratch corner points rewritten on every drawStatHexagon call, so the stat polygon is never
     * kept between calls.
     */
    private static int[][] runtimeRects = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * Receives seven per-level stat gains per call; only the first six are plotted.
     */
    private static int[] statGrowth = {1, 2, 3, 4, 5, 6, 7};
    /**
     * Per-stat divisors: a stat equal to its divisor reaches the full hexagon corner, and larger
     * stats reach past it.
     */
    private static int[] statDivisors = {22, 25, 22, 16, 22, 88};
    /**
     * Loaded once on first use by drawTitleScreen together with shadowImage. shadowImage is drawn
     * over it, clipped to show the progress.
     */
    private static Image borderImage = null;
    private static Image shadowImage = null;
    /**
     * inputField, inputActive, inputMode and inputForm hold the state of the current input dialog,
     * shared between showInputDialog and commandAction.
     */
    private static TextField inputField = null;
    private static boolean inputActive = false;
    private static int inputMode = 0;
    private static Form inputForm = null;
    public static int panelY = 0;
    /**
     * Horizontal drift added to followerNodeB's X in drawPet. Starting at 0 with step −1, it runs
     * down to −11, flips, climbs to 11, flips again, and so on.
     */
    private static int offsetX = 0;
    /**
     * Vertical drift from −20. The step flips after the value passes −25 or −15, so it swings
     * between −26 and −14.
     */
    private static int hiddenOffset = -20;
    private static int lastSelected = -1;
    private static int focusIndex2 = -1;
    /**
     * Stays 0 until the tutorial has shown its closing message once, then set to 1 so later runs
     * skip that message.
     */
    public static int guideShown = 0;
    /**
     * All zeros, so every rectangle that adds itemCounts[6] keeps its base width, for example
     * headerRect width 240.
     */
    public static final int[] itemCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * All zeros, so the rectangles built from these entries resolve to their literal values.
     */
    public static final int[] layoutOffsets2 = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * With zero offsets this is x 0, y 260, width 240, height 60. Like the other rectangle tables,
     * its first four entries are position and size as read by drawRect and drawPopup.
     */
    public static final int[] bannerRect = {0, 260 + layoutOffsets2[4], 240 + layoutOffsets2[3], 60 + layoutOffsets2[4], 12699880, 0};
    public static final int[] titleRect = {32, 80, 176, 61, 16770618, 0};
    /**
     * Rectangle descriptors passed to drawRect and showMessage. The code reads [0], [1] + [3] and
     * [2] as the arrow position and width, so the first four entries act as x, y, height and width
     * in that order of use.
     */
    public static final int[] headerRect = {0, 0, 240 + itemCounts[6], 40, 16770618, 0};
    public static final int[] dialogRect = {0, 40, 240 + itemCounts[6], 190, 16770618, 0, 16770618, 0, 4602310};
    /**
     * Taller variant (280 instead of 190) used by the shop, which draws no description box under
     * its list.
     */
    public static final int[] dialogRectAlt = {0, 40, 240, 280, 16770618, 0, 16770618, 0, 4602310};
    /**
     * Description box under dialogRect; the item and trade menus show the selected item's text
     * here or blank it with drawRect.
     */
    public static final int[] listRect2 = {0, 230, 240 + itemCounts[6], 90, 16770618, 0};
    public static final int[] listRectWide = {0, 230, 240 + layoutOffsets2[5], 88, 16770618, 0};
    public static final int[] detailRect = {0, 230, 240, 90, 16770618, 0};
    public static final int[] buttonRect = {0, 0, 120 + layoutOffsets2[6], 40, 16770618, 0};
    public static final int[] buttonRectRight = {119 + layoutOffsets2[6], 0, 120 + layoutOffsets2[6], 40, 16770618, 0};
    /**
     * The layout rectangles give x, y, width and height first, and drawOutlinedText takes the
     * entries at index 4 and 5 as its two text colors.
     */
    public static final int[] highlightRect = {0, 38, 240 + layoutOffsets2[3], 40, 16770618, 0};
    public static final int[] listPanelRect = {0, 76, 240 + layoutOffsets2[3], 244, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] checkRect = {45 + layoutOffsets2[1], 72, 147 + layoutOffsets2[1], 28, 16770618, 0};
    public static final int[] checkRectLower = {45 + layoutOffsets2[1], 99, 147 + layoutOffsets2[1], 96, 16770618, 0};
    public static final int[] headerRect2 = {0, 0, 240, 40, 16770618, 0};
    public static final int[] footerRect = {0, 39, 240, 60, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] questTextRect = {0, 98, 240, 222, 16770618, 0};
    /**
     * Tutorial header box. Index 4 gives the text colour and index 5 the outline colour used for
     * most tutorial text.
     */
    public static final int[] evolveSrcRect = {0, 0, 240 + layoutOffsets2[5], 40, 16770618, 0};
    public static final int[] actionPanelRect = {0, 39, 240 + layoutOffsets2[5], 282, 16770618, 0};
    public static final int[] equipPanelRect = {0, 39, 240 + layoutOffsets2[5], 200, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] detailRect2 = {0, 238, 240 + layoutOffsets2[5], 82 + layoutOffsets2[1], 16770618, 0};
    /**
     * Same layout as actionPanelRect plus three more entries; used as the upper rune menu area and
     * for pointer Y positions.
     */
    public static final int[] detailPanelRect = {0, 39, 240 + layoutOffsets2[5], 282, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] closeRect = {32 - layoutOffsets2[7], 56 - layoutOffsets2[8], 176 + layoutOffsets2[6], 208 + layoutOffsets2[6], 16770618, 0};
    public static final int[] evolveHeaderRect = {0, 0, 240 + layoutOffsets2[5], 40, 16770618, 0};
    public static final int[] cancelRect = {0, 38, 240 + layoutOffsets2[5], 125, 16770618, 0};
    public static final int[] evolveInfoRect = {0, 161, 240 + layoutOffsets2[5], 159, 16770618, 0};
    public static final int[] demandHeaderRect = {0, 0, 240 + layoutOffsets2[5], 40, 16770618, 0};
    /**
     * Box for the evolution requirements text. It has a fixed 240 width with no offset, and its x
     * of 20 matches the highlight bar drawn at x 20 in step 5.
     */
    public static final int[] demandRect = {20, 130, 240, 279, 16770618, 0};
    public static final int[] bottomBarRect = {0, 39, 240 + layoutOffsets2[5], 320, 16770618, 0};
    /**
     * In runEvolveMenu, entries 0 and 1 place the prompt, entry 4 plus 10 is its text color
     * (0xffe63a + 10 = 0xffe644), and entry 5 is its outline color.
     */
    public static final int[] commandBoxBounds = {55, 60, 140, 28, 16770618, 0};
    public static final int[] iconRectRight = {55, 87, 140, 90, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] iconRectSmall = {25, 62, 190, 75, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] leftPanelBounds = {0, 0, 120 + layoutOffsets2[6], 40, 16770618, 0, 16770618, 0, 4602310};
    /**
     * Area in which drawSelectableMenu lists the party names, starting at y 38, just under the
     * header.
     */
    public static final int[] leftDetailBounds = {0, 38, 120 + layoutOffsets2[6], 200, 16770618, 0, 16770618, 0, 4602310};
    /**
     * Header of the storage column, placed to the right of the party header.
     */
    public static final int[] rightPanelBounds = {119 + layoutOffsets2[6], 0, 120 + layoutOffsets2[6], 40, 16770618, 0, 16770618, 0, 4602310};
    /**
     * Area in which drawSelectableMenu lists the stored monster names.
     */
    public static final int[] rightDetailBounds = {119 + layoutOffsets2[6], 38, 120 + layoutOffsets2[6], 200, 16770618, 0, 16770618, 0, 4602310};
    /**
     * Drawn as a rectangle every depot frame and also passed to showMessage as the area for the
     * selected monster's stats.
     */
    public static final int[] bottomBarBounds = {0, 236, 240 + layoutOffsets2[3], 320, 16770618, 0, 16770618, 0, 4602310};
    /**
     * Not final; only entries 4 and 5 are read here, as the text and outline colors for the depot
     * column labels.
     */
    public static int[] dialogBounds = {25, 62, 130, 75, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] topBarRect = {0, 0, 240, 48, 16770618, 0};
    public static final int[] listRect = {0, 47, 240, 274, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] panelRect = {0, 0, 240, 40, 16770618, 0};
    public static final int[] columnRect = {0, 39, 120, 89, 16770618, 0};
    public static final int[] columnRectRight = {119, 39, 121, 89, 16770618, 0};
    public static final int[] leftPanelRect = {0, 128, 120, 50, 16770618, 0};
    public static final int[] rightPanelRect = {119, 128, 120, 50, 16770618, 0};
    public static final int[] barRect = {0, 178, 240, 142, 6736998, 0};
    /**
     * Nineteen spacing values kept in one table and picked out by index.
     */
    public static final int[] layoutOffsets = {30, 35, 15, 20, 10, 5, 60, 32, 56, 9, 23, 3, 12, 50, 130, 25, 45, 55, 33};
    /**
     * Index 0 places the gold glyph and amount in the item menu; the shop uses index 1 of both
     * arrays, and the trade menu mixes marginPair[1] with priceLabelXs[0].
     */
    public static final int[] marginPair = {165, 155};
    public static final int[] priceLabelXs = {191, 180};
    /**
     * Each row holds two, four or six numbers, that is one, two or three x,y pairs.
     */
    public static final int[][] anchorPositions = {{188, 156}, {192, 108, 192, 204}, {180, 76, 188, 156, 196, 236}};
    public static final int[][] anchorOffsets = {{56, 156}, {48, 108, 48, 208}, {56, 76, 48, 156, 40, 236}};
    /**
     * One width and height pair per row of anchorPositions.
     */
    public static final int[][] anchorSizes = {{100, 180}, {100, 180}, {100, 180}};

    /**
     * 获取或创建指定索引的图标字体资源
     */
    public static BitmapFont getIcon(final int i) {
        // Loads on first request only; later calls return the cached font until releaseIcons
        // clears it.
        if (BattleUi.iconSets[i] == null) {
            if (i == 4) {
                BattleUi.iconSets[i] = new BitmapFont("jinhua_icons", 0, true);
            } else if (i == 5) {
                BattleUi.iconSets[i] = new BitmapFont("yh_icons", 0, true);
            } else if (i == 1) {
                BattleUi.iconSets[i] = new BitmapFont("shuxing_icons", 0, true);
            } else if (i == 0) {
                BattleUi.iconSets[i] = new BitmapFont("wupin_icons", 0, true);
            } else if (i == 2) {
                BattleUi.iconSets[i] = new BitmapFont("cj_icons", 0, true);
            } else if (i == 3) {
                BattleUi.iconSets[i] = new BitmapFont("task_icons", 0, true);
            }
        }
        // An index outside 0 to 5 throws ArrayIndexOutOfBoundsException at the array access above;
        // within range every index has a branch, so the result is not null.
        return BattleUi.iconSets[i];
    }

    /**
     * 释放所有已加载的图标字体资源，并将数组元素置空
     */
    public static void releaseIcons() {
        // Nothing is freed unless GameState.paused is set; otherwise the cached fonts stay loaded.
        if (GameState.paused) {
           int i = 0;
            while (i < BattleUi.iconSets.length) {
                if (BattleUi.iconSets[i] != null) {
                    // Each font is released before its slot is cleared, and the null lets getIcon
                    // reload that set on its next call.
                    BattleUi.iconSets[i].release();
                    BattleUi.iconSets[i] = null;
                }
                i++;
            }
        }
        return;
    }
    public static void drawPopup(int entityIndex, int animationId, String name, String message) {
    // The placeholder name is swapped for GameState.label, so a script can refer to that label
    // without knowing its value.
    if ("<PLN>".equals(name)) {
        name = GameState.label;
    }
    
    // The popup always uses the banner area: x 0, y 260, width 240, height 60.
    int[] overlay = bannerRect;
    GameCanvas2 canvas = GameMain.getCanvas();
    Graphics g = canvas.getGraphics();
    
    // Animate the panel opening in two steps
    for (int i = 0; i < 2; i++) {
        GameUtils.startFrameDelay();
        drawPanel(overlay[0], overlay[1], overlay[2] / 3 * i, overlay[3] / 3 * i);
        // The buffer is flushed every step so the partly opened panel reaches the screen before
        // the next frame.
        canvas.flushBuffer();
        GameUtils.waitForDelay();
    }
    
    // Draw entity sprite if valid
    if (entityIndex >= 0 && GameMain.scene.nodes[entityIndex] != null && GameMain.scene.nodes[entityIndex].sprite != null) {
        // The animation is set just before drawing, so the sprite shows animationId in this popup.
        GameMain.scene.nodes[entityIndex].setAnimation(animationId, true);
        GameMain.scene.nodes[entityIndex].drawSprite(g, GameCanvas2.screenWidth - 80, GameCanvas2.screenHeight - 60);
    }
    
    // Draw speaker name if provided
    if (name != null && name.length() > 0) {
        GameMain.getCanvas();
        int w = GameCanvas2.smallFont.stringWidth(name);
        GameMain.getCanvas();
        int h = GameCanvas2.fontHeight;
        int x = overlay[0] + 5;
        // Places the name just above the banner: with y 260 the text line sits at 256 minus the
        // font height.
        int y = overlay[1] - h - 4;
        // The box has 5 pixels of padding on each side around the text measured with smallFont.
        drawPanel(x - 5, y - 5, w + 10, h + 10);
        drawClippedText(g, x, y - 2, 15133435, 10728183, 0, name, 0);
    }
    
    // Draw message text box
    showMessage(overlay, message, true);
    return;
}
    public static void handleMenuAction(int n)
    {
       // The scene is suspended before any sub-screen runs and paused again afterwards, so every
       // case, including unknown ones, leaves the scene in the same state.
       GameMain.scene.suspend();

       switch (n)
       {
       case 0:
           showEvolutionGuide();
           break;
       case 1:
           showTutorial();
           break;
       case 2:
           // The popup shows only while stats[20] is 1 and ready is true; clearing
           // ready afterwards stops it from repeating while the flag stays false.
           if (GameMain.stats[20] == 1 && GameCanvas.ready)
           {
               // Uses GameState.lastIndex as the sprite index with animation 1; drawPopup skips
               // the portrait if that node is absent.
               drawPopup(GameState.lastIndex, 1, "\u73cd\u59ae\u5f17", "可以给公主买衣服了。");
               GameCanvas.ready = false;
           }

           // The clothing screen runs whether or not the popup was shown.
           runClothingScreen();
           break;
       default:
           break;
       }

       GameMain.scene.pause();
       return;
    }

    public static void drawRect(final int[] panelRect) {
        // Only the first four entries, position and size, are used; any colour values after them
        // are ignored here.
        drawPanel(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
        return;
    }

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


    /**
     * Draws one frame of a scrolling menu, handles up and down keys, and returns the cursor index.
     * items[r] holds one column of entries stacked top to bottom, so the cursor counts entries of
     * items[0], and colOffsets[r] shifts column r. Drawing happens before input is read, so a key
     * press shows on the next call. An empty items array or empty first column draws only the
     * frame and returns 0, leaving all state untouched.
     */
    public static int drawSelectableMenu(Graphics g, int[] bounds, String[][] items, int[] colOffsets, int rowSpacing, boolean showCursor, BitmapFont iconFont, boolean needRefresh) {
        if (items.length == 0 || items[0].length == 0) {
            drawRect(bounds);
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
            int lineH = GameCanvas2.lineHeight;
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
            drawRect(bounds);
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
                        if (GameCanvas2.isBackPressed()) {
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
            g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            g.clipRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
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
            if (GameCanvas2.anyPressed()) {
                needsRedraw = true;
            }
            if (GameCanvas2.isPressed(1)) {
                // Adding the count before subtracting keeps the modulo non-negative and makes the
                // cursor wrap. With 4 entries, pressing up on 0 gives (0+4-1)%4 = 3, and pressing
                // down on 3 gives (3+4+1)%4 = 0.
                savedCursorY = (savedCursorY + items[0].length - 1) % items[0].length;
            } else if (GameCanvas2.isPressed(16)) {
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
        GameCanvas2 canvas = GameMain.getCanvas();
        Graphics g = canvas.getGraphics();
        String[] lines = GameUtils.splitText(text, "<BR>", GameCanvas2.screenWidth - GameCanvas2.sampleCharWidth * 2);
        int cx = GameCanvas2.screenWidth / 2;
        int lineH = GameCanvas2.lineHeight + 2;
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
            int fadeEnd = GameCanvas2.screenHeight - lineH * 2;
            int fadeStart = lineH * 2;
            for (int ii = 0; ii < lineIdx.length; ++ii) {
                lineIdx[ii] = 0;
                // Lines start below the screen, one line height apart, so they enter one after
                // another.
                lineY[ii] = GameCanvas2.screenHeight + ii * lineH;
            }
            boolean done = false;
            int speed = 2;
            int fastSpeed = 5;
            while (!done) {
                GameUtils.startFrameDelay();
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                done = true;
                for (int ii = 0; ii < lines.length; ++ii) {
                    g.setColor(textR[lineIdx[ii]], textG[lineIdx[ii]], textB[lineIdx[ii]]);
                    int textCol = g.getColor();
                    g.setColor(outlineR[lineIdx[ii]], outlineG[lineIdx[ii]], outlineB[lineIdx[ii]]);
                    int outCol = g.getColor();
                    GameUtils.drawOutlinedText(g, lines[ii], cx, lineY[ii], outCol, textCol, 17);
                    lineY[ii] = lineY[ii] - speed;
                    if (GameCanvas2.anyKeyHeld()) {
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
            int lineIdx = (GameCanvas2.screenHeight - lines.length * lineH) / 2;
            for (i = 0; i < n; ++i) {
                GameUtils.startFrameDelay();
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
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
                g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                g.setColor(textR[n - 1], textG[n - 1], textB[n - 1]);
                int textCol = g.getColor();
                g.setColor(outlineR[n - 1], outlineG[n - 1], outlineB[n - 1]);
                int outCol = g.getColor();
                for (int j = 0; j < lines.length; ++j) {
                    GameUtils.drawOutlinedText(g, lines[j], cx, lineIdx + j * lineH, outCol, textCol, 17);
                }
                canvas.flushBuffer();
                if (GameCanvas2.anyPressed()) {
                    i = 30;
                }
                GameUtils.waitForDelay();
            }
            // Fades out by walking the palette from step 4 back down to 0.
            for (int ii2 = 0; ii2 < 5; ++ii2) {
                GameUtils.startFrameDelay();
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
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
     * Blocks until confirm or cancel, redrawing the menu every frame with showOptionMenu. It returns
     * returnValues[index] on confirm and -1 on cancel. A null returnValues maps each index to
     * itself. The scroll offset is reset first so the menu opens at the top.
     */
    public static int selectMenuItem(int[] bounds, String[][] items, int[] colOffsets, int rowSpacing, int[] returnValues, BitmapFont iconFont, boolean canvasType) {
        if (returnValues == null) {
            returnValues = new int[items[0].length];
            for (int i = 0; i < items[0].length; ++i) {
                returnValues[i] = i;
            }
        }
        setOffset(0, 0);
        GameCanvas2 canvas = GameMain.getCanvas();
        Graphics g = canvas.getGraphics();
        int[] layout = insetRect(bounds);
        boolean done = false;
        counter = 0;
        int selectedIdx = 0;
        while (!done) {
            GameUtils.startFrameDelay();
            selectedIdx = BattleUi.showOptionMenu(g, layout, items, colOffsets, rowSpacing, true, iconFont);
            if (canvasType) {
                drawArrows(true, true, 0, GameCanvas2.screenHeight, GameCanvas2.screenWidth);
            }
            canvas.flushBuffer();
            if (GameCanvas2.isBackPressed()) {
                done = true;
            } else if (GameCanvas2.isRightSoftPressed()) {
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
     * Uses the default behaviour of selectFromListOptions: resets the scroll with setOffset and
     * draws the arrows.
     */
    public static int selectFromList(int[] bounds, String[] items, int[] returnValues, boolean titleVisible) {
        return BattleUi.selectFromListOptions(bounds, items, returnValues, titleVisible, true, true);
    }

    /**
     * Wraps a flat item list into a single column with x offset 0 and runs the same confirm and
     * cancel loop as selectMenuItem. It returns -1 on cancel, otherwise the mapped value.
     * showTitle controls whether setOffset(0, 0) runs first, and hasLabel controls whether the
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
            setOffset(0, 0);
        }
        GameCanvas2 canvas = GameMain.getCanvas();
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
                drawArrows(true, true, 0, GameCanvas2.screenHeight, GameCanvas2.screenWidth);
            }
            canvas.flushBuffer();
            if (GameCanvas2.isBackPressed()) {
                done = true;
            } else if (GameCanvas2.isRightSoftPressed()) {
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
        g.clipRect(0, y, GameCanvas2.screenWidth, GameCanvas2.lineHeight / 2 + 1);
        g.setClip(0, y, GameCanvas2.screenWidth, GameCanvas2.lineHeight / 2 + 1);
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
        GameCanvas2 canvas = GameMain.getCanvas();
        Graphics g = canvas.getGraphics();
        int[] inner = insetRect(bounds);
        if (showFrame) {
            drawRect(bounds);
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
        String text = "\u4e00\u540d\u68a6\u60f3\u6210\u4e3a\u5927\u9a6f\u517d\u5e08\u7684\u70ed\u8840\u5c11\u5e74\uff0c\u5728\u5bfb\u627e\u5e7b\u517d\u65e0\u7684\u8fc7\u7a0b\u4e2d\uff0c\u5076\u9047\u5f02\u4e16\u6076\u9b54\u5c11\u5973\u548c\u66b4\u529b\u738b\u56fd\u516c\u4e3b\u3002\u5728\u5766\u5c3c\u4e9a\u7684\u5386\u53f2\u4e0a\uff0c\u4ed6\u4eec\u5c06\u8c31\u5199\u4e00\u66f2\u600e\u6837\u7684\u602a\u517d\u4f20\u5947\uff1f<BR>\u64cd\u4f5c\u8bf4\u660e\uff1a<BR>\u4e0a\uff082\u952e\uff09\uff1a\u83dc\u5355\u5411\u4e0a/\u89d2\u8272\u5411\u4e0a\u79fb\u52a8<BR>\u4e0b\uff088\u952e\uff09\uff1a\u83dc\u5355\u5411\u4e0b/\u89d2\u8272\u5411\u4e0b\u79fb\u52a8<BR>\u5de6\uff084\u952e\uff09\uff1a\u83dc\u5355\u5411\u5de6/\u89d2\u8272\u5411\u5de6\u79fb\u52a8<BR>\u53f3\uff086\u952e\uff09\uff1a\u83dc\u5355\u5411\u53f3/\u89d2\u8272\u5411\u53f3\u79fb\u52a8<BR>\u4e2d\uff085\u952e\uff09\uff1a\u786e\u5b9a/\u5bf9\u8bdd<BR>"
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
        int len = GameCanvas2.smallFont.stringWidth(tmp);
        GameMain.getCanvas();
        i = len / GameCanvas2.sampleCharWidth;
        if (i == 0) {
            i = 1;
        } else {
            int scaled = len * 100 / i;
            GameMain.getCanvas();
            if (scaled != GameCanvas2.sampleCharWidth * 100) {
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
        String[] lines = GameUtils.splitMarkedText(text, "<BR>", GameCanvas2.sampleCharWidth * 10);
        int maxLineWidth = 0;
        for (int i = 0; i < lines.length; ++i) {
            int lineWidth = BattleUi.countLines(lines[i]);
            if (lineWidth <= maxLineWidth) continue;
            maxLineWidth = lineWidth;
        }
        int[] bounds = BattleUi.computeLayout(maxLineWidth, lines.length);
        GameCanvas2 canvas = GameMain.getCanvas();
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
        Settings.upload("record/Record", Settings.buildPayload());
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
                GameMain.scene.unload();
            }
            BattleUi.drawTitleScreen(50);
            if (GameMain.scene != null) {
                GameMain.scene.suspend();
            }
            BattleUi.drawTitleScreen(100);
        }
        BattleUi.uploadRecord();
        if (doUpload) {
            if (GameMain.scene != null) {
                GameMain.scene.preloadResources();
            }
            if (GameMain.scene != null) {
                GameMain.scene.pause();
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
                GameState.yesNoOptions, true)) {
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
        currentMenu.run("http://games.example/record/ladder.jsp?x6id=" + Settings.getSessionKey());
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
        GameCanvas2 canvas = GameMain.getCanvas();
        Graphics g = canvas.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        g.setColor(16777215);
        int[] bounds = BattleUi.computeLayout(8, 8);
        BattleUi.showMessageFull(bounds, tips[lastSelection], false, false);
        int imgW = borderImage.getWidth();
        int xMax = GameCanvas2.screenWidth - imgW;
        int drawW = borderImage.getWidth() * s / 100;
        g.drawImage(borderImage, xMax, GameCanvas2.screenHeight - bot, 0);
        g.setClip(xMax, 0, drawW, GameCanvas2.screenHeight);
        g.drawImage(shadowImage, xMax, GameCanvas2.screenHeight - bot, 0);
        // Restores the full-screen clip so the narrowed progress clip does not affect later
        // drawing.
        g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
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

    /*
     * Runs several full-screen menus of the game: a nine-entry outfit browser, the top-level menu
     * dispatcher, a help menu, a five-element monster browser and the save, load and music menu. Each
     * interactive screen is a loop that draws into the canvas graphics, flushes the buffer, then reads
     * key state, with frame pacing from GameUtils.startFrameDelay and waitForDelay around the loop
     * body. Shared static state links them: frameCount is reused as the outfit index and as the help
     * choice, and counter and savedCursorY are captured before a sub-screen runs so setOffset can
     * restore the list position afterwards.
     */

    // Fitting room: browse nine outfits, buy locked ones or put on owned ones.
    public static void runClothingScreen() {
        // The check comes before the scene is suspended, so this early return needs no matching
        // resume.
        if (!GameState.transferFlags[1]) {
            showTitledMessage("\u73cd\u59ae\u5f17\u7684\u8bd5\u8863\u95f4\uff0c\u5728\u73cd\u59ae\u5f17\u52a0\u5165\u961f\u4f0d\u540e\u624d\u4f1a\u5f00\u542f\u3002");
            return;
        }
        // The scene stays suspended for the whole loop; the loop has no other exit, so the resume
        // at the end always runs.
        GameMain.scene.suspend();
        GameCanvas2 canvas = GameMain.getCanvas();
        Graphics graphics = canvas.getGraphics();
        // Sprites come back in request order: the first six are copied into spriteSet, one per
        // outfit 0 to 5, and the seventh has one animation per outfit index.
        BitmapFont[] sprites = BitmapFont.loadSprites(
                new String[]{"a_gz00", "a_gz01", "a_gz02", "a_gz03", "a_gz04", "a_gz05", "cloth"});
        BitmapFont clothSprite = sprites[6];
        BitmapFont[] spriteSet = new BitmapFont[6];
        for (int idx = 0; idx < spriteSet.length; idx++) {
            spriteSet[idx] = sprites[idx];
        }
        Object placeholder = null;
        boolean done = false;
        // Here frameCount is the current outfit, 0 to 8; resetting it makes the screen always open
        // on the first outfit.
        frameCount = 0;
        int spriteFrame = 0;
        // When the previewed animation finishes, all six sprites switch to
        // frameOrder[spriteFrame], so the animations play in the order 0, 2, 1, 3, 4, 6, 5, 7 and
        // then repeat.
        int[] frameOrder = {0, 2, 1, 3, 4, 6, 5, 7};
        String[] statusTexts = {"\u5df2\u8d2d\u4e70", "\u672a\u8d2d\u4e70", "\u5df2\u88c5\u5907"};
        String[] buyLabels = {"\u8d2d\u4e70", "\u53d6\u6d88"};
        String[] wearLabels = {"\u7a7f\u4e0a", "\u8fd4\u56de"};
        String[] confirmLabels = {"\u662f\u7684", "\u53d6\u6d88"};
        int spare = 0;
        while (!done) {
            GameUtils.startFrameDelay();
            drawRect(panelRect);
            drawOutlinedTextAligned(graphics, 35 + layoutOffsets[15], 5, panelRect[4], panelRect[5], "\u73cd\u59ae\u5f17\u7684\u8bd5\u8863\u95f4", 0);
            drawRect(columnRect);
            drawRect(columnRectRight);
            drawRect(leftPanelRect);
            drawRect(rightPanelRect);
            showMessage(barRect, ItemData.effectDescriptions[frameCount], false);
            drawOutlinedTextAligned(graphics, 44 + layoutOffsets[2], 90 + layoutOffsets[16], leftPanelRect[4], leftPanelRect[5], ItemData.outfitNames[frameCount], 17);
            // 0 = bought, 1 = not bought, 2 = equipped
            int state = 1;
            if (GameState.featureUnlocked[frameCount]) {
                state = 0;
            }
            // Equipped overrides bought: an owned outfit whose index equals GameState.phase shows
            // status 2.
            if (GameState.phase == frameCount) {
                state = 2;
            }
            // Outfits 6 to 8 count as equipped as soon as they are owned, whatever the phase; for
            // example outfit 7 unlocked gives state 2.
            if (frameCount >= 6 && frameCount <= 8 && GameState.featureUnlocked[frameCount]) {
                state = 2;
            }
            drawOutlinedTextAligned(graphics, 130 + layoutOffsets[17], 90 + layoutOffsets[16], leftPanelRect[4], leftPanelRect[5], statusTexts[state], 17);
            drawSprite(numberIcons, -2 + layoutOffsets[2], 100, 2);
            drawSprite(numberIcons, 80 + layoutOffsets[2], 100, 3);
            clothSprite.setAnimation(frameCount, true);
            clothSprite.drawSprite(graphics, 43 + layoutOffsets[3], 75 + layoutOffsets[3]);
            // Only outfits 0 to 5 have a preview sprite, and spriteSet has six entries, so this
            // bound also keeps the index in range.
            if (frameCount < 6) {
                spriteSet[frameCount].drawSprite(graphics, 130 + layoutOffsets[17], 75 + layoutOffsets[3]);
            }
            // All six sprites advance every frame, so switching outfits shows an animation already
            // in step with the others.
            for (int k = 0; k < spriteSet.length; k++) {
                spriteSet[k].advanceFrame();
            }
            if (frameCount < 6 && spriteSet[frameCount].animEnded) {
                for (int k = 0; k < spriteSet.length; k++) {
                    spriteSet[k].setAnimation(frameOrder[spriteFrame], true);
                }
                // spriteFrame wraps from 7 back to 0, matching the eight entries of frameOrder.
                spriteFrame = (spriteFrame + 1) % 8;
            }
            drawArrows(true, true, barRect[0], barRect[1] + barRect[3], barRect[2]);
            canvas.flushBuffer();
            // The right soft key ends the screen, but a confirmed wear request below can also set
            // done in the same frame.
            done = GameCanvas2.isRightSoftPressed();
            // A pending request in pageIndex 1 is consumed by resetting it to 0 and asks whether
            // to put the outfit on; it is only honoured for outfits 0 to 5, and confirming sets
            // the phase and refreshes the scene.
            if (pageIndex == 1 && frameCount < 6) {
                pageIndex = 0;
                if (showChoiceMenu("\u8981\u7a7f\u4e0a\u8fd9\u4ef6\u8863\u670d\u5417\uff1f", confirmLabels, false) == 0) {
                    done = true;
                    GameState.phase = frameCount;
                    GameMain.scene.applyTheme();
                }
            } else if (GameCanvas2.isPressed(64)) {
                // Adding 8 modulo 9 steps back with wraparound, so outfit 0 goes to 8; key mask 4
                // below steps forward, so 8 goes to 0.
                frameCount = (frameCount + 8) % 9;
            } else if (GameCanvas2.isPressed(4)) {
                frameCount = (frameCount + 1) % 9;
            } else if (GameCanvas2.isBackPressed()) {
                int noSelection = -1;
                int choice;
                // Unbought outfits offer the buy labels; bought or equipped ones offer the wear
                // labels.
                if (state == 1) {
                    choice = selectFromList(computeLayout(2, 2), buyLabels, null, false);
                } else {
                    choice = selectFromList(computeLayout(2, 2), wearLabels, null, false);
                }
                // The first option on a bought outfit equips it by setting the phase to the outfit
                // index and closes the screen; the first option on an equipped outfit changes
                // nothing.
                if (choice == 0 && state == 0) {
                    done = true;
                    GameState.phase = frameCount;
                    GameMain.scene.applyTheme();
                } else if (choice == 0 && state == 1) {
                    // Each outfit maps to a purchase id: 1 to 5, 2 to 6, 3 to 9, 4 to 7, 5 to 8,
                    // and 6 to 8 all share id 4; outfit 0 has no purchase.
                    if (frameCount == 1 && !GameState.buyItem(5)) {
                    }
                    if (frameCount == 2 && !GameState.buyItem(6)) {
                    }
                    if (frameCount == 3 && !GameState.buyItem(9)) {
                    }
                    if (frameCount == 4 && !GameState.buyItem(7)) {
                    }
                    if (frameCount == 5 && !GameState.buyItem(8)) {
                    }
                    if (frameCount >= 6 && frameCount <= 8 && !GameState.buyItem(4)) {
                    }
                    System.out.println(new StringBuffer().append(" sel = ").append(frameCount).toString());
                }
            }
            GameUtils.waitForDelay();
        }
        GameMain.scene.pause();
    }

    /**
     * Top-level menu loop: it ends when the list is cancelled with -1, when the save or help menu
     * returns true, or immediately when the item menu returns true.
     */
    public static void runMainMenu() {
        int choice = 0;
        boolean done = false;
        while (choice != -1 && !done) {
            GameMain.scene.renderFrame(GameMain.getGraphics());
            choice = selectFromList(computeLayout(4, mainMenuLabels.length), mainMenuLabels, null, true);
            // The main list's scroll state is kept before sub-screens reset it to 0, 0, and it is
            // restored after the sub-screen so the cursor comes back to the same entry.
            int savedCounter = counter;
            int savedScroll = savedCursorY;
            setOffset(0, 0);
            if (choice == 2) {
                runFormationMenu();
            } else if (choice == 1) {
                int subIndex = 0;
                // Pet loop: pick a pet, then walk its party screens; a -1 from the pet list leaves
                // back to the main menu.
                while (true) {
                    if (subIndex == -1) {
                        break;
                    }
                    GameMain.scene.renderFrame(GameMain.getGraphics());
                    int pet = selectPetFromList();
                    if (pet == -1) {
                        break;
                    }
                    // Each selectPartyMember call receives the previous result as its starting
                    // member, and any negative result ends the walk and returns to the pet list.
                    for (; pet >= 0; pet = selectPartyMember(GameState.party, pet)) {
                    }
                    subIndex = 0;
                }
            } else if (choice == 3) {
                if (runItemMenu()) {
                    return;
                }
            } else if (choice == 4) {
                showStatsMenu();
            } else if (choice == 5) {
                GameMain.scene.renderFrame(GameMain.getGraphics());
                int a1 = selectFromList(computeLayout(4, 2), menuLabels, null, true);
                setOffset(0, 0);
                if (a1 == 0) {
                    promptAndSaveName();
                } else if (a1 == 1) {
                    showTitleAndLadder(true, true);
                }
            } else if (choice == 6) {
                showQuestMenu();
            } else if (choice == 7) {
                runElementScreen();
            } else if (choice == 0) {
                // The save and help menus report whether the main menu should close as well.
                done = runSaveMenu();
            } else if (choice == 8) {
                done = runHelpMenu();
            }
            setOffset(savedCounter, savedScroll);
        }
    }

    // Help menu: shows the chosen topic's text or opens the matching operation screen.
    public static boolean runHelpMenu() {
        if (GameMain.scene != null) {
            GameMain.scene.renderFrame(GameMain.getGraphics());
        }
        boolean done = false;
        frameCount = 0;
        // Each handled topic sets done, so one call handles at most one selection; a cancel
        // returns -1 and exits with done still false.
        while (frameCount != -1 && !done) {
            frameCount = selectFromList(computeLayout(4, 5), mainMenuItems, null, false);
            GameMain.scene.renderFrame(GameMain.getGraphics());
            // Resets the list offsets so the topic screen starts unscrolled.
            setOffset(0, 0);
            if (frameCount == 0) {
                showTitledMessage("\u5f3a\u5927\u7684\u7b26\u6587\u7cfb\u7edf\u53ef\u4ee5\u8ba9\u4f60\u7684\u602a\u517d\u53d8\u5f97\u66f4\u4e3a\u5f3a\u58ee\uff0c\u53ea\u9700\u70b9\u51fb \u602a\u517d\u5c5e\u6027-\u9009\u62e9\u602a\u517d-\u7b26\u6587 \u5373\u53ef\u9009\u62e9\u9576\u5d4c\u3002\u4e24\u4e2a\u76f8\u540c\u7684\u7b26\u6587\u53ef\u4ee5\u5408\u6210\u4e00\u4e2a\u66f4\u9ad8\u7ea7\u7684\u7b26\u6587\uff0c\u9576\u5d4c\u6570\u4e2a\u7279\u5b9a\u79cd\u7c7b\u7684\u7b26\u6587\u8fd8\u4f1a\u89e6\u53d1\u7279\u6b8a\u5c5e\u6027\u54e6\u3002");
                done = true;
                continue;
            }
            if (frameCount == 1) {
                showTitledMessage("\u53ea\u8981\u6536\u96c6\u4e00\u5b9a\u7684\u6750\u6599\uff0c\u6ee1\u8db3\u4e00\u5b9a\u7684\u6761\u4ef6\u5c31\u53ef\u4ee5\u628a\u81ea\u5df1\u7684\u5ba0\u7269\uff0c\u8fdb\u5316\u4e3a\u66f4\u5f3a\u5927\u7684\u9ad8\u9636\u5ba0\u7269\u3002\u53ea\u9700\u70b9\u51fb\u602a\u517d\u5c5e\u6027-\u8fdb\u5316\u5ba0\u7269\u5373\u53ef\u8fdb\u884c\u64cd\u4f5c\u3002");
                done = true;
                continue;
            }
            if (frameCount == 2) {
                showTitledMessage("\u60a8\u60f3\u62e5\u6709\u5ba0\u7269\u5546\u5e97\u4e48\uff1f\u60a8\u60f3\u62e5\u6709\u66f4\u5927\u7684\u5ba0\u7269\u4ed3\u5e93\u4e48\uff1f\u60a8\u60f3\u8d2d\u4e70\u66f4\u591a\u7684\u9053\u5177\u4e48\uff1f\u53ea\u9700\u8981\u5230\u7687\u57ce\u7684\u8bae\u4f1a\u63d0\u4ea4\u4f60\u7684\u8bae\u9898\uff0c\u4ee5\u4e0a\u613f\u671b\u5c31\u5747\u53ef\u5b9e\u73b0\u3002");
                done = true;
                continue;
            }
            // Entries 3 and 4 open operation screens through handleMenuAction with 0 and 1 instead
            // of showing text.
            if (frameCount == 3) {
                handleMenuAction(0);
                done = true;
                continue;
            }
            if (frameCount == 4) {
                handleMenuAction(1);
                done = true;
            }
        }
        // True when a topic was handled and false on cancel; runMainMenu uses this to decide
        // whether it closes too.
        return done;
    }

    // Element browser: the top row picks one of five elements, the list below shows
    // its monsters by rank; choosing one opens its evolution chain.
    public static void runElementScreen() {
        if (GameMain.scene != null) {
            GameMain.scene.renderFrame(GameMain.getGraphics());
        }
        GameCanvas2 canvas = GameMain.getCanvas();
        Graphics graphics = canvas.getGraphics();
        int fontWidth = GameCanvas2.sampleCharWidth;
        int fontHeight = GameCanvas2.lineHeight;
        String[] elementNames = {"\u98ce", "\u96f7", "\u571f", "\u6c34", "\u706b"};
        int[] rowYs = {45, 80, 115, 150, 185};
        // Centres one text line inside the header: with a line height of 16, 0 + (48 - 16) / 2 =
        // 16. It is passed as the second coordinate of each element label, and rowYs gives the
        // first.
        int labelX = topBarRect[1] + (topBarRect[3] - fontHeight) / 2;
        int defaultColor = colorWhite;
        boolean done = false;
        int selected = 0;
        int spare = 0;
        int refresh = 1;
        // Filled before the loop so levelIds is never null; refresh starts at 1, so the first
        // frame reloads it anyway.
        int[] levelIds = ItemData.findMonstersByRank(selected);
        String[][] levelLabels = new String[1][];
        // Centres a column six characters wide: with a character width of 12, 240 / 2 - 36 = 84.
        int listX = topBarRect[2] / 2 - GameCanvas2.sampleCharWidth * 3;
        int[] columnX = {listX};
        while (!done) {
            GameUtils.startFrameDelay();
            // The monster list and its labels are rebuilt only when the element changes, not every
            // frame; each label is the monster's type, a fixed suffix, a space and its name.
            if (refresh != 0) {
                refresh = 0;
                levelIds = ItemData.findMonstersByRank(selected);
                levelLabels[0] = new String[levelIds.length];
                for (int k = 0; k < levelIds.length; k++) {
                    levelLabels[0][k] = new StringBuffer().append(ItemData.getMonsterType(levelIds[k])).append("\u9636 ").append(ItemData.getMonsterName(levelIds[k])).toString();
                }
            }
            drawRect(topBarRect);
            for (int k = 0; k < elementNames.length; k++) {
                int color = colorWhite;
                if (k == selected) {
                    color = highlightRect[4];
                }
                drawOutlinedText(graphics, rowYs[k], labelX, color, selectedIndex, elementNames[k]);
            }
            // Draws the single-column list and returns the highlighted row, which is used as the
            // index into levelIds when the back key is pressed.
            int choice = showOptionMenu(graphics, listRect, levelLabels, columnX, 1, false);
            canvas.flushBuffer();
            done = GameCanvas2.isRightSoftPressed();
            if (GameCanvas2.isPressed(64)) {
                // Adding the length before the modulo keeps the result non-negative, so 0 wraps to
                // 4; resetting the offsets starts the new element's list at the top.
                selected = (selected - 1 + elementNames.length) % elementNames.length;
                refresh = 1;
                setOffset(0, 0);
            } else if (GameCanvas2.isPressed(4)) {
                // Steps forward with wraparound, so element 4 goes back to 0.
                selected = (selected + 1 + elementNames.length) % elementNames.length;
                refresh = 1;
                setOffset(0, 0);
            } else if (GameCanvas2.isBackPressed()) {
                browseMonsterInfo(levelIds[choice]);
            }
            GameUtils.waitForDelay();
        }
    }

    /**
     * Save and options menu: it loops until cancel or until an entry that leaves the menu, and
     * returns true only after a load attempt or a return to the title.
     */
    private static boolean runSaveMenu() {
        int choice = 0;
        boolean done = false;
        while (choice != -1 && !done) {
            GameMain.scene.renderFrame(GameMain.getGraphics());
            // The music label is rewritten on every pass, so it always shows the current setting
            // after a toggle.
            if (GameUtils.musicEnabled) {
                saveMenuItems[2] = "\u97f3\u4e50\uff1a\u5f00";
            } else {
                saveMenuItems[2] = "\u97f3\u4e50\uff1a\u5173";
            }
            choice = selectFromList(computeLayout(4, saveMenuItems.length), saveMenuItems, null, true);
            int savedCounter = counter;
            int savedScroll = savedCursorY;
            setOffset(0, 0);
            if (choice == 0) {
                // Writes the save to both slot 1 and slot 2 before confirming.
                GameMain.saveSlot(1);
                GameMain.saveSlot(2);
                showTitledMessage("\u4fdd\u5b58\u5b8c\u6bd5\u3002");
            } else if (choice == 1) {
                // When loadGame succeeds the scene resumes, and otherwise a message is shown;
                // either way done is set, so the main menu closes as well.
                if (GameMain.loadGame(false)) {
                    GameMain.resumeScene();
                } else {
                    showTitledMessage("\u6ca1\u6709\u4efb\u4f55\u5b58\u6863\u3002");
                }
                done = true;
            } else if (choice == 2) {
                // Turning music on restarts the current track, and turning it off stops playback.
                GameUtils.musicEnabled = !GameUtils.musicEnabled;
                if (GameUtils.musicEnabled) {
                    GameUtils.playMusic(GameUtils.currentMusic, false);
                } else {
                    GameUtils.stopMusic();
                }
            } else if (choice == 3) {
                // Switches the game to state 2 and hides the scene before closing both menus.
                GameMain.setState(2);
                GameMain.scene.running = false;
                done = true;
            }
            setOffset(savedCounter, savedScroll);
        }
        return done;
    }

    /*
     * Runs the battle-related modal screens on the game canvas: a two-column depot screen that moves,
     * drops or views monsters between GameState.party and GameState.storedMonsters, a three-slot
     * formation editor over GameState.battleSlots, an achievement popup, a pet picker and an evolve
     * loop. Each screen runs its own frame loop, bracketed by GameUtils.startFrameDelay and
     * waitForDelay, and polls keys through GameCanvas2 static methods. Each frame is drawn into the
     * canvas buffer and flushed once. The list screens share static state with the list helpers:
     * setOffset is called with a scroll offset and cursor before drawSelectableMenu, and counter and
     * savedCursorY are read back afterwards. The int arrays are panel rectangles plus colors, and
     * layoutOffsets and itemCounts add indexed pixel nudges.
     */

    /**
     * Blocks in its own frame loop until the right soft key is pressed, redrawing both columns and
     * the stats bar on every pass; all changes go straight into the GameState arrays.
     */
    public static void runBattleSetup() {
    	
        final String[] depotLocationLabels = {"\u7a7a", "\u8eab\u4e0a", "\u4ed3\u5e93"};
        // Row is chosen by side (0 party, 1 storage); the chosen index means 0 move to the other
        // side, 1 discard, 2 view.
        final String[][] depotActionLabels = {{"\u5b58\u653e", "\u4e22\u5f03", "\u67e5\u770b"}, {"\u53d6\u51fa", "\u4e22\u5f03", "\u67e5\u770b"}};
        String[] leftTabLabel = {"", ""};
        GameCanvas2 canvas = GameMain.getCanvas();
        Graphics graphics = canvas.getGraphics();
        Actor[] party = GameState.party;
        Actor[] stored = GameState.storedMonsters;
        
        // Maps each visible row to its slot in the source array, with rows packed to the front and
        // the rest set to -1; both maps are rebuilt on refresh.
        int[] partyIndex = new int[GameState.party.length];
        int[] storedIndex = new int[GameState.storedMonsters.length];
        int lineHeight = GameCanvas2.lineHeight;
        int exit = 0;
        // One-element wrappers so drawSelectableMenu receives a String[][]; the inner array is
        // replaced, sized exactly, on each refresh.
        String[][] partyNames = new String[1][];
        String[][] storedNames = new String[1][];
        // Non-null entries in the party (index 0) and in storage (index 1).
        int[] counts = new int[]{0, 0};
        
        for (int i = 0; i < party.length; ++i) {
            if (party[i] != null) {
                ++counts[0];
            }
        }
        
        for (int i = 0; i < stored.length; ++i) {
            if (stored[i] != null) {
                ++counts[1];
            }
        }

        // Starts at 1 so the first pass builds the index maps and name lists before anything is
        // drawn.
        int refresh = 1;
        int[] cursor = new int[]{0, 0};
        // Keeps the storage cursor inside a nine-row window: cursor 12 with scroll 0 gives 12 - 0
        // > 8, so scroll becomes 4.
        int storedScroll = 0;
        int side = 0;
        int[] itemHeights = new int[]{20};
        int textColor = dialogBounds[4];
        int outlineColor = dialogBounds[5];
        int partyOffset = 0;
        int storedOffset = 0;
        int unusedCounter = 0;
        Object selectedActor = null;
        Object shownActor = null;

        while (exit == 0) {
        	GameUtils.startFrameDelay();
            Actor selected = null;

            // Resolved before input is handled, so the stats bar shows the row focused at the
            // start of the frame; on the first pass partyIndex still holds Java's default zeros
            // and reads slot 0 directly.
            if (cursor[side] >= 0) {
                if (side == 0 && partyIndex[cursor[side]] >= 0) {
                    selected = party[partyIndex[cursor[side]]];
                } else if (side == 1 && storedIndex[cursor[side]] >= 0) {
                    selected = stored[storedIndex[cursor[side]]];
                }
            }

            // Keys 64 or 4 toggle the focused column; the right soft key exits only in a frame
            // where neither of them is pressed.
            if (!GameCanvas2.isPressed(64) && !GameCanvas2.isPressed(4)) {
                if (GameCanvas2.isRightSoftPressed()) {
                    exit = 1;
                }
            } else {
                side = (side + 1) % 2;

                // The storage column cannot take focus while it has no entries.
                if (side == 1 && counts[1] <= 0) {
                    side = 0;
                }
            }
            
            if (counts[0] > 0) {
                // Adding the count before the modulo keeps negative values in range: a cursor of
                // -1 with 5 entries wraps to 4. An empty column gets -1 so the row lookups above
                // are skipped.
                cursor[0] = (cursor[0] + counts[0]) % counts[0];
            } else {
                cursor[0] = -1;
            }

            if (counts[1] > 0) {
                cursor[1] = (cursor[1] + counts[1]) % counts[1];
            } else {
                cursor[1] = -1;
            }

            if (cursor[1] - storedScroll > 8) {
                storedScroll = cursor[1] - 8;
            } else if (cursor[1] - storedScroll < 0) {
                storedScroll = cursor[1];
            }

            // Opens the action menu only for a focused row that maps to a non-null monster.
            if (GameCanvas2.isBackPressed()) {
                needsRedraw = true;
                int index = cursor[side];

                if (index >= 0 && side == 0 && partyIndex[index] >= 0 && party[partyIndex[index]] != null || index >= 0 && side == 1 && storedIndex[index] >= 0 && stored[storedIndex[index]] != null) {
                    int action = selectFromList(computeLayout(2, 3), depotActionLabels[side], (int[]) null, false);

                    if (action == 0 && side == 0) {
                        // On failure, a monster that isInParty gets one message. Otherwise a
                        // storage-full message follows, and buyItem(2) is offered while maxSlots
                        // is under 50; a successful purchase retries the move.
                        if (GameState.moveMonster(partyIndex[index], true)) {
                            refresh = 1;
                        } else if (GameState.isInParty(GameState.party[partyIndex[index]])) {
                            showTitledMessage("\u51fa\u6218\u5ba0\u7269\u65e0\u6cd5\u5b58\u5165\u4ed3\u5e93\uff01");
                        } else {
                            showTitledMessage("\u4ed3\u5e93\u6ee1\u4e86\u65e0\u6cd5\u5b58\u50a8\u66f4\u591a\u7684\u5ba0\u7269\u3002");
                            
                            if (GameState.maxSlots < 50 && GameState.buyItem(2)) {
                                GameState.moveMonster(partyIndex[index], true);
                                refresh = 1;
                            }
                        }
                    } else if (action == 0 && side == 1 && GameState.moveMonster(storedIndex[index], false)) {
                        refresh = 1;
                    } else if (action == 1) {
                        // Monsters that isInParty cannot be discarded; for the others,
                        // showConfirm acts as the yes/no prompt, and a true result nulls the
                        // slot.
                        if (side == 0 && GameState.isInParty(party[partyIndex[index]])) {
                            showTitledMessage("\u51fa\u6218\u602a\u517d\u4e0d\u53ef\u4ee5\u4e22\u5f03\u3002");
                        } else if (side == 0 && showConfirm(graphics, new StringBuffer().append("\u771f\u7684\u8981\u4e22\u5f03[").append(party[partyIndex[index]].name).append(" Lv").append(party[partyIndex[index]].level).append("]\u5417\uff1f").toString())) {
                            party[partyIndex[index]] = null;
                            --counts[side];
                            refresh = 1;
                        } else if (side == 1 && showConfirm(graphics, new StringBuffer().append("\u771f\u7684\u8981\u4e22\u5f03[").append(stored[storedIndex[index]].name).append(" Lv").append(stored[storedIndex[index]].level).append("]\u5417\uff1f").toString())) {
                            stored[storedIndex[index]] = null;
                            --counts[side];
                            refresh = 1;
                        }
                    } else if (action == 2) {
                        // After viewing, compactStored runs and the lists are rebuilt, whichever
                        // side was viewed.
                        if (side == 0 && party[partyIndex[index]] != null) {
                            selectPartyMember(party, partyIndex[index]);
                        } else if (side == 1 && stored[storedIndex[index]] != null) {
                            selectPartyMember(stored, storedIndex[index]);
                        }

                        GameState.compactStored();
                        refresh = 1;
                    }
                }
            }

            // Rebuild: recount both sides, allocate name arrays of exactly that size, reset the
            // maps to -1, then pack them. For example, party {A, null, B} gives partyIndex {0, 2,
            // -1} and names {A, B}.
            if (refresh != 0) {
                refresh = 0;
                int fill = 0;
                counts[0] = 0;
                counts[1] = 0;

                for (int i = 0; i < party.length; ++i) {
                    if (party[i] != null) {
                        ++counts[0];
                    }
                }

                for (int i = 0; i < stored.length; ++i) {
                    if (stored[i] != null) {
                        ++counts[1];
                    }
                }

                partyNames[0] = new String[counts[0]];
                storedNames[0] = new String[counts[1]];

                // If storage has become empty, focus returns to the party column.
                if (counts[1] == 0) {
                    side = 0;
                }

                for (int i = 0; i < party.length; ++i) {
                    partyIndex[i] = -1;
                }

                for (int i = 0; i < party.length; ++i) {
                    if (party[i] != null) {
                        partyIndex[fill] = i;
                        partyNames[0][fill++] = party[i].name;
                    }
                }

                fill = 0;

                for (int i = 0; i < stored.length; ++i) {
                    storedIndex[i] = -1;
                }

                for (int i = 0; i < stored.length; ++i) {
                    if (stored[i] != null) {
                        storedIndex[fill] = i;
                        storedNames[0][fill++] = stored[i].name;
                    }
                }
            }
            
            drawRect(leftPanelBounds);
            drawRect(rightPanelBounds);
            drawRect(bottomBarBounds);
            // Builds labels such as the party label followed by "(3/5)", meaning 3 occupied of
            // party.length 5; storage shows its count over GameState.maxSlots.
            leftTabLabel[0] = new StringBuffer().append(depotLocationLabels[1]).append("(").append(counts[0]).append("/").append(party.length).append(")").toString();
            leftTabLabel[1] = new StringBuffer().append(depotLocationLabels[2]).append("(").append(counts[1]).append("/").append(GameState.maxSlots).append(")").toString();
            graphics.setColor(0x4639c6);
            drawOutlinedText(graphics, leftPanelBounds[0] + 10 + layoutOffsets[4] , leftPanelBounds[1] + 3 + layoutOffsets[5], textColor, outlineColor, leftTabLabel[0]);
            drawOutlinedText(graphics, rightPanelBounds[0] + 10 + layoutOffsets[4], rightPanelBounds[1] + 3 + layoutOffsets[5], textColor, outlineColor, leftTabLabel[1]);
            needsRedraw = true;
            // Each list is seeded with its own offset and cursor. Only the focused list (last
            // argument true) copies counter and savedCursorY back, so the other list keeps its
            // position.
            setOffset(partyOffset, cursor[0]);
            
            drawSelectableMenu(graphics, leftDetailBounds, partyNames, itemHeights, 0, false, null, side == 0);
            if (side == 0) {
                partyOffset = counter;
                cursor[0] = savedCursorY;
            }

            setOffset(storedOffset, cursor[1]);
            	 
            needsRedraw = true;
            drawSelectableMenu(graphics, rightDetailBounds, storedNames, itemHeights, 0,false, null, side == 1);

            if (side == 1) {
                storedOffset = counter;
                cursor[1] = savedCursorY;
            }

            if (selected != null) {
                // Each line is appended to the previous string, so mpLine holds name and level, HP
                // and MP, separated by <BR>.
                String nameLine = new StringBuffer().append(selected.name).append(" ").append("\u7b49\u7ea7\uff1a").append(selected.level).append("<BR>").toString();
                String hpLine = new StringBuffer().append(nameLine).append("\u751f\u547d\uff1a").append(selected.hp).append("<BR>").toString();
                String mpLine = new StringBuffer().append(hpLine).append("\u9b54\u6cd5\uff1a").append(selected.mp).append("<BR>").toString();
                
                showMessage(bottomBarBounds, mpLine, false);
            }
            // Flushes the finished frame, then waits out the rest of the frame time started by
            // startFrameDelay.
            canvas.flushBuffer();
            GameUtils.waitForDelay();
        }

    }
    
    /**
     * Edits the three battle slots. Each slot holds a party index, -1 for empty or -2 for locked.
     * The scene is painted once first as the backdrop.
     */
    public static void runFormationMenu() {
        if (GameMain.scene != null)
            GameMain.scene.renderFrame(GameMain.getGraphics());

        int unusedState = 0;
        byte[] savedSlots = new byte[]{GameState.battleSlots[0], GameState.battleSlots[1],GameState.battleSlots[2]};
        int unusedIndex = 0;
        GameCanvas2 canvas = GameMain.getCanvas();
        Graphics graphics = canvas.getGraphics();
        int lineHeight = GameCanvas2.lineHeight;
        int exit = 0;
        int slot = 0;
        Object shownActor = null;
        Object nextActor = null;
        int unusedCount = 0;

        // Slots that point at an empty party entry become -1, so the drawing code never reads a
        // null actor through battleSlots.
        for(int i = 0; i < GameState.battleSlots.length; ++i) {
            if (GameState.battleSlots[i] >= 0 && GameState.party[GameState.battleSlots[i]] == null) {
            	GameState.battleSlots[i] = -1;
            }
        }

        if (GameState.warehouseExpanded && GameState.battleSlots[2] < 0) {
            GameState.battleSlots[2] = -1;
        }

        Object image = null;
        Object frame = null;
        int titleColor = 0xffffff;
        int outlineColor = 0;

        while(exit == 0) {
        	GameUtils.startFrameDelay();
            // The right soft key exits first; otherwise keys 1 or 64 move up and keys 16 or 4 move
            // down, and up wins if both are pressed.
            if (GameCanvas2.isRightSoftPressed()) {
                exit = 1;
            } else if (!GameCanvas2.isPressed(1) && !GameCanvas2.isPressed(64)) {
                if (GameCanvas2.isPressed(16) || GameCanvas2.isPressed(4)) {
                    ++slot;
                }
            } else {
                --slot;
            }

            // Adding 3 before the modulo wraps -1 to 2 and 3 to 0.
            slot = (slot + 3) % 3;
            if (GameCanvas2.isBackPressed()) {

                int available = 0;

                // Eligible pets are among the first five party entries, are not already isInParty
                // and have hp above 0.
                for(int i = 0; i < 5; ++i) {
                    if (GameState.party[i] != null && !GameState.isInParty(GameState.party[i]) && GameState.party[i].hp > 0) {
                        ++available;
                    }
                }
                
                // A locked slot shows a message and calls buyItem(2). The slot is tested again
                // below rather than with else, so a slot that is no longer -2 goes on to the
                // chooser in the same press.
                if (GameState.battleSlots[slot] == -2) {
                	 showTitledMessage("\u8fd9\u4e2a\u6218\u6597\u4f4d\u7f6e\u88ab\u9501\u5b9a\uff0c\u65e0\u6cd5\u4f7f\u7528\u3002");
                	 if (!GameState.buyItem(2)) {
                     }
                }

                if (GameState.battleSlots[slot] != -2) {
                    // Option 0 carries value -2 (clear the slot); each further option carries its
                    // party index, so two eligible pets give arrays of length 3.
                    String[] labels = new String[available + 1];
                    int[] values = new int[available + 1];
                    labels[0] = "\u7a7a\u51fa\u8fd9\u4e2a\u4f4d\u7f6e";
                    values[0] = -2;
                    int next = 1;
                    int width = countLines(labels[0]);

                    for(int i = 0; i < 5; ++i) {
                        if (GameState.party[i] != null && !GameState.isInParty(GameState.party[i]) && GameState.party[i].hp > 0) {
                            labels[next] = new StringBuffer().append(GameState.party[i].name).append("HP").append(GameState.party[i].hp).append("MP").append(GameState.party[i].mp).toString();
                            values[next] = i;
                            if (width < countLines(labels[next])) {
                                width = countLines(labels[next]);
                            }

                            ++next;
                        }
                    }
                    int choice = selectFromList(computeLayout(width, labels.length), labels, values, false);

                    // A non-negative choice is stored as the slot's party index; -2 clears the
                    // slot; any other negative result leaves the slot as it was.
                    if (choice >= 0) {
                        GameState.battleSlots[slot] = (byte)choice;
                    } else if (choice == -2) {
                        byte previous = GameState.battleSlots[slot];

                        // -99 marks that another slot still holds a pet
                        for(int i = 0; i < GameState.battleSlots.length; ++i) {
                            if (GameState.battleSlots[i] >= 0 && i != slot) {
                                previous = -99;
                                break;
                            }
                        }

                        // Clearing is refused when no other slot holds a pet: a message is shown
                        // and the slot gets its previous value back.
                        if (previous != -99) {
                        	showTitledMessage("\u81f3\u5c11\u9700\u8981\u4e00\u4e2a\u51fa\u6218\u5ba0\u7269\u3002");
                            GameState.battleSlots[slot] = (byte)previous;
                        } else {
                            GameState.battleSlots[slot] = -1;
                        }
                    }
                }

                Object released = null;
                Object cleared = null;
            }

            // Runs every frame, so only actors that isInParty keep a sprite while the screen is
            // open.
            for(int i = 0; i < 5; ++i) {
                if (GameState.party[i] != null && !GameState.isInParty(GameState.party[i])) {
                	GameState.party[i].disposeSprite();
                }
            }

            drawPanel(0, 0, GameCanvas2.screenWidth, 41);
            int rowY = 40;
            // Centers a title four characters wide: a screen width of 240 with charWidth 12 gives
            // x = 96.
            drawOutlinedText(graphics, (GameCanvas2.screenWidth - GameCanvas2.sampleCharWidth * 4) / 2, 5, titleColor, outlineColor, battleMenuLabels[0]);

            for(int row = 0; row < 3; ++row) {
                boolean plainLabel = true;
                int textX = (GameCanvas2.screenWidth - GameCanvas2.sampleCharWidth * 4) / 2;
                // Vertically centers one text line in a 50-pixel band below the row's top.
                int textY = rowY + (50 - lineHeight) / 2;

                drawPanel(0, rowY, GameCanvas2.screenWidth, 95);

                String label;
                if (GameState.battleSlots[row] == -2) {
                	  label = battleMenuLabels[1];
                } else if (GameState.battleSlots[row] == -1) {
                    label = battleMenuLabels[2];
                } else {
                    plainLabel = false;
                    Actor actor = GameState.party[GameState.battleSlots[row]];
                    label = actor.name;
                    // Draws a filled ellipse under the sprite of the focused row.
                    if (slot == row) {
                        graphics.setColor(0x4639c6);
                        graphics.fillArc(10 + layoutOffsets[9] + itemCounts[5] , rowY + 45 + layoutOffsets[3], 40 + layoutOffsets[2], lineHeight * 1, 0, 360);
                    }

                    // Sprites are created lazily, because the per-frame loop above may have
                    // disposed them.
                    if (actor.sprite == null) {
                    	actor.createSprite();
                    	actor.sprite.flipX = false;
                    }
                    
                    // Each pass draws animation 0 and then advances it by one frame, so the idle
                    // animation plays at the loop's frame rate.
                    actor.sprite.setAnimation(0, false);
                    actor.sprite.drawSprite(graphics, 30 + layoutOffsets[2], rowY + 50 + layoutOffsets[15]);
                    if(actor.sprite != null)
                    actor.sprite.advanceFrame();

                    // Name, HP and MP are drawn at x 65 + layoutOffsets[3] = 85, one lineHeight
                    // apart, with current and maximum values.
                    textX = 65;
                    int nameY = rowY + 5;
                    drawOutlinedText(graphics, textX + layoutOffsets[3], nameY + layoutOffsets[4], 16770618, outlineColor, label);
                    int hpY = nameY + lineHeight;
                	drawOutlinedText(graphics, textX + layoutOffsets[3], hpY + layoutOffsets[4], 16770618, outlineColor, new StringBuffer().append("\u751f\u547d:").append(actor.hp).append("/").append(actor.maxHp).toString());
                    textY = hpY + lineHeight;
                    drawOutlinedText(graphics, textX + layoutOffsets[3], textY + layoutOffsets[4], 16770618, outlineColor, new StringBuffer().append("\u9b54\u6cd5:").append(actor.mp).append("/").append(actor.maxMp).toString());
                }

                // Empty and locked rows draw only their label; when focused, the highlight is a
                // rectangle exactly as wide as the label in smallFont.
                if (plainLabel) {
                    if (slot == row) {
                        graphics.setColor(0x4639c6);
                        graphics.fillRect(textX, textY, GameCanvas2.smallFont.stringWidth(label), lineHeight + 1);
                    }

                    drawOutlinedText(graphics, textX, textY, 16770618, outlineColor, label);
                }

                // Row pitch is 60 + 33 + 0 = 93 pixels, while each panel is drawn 95 high, so
                // consecutive panels overlap by 2.
                rowY += 60 + layoutOffsets[18] + itemCounts[6];
            }
            canvas.flushBuffer();
            GameUtils.waitForDelay();
        }

        // On exit every party sprite is released, including those of slotted actors.
        for(int i = 0; i < 5; ++i) {
            if (GameState.party[i] != null) {
            	GameState.party[i].disposeSprite();
            }
        }

        Object finished = null;
    }

    /**
     * Builds a markup string from the item's name, description and value and passes it to
     * showMessage with true; the getItemKind result is not used.
     */
    public static void showAchievementDialog(int achievementId) {
        String name = ItemData.getItemName(achievementId);
        String description = ItemData.getItemDescription(achievementId);
        ItemData.getItemKind(achievementId);
        int points = ItemData.getItemValue(achievementId);
        showMessage(
                computeLayout(10, 10),
                new StringBuffer()
                        .append("<CENTER><FONT=3>")
                        .append(name)
                        .append("<FONT=0><LEFT><BR>")
                        .append(description)
                        .append("<BR><CENTER><FONT=3>\u8fbe\u6210\uff01\u6210\u5c31\u79ef\u5206+")
                        .append(points)
                        .toString(),
                        true
        );
    }
    
    /**
     * Returns the party index of the chosen pet, or selectFromList's non-index result. Entries
     * start with "*" when isInParty and a space otherwise, so a pet named Foo at level 7 in the
     * party reads "*FooLv7".
     */
    public static int selectPetFromList() {
        String[] names;
        if (GameMain.scene != null)
            GameMain.scene.renderFrame(GameMain.getGraphics());
        // The list is at least 5 wide and widens to the longest entry, whose length is passed to
        // computeLayout.
        int maxWidth = 5;
        int partyCount = 0;
        for (int j = 0; j < GameState.party.length; j++) {
            if (GameState.party[j] != null)
                partyCount++;
        }
        int i = 0;
        // Packed party indexes of the non-null entries; these are the values selectFromList
        // returns.
        int[] params = new int[partyCount];
        for (int k = 0; k < GameState.party.length; k++) {
            if (GameState.party[k] != null)
                params[i++] = k;
        }
        names = new String[params.length];
        for (int m = 0; m < names.length; m++) {
            if (params[m] >= 0) {
                if (GameState.isInParty(GameState.party[params[m]])) {
                    names[m] = "*";
                } else {
                    names[m] = " ";
                }
                names[m] = new StringBuffer().append(names[m]).append(GameState.party[params[m]].name).append("Lv").append(GameState.party[params[m]].level).toString();
            }
            if (maxWidth < names[m].length())
                maxWidth = names[m].length();
        }
        return selectFromList(computeLayout(maxWidth, names.length), names, params, false);
    }

    /**
     * Repaints the scene, draws the prompt box at x = 55 + 5 + 8 = 68, y = 68, then asks for a
     * pet. A valid index runs runEvolution and asks again; only -1 ends the loop, and any other
     * negative result just asks again.
     */
    public static void runEvolveMenu() {
        boolean z = false;
        int sel = 0;
        while (!z) {
            GameMain.scene.renderFrame(GameMain.getGraphics());
            drawRect(commandBoxBounds);
            drawOutlinedText(
                    GameMain.getGraphics(),
                    commandBoxBounds[0] + layoutOffsets[5] + 8,
                    commandBoxBounds[1] + layoutOffsets[5] + 3,
                    commandBoxBounds[4] + 10,
                    commandBoxBounds[5],
                    "\u8981\u8fdb\u5316\u54ea\u53ea\u5ba0\u7269\uff1f"
            );
            int selectedPet = selectPetFromList();
            if (selectedPet >= 0)
                runEvolution(GameState.party[selectedPet]);
            else if (selectedPet == -1)
                z = true;
            GameMain.getCanvas().flushBuffer();
        }
    }

    /*
     * Runs the modal full-screen screens of a monster game: evolution, monster info pages and the
     * quest log. Each screen loops on its own: it draws to the canvas graphics, calls flushBuffer,
     * polls GameCanvas2 key state and paces frames with GameUtils.startFrameDelay and waitForDelay,
     * until a soft key ends it. Evolution takes two stages: chooseEvolutionForm picks a link row, then
     * runEvolution shows that row's requirements and, on confirmation, changes the monster and saves.
     * browseMonsterInfo chains showMonsterDetail pages along evolution links. The screens share static
     * layout arrays and the scratch arrays used by drawStatHexagon.
     */

 

   

    /**
     * Returns true when the requirement loop ran and was left by confirm or by the right soft key,
     * and false when chooseEvolutionForm gave no row, because the loop never runs then.
     */
    private static boolean runEvolution(Actor actor) {

        // Counts the required-item slots in use, which sizes the row list.
        int itemCount = 0;

        int hasCircle = 0;

        int cursor = 0;

        // Set when the back key is seen; the action of the highlighted row then runs in that
        // frame, and the flag is cleared once the right soft key or back reads pressed.
        int actionPending = 0;

        int spare = 0;

		BitmapFont icon = getIcon(4);

		// A link-table row index, or -1 when the monster has no further form or the picker was
		// cancelled.
		int evoIndex = chooseEvolutionForm(actor, icon);

		boolean done = false;

		if(evoIndex >= 0) {

		    GameCanvas2 canvas = GameMain.getCanvas();

		    Graphics g = canvas.getGraphics();

		    int[] evoItemIds = new int[] {0, 0, 0};

		    int[] evoItemCounts = new int[] {0, 0, 0};

		    // The link row holds the needed potential, the target monster id and up to three item
		    // id and count pairs, in values 3/4, 5/6 and 7/8.
		    int needTier = ItemData.getLinkValue1(evoIndex);

		    int targetId = ItemData.getLinkValue2(evoIndex);

		    evoItemIds[0] = ItemData.getLinkValue3(evoIndex);

		    evoItemIds[1] = ItemData.getLinkValue5(evoIndex);

		    evoItemIds[2] = ItemData.getLinkValue7(evoIndex);

		    evoItemCounts[0] = ItemData.getLinkValue4(evoIndex);

		    evoItemCounts[1] = ItemData.getLinkValue6(evoIndex);

		    evoItemCounts[2] = ItemData.getLinkValue8(evoIndex);

		    boolean canEvolve = true;

		    // Built at level 1 only so its sprite can be previewed.
		    Actor evolved = new Actor(targetId, 1);

		    if(actor.tier < needTier) {

		        canEvolve = false;

		    }

		    if(canEvolve) {

			for(int k = 0; k < evoItemIds.length; ++k) {

			    // An id of 0 or less marks an unused requirement slot and is skipped.
			    if(evoItemIds[k] > 0 && GameState.getItemCount(evoItemIds[k]) < evoItemCounts[k]) {

				canEvolve = false;

				break;

			    }

			}

		    }

		    // Both sprites are created before the loop and disposed right after it.
		    actor.createSprite();

		    evolved.createSprite();

		    actor.sprite.flipX = false;

		    evolved.sprite.flipX = false;

		    if(!GameState.paused) {

		        icon.setAnimation(0, true);

		    }

		    // Built once before the loop, so the held counts in parentheses are those at the
		    // moment the screen opened.
		    String evoInfo = "<FONT=3><CENTER>进化需求<FONT=0><BR>" + "<LEFT>" + "<FONT=3>进化" + "<FONT=0>";

		    for(int k = 0; k < evoItemIds.length; ++k) {

			if(evoItemIds[k] > 0) {

			    itemCount++;

			    // Each requirement line gets one color tag when the held count covers it and
			    // another when it doesn't, and so does the potential line below.
			    if(evoItemCounts[k] <= GameState.getItemCount(evoItemIds[k])) {

				evoInfo = evoInfo + "<COLOR=00FF00>";

			    } else {

				evoInfo = evoInfo + "<COLOR=FF0000>";

			    }

			    evoInfo = evoInfo + "<BR>" + ItemData.getKindName(evoItemIds[k])

				+ "x" + evoItemCounts[k] + "(" + GameState.getItemCount(evoItemIds[k]) + ")";

			}

		    }

		    if(needTier <= actor.tier) {

			evoInfo = evoInfo + "<COLOR=00FF00>";

		    } else {

			evoInfo = evoInfo + "<COLOR=FF0000>";

		    }

		    evoInfo += "<BR>潜力:" + needTier + "(" + actor.tier + ")";

		    int[] optionY;

		    // Monster types 2 and 5 get one more row. Rows are confirm, one per used item,
		    // potential, plus the circle row: two items on a type 2 monster give 5 rows.
		    if(ItemData.getMonsterType(actor.roleId) == 2 || ItemData.getMonsterType(actor.roleId) == 5) {

			optionY = new int[itemCount + 3];

			hasCircle = 1;

			// these types also need the hatching circle (scene object of kind 52)
			boolean circleFound = false;

			for(int k = 0; k < GameMain.scene.nodes.length; ++k) {

			    if(GameMain.scene.nodes[k] != null && GameMain.scene.nodes[k].typeId == 52) {

				circleFound = true;

				break;

			    }

			}

			if(circleFound) {

			    evoInfo = evoInfo + "<COLOR=00FF00>";

			} else {

			    evoInfo = evoInfo + "<COLOR=FF0000>";

			    canEvolve = false;

			}

			evoInfo += "<BR>孵化魔法阵";

		    } else {

			optionY = new int[itemCount + 2];

		    }

		    for(int k = 0; k < optionY.length; ++k) {

			// Rows start at y 172 and step by the font height; with a font height of 16 they sit
			// at 172, 188, 204 and so on.
			optionY[k] = 100 + 72 + k * GameCanvas2.fontHeight;

		    }

		    // -2 confirm, item id for a required item, -1 potential, -3 hatching circle
		    int[] optionActions = new int[optionY.length];

		    int actionCount = 0;

		    // Actions are filled in the same order as the text lines, so the cursor index picks
		    // the matching action.
		    optionActions[actionCount++] = -2;

		    for(int k = 0; k < evoItemIds.length; ++k) {

			if(evoItemIds[k] > 0) {

			    optionActions[actionCount++] = evoItemIds[k];

			}

		    }

		    optionActions[actionCount++] = -1;

		    if(hasCircle != 0) {

			optionActions[actionCount++] = -3;

		    }

		    while(!done) {

			    GameUtils.startFrameDelay();

			    drawRect(demandHeaderRect);

			    drawRect(bottomBarRect);

			    showMessageFull(demandRect, evoInfo, false, false);

			    drawSprite(numberIcons, 0, optionY[cursor], 3);

			    drawOutlinedText(g, 5, 5, demandHeaderRect[4], demandHeaderRect[5], actor.name + "进化为" + ItemData

				    .getMonsterName(targetId));

			    actor.sprite.drawSprite(g, columnWidths[0], 100 + layoutOffsets[2]);

			    if(!GameState.paused) {

				icon.drawSprite(g, 75 + layoutOffsets[0], 100 + layoutOffsets[2]);

			    }

			    evolved.sprite.drawSprite(g, columnWidths[1], 100 + layoutOffsets[2]);

			    drawArrows(true, true, bottomBarRect[0], bottomBarRect[1] + bottomBarRect[3], bottomBarRect[2]);

			    canvas.flushBuffer();

			    actor.sprite.advanceFrame();

			    icon.advanceFrame();

			    evolved.sprite.advanceFrame();

			    // The right soft key both ends the loop and rules out evolution.
			    done = GameCanvas2.isRightSoftPressed();

			    if(GameCanvas2.isRightSoftPressed()) {

				canEvolve = false;

			    }

			    // The cursor wraps both ways: key 1 on row 0 jumps to the last row, and key 16
			    // past the last row returns to 0.
			    if(GameCanvas2.isPressed(1) && --cursor < 0) {

				cursor = optionY.length - 1;

			    }

			    if(GameCanvas2.isPressed(16) && ++cursor > optionY.length - 1) {

				cursor = 0;

			    }

			    if(GameCanvas2.isBackPressed()) {

				actionPending = 1;

			    }

			    if(actionPending != 0) {

				// Confirm leaves the loop at once; the other rows only open an information message
				// and keep the loop running.
				if(optionActions[cursor] == -2) {

				    menuOpen = true;

				    actionPending = 0;

				    done = true;

				} else if(optionActions[cursor] == -1) {

				    showTitledMessage("当前怪兽潜力：" + actor.tier + "<BR>怪兽每升1级获得1点潜力。");

				} else if(optionActions[cursor] > 0) {

				    showTitledMessage(ItemData.getKindDescription(optionActions[cursor]));

				} else if(optionActions[cursor] == -3) {

				    showTitledMessage("需要宠物商店内的孵化魔法阵");

				}

				if(GameCanvas2.isRightSoftPressed() || GameCanvas2.isBackPressed()) {

				    actionPending = 0;

				}

			    }

			    GameUtils.waitForDelay();

		    }

		    actor.disposeSprite();

		    evolved.disposeSprite();

		    if(menuOpen) {

			int bought = 0;

			// When the conditions are unmet, a message shows and GameState.buyItem(3) is tried;
			// success allows the evolution, and bought skips consuming the required items.
			if(!GameCanvas2.isRightSoftPressed() && !canEvolve) {

			    showTitledMessage("进化条件未满足，无法进化。");

			    if(GameState.buyItem(3)) {

				canEvolve = true;

			    }

			    bought = 1;

			}

			if(canEvolve) {

			    if(bought == 0) {

				for(int k = 0; k < evoItemIds.length; ++k) {

				    if(evoItemIds[k] > 0) {

					GameState.addItemCount(evoItemIds[k], -evoItemCounts[k]);

				    }

				}

			    }

			    // The stats are recalculated after the id change, so refilling hp and mp must come
			    // after it to use the new maxima.
			    actor.setId(targetId);

			    actor.recalcAllStats();

			    actor.hp = actor.maxHp;

			    actor.mp = actor.maxMp;

			    GameState.checkPartyAchievements();

			    // Progress is written to both slots 1 and 2 right after the change.
			    GameMain.saveSlot(1);

			    GameMain.saveSlot(2);

			    showTitledMessage("进化成功！游戏进度已保存。");

			} else if(!GameCanvas2.isRightSoftPressed() && !canEvolve) {

			    showTitledMessage("进化条件未满足，无法进化。");

			    menuOpen = false;

			}

		    }

		}

		releaseIcons();

		return done;

    }

 

    /**
     * Previews every next form of the monster, lets the player move among them and returns the
     * chosen link row. Back ends the loop with the highlighted row kept, and the right soft key
     * ends it with -1.
     */
    private static int chooseEvolutionForm(Actor mon, BitmapFont icon) {

	BitmapFont statIcons = getIcon(1);

	int[] nextEvos = ItemData.findMonsterRowsByGroup(mon.roleId);

	if(nextEvos.length <= 0) {

	    showTitledMessage("这只怪兽已经是最终形态，无法进化了。");

	    return -1;

	} else {

	    Actor[] forms = new Actor[nextEvos.length];

	    for(int k = 0; k < forms.length; ++k) {

		// Candidates are built at level 1 from each row's target id, only for their sprites and
		// stats.
		forms[k] = new Actor(ItemData.getLinkValue2(nextEvos[k]), 1);

		forms[k].createSprite();

	    }

	    boolean done = false;

	    GameCanvas2 canvas = GameMain.getCanvas();

	    Graphics g = canvas.getGraphics();

	    // Animation 1 of the shared icon marks the highlighted form.
	    icon.setAnimation(1, true);

	    int option = 0;

	    int offset = 0;

	    while(!done) {

		    GameUtils.startFrameDelay();

		    drawRect(evolveHeaderRect);

		    drawRect(cancelRect);

		    drawRect(evolveInfoRect);

		    drawOutlinedText(g, 35 + layoutOffsets[0], 5, evolveHeaderRect[4], evolveHeaderRect[5], "进化成哪种形态");

		    for(int k = 0; k < forms.length; ++k) {

			int screenX;

			// Several forms take columnWidths by index, and a single form uses entry 2.
			if(forms.length > 1) {

			    screenX = columnWidths[k];

			} else {

			    screenX = columnWidths[2];

			}

			// Only the highlighted form gets the marker, the hexagon, its level frame, its name
			// and its skill name.
			if(k == option) {

			    icon.drawSprite(g, screenX, 100 + 15 + layoutOffsets[3]);

			    icon.advanceFrame();

			    drawStatHexagon(forms[k], 5 + 10 + layoutOffsets[3], 100 + 25 + layoutOffsets[6], statIcons);

			    // The statIcons frame is spLevel plus 7, which keeps clear of frames 0 to 5 used
			    // for the hexagon's corner icons.
			    drawSprite(statIcons, 100 - 5 + layoutOffsets[1], 120 + layoutOffsets[6] + GameCanvas2.fontHeight, forms[k].spLevel

				+ 7);

			    drawOutlinedText(g, 100 + 15 + layoutOffsets[16], 100 + 20 + layoutOffsets[6],

				    evolveHeaderRect[4], evolveHeaderRect[5], forms[k].name);

			    drawOutlinedText(g, 100 + 10 + layoutOffsets[13], 100 + 40 + layoutOffsets[6],

				    evolveHeaderRect[4], evolveHeaderRect[5], "特技：");

			    drawOutlinedText(g, 100 + 10 + layoutOffsets[13], 100 + 60 + layoutOffsets[6], evolveHeaderRect[4],

				    evolveHeaderRect[5], ItemData.getEventName(ItemData.getMonsterGold(forms[k].roleId)));

			}

			forms[k].sprite.drawSprite(g, screenX, 100 - 5 + layoutOffsets[4] + layoutOffsets[3]);

			forms[k].sprite.advanceFrame();

		    }

		    drawArrows(true, true, evolveInfoRect[0], evolveInfoRect[1] + evolveInfoRect[3], evolveInfoRect[2]);

		    canvas.flushBuffer();

		    done = !GameCanvas2.isRightSoftPressed() && !GameCanvas2.isBackPressed()?false:true;

		    if(GameCanvas2.isPressed(64)) {

			// Adding forms.length keeps the modulo non-negative: with two forms, key 64 on option
			// 0 gives (0 - 1 + 2) % 2 = 1.
			option = (option - 1 + forms.length) % forms.length;

		    } else if(GameCanvas2.isPressed(4)) {

			option = (option + 1) % forms.length;

		    }

		    GameUtils.waitForDelay();

	    }

	    for(int k = 0; k < forms.length; ++k) {

		forms[k].disposeSprite();

	    }

	    releaseIcons();

	    // The key state is read again after the loop, so only the right soft key cancels, and back
	    // returns the highlighted row.
	    return !GameCanvas2.isRightSoftPressed()?nextEvos[option]:-1;

	}

    }

 

  
    /**
     * Shows quest labels in a list under two tabs, with the text of the selected quest below it,
     * until the right soft key is pressed. Tab 0 requests the main list from GameState and tab 1
     * the other.
     */
    public static void showQuestMenu() {

	if(GameMain.scene != null) {

	    GameMain.scene.renderFrame(GameMain.getGraphics());

	}

	BitmapFont icons = getIcon(3);

	GameCanvas2 canvas = GameMain.getCanvas();

	Graphics g = canvas.getGraphics();

	int fontWidth = GameCanvas2.sampleCharWidth;

	int fontHeight = GameCanvas2.fontHeight;

	boolean done = false;

	int tab = 0;

	int[] questIds = GameState.getUnlockedStatIds(tab == 0);

	String[][] questLabels = GameState.getUnlockedStatLabels(tab == 0);

	String[] tabNames = new String[]{"主线", "支线"};

	int[] tabX = new int[]{35, 115 + layoutOffsets2[5]};

	// Centers the tab text vertically in the header: with a height of 40 and a font height of 16
	// the text starts at y 12.
	int tabY = headerRect2[1] + (headerRect2[3] - fontHeight) / 2;

	int textColor = colorWhite;

	int[] columnX = new int[]{30, 55};

	int spare = 0;

	while(!done) {

	    GameUtils.startFrameDelay();

	    drawRect(headerRect2);

	    for(int k = 0; k < tabNames.length; ++k) {

		int tabColor = colorWhite;

		if(k == tab) {

		    tabColor = highlightRect[4];

		}

		drawOutlinedText(g, tabX[k], tabY, tabColor, selectedIndex, tabNames[k]);

		// Frame k of the icon set sits under tab k.
		drawSprite(icons, tabX[k] - layoutOffsets[3], tabY + fontHeight + layoutOffsets[5] - 8, k);

	    }

	    int selected = showOptionMenu(g, footerRect, questLabels, columnX, 0, false, icons);

	    // The length check guards the empty list: when showOptionMenu returns an index with no
	    // quest, a fixed no-quests text shows instead.
	    if(questIds.length > selected) {

		showMessage(questTextRect, ItemData.getSetDescription(GameState.getStat(questIds[selected]), questIds[selected]), false);

	    } else {

		showMessage(questTextRect, "没有任何任务存在。", false);

	    }

	    canvas.flushBuffer();

	    done = GameCanvas2.isRightSoftPressed();

	    if(GameCanvas2.isPressed(64)) {

		// Adding 2 before the modulo keeps it non-negative, so with two tabs either key simply
		// toggles between them.
		tab = (tab - 1 + 2) % 2;

		questIds = GameState.getUnlockedStatIds(tab == 0);

		questLabels = GameState.getUnlockedStatLabels(tab == 0);

		// The list offset is reset after a tab switch so the new list starts at its top.
		setOffset(0, 0);

	    } else if(GameCanvas2.isPressed(4)) {

		tab = (tab + 1) % 2;

		questIds = GameState.getUnlockedStatIds(tab == 0);

		questLabels = GameState.getUnlockedStatLabels(tab == 0);

		setOffset(0, 0);

	    }

	    GameUtils.waitForDelay();

	}

	releaseIcons();

    }

 

   

    /**
     * Joins the skill name and event argument 0 with a line-break tag into one titled message.
     */
    public static void showSkillInfo(int skillId) {

	showTitledMessage(ItemData.getEventName(skillId) + "<BR>" + ItemData.getEventArg0(skillId));

    }

 

   

    /**
     * Joins the item name and description the same way as showSkillInfo.
     */
    public static void showItemInfo(int itemId) {

	showTitledMessage(ItemData.getKindName(itemId) + "<BR>" + ItemData.getKindDescription(itemId));

    }

 

    // walks from one monster's detail page to the chosen evolution's page until the player backs out
    public static void browseMonsterInfo(int startId) {

	if(GameMain.scene != null) {

	    GameMain.scene.renderFrame(GameMain.getGraphics());

	}

	boolean done = false;

	int monsterId = startId;

	int nextId = 0;

	int spare = 0;

	while(!done) {

	    // -1 means the page was closed; any other value is the next monster id to show.
	    nextId = showMonsterDetail(monsterId);

	    if(nextId == -1) {

		done = true;

	    } else {

		monsterId = nextId;

	    }

	}

    }

 

    /**
     * Shows one monster's page with its sprite, skill, possible evolutions and stat hexagon. Row 0
     * is the skill and rows 1 to n the evolutions. Back on row 0 opens the skill text, back on an
     * evolution row returns its target id, and the right soft key returns -1.
     */
    private static int showMonsterDetail(int monsterId) {

      // Called with rising values, 1, 10, 50, 70 and 99, between the loading steps.
      drawPlaceholder(1);

	if(GameMain.scene != null) {

	    GameMain.scene.renderFrame(GameMain.getGraphics());

	}

      Actor mon = new Actor(monsterId, 1);

      drawPlaceholder(10);

      mon.createSprite();

      drawPlaceholder(50);

      mon.sprite.setAnimation(0, true);

      mon.sprite.flipX = false;

      BitmapFont statIcons = getIcon(1);

      drawPlaceholder(70);

      GameCanvas2 canvas = GameMain.getCanvas();

      Graphics g = canvas.getGraphics();

      boolean done = false;

      int skillId = ItemData.getMonsterGold(mon.roleId);

      int[] nextEvos = ItemData.findMonsterRowsByGroup(mon.roleId);

      int option = 0;

      int boxWidth = GameCanvas2.sampleCharWidth * 4;

      int boxHeight = GameCanvas2.fontHeight + 3;

      int boxColor = 8947848;

      int result = -1;

      drawPlaceholder(99);

      int spriteX = 50;

      // The sprite's y is offset by half its height, so taller monsters sit lower.
      int spriteY = mon.sprite.getHeight() / 2 + 50;

      while(!done) {

	    GameUtils.startFrameDelay();

	    if(GameMain.scene != null) GameMain.scene.renderFrame(GameMain.getGraphics());

	    drawRect(closeRect);

	    mon.sprite.drawSprite(g, spriteX + layoutOffsets[7] - layoutOffsets2[4], spriteY + layoutOffsets[8] - layoutOffsets2[1]);

	    mon.sprite.advanceFrame();

	    drawOutlinedText(g, 25 + layoutOffsets[7] - layoutOffsets2[1], 100 + layoutOffsets[13], closeRect[4], closeRect[5], mon.name);

	    drawSprite(statIcons, 5 + layoutOffsets[7] - layoutOffsets2[1], 115 + layoutOffsets[8] - layoutOffsets2[5], mon.spLevel + 7);

	    drawOutlinedText(g, 100 + layoutOffsets[7], 15 + layoutOffsets[8] - layoutOffsets2[1], closeRect[4], closeRect[5], "特有技能");

	    if(option == 0) {

		// The highlight box takes one color while back reads pressed and another otherwise; later
		// rows reuse the color last chosen here.
		if(GameCanvas2.isBackPressed()) {

		    boxColor = 16777215;

		} else {

		    boxColor = 8947848;

		}

		g.setColor(boxColor);

		g.fillRect(100 + layoutOffsets[0], 35 + layoutOffsets[8] - layoutOffsets2[4], boxWidth, boxHeight);

	    }

	    drawOutlinedText(g, 100 + layoutOffsets[7], 35 + layoutOffsets[8] - layoutOffsets2[4], closeRect[4], closeRect[5], ItemData.getEventName(skillId));

	    drawOutlinedText(g, 100 + layoutOffsets[7], 55 + layoutOffsets[8], closeRect[4], closeRect[5], "进化可能");

	    for(int k = 0; k < nextEvos.length; ++k) {

		if(option == k + 1) {

		    g.setColor(boxColor);

		    // Evolution rows step 20 pixels apart, so row k sits at 75 + 20k before the layout
		    // offsets.
		    g.fillRect(100 + layoutOffsets[0], 75 + layoutOffsets[8] + layoutOffsets2[4] + k * (20 + layoutOffsets2[4]), boxWidth, boxHeight);

		}

		drawOutlinedText(g, 100 + layoutOffsets[7], 75 + layoutOffsets[8] + layoutOffsets2[4] + k * (20 + layoutOffsets2[4]), closeRect[4], closeRect[5], ItemData.getMonsterName(ItemData.getLinkValue2(nextEvos[k])));

	    }

	    drawStatHexagon(mon, 39 + layoutOffsets[7] - layoutOffsets2[1], 122 + layoutOffsets[8] + layoutOffsets2[5], statIcons);

	    canvas.flushBuffer();

	    done = GameCanvas2.isRightSoftPressed();

	    if(GameCanvas2.isPressed(1)) {

		// There are n + 1 rows counting the skill row: with two evolutions, key 1 on row 0 gives
		// (0 - 1 + 3) % 3 = 2.
		option = (option - 1 + nextEvos.length + 1) % (nextEvos.length + 1);

	    } else if(GameCanvas2.isPressed(16)) {

		// The added n + 1 doesn't change the result, which is the next row modulo n + 1.
		option = (option + 1 + nextEvos.length + 1) % (nextEvos.length + 1);

	    }

	    if(GameCanvas2.isBackPressed()) {

		if(option == 0) {

		    showSkillInfo(skillId);

		} else {

		    result = ItemData.getLinkValue2(nextEvos[option - 1]);

		    done = true;

		}

	    }

	    GameUtils.waitForDelay();

	}

	mon.disposeSprite();

      releaseIcons();

	return result;

    }

 

   
    // radar chart of six per-level stat gains, each scaled by its entry in statDivisors
    public static void drawStatHexagon(Actor mon, int x, int y, BitmapFont statIcons) {

	Graphics g = GameMain.getCanvas().getGraphics();

	// Stats are read from the monster's base data by roleId, not from its current level values.
	statGrowth[0] = ItemData.getMonsterAttack(mon.roleId, true);

	statGrowth[1] = ItemData.getMonsterDefense(mon.roleId, true);

	statGrowth[2] = ItemData.getMonsterMagicAttack(mon.roleId, true);

	statGrowth[3] = ItemData.getMonsterMagicDefense(mon.roleId, true);

	statGrowth[4] = ItemData.getMonsterSpeed(mon.roleId, true);

	statGrowth[5] = ItemData.getMonsterHp(mon.roleId, true);

	statGrowth[6] = ItemData.getMonsterMp(mon.roleId, true);

	int i;

	for(i = 0; i < 6; ++i) {

	    // Each corner is taken relative to the centre, scaled by stat over divisor and moved back.
	    // With attack 11 and divisor 22, corner (21, 0) becomes offset (-21, -35), then (-10, -17)
	    // after integer division, then point (32, 18).
	    runtimeRects[i][0] = -halfSize[0] + hexVertices[i][0];

	    runtimeRects[i][1] = -halfSize[1] + hexVertices[i][1];

	    runtimeRects[i][0] = runtimeRects[i][0] * statGrowth[i] / statDivisors[i] + halfSize[0];

	    runtimeRects[i][1] = runtimeRects[i][1] * statGrowth[i] / statDivisors[i] + halfSize[1];

	}

	// Layers are drawn back to front: the full hexagon, its spokes, the stat polygon, its spokes,
	// its outline, then the corner icons.
	g.setColor(3381759);

	for(i = 0; i < 6; ++i) {

	    g.fillTriangle(x + halfSize[0], y + halfSize[1], x + hexVertices[i][0], y + hexVertices[i][1], x + hexVertices[(i + 1) % 6][0], y + hexVertices[(i + 1) % 6][1]);

	}

	g.setColor(16777215);

	for(i = 0; i < 6; ++i) {

	    g.drawLine(x + halfSize[0], y + halfSize[1], x + hexVertices[i][0], y + hexVertices[i][1]);

	}

	g.setColor(11129993);

	for(i = 0; i < 6; ++i) {

	    g.fillTriangle(x + halfSize[0], y + halfSize[1], x + runtimeRects[i][0], y + runtimeRects[i][1], x + runtimeRects[(i + 1) % 6][0], y + runtimeRects[(i + 1) % 6][1]);

	}

	g.setColor(16777097);

	for(i = 0; i < 6; ++i) {

	    g.drawLine(x + halfSize[0], y + halfSize[1], x + runtimeRects[i][0], y + runtimeRects[i][1]);

	}

	g.setColor(10504311);

	for(i = 0; i < 6; ++i) {

	    g.drawLine(x + runtimeRects[i][0], y + runtimeRects[i][1], x + runtimeRects[(i + 1) % 6][0], y + runtimeRects[(i + 1) % 6][1]);

	}

	for(i = 0; i < 6; ++i) {

	    // Corner icons use statIcons frames 0 to 5 in the same order as the stats.
	    drawSprite(statIcons, x + hexVertices[i][0] - layoutOffsets[9], y + hexVertices[i][1] + layoutOffsets[9], i);

	}

    }

    /*
     * BattleUi holds the shared static state and layout rectangles for the game's menu screens: a
     * party-member detail viewer, an achievement score screen, shop and trade menus, and the builders
     * that fill list data for them. Each screen runs its own blocking loop. Every pass calls
     * startFrameDelay, draws panels through drawRect, drawOutlinedText and showOptionMenu, calls
     * flushBuffer, polls GameCanvas2 keys and ends with waitForDelay. The right soft key closes the
     * loop. The static scroll state reset through setOffset, and the listEntries/cachedRect pair
     * written by the builders, are shared between calls, so a builder must run before anything reads
     * those arrays. Icons fetched with getIcon are handed back through releaseIcons when a screen
     * closes.
     */

	/**
	 * Shows the detail screen for party[selectIndex] with three tabs: stats, skills and effect
	 * slots. It returns -1 when closed with the right soft key, or the index of the member to show
	 * next after a switch, a discard or a closing evolution, so each call handles one member.
	 */
	public static int selectPartyMember(Actor[] party, int selectIndex) {
		// Redraws the scene first so that leftover dialogs do not show behind the loading steps;
		// each drawPlaceholder call reports a rising progress figure while sprites and icons load.
		if(GameMain.scene!=null)GameMain.scene.renderFrame(GameMain.getGraphics());
		int numberOfPartyMember = 0;
		for (int j = 0; j < GameState.party.length; j++)	{
			if (GameState.party[j] != null) {
				numberOfPartyMember++;
			}
		}
		party[selectIndex].recalcAllStats();
		BitmapFont iconSprite = null;
		BitmapFont iconSprite2 = null;
		drawPlaceholder(10);
		party[selectIndex].createSprite();
		party[selectIndex].sprite.setAnimation(0, true);
		drawPlaceholder(50);
		party[selectIndex].sprite.flipX = false;
		iconSprite = BattleUi.getIcon(1);
		drawPlaceholder(60);
		iconSprite2 = BattleUi.getIcon(0);
		drawPlaceholder(70);
		GameCanvas2 canvas = GameMain.getCanvas();
		Graphics g = canvas.getGraphics();
		int screenWidth = GameCanvas2.screenWidth;
		int fontHeight = GameCanvas2.fontHeight;
		String[] menu2 = { "属性", "技能", "符文" };
		String[] menu3 = { "使用道具", "进化宠物", "丢弃宠物" };
		int[] menu2X = { 30, 120, 200 };
		// Centres the tab labels vertically in buttonRect; for example, with a height of 40 and
		// fontHeight 12, the y is 0 + (40 - 12) / 2 = 14.
		int menu2Y = evolveSrcRect[1]+ (evolveSrcRect[3]- fontHeight) / 2;
		int colorCursor = colorWhite;
		boolean isClose = false;
		int menu2Selected = 0;
		int menu3Selected = 0;
		int colorUnselectText = evolveSrcRect[4];
		int colorBackground = evolveSrcRect[5];
	
		// Builds three parallel skill columns (icon tag, name, cost) that skillIds indexes by row,
		// so row i of the option menu is skill skillIds[i].
		int[] skillIds = party[selectIndex].getSkillIdsByType(-2);
		String[][] skillText = new String[3][party[selectIndex].getSkillCount()];
		int[] cols = {20, 50, 150};
		for (int i = 0; i < party[selectIndex].getSkillCount(); i++)	{
			if (ItemData.getEventArg0(skillIds[i]) == 1) {
				skillText[0][i] = "<ICON=" + 0 + ">";
			} else if (ItemData.getEventArg0(skillIds[i]) == 2) {
				skillText[0][i] = "<ICON=" + 16 + ">";
			} else if (ItemData.getEventArg0(skillIds[i]) == 3) {
				skillText[0][i] = "<ICON=" + 17 + ">";
			} else if (ItemData.getEventArg0(skillIds[i]) == 5)	{
				skillText[0][i] = "<ICON=" + 18 + ">";
			} else if (ItemData.getEventArg0(skillIds[i]) == 4)	{
				skillText[0][i] = "<ICON=" + 19 + ">";
			}

			skillText[1][i] = ItemData.getEventName(skillIds[i]);

			// The cost shows HP when getEventArg2 is positive, otherwise MP when getEventArg3 is
			// positive, otherwise the fixed no-cost text; for example, arg2 0 and arg3 15 give
			// "15MP".
			if (ItemData.getEventArg2(skillIds[i]) > 0)	{
				skillText[2][i] = ItemData.getEventArg2(skillIds[i]) + "HP";
			} else if (ItemData.getEventArg3(skillIds[i]) > 0) {
				skillText[2][i] = ItemData.getEventArg3(skillIds[i]) + "MP";
			}else{
				skillText[2][i] = "无";
			}
		}
		drawPlaceholder(75);
		// effectSlots is read by reference, so setEffectSlot and clearEffectSlot further down
		// change what this array shows. The labels in optionsA are rebuilt only when sortDirty is
		// set.
		short[] equipItemIds = party[selectIndex].effectSlots;
		String[][] optionsA = new String[2][equipItemIds.length];
		boolean sortDirty = true;
		int[] skillIconCols = { 15, 30 };
		drawPlaceholder(99);
		int skillIconsPerColumn = 8;
		// Taller fonts take up more space per row, so the count passed to showOptionMenu drops
		// from 8 to 3 when fontHeight is 14 or more.
		if (GameCanvas2.fontHeight >= 14) {
			skillIconsPerColumn = 3;
		}
		
		while (!isClose)		{
			
			GameUtils.startFrameDelay();
			// The slot labels are rebuilt only after a slot changes, not every frame. Slot 6 gets
			// a prefixed label because it is the combined-effect slot that the detail branch below
			// treats separately.
			if (sortDirty){
				for (int j = 0; j < equipItemIds.length; j++)	{
					optionsA[0][j] = "<ICON="+ ItemData.getKindValue(equipItemIds[j]) + ">";
					if (equipItemIds[j] > 1){
						optionsA[1][j] = ItemData.getKindName(equipItemIds[j]);
					}	else	{
						optionsA[1][j] = ItemData.getKindName(equipItemIds[j]);
					}
					if (j== 6 ){
						optionsA[1][j] = "符语:"+ItemData.getKindName(equipItemIds[j]);
					}
				}
				sortDirty = false;
			}
			drawRect(evolveSrcRect);
			// 绘制主菜单
			for (int j = 0; j < menu2.length; j++)	{
				int color = colorWhite;
				if (j == menu2Selected)		{
					color = highlightRect[4];
				}
				BattleUi.drawOutlinedText(g,menu2X[j], menu2Y, color, BattleUi.selectedIndex, menu2[j]);
				BattleUi.drawSprite(iconSprite, menu2X[j] - layoutOffsets[10], menu2Y+ fontHeight+layoutOffsets[11], j+layoutOffsets[12]);
			}
			//绘制面板
			if (menu2Selected == 0){	
				BattleUi.drawRect(actionPanelRect);
				BattleUi.drawOutlinedText(g,15, 40+layoutOffsets[3], 0x7ddb7b, colorBackground, party[selectIndex].name);
				BattleUi.drawOutlinedText(g,92 +layoutOffsets[1]+layoutOffsets2[5], 40+layoutOffsets[3], colorUnselectText, colorBackground, "Lv" + party[selectIndex].level);
				BattleUi.drawSprite(iconSprite,130 + layoutOffsets[0]+layoutOffsets2[5], 60+layoutOffsets[3], party[selectIndex].spLevel + 7);
				BattleUi.drawSprite(iconSprite, 5+layoutOffsets[4], 75+layoutOffsets[0], 5);
				BattleUi.drawSprite(iconSprite,110 +layoutOffsets[4]+layoutOffsets2[4], 75+layoutOffsets[0], 6);
				BattleUi.drawOutlinedText(g,35,85, colorUnselectText, colorBackground, party[selectIndex].hp + "/" + party[selectIndex].maxHp);
				BattleUi.drawOutlinedText(g,135+layoutOffsets2[4], 85, colorUnselectText, colorBackground, party[selectIndex].mp + "/" + party[selectIndex].maxMp);
				BattleUi.drawOutlinedText(g,50,85+layoutOffsets[15], colorUnselectText, colorBackground, " EXP: " + party[selectIndex].expProgress + " / " + " " + ItemData.getChance(party[selectIndex].level));
				party[selectIndex].sprite.drawSprite(g, 45, 200+ layoutOffsets[3]);
				// Advancing the member sprite once per loop pass is what animates it on the stats
				// tab.
				party[selectIndex].sprite.advanceFrame();
				/*-------------------*/
				BattleUi.drawOutlinedText(g,100+layoutOffsets[0],117+layoutOffsets[3], colorUnselectText, colorBackground, "攻击:" + party[selectIndex].attack);
				BattleUi.drawOutlinedText(g,100+layoutOffsets[0],147+layoutOffsets[3], colorUnselectText, colorBackground, "防御:" + party[selectIndex].defense);
				BattleUi.drawOutlinedText(g,100+layoutOffsets[0],177+layoutOffsets[3], colorUnselectText, colorBackground, "魔攻:" + party[selectIndex].magicAttack);
				BattleUi.drawOutlinedText(g,100+layoutOffsets[0],207+layoutOffsets[3], colorUnselectText, colorBackground, "魔防:" + party[selectIndex].magicDefense);				
				BattleUi.drawOutlinedText(g,100+layoutOffsets[0],237+layoutOffsets[3], colorUnselectText, colorBackground, "敏捷:" + party[selectIndex].speed);
						
				for (int k = 0; k < 5; k++)				{
						BattleUi.drawSprite(iconSprite, 100, 117+layoutOffsets[3] + fontHeight + k * 30, k);
				}
		} else if (menu2Selected == 1){
			if (skillText[0].length < 1){
				BattleUi.drawRect(equipPanelRect);
				showMessage(detailRect2,"", false);
			} else {
				// showOptionMenu both draws the list and returns the highlighted row, so the
				// detail text below always follows the cursor.
				menu3Selected = BattleUi.showOptionMenu(g, equipPanelRect, skillText, cols, skillIconsPerColumn, false, iconSprite);
				showMessage(detailRect2,ItemData.getEventText(skillIds[menu3Selected]), false);
			}
		}else if (menu2Selected == 2){

			menu3Selected = BattleUi.showOptionMenu(g, detailPanelRect,optionsA, skillIconCols, skillIconsPerColumn, false, iconSprite2);

		}
		BattleUi.drawArrows(true, true, 0, GameCanvas2.screenHeight, GameCanvas2.screenWidth);
		canvas.flushBuffer();
		// Closing is checked before the key handling, so a right soft press ends the loop after
		// this frame whatever else is pressed.
		isClose = GameCanvas2.isRightSoftPressed();
		
			// 64/4 切换标签，1/16 切换宠物
			if (GameCanvas2.isPressed(64)){
					// Adding the length before the modulo keeps the tab index non-negative: moving
					// left from tab 0 gives (0 - 1 + 3) % 3 = 2. setOffset(0, 0) resets scrolling
					// so the new tab's list starts at its top.
					menu2Selected = (menu2Selected - 1 + menu2.length)% menu2.length;
					setOffset(0, 0);
				} else if (GameCanvas2.isPressed(4)){
					menu2Selected = (menu2Selected + 1 + menu2.length)% menu2.length;
					setOffset(0, 0);
				} else if (GameCanvas2.isPressed(1) && menu2Selected == 0){
					// Adding 4 modulo 5 steps back one slot in a five-slot ring (0 becomes 4), and
					// the loop skips empty slots. This relies on party having five entries with at
					// least one filled. The loop then closes so the caller receives the new index.
					selectIndex=(selectIndex + 4) % 5;
					while (party[selectIndex] == null){
						selectIndex=(selectIndex + 4) % 5;
					}
					isClose = true;
				} else if (GameCanvas2.isPressed(16) && menu2Selected == 0)	{
					selectIndex=(selectIndex + 1) % 5;
					while (party[selectIndex] == null){
						selectIndex=(selectIndex + 1) % 5;
					}
					isClose = true;
				} else if (GameCanvas2.isBackPressed())	{
					if (menu2Selected == 0)		{
						// The action menu opens only on the stats tab and offers use-item, evolve
						// and discard in that order, so choices 0, 1 and 2 map to those actions.
						int choice = selectFromList(computeLayout(4, 3), menu3, null, false);
						if (choice == 0)			{
							int[] potionIds = GameState.getMonstersByType(5);
							if (potionIds.length> 0)		{
								String[] potionText = new String[potionIds.length];
								for (int i = 0; i < potionText.length; i++)	{
									potionText[i] = ItemData.getKindName(potionIds[i])+ "x" + GameState.getItemCount(potionIds[i]);
								}
								// Because at least one potion exists here, 5 + length is always 6
								// or more, so the cap makes the row count 6.
								int columnItems2 = 5 + potionText.length;
								if (columnItems2 > 6){
									columnItems2 = 6;
								}
								int selectedPotion = BattleUi.selectFromList(computeLayout(8, columnItems2), potionText, potionIds, false);
								if (selectedPotion >= 0)						{
									 GameState.useItem(selectedPotion, party[selectIndex]);
								}
							}else{
								BattleUi.showTitledMessage("你没有任何药品可以使用。");
							}
						} else if(choice == 2 && GameState.isInParty(party[selectIndex])){
							BattleUi.showTitledMessage("出战的怪兽无法丢弃。");
						} else if (choice == 2 && BattleUi.showConfirm(g,"真的要丢弃[" + party[selectIndex].name + " Lv"+ party[selectIndex].level + "]吗？")){
							party[selectIndex].release();
							party[selectIndex] = null;
						
							while (party[selectIndex] == null)						{
								selectIndex=(selectIndex + 1) % 5;
							}
							isClose = true;
						} else if(choice == 1)	{
							// runEvolution's result decides whether the screen closes; the scene
							// is redrawn afterwards to clear whatever the evolution step drew.
							isClose = runEvolution(party[selectIndex]);
							if(GameMain.scene!=null)GameMain.scene.renderFrame(GameMain.getGraphics());
						}
					}
					if (menu2Selected == 1)	{
						
					} else if (menu2Selected == 2)	{
						// On the slot tab, a value of 0 marks an unavailable slot and brings up a
						// message. For slot 6, any non-zero value shows that item's detail.
						if (menu3Selected == 6){
							if(equipItemIds[menu3Selected]==0){
								showTitledMessage("符语未成立<BR>只有特殊的符文组合才会产生符语效果。");
							}else{
								showItemInfo(equipItemIds[menu3Selected]);
							}
						} else {
							if(equipItemIds[menu3Selected]==0){
								showTitledMessage("这个符文槽未开启，无法使用。随怪兽等级提升或进化会自动开启符文槽。");	
							}else if(equipItemIds[menu3Selected] == 1){
								
								int[] monsterIds = GameState.getMonstersByType(3);
								if (monsterIds!=null&&monsterIds.length > 0)							{	
									String[][] optionsB = new String[2][monsterIds.length];
									for (int i = 0; i < monsterIds.length; i++)								{
										optionsB[0][i] = "<ICON=" + ItemData.getKindValue(monsterIds[i])+ ">";
										optionsB[1][i] = ItemData.getKindName(monsterIds[i])+ "x"+ GameState.getItemCount(monsterIds[i]);
									}
									// The nested picker moves the shared scroll state, so it is
									// saved here and passed back to setOffset afterwards to return
									// the slot list to where it was.
									int savedCounter = counter;
									int savedCursorY2 = savedCursorY;
									int[] itemRect3 = computeLayout(12, 6);
									int choice = BattleUi.selectMenuItem(itemRect3, optionsB,skillIconCols, skillIconsPerColumn, monsterIds,iconSprite2, true);
									
								
									if (choice >= 0)								{
										String[] menuOptions = { "查看", "镶嵌","返回"};
										int choiceB = 0;
										// Choosing the view option shows the description and asks
										// again. Placing the item sets the slot and marks the
										// labels for rebuilding. Return or cancel gives a non-zero
										// value and leaves the loop.
										while (choiceB == 0)									{
											
											choiceB = BattleUi.selectFromList(computeLayout(2, 3), menuOptions,null, true);
											if (choiceB == 0){
												showTitledMessage(ItemData
														.getKindName(choice)
														+ "<BR>"
														+ ItemData
																.getKindDescription(choice));
												continue;
											}

											if (choiceB == 1){
												party[selectIndex].setEffectSlot(menu3Selected,choice);
												sortDirty = true;
											}
										}
									}
									setOffset(savedCounter,savedCursorY2);
								} else	{
									BattleUi.showTitledMessage("你没有任何符文！");
								}
								
							}else{
								
								// Any other value is an item already in the slot; it can be
								// viewed, or destroyed after a yes/no confirmation that clears the
								// slot and resets scrolling.
								String[] menuOptions = { "查看", "摧毁", "返回" };
								int choice = BattleUi.selectFromList(computeLayout(2, 3), menuOptions,null, true);
								if (choice == 0)		{
									showItemInfo(equipItemIds[menu3Selected]);
								} else if (choice == 1)		{
									int choiceB = BattleUi.showChoiceMenuOpts("要摧毁这个符文吗？", GameState.yesNoOptions, false, true);
									if (choiceB == 0)			{
										party[selectIndex].clearEffectSlot(menu3Selected);
										sortDirty = true;
										setOffset(0,0);
									}
								}
								
							}
						}
					}
				}
				GameUtils.waitForDelay();
			} 
		// Sprites are freed for every filled slot, not only the one shown, because switching
		// members creates a sprite for each member viewed.
		for (int i = 0; i < party.length; i++)		{
			if(party[i]!=null&&party[i].sprite!= null){
				party[i].disposeSprite();
			}
		}
		BattleUi.releaseIcons();
		// The key state is read again to tell a cancel, which returns -1, from a member switch
		// that also ended the loop.
		if (GameCanvas2.isRightSoftPressed()){
			return -1;
		}
		return selectIndex;
	}
	/**
	 * Adds up getItemValue for every index whose achievementDone flag is set, giving the overall
	 * score shown on the stats screen.
	 */
	public static int countOwnedValue(){
		int value = 0;
		for (int i = 0; i < GameState.achievementDone.length; i++) {
			if (GameState.achievementDone[i]) {
				value += ItemData.getItemValue(i);
			}
		}
		return value;
	}
	/**
	 * Achievement screen with five category tabs. Tab t lists items of kind t + 1. itemData holds
	 * the display rows and itemIndex the matching item ids, and both are rebuilt together on every
	 * tab change so rows and ids stay aligned.
	 */
	public static void showStatsMenu() {
		BitmapFont iconSprite = getIcon(2);
		GameCanvas2 canvas = GameMain.getCanvas();
		Graphics g = canvas.getGraphics();
		int screenWidth = GameCanvas2.screenWidth;
		int fontHeight = GameCanvas2.fontHeight;
		boolean isClose = false;
		int menu2Selected = 0;
		String[][] itemData = ItemData.buildItemMenu(menu2Selected + 1);
		int[] itemIndex = ItemData.findItemsByKind(menu2Selected + 1);
		String[] menu3 = { "剧情", "探索", "怪兽", "符文", "挑战" };
		int[] menu3X = { 15, 55 + layoutOffsets2[4], 95 + layoutOffsets2[1], 135 + layoutOffsets2[1] + layoutOffsets2[4], 175 + layoutOffsets2[1] + layoutOffsets2[4] + layoutOffsets2[4] };
		int[] itemX = { 20, 60 + layoutOffsets2[1], 170 + layoutOffsets2[1] + layoutOffsets2[1] };
		int menuY = highlightRect[1] + (highlightRect[3]- fontHeight) / 2;
		int colorCursor = colorWhite;
		int totalAchievementPoints = countOwnedValue();
		int[] subTotal = { 0, 0, 0, 0, 0 };
		// Per-category subtotals are computed once before the loop. An item counts toward subtotal
		// i only when its kind is i + 1 and its achievement is done.
		for (int score = 0; score < ItemData.countItems(); score++) {
			for (int i = 0; i < 5; i++)				{
				if (ItemData.getItemKind(score) == i + 1 && GameState.achievementDone[score]){
					subTotal[i] += ItemData.getItemValue(score);
				}
			}
		}
		int frameDelay = 0;
		while (!isClose)		{
			GameUtils.startFrameDelay();
			
			drawRect(buttonRect);
			drawRect(buttonRectRight);
			drawRect(highlightRect);

			drawOutlinedText(g,22+layoutOffsets[2],10, colorWhite, selectedIndex,"总分:" + totalAchievementPoints);
			drawOutlinedText(g,112+ layoutOffsets[13]+ itemCounts[6]+ layoutOffsets2[1]+layoutOffsets2[5],10, colorWhite, selectedIndex,menu3[menu2Selected]+":" + subTotal[menu2Selected]);
			for (int i = 0; i < menu3.length; i++)			{
				int color = colorWhite;
				if (i == menu2Selected)				{
					color = highlightRect[4];
				}
				drawOutlinedText(g,menu3X[i], menuY, color, selectedIndex,menu3[i]);
			}
			drawSprite(iconSprite, buttonRect[0] +layoutOffsets[5], layoutOffsets[4] + fontHeight, 0);
			drawSprite(iconSprite, buttonRectRight[0]+layoutOffsets[4], layoutOffsets[4] + fontHeight,menu2Selected + 1);
			// The returned highlighted row is used as an index into itemIndex when the detail key
			// is pressed.
			int selectedIndex2 = BattleUi.showOptionMenu(g, listPanelRect,itemData, itemX, 4, false, iconSprite);
			
			canvas.flushBuffer();
			isClose = GameCanvas2.isRightSoftPressed();
			if (GameCanvas2.isPressed(64))			{
				menu2Selected--;
				menu2Selected = (menu2Selected + menu3.length)% menu3.length;
				itemData = ItemData.buildItemMenu(menu2Selected + 1);
				itemIndex = ItemData.findItemsByKind(menu2Selected + 1);
				setOffset(0,0);
			}else if (GameCanvas2.isPressed(4))			{
				menu2Selected++;
				menu2Selected = (menu2Selected + menu3.length)% menu3.length;
				itemData = ItemData.buildItemMenu(menu2Selected + 1);
				itemIndex = ItemData.findItemsByKind(menu2Selected + 1);
				setOffset(0,0);
			}else if (GameCanvas2.isBackPressed()){
				drawRect(checkRect);
				String info = ItemData.getItemName(itemIndex[selectedIndex2]);
				// Anchor 17 is Graphics.HCENTER | TOP, so the item name is centred horizontally on
				// the computed x.
				drawOutlinedTextAligned(g,(checkRect[0] + checkRect[2]) / 2 + layoutOffsets2[5],checkRect[1] + (checkRect[3] - fontHeight) / 2,colorWhite, selectedIndex, info,17);
				showMessage(checkRectLower, ItemData.getItemDescription(itemIndex[selectedIndex2]),true);
			}
			GameUtils.waitForDelay();

		}
			releaseIcons();
	}
	/**
	 * Shop loop that keeps offering buy, sell and leave until leave (2) or cancel (-1). Buying
	 * calls runTradeMenu with drawFX and mode 0, and selling calls it with null and mode 1. The
	 * scene and balance footer are redrawn before each prompt to erase the previous dialog.
	 */
	public static void showTradeMenu(int[] drawFX, String balanceText) {
		int choice = 0;
		
		while (choice != 2 && choice != -1)		{
			if(GameMain.scene!=null)GameMain.scene.renderFrame(GameMain.getGraphics());
			showMessage(bannerRect, balanceText, false);
			int[] bounds = computeLayout(2, 3);
			choice = selectFromList(bounds, shopActions, null,true);
			if (choice == 0)			{
				if(GameMain.scene!=null)GameMain.scene.renderFrame(GameMain.getGraphics());
				runTradeMenu(drawFX,0);
			}else if (choice == 1){
				if(GameMain.scene!=null)GameMain.scene.renderFrame(GameMain.getGraphics());
				runTradeMenu(null,1);
			}
		}
	}
	/**
	 * Two-option version of the shop loop: choice 0 opens runShopMenu and comes back to the
	 * prompt, while choice 1 or cancel ends it.
	 */
	public static void showBuyMenu() {
		int choice = 0;
		while (choice != 2 && choice != -1){
			if(GameMain.scene!=null)GameMain.scene.renderFrame(GameMain.getGraphics());
			int[] bounds = computeLayout(2, 2);
			choice = selectFromList(bounds, buyActions, null,true);
			if (choice == 0){
				runShopMenu();
			
			} else if (choice == 1){
				break;
			}
		}
	}
	/**
	 * Fills listEntries and cachedRect with owned items, meaning those whose count is above 0,
	 * whose getKindLevel matches kind, where kind 0 matches every kind. It uses two passes over
	 * the same test so the arrays are exactly the right size.
	 */
	private static void buildItemList(int kind) {

		listEntries = null;
		cachedRect = null;
		
		int count = 0;
		for (int i = 0; i < GameState.getItemTypeCount(); i++)	{

			if (GameState.getItemCount(i) > 0	&&(kind== 0|| ItemData.getKindLevel(i) == kind)){
				count++;
			}
		}
		// With nothing to show, a single row is still allocated, so the list is never empty; that
		// row is filled with placeholder text below.
		if (count > 0){
			listEntries = new String[3][count];
			cachedRect  = new int[count];
		}else{
			listEntries = new String[3][1];
			cachedRect  = new int[1];
		}
		if (count > 0)		{
			int j = 0;
			for (int i = 0; i < GameState.getItemTypeCount(); i++)	{
				if (GameState.getItemCount(i) > 0&& (kind == 0|| ItemData.getKindLevel(i) == kind))	{
					listEntries[0][j]	= "<ICON=" + ItemData.getKindValue(i)	+ ">";
					listEntries[1][j]	= ItemData.getKindName(i);
					listEntries[2][j]	= "" + GameState.getItemCount(i);
					// cachedRect maps a display row back to its item id; for example, matching ids
					// 3 and 7 become rows 0 and 1 with cachedRect {3, 7}.
					cachedRect[j]		= i;
					j++;
				}
			}
		}else{
			listEntries[0][0] = " ";
			listEntries[1][0] = "无";
			listEntries[2][0] = " ";
		}
	}
	/**
	 * Lists monster ids 0 to 74 whose getMonsterType equals rank. Row 0 is reserved for a fixed
	 * entry, so each match goes in at row k + 1.
	 */
	private static void buildShopList(int rank) {
		listEntries = null;
		cachedRect = null;
		
		int[] starIndices = { 7, 8, 9, 10, 11 };
		int count = 0;
		for (int i = 0; i < 75; i++)
		{
			if (ItemData.getMonsterType(i) == rank){
				count++;
			}
		}
		// When no monster matches, the arrays still get one row, but nothing below fills it.
		listEntries = new String[3][count + 1];
		cachedRect = new int[count + 1];
		if (count > 0)		{
			int starIdx = 0;
			int k = 0;
			for (int i = 0; i < 75; i++){
				if (ItemData.getMonsterType(i) == rank)	{
					System.out.println(i);
					// The star icon comes from starIndices: index 0 when getMonsterRank minus 1 is
					// negative, otherwise the rank itself, so rank 2 gives icon 9.
					listEntries[0][k + 1]	= "<ICON=" + starIndices[(ItemData.getMonsterRank(i)- 1 < 0)? 0: ItemData.getMonsterRank(i)]	+ ">";
					listEntries[1][k + 1]	= ItemData.getMonsterName(i);
					// The price is the type times 2000; for example, rank 2 gives 4000.
					listEntries[2][k + 1]	= "" + (ItemData.getMonsterType(i) *( 2000));
					cachedRect[k + 1]		= i;
					k++;
				}
			}
			listEntries[0][0] = "";
			listEntries[1][0] = "购买金钱";
			listEntries[2][0] = "";
			// The id 1000 in row 0 marks the reserved fixed entry, so a picked row can be told
			// apart from a monster id.
			cachedRect[0] = 1000;
		}
	}

    /*
     * Runs three modal, frame-paced menus drawn over the current scene: an item browser that can apply
     * potions, a return scroll or rune merging; a monster shop; and a quantity-based buy/sell screen.
     * Each menu loops between GameUtils.startFrameDelay and waitForDelay. On each pass it redraws its
     * header, renders the rows of the shared listEntries table through showOptionMenu, and looks up
     * the chosen row's id in cachedRect, which must stay parallel to listEntries. Switching category
     * rebuilds both tables and resets scrolling with setOffset(0, 0). On exit each menu nulls both
     * tables and calls releaseIcons to drop the font it took from getIcon on entry.
     */
    // UI helpers: the item menu, the pet shop and the buy/sell menu.

    //物品
    public static boolean runItemMenu() {
        // Item browser. It returns true only when useItem has closed the scene (return scroll), so
        // the caller can stop; it returns false when the player backs out.
        if (GameMain.scene != null) {
            GameMain.scene.renderFrame(GameMain.getGraphics());
        }

        // This font draws the row icons inside showOptionMenu and is freed by releaseIcons at the
        // end.
        BitmapFont nums = getIcon(0);

        GameCanvas2 gc = GameMain.getCanvas();
        Graphics gr = gc.getGraphics();
        // Category index into ItemData.categoryNames, kept in 0..4. It starts at 1, and the two
        // direction keys wrap it, e.g. 0 stepped down becomes 4.
        int opt = 1;
        cachedRect = null;
        listEntries = null;
        buildItemList(opt);
        int exitS = 0;
        // Four rows per page when the font line height is 14 or more, so the larger text still
        // fits inside dialogRect.
        int itemsPerPage = 8;
        if (GameCanvas2.lineHeight >= 14) {
            itemsPerPage = 4;
        }
        setOffset(0, 0);
        clearOptions();
        // exitS doubles as the selected row returned by showOptionMenu and as the exit flag; only
        // the right soft key sets it to -1.
        while (exitS != -1) {
            GameUtils.startFrameDelay();
            gr.setColor(0xFFE63A);
            drawRect(headerRect);
            gr.drawString("物品", 26, 9, 0);
            drawSprite(numberIcons, 5, 25 + layoutOffsets[5], 0);
            int x = 56;
            drawSprite(numberIcons, x + layoutOffsets[0] - itemCounts[9], 22 + itemCounts[9], 2);
            x += GameCanvas2.sampleCharWidth;
            gr.drawString(ItemData.categoryNames[opt],
                x + layoutOffsets[0] - layoutOffsets2[2],
                9 - itemCounts[9], 0);
            x += GameCanvas2.sampleCharWidth + GameCanvas2.sampleCharWidth;
            drawSprite(numberIcons, x + layoutOffsets[1] - layoutOffsets2[2], 22 + itemCounts[9], 3);
            drawSprite(numberIcons, marginPair[0] + layoutOffsets2[2], 25 + layoutOffsets[5], 1);
            gr.drawString("" + GameState.getGold(),
                priceLabelXs[0] + itemCounts[9],
                9 + itemCounts[9], 0);
            // showOptionMenu draws the list and returns the highlighted row index for this frame.
            exitS = showOptionMenu(gr, dialogRect, listEntries, columnXPositions,
                itemsPerPage, false, nums);
            // The bound check keeps the lookup inside cachedRect; rows with a positive id get
            // their description, while any other row clears the box.
            if (exitS < cachedRect.length && cachedRect[exitS] > 0) {
                showMessage(listRect2,
                    ItemData.getKindDescription(cachedRect[exitS]), false);
            } else {
                drawRect(listRect2);
            }
            drawArrows(true, true, listRect2[0], listRect2[1] + listRect2[3], listRect2[2]);
            gc.flushBuffer();
            // Confirm on a real item hands its id to useItem. A true result means the scene was
            // closed, so the menu returns at once; otherwise the list is rebuilt because counts
            // may have changed.
            if (GameCanvas2.isBackPressed() && cachedRect[exitS] > 0) {
                if (useItem(cachedRect[exitS])) {
                    cachedRect = null;
                    listEntries = null;
                    releaseIcons();
                    return true;
                }
                buildItemList(opt);
                setOffset(0, 0);
            } else if (GameCanvas2.isRightSoftPressed()) {
                exitS = -1;
            } else if (GameCanvas2.isPressed(64)) {
                opt--;
                if (opt < 0) {
                    opt = 4;
                }
                buildItemList(opt);
                setOffset(0, 0);
            } else if (GameCanvas2.isPressed(4)) {
                opt++;
                if (opt > 4) {
                    opt = 0;
                }
                buildItemList(opt);
                setOffset(0, 0);
            }
            GameUtils.waitForDelay();
        }
        cachedRect = null;
        listEntries = null;
        releaseIcons();
        return false;
    }

    /**
     * Applies one item kind chosen from the item menu, branching on the id: ids 45–53 are potions,
     * 59 is the return scroll, and level-3 kinds below 32 are runes to merge. It returns true only
     * after the scene has been closed.
     */
    private static boolean useItem(int opt) {
        if (GameMain.scene != null) {
            GameMain.scene.renderFrame(GameMain.getGraphics());
        }
        GameCanvas2 gc = GameMain.getCanvas();
        gc.getGraphics();
        int c;
        int idx = 0;
        // Counts the non-null party slots so the label and help arrays have exactly one entry per
        // pet.
        for (c = 0; c < GameState.party.length; c++) {
            if (GameState.party[c] != null) {
                idx++;
            }
        }
        String buf[] = new String[idx];
        String bufHelp[] = new String[idx];
        int[] rect = listRect2;
        int[] temp = {8, 125, 180};
        int exitS = 0;
        int dirty = 0;
        c = 1;
        int pText[] = new int[5];
        // Potion branch. It keeps reopening the pet list until the player cancels, so several
        // doses can be given in one visit. Each pick applies row opt - 45 of
        // GameState.rewardTable, using [0] as the HP change and [1] as the MP change; e.g. id 47
        // uses row 2.
        if (opt >= 45 && opt <= 53)//药剂使用：选择一只宠物
        {
            // Recomputes stats first so the max HP and MP in the help text are current.
            for (c = 0; c < GameState.party.length; c++) {
                if (GameState.party[c] != null) {
                    GameState.party[c].recalcAllStats();
                }
            }
            while (dirty != -1) {
                idx = 0;
                for (c = 0; c < GameState.party.length; c++) {
                    if (GameState.party[c] != null) {
                        buf[idx] = GameState.party[c].name;
                        buf[idx] += " 等级:" + GameState.party[c].level;
                        // Maps each displayed row back to its party slot, because null slots are
                        // skipped; e.g. party {A, null, B} gives rows 0 and 1 mapped to slots 0
                        // and 2.
                        pText[idx] = c;
                        if (GameState.isInParty(GameState.party[c])) {
                            buf[idx] += " 出战";
                        } else {
                            buf[idx] += "";
                        }
                        bufHelp[idx] = "<FONT=3>" + GameState.party[c].name + "  等级：" + GameState.party[c].level;
                        bufHelp[idx] += "<BR><FONT=3>生命：<FONT=0>";
                        // HP below half of max is tinted; maxHp >> 1 halves with truncation, e.g.
                        // maxHp 75 gives 37, so 36 HP turns red.
                        if (GameState.party[c].hp < GameState.party[c].maxHp >> 1) {
                            bufHelp[idx] += "<COLOR=FF0000>";
                        }
                        bufHelp[idx] += GameState.party[c].hp + "/" +
                            GameState.party[c].maxHp + "<BASECOLOR>";
                        bufHelp[idx] += "<BR><FONT=3>魔法：<FONT=0>";
                        if (GameState.party[c].mp < GameState.party[c].maxMp >> 1) {
                            bufHelp[idx] += "<COLOR=0000FF>";
                        }
                        bufHelp[idx] += GameState.party[c].mp + "/" +
                            GameState.party[c].maxMp;
                        idx++;
                    }
                }
                drawRect(headerRect);
                drawOutlinedText(GameMain.getGraphics(), headerRect[0] + 5, headerRect[1] + 5, 0xFFE63A, 0, "请选择一只宠物");
                // Pairs each row with its help text for display in listRect2 while the list is
                // open; clearOptions removes the pairing after every selection.
                setOptions(rect, bufHelp);
                dirty = selectFromListOptions(dialogRect, buf, null, false, false, true);
                // A dose is applied and one item removed only while the count is above zero; at
                // zero the player gets a message and the list reopens.
                if (dirty != -1 && GameState.getItemCount(opt) > 0) {
                    GameState.party[pText[dirty]].changeHp(GameState.rewardTable[opt - 45][0]);
                    GameState.party[pText[dirty]].changeMp(GameState.rewardTable[opt - 45][1]);
                    GameState.addItemCount(opt, -1);
                } else if (GameState.getItemCount(opt) <= 0) {
                    showTitledMessage("没有物品了");
                }
                clearOptions();
            }
        } else if (opt == 59)//使用回城卷
        {
            // Index 0 of yesNoOptions is taken as the confirm choice. In scene 7 the scroll is
            // refused and nothing is consumed.
            c = showChoiceMenuOpts("是否使用回城卷？", GameState.yesNoOptions,
                false, false);
            if (0 == c) {
                if (GameMain.sceneId != 7) {
                    GameState.addItemCount(opt, -1);
                    // One scroll is removed before the scene closes, and true then propagates up
                    // through runItemMenu.
                    GameMain.scene.goToRestStop();
                    return true;
                } else {
                    showTitledMessage("这里无法使用回城卷。");
                }
            }
        } else if (ItemData.getKindLevel(opt) == 3 && opt<32)//符文制作
        {
            // Rune merging turns two runes of kind opt into one of kind opt + 1. c is the maximum
            // number of merges, e.g. 7 runes give c = 3.
            c = GameState.getItemCount(opt) / 2;
            if (c <= 0) {
                showTitledMessage("没有足够的同类符文。");
            } else if (0 == showChoiceMenuOpts(
                "使用两个同样的符文可以合成一个高级符文，要合成吗？", GameState.yesNoOptions,
                false, true)) {
                // Small box for the merge counter. The inner loop runs until confirm or the right
                // soft key, and opt2 is a zero-based selection shown as opt2 + 1 out of c.
                int[] boxTemp = computeLayout(4, 3);
                boolean run = false;
                int opt2 = 0;
                while (!run) {
                    GameUtils.startFrameDelay();
                    showMessage(boxTemp,
                        "<CENTER><FONT=3>合成数量<BR><HALFBR><FONT=0>" + (opt2 + 1) + "/" + c,
                        false);
                    gc.flushBuffer();
                    run = GameCanvas2.isRightSoftPressed();
                    if (GameCanvas2.isBackPressed()) {
                        run = true;
                        // Converts the zero-based selection into a count before use, e.g. opt2 = 2
                        // becomes 3 merges, which removes 6 runes and adds 3 of the next tier.
                        opt2++;
                        if (0 == showChoiceMenuOpts("将" + (opt2 * 2) + "个<FONT=3>" +
                            ItemData.getKindName(opt) + "<FONT=0>合成为" + (opt2) +
                            "个<FONT=3>" +
                            ItemData.getKindName(opt + 1) + "<FONT=0>要合成吗？",
                            GameState.yesNoOptions, false, true)) {
                            GameState.addItemCount(opt, -opt2 * 2);
                            GameState.addItemCount(opt + 1, opt2);
                            showTitledMessage("合成成功！");
                        }
                    } else if (GameCanvas2.isPressed(64)) {
                        // Adding c - 1 before the modulo keeps the value non-negative, so with c =
                        // 3 stepping down from 0 lands on 2.
                        opt2 = (opt2 + c - 1) % c;
                    } else if (GameCanvas2.isPressed(4)) {
                        opt2 = (opt2 + 1) % c;
                    }
                    GameUtils.waitForDelay();
                }
            }
        } else {
            showTitledMessage("无法使用这种物品。");
        }
        return false;
    }
    //购买
    private static void runShopMenu() {
        // Monster shop. It is locked unless owned flag 20 is set, and the number of selectable
        // levels depends on which of flags 20–25 are owned.
        int levelCount = 5;
        int donum = 0;
        if (!GameState.ownedItems[20]) {
            showTitledMessage("您未开通宠物商店");
            return;
        }
        // The highest owned flag in 20..25 sets levelCount, e.g. owning 20, 21 and 23 gives 4
        // levels; the default of 5 is always replaced because flag 20 is known to be set here.
        for (donum = 0; donum <= 5; donum++) {
            if (GameState.ownedItems[20 + donum]) {
                levelCount = donum + 1;
            }
        }
        BitmapFont nums = getIcon(1);
        GameCanvas2 gc = GameMain.getCanvas();
        Graphics gr = gc.getGraphics();
        // One-based shop level, hence levelNames[selTextBG - 1]; the direction keys wrap it within
        // 1..levelCount.
        int selTextBG = 1;
        buildShopList(selTextBG);
        int opt = 0;
        donum = 0;
        int dirty = 0;
        setOffset(0, 0);
        int itemsPerPage = 8;
        if (GameCanvas2.lineHeight >= 14) {
            itemsPerPage = 0;
        }
        while (opt != -1) {
            GameUtils.startFrameDelay();
            drawRect(headerRect);
            gr.drawString("购买", 26, 9, 0);
            drawSprite(numberIcons, 5, 25, 0);
            int nearbyText = 80;
            drawSprite(numberIcons, nearbyText, 25, 2);
            nearbyText += GameCanvas2.sampleCharWidth;
            gr.drawString(ItemData.levelNames[selTextBG - 1],
                nearbyText,
                9, 0);
            nearbyText += GameCanvas2.sampleCharWidth + GameCanvas2.sampleCharWidth;
            drawSprite(numberIcons, nearbyText, 25, 3);
            drawSprite(numberIcons, marginPair[1], 25, 1);
            gr.drawString("" + GameState.getGold(),
                priceLabelXs[1],
                9, 0);
            opt = showOptionMenu(gr, dialogRectAlt, listEntries, columnXExtents,
                itemsPerPage, false, nums);
            drawArrows(true, true, dialogRectAlt[0], dialogRectAlt[1] + dialogRectAlt[3], dialogRectAlt[2]);
            gc.flushBuffer();
            dirty = 0;
            // Row 0 goes straight to GameState.buyItem(0); any other row opens the buy/view/back
            // choice below.
            if (GameCanvas2.isBackPressed()) {
                if (opt == 0) {
                    if (!GameState.buyItem(0)) {
                    }
                }
                if (opt > 0) {
                    dirty = 1;
                }
            } else if (GameCanvas2.isRightSoftPressed()) {
                opt = -1;
            } else if (GameCanvas2.isPressed(64)) {
                selTextBG--;
                if (selTextBG < 1) {
                    selTextBG = levelCount;
                }
                buildShopList(selTextBG);
                setOffset(0, 0);
            } else if (GameCanvas2.isPressed(4)) {
                selTextBG++;
                if (selTextBG > levelCount) {
                    selTextBG = 1;
                }
                buildShopList(selTextBG);
                setOffset(0, 0);
            }
            if (dirty != 0) {
                //购买或查看选中的宠物
                if (donum != 0) {
                    donum = 0;
                }
                // The choice box runs once per confirm, because donum becomes 1 at the end of the
                // first pass.
                while (donum == 0) {
                    GameUtils.startFrameDelay();
                    String buf[] = new String[]{"购买", "查看", "返回"};
                    gc.flushBuffer();
                    // computeLayout(2, 3) sizes the box for the three choices in buf.
                    int[] tempRect = computeLayout(2, 3);
                    int choice = selectFromList(tempRect, buf, null, false);
                    if (2 == choice || GameCanvas2.isRightSoftPressed()) {
                        dirty = 1;
                    } else if (0 == choice) {
                        // Rows whose id is 1000 cannot be bought. Otherwise the price is 2000
                        // times the monster type, e.g. type 3 costs 6000 gold, and gold is checked
                        // before anything is deducted.
                        if (cachedRect[opt] != 1000) {
                            if (GameState.getGold() >=
                                2000 *
                                ItemData.getMonsterType(cachedRect[opt])) {
                                showMessage(listRectWide,
                                    "购买" +
                                    ItemData.getMonsterName(cachedRect[opt]) +
                                    "消费金钱" +
                                    (2000 *
                                    ItemData.getMonsterType(cachedRect[opt])), false);
                                GameState.addGold( -(2000 *
                                    ItemData.getMonsterType(cachedRect[opt])));
                                // The new monster starts through Actor(id, 1), and each owned flag
                                // 51–54 then overrides its level and tier. Later checks win, so
                                // owning 51 and 53 gives level 50.
                                Actor a = new Actor(cachedRect[opt], 1);
                                if(GameState.ownedItems[51]){
                                    a.level=10;
                                    a.tier=10;
                                }
                                if(GameState.ownedItems[52]){
                                    a.level=30;
                                    a.tier=30;
                                }
                                if(GameState.ownedItems[53]){
                                    a.level=50;
                                    a.tier=50;
                                }
                                if(GameState.ownedItems[54]){
                                    a.level=80;
                                    a.tier=80;
                                }
                                GameState.recruitMonster(a);
                            } else {
                                // When gold is short the player is told so and then offered
                                // buyItem(0).
                                showTitledMessage("您的金钱不足！");
                                if (!GameState.buyItem(0)) {
                                    showTitledMessage("你的钱不够。");
                                }
                            }
                        }
                    } else if (1 == choice) {
                        // The view choice shows the selected monster's evolution chain without
                        // buying.
                        browseMonsterInfo(cachedRect[opt]);
                    }
                    gc.flushBuffer();
                    donum = 1;
                    GameUtils.waitForDelay();
                }
            }
            GameUtils.waitForDelay();
        }
        cachedRect = null;
        listEntries = null;
        releaseIcons();
    }
   //购买/出售
    private static void runTradeMenu(int items[], int mode) {
        // Buy/sell screen. With mode 1 it lists the inventory by category for selling. Otherwise
        // it lists the given item ids for buying, with a fixed extra first row that calls
        // buyItem(0) and shows its own text.
        BitmapFont icons = getIcon(0);
        GameCanvas2 gc = GameMain.getCanvas();
        Graphics gr = gc.getGraphics();
        int selTextBG = 0;
        cachedRect = null;
        listEntries = null;
        if (mode == 1) {
            buildItemList(selTextBG);
        } else {
            // The extra slot holds the fixed row 0. Its id is set to 1 so that the confirm check
            // cachedRect[opt] > 0 lets row 0 through.
            cachedRect = new int[items.length + 1];
            listEntries = new String[3][items.length + 1];
            for (int i = 0; i < listEntries[0].length; i++) {
                if (i == 0) {
                    cachedRect[i] = 1;
                    listEntries[0][0] = " ";
                    listEntries[1][0] = "购买金钱";
                    listEntries[2][0] = " ";
                } else {
                    cachedRect[i] = items[i - 1];
                    // The icon comes from getKindValue, and the third column shows getKindSlot,
                    // which also serves as the unit price in the totals below.
                    listEntries[0][i] =
                        "<ICON=" +
                        ItemData.getKindValue(cachedRect[i]) +
                        ">";
                    listEntries[1][i] = ItemData.getKindName(cachedRect[i]);
                    listEntries[2][i] = "" + ItemData.getKindSlot(cachedRect[i]);
                }
            }
        }
        int opt = 0;
        int donum = 0;
        int opt3 = 0;
        int opt2 = 0;
        int dirty = 0;
        setOffset(0, 0);
        int itemsPerPage = 8;
        if (GameCanvas2.lineHeight >= 14) {
            // Only three rows per page when the font line height is 14 or more.
            itemsPerPage = 3;
        }
        while (opt != -1) {
            GameUtils.startFrameDelay();
            drawRect(headerRect);
            gr.setColor(0xFFE63A);
            // A null items array means selling, which changes the title and the glyph at the left
            // of the header.
            if (items != null) {
                gr.drawString("购买", 26, 9, 0);
                drawSprite(numberIcons, 5, 25, 0);
            } else {
                gr.drawString("出售", 26, 9, 0);
                drawSprite(numberIcons, 5, 25, 1);
            }
            donum = 80;
            drawSprite(numberIcons, donum, 22, 2);
            donum += GameCanvas2.sampleCharWidth;
            gr.drawString(ItemData.categoryNames[selTextBG],
                donum - itemCounts[9],
                9, 0);
            donum += GameCanvas2.sampleCharWidth + GameCanvas2.sampleCharWidth;
            drawSprite(numberIcons, donum, 22, 3);
            drawSprite(numberIcons, marginPair[1] + layoutOffsets2[2], 25, 1);
            gr.drawString("" + GameState.getGold(),
                priceLabelXs[0],
                9, 0);
            opt = showOptionMenu(gr, dialogRect, listEntries, columnXPositions,
                itemsPerPage, false, icons);
            if (opt < cachedRect.length + 1) {
                if (opt == 0 && items != null) {
                    showMessage(listRect2, "发送短信，获得5000G。", false);
                } else if (opt != 0 && items != null) {
                    showMessage(listRect2,
                        ItemData.getKindDescription(cachedRect[opt]), false);
                } else {
                    if (mode == 1 && cachedRect[opt] != 0) {
                        showMessage(listRect2,
                            ItemData.getKindDescription(cachedRect[opt]), false);
                    } else {
                        drawRect(listRect2);
                    }
                }
            } else {
                drawRect(listRect2);
            }
            drawArrows(true, true, 0, GameCanvas2.screenHeight, GameCanvas2.screenWidth);
            gc.flushBuffer();
            dirty = 0;
            if (GameCanvas2.isBackPressed() && cachedRect[opt] > 0) {
                if (items != null) {
                    if (opt == 0) {
                        if (!GameState.buyItem(0)) {
                        }
                    } else if (opt > 0) {
                        dirty = 1;
                    }
                } else {
                    dirty = 1;
                }
            } else if (GameCanvas2.isRightSoftPressed()) {
                opt = -1;
            } else if (GameCanvas2.isPressed(64) &&
                items == null) {
                selTextBG--;
                if (selTextBG < 0) {
                    selTextBG = 4;
                }
                buildItemList(selTextBG);
                setOffset(0, 0);
            } else if (GameCanvas2.isPressed(4) &&
                items == null) {
                selTextBG++;
                if (selTextBG > 4) {
                    selTextBG = 0;
                }
                buildItemList(selTextBG);
                setOffset(0, 0);
            }
            if (dirty != 0) {
                //选择数量
                if (opt2 != 0) {
                    opt3 = 0;
                }
                opt2 = 0;
                while (opt2 == 0) {
                    GameUtils.startFrameDelay();

                    drawRect(listRectWide);
                    int dw=0;
                    int nth_thisyear=0;
                   // dw is the item being traded; buying from row 0 never reaches this loop
                   // because that row calls buyItem instead.
                   if (mode == 1 && opt >= 0) {
                            dw= cachedRect[opt];
                    } else if (mode == 0 && opt > 0) {
                            dw= cachedRect[opt];
                    }
                    // Text in the quantity box starts a quarter of the way across listRectWide.
                    donum = listRectWide[2]/4;

                    gr.drawString(ItemData.getKindName(dw),
                        donum,
                        listRectWide[1]+5,
                        0);
                    drawSprite(numberIcons, donum,
                        listRectWide[1]+GameCanvas2.lineHeight*2+5, 2);
                    donum += GameCanvas2.sampleCharWidth;
                    // Buying shows the room left under a 99-item cap, e.g. owning 95 shows a limit
                    // of 4; selling shows the owned count.
                    if (mode == 0) {
                        gr.drawString(opt3 +
                            "/" +
                            (99 - GameState.itemCounts[dw]), 3 + donum,
                            listRectWide[1]+GameCanvas2.lineHeight+15, 0);
                    } else if (mode == 1) {
                        gr.drawString(opt3 + "/" +
                            GameState.itemCounts[dw], donum + 3,
                            listRectWide[1]+GameCanvas2.lineHeight+15, 0);
                    }
                    donum += GameCanvas2.sampleCharWidth * 3;
                    drawSprite(numberIcons,
                        donum + 3,
                        listRectWide[1]+GameCanvas2.lineHeight*2+5, 3);

                    donum = listRectWide[2]/4;
                    // The total is quantity times unit price. When selling, the preview takes a
                    // tenth of it and adds another tenth of the total for each of flags 18 and
                    // 19, as the sale pays.
                    nth_thisyear = opt3* ItemData.getKindSlot(dw);
                    if(mode==1){
                        nth_thisyear=nth_thisyear/10;
                        if(GameState.ownedItems[18]){
                          nth_thisyear=nth_thisyear+opt3* ItemData.getKindSlot(dw)/10;
                        }
                        if(GameState.ownedItems[19]){
                          nth_thisyear=nth_thisyear+opt3* ItemData.getKindSlot(dw)/10;
                        }
                    }
                    gr.drawString("总计：" + (nth_thisyear),
                        donum,
                        listRectWide[1]+GameCanvas2.lineHeight*2+10,
                        0);
                    gc.flushBuffer();
                    // The right soft key leaves the quantity loop and makes no trade.
                    if (GameCanvas2.isRightSoftPressed()) {
                        opt2 = 1;
                    } else if (GameCanvas2.isBackPressed()) {
                        // The total is recomputed from the unmodified product before the trade is
                        // carried out.
                        nth_thisyear = opt3 * ItemData.getKindSlot(dw);
                        if (items != null) {
                            // A purchase happens only with enough gold; it deducts the total and
                            // adds opt3 of the item. Short gold leads to the same buyItem(0) offer
                            // as the shop.
                            if (GameState.getGold() >= nth_thisyear) {
                                showMessage(listRectWide,
                                    "购买" + ItemData.getKindName(dw) +
                                    "x" + opt3 + "消费金钱" + nth_thisyear,
                                    false);
                                GameState.addGold( -nth_thisyear);
                                GameState.addItemCount(dw, opt3);
                            } else {
                                showTitledMessage("您的金钱不足！");
                                if (!GameState.buyItem(0)) {
                                    showTitledMessage("购买金钱失败。");
                                }
                            }
                        } else {

                            // A unit price of 0 marks the item as unsellable, and the sale is
                            // refused.
                            if (ItemData.getKindSlot(dw) == 0) {
                                showMessage(listRectWide,
                                    "出售" + ItemData.getKindName(dw) +
                                    "x" + opt3 + "获得金钱" +
                                    ItemData.getKindSlot(dw),
                                    false);
                                 showTitledMessage("此物品不能出售");
                            } else {
                                // Sale proceeds are a tenth of the total plus another tenth for
                                // each of flags 18 and 19, e.g. total 600 gives 60, 120 or 180.
                                int earned = nth_thisyear / 10;
                              if(GameState.ownedItems[18]){
                                earned = earned + nth_thisyear / 10;
                              }
                              if(GameState.ownedItems[19]){
                                earned = earned + nth_thisyear / 10;
                              }
                                showMessage(listRectWide,
                                    "出售" + ItemData.getKindName(dw) +
                                    "x" + opt3 + "获得金钱" +
                                   (earned), false);
                                GameState.addGold(earned);
                                GameState.addItemCount(dw, -opt3);
                                // Rebuilds the list so the reduced count, or a row that has run
                                // out, shows straight away.
                                buildItemList(selTextBG);
                            }
                        }
                        gc.flushBuffer();
                        // Holds the result message on screen before the quantity loop ends.
                        GameMain.waitForAnyKey();
                        opt2 = 1;
                    } else if (GameCanvas2.isPressed(4)) {
                        // The direction keys change the quantity by 1 and the other pair by 10;
                        // out-of-range values are wrapped just below.
                        opt3++;
                    } else if (GameCanvas2.isPressed(64)) {
                        opt3--;
                    } else if (GameCanvas2.isPressed(1)) {
                        opt3+=10;
                    } else if (GameCanvas2.isPressed(16)) {
                        opt3-=10;
                    }
                    // Buying wraps within 0..99 - owned, e.g. with 95 owned, 5 becomes 0 and -1
                    // becomes 4. Selling wraps within 1..owned, so 0 becomes the owned count.
                    if (mode == 0) {
                        if (opt3 < 0) {
                            opt3 = 99 - GameState.itemCounts[dw];
                        } else if (opt3 > 99 - GameState.itemCounts[dw]) {
                            opt3 = 0;
                        }
                    } else if (mode == 1) {
                        if (opt3 < 1) {
                            opt3 = GameState.itemCounts[dw];
                        } else if (opt3 > GameState.itemCounts[dw]) {
                            opt3 = 1;
                        }
                    }
                    GameUtils.waitForDelay();
                }
                // Resets scrolling when the selected index no longer fits the rebuilt table, e.g.
                // after a sale removes the last row.
                if (opt < 0 || opt >= cachedRect.length) {
                    setOffset(0, 0);
                }
            }
            GameUtils.waitForDelay();
        }
        // Clears the shared tables and frees the icon font so the next menu starts fresh.
        cachedRect = null;
        listEntries = null;
        releaseIcons();
    }

    /*
     * Provides blocking UI helpers: a text-input dialog built on an LCDUI Form, canvas-drawn confirm
     * boxes and scroll menus, a once-a-day code-protected chest, and a scripted pet-evolution
     * tutorial. Every helper keeps the caller's thread until input arrives. The input dialog sleeps in
     * a loop until commandAction flips a static flag. The canvas dialogs redraw once per frame between
     * GameUtils.startFrameDelay and GameUtils.waitForDelay, flush the buffer, and poll GameCanvas2 key state.
     * Rectangles are six-int arrays (x, y, width, height, text colour, outline colour), and the
     * tutorial reads indices 4 and 5 as its colours.
     */
    /*
     * 游戏界面控制器
     */


    /**
     * 输入对话框 - 文本输入
     */
    public static String showInputDialog(String title, String hint,
                                          String defaultVal,
        boolean okEnabled, boolean cancelEnabled, int maxLen)
    {
        // The canvas is captured before the form replaces it, so it can be restored once the user
        // answers.
        GameCanvas2 canvas = GameMain.getCanvas();
        // Cleared before the form appears, so a true value left by an earlier dialog cannot end
        // the wait below at once.
        inputActive = false;
        inputForm = new Form(title);
        inputField = new TextField(hint, defaultVal, maxLen, 0 /* ANY */);
        // Type 4 is Command.OK and type 3 is Command.CANCEL. commandAction maps them to
        // inputMode 0 and 1.
        Command OK_CMD = new Command("确认", 4, 1);
        Command CANCEL_CMD = new Command("取消", 3, 2);
        inputForm.append(inputField);
        // At least one of okEnabled and cancelEnabled must be true, because the wait below ends
        // only when a command fires.
        if (okEnabled) inputForm.addCommand(OK_CMD);
        if (cancelEnabled) inputForm.addCommand(CANCEL_CMD);
        inputForm.setCommandListener(instance);
        GameMIDlet.display.setCurrent(inputForm);
        inputForm.setTitle(title);
        // Polls every 100 ms. The yield and sleep leave time for the system to deliver the command
        // to commandAction.
        while (!inputActive)
        {
            Thread.yield();
            try { Thread.sleep(100L); } catch (Exception e) {}
        }
        // The game canvas is restored whichever command ended the dialog.
        GameMIDlet.display.setCurrent(canvas);
        // OK (result 0) returns the typed text. Cancel (result 1) returns null, which callers
        // treat as no input.
        if (inputMode == 0)
        {
            if (inputActive) return inputField.getString();
            System.out.println("A_UI$getCommand() 错误的调用！getCommand()不应该在submit之前调用。");
            return null;
        }
        return null;
    }

    /**
     * Any other command type still ends the wait but leaves inputMode at the value from the
     * previous dialog.
     */
    public void commandAction(Command c, Displayable d)
    {
        if (c.getCommandType() == 4) inputMode = 0;
        else if (c.getCommandType() == 3) inputMode = 1;
        inputActive = true;
    }

    /**
     * 选择菜单 - 显示选项列表，点击确认返回选项索引
     */
    public static int showChoiceMenu(String title, String[] options,
        boolean useOptions)
    {
        // Same as showChoiceMenuOpts with preferBottom false.
        return showChoiceMenuOpts(title, options, useOptions, false);
    }

    public static int showChoiceMenuOpts(String title, String[] options,
        boolean keepBg, boolean preferBottom)
    {
        // keepBg becomes honorMenu, preferBottom becomes inverted, and the title is raised by 6
        // pixels.
        return showScrollMenu(title, options, keepBg, preferBottom, 6);
    }

    /**
     * 确认对话框 - 显示提示，点击确定/取消返回布尔值
     * @param text 提示文字
     * @param honorMenu 是否保留菜单背景重绘
     * @return true=确定, false=取消
     */
    public static boolean showConfirmBox(String text, boolean honorMenu)
    {
        // Repaints the scene first so overlays left by earlier dialogs do not show behind the box.
        if (honorMenu) GameMain.scene.renderFrame(GameMain.getGraphics());
        // Splits the text on <BR> markers, wrapping at nine content-widths.
        String[] items = GameUtils.splitMarkedText(text,
            "<BR>", GameCanvas2.sampleCharWidth * 9);
        // The box side becomes the longest line length plus 1, and w simply copies it because w
        // starts at 0. For example, a longest line of 5 chars gives 6x6, and a longest line of 12
        // gives 13, which is capped to 9x9.
        int w = 0, h = 0;
        int x = 0;
        int i;
        for (i = 0; i < items.length; i++)
        {
            int len = items[i].length();
            if (h < len) h = len;
        }
        h += 1;  // padding
        if (h > w) w = h;
        else h = w;
        if (w > 9 || h > 9) { w = 9; h = 9; }
        int[] rect = GameUtils.cloneIntArray(computeLayout(w, items.length));
        boolean result = false;
        GameCanvas2 canvas = GameMain.getCanvas();
        // Redraws every frame until the menu key or the right soft key is down.
        while (!result)
        {
            GameUtils.startFrameDelay();
            showMessage(rect, text, false);
            // Arrow markers sit along the box's bottom edge, at y plus height.
            drawArrows(true, true, rect[0], rect[1] + rect[3], rect[2]);
            canvas.flushBuffer();
            result = GameCanvas2.isMenuPressed() || GameCanvas2.isRightSoftPressed();
            GameUtils.waitForDelay();
        }
        if (honorMenu) GameMain.scene.renderFrame(GameMain.getGraphics());
        // Reads the menu key again. True means the menu key ended the loop; false means the right
        // soft key did.
        return GameCanvas2.isMenuPressed();
    }

    /**
     * 显示滚动选择菜单
     */
    public static int showScrollMenu(String title, String[] options,
                                     boolean honorMenu, boolean inverted, int maxItems)
    {
        // Honor menu: redraw background
        if (honorMenu) GameMain.scene.renderFrame(GameMain.getGraphics());
        // The title is wrapped on <BR> exactly as in showConfirmBox.
        String[] items = GameUtils.splitMarkedText(title,
            "<BR>", GameCanvas2.sampleCharWidth * 9);
        int labelW = 0, titleW = 0;
        int w = 0;
        int i;
        // At most 6 rows are shown, whatever maxItems is.
        int visibleCount = options.length > 6 ? 6 : options.length;
        // The box width is the larger of the longest option and the longest title line plus 1,
        // capped at 9. For example, options of up to 4 chars with a 7-char title line give 8.
        for (i = 0; i < options.length; i++)
        {
            int len = options[i].length();
            if (labelW < len) labelW = len;
        }
        for (i = 0; i < items.length; i++)
        {
            int len = items[i].length();
            if (titleW < len) titleW = len;
        }
        titleW += 1;
        if (titleW > labelW) labelW = titleW;
        else titleW = labelW;
        if (labelW > 9 || titleW > 9) { labelW = 9; titleW = 9; }
        int[] titleRect = GameUtils.cloneIntArray(
            computeLayout(labelW, items.length));
        // maxItems is used as a pixel lift, clamped to two line heights. With lineHeight 16, a
        // value of 6 stays 6.
        if (maxItems > GameCanvas2.lineHeight * 2) maxItems = GameCanvas2.lineHeight * 2;
        // The title's y is the y computeLayout gives for a box holding the title lines, the
        // visible rows and one spare row, then raised by maxItems and clamped at 0.
        titleRect[1] = computeLayout(labelW, items.length + visibleCount + 1)[1] - maxItems;
        if (titleRect[1] < 0) titleRect[1] = 0;
        int[] listRect = computeLayout(labelW, visibleCount);
        // The list starts one pixel above the title's bottom edge, so the two boxes share a border
        // line.
        listRect[1] = titleRect[1] + titleRect[3] - 1;
        if (clipEnabled && listRect[1] + listRect[3] > clipBounds[1])
            listRect[3] = clipBounds[1] - listRect[1];
        // Static message draw
        showMessage(titleRect, title, !inverted);
        // Slide-in animation
        for (i = 0; i < 2; i++)
        {
            GameUtils.startFrameDelay();
            // Two frames with panel heights 0 and one third of the list height. For a 90-pixel
            // list that is 0, then 30.
            drawPanel(listRect[0], listRect[1], listRect[2], listRect[3] / 3 * i);
            GameMain.getCanvas().flushBuffer();
            GameUtils.waitForDelay();
        }
        // Selection loop
        int selected = -1;
        // Only the first call passes true in the fifth argument. The loop repeats with false until
        // an index other than -1 comes back, so this menu never returns -1.
        int clicked = selectFromListOptions(listRect, options,
            null, false, true, false);
        while (clicked == -1)
            clicked = selectFromListOptions(listRect, options,
                null, false, false, false);
        // The scene is repainted again so the menu does not stay on screen after the choice.
        if (honorMenu) GameMain.scene.renderFrame(GameMain.getGraphics());
        return clicked;
    }

    /**
     * 每日密码搜集 - 玩家输入今日密码获得随机道具
     */
    public static void openDailyChest()
    {
        // recordStoreName holds the code of the day the chest was last opened, so a match means
        // today's chest is already used.
        String today = GameState.dailyCode();
        if (GameState.recordStoreName.equals(today))
        {
            showTitledMessage("您今天已经开过宝箱了，请明天再来。");
        }
        else
        {
            // Limited to 6 characters. Cancel returns null, which falls into the wrong-code
            // branch.
            String input = showInputDialog("输入宝箱密码", "密码", "", true, true, 6);
            if (input == null || !today.equals(input))
            {
                showTitledMessage("密码错误，请访问<BR>game-portal.example<BR>查询密码。");
                return;
            }
            // A random item kind is drawn between 15 and 21 and one unit is added.
            int item = GameUtils.randomInt(15, 21);
            GameState.addItemCount(item, 1);
            showTitledMessage("获得" + ItemData.getKindName(item) + "x1！");
            // Today's code is stored before saving slot 2, so the saved state refuses a second
            // opening on the same day.
            GameState.recordStoreName = today;
            GameMain.saveSlot(2);
        }
    }

    /**
     * 宠物进化教程 - 分步演示宠物进化的操作
     */
    public static void showEvolutionGuide()
    {
        // Draws six scripted screens straight to the canvas graphics, one step at a time, using
        // fixed demo data instead of real game state.
        GameCanvas2 canvas = GameMain.getCanvas();
        Graphics g = canvas.getGraphics();
        boolean done = false;

        // A local arrow sprite whose animation index (0, 1 or 3) is switched per step to point in
        // the right direction.
        BitmapFont tutorialArrow = new BitmapFont("info_array", 0, true);

        String mainMenuText = "系统设置<BR><FONT=3>怪兽属性<FONT=0>"
            + "<BR>战斗设置<BR>道具物品<BR>成就查询<BR>任务查询<BR>怪兽图鉴<BR>";
        String monsterListText = "雷切兽 Lv:6<BR><FONT=3>"
            + "乖乖宠物 Lv:3<FONT=0><BR>史盯 Lv:5<BR>";
        String itemDetailText = "使用道具<BR><FONT=3>进化宠物<FONT=0>"
            + "<BR>丢弃宠物";

        // step picks the screen (0 to 5). pos 0 shows a hint message and pos 1 shows the pointing
        // arrow.
        int step = 0;
        int pos = 0;

        // Two demo pets: rate is drawn as the current form and level as the evolved one. Their
        // sprites are freed after the loop.
        Actor rate = new Actor(0, 3);
        Actor level = new Actor(1, 3);
        rate.createSprite();
        level.createSprite();

        int textColor = evolveSrcRect[4];
        int bgColor2 = evolveSrcRect[5];
        int lineHeight = GameCanvas2.lineHeight;
        // Centres one text line vertically in the 40-pixel header. With lineHeight 16 this gives
        // (40 - 16) / 2 = 12.
        int tabY = evolveSrcRect[1] + (evolveSrcRect[3] - lineHeight) / 2;

        int[] rateTabs = new int[] {
            30, 120, 200
        };
        String[] rateTabLabels =
        {
            "属性", "技能", "符文"
        };
        String[] tutMenuItems =
        {
            "使用道具", "进化宠物", "丢弃宠物"
        };

        // 选中行的闪烁颜色(红、绿、蓝)
        int menuBlink = 0, menuBlinkDir = 60, menuBlinkRgb = 60;
        int examineBlinkDir = colorWhite;

        // Icon set 1 supplies tab, stat and info frames. Icon set 4 is the marker drawn between
        // the two forms.
        BitmapFont dataBlock = getIcon(1);
        BitmapFont animSprite = getIcon(4);
        animSprite.setAnimation(1, true);

        while (!done)
        {
            GameUtils.startFrameDelay();
            // The whole screen is cleared to black each frame before the current step draws.
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);

            if (step == 0)
            {
                // ===== 步骤1: 主菜单 =====
                if (tutorialArrow.animation != 1)
                    tutorialArrow.setAnimation(1, true);
                int[] boxRect = computeLayout(4, 7);
                drawRect(boxRect);
                // The highlight's green channel pulses and is shared across all steps. Starting at
                // 60 it climbs by 30 (90 … 210); 240 exceeds 222, so it drops to 80 and climbs
                // again (110 … 200, then 230 back to 80). It never reaches 256, so this branch
                // always runs.
                if (menuBlinkDir < 256)
                {
                    menuBlinkDir += 30;
                    g.setColor(menuBlink, menuBlinkDir, menuBlinkRgb);
                    if (menuBlinkDir >= 222)
                    {
                        menuBlinkDir = 80;
                        g.setColor(menuBlink, menuBlinkDir, menuBlinkRgb);
                    }
                }
                // The bar sits on the second menu row (y plus 1.5 line heights, lifted 2 pixels)
                // and is five content-widths wide.
                g.fillRect(boxRect[0], boxRect[1] + GameCanvas2.lineHeight * 3 / 2 - 2, GameCanvas2.sampleCharWidth * 5, GameCanvas2.lineHeight);
                showMessageFull(computeLayout(4, 7), mainMenuText, false, false);
                // The first press's screen shows a hint. After that press, the arrow points at the
                // highlighted row instead.
                if (pos == 0) showTitledMessage("请按确定键，进入宠物进化教程");
                else if (pos != 0)
                {
                    tutorialArrow.drawSprite(g, boxRect[0] - 1, boxRect[1] + GameCanvas2.lineHeight * 3 / 2);
                    tutorialArrow.advanceFrame();
                }
            }
            else if (step == 1)
            {
                // ===== 步骤2: 怪物列表 =====
                if (tutorialArrow.animation != 1)
                    tutorialArrow.setAnimation(1, true);
                int[] boxRect = computeLayout(7, 4);
                drawRect(boxRect);
                if (menuBlinkDir < 256)
                {
                    menuBlinkDir += 30;
                    g.setColor(menuBlink, menuBlinkDir, menuBlinkRgb);
                    if (menuBlinkDir >= 222)
                    {
                        menuBlinkDir = 80;
                        g.setColor(menuBlink, menuBlinkDir, menuBlinkRgb);
                    }
                }
                g.fillRect(boxRect[0], boxRect[1] + GameCanvas2.lineHeight * 3 / 2 - 2, GameCanvas2.sampleCharWidth * 7, GameCanvas2.lineHeight);
                showMessageFull(computeLayout(7, 4), monsterListText, false, false);
                if (pos == 0) showTitledMessage("请选择一只宠物进化");
                else if (pos != 0)
                {
                    tutorialArrow.drawSprite(g, boxRect[0] - 5, boxRect[1] + GameCanvas2.lineHeight * 3 / 2);
                    tutorialArrow.advanceFrame();
                }
            }
            else if (step == 2)
            {
                // ===== 步骤3: 怪物信息显示 =====
                if (tutorialArrow.animation != 0)
                    tutorialArrow.setAnimation(0, true);
                drawRect(actionPanelRect);
                drawRect(evolveSrcRect);
                // Three tabs. The first uses the highlight colour, and each gets an icon frame
                // starting at 12, placed below its label.
                for (int i = 0; i < rateTabLabels.length; i++)
                {
                    int tabColor = colorWhite;
                    if (i == 0) tabColor = highlightRect[4];
                    drawOutlinedText(g, rateTabs[i], tabY, tabColor,
                        selectedIndex, rateTabLabels[i]);
                    drawSprite(dataBlock, rateTabs[i] - layoutOffsets[10],
                        tabY + lineHeight + layoutOffsets[11], i + layoutOffsets[12]);
                }
                drawOutlinedText(g, 15, 40 + layoutOffsets[3], 0x7DDB7B, bgColor2, "乖乖宠物");
                drawOutlinedText(g, 82 + layoutOffsets[1], 40 + layoutOffsets[3], textColor, bgColor2, "Lv3");
                drawSprite(dataBlock, 120 + layoutOffsets[0], 60 + layoutOffsets[3], 7);
                drawSprite(dataBlock, 5 + layoutOffsets[4], 75 + layoutOffsets[0], 5);
                drawSprite(dataBlock, 100 + layoutOffsets[4], 75 + layoutOffsets[0], 6);
                drawOutlinedText(g, 35, 85, textColor, bgColor2, "96/146");
                drawOutlinedText(g, 130, 85, textColor, bgColor2, "100/100");
                drawOutlinedText(g, 50, 85 + layoutOffsets[15], textColor, bgColor2, "经验:0/112");
                // The current-form pet is animated by advancing one frame per loop pass.
                rate.sprite.drawSprite(g, 45, 200 + layoutOffsets[3]);
                rate.sprite.advanceFrame();
                drawOutlinedText(g, 100 + layoutOffsets[0], 117 + layoutOffsets[3], textColor, bgColor2, "攻击:30");
                drawOutlinedText(g, 100 + layoutOffsets[0], 147 + layoutOffsets[3], textColor, bgColor2, "防御:30");
                drawOutlinedText(g, 100 + layoutOffsets[0], 177 + layoutOffsets[3], textColor, bgColor2, "魔攻:30");
                drawOutlinedText(g, 100 + layoutOffsets[0], 207 + layoutOffsets[3], textColor, bgColor2, "魔防:30");
                drawOutlinedText(g, 100 + layoutOffsets[0], 237 + layoutOffsets[3], textColor, bgColor2, "敏捷:48");
                // Five stat icons spaced 30 pixels apart, lining up with the stat texts at 117
                // through 237 (plus the offset).
                for (int i = 0; i < 5; i++)
                    drawSprite(dataBlock, 100, 117 + layoutOffsets[3] + lineHeight + i * 30, i);
                // Soft-key icons use frames 4 and 5, anchored to the bottom-left and bottom-right
                // screen corners.
                drawSprite(numberIcons, 0, GameCanvas2.screenHeight, 4);
                drawSprite(numberIcons, GameCanvas2.screenWidth -
                    numberIcons.getWidth(), GameCanvas2.screenHeight, 5);
                if (pos == 0) showTitledMessage("请按确定，进入下一步");
                else if (pos != 0)
                {
                    tutorialArrow.drawSprite(g, numberIcons.getWidth(), GameCanvas2.screenHeight - numberIcons.getHeight());
                    tutorialArrow.advanceFrame();
                }
            }
            else if (step == 3)
            {
                // ===== 步骤4: 操作确认 =====
                if (tutorialArrow.animation != 1)
                    tutorialArrow.setAnimation(1, true);
                drawRect(actionPanelRect);
                drawRect(evolveSrcRect);
                for (int i = 0; i < rateTabLabels.length; i++)
                {
                    int tabColor = colorWhite;
                    if (i == 0) tabColor = highlightRect[4];
                    drawOutlinedText(g, rateTabs[i], tabY, tabColor,
                        selectedIndex, rateTabLabels[i]);
                    drawSprite(dataBlock, rateTabs[i] - layoutOffsets[10],
                        tabY + lineHeight + layoutOffsets[11], i + layoutOffsets[12]);
                }
                drawOutlinedText(g, 15, 40 + layoutOffsets[3], 0x7DDB7B, bgColor2, "乖乖宠物");
                drawOutlinedText(g, 82 + layoutOffsets[1], 40 + layoutOffsets[3], textColor, bgColor2, "Lv3");
                drawSprite(dataBlock, 120 + layoutOffsets[0], 60 + layoutOffsets[3], 7);
                drawSprite(dataBlock, 5 + layoutOffsets[4], 75 + layoutOffsets[0], 5);
                drawSprite(dataBlock, 100 + layoutOffsets[4], 75 + layoutOffsets[0], 6);
                drawOutlinedText(g, 35, 85, textColor, bgColor2, "96/146");
                drawOutlinedText(g, 130, 85, textColor, bgColor2, "100/100");
                drawOutlinedText(g, 50, 85 + layoutOffsets[15], textColor, bgColor2, "经验:0/112");
                rate.sprite.drawSprite(g, 45, 200 + layoutOffsets[3]);
                rate.sprite.advanceFrame();
                drawOutlinedText(g, 100 + layoutOffsets[0], 117 + layoutOffsets[3], textColor, bgColor2, "攻击:30");
                drawOutlinedText(g, 100 + layoutOffsets[0], 147 + layoutOffsets[3], textColor, bgColor2, "防御:30");
                drawOutlinedText(g, 100 + layoutOffsets[0], 177 + layoutOffsets[3], textColor, bgColor2, "魔攻:30");
                drawOutlinedText(g, 100 + layoutOffsets[0], 207 + layoutOffsets[3], textColor, bgColor2, "魔防:30");
                drawOutlinedText(g, 100 + layoutOffsets[0], 237 + layoutOffsets[3], textColor, bgColor2, "敏捷:48");
                for (int i = 0; i < 5; i++)
                    drawSprite(dataBlock, 100, 117 + layoutOffsets[3] + lineHeight + i * 30, i);
                drawSprite(numberIcons, 0, GameCanvas2.screenHeight, 4);
                drawSprite(numberIcons, GameCanvas2.screenWidth -
                    numberIcons.getWidth(), GameCanvas2.screenHeight, 5);
                // Step 3 repeats the info screen and adds a 4x3 action menu on top, highlighting
                // its second row.
                int[] confirmRect = computeLayout(4, 3);
                drawRect(confirmRect);
                if (menuBlinkDir < 256)
                {
                    menuBlinkDir += 30;
                    g.setColor(menuBlink, menuBlinkDir, menuBlinkRgb);
                    if (menuBlinkDir >= 222)
                    {
                        menuBlinkDir = 80;
                        g.setColor(menuBlink, menuBlinkDir, menuBlinkRgb);
                    }
                }
                g.fillRect(confirmRect[0], confirmRect[1] + GameCanvas2.lineHeight * 3 / 2 - 2, GameCanvas2.sampleCharWidth * 5, GameCanvas2.lineHeight);
                showMessageFull(computeLayout(4, 3), itemDetailText, false, false);
                if (pos == 0) showTitledMessage("进化宠物");
                else if (pos != 0)
                {
                    tutorialArrow.drawSprite(g, 50, 100 + layoutOffsets[2]);
                    tutorialArrow.advanceFrame();
                }
            }
            else if (step == 4)
            {
                // ===== 步骤5: 进化选择 =====
                drawRect(evolveHeaderRect);
                drawRect(cancelRect);
                drawRect(evolveInfoRect);
                drawOutlinedText(g, 35 + layoutOffsets[0], 5, evolveHeaderRect[4],
                    evolveHeaderRect[5], "进化成哪种形态");
                // cancelRect[2] >> 1 is half the box width, so the marker and the evolved pet are
                // centred horizontally.
                animSprite.drawSprite(g, cancelRect[2] >> 1, 105 + layoutOffsets[3]);
                level.sprite.drawSprite(g, cancelRect[2] >> 1, 115 + layoutOffsets[3]);
                level.sprite.advanceFrame();
                drawStatHexagon(level, 15 + layoutOffsets[3], 125 + layoutOffsets[6], dataBlock);
                drawSprite(dataBlock, 95 + layoutOffsets[1], 120 + layoutOffsets[6] + GameCanvas2.lineHeight, 7);
                drawOutlinedText(g, 115 + layoutOffsets[16], 120 + layoutOffsets[6],
                    evolveHeaderRect[4], evolveHeaderRect[5], level.name);
                drawOutlinedText(g, 110 + layoutOffsets[13], 140 + layoutOffsets[6],
                    evolveHeaderRect[4], evolveHeaderRect[5], "特技：");
                drawOutlinedText(g, 110 + layoutOffsets[13], 160 + layoutOffsets[6],
                    evolveHeaderRect[4], evolveHeaderRect[5],
                    ItemData.getEventName(ItemData.getMonsterGold(1)));
                drawSprite(numberIcons, 0, GameCanvas2.screenHeight, 4);
                drawSprite(numberIcons, GameCanvas2.screenWidth - numberIcons.getWidth(),
                    GameCanvas2.screenHeight, 5);
                if (tutorialArrow.animation != 0)
                    tutorialArrow.setAnimation(0, true);
                if (pos == 0) showTitledMessage("请确定进化");
                else if (pos != 0)
                {
                    tutorialArrow.drawSprite(g, numberIcons.getWidth(), GameCanvas2.screenHeight - numberIcons.getHeight());
                    tutorialArrow.advanceFrame();
                }
            }
            else if (step == 5)
            {
                // ===== 步骤6: 进化确认 =====
                drawRect(demandHeaderRect);
                drawRect(bottomBarRect);
                drawOutlinedText(g, 5, 5, demandHeaderRect[4],
                    demandHeaderRect[5], rate.name + "进化为" +
                    ItemData.getMonsterName(1));
                // The current form at x 70, the marker at x 105 and the evolved form at x 175 are
                // laid out left to right on one row.
                rate.sprite.drawSprite(g, columnWidths[0], 100 + layoutOffsets[2]);
                rate.sprite.advanceFrame();
                if (animSprite.animation != 0)
                    animSprite.setAnimation(0, true);
                animSprite.drawSprite(g, 75 + layoutOffsets[0], 100 + layoutOffsets[2]);
                animSprite.advanceFrame();
                level.sprite.drawSprite(g, columnWidths[1], 100 + layoutOffsets[2]);
                level.sprite.advanceFrame();
                // The text uses the markup showMessageFull reads: font, alignment, colour and <BR>
                // line breaks.
                String reqText = "<FONT=3><CENTER>进化需求<FONT=0><BR><LEFT>";
                reqText += "<COLOR=FF0000>";
                reqText += "潜力:0(" + rate.tier + ")";
                // Shows the player's real count of item 6 next to the required single unit.
                reqText += "<BR>神秘的肉x1(" + GameState.getItemCount(6) + ")";
                reqText += "<BR><FONT=3>进化<FONT=0>";
                if (menuBlinkDir < 256)
                {
                    menuBlinkDir += 30;
                    g.setColor(menuBlink, menuBlinkDir, menuBlinkRgb);
                    if (menuBlinkDir >= 222)
                    {
                        menuBlinkDir = 80;
                        g.setColor(menuBlink, menuBlinkDir, menuBlinkRgb);
                    }
                }
                // The bar sits 3.5 line heights below the box top, on the fourth line of reqText.
                g.fillRect(20, demandRect[1] + GameCanvas2.lineHeight * 3 + GameCanvas2.lineHeight / 2, GameCanvas2.sampleCharWidth * 5, GameCanvas2.lineHeight);
                showMessageFull(demandRect, reqText, false, false);
                if (tutorialArrow.animation != 3) tutorialArrow.setAnimation(3, true);
                if (pos == 0) showTitledMessage("进化");
                else if (pos != 0)
                {
                    tutorialArrow.drawSprite(g, 50, 163 + layoutOffsets[6]);
                    tutorialArrow.advanceFrame();
                }
            }

            // The frame is flushed before input is read, so the press applies to the screen that
            // was just shown.
            canvas.flushBuffer();
            // 每按两次键进入下一步骤
            if (GameCanvas2.isBackPressed())
            {
                // Each step takes two presses: the first swaps the hint for the arrow, the second
                // moves to the next step. Twelve presses in total push step to 6 and end the loop.
                pos++;
                if (pos >= 2)
                {
                    step++;
                    pos = 0;
                }
                if (step > 5) done = true;
            }
            GameUtils.waitForDelay();
        }

        // Both demo pets and their sprites are released once the tutorial ends.
        rate.release();
        level.release();
        rate.disposeSprite();
        level.disposeSprite();
        // The closing message appears only the first time, while guideShown is still 0.
        if (guideShown == 0)
        {
            showTitledMessage("宠物进化指引结束。");
            guideShown = 1;
        }
    }

    /*
     * Draws a six-step rune inlay tutorial and a drifting pet sprite on the canvas, and sizes centered
     * dialog boxes. showTutorial runs its own blocking frame loop. Each pass paints the current step
     * from hardcoded text, icons and rectangles, flushes the buffer, then reads input. The static
     * rectangle arrays supply shared geometry and colors. computeLayout rewrites the single
     * dialogBounds array in place, so every caller gets the same array back. drawPet keeps static
     * drift counters between calls to bob the pet around the scene's followerNodeB.
     */
    // 为 0 时，符文指引结束后显示结束提示并置为 1
    public static int tutorialEndShown = 0;

    /**
     * Returns only after all six steps (localX 0–5) have been walked through. Each step takes two
     * GameCanvas2.isBackPressed() hits: the first swaps the step's prompt for the animated pointer,
     * and the second moves on. The closing message is shown only while tutorialEndShown is
     * still 0.
     */
    public static void showTutorial() {
        GameCanvas2 canvas = GameMain.getCanvas();
        // Everything below draws into this canvas Graphics and becomes visible only at
        // canvas.flushBuffer() at the end of each frame.
        Graphics g = canvas.getGraphics();

        // The pointer sprite is used in every step; its animation is 1 in steps 0–1, 2 in steps
        // 2–3, 3 in step 4 and 0 in step 5.
        BitmapFont infomark = new BitmapFont("info_array", 0, true);
        // Step 0 menu text, one entry per <BR>; only the second entry is wrapped in
        // <FONT=3>…<FONT=0>.
        String infmsg_menu = "系统设置<BR><FONT=3>怪兽属性<FONT=0><BR>战斗设置<BR>道具物品<BR>成就查询<BR>任务查询<BR>怪兽图鉴<BR>";
        // Three-entry list for step 1 in the same markup, laid out in a computeLayout(7, 4) box.
        String infmsg_menu2 = "\u96f7\u5207\u517d Lv:6<BR><FONT=3>\u4e56\u4e56\u5ba0\u7269 Lv:3<FONT=0><BR>\u53f2\u76ef Lv:5<BR>";
        // localX is the current step index; localFrame counts presses within the step and is only
        // ever 0 or 1 when a step is drawn.
        int localX = 0;
        int localFrame = 0;
        // createSprite must run before the loop, because step 2 draws and advances
        // info_icon.sprite as the pet picture.
        Actor info_icon = new Actor(0, 3);
        new Actor(4, 5);
        info_icon.createSprite();

        // Both values come from the title bar array: index 4 is 16770618 and index 5 is 0. They
        // serve as the text and outline colors of the pet panel.
        int fontColor = evolveSrcRect[4];
        int borderColor = evolveSrcRect[5];
        int lineHeight = GameCanvas2.fontHeight;

        // 标签文字在标题栏中垂直居中
        int textY = evolveSrcRect[1] + (evolveSrcRect[3] - lineHeight) / 2;
        // 三列标签的水平位置
        int warfield_colpos[] = {30, 120, 200};
        // Tab labels; in steps 2–5, index 2 is drawn in highlightRect[4] instead of white.
        String warfield_intrs[] = {"属性", "技能", "符文"};
        // 选中条颜色分量
        int codeRed = 0;
        // The green channel pulses the highlight bar: +30 per frame, then back to 80 once it
        // reaches 222. From 60 this gives 90, 120, …, 210, then 240→80, 110, …, 200, 230→80. The
        // value carries over between steps.
        int codeGreen = 60;
        int codeBlue = 60;

        int defaultColor = colorWhite;

        BitmapFont infsImage = getIcon(1);

        int linePadding = 1;
        // Seven kind ids for the upper rune panel. Row 0 of beingstatus holds an <ICON=…> tag per
        // id and row 1 holds its name; drawSelectableMenu receives both rows.
        short b1s1[] = {1, 0, 0, 0, 2, 2, 2};
        String[][] beingstatus = new String[2][b1s1.length];
        BitmapFont selicon = getIcon(0);
        int[] menumargins = {15, 30};
        // Both drawSelectableMenu calls share these margins and the 8-line visible limit.
        int displayablelines = 8;

        if (linePadding != 0) {
            for (int i = 0; i < b1s1.length; i++) {
                beingstatus[0][i] = "<ICON=" + ItemData.getKindValue(b1s1[i]) + ">";
                if (b1s1[i] > 1) {
                    beingstatus[1][i] = ItemData.getKindName(b1s1[i]);
                } else {
                    beingstatus[1][i] = ItemData.getKindName(b1s1[i]);
                }
                // The last entry's name is replaced by a prefixed form, overwriting the value set
                // just above.
                if (i == 6) {
                    beingstatus[1][i] = "\u7b26\u8bed:" + ItemData.getKindName(b1s1[i]);
                }
            }
        }

        // 为 true 时先清屏
        boolean bn2 = true;
        // Second table, all kind 2, shown in the lower computeLayout(12, 4) panel in steps 4 and
        // 5.
        short b1s2[] = {2, 2, 2, 2, 2, 2, 2};
        String[][] beingstatus2 = new String[2][b1s2.length];
        if (bn2) {
            for (int i = 0; i < b1s1.length; i++) {
                beingstatus2[0][i] = "<ICON=" + ItemData.getKindValue(b1s2[i]) + ">";
                if (b1s2[i] > 1) {
                    beingstatus2[1][i] = ItemData.getKindName(b1s2[i]);
                } else {
                    beingstatus2[1][i] = ItemData.getKindName(b1s2[i]);
                }
                if (i == 6) {
                    beingstatus2[1][i] = "\u7b26\u8bed:" + ItemData.getKindName(b1s2[i]);
                }
            }
        }
        String infmsg_menu3 = "查看<BR>镶嵌<BR>返回";
        boolean dppo = false;
        // startFrameDelay at the top and waitForDelay at the bottom bracket each pass, pacing one
        // frame per iteration.
        while (!dppo) {
            GameUtils.startFrameDelay();
            if (localX == 0) {
                if (infomark.animation != 1) {
                    infomark.setAnimation(1, true);
                }
                // Step 0 box fits 4 characters by 7 lines; it is not cleared first, so it paints
                // over whatever is on screen.
                int[] tutMenuRect = computeLayout(4, 7);
                drawRect(tutMenuRect);
                if (codeGreen < 256) {
                    codeGreen += 30;
                    g.setColor(codeRed, codeGreen, codeBlue);
                    if (codeGreen >= 222) {
                        codeGreen = 80;
                        g.setColor(codeRed, codeGreen, codeBlue);
                    }
                }
                // The bar spans 5 character widths from the box's left edge at box top + 1.5 lines
                // − 2; with a 16-pixel font that is 22 pixels down.
                g.fillRect(tutMenuRect[0], tutMenuRect[1] + GameCanvas2.fontHeight * 3 / 2 - 2, GameCanvas2.sampleCharWidth * 5, GameCanvas2.fontHeight);
                // computeLayout returns the same shared array, so tutMenuRect and this argument
                // are the same object holding the same values.
                showMessageFull(computeLayout(4, 7), infmsg_menu, false, false);
                // Before the first press the step shows its prompt; after it, the pointer is drawn
                // 5 pixels left of the highlight bar instead.
                if (localFrame == 0) {
                    showTitledMessage("请按确定键，进入符文指引教程");
                } else if (localFrame != 0) {
                    infomark.drawSprite(g, tutMenuRect[0] - 5, tutMenuRect[1] + GameCanvas2.fontHeight * 3 / 2);
                    infomark.advanceFrame();
                }
            } else if (localX == 1) {
                // Steps 1 and 2 clear the whole screen every frame; steps 3–5 clear only on their
                // first frame via bn2.
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                if (infomark.animation != 1) {
                    infomark.setAnimation(1, true);
                }
                int[] tutMenuRect = computeLayout(7, 4);
                drawRect(tutMenuRect);
                if (codeGreen < 256) {
                    codeGreen += 30;
                    g.setColor(codeRed, codeGreen, codeBlue);
                    if (codeGreen >= 222) {
                        codeGreen = 80;
                        g.setColor(codeRed, codeGreen, codeBlue);
                    }
                }
                g.fillRect(tutMenuRect[0], tutMenuRect[1] + GameCanvas2.fontHeight * 3 / 2 - 2, GameCanvas2.sampleCharWidth * 7, GameCanvas2.fontHeight);
                showMessageFull(computeLayout(7, 4), infmsg_menu2, false, false);
                if (localFrame == 0) {
                    showTitledMessage("请选择一只宠物");
                } else if (localFrame != 0) {
                    infomark.drawSprite(g, tutMenuRect[0] - 5, tutMenuRect[1] + GameCanvas2.fontHeight * 3 / 2);
                    infomark.advanceFrame();
                }
            } else if (localX == 2) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                // 展示宠物信息
                if (infomark.animation != 2) {
                    infomark.setAnimation(2, true);
                }
                // Step 2 is a static pet panel; every name, level and stat shown is a literal.
                drawRect(actionPanelRect);
                drawRect(evolveSrcRect);
                for (int i = 0; i < warfield_intrs.length; i++) {

                    int infoColor = colorWhite;
                    if (i == 2) {
                        infoColor = highlightRect[4];//黄色效果
                    }
                    // selectedIndex goes in the slot where the other drawOutlinedText calls pass
                    // borderColor.
                    drawOutlinedText(g, warfield_colpos[i], (textY), infoColor, selectedIndex, warfield_intrs[i]);
                    // With layoutOffsets 10, 11 and 12 equal to 23, 3 and 12, this matches the
                    // literal −23, +3 and i + 12 used in steps 4 and 5.
                    drawSprite(infsImage, warfield_colpos[i] - layoutOffsets[10], textY + lineHeight + layoutOffsets[11], i + layoutOffsets[12]);
                }
                drawOutlinedText(g, 15, 40 + layoutOffsets[3], 8248187, borderColor, "乖乖宠物");
                drawOutlinedText(g, 82 + layoutOffsets[1], 40 + layoutOffsets[3], fontColor, borderColor, "Lv3");
                drawSprite(infsImage, 120 + layoutOffsets[0], 60 + layoutOffsets[3], 7);
                drawSprite(infsImage, 5 + layoutOffsets[4], 75 + layoutOffsets[0], 5);
                drawSprite(infsImage, 100 + layoutOffsets[4], 75 + layoutOffsets[0], 6);
                drawOutlinedText(g, 35, 85, fontColor, borderColor, "96/146");
                drawOutlinedText(g, 130, 85, fontColor, borderColor, "100/100");
                drawOutlinedText(g, 50, 85 + layoutOffsets[15], fontColor, borderColor, "经验:0/112");
                info_icon.sprite.drawSprite(g, 45, 200 + layoutOffsets[3]);//宠物图片展示
                info_icon.sprite.advanceFrame();

                drawOutlinedText(g, 100 + layoutOffsets[0], 117 + layoutOffsets[3], fontColor, borderColor, "攻击:30");
                drawOutlinedText(g, 100 + layoutOffsets[0], 147 + layoutOffsets[3], fontColor, borderColor, "防御:30");
                drawOutlinedText(g, 100 + layoutOffsets[0], 177 + layoutOffsets[3], fontColor, borderColor, "魔攻:30");
                drawOutlinedText(g, 100 + layoutOffsets[0], 207 + layoutOffsets[3], fontColor, borderColor, "魔防:30");
                drawOutlinedText(g, 100 + layoutOffsets[0], 237 + layoutOffsets[3], fontColor, borderColor, "敏捷:48");
                //属性图标列
                for (int j = 0; j < 5; j++) {
                    // Five stat icons (frames 0–4), spaced 30 pixels apart to line up with the
                    // stat text rows at 117, 147, … 237.
                    drawSprite(infsImage, 100, 117 + layoutOffsets[3] + lineHeight + j * 30, j);
                }
                //画两边的翻页按钮
                drawSprite(numberIcons, 0, GameCanvas2.screenHeight, 4);
                // Subtracting the icon width puts the right page button flush with the screen's
                // right edge.
                drawSprite(numberIcons, GameCanvas2.screenWidth - numberIcons.getWidth(), GameCanvas2.screenHeight, 5);
                if (localFrame == 0) {
                    showTitledMessage("请按方向键，选择至符文菜单");
                } else if (localFrame != 0) {
                    // Points just left of the title bar's right end, inset by one icon width plus
                    // two character widths.
                    infomark.drawSprite(g, evolveSrcRect[2] - (infsImage.getWidth() + 2 * GameCanvas2.sampleCharWidth), numberIcons.getHeight());
                    infomark.advanceFrame();
                }
            } else if (localX == 3) {
                // bn2 is reset to true on every step change, so this clear runs only on the step's
                // first frame.
                if (bn2) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                    bn2 = false;
                }
                if (infomark.animation != 2) {
                    infomark.setAnimation(2, true);
                }
                drawRect(evolveSrcRect);
                // 画三个大项
                for (int i = 0; i < warfield_intrs.length; i++) {

                    int infoColor = colorWhite;
                    if (i == 2) {
                        infoColor = highlightRect[4];//黄色效果
                    }
                    drawOutlinedText(g, warfield_colpos[i], (textY), infoColor, selectedIndex, warfield_intrs[i]);
                    drawSprite(infsImage, warfield_colpos[i] - layoutOffsets[10], textY + lineHeight + layoutOffsets[11], i + layoutOffsets[12]);
                }

                // Lists the beingstatus rows inside detailPanelRect.
                drawSelectableMenu(g, detailPanelRect, beingstatus, menumargins, displayablelines, false, selicon, false);

                if (localFrame == 0) {
                    showTitledMessage("请按方向键，选择至符文菜单");
                } else if (localFrame != 0) {
                    infomark.drawSprite(g, warfield_colpos[2], detailPanelRect[1]);
                    infomark.advanceFrame();
                }
            } else if (localX == 4) {
                if (bn2) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                    bn2 = false;
                }
                if (infomark.animation != 3) {
                    infomark.setAnimation(3, true);
                }
                drawRect(evolveSrcRect);
                for (int i = 0; i < warfield_intrs.length; i++) {

                    int infoColor = colorWhite;
                    if (i == 2) {
                        infoColor = highlightRect[4];//黄色效果
                    }
                    drawOutlinedText(g, warfield_colpos[i], (textY), infoColor, selectedIndex, warfield_intrs[i]);
                    drawSprite(infsImage, warfield_colpos[i] - 23, textY + lineHeight + 3, i + 12);
                }
                needsRedraw = true;
                drawSelectableMenu(g, detailPanelRect, beingstatus, menumargins, displayablelines, false, selicon, false);
                // This computeLayout call overwrites dialogBounds. In step 5 it must draw before
                // computeLayout(2, 3) rewrites the array again.
                drawSelectableMenu(g, computeLayout(12, 4), beingstatus2, menumargins, displayablelines, false, selicon, false);
                if (localFrame == 0) {
                    showTitledMessage("选择空的位置镶嵌符文。");
                } else if (localFrame != 0) {
                    // Pointer at the horizontal center (>> 1 halves the width), at twice
                    // detailPanelRect[1], i.e. 78; step 5 uses three times, i.e. 117.
                    infomark.drawSprite(g, GameCanvas2.screenWidth >> 1, detailPanelRect[1] * 2);
                    infomark.advanceFrame();
                }
            } else if (localX == 5) {
                if (bn2) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                    bn2 = false;
                }
                if (infomark.animation != 0) {
                    infomark.setAnimation(0, true);
                }

                drawRect(evolveSrcRect);

                // 画三个大项
                for (int i = 0; i < warfield_intrs.length; i++) {

                    int infoColor = colorWhite;
                    if (i == 2) {
                        infoColor = highlightRect[4];//黄色效果
                    }
                    drawOutlinedText(g, warfield_colpos[i], (textY), infoColor, selectedIndex, warfield_intrs[i]);
                    drawSprite(infsImage, warfield_colpos[i] - 23, textY + lineHeight + 3, i + 12);
                }
                needsRedraw = true;
                drawSelectableMenu(g, detailPanelRect, beingstatus, menumargins, displayablelines, false, selicon, false);
                drawSelectableMenu(g, computeLayout(12, 4), beingstatus2, menumargins, displayablelines, false, selicon, false);
                // Three-entry action box (2 characters by 3 lines) drawn over the two menus; its
                // bar is 3 characters wide.
                int[] tutMenuRect = computeLayout(2, 3);
                drawRect(tutMenuRect);
                if (codeGreen < 256) {
                    codeGreen += 30;
                    g.setColor(codeRed, codeGreen, codeBlue);
                    if (codeGreen >= 222) {
                        codeGreen = 80;
                        g.setColor(codeRed, codeGreen, codeBlue);
                    }
                }
                g.fillRect(tutMenuRect[0], tutMenuRect[1] + GameCanvas2.fontHeight * 3 / 2 - 2, GameCanvas2.sampleCharWidth * 3, GameCanvas2.fontHeight);
                showMessageFull(computeLayout(2, 3), infmsg_menu3, false, false);
                if (localFrame == 0) {
                    showTitledMessage("选择镶嵌符文。");
                } else if (localFrame != 0) {
                    infomark.drawSprite(g, GameCanvas2.screenWidth >> 1, detailPanelRect[1] * 3);
                    infomark.advanceFrame();
                }
            }
            // The frame is flushed before input is read, so the screen always shows the state the
            // press acts on.
            canvas.flushBuffer();
            // 每按两次键进入下一步，第 5 步之后结束
            if (GameCanvas2.isBackPressed()) {
                localFrame++;
                if (localFrame >= 2) {
                    localX++;
                    localFrame = 0;
                    // Flags the next step for a one-time clear. After step 5's second press localX
                    // becomes 6, and the check below ends the loop.
                    bn2 = true;
                }
                if (localX > 5) {
                    dppo = true;
                }
            }
            GameUtils.waitForDelay();
        }
        // Only the first completed run shows the closing message, because the flag stays 1
        // afterwards.
        if (tutorialEndShown == 0) {
            showTitledMessage("符文指引结束。");
            tutorialEndShown = 1;
        }
    }

    /**
     * Draws nothing when the scene has no followerNodeB or expMultiplier is 1. When expMultiplier
     * is 2 or more, it selects animation expMultiplier − 2 (e.g. 4 selects 2). The drift
     * counters advance only on frames that actually draw.
     */
    public static void drawPet(Graphics g, int x, int y){
        if (GameMain.scene.followerNodeB == null) {
            return;
        }
        BitmapFont petSprite = GameMain.scene.hero;
        if (GameState.expMultiplier == 1) {
            return;
        }
        if (GameState.expMultiplier >= 2 && petSprite.animation != GameState.expMultiplier - 2) {
            petSprite.setAnimation(GameState.expMultiplier - 2, true);
        }
        // The sprite is mirrored while drifting right, i.e. while lastSelected is positive.
        petSprite.flipX = lastSelected > 0;
        petSprite.posX = GameMain.scene.followerNodeB.posX + offsetX;
        petSprite.posY = GameMain.scene.followerNodeB.posY + hiddenOffset;
        petSprite.draw(g, x, y);
        petSprite.advanceFrame();
        offsetX += lastSelected;
        hiddenOffset += focusIndex2;
        if (hiddenOffset < -25 || hiddenOffset > -15) {  //上下浮动
            focusIndex2 = -focusIndex2;
        }
        if (offsetX < -10 || offsetX > 10) {  //左右平移
            lastSelected = -lastSelected;
        }
    }


    /**
     * 计算在屏幕上居中的对话框位置和大小
     *
     * @param w 文本区域宽度（字符数）
     * @param h 文本区域高度（行数）
     * @return 计算后的参数数组 {x, y, width, height, ...}
     */
    public static int[] computeLayout(int w, int h) {
        // 如果文本高度超过屏幕，则裁剪行数
        if ((h + 1) * GameCanvas2.fontHeight > GameCanvas2.screenHeight) {
            // Keeps h + 1 lines on screen. With a 320-pixel screen and a 16-pixel font, any h of
            // 20 or more is clamped to 19.
            h = GameCanvas2.screenHeight / GameCanvas2.fontHeight - 1;
        }
        // 水平居中，再左移 8 像素边距
        dialogBounds[0] = (GameCanvas2.screenWidth - w * GameCanvas2.sampleCharWidth) / 2 - 8;
        // 垂直居中，再上移 8 像素边距
        dialogBounds[1] = (GameCanvas2.screenHeight - h * GameCanvas2.fontHeight) / 2 - 8;
        // 对话框宽度 = 文本宽度 + 左右各 8 像素边距
        dialogBounds[2] = w * GameCanvas2.sampleCharWidth + 16;
        // 对话框高度 = 文本高度 + 上下各 8 像素边距 + 每行额外 1 像素
        dialogBounds[3] = h * GameCanvas2.fontHeight + h + 16;

        // Returns the shared array, so a later call changes the result an earlier caller still
        // holds. Example with a 240×320 screen, 12×16 font, w=4, h=7: x=(240−48)/2−8=88,
        // y=(320−112)/2−8=96, width=64, height=112+7+16=135.
        return dialogBounds;
    }

    /*
     * Runs a parliament-style topic feature: players pick a topic to propose, delegates vote on it,
     * and a failed vote can be overturned by a battle or a forced pass; the class also provides small
     * drawing helpers for digits, framed panels, arrows and sprites. showTopicChoice builds the list
     * of eligible topics, charges the cost and stores the chosen id in GameState.tick before switching
     * scene. runDebate later reads that same GameState.tick, calls runVote for the animated ballot,
     * and on success marks the topic owned and grants its reward. The topic and vote code shares the
     * static detailRect2 and itemCounts arrays and relies on GameState and GameMain being set up
     * first. The image helpers load their images lazily into static fields on first use.
     */
    /**
     * The scene is redrawn first so the menu appears over the current frame. Each topic id is
     * checked against its own unlock rule, and ids that pass are appended to selectable in
     * ascending order. Example: if only topics 0 and 18 pass, count ends at 3, selectable starts
     * {0, 18}, and the menu shows cancel, title 0, title 18.
     */
    public static void showTopicChoice() {
        if (GameMain.scene != null) {
            GameMain.scene.renderFrame(GameMain.getGraphics());
        }
        // selectable can never need more than costCount slots, and labels reserves slot 0 for the
        // cancel entry.
        int costCount = ItemData.countCosts();
        int[] selectable = new int[costCount];
        String[] labels = new String[costCount + 1];
        // count starts at 1 to account for the cancel entry, so selectable[count - 1] is always
        // the next free slot.
        int count = 1;
        labels[0] = "取消返回";

        // Ids that have no case in the switch are never offered.
        for (int i = 0; i < costCount; i++) {
            switch (i) {
                case 0:
                    if (!GameState.ownedItems[i]) {
                        labels[i + 1] = ItemData.getTitle(i);
                        selectable[count - 1] = i;
                        count++;
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 46:
                case 47:
                case 48:
                case 49:
                case 37:
                case 36:
                case 38:
                case 39:
                case 50:
                case 53:
                case 52:
                case 54:
                    // These ids form chains: each is offered only when it is not yet owned and the
                    // id just below it is owned.
                    if (!GameState.ownedItems[i] && GameState.ownedItems[i - 1]) {
                        System.out.println(" 前一个议题满足了，这个议题就能实现");
                        labels[i + 1] = ItemData.getTitle(i);
                        selectable[count - 1] = i;
                        count++;
                    }
                    break;
                case 8:
                    // Topic 8 also needs stats[0] of at least 10 and maxSlots below 50, so it
                    // disappears once maxSlots reaches 50.
                    if (!GameState.ownedItems[i]
                            && GameMain.stats[0] >= 10
                            && GameState.maxSlots < 50) {
                        labels[i + 1] = ItemData.getTitle(i);
                        selectable[count - 1] = i;
                        count++;
                    }
                    break;
                case 9:
                case 10:
                    if (!GameState.ownedItems[i]
                            && GameState.ownedItems[i - 1]
                            && GameState.maxSlots < 50) {
                        System.out.println(" 前一个议题满足了，这个议题就能实现");
                        labels[i + 1] = ItemData.getTitle(i);
                        selectable[count - 1] = i;
                        count++;
                    }
                    break;
                case 18:
                case 20:
                case 45:
                    if (!GameState.ownedItems[i] && GameMain.stats[0] >= 10) {
                        labels[i + 1] = ItemData.getTitle(i);
                        selectable[count - 1] = i;
                        count++;
                    }
                    break;
                case 19:
                    if (!GameState.ownedItems[i] && GameMain.stats[0] >= 20) {
                        labels[i + 1] = ItemData.getTitle(i);
                        selectable[count - 1] = i;
                        count++;
                    }
                    break;
                case 21:
                    if (!GameState.ownedItems[i] && GameMain.stats[0] >= 15) {
                        // Ids 21 to 25 both chain on the previous id and need a rising stats[0]
                        // threshold, from 15 up to 35 in steps of 5.
                        if (GameState.ownedItems[i - 1]) {
                            System.out.println(" 满足了 21 ");
                            labels[i + 1] = ItemData.getTitle(i);
                            selectable[count - 1] = i;
                            count++;
                        }
                    }
                    break;
                case 22:
                    if (!GameState.ownedItems[i] && GameMain.stats[0] >= 20) {
                        if (GameState.ownedItems[i - 1]) {
                            System.out.println(" 满足了 22 ");
                            labels[i + 1] = ItemData.getTitle(i);
                            selectable[count - 1] = i;
                            count++;
                        }
                    }
                    break;
                case 23:
                    if (!GameState.ownedItems[i] && GameMain.stats[0] >= 25) {
                        if (GameState.ownedItems[i - 1]) {
                            System.out.println(" 满足了 23 ");
                            labels[i + 1] = ItemData.getTitle(i);
                            selectable[count - 1] = i;
                            count++;
                        }
                    }
                    break;
                case 24:
                    if (!GameState.ownedItems[i] && GameMain.stats[0] >= 30) {
                        if (GameState.ownedItems[i - 1]) {
                            System.out.println(" 满足了 24 ");
                            labels[i + 1] = ItemData.getTitle(i);
                            selectable[count - 1] = i;
                            count++;
                        }
                    }
                    break;
                case 25:
                    if (!GameState.ownedItems[i] && GameMain.stats[0] >= 35) {
                        if (GameState.ownedItems[i - 1]) {
                            System.out.println(" 满足了 25 ");

                            labels[i + 1] = ItemData.getTitle(i);
                            selectable[count - 1] = i;
                            count++;
                        }
                    }
                    break;
                case 35:
                    if (!GameState.ownedItems[i] && GameMain.stats[0] >= 30) {
                        System.out.println(" 满足了 30 32 ");

                        labels[i + 1] = ItemData.getTitle(i);
                        selectable[count - 1] = i;
                        count++;
                    }
                    break;

                case 51:
                    if (!GameState.ownedItems[i]) {
                        // Topic 51 depends on topic 20 rather than on topic 50.
                        if (GameState.ownedItems[20]) {
                            labels[i + 1] = ItemData.getTitle(i);
                            selectable[count - 1] = i;
                            count++;
                        }
                    }
                    break;
                case 31:
                    if (!GameState.ownedItems[i] && GameMain.stats[0] >= 15) {

                        labels[i + 1] = ItemData.getTitle(i);
                        selectable[count - 1] = i;
                        count++;
                    }
                    break;
                default:
                    break;
            }
        }
        String[] displayNames = new String[count];
        String[] descriptions = new String[count];

        // Entry 0 is the cancel option with an empty description, and entry k maps to selectable[k
        // - 1]; its description gets the cost appended after a font tag.
        for (int k = 0; k < displayNames.length; k++) {
            if (k == 0) {
                displayNames[k] = "取消返回";
                descriptions[k] = "";
                continue;
            }
            displayNames[k] = ItemData.getTitle(selectable[k - 1]);
            descriptions[k] = ItemData.getBody(selectable[k - 1]);
            descriptions[k] += ("<FONT=3>需金钱:" + ItemData.getCostB(selectable[k - 1]));
        }

        // The offset is added only while the menu is shown and is subtracted right after, so the
        // shared rectangle keeps its original value between calls.
        detailRect2[0] += itemCounts[1];
        detailRect2[1] += itemCounts[2];

        BattleUi.setOptions(detailRect2, descriptions);
        // Rows are two item heights tall, and the heading shows the current gold.
        int selection = showScrollMenu("当前金币：" + GameState.getGold() + "<BR>" + "选择议题：", displayNames, false, true, 2 * GameCanvas2.lineHeight);
        BattleUi.clearOptions();
        detailRect2[0] -= itemCounts[1];
        detailRect2[1] -= itemCounts[2];

        if (selection > 0) {
            // When stats[13] cannot cover the cost, the flow continues only if
            // GameState.buyItem(0) returns true. The cost is deducted only when stats[13] covers
            // it, so stats[13] never goes negative here.
            if (GameMain.stats[13] - ItemData.getCostB(selectable[selection - 1]) < 0) {

                showTitledMessage("你金钱不够！");
                if (!GameState.buyItem(0)) {
                    return;
                }
            }
            if (GameMain.stats[13] - ItemData.getCostB(selectable[selection - 1]) >= 0) {
                GameMain.stats[13] -= ItemData.getCostB(selectable[selection - 1]);
            }


        }
        if (selection == 0) {
            showTitledMessage("欢迎再次发起议题");
        } else if (selection > 0) {
            // The chosen topic id is handed over through GameState.tick, and runDebate later reads
            // it from there. The scene restored next depends on GameState.paused.
            GameState.tick = selectable[selection - 1];
            if (!GameState.paused) {
                GameMain.restoreScene(64, 0, 0, 0);
            } else {
                GameMain.restoreScene(22, 0, 0, 0);
            }
            GameMain.scene.playerNode = null;
        }


    }
    /**
     * The camera stops following its target and centres on point (160,150) while one ballot sprite
     * per delegate is revealed. Returns true unless rejections outnumber approvals, so a tie
     * passes.
     */
    public static boolean runVote() {
        GameMain.getCanvas();
        GameMain.getGraphics();
        GameCanvas scene = GameMain.scene;
        scene.playerNode = null;
        int approveCount = 0;
        int rejectCount = 0;
        BitmapFont savedTarget = scene.followTarget;
        // One ballot sprite per entry in GameState.flags, parked at x = -999 so none shows until
        // its delegate votes.
        BitmapFont[] ballots = new BitmapFont[GameState.flags.length];
        for (int i = 0; i < ballots.length; i++) {
            ballots[i] = getIcon(5).duplicate();
            ballots[i].posX = -999;
        }
        scene.followTarget = null;
        scene.targetX = 160 - (scene.viewWidth >> 1);
        scene.targetY = 150 - (scene.viewHeight >> 1);
        scene.runUntilSettled(ballots);
        // Builds a random voting order by shuffling indices 0 to 8. A random slot is picked, and
        // if that slot is already taken the search moves to the next free slot, wrapping around,
        // until all nine slots are used.
        int[] remaining = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        int[] order = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        int idx = 0;

        while (remaining[0] != -1 || remaining[1] != -1 || remaining[2] != -1 || remaining[3] != -1 || remaining[4] != -1 || remaining[5] != -1 || remaining[6] != -1 || remaining[7] != -1 || remaining[8] != -1) {
            int pick = GameUtils.randomInt(0, 100) % remaining.length;
            while (remaining[pick] == -1) {
                pick++;
                pick %= remaining.length;
            }
            if (remaining[pick] != -1) {
                order[idx++] = remaining[pick];
                remaining[pick] = -1;
            }
        }
        // The loop assumes GameState.flags has no more than nine entries, since order holds only
        // nine indices.
        for (int k = 0; k < GameState.flags.length; k++) {
            int delegate = order[k];
            // Approval chance in percent comes from the topic's cost A. Each vote carries a random
            // weight that counts toward approve or reject.
            int chancePct = ItemData.getCostA(GameState.tick);
            int weight = GameUtils.randomInt(1, 3);
            if (GameUtils.randomInt(0, 100) < chancePct) {
                approveCount += weight;
                GameState.tutorialFlags[delegate] = true;
            } else {
                rejectCount += weight;
                GameState.tutorialFlags[delegate] = false;
            }
            // The ballot is placed on the scene node whose index is stored in GameState.flags for
            // this delegate.
            BitmapFont room = scene.nodes[GameState.flags[delegate]];
            ballots[delegate].posX = room.posX;
            ballots[delegate].posY = room.posY;
            if (GameState.tutorialFlags[delegate]) {
                // The frame encodes both side and weight. For example, weight 2 selects frame 1
                // for approve and frame 4 for reject.
                ballots[delegate].setAnimation(3 - weight, true);
            } else {
                ballots[delegate].setAnimation(6 - weight, true);
            }
            ballots[delegate].loop = false;
            // Waits a random number of settle passes, so ballots appear one by one at uneven
            // intervals.
            int frames = GameUtils.randomInt(1, 10);
            for (int j = 0; j < frames; j++) {
                scene.runUntilSettled(ballots);
            }
        }
        // The saved follow target is restored before the result message is shown.
        scene.followTarget = savedTarget;
        scene.runUntilSettled(ballots);
        boolean passed = true;
        String resultText = "通过！";
        if (rejectCount > approveCount) {
            resultText = "不通过！";
            passed = false;
        }
        showTitledMessage("表决结果：<BR>赞成点数:" + approveCount + "<BR>反对点数:" + rejectCount + "<BR>本次议题：" + resultText);
        return passed;
    }

    /**
     * Loops on the first menu while the choice is observe (0) or -1; observing plays scene script
     * 2. Choosing vote (1) runs runVote, and a failed vote opens the fallback menu. Whenever
     * GameState.tick ends up owned, the topic's reward is granted. Choosing give up (2) leaves
     * without voting.
     */
    public static void runDebate() {
        String[] options = new String[]{"观察议员", "开始表决", "放弃议题"};
        int pick = 0;
        boolean voted = false;

        while (pick == -1 || pick == 0) {
            pick = showChoiceMenuOpts("选项:", options, true, true);
            if (pick == 1) {
                voted = true;
            }
            if (pick == 0) {
                GameMain.scene.playScript(false, 2);
            }
        }
        if (voted) {
            String[] failOptions;
            int selection;
            if (!runVote()) {
                failOptions = new String[]{"放弃议题", "尝试“说服”", "强制“说服”"};
                // When menuState is 4 or more, the third fallback option is relabelled, and the
                // forced pass then needs no buyItem(12) call.
                if (menuState >= 4) {
                    failOptions[2] = "“独裁”";
                }

                boolean done = false;
                while (!done) {
                    selection = showChoiceMenu("议会题失败了！", failOptions, true);
                    if (selection == 0) {
                        done = true;
                        continue;
                    }
                    if (selection == 1) {
                        // Enemy strength scales with the topic's cost C. For example, costC 120
                        // gives powerMult 3, and packType 30 is clamped to 10; costC 3 gives
                        // packType 0, which is raised to 1.
                        int costC = ItemData.getCostC(GameState.tick);
                        int powerMult = 1 + costC / 50;
                        int packType = costC / 4;
                        if (packType < 1) {
                            packType = 1;
                        }
                        int packLimit = 10;
                        if (packType > packLimit) {
                            packType = packLimit;
                        }
                        int[] monsterIds = ItemData.findMonstersByType(packType);
                        if (monsterIds.length < 1) {
                            // Fallback enemy ids are used when no monster of that type exists.
                            monsterIds = new int[]{38 + 6, 68 + 6, 53 + 6};
                        }
                        Actor[] participants = new Actor[3];

                        for (int i = 0; i < participants.length; i++) {
                            // Three enemies are drawn at random from the candidates, and each stat
                            // is multiplied by powerMult; level is capped at 100.
                            participants[i] = new Actor(monsterIds[GameUtils.randomInt(0, 1000) % monsterIds.length], costC);
                            participants[i].statsReady = false;
                            participants[i].maxHp *= powerMult;
                            participants[i].maxMp *= powerMult;
                            participants[i].hp *= powerMult;
                            participants[i].mp *= powerMult;
                            participants[i].attack *= powerMult;
                            participants[i].defense *= powerMult;
                            participants[i].magicAttack *= powerMult;
                            participants[i].magicDefense *= powerMult;
                            participants[i].speed *= powerMult;
                            if (participants[i].level > 100) {
                                participants[i].level = 100;
                            }
                        }
                        BattleManager.getInstance().setupBattle(participants);
                        // Only a runBattle result of 1 counts as a win; any other result leaves
                        // the topic unowned.
                        boolean won = BattleManager.getInstance().startBattle(false, true, true) == 1;
                        if (won) {
                            GameMain.scene.runUntilSettled((BitmapFont[]) null);
                            showTitledMessage(GameState.label + "的真诚打动了议员们，本次议题通过了。");
                            GameState.ownedItems[GameState.tick] = true;
                        } else {
                            showTitledMessage("说服失败了，本次议题没通过……");
                        }
                        done = true;
                        continue;
                    }
                    if (selection == 2) {
                        boolean wins = false;
                        // The forced pass succeeds outright when menuState is 4 or more; otherwise
                        // it depends on GameState.buyItem(12).
                        if (menuState >= 4 || GameState.buyItem(12)) {
                            wins = true;
                        }
                        if (wins) {
                            GameMain.scene.runUntilSettled((BitmapFont[]) null);
                            if (menuState < 4) {
                                showTitledMessage("珍尼佛的真诚打动了全体议员，本次议题通过了！");
                            } else {
                                showTitledMessage("议员们久仰珍尼佛的大名，决定全力支持珍尼佛的决定，本次议题通过了！");
                            }
                            GameState.ownedItems[GameState.tick] = true;
                        }
                        done = true;
                        continue;
                    }
                    continue;
                }

            } else {
                GameState.ownedItems[GameState.tick] = true;
            }
        }
        // The reward depends on the topic id. Topic 31 adds 10 of one randomly chosen item id, 35
        // and 36 to 39 add gold, and 8, 9 and 10 raise maxSlots to 20, 30 and 50 in turn.
        // Achievements follow from menuState.
        if (GameState.ownedItems[GameState.tick]) {
            int[] grantBooks;
            if (GameState.tick == 31) {
                grantBooks = new int[]{45, 48, 51};
                int idx = GameUtils.randomInt(0, 2);
                GameState.addItemCount(grantBooks[idx], 10);
            } else if (GameState.tick == 35) {
                GameState.addGold(1500);
            } else if (GameState.tick == 36 || GameState.tick == 37 || GameState.tick == 38 || GameState.tick == 39) {
                GameState.addGold(5000);
            } else if (GameState.tick == 8) {
                GameState.maxSlots = 20;
            } else if (GameState.tick == 9) {
                GameState.maxSlots = 30;
            } else if (GameState.tick == 10) {
                GameState.maxSlots = 50;
                GameState.unlockAchievement(54);
            }

            if (menuState >= 1) {
                GameState.unlockAchievement(51);
            }
            if (menuState >= 4) {
                GameState.unlockAchievement(52);
            }
        }
    }

    public static void drawDigits(String text, int x, int y) {
        drawDigits(text, x, y, 0);
    }

    /**
     * Draws each character of text as a fixed-width glyph: 7 pixels wide, or 14 when scale is
     * above 1. The strip image num<scale>.png is loaded once and cached in cachedImages.
     */
    public static void drawDigits(java.lang.String text, int x, int y, int scale) {
        int size = 7;

        if (scale > 1) {
            size = 14;
        }
        javax.microedition.lcdui.Graphics g = GameMain.getCanvas().getGraphics();
        int charWidth = size;
        int i = 0;
        if (cachedImages[scale] == null) {
            try {
                cachedImages[scale] = GameMain.loadImage("/" + "num" + scale + ".png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        int pos = x;
        while (i < text.length()) {
            drawDigit(g, text.charAt(i), pos, y, scale);
            pos += charWidth;
            i++;
        }
    }

    /**
     * Picks a glyph from the strip by moving the image left behind a clip window one glyph wide.
     * Digit d sits at x offset size*d, so '3' at scale 0 is at 21; '/' follows '9', at size*10.
     * Any other character makes Integer.parseInt throw NumberFormatException.
     */
    public static void drawDigit(javax.microedition.lcdui.Graphics g, char c, int x, int y, int scale) {
        int w = 0;
        int size = 7;
        if (scale > 1) {
            size = 14;
        }
        if (c == '/') {
            w = size * 10;
        } else {
            w = size * Integer.parseInt(c + "");
        }

        
        // The current clip is saved and restored afterwards, so the glyph clip does not limit
        // later drawing.
        int ox = g.getClipX();
        int oy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(x, y, size, size);
        g.clipRect(x, y, size, size);
        g.drawImage(cachedImages[scale], x - w, y, 0);
        g.setClip(ox, oy, cw, ch);
        g.clipRect(ox, oy, cw, ch);

        
        
    }

    /**
     * Draws a framed box as five nested rectangles, each inset one more pixel, then adds 24-pixel
     * corner ornaments from ui01.png 5 pixels inside the frame. The graphics colour is restored at
     * the end.
     */
    public static void drawPanel(int x, int y, int w, int h) {
        if (backgroundImage == null) {
            try {
                backgroundImage = GameMain.loadImage("/ui01.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        javax.microedition.lcdui.Graphics g = GameMain.getCanvas().getGraphics();
        int old = g.getColor();
        g.setColor(0x000000);
        g.fillRect(x + 0, y + 0, w + 0, h + 0);
        g.setColor(0x292929);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0xcecece);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(0x000000);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
        g.setColor(0x292929);
        g.fillRect(x + 4, y + 4, w - 8, h - 8);
        boolean topLine = false;
        boolean bottomLine = false;
        // Corner ornaments need a width over 60. A height over 40 adds top corners for a panel in
        // the upper half of the screen and bottom corners otherwise, and a height over 60 adds
        // both. Example: w=100, h=50, with y above mid-screen, gives top corners only.
        if (w > 60) {
            if (h > 40) {
                if (y < (GameCanvas2.screenHeight / 2)) {
                    topLine = true;
                } else {
                    bottomLine = true;
                }
            }
            if (h > 60) {
                topLine = true;
                bottomLine = true;
            }
        }
        if (topLine) {
            GameUtils.drawImageRegion(g, backgroundImage, x + 5, y + 5, GameCanvas2.buttonBits(false, true));
            GameUtils.drawImageRegion(g, backgroundImage, ((x + w) - 5) - 24, y + 5, GameCanvas2.buttonBits(true, true));
        }
        if (bottomLine) {
            GameUtils.drawImageRegion(g, backgroundImage, x + 5, ((y + h) - 5) - 24, GameCanvas2.buttonBits(false, false));
            GameUtils.drawImageRegion(g, backgroundImage, ((x + w) - 5) - 24, ((y + h) - 5) - 24, GameCanvas2.buttonBits(true, false));
        }

        g.setColor(old);

    }

    /**
     * Stores the two values in the static fields counter and savedCursorY.
     */
    public static void setOffset(int dx, int dy) {
        counter = dx;
        savedCursorY = dy;
    }

    /**
     * The right arrow is placed so its right edge meets x + width, using the width of frame 5.
     */
    public static void drawArrows(boolean showLeft, boolean showRight, int x, int y, int width) {
        int arrowWidth = numberIcons.getFrameWidth(5);
        if (showLeft) {
            drawSprite(numberIcons, x, y, 4);
        }
        if (showRight) {
            drawSprite(numberIcons, (x + width) - arrowWidth, y, 5);
        }
    }

    /**
     * A null sprite is ignored; otherwise the frame is selected as an animation and drawn once at
     * (x, y).
     */
    public static void drawSprite(BitmapFont sprite, int x, int y, int frame) {
        if (sprite == null) {
            return;
        }
        sprite.setAnimation(frame, true);
        sprite.drawSprite(GameMain.getGraphics(), x, y);
    }

    /**
     * Passes no cursor sprite and true as the last flag to drawSelectableMenu.
     */
    public static int showOptionMenu(javax.microedition.lcdui.Graphics g, int[] range, String[][] options, int[] iconMap, int colCount, boolean animate) {
        return drawSelectableMenu(g, range, options, iconMap, colCount, animate, null, true);
    }

    public static int showOptionMenu(javax.microedition.lcdui.Graphics g, int[] range, String[][] options, int[] iconMap, int colCount, boolean animate, BitmapFont cursorSprite) {
        return drawSelectableMenu(g, range, options, iconMap, colCount, animate, cursorSprite, true);
    }

    /**
     * Returns a copy shrunk by 8 pixels on every side while the input is left unchanged; any
     * entries after index 3 are copied as they are. Example: {0,238,240,82} gives {8,246,224,66}.
     * The input needs at least four entries.
     */
    public static int[] insetRect(int[] rect) {
        int[] temp = new int[rect.length];
        for (int i = 0; i < rect.length; i++) {
            temp[i] = rect[i];
        }
        temp[0] += (8);
        temp[1] += (8);
        temp[2] -= (16);
        temp[3] -= (16);

        return temp;
    }
}
