/*
 * Draws a six-step rune inlay tutorial and a drifting pet sprite on the canvas, and sizes centered
 * dialog boxes. showTutorial runs its own blocking frame loop. Each pass paints the current step
 * from hardcoded text, icons and rectangles, flushes the buffer, then reads input. The static
 * rectangle arrays supply shared geometry and colors. computeLayout rewrites the single
 * dialogBounds array in place, so every caller gets the same array back. drawPet keeps static
 * drift counters between calls to bob the pet around the scene's title position.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public class BattleUi implements CommandListener {
    /**
     * Packs each 0–255 channel as 0xRRGGBB, giving 16777215 (white); it is the default color for
     * the three tutorial tab labels.
     */
    public static        int        targetTextColor      = (255 << 16) | (255 << 8) | 255;
    public static        AnimSprite barrayIcons          = new AnimSprite("barray", 0, true);
    public static        AnimSprite numberIcons          = new AnimSprite("nicons", 0, true);
    /**
     * Set to true just before the selectable menus are drawn in tutorial steps 4 and 5.
     */
    private static       boolean    needsRedraw          = true;
    private static final int[]      statColumnOffsets    = {70, 175, 118};
    private static MenuView currentMenu = null;
    // 为 0 时，符文指引结束后显示结束提示并置为 1
    public static int isInspectModeActive = 0;

    // 标签文字的描边颜色
    public static int selectedIndex = 0;

    /**
     * Returns only after all six steps (localX 0–5) have been walked through. Each step takes two
     * MainCanvas.isBackPressed() hits: the first swaps the step's prompt for the animated pointer,
     * and the second moves on. The closing message is shown only while isInspectModeActive is
     * still 0.
     */
    public static void showTutorial() {
        MainCanvas canvas = Game.getCanvas();
        // Everything below draws into this canvas Graphics and becomes visible only at
        // canvas.flushBuffer() at the end of each frame.
        Graphics g = canvas.getGraphics();

        // The pointer sprite is used in every step; its animation is 1 in steps 0–1, 2 in steps
        // 2–3, 3 in step 4 and 0 in step 5.
        AnimSprite infomark = new AnimSprite("info_array", 0, true);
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
        SpriteSet info_icon = new SpriteSet(0, 3);
        new SpriteSet(4, 5);
        info_icon.createSprite();

        // Both values come from the title bar array: index 4 is 16770618 and index 5 is 0. They
        // serve as the text and outline colors of the pet panel.
        int fontColor = evolveSrcRect[4];
        int borderColor = evolveSrcRect[5];
        int lineHeight = MainCanvas.fontHeight;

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

        int defaultColor = targetTextColor;

        AnimSprite infsImage = getIcon(1);

        int linePadding = 1;
        // Seven kind ids for the upper rune panel. Row 0 of beingstatus holds an <ICON=…> tag per
        // id and row 1 holds its name; drawSelectableMenu receives both rows.
        short b1s1[] = {1, 0, 0, 0, 2, 2, 2};
        String[][] beingstatus = new String[2][b1s1.length];
        AnimSprite selicon = getIcon(0);
        int[] menumargins = {15, 30};
        // Both drawSelectableMenu calls share these margins and the 8-line visible limit.
        int displayablelines = 8;

        if (linePadding != 0) {
            for (int i = 0; i < b1s1.length; i++) {
                beingstatus[0][i] = "<ICON=" + KindTable.getKindValue(b1s1[i]) + ">";
                if (b1s1[i] > 1) {
                    beingstatus[1][i] = KindTable.getKindName(b1s1[i]);
                } else {
                    beingstatus[1][i] = KindTable.getKindName(b1s1[i]);
                }
                // The last entry's name is replaced by a prefixed form, overwriting the value set
                // just above.
                if (i == 6) {
                    beingstatus[1][i] = "\u7b26\u8bed:" + KindTable.getKindName(b1s1[i]);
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
                beingstatus2[0][i] = "<ICON=" + KindTable.getKindValue(b1s2[i]) + ">";
                if (b1s2[i] > 1) {
                    beingstatus2[1][i] = KindTable.getKindName(b1s2[i]);
                } else {
                    beingstatus2[1][i] = KindTable.getKindName(b1s2[i]);
                }
                if (i == 6) {
                    beingstatus2[1][i] = "\u7b26\u8bed:" + KindTable.getKindName(b1s2[i]);
                }
            }
        }
        String infmsg_menu3 = "查看<BR>镶嵌<BR>返回";
        boolean dppo = false;
        // startFrameDelay at the top and waitForDelay at the bottom bracket each pass, pacing one
        // frame per iteration.
        while (!dppo) {
            FrameTimer.startFrameDelay();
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
                g.fillRect(tutMenuRect[0], tutMenuRect[1] + MainCanvas.fontHeight * 3 / 2 - 2, MainCanvas.fontWidth * 5, MainCanvas.fontHeight);
                // computeLayout returns the same shared array, so tutMenuRect and this argument
                // are the same object holding the same values.
                showMessageFull(computeLayout(4, 7), infmsg_menu, false, false);
                // Before the first press the step shows its prompt; after it, the pointer is drawn
                // 5 pixels left of the highlight bar instead.
                if (localFrame == 0) {
                    showTitledMessage("请按确定键，进入符文指引教程");
                } else if (localFrame != 0) {
                    infomark.drawSprite(g, tutMenuRect[0] - 5, tutMenuRect[1] + MainCanvas.fontHeight * 3 / 2);
                    infomark.advanceFrame();
                }
            } else if (localX == 1) {
                // Steps 1 and 2 clear the whole screen every frame; steps 3–5 clear only on their
                // first frame via bn2.
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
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
                g.fillRect(tutMenuRect[0], tutMenuRect[1] + MainCanvas.fontHeight * 3 / 2 - 2, MainCanvas.fontWidth * 7, MainCanvas.fontHeight);
                showMessageFull(computeLayout(7, 4), infmsg_menu2, false, false);
                if (localFrame == 0) {
                    showTitledMessage("请选择一只宠物");
                } else if (localFrame != 0) {
                    infomark.drawSprite(g, tutMenuRect[0] - 5, tutMenuRect[1] + MainCanvas.fontHeight * 3 / 2);
                    infomark.advanceFrame();
                }
            } else if (localX == 2) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                // 展示宠物信息
                if (infomark.animation != 2) {
                    infomark.setAnimation(2, true);
                }
                // Step 2 is a static pet panel; every name, level and stat shown is a literal.
                drawRect(actionPanelRect);
                drawRect(evolveSrcRect);
                for (int i = 0; i < warfield_intrs.length; i++) {

                    int infoColor = targetTextColor;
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
                drawSprite(numberIcons, 0, MainCanvas.screenHeight, 4);
                // Subtracting the icon width puts the right page button flush with the screen's
                // right edge.
                drawSprite(numberIcons, MainCanvas.screenWidth - numberIcons.getWidth(), MainCanvas.screenHeight, 5);
                if (localFrame == 0) {
                    showTitledMessage("请按方向键，选择至符文菜单");
                } else if (localFrame != 0) {
                    // Points just left of the title bar's right end, inset by one icon width plus
                    // two character widths.
                    infomark.drawSprite(g, evolveSrcRect[2] - (infsImage.getWidth() + 2 * MainCanvas.fontWidth), numberIcons.getHeight());
                    infomark.advanceFrame();
                }
            } else if (localX == 3) {
                // bn2 is reset to true on every step change, so this clear runs only on the step's
                // first frame.
                if (bn2) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    bn2 = false;
                }
                if (infomark.animation != 2) {
                    infomark.setAnimation(2, true);
                }
                drawRect(evolveSrcRect);
                // 画三个大项
                for (int i = 0; i < warfield_intrs.length; i++) {

                    int infoColor = targetTextColor;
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
                    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    bn2 = false;
                }
                if (infomark.animation != 3) {
                    infomark.setAnimation(3, true);
                }
                drawRect(evolveSrcRect);
                for (int i = 0; i < warfield_intrs.length; i++) {

                    int infoColor = targetTextColor;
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
                    infomark.drawSprite(g, MainCanvas.screenWidth >> 1, detailPanelRect[1] * 2);
                    infomark.advanceFrame();
                }
            } else if (localX == 5) {
                if (bn2) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    bn2 = false;
                }
                if (infomark.animation != 0) {
                    infomark.setAnimation(0, true);
                }

                drawRect(evolveSrcRect);

                // 画三个大项
                for (int i = 0; i < warfield_intrs.length; i++) {

                    int infoColor = targetTextColor;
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
                g.fillRect(tutMenuRect[0], tutMenuRect[1] + MainCanvas.fontHeight * 3 / 2 - 2, MainCanvas.fontWidth * 3, MainCanvas.fontHeight);
                showMessageFull(computeLayout(2, 3), infmsg_menu3, false, false);
                if (localFrame == 0) {
                    showTitledMessage("选择镶嵌符文。");
                } else if (localFrame != 0) {
                    infomark.drawSprite(g, MainCanvas.screenWidth >> 1, detailPanelRect[1] * 3);
                    infomark.advanceFrame();
                }
            }
            // The frame is flushed before input is read, so the screen always shows the state the
            // press acts on.
            canvas.flushBuffer();
            // 每按两次键进入下一步，第 5 步之后结束
            if (MainCanvas.isBackPressed()) {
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
            FrameTimer.waitForDelay();
        }
        // Only the first completed run shows the closing message, because the flag stays 1
        // afterwards.
        if (isInspectModeActive == 0) {
            showTitledMessage("符文指引结束。");
            isInspectModeActive = 1;
        }
    }

    /**
     * Horizontal drift added to the title X. Starting at 0 with step −1, it runs down to −11,
     * flips, climbs to 11, flips again, and so on.
     */
    private static int width = 0;
    /**
     * Vertical drift from −20. The step flips after the value passes −25 or −15, so it swings
     * between −26 and −14.
     */
    private static int floatOffsetY = -20;
    private static int floatStepX = -1;
    private static int floatStepY = -1;

    /**
     * Draws nothing when the scene has no titleRect or lastInputAction is 1. When lastInputAction
     * is 2 or more, it selects animation lastInputAction − 2 (e.g. 4 selects 2). The drift
     * counters advance only on frames that actually draw.
     */
    public static void drawPet(Graphics g, int x, int y){
        if (Game.scene.titleRect == null) {
            return;
        }
        AnimSprite petSprite = Game.scene.currentMenu;
        if (GameState.lastInputAction == 1) {
            return;
        }
        if (GameState.lastInputAction >= 2 && petSprite.animation != GameState.lastInputAction - 2) {
            petSprite.setAnimation(GameState.lastInputAction - 2, true);
        }
        // The sprite is mirrored while drifting right, i.e. while floatStepX is positive.
        petSprite.flipX = floatStepX > 0;
        petSprite.posX = Game.scene.titleRect.posX + width;
        petSprite.posY = Game.scene.titleRect.posY + floatOffsetY;
        petSprite.draw(g, x, y);
        petSprite.advanceFrame();
        width += floatStepX;
        floatOffsetY += floatStepY;
        if (floatOffsetY < -25 || floatOffsetY > -15) {  //上下浮动
            floatStepY = -floatStepY;
        }
        if (width < -10 || width > 10) {  //左右平移
            floatStepX = -floatStepX;
        }
    }
    /**
     * Rectangles use {x, y, width, height, color, color, …}; tutorial steps 2–5 use index 4 of
     * this one as the rune tab text color.
     */
    public static final int[] highlightRect = {0, 38, 240 + layoutOffsets2[3], 40, 16770618, 0};
    public static final int[] evolveSrcRect = {0, 0, 240 + layoutOffsets2[5], 40, 16770618, 0};
    public static final int[] actionPanelRect = {0, 39, 240 + layoutOffsets2[5], 282, 16770618, 0};
    /**
     * Same layout as actionPanelRect plus three more entries; used as the upper rune menu area and
     * for pointer Y positions.
     */
    public static final int[] detailPanelRect = {0, 39, 240 + layoutOffsets2[5], 282, 16770618, 0, 16770618, 0, 4602310};//展示详情
    // 通用对话框坐标，由 computeLayout 改写
    public static int[] dialogBounds = {25, 62, 130, 75, 16770618, 0, 16770618, 0, 4602310};
    /**
     * showTutorial reads indexes 0, 1, 3, 4, 10, 11, 12 and 15 as pixel offsets.
     */
    public static final int[] layoutOffsets = {30, 35, 15, 20, 10, 5, 60, 32, 56, 9, 23, 3, 12, 50, 130, 25, 45, 55, 33};


    /**
     * 计算在屏幕上居中的对话框位置和大小
     *
     * @param w 文本区域宽度（字符数）
     * @param h 文本区域高度（行数）
     * @return 计算后的参数数组 {x, y, width, height, ...}
     */
    public static int[] computeLayout(int w, int h) {
        // 如果文本高度超过屏幕，则裁剪行数
        if ((h + 1) * MainCanvas.fontHeight > MainCanvas.screenHeight) {
            // Keeps h + 1 lines on screen. With a 320-pixel screen and a 16-pixel font, any h of
            // 20 or more is clamped to 19.
            h = MainCanvas.screenHeight / MainCanvas.fontHeight - 1;
        }
        // 水平居中，再左移 8 像素边距
        dialogBounds[0] = (MainCanvas.screenWidth - w * MainCanvas.fontWidth) / 2 - 8;
        // 垂直居中，再上移 8 像素边距
        dialogBounds[1] = (MainCanvas.screenHeight - h * MainCanvas.fontHeight) / 2 - 8;
        // 对话框宽度 = 文本宽度 + 左右各 8 像素边距
        dialogBounds[2] = w * MainCanvas.fontWidth + 16;
        // 对话框高度 = 文本高度 + 上下各 8 像素边距 + 每行额外 1 像素
        dialogBounds[3] = h * MainCanvas.fontHeight + h + 16;

        // Returns the shared array, so a later call changes the result an earlier caller still
        // holds. Example with a 240×320 screen, 12×16 font, w=4, h=7: x=(240−48)/2−8=88,
        // y=(320−112)/2−8=96, width=64, height=112+7+16=135.
        return dialogBounds;
    }

}
