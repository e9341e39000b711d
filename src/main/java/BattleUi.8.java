/*
 * Provides blocking UI helpers: a text-input dialog built on an LCDUI Form, canvas-drawn confirm
 * boxes and scroll menus, a once-a-day code-protected chest, and a scripted pet-evolution
 * tutorial. Every helper keeps the caller's thread until input arrives. The input dialog sleeps in
 * a loop until commandAction flips a static flag. The canvas dialogs redraw once per frame between
 * Util.startFrameDelay and Util.waitForDelay, flush the buffer, and poll MainCanvas key state.
 * Rectangles are six-int arrays (x, y, width, height, text colour, outline colour), and the
 * tutorial reads indices 4 and 5 as its colours.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * 游戏界面控制器
 */
public class BattleUi implements CommandListener {

    /**
     * Shared command listener for every input form. commandAction writes the static handshake
     * fields, so only one input dialog can be waiting at a time.
     */
    public static BattleUi instance = new BattleUi();

    // UI common
    public static int bgColor = 0xEEDFC0;
    /**
     * Passed to drawOutlinedText in the slot where the other tutorial calls pass an outline
     * colour.
     */
    public static int selectedIndex = 0;
    /**
     * Default tab text colour in the tutorial. Only the first tab is drawn in highlightRect's
     * colour instead.
     */
    public static int colorWhite = 0xFFFFFF;
    public static int focusIndex = 0;

    // Image resources
    public static Image backgroundImage = null;
    /**
     * Fixed at four slots; the entries stay null until something assigns them.
     */
    public static Image[] iconImages = new Image[4];
    /**
     * These sprites are built when the class loads, so their resources must be available before
     * BattleUi is first touched.
     */
    public static AnimSprite barrayIcons = new AnimSprite("barray", 0, true);
    public static AnimSprite msgEmoteIcons = new AnimSprite("msgemote", 0, true);
    public static AnimSprite[] iconSets = new AnimSprite[6];
    public static AnimSprite numberIcons = new AnimSprite("nicons", 0, true);

    private static int counter = 0;
    /**
     * When true, showScrollMenu shortens its list so the bottom edge stops at clipBounds[1].
     * clipBounds must be non-null whenever this flag is set.
     */
    public static boolean clipEnabled = false;
    private static int[] clipBounds = null;

    private static MenuScreen currentMenu = null;
    public static int frameCount = 0;


    private static final String[] menuLabels =
    {
        "积分上传", "积分查询"
    };
    private static final String[] battleMenuLabels =
    {
        "战斗设置", "锁定位置", "空闲位置"
    };
    /**
     * X positions of the before and after pet sprites on the last tutorial screen: 70 for the
     * current form, 175 for the evolved one.
     */
    private static final int[] columnWidths = {70, 175, 118};
    /**
     * inputField, inputActive, inputResult and form hold the state of the current input dialog,
     * shared between showInputDialog and commandAction.
     */
    private static TextField inputField = null;
    private static boolean inputActive = false;
    private static int inputResult = 0;
    private static Form form = null;
    /**
     * Stays 0 until the tutorial has shown its closing message once, then set to 1 so later runs
     * skip that message.
     */
    public static int guideShown = 0;
    private static int lastSelected = -1;
    private static int focusIndex2 = -1;

    // =============== 预定义坐标 ===============
    public static final int[] highlightRect = new int[] {
        0, 38, 240 + BattleUi.widthOffsets[3], 40, 0xFFE63A, 0
    };
    /**
     * Tutorial header box. Index 4 gives the text colour and index 5 the outline colour used for
     * most tutorial text.
     */
    public static final int[] evolveSrcRect = new int[] {
        0, 0, 240 + BattleUi.widthOffsets[5], 40, 0xFFE63A, 0
    };
    public static final int[] actionPanelRect = new int[] {
        0, 39, 240 + BattleUi.widthOffsets[5], 282, 0xFFE63A, 0
    };
    public static final int[] evolveHeaderRect = new int[] {
        0, 0, 240 + BattleUi.widthOffsets[5], 40, 0xFFE63A, 0
    };
    public static final int[] cancelRect = new int[] {
        0, 38, 240 + BattleUi.widthOffsets[5], 125, 0xFFE63A, 0
    };
    public static final int[] evolveInfoRect = new int[] {
        0, 161, 240 + BattleUi.widthOffsets[5], 159, 0xFFE63A, 0
    };
    public static final int[] demandHeaderRect = new int[] {
        0, 0, 240 + BattleUi.widthOffsets[5], 40, 0xFFE63A, 0
    };
    /**
     * Box for the evolution requirements text. It has a fixed 240 width with no offset, and its x
     * of 20 matches the highlight bar drawn at x 20 in step 5.
     */
    public static final int[] demandRect = new int[] {
        20, 130, 240, 279, 0xFFE63A, 0
    };
    public static final int[] bottomBarRect = new int[] {
        0, 39, 240 + BattleUi.widthOffsets[5], 320, 0xFFE63A, 0
    };

