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
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public class BattleUi implements CommandListener {
	public static int selectedIndex = 0;
	public static int colorWhite = 0xffffff;
	public static int focusIndex = 0;
	/**
	 * Class-wide icon font, built once at class load; unlike getIcon results it is not passed to
	 * releaseIcons by the screens here.
	 */
	public static BitmapFont barrayIcons = new BitmapFont("barray",0,true);
	private static BitmapFont[] extraIcons = new BitmapFont[10];
	/**
	 * Scroll state that the selection helpers read and setOffset rewrites; selectPartyMember saves
	 * it around a nested picker so the outer list can be put back.
	 */
	private static int counter = 0;
	private static int savedCursorY = 0;
	private static MenuScreen currentMenu = null;
	public static int frameCount = 0;
	private static final int[] columnWidths = { 70, 175, 118 };
	public static final String[] shopActions = { "购买", "出售", "离开" };
	public static final String[] buyActions = { "购买", "离开" };
	/**
	 * Rows of the last list built by buildItemList or buildShopList, indexed [column][row] with
	 * icon, name and number columns; cachedRect holds the matching item or monster id for each
	 * row.
	 */
	public static String[][] listEntries = null;
	public static int[] cachedRect = null;
	private static int scrollTop = 0;
	private static int scrollPos = 0;
	private static int focusIndex2 = -1;
	public static final int[] itemCounts = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static final int[] layoutOffsets2 = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Rectangles use the layout {x, y, width, height, colour, colour, ...}; index 4 doubles as the
	 * highlight or plain text colour and index 5 as the text background. The layoutOffsets2 terms
	 * are added once at class initialisation; with every entry 0, footerRect resolves to x 0, y
	 * 260, width 240, height 60, and later writes to layoutOffsets2 do not move these rectangles.
	 */
	public static final int[] footerRect = { 0, 260 + layoutOffsets2[4], 240 + layoutOffsets2[3], 60 + layoutOffsets2[4], 12699880, 0 };
	public static final int[] bannerRect = { 0, 0, 120 + layoutOffsets2[6], 40, 16770618, 0 };
	public static final int[] buttonRectRight = { 119 + layoutOffsets2[6], 0, 120 + layoutOffsets2[6], 40, 16770618, 0 };
	public static final int[] highlightRect = { 0, 38, 240 + layoutOffsets2[3], 40, 16770618, 0 };
	public static final int[] listPanelRect = { 0, 76, 240 + layoutOffsets2[3], 244, 16770618, 0, 16770618, 0, 4602310 };
	public static final int[] checkRect = { 45 + layoutOffsets2[1], 72, 147 + layoutOffsets2[1], 28, 16770618, 0 };
	public static final int[] checkRectLower = { 45 + layoutOffsets2[1], 99, 147 + layoutOffsets2[1], 96, 16770618, 0 };
	public static final int[] infoPanelRect = { 0, 39, 240, 60, 16770618, 0, 16770618, 0, 4602310 };
	public static final int[] buttonRect = { 0, 0, 240 + layoutOffsets2[5], 40, 16770618, 0 };
	public static final int[] statusPanelRect = { 0, 39, 240 + layoutOffsets2[5], 282, 16770618, 0 };
	public static final int[] equipPanelRect = { 0, 39, 240 + layoutOffsets2[5], 200, 16770618, 0, 16770618, 0, 4602310 };
	public static final int[] detailRect2 = { 0, 238, 240 + layoutOffsets2[5], 82 + layoutOffsets2[1], 16770618, 0 };
	public static final int[] detailPanelRect = { 0, 39, 240 + layoutOffsets2[5], 282, 16770618, 0, 16770618, 0, 4602310 };
	public static final int[] layoutOffsets = { 30, 35, 15, 20, 10, 5, 60, 32, 56, 9, 23, 3, 12, 50, 130, 25, 45, 55, 33 };

	/**
	 * Shows the detail screen for party[selectIndex] with three tabs: stats, skills and effect
	 * slots. It returns -1 when closed with the right soft key, or the index of the member to show
	 * next after a switch, a discard or a closing evolution, so each call handles one member.
	 */
	public static int selectPartyMember(Actor[] party, int selectIndex) {
		// Redraws the scene first so that leftover dialogs do not show behind the loading steps;
		// each drawPlaceholder call reports a rising progress figure while sprites and icons load.
		if(GameMain.scene!=null)GameMain.scene.draw(GameMain.getGraphics());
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
		int menu2Y = buttonRect[1]+ (buttonRect[3]- fontHeight) / 2;
		int colorCursor = colorWhite;
		boolean isClose = false;
		int menu2Selected = 0;
		int menu3Selected = 0;
		int colorUnselectText = buttonRect[4];
		int colorBackground = buttonRect[5];
	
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
			drawRect(buttonRect);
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
				BattleUi.drawRect(statusPanelRect);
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
		BattleUi.drawArrows(true, true, 0, GameCanvas2.viewWidth, GameCanvas2.viewHeight);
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
						} else if (choice == 2 && BattleUi.drawTextLine(g,"真的要丢弃[" + party[selectIndex].name + " Lv"+ party[selectIndex].level + "]吗？")){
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
							if(GameMain.scene!=null)GameMain.scene.draw(GameMain.getGraphics());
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
								showItemDetail(equipItemIds[menu3Selected]);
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
									showItemDetail(equipItemIds[menu3Selected]);
								} else if (choice == 1)		{
									int choiceB = BattleUi.showConfirmDialog("要摧毁这个符文吗？", GameState.yesNoOptions, false, true);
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
			
			drawRect(bannerRect);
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
			drawSprite(iconSprite, bannerRect[0] +layoutOffsets[5], layoutOffsets[4] + fontHeight, 0);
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
			if(GameMain.scene!=null)GameMain.scene.draw(GameMain.getGraphics());
			showMessage(footerRect, balanceText, false);
			int[] bounds = computeLayout(2, 3);
			choice = selectFromList(bounds, shopActions, null,true);
			if (choice == 0)			{
				if(GameMain.scene!=null)GameMain.scene.draw(GameMain.getGraphics());
				runTradeMenu(drawFX,0);
			}else if (choice == 1){
				if(GameMain.scene!=null)GameMain.scene.draw(GameMain.getGraphics());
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
			if(GameMain.scene!=null)GameMain.scene.draw(GameMain.getGraphics());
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
}
