/*
 * Holds the shared static state and layout tables for menus, dialogs and popups, plus a few
 * drawing entry points. Icon fonts are loaded lazily into iconSets by getIcon and dropped again by
 * releaseIcons, so callers should always fetch through getIcon rather than reading the array
 * directly. drawPopup animates a panel open over the bottom banner area, draws an optional sprite
 * and speaker name above it, then hands the text to showMessage. handleMenuAction runs one
 * sub-screen between a scene suspend and a scene pause. Only the singleton instance is an object;
 * all other state is static and shared by every caller.
 */
import javax.microedition.lcdui.CommandListener;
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
    public static BitmapFont barrayIcons = new BitmapFont("barray", 0, true);
    public static BitmapFont msgEmoteIcons = new BitmapFont("msgemote", 0, true);
    public static BitmapFont emoteIcons = new BitmapFont("emote", 0, true);
    private static BitmapFont[] extraIcons = new BitmapFont[10];
    /**
     * Cache slots for getIcon, indices 0 to 5; a null entry means that set is not loaded yet or
     * was released.
     */
    public static BitmapFont[] iconSets = new BitmapFont[6];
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
    public static int selectedIndex = 0;
    public static int colorWhite = 16777215;
    public static int scrollOffset = 0;
    public static int focusIndex = 0;
    /**
     * Starts null, so code reading the rows must allow for no list being present.
     */
    public static String[][] listEntries = (String[][])null;
    public static int[] columnXPositions = {20, 40, 160};
    public static int[] columnXExtents = {20, 75, 160};
    public static int timeLimit = 10000;
    public static int[] cachedRect = null;
    public static byte menuState = 0;
    private static int counter = 0;
    private static int savedCursorY = 0;
    private static int lastSelection = 0;
    public static int pageIndex = 0;
    private static boolean needsRedraw = true;
    public static boolean clipEnabled = false;
    private static int[] clipBounds = null;
    private static String[] labels = null;
    private static MenuScreen currentMenu = null;
    private static final String[] mainMenuLabels = {"系统设置", "怪兽属性", "战斗设置", "道具物品", "成就查询", "积分操作", "任务查询", "怪兽图鉴", "游戏帮助"};
    private static final String[] menuLabels = {"积分上传", "积分查询"};
    public static String[] mainMenuItems = {"关于符文", "宠物进化", "关于议会", "进化操作", "符文操作"};
    private static String[] saveMenuItems = {"保存游戏", "读取游戏", "音乐：开", "回主菜单"};
    private static final String[] battleMenuLabels = {"战斗设置", "锁定位置", "空闲位置"};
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
    private static int[][] runtimeRects = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    private static int[] slotIndices = {1, 2, 3, 4, 5, 6, 7};
    private static int[] rowHeights = {22, 25, 22, 16, 22, 88};
    private static Image borderImage = null;
    private static Image shadowImage = null;
    private static TextField inputField = null;
    private static boolean inputActive = false;
    private static int inputMode = 0;
    private static Form inputForm = null;
    public static int panelY = 0;
    private static int offsetX = 0;
    private static int hiddenOffset = -20;
    private static int lastSelected = -1;
    private static int focusIndex2 = -1;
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
    public static final int[] headerRect = {0, 0, 240 + itemCounts[6], 40, 16770618, 0};
    public static final int[] dialogRect = {0, 40, 240 + itemCounts[6], 190, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] dialogRectAlt = {0, 40, 240, 280, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] listRect2 = {0, 230, 240 + itemCounts[6], 90, 16770618, 0};
    public static final int[] listRectWide = {0, 230, 240 + layoutOffsets2[5], 88, 16770618, 0};
    public static final int[] detailRect = {0, 230, 240, 90, 16770618, 0};
    public static final int[] buttonRect = {0, 0, 120 + layoutOffsets2[6], 40, 16770618, 0};
    public static final int[] buttonRectRight = {119 + layoutOffsets2[6], 0, 120 + layoutOffsets2[6], 40, 16770618, 0};
    public static final int[] highlightRect = {0, 38, 240 + layoutOffsets2[3], 40, 16770618, 0};
    public static final int[] listPanelRect = {0, 76, 240 + layoutOffsets2[3], 244, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] checkRect = {45 + layoutOffsets2[1], 72, 147 + layoutOffsets2[1], 28, 16770618, 0};
    public static final int[] checkRectLower = {45 + layoutOffsets2[1], 99, 147 + layoutOffsets2[1], 96, 16770618, 0};
    public static final int[] headerRect2 = {0, 0, 240, 40, 16770618, 0};
    public static final int[] footerRect = {0, 39, 240, 60, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] questTextRect = {0, 98, 240, 222, 16770618, 0};
    public static final int[] evolveSrcRect = {0, 0, 240 + layoutOffsets2[5], 40, 16770618, 0};
    public static final int[] actionPanelRect = {0, 39, 240 + layoutOffsets2[5], 282, 16770618, 0};
    public static final int[] equipPanelRect = {0, 39, 240 + layoutOffsets2[5], 200, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] detailRect2 = {0, 238, 240 + layoutOffsets2[5], 82 + layoutOffsets2[1], 16770618, 0};
    public static final int[] detailPanelRect = {0, 39, 240 + layoutOffsets2[5], 282, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] closeRect = {32 - layoutOffsets2[7], 56 - layoutOffsets2[8], 176 + layoutOffsets2[6], 208 + layoutOffsets2[6], 16770618, 0};
    public static final int[] evolveHeaderRect = {0, 0, 240 + layoutOffsets2[5], 40, 16770618, 0};
    public static final int[] cancelRect = {0, 38, 240 + layoutOffsets2[5], 125, 16770618, 0};
    public static final int[] evolveInfoRect = {0, 161, 240 + layoutOffsets2[5], 159, 16770618, 0};
    public static final int[] demandHeaderRect = {0, 0, 240 + layoutOffsets2[5], 40, 16770618, 0};
    public static final int[] demandRect = {20, 130, 240, 279, 16770618, 0};
    public static final int[] bottomBarRect = {0, 39, 240 + layoutOffsets2[5], 320, 16770618, 0};
    public static final int[] commandBoxBounds = {55, 60, 140, 28, 16770618, 0};
    public static final int[] iconRectRight = {55, 87, 140, 90, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] iconRectSmall = {25, 62, 190, 75, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] leftPanelBounds = {0, 0, 120 + layoutOffsets2[6], 40, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] leftDetailBounds = {0, 38, 120 + layoutOffsets2[6], 200, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] rightPanelBounds = {119 + layoutOffsets2[6], 0, 120 + layoutOffsets2[6], 40, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] rightDetailBounds = {119 + layoutOffsets2[6], 38, 120 + layoutOffsets2[6], 200, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] bottomBarBounds = {0, 236, 240 + layoutOffsets2[3], 320, 16770618, 0, 16770618, 0, 4602310};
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
           showEvolveMenu();
           break;
       case 1:
           showTutorial();
           break;
       case 2:
           // The popup shows only while stats[20] is 1 and soundEnabled is true; clearing
           // soundEnabled afterwards stops it from repeating while the flag stays false.
           if (GameMain.stats[20] == 1 && GameCanvas.soundEnabled)
           {
               // Uses GameState.lastIndex as the sprite index with animation 1; drawPopup skips
               // the portrait if that node is absent.
               drawPopup(GameState.lastIndex, 1, "\u73cd\u59ae\u5f17", "可以给公主买衣服了。");
               GameCanvas.soundEnabled = false;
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
}