    /**
     * Pixel nudges added to the tutorial's hard-coded coordinates, picked by index. For example,
     * index 3 (20) moves the pet info block down 20 pixels, and index 12 (12) is the first
     * tab-icon frame.
     */
    public static final int[] layoutOffsets = new int[] {
        30, 35, 15, 20, 10, 5, 60, 32, 56, 9, 23, 3, 12, 50, 130, 25, 45, 55, 33
    };


    /**
     * 输入对话框 - 文本输入
     */
    public static String showInputDialog(String title, String hint,
                                          String defaultVal,
        boolean okEnabled, boolean cancelEnabled, int maxLen)
    {
        // The canvas is captured before the form replaces it, so it can be restored once the user
        // answers.
        MainCanvas canvas = GameEngine.getCanvas();
        // Cleared before the form appears, so a true value left by an earlier dialog cannot end
        // the wait below at once.
        inputActive = false;
        form = new Form(title);
        inputField = new TextField(hint, defaultVal, maxLen, 0 /* ANY */);
        // Type 4 is Command.OK and type 3 is Command.CANCEL. commandAction maps them to
        // inputResult 0 and 1.
        Command OK_CMD = new Command("确认", 4, 1);
        Command CANCEL_CMD = new Command("取消", 3, 2);
        form.append(inputField);
        // At least one of okEnabled and cancelEnabled must be true, because the wait below ends
        // only when a command fires.
        if (okEnabled) form.addCommand(OK_CMD);
        if (cancelEnabled) form.addCommand(CANCEL_CMD);
        form.setCommandListener(instance);
        GameMIDlet.display.setCurrent(form);
        form.setTitle(title);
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
        if (inputResult == 0)
        {
            if (inputActive) return inputField.getString();
            System.out.println("A_UI$getCommand() 错误的调用！getCommand()不应该在submit之前调用。");
            return null;
        }
        return null;
    }

    /**
     * Any other command type still ends the wait but leaves inputResult at the value from the
     * previous dialog.
     */
    public void commandAction(Command c, Displayable d)
    {
        if (c.getCommandType() == 4) inputResult = 0;
        else if (c.getCommandType() == 3) inputResult = 1;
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
        if (honorMenu) GameEngine.scene.redraw(GameEngine.getGraphics());
        // Splits the text on <BR> markers, wrapping at nine content-widths.
        String[] items = Util.splitMarkedText(text,
            "<BR>", MainCanvas.contentWidth * 9);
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
        int[] rect = Util.cloneIntArray(computeLayout(w, items.length));
        boolean result = false;
        MainCanvas canvas = GameEngine.getCanvas();
        // Redraws every frame until the menu key or the right soft key is down.
        while (!result)
        {
            Util.startFrameDelay();
            showMessage(rect, text, false);
            // Arrow markers sit along the box's bottom edge, at y plus height.
            drawArrows(true, true, rect[0], rect[1] + rect[3], rect[2]);
            canvas.flushBuffer();
            result = MainCanvas.isMenuPressed() || MainCanvas.isRightSoftPressed();
            Util.waitForDelay();
        }
        if (honorMenu) GameEngine.scene.redraw(GameEngine.getGraphics());
        // Reads the menu key again. True means the menu key ended the loop; false means the right
        // soft key did.
        return MainCanvas.isMenuPressed();
    }

    /**
     * 显示滚动选择菜单
     */
    public static int showScrollMenu(String title, String[] options,
                                     boolean honorMenu, boolean inverted, int maxItems)
    {
        // Honor menu: redraw background
        if (honorMenu) GameEngine.scene.redraw(GameEngine.getGraphics());
        // The title is wrapped on <BR> exactly as in showConfirmBox.
        String[] items = Util.splitMarkedText(title,
            "<BR>", MainCanvas.contentWidth * 9);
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
        int[] titleRect = Util.cloneIntArray(
            computeLayout(labelW, items.length));
        // maxItems is used as a pixel lift, clamped to two line heights. With lineHeight 16, a
        // value of 6 stays 6.
        if (maxItems > MainCanvas.lineHeight * 2) maxItems = MainCanvas.lineHeight * 2;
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
            Util.startFrameDelay();
            // Two frames with panel heights 0 and one third of the list height. For a 90-pixel
            // list that is 0, then 30.
            drawPanel(listRect[0], listRect[1], listRect[2], listRect[3] / 3 * i);
            GameEngine.getCanvas().flushBuffer();
            Util.waitForDelay();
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
        if (honorMenu) GameEngine.scene.redraw(GameEngine.getGraphics());
        return clicked;
    }

