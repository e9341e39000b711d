/**
 * Keeps the game's progress in static shared fields and holds the routines that change them: item
 * counts, achievement and quest flags, the party, the monster warehouse, battle slot assignments
 * and opened treasure boxes. The achievement checks all end in unlockAchievement, which sets a
 * flag once and queues the id in recentIds for pollRecentId to hand out. A recruited monster goes
 * through recruitMonster to placeInPartySlot, and falls back to handleFullParty and
 * storeInWarehouse when all five party slots are taken. Revivals, the master key and buyItem spend
 * gold through addGold, which refuses to go negative, and save with GameMain.saveSlot.
 */
public class GameState {
	public static boolean paused = false;
	public static int lastSlot = -1;
	public static int lastIndex = -1;
	public static int pendingId = -1;
	public static String label = "丹佛";
	/**
	 * One signed byte per item id, 256 ids in all; addItemCount keeps the count from growing past
	 * 99 once it has reached 99.
	 */
	public static byte[] itemCounts = new byte[0x100];
	/**
	 * Indexed by achievement id; its length comes from ItemData.countItems().
	 */
	public static boolean[] achievementDone = new boolean[ItemData.countItems()];
	/**
	 * Ids of newly unlocked achievements, with -1 marking a free slot; at most ten can wait to be
	 * polled.
	 */
	public static int[] recentIds = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	public static long counter = 0L;
	public static int rebirths = 0;
	public static String recordStoreName = "x6game";
	/**
	 * Warehouse; storeInWarehouse and moveMonster only use the first maxSlots entries.
	 */
	public static Actor[] storedMonsters = new Actor[50];
	/**
	 * Starts at 10 and becomes 50 after buyItem(2), which also triggers achievement 54.
	 */
	public static int maxSlots = 10;
	public static Actor[] party = new Actor[0x5];
	public static Actor[] waitingList = new Actor[3];
	public static int activeSlot = 10;
	/**
	 * Party indices of the monsters in battle: -1 is an open position and -2 a locked one, and
	 * isInParty skips both.
	 */
	public static byte[] battleSlots = { 0, -1, -2 };
	public static Actor[] spareSlots = new Actor[3];
	public static boolean[] transferFlags = { false, false };
	public static int phase = 0;

	public static boolean[] featureUnlocked = { true, false, false, false, false, false, false, false, false };
	public static int expMultiplier = 1;
	public static byte[] flags = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static boolean[] tutorialFlags = { false, false, false, false, false, false, false, false, false };
	public static boolean[] ownedItems = new boolean[ItemData.countCosts()];
	public static int tick = 0;
	public static boolean masterKeyOpened = false;
	public static boolean ready = true;
	public static int pendingStage = 0;
	public static int savedStage = 0;
	public static int maxLevel = 10;
	public static long startTime = 0L;

	/**
	 * getTotalMinutes adds the minutes elapsed since startTime to baseMinutes, which
	 * setTotalMinutes loads.
	 */
	private static int totalMinutes = 0;
	private static int baseMinutes = 0;

	public static boolean warehouseExpanded = false;
	public static boolean[] questDone = new boolean[100];
	/**
	 * Grows by one entry per addTreasureBox; checkAreaClears reads id / 10000 as the area and the
	 * thousands digit as a value compared with GameMain.stats[20].
	 */
	public static int[] treasureBoxIds = {};

	/**
	 * Example: baseMinutes 120 and startTime 150000 ms ago gives 150000 / 60000 = 2, so the result
	 * is 122.
	 */
	public static int getTotalMinutes() {
		int runMinutes = (int) ((System.currentTimeMillis() - startTime) / 60000L);
		totalMinutes = baseMinutes + runMinutes;
		return totalMinutes;
	}

	public static void setTotalMinutes(int minutes) {
		totalMinutes = minutes;
		baseMinutes = minutes;
	}

	/**
	 * Does nothing while paused or when the id is already done, so each id is queued at most once;
	 * if all ten queue slots are full, the flag is still set but the id is never polled.
	 */
	public static void unlockAchievement(int id) {
		if (paused)
			return;
		if (achievementDone[id])
			return;
		for (int i = 0; i < recentIds.length; i++) {
			if (recentIds[i] < 0) {
				recentIds[i] = id;
				break;
			}
		}
		achievementDone[id] = true;
	}

