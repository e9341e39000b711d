/*
 * Runs several full-screen menus of the game: a nine-entry outfit browser, the top-level menu
 * dispatcher, a help menu, a five-element monster browser and the save, load and music menu. Each
 * interactive screen is a loop that draws into the canvas graphics, flushes the buffer, then reads
 * key state, with frame pacing from GameUtils.startFrameDelay and waitForDelay around the loop
 * body. Shared static state links them: frameCount is reused as the outfit index and as the help
 * choice, and counter and savedCursorY are captured before a sub-screen runs so setOffset can
 * restore the list position afterwards.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public class BattleUi implements CommandListener {
    public static int accentColor = 15654848;
    public static int selectedIndex = 0;
    public static int colorWhite = 16777215;
    public static int menuState = 0;
    public static int limitValue = 10000;
    public static BitmapFont barArraySprite = new BitmapFont("barray", 0, true);
    public static BitmapFont messageEmoteSprite = new BitmapFont("msgemote", 0, true);
    public static BitmapFont emoteSprite = new BitmapFont("emote", 0, true);
    public static BitmapFont[] spriteSlots = new BitmapFont[6];
    public static BitmapFont numberIcons = new BitmapFont("nicons", 0, true);
    private static int counter = 0;
    private static int savedCursorY = 0;
    private static ScreenLayer activeLayer = null;
    public static int pageIndex = 0;
    public static int frameCount = 0;
    private static final String[] menuLabels = {"\u79ef\u5206\u4e0a\u4f20", "\u79ef\u5206\u67e5\u8be2"};
    public static String[] mainMenuItems = {"\u5173\u4e8e\u7b26\u6587", "\u5ba0\u7269\u8fdb\u5316", "\u5173\u4e8e\u8bae\u4f1a",
            "\u8fdb\u5316\u64cd\u4f5c", "\u7b26\u6587\u64cd\u4f5c"};
    private static String[] saveMenuItems = {"\u4fdd\u5b58\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u97f3\u4e50\uff1a\u5f00",
            "\u56de\u4e3b\u83dc\u5355"};
    private static final int[] layoutSizes = {70, 175, 118};
    private static int auxCounter = 0;
    public static int auxIndex = 0;
    /**
     * Each rectangle array holds x, y, width and height, then colour values; index 4 and index 5
     * are the two colours handed to the text helpers, and highlightRect[4] is reused as the colour
     * of the selected element label.
     */
    public static final int[] highlightRect = {0, 38, 240 + BattleUi.widthAdjustments[3], 40, 16770618, 0};
    public static final int[] headerRect = {0, 0, 240, 48, 16770618, 0};
    public static final int[] listRect = {0, 47, 240, 274, 16770618, 0, 16770618, 0, 4602310};
    public static final int[] panelRect = {0, 0, 240, 40, 16770618, 0};
    public static final int[] columnRect = {0, 39, 120, 89, 16770618, 0};
    public static final int[] columnRectRight = {119, 39, 121, 89, 16770618, 0};
    public static final int[] leftPanelRect = {0, 128, 120, 50, 16770618, 0};
    public static final int[] rightPanelRect = {119, 128, 120, 50, 16770618, 0};
    public static final int[] barRect = {0, 178, 240, 142, 6736998, 0};
    /**
     * Added to fixed base coordinates when placing text and sprites, for example the fitting-room
     * title x is 35 + layoutOffsets[15] = 60.
     */
    public static final int[] layoutOffsets = {30, 35, 15, 20, 10, 5, 60, 32, 56, 9, 23, 3, 12, 50, 130, 25, 45, 55, 33};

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
                    GameMain.scene.refresh();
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
                    GameMain.scene.refresh();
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
        GameMain.scene.resume();
    }

    /**
     * Top-level menu loop: it ends when the list is cancelled with -1, when the save or help menu
     * returns true, or immediately when the item menu returns true.
     */
    public static void runMainMenu() {
        int choice = 0;
        boolean done = false;
        while (choice != -1 && !done) {
            GameMain.scene.draw(GameMain.getGraphics());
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
                    GameMain.scene.draw(GameMain.getGraphics());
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
                GameMain.scene.draw(GameMain.getGraphics());
                int a1 = selectFromList(computeLayout(4, 2), menuLabels, null, true);
                savedCounter = counter;
                savedScroll = savedCursorY;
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
            GameMain.scene.draw(GameMain.getGraphics());
        }
        boolean done = false;
        frameCount = 0;
        // Each handled topic sets done, so one call handles at most one selection; a cancel
        // returns -1 and exits with done still false.
        while (frameCount != -1 && !done) {
            frameCount = selectFromList(computeLayout(4, 5), mainMenuItems, null, false);
            GameMain.scene.draw(GameMain.getGraphics());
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
            GameMain.scene.draw(GameMain.getGraphics());
        }
        GameCanvas2 canvas = GameMain.getCanvas();
        Graphics graphics = canvas.getGraphics();
        int fontWidth = GameCanvas2.charWidth;
        int fontHeight = GameCanvas2.lineHeight;
        String[] elementNames = {"\u98ce", "\u96f7", "\u571f", "\u6c34", "\u706b"};
        int[] rowYs = {45, 80, 115, 150, 185};
        // Centres one text line inside the header: with a line height of 16, 0 + (48 - 16) / 2 =
        // 16. It is passed as the second coordinate of each element label, and rowYs gives the
        // first.
        int labelX = headerRect[1] + (headerRect[3] - fontHeight) / 2;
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
        int listX = headerRect[2] / 2 - GameCanvas2.charWidth * 3;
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
            drawRect(headerRect);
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
                runEvolutionChain(levelIds[choice]);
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
            GameMain.scene.draw(GameMain.getGraphics());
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
                GameMain.scene.visible = false;
                done = true;
            }
            setOffset(savedCounter, savedScroll);
        }
        return done;
    }
}