    /**
     * 每日密码搜集 - 玩家输入今日密码获得随机道具
     */
    public static void openDailyChest()
    {
        // recordStoreName holds the code of the day the chest was last opened, so a match means
        // today's chest is already used.
        String today = GameState.generateDailyCode();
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
            int item = Util.randomInt(15, 21);
            GameState.addItemCount(item, 1);
            showTitledMessage("获得" + ItemData.getKindName(item) + "x1！");
            // Today's code is stored before saving slot 2, so the saved state refuses a second
            // opening on the same day.
            GameState.recordStoreName = today;
            GameEngine.saveSlot(2);
        }
    }

    /**
     * 宠物进化教程 - 分步演示宠物进化的操作
     */
    public static void showEvolutionGuide()
    {
        // Draws six scripted screens straight to the canvas graphics, one step at a time, using
        // fixed demo data instead of real game state.
        MainCanvas canvas = GameEngine.getCanvas();
        Graphics g = canvas.getGraphics();
        boolean done = false;

        // A local arrow sprite whose animation index (0, 1 or 3) is switched per step to point in
        // the right direction.
        AnimSprite tutorialArrow = new AnimSprite("info_array", 0, true);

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
        Pet rate = new Pet(0, 3);
        Pet level = new Pet(1, 3);
        rate.createSprite();
        level.createSprite();

        int textColor = evolveSrcRect[4];
        int bgColor2 = evolveSrcRect[5];
        int lineHeight = MainCanvas.lineHeight;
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
        AnimSprite dataBlock = getIcon(1);
        AnimSprite animSprite = getIcon(4);
        animSprite.setAnimation(1, true);

        while (!done)
        {
            Util.startFrameDelay();
            // The whole screen is cleared to black each frame before the current step draws.
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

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
                g.fillRect(boxRect[0], boxRect[1] + MainCanvas.lineHeight * 3 / 2 - 2, MainCanvas.contentWidth * 5, MainCanvas.lineHeight);
                showMessageFull(computeLayout(4, 7), mainMenuText, false, false);
                // The first press's screen shows a hint. After that press, the arrow points at the
                // highlighted row instead.
                if (pos == 0) showTitledMessage("请按确定键，进入宠物进化教程");
                else if (pos != 0)
                {
                    tutorialArrow.drawSprite(g, boxRect[0] - 1, boxRect[1] + MainCanvas.lineHeight * 3 / 2);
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
                g.fillRect(boxRect[0], boxRect[1] + MainCanvas.lineHeight * 3 / 2 - 2, MainCanvas.contentWidth * 7, MainCanvas.lineHeight);
                showMessageFull(computeLayout(7, 4), monsterListText, false, false);
                if (pos == 0) showTitledMessage("请选择一只宠物进化");
                else if (pos != 0)
                {
                    tutorialArrow.drawSprite(g, boxRect[0] - 5, boxRect[1] + MainCanvas.lineHeight * 3 / 2);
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
                drawSprite(numberIcons, 0, MainCanvas.screenHeight, 4);
                drawSprite(numberIcons, MainCanvas.screenWidth -
                    numberIcons.getWidth(), MainCanvas.screenHeight, 5);
                if (pos == 0) showTitledMessage("请按确定，进入下一步");
                else if (pos != 0)
                {
                    tutorialArrow.drawSprite(g, numberIcons.getWidth(), MainCanvas.screenHeight - numberIcons.getHeight());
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
                drawSprite(numberIcons, 0, MainCanvas.screenHeight, 4);
                drawSprite(numberIcons, MainCanvas.screenWidth -
                    numberIcons.getWidth(), MainCanvas.screenHeight, 5);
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
                g.fillRect(confirmRect[0], confirmRect[1] + MainCanvas.lineHeight * 3 / 2 - 2, MainCanvas.contentWidth * 5, MainCanvas.lineHeight);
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
                drawSprite(dataBlock, 95 + layoutOffsets[1], 120 + layoutOffsets[6] + MainCanvas.lineHeight, 7);
                drawOutlinedText(g, 115 + layoutOffsets[16], 120 + layoutOffsets[6],
                    evolveHeaderRect[4], evolveHeaderRect[5], level.name);
                drawOutlinedText(g, 110 + layoutOffsets[13], 140 + layoutOffsets[6],
                    evolveHeaderRect[4], evolveHeaderRect[5], "特技：");
                drawOutlinedText(g, 110 + layoutOffsets[13], 160 + layoutOffsets[6],
                    evolveHeaderRect[4], evolveHeaderRect[5],
                    ItemData.getEventName(ItemData.getMonsterGold(1)));
                drawSprite(numberIcons, 0, MainCanvas.screenHeight, 4);
                drawSprite(numberIcons, MainCanvas.screenWidth - numberIcons.getWidth(),
                    MainCanvas.screenHeight, 5);
                if (tutorialArrow.animation != 0)
                    tutorialArrow.setAnimation(0, true);
                if (pos == 0) showTitledMessage("请确定进化");
                else if (pos != 0)
                {
                    tutorialArrow.drawSprite(g, numberIcons.getWidth(), MainCanvas.screenHeight - numberIcons.getHeight());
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
                g.fillRect(20, demandRect[1] + MainCanvas.lineHeight * 3 + MainCanvas.lineHeight / 2, MainCanvas.contentWidth * 5, MainCanvas.lineHeight);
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
            if (MainCanvas.isBackPressed())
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
            Util.waitForDelay();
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
}