	/**
	 * Takes the lowest-index queued id and frees its slot, or returns -1 when nothing is queued;
	 * unlockAchievement reuses the first free slot, so ids can come out of order once gaps appear.
	 */
	public static int pollRecentId() {
		int result = -1;
		for (int i = 0; i < recentIds.length; i++) {
			if (recentIds[i] >= 0) {
				result = recentIds[i];
				recentIds[i] = -1;
				break;
			}
		}
		return result;
	}

	public static void checkAchievements(int id) {
		if (paused)
			return;
		// Maps ids 139..150 onto achievements 33..44, e.g. 139 becomes 33; addItemCount passes -1,
		// which skips this step.
		if (id >= 139 && id <= 150) {
			unlockAchievement(id - 106);
		}
		boolean weapon = true;
		// Owning item 32 grants 45, having all of 33..44 grants 46, and holding both 45 and 46
		// grants 47.
		if (getItemCount(32) > 0) {
			unlockAchievement(45);
		}
		for (int j = 33; j < 45; j++) {
			if (achievementDone[j] == false) {
				weapon = false;
				break;
			}
		}
		if (weapon) {
			unlockAchievement(46);
		}
		if (achievementDone[45] && achievementDone[46]) {
			unlockAchievement(47);
		}
	}

	public static void checkAreaClears() {
		if (paused)
			return;
		// c1..c4 count opened boxes for the four areas, in the same order as the quest ranges
		// checked below.
		int c1 = 0;
		int c2 = 0;
		int c3 = 0;
		int c4 = 0;

		// All quests 10..21 done grants 14, 45..51 grants 16, 35..43 grants 18, and 53..60 grants
		// 20.
		boolean clear = true;
		for (int i = 10; i <= 21; i++) {
			if (questDone[i] == false) {
				clear = false;
			}
		}
		if (clear) {
			unlockAchievement(14);
		}
		clear = true;
		for (int i = 45; i <= 51; i++) {
			if (questDone[i] == false) {
				clear = false;
			}
		}
		if (clear) {
			unlockAchievement(16);
		}
		clear = true;
		for (int i = 35; i <= 43; i++) {
			if (questDone[i] == false) {
				clear = false;
			}
		}
		if (clear) {
			unlockAchievement(18);
		}
		clear = true;
		for (int i = 53; i <= 60; i++) {
			if (questDone[i] == false) {
				clear = false;
			}
		}
		if (clear) {
			unlockAchievement(20);
		}
		for (int i = 0; i < treasureBoxIds.length; i++) {
			// Example: box id 123456 gives area 123456 / 10000 = 12, which counts toward c1 when
			// (123456 / 1000) % 10 = 3 equals stats[20].
			if ((treasureBoxIds[i] / 1000) % 10 == GameMain.stats[20]) {
				int lv = treasureBoxIds[i] / 10000;
				if (10 <= lv && lv <= 21)
					c1++;
				else if (45 <= lv && lv <= 51)
					c2++;
				else if (35 <= lv && lv <= 43)
					c3++;
				else if (53 <= lv && lv <= 60) {
					c4++;
					System.out.println(" lvId4 = " + c4);
				}
			}
		}

		// The counts must equal these totals exactly: 35, 23, 28 and 31 boxes grant 15, 17, 19 and
		// 21.
		if (c1 == 35)
			unlockAchievement(15);
		if (c2 == 23)
			unlockAchievement(17);
		if (c3 == 28)
			unlockAchievement(19);
		if (c4 == 31)
			unlockAchievement(21);
	}

	public static void checkEventAchievements(int id) {
		if (paused)
			return;
		// An event's position in this list is the achievement it grants, e.g. event 16 sits at
		// index 2 and grants 2.
		int[] ids = { 4, 11, 16, 24, 34, 38, 40, 43, 46, 47, 49, };
		if (id != 58) {
			for (int i = 0; i < ids.length; i++) {
				if (id == ids[i]) {
					unlockAchievement(i);
					break;
				}
			}
		} else {
			// Event 58 instead grants 11 or 12, depending on GameMain.stats[20] being 1 or 2.
			if (GameMain.stats[20] == 1)
				unlockAchievement(11);
			else if (GameMain.stats[20] == 2)
				unlockAchievement(12);

		}

	}

