/*
 * Runs three modal, frame-paced menus drawn over the current scene: an item browser that can apply
 * potions, a return scroll or rune merging; a monster shop; and a quantity-based buy/sell screen.
 * Each menu loops between GameUtils.startFrameDelay and waitForDelay. On each pass it redraws its
 * header, renders the rows of the shared listEntries table through showOptionMenu, and looks up
 * the chosen row's id in cachedRect, which must stay parallel to listEntries. Switching category
 * rebuilds both tables and resets scrolling with setOffset(0, 0). On exit each menu nulls both
 * tables and calls releaseIcons to drop the font it took from getIcon on entry.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

// UI helpers: the item menu, the pet shop and the buy/sell menu.
public class BattleUi implements CommandListener {
    public static int whiteColor = 0xFFFFFF;
    public static int valueLimit = 10000;
    public static BitmapFont barrayIcons = new BitmapFont("barray", 0, true);
    public static BitmapFont emoteIcons = new BitmapFont("emote", 0, true);
    /**
     * Supplies the small header glyphs that drawSprite draws by index 0 to 3; the buy and sell
     * headers differ only in using index 0 or 1 at the far left.
     */
    public static BitmapFont numberIcons = new BitmapFont("nicons", 0, true);
    public static boolean menuFlag = false;
    private static View view = null;
    public static int menuIndex = 0;
    private final static int columnOffsets[] = {70, 175, 118};
    /**
     * Row table read by showOptionMenu as columns: [0] icon markup, [1] name, [2] price text, each
     * indexed by row. It is rebuilt by buildItemList, buildShopList or runTradeMenu, and nulled
     * when a menu closes.
     */
    public static String listEntries[][] = null;
    /**
     * Column x offsets handed to showOptionMenu by the item and trade menus; columnXExtents below
     * plays the same part for the shop.
     */
    public static int columnXPositions[] = {20, 40, 160};
    public static int columnXExtents[] = {20, 75, 160};
    /**
     * Holds the item or monster id for each row of listEntries. A selected row index is always
     * looked up here before acting, and the item and trade menus treat an id of 0 or less as an
     * empty row.
     */
    public static int cachedRect[] = null;
    private static int lastSelected = -1;
    /**
     * Every entry is zero as declared, so the offsets added from this array and from layoutOffsets
     * leave the drawn positions unchanged unless something writes into these final arrays.
     */
    public final static int itemCounts[]={0,0,0,0,0,0,0,0,0,0};
    public final static int layoutOffsets[]={0,0,0,0,0,0,0,0,0};
    /**
     * Rectangle descriptors passed to drawRect and showMessage. The code reads [0], [1] + [3] and
     * [2] as the arrow position and width, so the first four entries act as x, y, height and width
     * in that order of use.
     */
    public final static int headerRect[] = {0, 0, 240 + itemCounts[6], 40, 0xFFE63A, 0, };
    public final static int dialogRect[]= {0, 40, 240 + itemCounts[6], 190, 0xFFE63A, 0, 0xFFE63A, 0, 0x4639C6, };
    /**
     * Taller variant (280 instead of 190) used by the shop, which draws no description box under
     * its list.
     */
    public final static int dialogRectAlt[]= {0, 40, 240, 280, 0xFFE63A, 0, 0xFFE63A, 0, 0x4639C6, };
    /**
     * Description box under dialogRect; the item and trade menus show the selected item's text
     * here or blank it with drawRect.
     */
    public final static int listRect2[] = {0, 230, 240 + itemCounts[6], 90, 0xFFE63A, 0, };
    public final static int listRectWide[] = {0, 230, 240 + layoutOffsets[5], 88, 0xFFE63A, 0, };
    public final static int footerRect[] = {
        0, 39, 240, 60, 0xFFE63A, 0, 0xFFE63A, 0, 0x4639C6, };
    /**
     * In this class only entries 0, 1 and 5 are read, as x and y nudges for the item menu header.
     */
    public final static int spacings[]=
        {30, 35, 15, 20, 10, 5, 60, 32, 56, 9, 23, 3, 12, 50, 130, 25, 45, 55, 33};
    /**
     * Index 0 places the gold glyph and amount in the item menu; the shop uses index 1 of both
     * arrays, and the trade menu mixes marginPair[1] with priceLabelXs[0].
     */
    public final static int marginPair[] = {165, 155};
    public final static int priceLabelXs[] = {191, 180};

    //物品
    public static boolean runItemMenu() {
        // Item browser. It returns true only when useItem has closed the scene (return scroll), so
        // the caller can stop; it returns false when the player backs out.
        if (GameMain.scene != null) {
            GameMain.scene.draw(GameMain.getGraphics());
        }

        // This font draws the row icons inside showOptionMenu and is freed by releaseIcons at the
        // end.
        BitmapFont nums = getIcon(0);

        GameCanvas gc = GameMain.getCanvas();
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
        if (GameCanvas.lineHeight >= 14) {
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
            drawSprite(numberIcons, 5, 25 + spacings[5], 0);
            int x = 56;
            drawSprite(numberIcons, x + spacings[0] - itemCounts[9], 22 + itemCounts[9], 2);
            x += GameCanvas.charWidth;
            gr.drawString(ItemData.categoryNames[opt],
                x + spacings[0] - layoutOffsets[2],
                9 - itemCounts[9], 0);
            x += GameCanvas.charWidth + GameCanvas.charWidth;
            drawSprite(numberIcons, x + spacings[1] - layoutOffsets[2], 22 + itemCounts[9], 3);
            drawSprite(numberIcons, marginPair[0] + layoutOffsets[2], 25 + spacings[5], 1);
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
            if (GameCanvas.isBackPressed() && cachedRect[exitS] > 0) {
                if (useItem(cachedRect[exitS])) {
                    return true;
                }
                buildItemList(opt);
                setOffset(0, 0);
            } else if (GameCanvas.isRightSoftPressed()) {
                exitS = -1;
            } else if (GameCanvas.isPressed(64)) {
                opt--;
                if (opt < 0) {
                    opt = 4;
                }
                buildItemList(opt);
                setOffset(0, 0);
            } else if (GameCanvas.isPressed(4)) {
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
            GameMain.scene.draw(GameMain.getGraphics());
        }
        GameCanvas gc = GameMain.getCanvas();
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
                    GameMain.scene.close();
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
                    run = GameCanvas.isRightSoftPressed();
                    if (GameCanvas.isBackPressed()) {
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
                    } else if (GameCanvas.isPressed(64)) {
                        // Adding c - 1 before the modulo keeps the value non-negative, so with c =
                        // 3 stepping down from 0 lands on 2.
                        opt2 = (opt2 + c - 1) % c;
                    } else if (GameCanvas.isPressed(4)) {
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
        GameCanvas gc = GameMain.getCanvas();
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
        if (GameCanvas.lineHeight >= 14) {
            itemsPerPage = 0;
        }
        while (opt != -1) {
            GameUtils.startFrameDelay();
            drawRect(headerRect);
            gr.drawString("购买", 26, 9, 0);
            drawSprite(numberIcons, 5, 25, 0);
            int nearbyText = 80;
            drawSprite(numberIcons, nearbyText, 25, 2);
            nearbyText += GameCanvas.charWidth;
            gr.drawString(ItemData.levelNames[selTextBG - 1],
                nearbyText,
                9, 0);
            nearbyText += GameCanvas.charWidth + GameCanvas.charWidth;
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
            if (GameCanvas.isBackPressed()) {
                if (opt == 0) {
                    if (!GameState.buyItem(0)) {
                    }
                }
                if (opt > 0) {
                    dirty = 1;
                }
            } else if (GameCanvas.isRightSoftPressed()) {
                opt = -1;
            } else if (GameCanvas.isPressed(64)) {
                selTextBG--;
                if (selTextBG < 1) {
                    selTextBG = levelCount;
                }
                buildShopList(selTextBG);
                setOffset(0, 0);
            } else if (GameCanvas.isPressed(4)) {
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
                    if (2 == choice || GameCanvas.isRightSoftPressed()) {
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
                        runEvolutionChain(cachedRect[opt]);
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
        GameCanvas gc = GameMain.getCanvas();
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
        if (GameCanvas.lineHeight >= 14) {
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
            donum += GameCanvas.charWidth;
            gr.drawString(ItemData.categoryNames[selTextBG],
                donum - itemCounts[9],
                9, 0);
            donum += GameCanvas.charWidth + GameCanvas.charWidth;
            drawSprite(numberIcons, donum, 22, 3);
            drawSprite(numberIcons, marginPair[1] + layoutOffsets[2], 25, 1);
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
            drawArrows(true, true, 0, GameCanvas.screenHeight, GameCanvas.screenWidth);
            gc.flushBuffer();
            dirty = 0;
            if (GameCanvas.isBackPressed() && cachedRect[opt] > 0) {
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
            } else if (GameCanvas.isRightSoftPressed()) {
                opt = -1;
            } else if (GameCanvas.isPressed(64) &&
                items == null) {
                selTextBG--;
                if (selTextBG < 0) {
                    selTextBG = 4;
                }
                buildItemList(selTextBG);
                setOffset(0, 0);
            } else if (GameCanvas.isPressed(4) &&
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
                        listRectWide[1]+GameCanvas.lineHeight*2+5, 2);
                    donum += GameCanvas.charWidth;
                    // Buying shows the room left under a 99-item cap, e.g. owning 95 shows a limit
                    // of 4; selling shows the owned count.
                    if (mode == 0) {
                        gr.drawString(opt3 +
                            "/" +
                            (99 - GameState.itemCounts[dw]), 3 + donum,
                            listRectWide[1]+GameCanvas.lineHeight+15, 0);
                    } else if (mode == 1) {
                        gr.drawString(opt3 + "/" +
                            GameState.itemCounts[dw], donum + 3,
                            listRectWide[1]+GameCanvas.lineHeight+15, 0);
                    }
                    donum += GameCanvas.charWidth * 3;
                    drawSprite(numberIcons,
                        donum + 3,
                        listRectWide[1]+GameCanvas.lineHeight*2+5, 3);

                    donum = listRectWide[2]/4;
                    // The total is quantity times unit price. When selling, the preview takes a
                    // tenth of it and then adds a further tenth of that result for each of flags
                    // 18 and 19.
                    nth_thisyear = opt3* ItemData.getKindSlot(dw);
                    if(mode==1){
                        nth_thisyear=nth_thisyear/10;
                        if(GameState.ownedItems[18]){
                          nth_thisyear=nth_thisyear+nth_thisyear/10;
                        }
                        if(GameState.ownedItems[19]){
                          nth_thisyear=nth_thisyear+nth_thisyear/10;
                        }
                    }
                    gr.drawString("总计：" + (nth_thisyear),
                        donum,
                        listRectWide[1]+GameCanvas.lineHeight*2+10,
                        0);
                    gc.flushBuffer();
                    // The right soft key leaves the quantity loop and makes no trade.
                    if (GameCanvas.isRightSoftPressed()) {
                        opt2 = 1;
                    } else if (GameCanvas.isBackPressed()) {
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
                        GameMain.waitForDisplay();
                        opt2 = 1;
                    } else if (GameCanvas.isPressed(4)) {
                        // The direction keys change the quantity by 1 and the other pair by 10;
                        // out-of-range values are wrapped just below.
                        opt3++;
                    } else if (GameCanvas.isPressed(64)) {
                        opt3--;
                    } else if (GameCanvas.isPressed(1)) {
                        opt3+=10;
                    } else if (GameCanvas.isPressed(16)) {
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
}
