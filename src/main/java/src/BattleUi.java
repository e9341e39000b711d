/**
 * Runs a parliament-style topic feature: players pick a topic to propose, delegates vote on it,
 * and a failed vote can be overturned by a battle or a forced pass; the class also provides small
 * drawing helpers for digits, framed panels, arrows and sprites. showTopicChoice builds the list
 * of eligible topics, charges the cost and stores the chosen id in GameState.tick before switching
 * scene. runDebate later reads that same GameState.tick, calls runVote for the animated ballot,
 * and on success marks the topic owned and grants its reward. The topic and vote code shares the
 * static detailRect2 and itemCounts arrays and relies on GameState and GameMain being set up
 * first. The image helpers load their images lazily into static fields on first use.
 */
public class BattleUi implements javax.microedition.lcdui.CommandListener {
  public static int selectedIndex = 0;
    public static int colorWhite = 0xffffff;
    public static javax.microedition.lcdui.Image backgroundImage = null;
    /**
     * Cache of digit strip images, indexed by the scale argument of drawDigits, so scale must be 0
     * to 3.
     */
    public static javax.microedition.lcdui.Image[] iconImages = new javax.microedition.lcdui.Image[4];
    


    
    public static BitmapFont barrayIcons = new BitmapFont("barray", 0, true);
    public static BitmapFont numberIcons = new BitmapFont("nicons", 0, true);
    
    public static byte menuState = 0;
    private static int counter = 0;
    private static int savedCursorY = 0;
    private static final int[] columnWidths = new int[]{70, 175, 118};
    private static int focusIndex2 = -1;
    /**
     * Per-entry offsets that showTopicChoice adds to detailRect2 before showing the menu and
     * subtracts afterwards.
     */
    public static final int[] itemCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Rectangle for the topic description panel: x, y, width and height come first, and the two
     * trailing values are passed to setOptions as they are.
     */
    public final static int[] detailRect2 = new int[]{0, 238, 240 + BattleUi.layoutOffsets[5], 82 + BattleUi.layoutOffsets[1], 16770618, 0};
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
        int selection = showScrollMenu("当前金币：" + GameState.getGold() + "<BR>" + "选择议题：", displayNames, false, true, 2 * GameCanvas2.itemHeight);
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
        MapScene scene = GameMain.scene;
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
            pick = showChoiceMenu("选项:", options, true, true);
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
                        BattleManager.getInstance().startBattle2(participants);
                        // Only a runBattle result of 1 counts as a win; any other result leaves
                        // the topic unowned.
                        boolean won = BattleManager.getInstance().runBattle(false, true, true) == 1;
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
     * above 1. The strip image num<scale>.png is loaded once and cached in iconImages.
     */
    public static void drawDigits(java.lang.String text, int x, int y, int scale) {
        int size = 7;

        if (scale > 1) {
            size = 14;
        }
        javax.microedition.lcdui.Graphics g = GameMain.getCanvas().getGraphics();
        int charWidth = size;
        int i = 0;
        if (iconImages[scale] == null) {
            try {
                iconImages[scale] = GameMain.loadImage("/" + "num" + scale + ".png");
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
     * Digit d sits at x offset size*d, so '3' at scale 0 is at 21; '/' uses the fixed offset 70.
     * Any other character makes Integer.parseInt throw NumberFormatException.
     */
    public static void drawDigit(javax.microedition.lcdui.Graphics g, char c, int x, int y, int scale) {
        int w = 0;
        int size = 7;
        if (scale > 1) {
            size = 14;
        }
        if (c == '/') {
            w = 70;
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
        g.drawImage(iconImages[scale], x - w, y, 0);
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