	public static void checkPartyAchievements() {
		if (paused)
			return;
		// firstType ends up holding the type of the last non-null party member. The pair check
		// below then resets it to -1 if any slot is empty, any type differs, or two slots share a
		// roleId.
		int firstType = -2;
		for (int i = 0; i < party.length; i++) {
			if (party[i] == null)
				continue;
			firstType = ItemData.getMonsterType(party[i].roleId);
		}
		for (int i = 0; i < party.length; i++) {
			for (int j = 0; j < party.length; j++) {
				if ((i != j)
						&& ((party[i] == null) || (party[j] == null)
								|| firstType != ItemData.getMonsterType(party[j].roleId)
								|| party[i].roleId == party[j].roleId)) {
					firstType = -1;
					break;
				}
			}
		}
		// Stays non-negative only when all five slots hold monsters of one type with distinct
		// roleIds; type 3 then grants achievement 24.
		if (firstType >= 0) {
			unlockAchievement(firstType + 21);
		}
		// Having all of 22..31 grants 32.
		boolean star = true;
		for (int i = 22; i < 32; i++) {
			if (achievementDone[i] == false) {
				star = false;
				break;
			}
		}
		if (star)
			unlockAchievement(32);
		if (maxSlots == 50) {
			unlockAchievement(54);
		}
	}

	/**
	 * Index 0 is the affirmative option, so callers treat a choice of 0 as agreement.
	 */
	public final static String[] yesNoOptions = { "是", "否" };

