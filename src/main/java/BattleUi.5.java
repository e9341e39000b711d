/*
 * Runs the modal full-screen screens of a monster game: evolution, monster info pages and the
 * quest log. Each screen loops on its own: it draws to the canvas graphics, calls flushBuffer,
 * polls MainCanvas key state and paces frames with FrameTimer.startFrameDelay and waitForDelay,
 * until a soft key ends it. Evolution takes two stages: chooseEvolutionForm picks a link row, then
 * runEvolution shows that row's requirements and, on confirmation, changes the monster and saves.
 * browseMonsterInfo chains showMonsterDetail pages along evolution links. The screens share static
 * layout arrays and the scratch arrays used by drawStatHexagon.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleUi implements CommandListener {

   


    public static int bgColor = 15654848;

 

    public static int selectedIndex = 0;



    public static int colorWhite = 16777215;



    public static int scrollOffset = 0;

 

    public static int focusIndex = 0;

 

    public static int timeLimit = 10000;

   

    public static Image backgroundImage = null;

    public static Image[] iconImages = new Image[4];

    public static AnimSprite barrayIcons = new AnimSprite("barray", 0, true);

    public static AnimSprite msgEmoteIcons = new AnimSprite("msgemote", 0, true);

    public static AnimSprite emoteIcons = new AnimSprite("emote", 0, true);

    public static AnimSprite numberIcons = new AnimSprite("nicons", 0, true);

 

   

    public static byte menuState = 0;

    private static int counter = 0;

    public static boolean clipEnabled = false;

    private static String[] labels = null;

    private static MenuPanel currentMenu = null;

    public static int frameCount = 0;

   

    private static final String[] menuLabels = new String[]{"积分上传", "积分查询"};

    private static final String[] battleMenuLabels = new String[]{"战斗设置", "锁定位置", "空闲位置"};

    /**
     * Set by runEvolution when the player activates the confirm row, and cleared there again when
     * the conditions stay unmet.
     */
    public static boolean confirmed = false;

    /**
     * Screen x positions, not widths: entries 0 and 1 place the current and evolved sprites and
     * the first two candidate forms, and entry 2 places a lone candidate.
     */
    private static final int[] columnWidths = new int[] {70, 70 + 105, 70 + 48};

    /**
     * Six corners of an 84 by 70 hexagon, clockwise from the top-left, relative to the top-left of
     * its bounding box.
     */
    private static final int[][] hexVertices = new int[][] {{21, 0}, {63, 0}, {84, 35}, {63, 70}, {21, 70}, {0, 35}};

    /**
     * Centre of that hexagon; every spoke and triangle in drawStatHexagon starts from it.
     */
    private static final int[] halfSize = new int[] {42, 35};

    /**
     * Scratch corner points rewritten on every drawStatHexagon call, so the stat polygon is never
     * kept between calls.
     */
    private static int[][] runtimeRects = new int[][] {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};

    /**
     * Receives seven base stats per call; only the first six are plotted.
     */
    private static int[] slotIndices = new int[] {1, 2, 3, 4, 5, 6, 7};

    /**
     * Per-stat divisors: a stat equal to its divisor reaches the full hexagon corner, and larger
     * stats reach past it.
     */
    private static int[] itemWidths = new int[] {22, 25, 22, 16, 22, 88};

    public static int guideShown = 0;

    private static int lastRow = -1;

    private static int lastColumn = -1;

    public static final int[] layoutOffsets2 = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * The layout rectangles give x, y, width and height first, and drawOutlinedText takes the
     * entries at index 4 and 5 as its two text colors.
     */
    public static final int[] highlightRect = new int[] {0, 38, 240 + layoutOffsets2[3], 40, 16770618, 0};

    public static final int[] headerRect2 = new int[] {0, 0, 240, 40, 16770618, 0};

    public static final int[] footerRect = new int[] {0, 39, 240, 60, 16770618, 0, 16770618, 0, 4602310};

    public static final int[] questTextRect = new int[] {0, 98, 240, 222, 16770618, 0};

    public static final int[] titleRect = new int[] {0, 0, 240 + layoutOffsets2[5], 40, 16770618, 0};

    public static final int[] listRect = new int[] {0, 39, 240 + layoutOffsets2[5], 282, 16770618, 0};

    public static final int[] listMenuRect = new int[] {0, 39, 240 + layoutOffsets2[5], 200, 16770618, 0, 16770618, 0, 4602310};

    public static final int[] listFooterRect = new int[] {0, 238, 240 + layoutOffsets2[5], 82 + layoutOffsets2[1], 16770618, 0};

    public static final int[] detailRect2 = new int[] {32 - layoutOffsets2[7], 56 - layoutOffsets2[8], 176 + layoutOffsets2[6],
            208 + layoutOffsets2[6], 16770618, 0};

    public static final int[] cancelRect = new int[] {0, 0, 240 + layoutOffsets2[5], 40, 16770618, 0};

    public static final int[] evolveHeaderRect = new int[] {0, 38, 240 + layoutOffsets2[5], 125, 16770618, 0};

    public static final int[] evolveInfoRect = new int[] {0, 161, 240 + layoutOffsets2[5], 159, 16770618, 0};

    public static final int[] bottomBarRect = new int[] {0, 0, 240 + layoutOffsets2[5], 40, 16770618, 0};

    public static final int[] demandTextRect = new int[] {20, 130, 240, 279, 16770618, 0};

    public static final int[] demandRect = new int[] {0, 39, 240 + layoutOffsets2[5], 320, 16770618, 0};

    /**
     * Pixel nudges added to base coordinates in the draw calls; each call picks its entry by
     * index.
     */
    public static final int[] layoutOffsets = new int[] {30, 35, 15, 20, 10, 5, 60, 32, 56, 9, 23, 3, 12, 50, 130, 25, 45, 55, 33};

 

   

    /**
     * Returns true when the requirement loop ran and was left by confirm or by the right soft key,
     * and false when chooseEvolutionForm gave no row, because the loop never runs then.
     */
    private static boolean runEvolution(Monster actor) {

        // Counts the required-item slots in use, which sizes the row list.
        int itemCount = 0;

        int hasCircle = 0;

        int cursor = 0;

        // Set when the back key is seen; the action of the highlighted row then runs in that
        // frame, and the flag is cleared once the right soft key or back reads pressed.
        int actionPending = 0;

        int spare = 0;

		AnimSprite icon = getIcon(4);

		// A link-table row index, or -1 when the monster has no further form or the picker was
		// cancelled.
		int evoIndex = chooseEvolutionForm(actor, icon);

		boolean done = false;

		if(evoIndex >= 0) {

		    MainCanvas canvas = GameMain.getCanvas();

		    Graphics g = canvas.getGraphics();

		    int[] evoItemIds = new int[] {0, 0, 0};

		    int[] evoItemCounts = new int[] {0, 0, 0};

		    // The link row holds the needed potential, the target monster id and up to three item
		    // id and count pairs, in values 3/4, 5/6 and 7/8.
		    int needTier = GameData.getLinkValue1(evoIndex);

		    int targetId = GameData.getLinkValue2(evoIndex);

		    evoItemIds[0] = GameData.getLinkValue3(evoIndex);

		    evoItemIds[1] = GameData.getLinkValue5(evoIndex);

		    evoItemIds[2] = GameData.getLinkValue7(evoIndex);

		    evoItemCounts[0] = GameData.getLinkValue4(evoIndex);

		    evoItemCounts[1] = GameData.getLinkValue6(evoIndex);

		    evoItemCounts[2] = GameData.getLinkValue8(evoIndex);

		    boolean canEvolve = true;

		    // Built at level 1 only so its sprite can be previewed.
		    Monster evolved = new Monster(targetId, 1);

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

			    evoInfo = evoInfo + "<BR>" + GameData.getKindName(evoItemIds[k])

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
		    if(GameData.getMonsterType(actor.roleId) == 2 || GameData.getMonsterType(actor.roleId) == 5) {

			optionY = new int[itemCount + 3];

			hasCircle = 1;

			// these types also need the hatching circle (scene object of kind 52)
			boolean circleFound = false;

			for(int k = 0; k < GameMain.scene.objects.length; ++k) {

			    if(GameMain.scene.objects[k] != null && GameMain.scene.objects[k].kind == 52) {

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
			optionY[k] = 100 + 72 + k * MainCanvas.fontHeight;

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

			    FrameTimer.startFrameDelay();

			    drawRect(bottomBarRect);

			    drawRect(demandRect);

			    drawRichText(demandTextRect, evoInfo, false, false);

			    drawSprite(numberIcons, 0, optionY[cursor], 3);

			    drawOutlinedText(g, 5, 5, bottomBarRect[4], bottomBarRect[5], actor.name + "进化为" + GameData

				    .getMonsterName(targetId));

			    actor.sprite.drawSprite(g, columnWidths[0], 100 + layoutOffsets[2]);

			    if(!GameState.paused) {

				icon.drawSprite(g, 75 + layoutOffsets[0], 100 + layoutOffsets[2]);

			    }

			    evolved.sprite.drawSprite(g, columnWidths[1], 100 + layoutOffsets[2]);

			    drawArrows(true, true, demandRect[0], demandRect[1] + demandRect[3], demandRect[2]);

			    canvas.flushBuffer();

			    actor.sprite.advanceFrame();

			    icon.advanceFrame();

			    evolved.sprite.advanceFrame();

			    // The right soft key both ends the loop and rules out evolution.
			    done = MainCanvas.isRightSoftPressed();

			    if(MainCanvas.isRightSoftPressed()) {

				canEvolve = false;

			    }

			    // The cursor wraps both ways: key 1 on row 0 jumps to the last row, and key 16
			    // past the last row returns to 0.
			    if(MainCanvas.isPressed(1) && --cursor < 0) {

				cursor = optionY.length - 1;

			    }

			    if(MainCanvas.isPressed(16) && ++cursor > optionY.length - 1) {

				cursor = 0;

			    }

			    if(MainCanvas.isBackPressed()) {

				actionPending = 1;

			    }

			    if(actionPending != 0) {

				// Confirm leaves the loop at once; the other rows only open an information message
				// and keep the loop running.
				if(optionActions[cursor] == -2) {

				    confirmed = true;

				    actionPending = 0;

				    done = true;

				} else if(optionActions[cursor] == -1) {

				    showTitledMessage("当前怪兽潜力：" + actor.tier + "<BR>怪兽每升1级获得1点潜力。");

				} else if(optionActions[cursor] > 0) {

				    showTitledMessage(GameData.getKindDescription(optionActions[cursor]));

				} else if(optionActions[cursor] == -3) {

				    showTitledMessage("需要宠物商店内的孵化魔法阵");

				}

				if(MainCanvas.isRightSoftPressed() || MainCanvas.isBackPressed()) {

				    actionPending = 0;

				}

			    }

			    FrameTimer.waitForDelay();

		    }

		    actor.disposeSprite();

		    evolved.disposeSprite();

		    if(confirmed) {

			int bought = 0;

			// When the conditions are unmet, a message shows and GameState.buyItem(3) is tried;
			// success allows the evolution, and bought skips consuming the required items.
			if(!MainCanvas.isRightSoftPressed() && !canEvolve) {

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

			} else if(!MainCanvas.isRightSoftPressed() && !canEvolve) {

			    showTitledMessage("进化条件未满足，无法进化。");

			    confirmed = false;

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
    private static int chooseEvolutionForm(Monster mon, AnimSprite icon) {

	AnimSprite statIcons = getIcon(1);

	int[] nextEvos = GameData.findMonsterRowsByGroup(mon.roleId);

	if(nextEvos.length <= 0) {

	    showTitledMessage("这只怪兽已经是最终形态，无法进化了。");

	    return -1;

	} else {

	    Monster[] forms = new Monster[nextEvos.length];

	    for(int k = 0; k < forms.length; ++k) {

		// Candidates are built at level 1 from each row's target id, only for their sprites and
		// stats.
		forms[k] = new Monster(GameData.getLinkValue2(nextEvos[k]), 1);

		forms[k].createSprite();

	    }

	    boolean done = false;

	    MainCanvas canvas = GameMain.getCanvas();

	    Graphics g = canvas.getGraphics();

	    // Animation 1 of the shared icon marks the highlighted form.
	    icon.setAnimation(1, true);

	    int option = 0;

	    int offset = 0;

	    while(!done) {

		    FrameTimer.startFrameDelay();

		    drawRect(cancelRect);

		    drawRect(evolveHeaderRect);

		    drawRect(evolveInfoRect);

		    drawOutlinedText(g, 35 + layoutOffsets[0], 5, cancelRect[4], cancelRect[5], "进化成哪种形态");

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
			    drawSprite(statIcons, 100 - 5 + layoutOffsets[1], 120 + layoutOffsets[6] + MainCanvas.fontHeight, forms[k].spLevel

				+ 7);

			    drawOutlinedText(g, 100 + 15 + layoutOffsets[16], 100 + 20 + layoutOffsets[6],

				    cancelRect[4], cancelRect[5], forms[k].name);

			    drawOutlinedText(g, 100 + 10 + layoutOffsets[13], 100 + 40 + layoutOffsets[6],

				    cancelRect[4], cancelRect[5], "特技：");

			    drawOutlinedText(g, 100 + 10 + layoutOffsets[13], 100 + 60 + layoutOffsets[6], cancelRect[4],

				    cancelRect[5], GameData.getEventName(GameData.getMonsterGold(forms[k].roleId)));

			}

			forms[k].sprite.drawSprite(g, screenX, 100 - 5 + layoutOffsets[4] + layoutOffsets[3]);

			forms[k].sprite.advanceFrame();

		    }

		    drawArrows(true, true, evolveInfoRect[0], evolveInfoRect[1] + evolveInfoRect[3], evolveInfoRect[2]);

		    canvas.flushBuffer();

		    done = !MainCanvas.isRightSoftPressed() && !MainCanvas.isBackPressed()?false:true;

		    if(MainCanvas.isPressed(64)) {

			// Adding forms.length keeps the modulo non-negative: with two forms, key 64 on option
			// 0 gives (0 - 1 + 2) % 2 = 1.
			option = (option - 1 + forms.length) % forms.length;

		    } else if(MainCanvas.isPressed(4)) {

			option = (option + 1) % forms.length;

		    }

		    FrameTimer.waitForDelay();

	    }

	    for(int k = 0; k < forms.length; ++k) {

		forms[k].disposeSprite();

	    }

	    releaseIcons();

	    // The key state is read again after the loop, so only the right soft key cancels, and back
	    // returns the highlighted row.
	    return !MainCanvas.isRightSoftPressed()?nextEvos[option]:-1;

	}

    }

 

  
    /**
     * Shows quest labels in a list under two tabs, with the text of the selected quest below it,
     * until the right soft key is pressed. Tab 0 requests the main list from GameState and tab 1
     * the other.
     */
    public static void showQuestMenu() {

	if(GameMain.scene != null) {

	    GameMain.scene.render(GameMain.getGraphics());

	}

	AnimSprite icons = getIcon(3);

	MainCanvas canvas = GameMain.getCanvas();

	Graphics g = canvas.getGraphics();

	int fontWidth = MainCanvas.fontWidth;

	int fontHeight = MainCanvas.fontHeight;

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

	    FrameTimer.startFrameDelay();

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

		showMessage(questTextRect, GameData.getEventText(GameState.getStat(questIds[selected]), questIds[selected]), false);

	    } else {

		showMessage(questTextRect, "没有任何任务存在。", false);

	    }

	    canvas.flushBuffer();

	    done = MainCanvas.isRightSoftPressed();

	    if(MainCanvas.isPressed(64)) {

		// Adding 2 before the modulo keeps it non-negative, so with two tabs either key simply
		// toggles between them.
		tab = (tab - 1 + 2) % 2;

		questIds = GameState.getUnlockedStatIds(tab == 0);

		questLabels = GameState.getUnlockedStatLabels(tab == 0);

		// The list offset is reset after a tab switch so the new list starts at its top.
		setOffset(0, 0);

	    } else if(MainCanvas.isPressed(4)) {

		tab = (tab + 1) % 2;

		questIds = GameState.getUnlockedStatIds(tab == 0);

		questLabels = GameState.getUnlockedStatLabels(tab == 0);

		setOffset(0, 0);

	    }

	    FrameTimer.waitForDelay();

	}

	releaseIcons();

    }

 

   

    /**
     * Joins the skill name and event argument 0 with a line-break tag into one titled message.
     */
    public static void showSkillInfo(int skillId) {

	showTitledMessage(GameData.getEventName(skillId) + "<BR>" + GameData.getEventArg0(skillId));

    }

 

   

    /**
     * Joins the item name and description the same way as showSkillInfo.
     */
    public static void showItemInfo(int itemId) {

	showTitledMessage(GameData.getKindName(itemId) + "<BR>" + GameData.getKindDescription(itemId));

    }

 

    // walks from one monster's detail page to the chosen evolution's page until the player backs out
    public static void browseMonsterInfo(int startId) {

	if(GameMain.scene != null) {

	    GameMain.scene.render(GameMain.getGraphics());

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

	    GameMain.scene.render(GameMain.getGraphics());

	}

      Monster mon = new Monster(monsterId, 1);

      drawPlaceholder(10);

      mon.createSprite();

      drawPlaceholder(50);

      mon.sprite.setAnimation(0, true);

      mon.sprite.flipX = false;

      AnimSprite statIcons = getIcon(1);

      drawPlaceholder(70);

      MainCanvas canvas = GameMain.getCanvas();

      Graphics g = canvas.getGraphics();

      boolean done = false;

      int skillId = GameData.getMonsterGold(mon.roleId);

      int[] nextEvos = GameData.findMonsterRowsByGroup(mon.roleId);

      int option = 0;

      int boxWidth = MainCanvas.fontWidth * 4;

      int boxHeight = MainCanvas.fontHeight + 3;

      int boxColor = 8947848;

      int result = -1;

      drawPlaceholder(99);

      int spriteX = 50;

      // The sprite's y is offset by half its height, so taller monsters sit lower.
      int spriteY = mon.sprite.getHeight() / 2 + 50;

      while(!done) {

	    FrameTimer.startFrameDelay();

	    GameMain.scene.render(GameMain.getGraphics());

	    drawRect(detailRect2);

	    mon.sprite.drawSprite(g, spriteX + layoutOffsets[7] - layoutOffsets2[4], spriteY + layoutOffsets[8] - layoutOffsets2[1]);

	    mon.sprite.advanceFrame();

	    drawOutlinedText(g, 25 + layoutOffsets[7] - layoutOffsets2[1], 100 + layoutOffsets[13], detailRect2[4], detailRect2[5], mon.name);

	    drawSprite(statIcons, 5 + layoutOffsets[7] - layoutOffsets2[1], 115 + layoutOffsets[8] - layoutOffsets2[5], mon.spLevel + 7);

	    drawOutlinedText(g, 100 + layoutOffsets[7], 15 + layoutOffsets[8] - layoutOffsets2[1], detailRect2[4], detailRect2[5], "特有技能");

	    if(option == 0) {

		// The highlight box takes one color while back reads pressed and another otherwise; later
		// rows reuse the color last chosen here.
		if(MainCanvas.isBackPressed()) {

		    boxColor = 16777215;

		} else {

		    boxColor = 8947848;

		}

		g.setColor(boxColor);

		g.fillRect(100 + layoutOffsets[0], 35 + layoutOffsets[8] - layoutOffsets2[4], boxWidth, boxHeight);

	    }

	    drawOutlinedText(g, 100 + layoutOffsets[7], 35 + layoutOffsets[8] - layoutOffsets2[4], detailRect2[4], detailRect2[5], GameData.getEventName(skillId));

	    drawOutlinedText(g, 100 + layoutOffsets[7], 55 + layoutOffsets[8], detailRect2[4], detailRect2[5], "进化可能");

	    for(int k = 0; k < nextEvos.length; ++k) {

		if(option == k + 1) {

		    g.setColor(boxColor);

		    // Evolution rows step 20 pixels apart, so row k sits at 75 + 20k before the layout
		    // offsets.
		    g.fillRect(100 + layoutOffsets[0], 75 + layoutOffsets[8] + layoutOffsets2[4] + k * (20 + layoutOffsets2[4]), boxWidth, boxHeight);

		}

		drawOutlinedText(g, 100 + layoutOffsets[7], 75 + layoutOffsets[8] + layoutOffsets2[4] + k * (20 + layoutOffsets2[4]), detailRect2[4], detailRect2[5], GameData.getMonsterName(GameData.getLinkValue2(nextEvos[k])));

	    }

	    drawStatHexagon(mon, 39 + layoutOffsets[7] - layoutOffsets2[1], 122 + layoutOffsets[8] + layoutOffsets2[5], statIcons);

	    canvas.flushBuffer();

	    done = MainCanvas.isRightSoftPressed();

	    if(MainCanvas.isPressed(1)) {

		// There are n + 1 rows counting the skill row: with two evolutions, key 1 on row 0 gives
		// (0 - 1 + 3) % 3 = 2.
		option = (option - 1 + nextEvos.length + 1) % (nextEvos.length + 1);

	    } else if(MainCanvas.isPressed(16)) {

		// The added n + 1 doesn't change the result, which is the next row modulo n + 1.
		option = (option + 1 + nextEvos.length + 1) % (nextEvos.length + 1);

	    }

	    if(MainCanvas.isBackPressed()) {

		if(option == 0) {

		    showSkillInfo(skillId);

		} else {

		    result = GameData.getLinkValue2(nextEvos[option - 1]);

		    done = true;

		}

	    }

	    FrameTimer.waitForDelay();

	}

	mon.disposeSprite();

      releaseIcons();

	return result;

    }

 

   
    // radar chart of the six base stats, each scaled by its entry in itemWidths
    public static void drawStatHexagon(Monster mon, int x, int y, AnimSprite statIcons) {

	Graphics g = GameMain.getCanvas().getGraphics();

	// Stats are read from the monster's base data by roleId, not from its current level values.
	slotIndices[0] = GameData.getMonsterHp(mon.roleId, true);

	slotIndices[1] = GameData.getMonsterMp(mon.roleId, true);

	slotIndices[2] = GameData.getMonsterAttack(mon.roleId, true);

	slotIndices[3] = GameData.getMonsterDefense(mon.roleId, true);

	slotIndices[4] = GameData.getMonsterSpeed(mon.roleId, true);

	slotIndices[5] = GameData.getMonsterLuck(mon.roleId, true);

	slotIndices[6] = GameData.getMonsterMagic(mon.roleId, true);

	int i;

	for(i = 0; i < 6; ++i) {

	    // Each corner is taken relative to the centre, scaled by stat over divisor and moved back.
	    // With hp 11 and divisor 22, corner (21, 0) becomes offset (-21, -35), then (-10, -17)
	    // after integer division, then point (32, 18).
	    runtimeRects[i][0] = -halfSize[0] + hexVertices[i][0];

	    runtimeRects[i][1] = -halfSize[1] + hexVertices[i][1];

	    runtimeRects[i][0] = runtimeRects[i][0] * slotIndices[i] / itemWidths[i] + halfSize[0];

	    runtimeRects[i][1] = runtimeRects[i][1] * slotIndices[i] / itemWidths[i] + halfSize[1];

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

}