	public static void openOfficialSite() {
		// Asks for confirmation only while a scene is running; any choice other than 0 cancels.
		if (GameMain.scene != null && GameMain.scene.running) {
			if (0 != BattleUi.showChoiceMenu("是否保存游戏，自动跳转到官方网站？", yesNoOptions, false))
				return;
		}

		if (GameMain.scene != null && GameMain.scene.running) {
			GameMain.saveSlot(1);
			GameMain.saveSlot(2);
		}
		try {
			// In MIDP, platformRequest returning true means the MIDlet has to exit before the
			// request can go ahead, so the app is destroyed then.
			if (GameMIDlet.instance.platformRequest(ChannelInfo.getChannelUrl()))
				GameMIDlet.instance.destroyApp(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean tryRevive() {
		// After four paid revivals, every later revival is free and restores the party at once.
		if (GameState.rebirths >= 4) {
			BattleUi.showTitledMessage("你是虔诚的春哥信徒，你将状态全满加原地复活！");
			restoreParty();
			return true;
		}
		// The player confirms, then is charged 5000; if gold is short, buyItem(0) can add 5000 and
		// the charge is tried once more.
		if (!BattleUi.showConfirmBox(GameUtils.messages[1], false)) {
			return false;
		}
		if (!addGold(-5000)) {
			buyItem(0);
			if (!addGold(-5000))
				return false;
		}
		restoreParty();
		// Only paid revivals raise the counter; the fourth one grants achievement 57, and from
		// then on tryRevive takes the free branch.
		GameState.rebirths++;
		if (GameState.rebirths >= 4) {
			GameState.unlockAchievement(57);
		}
		return true;
	}

	// Recomputes every party member's stats and refills its hp and mp.
	private static void restoreParty() {
		for (int i = 0; i < party.length; i++) {
			if (party[i] == null)
				continue;
			party[i].recalcAllStats();
			party[i].hp = party[i].maxHp;
			party[i].mp = party[i].maxMp;
		}
	}

	public static boolean unlockMasterKey() {
		if (BattleUi.showConfirmBox(GameUtils.messages[11], false) == false) {
			// Pending and released key state is cleared on every exit path after the dialog.
			GameCanvas2.clearKeys();
			GameCanvas2.clearReleased();
			return false;
		}
		GameCanvas2.clearKeys();
		GameCanvas2.clearReleased();
		// Same payment pattern as tryRevive, with 3000 instead of 5000.
		if (!GameState.addGold(-3000)) {
			buyItem(0);
			if (!GameState.addGold(-3000)) {
				GameCanvas2.clearKeys();
				GameCanvas2.clearReleased();
				return false;
			}
		}
		GameCanvas2.clearKeys();
		GameCanvas2.clearReleased();
		GameState.masterKeyOpened = true;
		GameState.activeSlot = 10;
		// Marks ownedItems 12..17; activeSlot + 7 is 17 here, which the loop has already set.
		for (int i = 1; i < 7; i++) {
			GameState.ownedItems[i + 11] = true;
		}
		GameState.ownedItems[GameState.activeSlot + 7] = true;
		GameMain.saveSlot(1);
		GameMain.saveSlot(2);
		BattleUi.showTitledMessage("万能钥匙已经开通。");
		return true;
	}

	public static boolean buyItem(int code) {
		if (!BattleUi.showConfirmBox(GameUtils.messages[code] + "需发送短信1条， 2元/条（不含通信费）。<COLOR=00FF00>是否付费<BASECOLOR>？",
				false))
			return false;

		// The reward is applied only after isUnlocked reports success. The state is then saved to
		// slot 2.
		if (!GameUtils.isUnlocked(code)) {
			BattleUi.showTitledMessage("短信发送失败！");
			return false;
		} else
			BattleUi.showTitledMessage("付费成功！");

		// Code 0 credits 5000 gold, code 2 widens the warehouse to 50 and opens the third battle
		// slot, and code 4 raises expMultiplier by one up to 4; codes with no case are only saved.
		switch (code) {
		case 0:
			GameState.addGold(5000);
			break;
		case 2:
			GameState.maxSlots = 50;
			GameState.unlockAchievement(54);
			GameState.battleSlots[2] = -1;
			BattleUi.showTitledMessage("战斗位置已经开通，仓库已扩充为最大。");
			GameState.warehouseExpanded = true;
			break;
		case 9:
			GameState.featureUnlocked[3] = true;
			break;
		case 6:
			GameState.featureUnlocked[2] = true;
			BattleUi.pageIndex = 1;
			break;
		case 5:
			GameState.featureUnlocked[1] = true;
			BattleUi.pageIndex = 1;
			break;
		case 12:
			BattleUi.menuState++;
			if (BattleUi.menuState >= 1)
				GameState.unlockAchievement(51);
			if (BattleUi.menuState >= 4) {
				GameState.unlockAchievement(52);
				GameState.unlockAchievement(53);
			}
			break;
		case 4:
			GameState.expMultiplier++;
			if (GameState.expMultiplier >= 4)
				GameState.expMultiplier = 4;
			GameState.featureUnlocked[BattleUi.frameCount] = true;
			BattleUi.showTitledMessage("现在经验增加" + GameState.expMultiplier + "倍");
			break;
		case 7:
			GameState.featureUnlocked[4] = true;
			BattleUi.pageIndex = 1;
			break;
		case 8:
			GameState.featureUnlocked[5] = true;
			BattleUi.pageIndex = 1;
			break;
		}
		GameMain.saveSlot(2);
		return true;
	}

	public static void addItemCount(int id, int v) {
		// The clamp applies only when the count is already at 99 before an increase or at 0 before
		// a decrease; otherwise v is added as given.
		if (itemCounts[id] >= 99 && v > 0)
			itemCounts[id] = 99;
		else if (itemCounts[id] <= 0 && v < 0)
			itemCounts[id] = 0;
		else
			itemCounts[id] += v;
		// Item 0x20 (32) is the one checkAchievements looks for when granting achievement 45.
		if (id == 0x20) {
			checkAchievements(-1);
		}
	}

	public static int getItemCount(int id) {
		return itemCounts[id];
	}

	public static int getItemTypeCount() {
		return itemCounts.length;
	}

	/**
	 * Zeroes stats, items, quests and achievements and releases every held monster; maxSlots,
	 * expMultiplier, rebirths and recentIds are left as they are.
	 */
	public static void resetGame() {
		for (int i = 0; i < GameMain.stats.length; i++) {
			GameMain.stats[i] = 0;
		}
		releaseSpares(true);
		for (int i = 0; i < itemCounts.length; i++) {
			itemCounts[i] = 0;
		}
		for (int i = 0; i < questDone.length; i++) {
			questDone[i] = false;
		}
		for (int i = 0; i < achievementDone.length; i++) {
			achievementDone[i] = false;
		}
		for (int i = 0; i < storedMonsters.length; i++) {
			if (storedMonsters[i] != null) {
				storedMonsters[i].release();
				storedMonsters[i] = null;
			}
		}
		for (int i = 0; i < party.length; i++) {
			if (party[i] != null) {
				party[i].release();
				party[i] = null;
			}
		}
		for (int i = 0; i < waitingList.length; i++) {
			if (waitingList[i] != null) {
				waitingList[i].release();
				waitingList[i] = null;
			}
		}
		// Restores the default slot layout, with the third slot locked unless the warehouse
		// expansion was bought.
		battleSlots[0] = -1;
		battleSlots[1] = -1;
		battleSlots[2] = -2;
		if (GameState.warehouseExpanded)
			GameState.battleSlots[2] = -1;
		for (int i = 0; i < spareSlots.length; i++) {
			if (spareSlots[i] != null) {
				spareSlots[i].release();
				spareSlots[i] = null;
			}
		}
		transferFlags[0] = false;
		transferFlags[1] = false;
		phase = 0;
		for (int i = 0; i < featureUnlocked.length; i++) {
			featureUnlocked[i] = false;
		}
		featureUnlocked[0] = true;
		for (int i = 0; i < ownedItems.length; i++) {
			ownedItems[i] = false;
		}
		treasureBoxIds = new int[0];
	}

	/**
	 * Returns early when either follower node is missing.
	 */
	public static void syncTransfers() {
		GameCanvas s = GameMain.scene;
		if (s.followerNodeA == null || s.followerNodeB == null)
			return;
		try {
			// Both leaders are cleared first, so a flag that is now false leaves that follower
			// detached.
			s.followerNodeA.setLeader(null);
			s.followerNodeB.setLeader(null);
			if (transferFlags[0])
				s.followerNodeA.setLeader(s.playerNode);
			// B follows A when both flags are set, and follows the player when only flag 1 is set.
			if (transferFlags[0] && transferFlags[1])
				s.followerNodeB.setLeader(s.followerNodeA);
			else if (!transferFlags[0] && transferFlags[1])
				s.followerNodeB.setLeader(s.playerNode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void compactStored() {

		// Each pass moves every non-null entry up past one null neighbour, and 50 passes are
		// enough to pack all of them to the front in their original order.
		for (int i = 0; i < storedMonsters.length; i++) {
			for (int j = 0; j < storedMonsters.length - 1; j++) {
				if (storedMonsters[j] == null && storedMonsters[j + 1] != null) {
					storedMonsters[j] = storedMonsters[j + 1];
					storedMonsters[j + 1] = null;
				}
			}
		}

	}

	/**
	 * The monster is silently dropped when all three waiting slots are taken.
	 */
	public static void addToWaitingList(Actor m) {
		for (int i = 0; i < waitingList.length; i++) {
			if (waitingList[i] == null) {
				waitingList[i] = m;
				break;
			}
		}
	}

	// Five digits derived from the current day number.
	public static String dailyCode() {
		// Each digit is the tens digit of a product with day % 100; example: day 123 gives mod 23
		// and the products 2829, 529, 69, 2829 and 529, so the code is "22622".
		int day = (int) (System.currentTimeMillis() / 1000L / 60L / 60L / 24L);
		int mod = day % 100;
		int v1 = day % 1000 * mod;
		int v2 = day % 100 * mod;
		int v3 = day % 10 * mod;
		int v4 = day * mod;
		int v5 = mod * mod;
		return "" + (v1 % 100 / 10) + (v2 % 100 / 10) + (v3 % 100 / 10) + (v4 % 100 / 10) + (v5 % 100 / 10);
	}

	/**
	 * Each waiting monster is recruited in order, and each can open the rename and full-party
	 * dialogs.
	 */
	public static void moveWaitingToStorage() {
		for (int i = 0; i < waitingList.length; i++) {
			if (waitingList[i] != null) {
				recruitMonster(waitingList[i]);
				waitingList[i] = null;
			}
		}
	}

	public static void clearWaitingList() {
		for (int i = 0; i < waitingList.length; i++) {
			if (waitingList[i] != null)
				waitingList[i].release();
			waitingList[i] = null;
		}
	}

	public static boolean isBoxOpened(int id) {
		for (int i = 0; i < treasureBoxIds.length; i++) {
			if (id == treasureBoxIds[i]) {

				System.out.println("已开启宝箱ID:[" + id + "]");
				return true;
			}
		}
		return false;
	}

	public static String pendingMessage = null;

	/**
	 * The message is shown once and then cleared.
	 */
	public static void flushPendingMessage() {
		if (pendingMessage != null) {
			BattleUi.showTitledMessage(pendingMessage);
			pendingMessage = null;
		}
	}

	public static void addTreasureBox(int id) {
		System.out.println("增加开启宝箱ID:[" + id + "]");
		// Each call copies the whole array into one a single element longer.
		int[] cp = new int[treasureBoxIds.length + 1];
		for (int i = 0; i < treasureBoxIds.length; i++) {
			cp[i] = treasureBoxIds[i];
		}
		cp[treasureBoxIds.length] = id;
		treasureBoxIds = cp;
	}

	public static void recruitMonster(Actor m) {
		m.statsReady = true;
		if (BattleUi.showChoiceMenu(m.name + "加入队伍，要给它换一个名字吗？", GameState.yesNoOptions, true) == 0) {
			String name;
			// Asks again until the new name is confirmed; a null from the input dialog ends the
			// loop and keeps the old name.
			while ((name = BattleUi.showInputDialog("给怪兽起名字", "请输入一个新的名字", m.name, true, true, 4)) != null) {
				if (BattleUi.showConfirm(GameMain.getGraphics(), "将" + m.name + "改名为" + name + "可以吗？"))
					break;
			}
			if (name != null)
				m.name = name;
		}
		int index = placeInPartySlot(m);
		m.recalcAllStats();
		m.hp = m.maxHp;
		m.mp = m.maxMp;
		GameState.checkPartyAchievements();
		// When the monster took a party slot, that index fills the first open (-1) battle
		// position; locked (-2) positions are skipped.
		if (index >= 0) {
			for (int i = 0; i < GameState.battleSlots.length; i++) {
				if (GameState.battleSlots[i] == -1) {
					GameState.battleSlots[i] = (byte) index;
					break;
				}
			}
		}
	}

	/**
	 * Returns the party index used, or -1 after handleFullParty has dealt with the monster.
	 */
	private static int placeInPartySlot(Actor m) {
		for (int i = 0; i < party.length; i++) {
			if (party[i] == null) {
				party[i] = m;
				return i;
			}
		}
		handleFullParty(m);
		return -1;
	}

	public static void handleFullParty(Actor m) {
		compactStored();
		// The new monster is first, followed by the party members that hold no battle slot, so the
		// menu indices line up with wl.
		Actor[] wl = new Actor[0x5];
		wl[0] = m;
		int idx = 1;
		for (int i = 0; i < party.length; i++) {
			if (i != battleSlots[0] && i != battleSlots[1] && i != battleSlots[2])
				wl[idx++] = party[i];
		}
		String[] choices = new String[idx];
		int k = 0;
		for (int i = 0; i < wl.length; i++) {
			if (wl[i] != null)
				choices[k++] = wl[i].name;
		}
		int replace = BattleUi.showChoiceMenu("身上满了，让哪只怪兽回家？", choices, true);
		// A choice above 0 swaps the new monster into that member's party slot, and m then refers
		// to the member being sent away; a choice of 0 sends the new monster itself.
		if (replace > 0) {
			for (int i = 0; i < party.length; i++) {
				if (party[i] == wl[replace]) {
					party[i] = m;
					m = wl[replace];
				}
			}
		}
		if (storeInWarehouse(wl[replace])) {
			wl[0] = null;
			wl[1] = null;
			wl[2] = null;
			wl = null;
		} else {
			BattleUi.showTitledMessage("仓库满了无法容纳更多的怪兽。");
			// When the warehouse is full, buying the expansion stores the outgoing monster;
			// otherwise the player picks a monster to discard.
			if (GameState.maxSlots < 50 && GameState.buyItem(2)) {
				GameState.storeInWarehouse(m);
			} else {
				int stored = 0;
				for (int i = 0; i < storedMonsters.length; i++) {
					if (storedMonsters[i] != null)
						stored++;
				}
				choices = new String[stored + 1];
				int[] ids = new int[stored + 1];
				choices[0] = wl[replace].name;
				ids[0] = -1;
				for (int i = 0; i < storedMonsters.length; i++) {
					if (storedMonsters[i] != null) {
						choices[i + 1] = storedMonsters[i].name;
						ids[i + 1] = i;
					}
				}
				int releaseIdx = BattleUi.showChoiceMenu("请选择抛弃一只怪兽", choices, true);
				// Option 0 discards the outgoing monster; any other option releases that stored
				// monster and puts the outgoing one in its warehouse slot.
				if (releaseIdx == 0) {
					wl[replace].release();
					wl[replace] = null;
				} else {
					storedMonsters[ids[releaseIdx]].release();
					storedMonsters[ids[releaseIdx]] = wl[replace];
				}
				wl[0] = null;
				wl[1] = null;
				wl[2] = null;
				wl = null;
			}
		}
	}

	/**
	 * Uses the first free slot among the first maxSlots entries, and returns false when none is
	 * free.
	 */
	private static boolean storeInWarehouse(Actor m) {
		for (int i = 0; i < maxSlots; i++) {
			if (storedMonsters[i] == null) {
				storedMonsters[i] = m;
				return true;
			}
		}
		return false;
	}

	/**
	 * A party monster holding a battle slot can't be moved; false also means the source slot was
	 * empty or the destination had no room.
	 */
	public static boolean moveMonster(int index, boolean fromParty) {
		Actor[] src = null;
		Actor[] dst = null;
		int max = 0;
		if (fromParty) {
			src = party;
			dst = storedMonsters;
			max = GameState.maxSlots;
			if (isInParty(src[index]))
				return false;
		} else {
			src = storedMonsters;
			dst = party;
			max = dst.length;
		}
		if (src[index] == null)
			return false;
		for (int i = 0; i < max; i++) {
			if (dst[i] == null) {
				dst[i] = src[index];
				src[index] = null;
				return true;
			}
		}
		return false;
	}

	public static void useItem(int code, Actor m) {
		if (getItemCount(code) <= 0)
			return;
		// Items 54..58 only show a message and are not used up.
		if (code >= 54 && code <= 58) {
			BattleUi.showTitledMessage("只有战斗中才可以实用。");
		}

		// Items 45..53 apply row code - 45 of rewardTable, e.g. item 51 uses row 6 for 200 hp and
		// 20 mp, and consume one.
		if (code >= 45 && code <= 53) {
			m.changeHp(rewardTable[code - 45][0]);
			m.changeMp(rewardTable[code - 45][1]);
			addItemCount(code, -1);
		}
	}

	/**
	 * Only monsters referenced by a non-negative battle slot count as in the party.
	 */
	public static boolean isInParty(Actor m) {
		if (m == null)
			return false;
		for (int j = 0; j < battleSlots.length; j++) {
			if (battleSlots[j] < 0)
				continue;
			if (party[battleSlots[j]] == m)
				return true;
		}
		return false;
	}

	public static int getGold() {
		return GameMain.stats[13];
	}

	public static boolean addGold(int v) {
		// A debit that would leave gold below zero is refused with no change; credits are added
		// without a check.
		if (v < 0 && GameMain.stats[13] + v < 0)
			return false;
		GameMain.stats[13] += v;
		return true;
	}

	public static int getStat(int index) {
		return GameMain.stats[index];
	}

	/**
	 * Gathers ten stats entries, in the order of statIndexMap, each narrowed to short.
	 */
	public static int[] getPetStats() {
		int[] result = new int[10];
		result[0] = (short) GameMain.stats[0];
		result[1] = (short) GameMain.stats[2];
		result[2] = (short) GameMain.stats[5];
		result[3] = (short) GameMain.stats[10];
		result[4] = (short) GameMain.stats[14];
		result[5] = (short) GameMain.stats[15];
		result[6] = (short) GameMain.stats[16];
		result[7] = (short) GameMain.stats[36];
		result[8] = (short) GameMain.stats[37];
		result[9] = (short) GameMain.stats[40];
		return result;
	}

	/**
	 * Makes one pass to count and one to fill; type 0 matches every owned item, and type 5
	 * searches kind 1 and then keeps only ids 45..53.
	 */
	public static int[] getMonstersByType(int type) {
		int origType = type;
		if (type == 5)
			type = 1;
		int[] ids = null;
		int cnt = 0;
		for (int i = 0; i < getItemTypeCount(); i++) {
			int n = getItemCount(i);
			if (n <= 0 || !(type == 0 || ItemData.getKindLevel(i) == type))
				continue;
			cnt++;
		}
		ids = new int[cnt];
		if (cnt > 0) {
			int k = 0;
			for (int i = 0; i < getItemTypeCount(); i++) {
				int n = getItemCount(i);
				if (n <= 0 || !(type == 0 || ItemData.getKindLevel(i) == type))
					continue;
				ids[k++] = i;
			}
		}
		if (origType == 5) {
			int kk = 0;
			for (int j = 0; j < ids.length; j++) {
				if (ids[j] >= 45 && ids[j] <= 53)
					kk++;
			}
			int[] rebuilt = new int[kk];
			int p = 0;
			for (int j = 0; j < ids.length; j++) {
				if (ids[j] >= 45 && ids[j] <= 53)
					rebuilt[p++] = ids[j];
			}
			ids = rebuilt;
		}
		return ids;
	}

	/**
	 * With purge set, each spare is released as well as detached.
	 */
	public static void releaseSpares(boolean purge) {
		for (int i = 0; i < spareSlots.length; i++) {
			if (spareSlots[i] != null) {
				if (purge) {
					spareSlots[i].release();
				}
				spareSlots[i] = null;
			}
		}
	}

	/**
	 * Position i gives the GameMain.stats index that getPetStats read for result[i].
	 */
	private final static short[] statIndexMap = { 0, 2, 5, 10, 14, 15, 16, 36, 37, 40, };

	public static int[] getUnlockedStatIds(boolean all) {
		// With all set only position 0 is examined; otherwise positions 1..9 are.
		int from = all ? 0 : 1;
		int to = all ? 1 : GameState.getPetStats().length;
		int[] st = GameState.getPetStats();
		int cnt = 0;
		for (int i = from; i < to; i++) {
			if (st[i] <= 0)
				continue;
			if (ItemData.getSetName(st[i], statIndexMap[i]) != null)
				cnt++;
		}
		int[] ids = new int[cnt];
		int k = 0;
		for (int i = from; i < to; i++) {
			if (st[i] <= 0)
				continue;
			if (ItemData.getSetName(st[i], statIndexMap[i]) != null) {
				ids[k++] = statIndexMap[i];
			}
		}
		return ids;
	}

	public static String[][] getUnlockedStatLabels(boolean all) {
		int from = all ? 0 : 1;
		int to = all ? 1 : GameState.getPetStats().length;
		int[] st = GameState.getPetStats();
		int cnt = 0;
		for (int i = from; i < to; i++) {
			if (st[i] <= 0)
				continue;
			if (ItemData.getSetName(st[i], statIndexMap[i]) != null)
				cnt++;
		}
		// Row 0 holds icon tags and row 1 set names; the filter matches getUnlockedStatIds, so
		// column k lines up with its id k.
		String[][] labels = new String[2][cnt];
		if (cnt > 0) {
			int k = 0;
			for (int i = from; i < to; i++) {
				if (st[i] <= 0)
					continue;
				if (ItemData.getSetName(st[i], statIndexMap[i]) != null) {
					if (all)
						labels[0][k] = "<ICON=0>";
					else
						labels[0][k] = "<ICON=1>";
					labels[1][k] = ItemData.getSetName(st[i], statIndexMap[i]);
					k++;
				}
			}
		}
		return labels;
	}

	/**
	 * Each row is {hp, mp} for item 45 + row, e.g. row 0 restores 50 hp.
	 */
	public static int[][] rewardTable = { { 0x32, 0 }, { 0x1f4, 0 }, { 0x7d0, 0 }, { 0x00, 0x0A }, { 0x00, 0x1E },
			{ 0x00, 0x32 }, { 0xC8, 0x14 }, { 0x03E8, 0x28 }, { 0xBB8, 0x3C }, };
}
