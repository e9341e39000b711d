/*
 * Runs one battle on a six-slot field between the party (camp 0) and enemies (camp 1). A caller
 * fills the slots with setupBattle and then calls startBattle, which loads sprites, plays the
 * entrance and runs battleLoop. Each round goes through planActions, selectCommands, executeRound
 * and animateActions until a side has no living unit or an escape succeeds; then resources are
 * released and the party recovers. executeRound settles every number at once and records each step
 * in the shared actionQueue of BattleAction records, and animateActions replays that queue frame
 * by frame, moving displayed HP through applyHit. Per-slot arrays such as battlers, dieSprites,
 * formationSprites and bonusIcons share one slot index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleManager {

	/* =========================================================================
	 * 底层的存取代码
	 */
	
	private static byte[] kinds = new byte[20];
	/**
	 * Four parallel static arrays form a 20-entry notice table. An entry is in use while its names
	 * element is non-null, and the other three arrays are read only for such entries.
	 */
	private static byte[] args = new byte[20];
	private static String[] names = new String[20];
	private static String[] texts = new String[20];
	
	/**
	 * 登记一条战斗结束后显示的提示
	 */
	public static void addNotice(int ident, int value, String name, String text) {
		// Takes the first entry whose name is null. When all 20 are in use the notice is dropped
		// without any signal. A null name leaves the entry looking free, so showNotices skips that
		// notice. Both numbers are narrowed to byte, so a value of 200 is stored as -56.
		for (int i = 0; i < kinds.length; i++) {
			if (names[i] != null) continue;
			kinds[i] = (byte) ident;
			args[i] = (byte) value;
			names[i] = name;
			texts[i] = text;
			break;
		}
	}

	/**
	 * Shows each stored notice in table order, one popup per entry. startBattle calls it right
	 * after the entrance animation, and clearNotices empties the table once the battle ends.
	 */
	private static void showNotices() {
		int cls = 0;
		for (int i = 0; i < kinds.length; i++) {
			if (names[i] == null) continue;
			// The kind chooses which GameState value the popup gets as its first argument: 0 takes
			// lastSlot, 1 takes pendingId, 2 takes lastIndex, and any other kind passes 0.
			if (kinds[i] == 0) cls = GameState.lastSlot;
			else if (kinds[i] == 1) cls = GameState.pendingId;
			else if (kinds[i] == 2) cls = GameState.lastIndex;
			else cls = 0;
			
			// The whole battle scene is redrawn before each popup, so each notice appears over the
			// current field.
			BattleManager.getInstance().draw();
			BattleUi.drawPopup(cls, args[i], names[i], texts[i]);
		}
	}

	/**
	 * Frees each used entry by nulling its name and text and zeroing its numbers. startBattle
	 * calls it after the battle so notices do not carry into the next fight.
	 */
	private static void clearNotices() {
		for (int i = 0; i < kinds.length; i++) {
			if (names[i] == null) continue;
			kinds[i] = 0;
			args[i] = 0;
			names[i] = null;
			texts[i] = null;
		}
	}
	
	/* =========================================================================
	 * 变量声明
	 */
	/** The singleton battle manager. */
	private static BattleManager instance = null;
	
	/**
	 * Six battle slots. setupBattle fills them in order with the party first, so party units sit
	 * in the lower slots. A slot becomes null when its unit is captured or walks off after an
	 * overkill, and slotCount drops then, so slotCount counts occupied slots, not the highest used
	 * index.
	 */
	public Actor[] battlers = new Actor[6];
	/**
	 * Units that left the field after an overkill, each kept in the first free entry so that
	 * startBattle can release their sprites once the battle ends.
	 */
	public Actor[] capturedUnits = new Actor[6];
	/**
	 * Per slot, the enemy level used for rewards, with 100 added for a boosted enemy.
	 * releaseResources sets every entry to -1 and addBattler overwrites only enemy slots, so party
	 * slots stay negative. showVictory treats any positive entry as a defeated enemy even if its
	 * slot is now null.
	 */
	public int[] slotBonus = new int[6];
	/**
	 * Role id of the unit added at each slot. It is kept after the slot empties, so showVictory
	 * can still pass it to the drop roll.
	 */
	public int[] slotTypes = new int[6];
	/**
	 * Next free index for addBattler; clearBattlers sets it back to 0.
	 */
	private int slotCount = 0;
	
	/**
	 * Static, so one loaded background stays until releaseResources drops it. loadResources loads
	 * a new one only while it is null.
	 */
	private static Image background = null;
	/**
	 * Both flags are set by each startBattle call. canCapture gates capture items in chooseItem,
	 * and a false canEscape removes the last command button in chooseCommand.
	 */
	public boolean canCapture = true;
	public boolean canEscape = true;
	/**
	 * Battle interface sheet. drawCommandPanel uses its animation 1 for the command panel and 2
	 * for the summon button, and chooseCommand uses animations 3 to 12 as pairs of normal and
	 * selected buttons.
	 */
	public static BitmapFont battleUiSprite = null;
	/**
	 * One death sprite per slot. loadResources loads slot 0 and duplicates it into the others. The
	 * interactive flag works as the "is playing" switch that drawUnits and animateActions check.
	 */
	private static BitmapFont[] dieSprites = new BitmapFont[6];
	/**
	 * One sprite per slot, shown under a unit while it performs a kind 2 action. animateActions
	 * turns it on when the action starts and off when casting ends or no action is running.
	 */
	private static BitmapFont[] formationSprites = new BitmapFont[6];
	private static BitmapFont attackSprite = null;
	private static BitmapFont skillSprite = null;
	/**
	 * Skill effect sprites indexed by skill id: 71 entries, loaded as s_0 to s_70 by loadEffects.
	 * createEffect duplicates an entry for each use, so a skill id must be below 71.
	 */
	private static BitmapFont[] effectSprites = new BitmapFont[71];
	/**
	 * Scratch flags per slot with two uses. drawUnits marks the slots already drawn in the current
	 * frame, and executeRound marks the slots that have acted or cannot act this round.
	 */
	private boolean[] unitDrawn = new boolean[6];
	/**
	 * Set by a successful escape in performEscape. executeRound then stops handing out turns, and
	 * battleLoop ends the battle as escaped.
	 */
	private boolean stopRequested = false;
	/**
	 * Scratch slot index shared by the depth sort in drawUnits and the speed pick in executeRound.
	 */
	private int drawIndex = 0;
	private int[] barValues = {0,0,0,0};
	/**
	 * pulseOffset moves by pulseStep on each drawUnits call, and the step flips sign at 0 and 100.
	 * Starting at 0 with a step of 20 it runs 20, 40, 60, 80, 100, 80 and back down. drawBars uses
	 * it to brighten the trailing HP bar.
	 */
	private int pulseOffset = 0;
	private int pulseStep = 20;
	/**
	 * One action icon per slot. updateActionIcon picks its animation and position, and drawUnits
	 * shows it above party units that have chosen an action during command selection.
	 */
	private BitmapFont[] bonusIcons = {
		new BitmapFont("bticons", 0, true),
		new BitmapFont("bticons", 0, true),
		new BitmapFont("bticons", 0, true),
		new BitmapFont("bticons", 0, true),
		new BitmapFont("bticons", 0, true),
		new BitmapFont("bticons", 0, true)
	};
	/**
	 * True while selectCommands runs, which is the only time drawUnits shows the chosen-action
	 * icons.
	 */
	private boolean selecting = false;
	/**
	 * Resting X of the command panel, 54 pixels in from the right screen edge. The panel slides
	 * between this X and one 60 pixels further right.
	 */
	private final int restX = GameCanvas2.screenWidth - 18 * 3;
	private final int screenBottom = GameCanvas2.screenHeight;
	/**
	 * Baseline for the command buttons in chooseCommand. Nothing in this class moves it from the
	 * screen bottom.
	 */
	private int drawY = screenBottom;
	/**
	 * Current X of the command panel. drawCommandPanel moves it 30 pixels per frame toward restX
	 * when the panel is open, or toward restX + 60 when it is closed.
	 */
	private int drawX = restX;
	private boolean panelOpen = true;
	private int lastSelected = -1;
	/**
	 * Six popup slots held as parallel arrays. A popup with a unit shows that unit's stats; one
	 * without a unit shows its title and text pair. Persistent popups survive clearPopups until
	 * unpinPopups clears the flag.
	 */
	private boolean[] popupActive = {false, false, false, false, false, false};
	private boolean[] popupRising = {false, false, false, false, false, false};
	private int[] popupY = {0,0,0,0,0,0};
	private int[] popupX = {0,0,0,0,0,0};
	private Actor[] popupUnits = {null, null, null, null, null, null};
	private String[] popupTitles = {null, null, null, null, null, null};
	private String[] popupTexts = {null, null, null, null, null, null};
	private boolean[] popupPersistent = {false, false, false, false, false, false};
	/**
	 * Static count of battles won in a row. Each win adds one, and a loss or escape resets it to
	 * 0. showVictory unlocks achievements when it reaches 10 and 100.
	 */
	public static int roundCount = 0;
	/**
	 * summonUsed records that the summon fired this battle; battleLoop then skips the round and
	 * zeroes every enemy's HP. summonAllowed comes from startBattle.
	 */
	private boolean summonUsed = false;
	private boolean summonAllowed = false;
	/**
	 * The single option shown before a swap. swapMonster continues only when this first option is
	 * picked.
	 */
	private static String[] replaceLabels = {"替换"};
	/**
	 * Descriptions for the item menu. Each chooseItem call rebuilds them and hands them to
	 * BattleUi.setOptions.
	 */
	public static String[] shopNames = null;
	
	private boolean firstRound = true;
	/**
	 * Per-target scratch results. The perform methods fill them, and setResults or setValues
	 * copies them into a BattleAction. Index i matches the acting unit's actionState.targets[i].
	 */
	private int[] resultValues = {0, 0, 0, 0, 0, 0};
	private Actor[] resultTargets = {null, null, null, null, null, null};
	private boolean[] resultEvaded = {false, false, false, false, false, false};
	private boolean[] resultCrits = {false, false, false, false, false, false};
	private boolean[] resultHeals = {false, false, false, false, false, false};
	/**
	 * Copied into BattleAction.effectIds. clearResults sets every entry to -1 and applyHit skips
	 * negatives, so only non-negative ids activate an effect on a hit.
	 */
	public byte[] resultStates = {0, 0, 0, 0, 0, 0};
	/**
	 * A second set of scratch results, used only by applySkillAftereffect. It records a follow-up
	 * without overwriting the main results of the skill still being resolved.
	 */
	private int[] secondaryValues = {0, 0, 0, 0, 0, 0};
	private Actor[] secondaryTargets = {null, null, null, null, null, null};
	private boolean[] secondaryEvades = {false, false, false, false, false, false};
	private boolean[] secondaryCrits = {false, false, false, false, false, false};
	private boolean[] secondaryHeals = {false, false, false, false, false, false};
	/**
	 * Static countdown that animateActions uses when deciding whether a chained action may start.
	 * Starting any action sets it to 3.
	 */
	private static int pendingTurns = 0;
	/**
	 * Twelve reusable action records, refilled every round. resetActions marks them all finished
	 * and zeroes actionCount. The queue methods take the record at actionCount, so one round must
	 * queue no more than 12 steps.
	 */
	private BattleAction[] actionQueue = new BattleAction[12];
	private int actionCount = 0;
	
	/* =========================================================================
	 * 初始化 
	 */
	
	public static BattleManager getInstance() {
		// Created on the first call, and every battle reuses this one object. Per-battle state is
		// therefore reset by releaseResources, startBattle and battleLoop, not by construction.
		if (instance == null)
			instance = new BattleManager();
		return instance;
	}
	
	private BattleManager() { }
	
	/**
	 * Drops the shared sprites and the background, clears status effects and damage popups, resets
	 * slotBonus to -1, empties the action queue and clears the battlers. setupBattle calls it
	 * before filling slots and startBattle calls it after the battle, so all battlers are null
	 * once startBattle returns.
	 */
	private void releaseResources() {
		this.background = null;
		StatusEffect.clearAllEffects();
		if (StatusEffect.buffAnimation != null)
			StatusEffect.buffAnimation.release();
		StatusEffect.buffAnimation = null;
		if (this.battleUiSprite != null)
			this.battleUiSprite.release();
		this.battleUiSprite = null;

		for (int i=0; i<dieSprites.length; i++) {
			if (this.dieSprites[i] != null) this.dieSprites[i].release();
			this.dieSprites[i] = null;
			if (this.formationSprites[i] != null) this.formationSprites[i].release();
			this.formationSprites[i] = null;
		}
		
		if (this.skillSprite != null)
			this.skillSprite.release();
		this.skillSprite = null;
		
		if (this.attackSprite != null)
			this.attackSprite.release();
		this.attackSprite = null;
		
		// Setting -1 here is what leaves party slots without a reward level, since addBattler
		// writes slotBonus only for enemies.
		for (int i=0; i<this.slotBonus.length; i++) {
			this.slotBonus[i] = -1;
		}
		
		DamagePopup.clearAll();
		resetActions();
		clearBattlers();
	}
	
	/**
	 * Appends a unit at slotCount and increments it, so callers must add no more than six units
	 * between clears. The unit is reset for battle, and its displayed and trailing HP are set to
	 * its current HP so its bars start steady.
	 */
	private void addBattler(Actor ls, int side) {
		this.battlers[this.slotCount] = ls;
		// Names longer than four characters lose their first four, so a six-character name keeps
		// its last two.
		if (ls.name.length() > 4) ls.name = ls.name.substring(4);
		ls.removed = false;
		ls.prepareForBattle();
		ls.camp = side;
		this.slotTypes[this.slotCount] = ls.roleId;
		if (ls.camp == 1) {
			// An enemy's reward level starts at its own level. It becomes a boosted enemy when
			// three things hold: its stats are ready, a roll on randomInt(0, 100) comes out under
			// 5, and stats[20] * 1000 + stats[0] is above 1040 (for example 1 and 41 give 1041). A
			// boosted enemy gets reward level +100, status effect 21 applied and activated, and
			// ten times its maximum HP, fully restored.
			this.slotBonus[this.slotCount] = ls.level;
			
			if (ls.statsReady) {
				if (GameUtils.randomInt(0, 100) < 5) {
					if (GameMain.stats[20] * 1000 + GameMain.stats[0] > 1040) {
						this.slotBonus[this.slotCount] += 100;
						StatusEffect.addEffect(21, ls, ls, this);
						StatusEffect.activateEffect(ls, 21);
						ls.maxHp *= 10;
						ls.hp = ls.maxHp;
					}
				}
			}
		}
		ls.displayHp = ls.hp;
		ls.lagHp = ls.hp;
		if (ls.actionState != null) ls.actionState.reset();
		// statusFlag 0 means the unit can act. chooseCommand, allActed and performAction treat any
		// non-zero value as unable to act.
		ls.statusFlag = 0;
		this.slotCount++;
	}

	/**
	 * Builds the slot list for the next startBattle. It first adds the party members named by
	 * GameState.battleSlots, skipping negative entries and empty party places, then adds each
	 * non-null unit of the argument as an enemy. It releases the previous battle's state first, so
	 * filling always starts at slot 0.
	 */
	public void setupBattle(Actor[] units) {
		this.releaseResources();
		
		for (int i=0; i<GameState.battleSlots.length; i++) {
			if (GameState.battleSlots[i] >= 0 && GameState.party[GameState.battleSlots[i]] != null) {
				this.addBattler(GameState.party[GameState.battleSlots[i]], 0);
			}
		}
		
		for (int i=0; i<units.length; i++) {
			if (units[i] != null)
				this.addBattler(units[i], 1);
		}
	}
	
	/**
	 * Loads the interface, death, hit and formation sprites in one call, plus the skill sprite
	 * used by the summon unless GameState.paused is set. It then loads the background and the
	 * effect images, and places every unit at its layout anchor.
	 */
	private void loadResources() {
		// 加载主UI
		BitmapFont[] sprites;
		if (!GameState.paused)
			sprites = BitmapFont.loadSprites(new String[]{"battleUI", "die", "atk", "fazhen", "m_75"});
		else
			sprites = BitmapFont.loadSprites(new String[]{"battleUI", "die", "atk", "fazhen"});
			
		battleUiSprite = sprites[0];
		dieSprites[0] = sprites[1];
		attackSprite = sprites[2];
		formationSprites[0] = sprites[3];
		if (!GameState.paused)
			skillSprite = sprites[4];
		// The local array entries are nulled once their sprites are stored in the fields.
		sprites[0] = null;
		sprites[1] = null;
		sprites[2] = null;
		sprites[3] = null;
		// Slots 1 to 5 get copies of the slot 0 death and formation sprites. They stay hidden
		// until animateActions or battleLoop switches one on.
		for (int i=1; i<dieSprites.length; i++) {
			dieSprites[i] = dieSprites[0].duplicate();
			dieSprites[i].interactive = false;
			formationSprites[i] = formationSprites[0].duplicate();
			formationSprites[i].interactive = false;
		}
		
		// 加载背景
		try {
			String bgImagePath = "/fbg00.png";
			// Chooses a background by scene id range. For example, scene 50 uses fbg01, and scene
			// 22, which falls in no range, keeps fbg00. GameState.paused overrides the choice with
			// fbg01.
			if (GameMain.sceneId >= 45 && GameMain.sceneId <= 51)
				bgImagePath = "/fbg01.png";
			else if (GameMain.sceneId >= 53 && GameMain.sceneId <= 60)
				bgImagePath = "/fbg02.png";
			else if (GameMain.sceneId >= 10 && GameMain.sceneId <= 21)
				bgImagePath = "/fbg03.png";
			else if (GameMain.sceneId >= 24 && GameMain.sceneId <= 33)
				bgImagePath = "/fbg04.png";
			else if (GameMain.sceneId >= 35 && GameMain.sceneId <= 43)
				bgImagePath = "/fbg05.png";
			if (GameState.paused)
				bgImagePath = "/fbg01.png";
			if (background == null)
				background = GameMain.loadImage(bgImagePath);
			// loadEffectImages reads effectSprites[0], so loadEffects must have run before this.
			// Any exception in this block, including that one, is printed and loading carries on.
			this.loadEffectImages();
		} catch (Exception e) { e.printStackTrace(); }
		
		// 初始化单位精灵
		int leftUnits = 0;
		int rightUnits = 0;
		// The first pass counts units per side, which picks the row of the layout tables used
		// below. It also creates missing sprites, calls drawTitleScreen with 20 plus 10 per slot,
		// and flips party sprites, and role 75 enemies outside paused mode, so they face the other
		// side.
		for (int i=0; i<this.battlers.length; i++) {
			Actor ls = this.battlers[i];
			if (ls == null) continue;
			
			if (ls.camp == 0) leftUnits++;
			else if (ls.camp == 1) rightUnits++;
			else System.out.println("Error in startBattle().");
			
			if (ls != null && ls.sprite == null) ls.createSprite();
			BattleUi.drawTitleScreen(20 + i * 10);
			if (ls.camp == 0) {
				ls.sprite.flipX = true;
			} else if (ls.camp == 1) {
				if (ls.roleId == 75 && !GameState.paused)
					ls.sprite.flipX = true;
			}
		}
		
		// The second pass places units. Row count-1 of a side's table holds x,y pairs, so with two
		// party units the first uses entries 0 and 1 and the second entries 2 and 3. Y is then
		// lowered by half the first frame height, and the sprite starts at this home position.
		int leftIndex = 0;
		int rightIndex = 0;
		for (int i=0; i<this.battlers.length; i++) {
			Actor ls = this.battlers[i];
			if (ls == null) continue;
			
			if (ls.camp == 0) {
				ls.posX = BattleUi.anchorPositions[leftUnits - 1][leftIndex * 2];
				ls.posY = BattleUi.anchorPositions[leftUnits - 1][leftIndex * 2 + 1];
				ls.posY += ls.sprite.getFrameHeight(0) / 2;
				leftIndex++;
			} else if (ls.camp == 1) {
				ls.posX = BattleUi.anchorOffsets[rightUnits - 1][rightIndex * 2];
				ls.posY = BattleUi.anchorOffsets[rightUnits - 1][rightIndex * 2 + 1];
				ls.posY += ls.sprite.getFrameHeight(0) / 2;
				rightIndex++;
			}
			ls.sprite.posX = ls.posX;
			ls.sprite.posY = ls.posY;
		}
	}

	/**
	 * Loads the 71 effect sprites as s_0 to s_70 once; the null test on slot 0 skips reloading in
	 * later battles. Nothing is loaded when GameState.paused is set.
	 */
	public void loadEffects() {
		if (GameState.paused) return;
		if (this.effectSprites[0] == null) {
			String[] names = new String[this.effectSprites.length];
			for (int i=0; i<names.length; i++)
				names[i] = new StringBuffer().append("s_").append(i).toString();
			this.effectSprites = BitmapFont.loadSprites(names);
		}
	}
	
	/**
	 * Detaches the shared effect image from every effect sprite and removes /s_17.png from the
	 * indexed image cache, then asks for a garbage collection. The sprite data stays, so
	 * loadEffectImages can reattach the image for the next battle.
	 */
	public static void releaseEffectImages() {
		for (int i=0; i<effectSprites.length; i++) {
			if (effectSprites[i] == null) continue;
			effectSprites[i].sprite.image = null;
		}
		GameMain.removeIndexedImage("/s_17.png", 0);
		System.gc();
	}
	
	/**
	 * Every effect sprite draws from one image. It is loaded into slot 0, and the same reference
	 * is copied into each other loaded sprite.
	 */
	public static void loadEffectImages() {
		effectSprites[0].sprite.image = GameMain.loadImage("/s_17.png");
		System.gc();
		for (int i=1; i<effectSprites.length; i++) {
			if (effectSprites[i] == null) continue;
			effectSprites[i].sprite.image = effectSprites[0].sprite.image;
		}
	}
	
	/**
	 * Runs a whole battle and returns battleLoop's result: 0 lost, 1 won, 2 escaped. setupBattle
	 * must have filled the slots first. drawTitleScreen is called with rising values between
	 * steps. The scene is unloaded before the battle and then reloaded, re-themed and paused after
	 * it, and the music playing on entry is restarted at the end.
	 */
	public int startBattle(boolean canCapture, boolean canEscape, boolean summonAllowed) {
		BattleUi.drawTitleScreen(0);
		int resultHint = -1;
		
		BattleUi.drawTitleScreen(2);
		
		int music = GameUtils.currentMusic;
		
		BattleUi.drawTitleScreen(12);
		
		this.summonUsed = false;
		this.summonAllowed = summonAllowed;
		this.canCapture = canCapture;
		this.canEscape = canEscape;
		
		GameMain.scene.unload();
		
		BattleUi.drawTitleScreen(20);
		
		this.clearResults();
		this.loadResources();
		
		BattleUi.drawTitleScreen(100);
		GameMain.scene.startMusic();

		// The entrance plays first, then the stored notices, and only then does the first round
		// begin.
		this.playEntrance();
		this.showNotices();
		
		resultHint = this.battleLoop();
		
		this.playTransition(false);
		BattleUi.drawTitleScreen(0);
		
		BattleUi.drawTitleScreen(5);
		// Teardown order: effect images first, then the shared sprites and battlers in
		// releaseResources, then the captured units' sprites and the notice table, and only then
		// the scene's own resources.
		releaseEffectImages();
		
		BattleUi.drawTitleScreen(10);
		this.releaseResources();
		
		BattleUi.drawTitleScreen(15);
		// releaseResources has already nulled every battler, so this loop releases the sprites of
		// units kept in capturedUnits and empties that array.
		for (int i=0; i<this.battlers.length; i++) {
			if (this.battlers[i] != null && this.battlers[i].sprite != null) {
				this.battlers[i].sprite.release();
				this.battlers[i].sprite = null;
			}
			if (this.capturedUnits[i] != null && this.capturedUnits[i].sprite != null) {
				this.capturedUnits[i].sprite.release();
				this.capturedUnits[i].sprite = null;
			}
			this.capturedUnits[i] = null;
		}
		clearNotices();
		
		BattleUi.drawTitleScreen(50);
		GameMain.scene.preloadResources();
		
		BattleUi.drawTitleScreen(70);
		GameMain.scene.applyTheme();
		GameMain.scene.pause();
		
		BattleUi.drawTitleScreen(100);
		// Only a win calls moveWaitingToStorage for units caught during the battle, while
		// clearWaitingList runs after every battle.
		if (resultHint == 1)
			GameState.moveWaitingToStorage();
		GameState.clearWaitingList();
		// Recover health.
		for (int i=0; i<GameState.party.length; i++) {
			// In phase 2 every party member regains half its maximum HP and MP, so a unit with 120
			// maximum HP gains 60. Outside phase 2 only fallen members are changed, set to 1 HP.
			if (GameState.phase == 2 && GameState.party[i] != null) {
				GameState.party[i].changeHp(GameState.party[i].maxHp / 2);
				GameState.party[i].changeMp(GameState.party[i].maxMp / 2);
			} else if (GameState.party[i] != null && GameState.party[i].hp <= 0) {
				GameState.party[i].hp = 1;
			}
		}
		
		GameUtils.playMusic(music, true);
		return resultHint;
	}
	
	/**
	 * Moves each unit 150 pixels toward its own side and starts walk animation 2.
	 * playTransition(true) then walks the units back 10 pixels a frame for its first 15 frames,
	 * which exactly cancels the offset. If the transition ran fewer than 15 frames, extra frames
	 * without movement pad it to 15 outside paused mode.
	 */
	private void playEntrance() {
		GameCanvas2 g = GameMain.getCanvas();
		g.getGraphics();
		
		// Push units back so they can walk in.
		for (int i=0; i<this.battlers.length; i++) {
			if (this.battlers[i] == null) continue;
			if (this.battlers[i].camp == 0) {
				this.battlers[i].sprite.posX += 150;
			} else {
				this.battlers[i].sprite.posX -= 150;
			}
			this.battlers[i].sprite.setAnimation(2, true);
		}
		
		// Animate battle entrance.
		int frames = this.playTransition(true);
		if (!GameState.paused) {
			for (int i=frames; i<15; i++) {
				GameUtils.startFrameDelay();
				
				draw();
				g.flushBuffer();
				GameUtils.waitForDelay();
			}
		}
		
		// Wait for all units to finish entrance animation.
		for (int i=0; i<this.battlers.length; i++) {
			// After the walk, animation 3 plays on each unit and the loop runs while any unit is
			// still in it. A unit whose animation 3 has ended is switched to animation 0, which
			// ends the wait on the next frame.
			if (this.battlers[i] == null) continue;
			this.battlers[i].sprite.setAnimation(3, true);
		}
		boolean animationComplete = false;
		while (!animationComplete) {
			GameUtils.startFrameDelay();
			draw();
			
			animationComplete = true;
			for (int i=0; i<this.battlers.length; i++) {
				if (this.battlers[i] == null) continue;
				if (this.battlers[i].sprite.animation == 3) {
					animationComplete = false;
					if (this.battlers[i].sprite.animEnded)
						this.battlers[i].sprite.setAnimation(0, true);
				}
			}
			
			g.flushBuffer();
			GameUtils.waitForDelay();
		}
	}

	/**
	 * Displays transition to battle.
	 * 
	 * @param out If true, battle will begin.
	 * @return Total number of frames displayed.
	 */
	private int playTransition(boolean out) {
		// Draws the battle scene behind a black curtain whose edge moves 13 pixels every 60 ms,
		// and returns the number of frames drawn. With out true the edge starts at the right
		// screen edge and moves left until it passes -13; on a 240-pixel screen that is positions
		// 240 down to -7, which is 20 frames. With out false it moves right from 0 and ends on a
		// fully black screen.
		Graphics g = GameMain.getGraphics();
		
		// Transition speed.
		int step = 13;
		
		// In paused mode the curtain moves 40 pixels a frame, and units snap to their home
		// positions because the walk-in below is skipped.
		if (GameState.paused) {
			step = 40;
			for (int i=0; i<this.battlers.length; i++) {
				if (this.battlers[i] == null) continue;
				this.battlers[i].sprite.posX = this.battlers[i].posX;
				this.battlers[i].sprite.posY = this.battlers[i].posY;
			}
		}
		
		int rightBound = GameCanvas2.screenWidth;
		
		int pos = 0;
		if (out) pos = rightBound;
		int count = 0;
		while (pos >= -step && pos <= rightBound) {
			if (count < 15 && out && !GameState.paused) {
				// Walk units in.
				for (int i=0; i<this.battlers.length; i++) {
					if (this.battlers[i] == null) continue;
					if (this.battlers[i].camp == 0) {
						this.battlers[i].sprite.posX -= 10;
					} else {
						this.battlers[i].sprite.posX += 10;
					}
				}
			}
			
			count++;
			draw();
			g.setColor(0x000000);
			// Besides the solid area up to the edge, two thin bars trail it: one 9 pixels wide at
			// edge+3 and one 4 pixels wide at edge+19.
			g.fillRect(0, 0, pos, GameCanvas2.screenHeight);
			g.fillRect(pos + 3, 0, 9, GameCanvas2.screenHeight);
			g.fillRect(pos + 3 + 9 + 7, 0, 4, GameCanvas2.screenHeight);

			if (out) {
				pos -= step;
			} else {
				pos += step;
			}
			
			GameMain.getCanvas().flushBuffer();
			
			GameMain.waitMillis(60L);
		}
		
		if (!out) {
			g.setColor(0x000000);
			g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
			GameMain.getCanvas().flushBuffer();
		}
		
		return count;
	}
	
	/* =========================================================================
	 * 显示渲染
	 */
	
	public void draw() {
		// Draws one full frame without flushing: the background, the units with bars and effects,
		// the command panel and popups, then damage popups. Callers flush and pace the frame
		// themselves.
		drawBackground();
		drawUnits();
		drawCommandPanel();
		DamagePopup.updateAll();
	}
	
	private void drawBackground() {
		GameMain.getCanvas().getGraphics().drawImage(this.background, 0, 0, 0);
	}
	
	private void drawUnits() {
		// The pulse steps once per drawn frame, so its speed follows the frame rate.
		this.pulseOffset += this.pulseStep;
		if (this.pulseOffset == 0 || this.pulseOffset == 100) {
			this.pulseStep = -this.pulseStep;
		}
		
		BitmapFont arrow = GameMain.arrowSprite;
		Graphics g = GameMain.getCanvas().getGraphics();
		g.setColor(0x000000);
		
		if (!GameState.paused) {
			// Draw shadows.
			for (int i=0; i<MAX_SLOTS; i++) {
				if (this.battlers[i] == null) continue;
				BitmapFont ms = this.battlers[i].sprite;
				// The shadow ellipse is three quarters of the sprite width (9 when the width is
				// not positive) and a third of that high, centred 2 pixels above the sprite
				// position.
				int width = ms.getWidth() * 3 / 4;
				if (width <= 0) width = 9;
				int height = width / 3;
				g.fillArc(ms.posX - width / 2, 
						ms.posY - height / 2 - 2, 
						width, height, 0, 360);
			}
		}
		
		// Draw units ordered by depth.
		for (int i=0; i<MAX_SLOTS; i++) {
			this.unitDrawn[i] = false;
		}
		this.drawIndex = -1;
		// Depth sort by repeated selection. Each pass picks the undrawn unit with the smallest
		// sprite Y, so units higher on screen are drawn first and are overlapped by lower ones.
		// There are slotCount passes, one unit per pass.
		for (int i=0; i<this.slotCount; i++) {
			for (int j=0; j<MAX_SLOTS; j++) {
				if (this.battlers[j] == null || this.unitDrawn[j]) continue;
				if (this.drawIndex < 0 || this.unitDrawn[this.drawIndex] 
				          || (this.drawIndex >= 0 && this.battlers[j].sprite.posY < this.battlers[this.drawIndex].sprite.posY)) {
					this.drawIndex = j;
				}
			}
			if (this.drawIndex >= 0) {
				// Draw unit.
				boolean advanceFrame = true;
				// Status effects 10, 8 and 4 are looked up in that order, and the first one found
				// decides. While it is active the unit's animation is frozen; for effects 8 and 4
				// the unit is also drawn shifted by randomInt(-1, 1) pixels each frame.
				StatusEffect atr3 = StatusEffect.findEffect(this.battlers[this.drawIndex], 10);
				if (atr3 == null)
					atr3 = StatusEffect.findEffect(this.battlers[this.drawIndex], 8);
				if (atr3 == null)
					atr3 = StatusEffect.findEffect(this.battlers[this.drawIndex], 4);
				
				int dir = 0;
				if (atr3 != null && atr3.active) {
					advanceFrame = false;
					if (atr3.effectType != 10) {
						dir = GameUtils.randomInt(-1, 1);
					}
				}
				
				// The death and formation sprites of this slot are drawn under the unit only while
				// switched on.
				if (this.dieSprites[this.drawIndex].interactive) {
					this.dieSprites[this.drawIndex].draw(g, 0, 0);
					this.dieSprites[this.drawIndex].advanceFrame();
				}
				if (this.formationSprites[this.drawIndex].interactive) {
					this.formationSprites[this.drawIndex].draw(g, 0, 0);
					this.formationSprites[this.drawIndex].advanceFrame();
				}
				this.battlers[this.drawIndex].sprite.draw(g, dir, 0);
				if (advanceFrame)
					this.battlers[this.drawIndex].sprite.advanceFrame();
				
				// Draw buffs.
				StatusEffect.paintEffects(g, this.battlers[this.drawIndex]);
				
				// Draw bars.
				drawBars(g, this.battlers[this.drawIndex]);

				// Draw chosen action icons.
				if (this.selecting && this.battlers[this.drawIndex].camp == 0 
						&& this.battlers[this.drawIndex].hp > 0) {
					// The action icon appears only for living party units that have chosen an
					// action, and only during command selection.
					if (this.battlers[this.drawIndex].acted) {
						this.bonusIcons[this.drawIndex].draw(g, 0, 0);
						this.bonusIcons[this.drawIndex].advanceFrame();
					}
				}
				
				// Hightlight targets.
				if (this.battlers[this.drawIndex].highlighted) {
					// The target arrow sits half the unit's frame height above its home Y, 40
					// pixels outside the unit: to the right of enemies, flipped, and to the left
					// of party units.
					arrow.posY = this.battlers[this.drawIndex].posY 
							- this.battlers[this.drawIndex].sprite.getFrameHeight(0) / 2;
					if (this.battlers[this.drawIndex].camp != 0) {
						arrow.flipX = true;
						arrow.posX = this.battlers[this.drawIndex].posX + 10 * 4;
					} else {
						arrow.flipX = false;
						arrow.posX = this.battlers[this.drawIndex].posX - 10 * 4;
					}
					arrow.draw(g, 0, 0);
				}
				
				this.unitDrawn[this.drawIndex] = true;
			}
		}
		arrow.advanceFrame();
	}
	
	private void drawBars(Graphics g, Actor ls) {
		// Bars stop drawing once death animation 11 has finished. maxHp and maxMp must be
		// non-zero, since both are divisors here.
		if (ls.sprite.animation == 11 && ls.sprite.animEnded)
			return;
			
		int y = ls.sprite.posY 
			+ ls.sprite.getFrameTop(0) - 4;

		// Bar width follows the first frame width, but widths above 60 become 50 and widths below
		// 20 become 20. A 70-pixel sprite gets a 50-pixel bar, and a 40-pixel one keeps 40.
		int width = ls.sprite.getFrameWidth(0);
		if (width > 60) width = 50;
		else if (width < 20) width = 20;
		
		// Draw health bars.
		g.setColor(0x000000);
		g.fillRect(ls.sprite.posX - width / 2 - 1, 
				y - 1, 
				width + 1, 
				6);
		
		if (!GameState.paused) {
			g.setColor(0xFFFFFF);
			g.drawRect(ls.sprite.posX - width / 2 - 1, 
					y - 1, 
					width + 1, 
					6);
			
			// Outside paused mode, a trailing bar is drawn first at lagHp's share. It pulses from
			// grey 155 to white 255 with pulseOffset, so HP just lost shows beyond the coloured
			// bar.
			this.barValues[0] = ls.lagHp * 100 / ls.maxHp;
			this.barValues[1] = 255 * this.barValues[0] / 100;
			this.barValues[2] = width * this.barValues[0] / 100;
			this.barValues[3] = 255 - this.barValues[1];
			g.setColor(155 + this.pulseOffset, 155 + this.pulseOffset, 155 + this.pulseOffset);
			g.fillRect(ls.sprite.posX - width / 2, 
				y, 
				this.barValues[2], 
				3);
		}
			
		// The coloured bar shows displayHp as a percentage, shading from red to green. For 30 of
		// 120 HP: 25 percent, green 63, red 192, and 10 pixels of a 40-pixel bar.
		this.barValues[0] = ls.displayHp * 100 / ls.maxHp;
		this.barValues[1] = 255 * this.barValues[0] / 100;
		this.barValues[2] = width * this.barValues[0] / 100;
		this.barValues[3] = 255 - this.barValues[1];
		g.setColor(this.barValues[3], this.barValues[1], 0);
		g.fillRect(ls.sprite.posX - width / 2, 
				y, 
				this.barValues[2], 
				3);

		// The trailing HP is updated once for every frame in which this unit's bars are drawn.
		ls.updateLagHp();
		
		// Draw mana bar.
		this.barValues[0] = ls.mp * 100 / ls.maxMp;
		// The mana bar is 2 pixels high, under the HP bar. For example, 25 of 50 MP on a 40-pixel
		// bar fills 20 pixels.
		this.barValues[1] = width * this.barValues[0] / 100;
		g.setColor(0x0000FF);
		g.fillRect(ls.sprite.posX - width / 2,
				y + 3, 
				this.barValues[1], 
				2);
	}
	

	/**
	 * Sets the icon for a party unit's chosen action; enemies and empty slots are ignored. Kind 1
	 * shows animation 3, kind 2 shows 4, kind 6 shows 5 and kind 4 shows 6. Attack (kind 0) and
	 * capture (kind 5) icons also encode the target by counting the non-party units in slots
	 * before it. With any other kind the previous animation stays, but the icon is still moved.
	 */
	private void updateActionIcon(int slot) {
		Actor ls = this.battlers[slot];
		if (ls == null || ls.camp != 0) return;
		
		if (ls.actionState.kind == 0) {
			// Example: with enemies in slots 3, 4 and 5 and the target in slot 4, one enemy comes
			// before it, so an attack uses animation 1 and a capture uses animation 8.
			int aimIndex = 0;
			for (int i=0; i<this.battlers.length; i++) {
				if (this.battlers[i] == ls.actionState.targets[0]) {
					break;
				}
				if (this.battlers[i] == null || this.battlers[i].camp == 0) continue;
				aimIndex++;
			}
			this.bonusIcons[slot].setAnimation(aimIndex, true);
		} else if (ls.actionState.kind == 1) {
			this.bonusIcons[slot].setAnimation(3, true);
		} else if (ls.actionState.kind == 2) {
			this.bonusIcons[slot].setAnimation(4, true);
		} else if (ls.actionState.kind == 6) {
			this.bonusIcons[slot].setAnimation(5, true);
		} else if (ls.actionState.kind == 5) {
			int aimIndex = 0;
			for (int i=0; i<this.battlers.length; i++) {
				if (this.battlers[i] == ls.actionState.targets[0]) {
					break;
				}
				if (this.battlers[i] == null || this.battlers[i].camp == 0) continue;
				aimIndex++;
			}
			this.bonusIcons[slot].setAnimation(7 + aimIndex, true);
		} else if (ls.actionState.kind == 4) {
			this.bonusIcons[slot].setAnimation(6, true);
		}
		
		this.bonusIcons[slot].posX = ls.posX - 12;
		this.bonusIcons[slot].posY = ls.posY;
	}
	
	/**
	 * Draws the summon button only when the second transfer flag and summonAllowed both hold, then
	 * draws the command panel and slides it one 30-pixel step per frame. Since 60 is two steps,
	 * the panel lands exactly on either rest position.
	 */
	private void drawCommandPanel() {
		GameCanvas2 g = GameMain.getCanvas();
		Graphics gg = g.getGraphics();
		// Draw the summon button when available.
		if (GameState.transferFlags[1] && this.summonAllowed) {
			this.battleUiSprite.setAnimation(2, true);
			// The button X is restX - drawX, so it moves opposite to the panel: 0 when the panel
			// is open and -60 when it is closed.
			this.battleUiSprite.drawSprite(gg, -this.drawX + this.restX, GameCanvas2.screenHeight);
		}

		// Draw the command panel.
		this.battleUiSprite.setAnimation(1, true);
		this.battleUiSprite.drawSprite(gg, this.drawX, GameCanvas2.screenHeight);
		
		if (this.panelOpen && this.drawX != this.restX) {
			this.drawX -= 30;
		} else if (!this.panelOpen && this.drawX != this.restX + 60) {
			this.drawX += 30;
		}
		
		// Draw text popups.
		if (!GameState.paused) {
			for (int i=0; i<this.popupActive.length; i++) {
				this.drawPopup(i);
			}
		}
	}
	
	/**
	 * Slides an active popup one line height per frame toward its rest place two lines above the
	 * screen bottom. addPopup starts it two lines below the screen, so it arrives after four
	 * frames.
	 */
	private void drawPopup(int i) {
		Graphics g = GameMain.getCanvas().getGraphics();
		if (!this.popupActive[i]) return;
		
		if (this.popupRising[i] && this.popupY[i] != GameCanvas2.screenHeight + GameCanvas2.lineHeight) {
			this.popupY[i] += GameCanvas2.lineHeight;
		} else if (this.popupRising[i] && this.popupY[i] == GameCanvas2.screenHeight + GameCanvas2.lineHeight * 2) {
			this.popupActive[i] = false;
		} else if (!this.popupRising[i] && this.popupY[i] != GameCanvas2.screenHeight - GameCanvas2.lineHeight * 2) {
			this.popupY[i] -= GameCanvas2.lineHeight;
		}
		
		// A party unit shows its name and its HP and MP as current/max. An enemy shows its name,
		// its level and an icon frame chosen by spLevel + 7. Without a unit, the title and text
		// are shown.
		if (this.popupUnits[i] != null) {
			if (this.popupUnits[i].camp == 0) {
				BattleUi.drawPanel(this.popupX[i], this.popupY[i], 
						60, GameCanvas2.lineHeight * 2);
				GameUtils.drawOutlinedText(g, this.popupUnits[i].name, this.popupX[i] + 30,
						this.popupY[i], 0, 
						0xFFFFFF, 2 | 1);
				BattleUi.drawDigits(this.popupUnits[i].hp + "/" + this.popupUnits[i].maxHp, 
						this.popupX[i], this.popupY[i] + GameCanvas2.lineHeight / 2);
				BattleUi.drawDigits(this.popupUnits[i].mp + "/" + this.popupUnits[i].maxMp, 
						this.popupX[i], this.popupY[i] + GameCanvas2.lineHeight);
			} else if (this.popupUnits[i].camp == 1) {
				BattleUi.drawPanel(this.popupX[i], this.popupY[i], 
						60, GameCanvas2.lineHeight * 2);
				GameUtils.drawOutlinedText(g, this.popupUnits[i].name, this.popupX[i] + 30,
						this.popupY[i], 0, 
						0xFFFFFF, 2 | 1);
				String level = new StringBuffer().append("LV:")
					.append(this.popupUnits[i].level).toString();
				BattleUi.drawOutlinedTextAligned(g, this.popupX[i] + 5, this.popupY[i] + GameCanvas2.lineHeight, 
						0xFFE63A, 0x000000, level, 0x10 | 2);
				BattleUi.drawSprite(BattleUi.getIcon(1), this.popupX[i] + GameCanvas2.smallFont.stringWidth(level) + 5, 
						this.popupY[i] + GameCanvas2.lineHeight + BattleUi.getIcon(1).getFrameHeight(this.popupUnits[i].spLevel + 7) / 2, 
						this.popupUnits[i].spLevel + 7);
			}
		} else {
			BattleUi.drawPanel(this.popupX[i], this.popupY[i], 
					60, GameCanvas2.lineHeight * 2);
			GameUtils.drawOutlinedText(g, this.popupTitles[i], this.popupX[i] + 30,
					this.popupY[i], 0, 
					0xFFFFFF, 2 | 1);
			BattleUi.drawOutlinedTextAligned(g, this.popupX[i] + 30, 
					this.popupY[i] + GameCanvas2.lineHeight, 0xFFE63A, 0x000000, 
					this.popupTexts[i], 2 | 1);
		}
	}
	
	public void showUnitPopup(Actor ls, int x, boolean persist) {
		if (GameState.paused) return;
		addPopup(null, null, ls, x, persist);
	}
	
	public void showTextPopup(String title, String text, int x, boolean persist) {
		if (GameState.paused) return;
		addPopup(title, text, null, x, persist);
	}
	
	/**
	 * Fills the first inactive slot among the first five. When those five are all active, the
	 * search stops at the last slot, which is overwritten even if it is active. In paused mode no
	 * popup is added.
	 */
	private void addPopup(String title, String text, Actor ls, int x, boolean persist) {
		if (GameState.paused) return;
		
		int slot = 0;
		for (; slot < this.popupActive.length - 1; slot++) {
			if (!this.popupActive[slot]) break;
		}
		this.popupPersistent[slot] = persist;
		this.popupTitles[slot] = title;
		this.popupTexts[slot] = text;
		this.popupUnits[slot] = ls;
		this.popupX[slot] = x;
		this.popupY[slot] = GameCanvas2.screenHeight + GameCanvas2.lineHeight * 2;
		this.popupActive[slot] = true;
		this.popupRising[slot] = false;
	}
	
	/**
	 * Clears every persistent flag so the next clearPopups also removes those popups. Callers use
	 * unpinPopups followed by clearPopups to empty all popups.
	 */
	public void unpinPopups() {
		if (GameState.paused) return;
		for (int i=0; i<this.popupPersistent.length; i++)
			this.popupPersistent[i] = false;
	}
	
	/**
	 * Removes only non-persistent popups, so a pinned title popup stays while the unit popup
	 * beside it is replaced.
	 */
	public void clearPopups() {
		if (GameState.paused) return;
		for (int i=0; i<this.popupActive.length; i++) {
			if (!this.popupPersistent[i]) {
				this.popupUnits[i] = null;
				this.popupX[i] = 0;
				this.popupY[i] = 0;
				this.popupTitles[i] = null;
				this.popupTexts[i] = null;
				this.popupActive[i] = false;
			}
		}
	}
	
	private void setPanelOpen(boolean open) {
		this.panelOpen = open;
	}

	/* =========================================================================
	 * 场景切换支持
	 */

	private void clearBattlers() {
		// Disposes each battler's sprite, empties all six slots and resets slotCount to 0.
		for (int i=0; i<this.battlers.length; i++) {
			if (this.battlers[i] != null) {
				this.battlers[i].disposeSprite();
			}
			this.battlers[i] = null;
		}
		this.slotCount = 0;
	}
	
	/* =========================================================================
	 * 动作执行
	 */
	
	private void resetActions() {
		
		// Creates the twelve records on first use and resets all of them to finished each round,
		// so animateActions sees only steps queued since the last reset.
		for (int i=0; i<this.actionQueue.length; i++) {
			if (this.actionQueue[i] == null) {
				this.actionQueue[i] = new BattleAction();
			}
			this.actionQueue[i].reset();
		}
		this.actionCount = 0;
	}
	
	/* =========================================================================
	 * 战斗主循环
	 */

	private int selectSide(int side) {
		// Highlights every unit on one side and waits. isBackPressed accepts and returns the side;
		// isRightSoftPressed cancels and returns -1. The highlights stay set for the caller to
		// clear.
		GameCanvas2 g = GameMain.getCanvas();
		g.getGraphics();
		
		boolean done = false;
		int index = side;
		
		this.clearHighlights();
		for (int i=0; i<this.battlers.length; i++) {
			if (this.battlers[i] == null || this.battlers[i].camp != side) continue;
			this.battlers[i].highlighted = true;
		}
		while (!done) {
			GameUtils.startFrameDelay();
			
			draw();
			
			g.flushBuffer();
			
			if (GameCanvas2.isBackPressed()) {
				done = true;
			} else if (GameCanvas2.isRightSoftPressed()) {
				done = true;
				index = -1;
			}
			
			GameUtils.waitForDelay();
		}
		
		return index;
	}

	/**
	 * Moves a cursor over units and returns a slot: isBackPressed accepts the current slot, and
	 * isRightSoftPressed returns 6, which callers compare against. A non-negative side locks the
	 * cursor to that side; -1 starts on targetIndex's side and lets keys 64 and 4 switch sides.
	 * popupMode 1 or 2 shows the unit under the cursor at one of two popup positions, and 0 shows
	 * none.
	 */
	private int selectTarget(int side, int targetIndex, boolean avoidZeroHp, int popupMode) {
		GameCanvas2 g = GameMain.getCanvas();
		boolean done = false;
		int index = targetIndex;
		
		int ogSide = 0;
		
		if (side >= 0) ogSide = side;
		else if (this.battlers[targetIndex] != null)
			ogSide = this.battlers[targetIndex].camp;
		
		// If the starting slot is empty or on the wrong side, the cursor jumps to the first unit
		// of the side, skipping dead ones when avoidZeroHp is set.
		if (this.battlers[index] == null 
				|| this.battlers[index].camp != ogSide) {
			index = findFirst(ogSide, avoidZeroHp);
		}
		
		if (popupMode == 1) {
			this.clearPopups();
			this.showUnitPopup(this.battlers[index], 3 + BattleUi.layoutOffsets[5], false);
		} else if (popupMode == 2) {
			this.clearPopups();
			this.showUnitPopup(this.battlers[index], battleUiSprite.getFrameWidth(1) + 5 + BattleUi.layoutOffsets2[3] + BattleUi.itemCounts[1], false);
		}
		
		while (!done) {
			GameUtils.startFrameDelay();
			
			draw();
			
			g.flushBuffer();
			
			// Key 1 steps to the previous slot and key 16 to the next. A slot that is empty, on
			// another side, or dead while avoidZeroHp is set is passed over by searching onward
			// with wraparound.
			if (GameCanvas2.isPressed(1)) {
				if (--index < 0 || this.battlers[index] == null 
						|| this.battlers[index].camp != ogSide
						|| (avoidZeroHp && this.battlers[index].hp <= 0)) {
					index = this.findPrevious(ogSide, avoidZeroHp, index);
				}
				if (popupMode == 2) {
					this.clearPopups();
					this.showUnitPopup(this.battlers[index], battleUiSprite.getFrameWidth(1) + 5 + BattleUi.layoutOffsets2[3] + BattleUi.itemCounts[1], false);
				} else if (popupMode == 1) {
					this.clearPopups();
					this.showUnitPopup(this.battlers[index], 3 + BattleUi.layoutOffsets[5], false);
				}
			} else if (GameCanvas2.isPressed(16)) {
				index++;
				if (index >= this.battlers.length || this.battlers[index] == null 
						|| this.battlers[index].camp != ogSide
						|| (avoidZeroHp && this.battlers[index].hp <= 0)) {
					index = findNext(ogSide, avoidZeroHp, index);
				}
				if (popupMode == 2) {
					this.clearPopups();
					this.showUnitPopup(this.battlers[index], battleUiSprite.getFrameWidth(1) + 5 + BattleUi.layoutOffsets2[3] + BattleUi.itemCounts[1], false);
				} else if (popupMode == 1) {
					this.clearPopups();
					this.showUnitPopup(this.battlers[index], 3 + BattleUi.layoutOffsets[5], false);
				}
			} else if (GameCanvas2.isPressed(64) 
					|| GameCanvas2.isPressed(4)) {
				ogSide = (ogSide + 1) % 2;
				if (side >= 0) ogSide = side;
				index = findFirst(ogSide, avoidZeroHp);
				if (popupMode == 2) {
					this.clearPopups();
					this.showUnitPopup(this.battlers[index], battleUiSprite.getFrameWidth(1) + 5 + BattleUi.layoutOffsets2[3] + BattleUi.itemCounts[1], false);
				} else if (popupMode == 1) {
					this.clearPopups();
					this.showUnitPopup(this.battlers[index], 3 + BattleUi.layoutOffsets[5], false);
				}
			}
			// Highlights are rebuilt every frame, so only the cursor slot carries the arrow.
			this.clearHighlights();
			this.highlight(index);
			
			if (GameCanvas2.isBackPressed()) {
				done = true;
			} else if (GameCanvas2.isRightSoftPressed()) {
				done = true;
				index = 6;
				this.unpinPopups();
				this.clearPopups();
				if (popupMode == 2 && index != 6) {
					this.clearPopups();
					this.showUnitPopup(this.battlers[index], battleUiSprite.getFrameWidth(1) + 5 + BattleUi.layoutOffsets2[3] + BattleUi.itemCounts[1], false);
				} else if (popupMode == 1 && index != 6) {
					this.clearPopups();
					this.showUnitPopup(this.battlers[index], 3 + BattleUi.layoutOffsets[5], false);
				}
			}
			
			GameUtils.waitForDelay();
		}
		
		return index;
	}
	
	/**
	 * Returns the lowest slot holding a non-removed unit of the side (a living one if avoidZeroHp
	 * is set), or -1 when none qualifies.
	 */
	private int findFirst(int side, boolean avoidZeroHp) {
		for (int i=0; i<6; i++) {
			if (this.battlers[i] == null || this.battlers[i].camp != side) continue;
			if (this.battlers[i].removed) continue;
			if ((avoidZeroHp && this.battlers[i].hp > 0) || !avoidZeroHp)
				return i;
		}
		return -1;
	}
	
	/**
	 * Searches from current upward, then wraps to slot 0, and returns 6 when no unit qualifies.
	 * With enemies in slots 3 to 5 and current at 6, the first loop does nothing and the wrap
	 * returns 3.
	 */
	private int findNext(int side, boolean avoidZeroHp, int current) {
		for (int i=current; i < this.battlers.length; i++) {
			if (this.battlers[i] == null 
					|| this.battlers[i].camp != side) continue;
			if (this.battlers[i].removed) continue;
			if ((avoidZeroHp && this.battlers[i].hp > 0) || !avoidZeroHp)
				return i;
		}
		
		// Wrap around
		for (int i=0; i < this.battlers.length; i++) {
			if (this.battlers[i] == null 
					|| this.battlers[i].camp != side) continue;
			if (this.battlers[i].removed) continue;
			if ((avoidZeroHp && this.battlers[i].hp > 0) || !avoidZeroHp)
				return i;
		}
		
		return 6;
	}
	
	/**
	 * Mirror of findNext: searches from current downward, then from slot 5 down, and returns 6 if
	 * none qualifies. With current at -1 the first loop does nothing and the wrap starts from the
	 * top.
	 */
	private int findPrevious(int side, boolean avoidZeroHp, int current) {
		for (int i=current; i >= 0; i--) {
			if (this.battlers[i] == null 
					|| this.battlers[i].camp != side) continue;
			if (this.battlers[i].removed) continue;
			if ((avoidZeroHp && this.battlers[i].hp > 0) || !avoidZeroHp)
				return i;
		}
		
		// Wrap around
		for (int i=this.battlers.length - 1; i >= 0; i--) {
			if (this.battlers[i] == null 
					|| this.battlers[i].camp != side) continue;
			if (this.battlers[i].removed) continue;
			if ((avoidZeroHp && this.battlers[i].hp > 0) || !avoidZeroHp)
				return i;
		}
		
		return 6;
	}
	
	private void resetStates() {
		// Clear temporary states.
		for (int i=0; i< this.battlers.length; i++) {
			// Units with a positive statusFlag keep their current action state; every other unit
			// starts the round with a cleared one.
			if (this.battlers[i] == null || this.battlers[i].statusFlag > 0) continue;
			this.battlers[i].actionState.reset();
		}
	}
	
	/* =========================================================================
	 * 战斗循环
	 */
	
	private static final int END_LOSE = 0;
	/**
	 * These three values are what battleLoop returns and startBattle passes on; END_WIN also
	 * decides whether captured units are stored.
	 */
	private static final int END_WIN = 1;
	private static final int END_ESCAPED = 2;

	/**
	 * Slot count used by the loops below; every per-slot array in this class is sized 6 to match.
	 */
	private static final int MAX_SLOTS = 6;
	
	/**
	 * Plays rounds until one of them ends the battle. Each round clears the queue and action
	 * states, lets every living unit pick an automatic action, lets the player choose commands,
	 * then settles and replays the round. The loss check runs before the win check, so a round
	 * that leaves no living unit on either side counts as a loss.
	 */
	private int battleLoop() {
		int endState = 0;
		boolean marker = false;
		
		this.firstRound = true;
		this.stopRequested = false;
		
		while (!marker) {
			this.resetActions();
			this.resetStates();
			this.planActions();
			this.selectCommands();
			
			if (!this.summonUsed) {
				this.executeRound();
				this.animateActions();
				
				// Play death animation for fallen units.
				for (int i=0; i<this.battlers.length; i++) {
					// A unit at 0 HP whose death sprite is not yet on gets its death animation
					// here, which covers any fallen unit the replay did not switch on.
					if (this.battlers[i] == null || this.battlers[i].hp > 0) continue;
					if (!this.dieSprites[i].interactive) {
						this.battlers[i].sprite.setAnimation(11, true);
						this.battlers[i].sprite.loop = false;
						this.dieSprites[i].interactive = true;
						this.dieSprites[i].posX = this.battlers[i].posX;
						this.dieSprites[i].posY = this.battlers[i].posY;
						this.battlers[i].sprite.posX = this.battlers[i].posX;
						this.battlers[i].sprite.posY = this.battlers[i].posY;
						this.dieSprites[i].setAnimation(0, true);
						this.dieSprites[i].loop = false;
					}
				}
			} else {
				// After a summon the round is not played. Every enemy's HP is set to 0, so the win
				// check below ends the battle.
				for (int i=0; i<this.battlers.length; i++) {
					if (this.battlers[i] == null || this.battlers[i].camp != 1) continue;
					this.battlers[i].hp = 0;
				}
			}
			
			if (!this.hasLiving(0)) { 
				// Lose
				endState = END_LOSE;
				roundCount = 0;
				marker = true;
				continue;
			}
			
			if (!this.hasLiving(1)) { 
				// Win
				endState = END_WIN;
				roundCount++;
				this.showVictory();
				marker = true;
				continue;
			}

			// Escape is checked last, so a round in which an escape succeeds but a side is wiped
			// out ends as that win or loss.
			if (this.stopRequested) {
				endState = END_ESCAPED;
				roundCount = 0;
				marker = true;
			}
		}
		
		return endState;
	}

	/**
	 * Builds the victory text, awards experience and drops, and shows the results. Reward-bearing
	 * enemies are the slots that do not hold a party unit and have a positive slotBonus, empty
	 * slots included. At most three may exist, since lc holds three drop-roll inputs, and unused
	 * inputs stay -1.
	 */
	private void showVictory() {
		// Show battle ended "popup".
		String endText = "<CENTER><FONT=3>战斗胜利！<FONT=0><LEFT><HALFBR>";
		
		String[] upText = new String[3];
		int[] lc = {-1, -1, -1};
		int enemyCount = 0;
		int allyCount = 0;
		for (int i=0; i<this.battlers.length; i++) {
			if (this.battlers[i] != null && this.battlers[i].camp == 0) {
				allyCount++;
			} else if (this.slotBonus[i] > 0) { 
				lc[enemyCount++] = this.slotTypes[i];
			}
		}
		int[] drops = ItemData.rollDrops(lc[0], lc[1], lc[2]);
		int xpBonus = 1;
		// The lifetime counter grows by the number of reward-bearing enemies; the achievement
		// checks at the end read it.
		GameState.counter += (long) enemyCount;
		int units = 0;
		for (int i=0; i<this.battlers.length; i++) {
			if (this.battlers[i] == null || this.battlers[i].camp != 0
					|| this.battlers[i].hp <= 0) continue;
			int xp = 0;
			int gXp = 0;
			
			// Each living party unit sums, for every reward-bearing enemy of reward level b, (8 +
			// 2b) * (10 - own level + b) / 10. A level 3 unit against b = 5 gets 18 * 12 / 10 =
			// 21, while a level 20 unit against the same enemy gets 18 * -5 / 10 = -9. The sum is
			// multiplied by expMultiplier, and a negative total becomes 0.
			for (int j=0; j<this.slotBonus.length; j++) {
				if (this.slotBonus[j] <= 0) continue;
				int cp1 = (8 + 2 * this.slotBonus[j]) 
						* (10 - this.battlers[i].level 
								+ this.slotBonus[j]) / 10;
				gXp += cp1;
			}
			xp = GameState.expMultiplier * xpBonus * gXp;
			if (xp < 0) xp = 0;
			
			// gainExp returns the number of levels gained. Only when it is positive is a level-up
			// text built, stored by this unit's order among the living party units.
			int addedLevels = this.battlers[i].gainExp(xp);
			if (addedLevels > 0) {
				// Show level gained text.
				int fromLevel = this.battlers[i].level - addedLevels;
				int toLevel = this.battlers[i].level;
				upText[units] = new StringBuffer()
					.append("<FONT=3>")
					.append(this.battlers[i].name)
					.append("升级了！<FONT=0><BR>LV")
					.append(fromLevel).append(" -> LV")
					.append(toLevel).append("<BR>")
					.toString();
					
				// Rank is level / 10, and the new rank is capped at 5. Going from level 9 to 12
				// moves rank 0 to 1 and adds one slot line; going from 55 to 61 gives ranks 5 and
				// 5, so no line.
				int fromRank = fromLevel / 10;
				int toRank = toLevel / 10;
				if (toRank > 5)
					toRank = 5;
				int rankDiff = toRank - fromRank;
				if (rankDiff > 0)
					upText[units] = new StringBuffer().append(upText[units])
						.append("符文槽 +").append(rankDiff).append("<BR>").toString();
				
				// Each stat line shows the role's per-level growth times the levels gained. HP
				// always gets a line; the other stats get one only when their growth is positive.
				upText[units] = new StringBuffer()
					.append(upText[units])
					.append("生命 +").append(ItemData.getMonsterHp(this.battlers[i].roleId, true) * addedLevels)
					.append("<BR>").toString();
				
				if (ItemData.getMonsterMp(this.battlers[i].roleId, true) > 0) {
					upText[units] = new StringBuffer()
						.append(upText[units])
						.append("魔法 +").append(ItemData.getMonsterMp(this.battlers[i].roleId, true) * addedLevels)
						.append("<BR>").toString();
				}
				if (ItemData.getMonsterAttack(this.battlers[i].roleId, true) > 0) {
					upText[units] = new StringBuffer()
						.append(upText[units])
						.append("攻击 +").append(ItemData.getMonsterAttack(this.battlers[i].roleId, true) * addedLevels)
						.append("<BR>").toString();
				}
				if (ItemData.getMonsterDefense(this.battlers[i].roleId, true) > 0) {
					upText[units] = new StringBuffer()
						.append(upText[units])
						.append("防御 +").append(ItemData.getMonsterDefense(this.battlers[i].roleId, true) * addedLevels)
						.append("<BR>").toString();
				}
				if (ItemData.getMonsterMagicAttack(this.battlers[i].roleId, true) > 0) {
					upText[units] = new StringBuffer()
						.append(upText[units])
						.append("魔攻 +").append(ItemData.getMonsterMagicAttack(this.battlers[i].roleId, true) * addedLevels)
						.append("<BR>").toString();
				}
				if (ItemData.getMonsterMagicDefense(this.battlers[i].roleId, true) > 0) {
					upText[units] = new StringBuffer()
						.append(upText[units])
						.append("魔防 +").append(ItemData.getMonsterMagicDefense(this.battlers[i].roleId, true) * addedLevels)
						.append("<BR>").toString();
				}
				if (ItemData.getMonsterSpeed(this.battlers[i].roleId, true) > 0) {
					upText[units] = new StringBuffer()
						.append(upText[units])
						.append("敏捷 +").append(ItemData.getMonsterSpeed(this.battlers[i].roleId, true) * addedLevels)
						.toString();
				}
				
				// Show progress text.
				upText[units] = new StringBuffer()
					.append(upText[units])
					.append("<BR>潜力 +").append(addedLevels)
					.toString();
			}
			
			// Show experience gained text.
			endText = new StringBuffer()
				.append(endText)
				.append("<BR><FONT=3>")
				.append(this.battlers[i].name)
				.append("<FONT=0>经验 +").append(xp)
				.toString();

			units++;
		}
		
		// Only drop ids above 0 count. Each adds one of that item to the inventory and its name to
		// the text, and the heading appears only if at least one id qualifies.
		if (drops != null && drops.length > 0) {
			boolean any = false;
			for (int i=0; i<drops.length; i++) {
				if (drops[i] > 0) {
					any = true;
					break;
				}
			}
			
			if (any) {
				endText = new StringBuffer()
					.append(endText)
					.append("<BR><BR><FONT=3>获得物品<FONT=0><HALFBR>")
					.toString();
				
				for (int i=0; i<drops.length; i++) {
					if (drops[i] <= 0) continue;
					GameState.addItemCount(drops[i], 1);
					endText = new StringBuffer()
						.append(endText)
						.append("<BR>")
						.append(ItemData.getKindName(drops[i]))
						.toString();
				}
			}
		}
		
		// Display final result.
		int[] rect = BattleUi.computeLayout(11, 10);
		BattleUi.showMessage(rect, endText, true);
		for (int i=0; i<upText.length; i++) {
			if (upText[i] != null)
				BattleUi.showMessage(rect, upText[i], true);
		}
		
		// Achievement thresholds: the lifetime enemy counter at 10, 50 and 10000, and the win
		// streak at 10 and 100.
		if (GameState.counter >= 10L)
			GameState.unlockAchievement(48);
		if (GameState.counter >= 50L)
			GameState.unlockAchievement(49);
		if (GameState.counter >= 10000L)
			GameState.unlockAchievement(50);
		if (roundCount >= 10)
			GameState.unlockAchievement(55);
		if (roundCount >= 100)
			GameState.unlockAchievement(56);
	}
	
	/** Whether the given side still has a living monster.
	 * 
	 * @param side
	 * @return True if a living monster remains. 
	 */
	private boolean hasLiving(int side) {
		// Returns true at the first non-empty slot of the side with HP above 0. A removed unit
		// still counts while its HP is positive.
		for (int i=0; i<this.battlers.length; i++) {
			if (this.battlers[i] == null || this.battlers[i].camp != side) continue;
			if (this.battlers[i].hp > 0)
				return true;
		}
		return false;
	}

	/**
	 * Lets the player assign commands before a round. The cursor can rest on any unit. Choosing a
	 * living party unit opens its command bar, choosing a fallen party unit offers a swap, and
	 * reaching slot 6 asks whether to start the round. Units carrying status effect 0 start marked
	 * as having acted.
	 */
	private void selectCommands() {
		boolean done = false;
		this.selecting = true;
		int index = findFirst(0, true);
		
		for (int i=0; i<this.battlers.length; i++) {
			if (this.battlers[i] == null) continue;
			this.battlers[i].acted = false;
			this.battlers[i].resetTurn();
			if (this.battlers[i] != null 
					&& StatusEffect.findEffect(this.battlers[i], 0) != null)
				this.battlers[i].acted = true;
		}
		
		while (!done) {
			this.setPanelOpen(true);
			
			// popupMode 2 shows the cursor unit's stats beside the command panel.
			index = selectTarget(-1, index, false, 2);
			
			// While the summon is available, key 4096 together with a true result from buyItem(10)
			// fires it at once and ends selection; battleLoop then skips the round.
			if (this.summonAllowed && GameState.transferFlags[1]) {
				GameMain.getCanvas();
				if (GameCanvas2.isPressed(4096) && GameState.buyItem(10)) {
					this.summonUsed = true;
					this.playSummon();
					break;
				}
			}
			
			this.setPanelOpen(false);
			
			// An index of 6 skips this block and goes to the start-round prompt below.
			if (index >= 0 && index < 6) {
				if (this.battlers[index].hp > 0) {
					// Choose a command.
					if (this.chooseCommand(index)) {
						// Command chosen
						this.battlers[index].acted = true;
						// After a command, the cursor moves to the next slot if that slot holds
						// another party unit, it is not slot 3, and some unit is still without a
						// command. When all have acted the cursor becomes 6; otherwise it wraps to
						// the first living party unit.
						if (index + 1 != 3 && this.battlers[index + 1] != null && 
								this.battlers[index + 1].camp == 0
								&& !this.allActed()
								) {
							index++; // Next unit
						} else if (allActed()) {
							index = 6;
						} else {
							// Wrap around
							index = findFirst(0, true);
						}
					}
				} else if (this.battlers[index].hp <= 0 && this.battlers[index].camp == 0) {
					// Replace the fallen monster.
					swapMonster(index);
				} else {
					// A fallen enemy under the cursor sends the cursor back to slot 0.
					index = 0;
				}
			}
			
			boolean endTurn = allActed();
			if (index == 6) {
				this.unpinPopups();
				this.clearPopups();
				this.draw();
				String msg = "开始行动？";
				if (!endTurn)
					msg = "没有设置的怪物会自动行动，开始行动吗？";
				for (int i=0; i<this.battlers.length; i++) {
					if (this.battlers[i] != null)
						this.battlers[i].highlighted = false;
				}
				
				// The first option starts the round. Living units not yet marked are then marked
				// as acted, one per drawn frame, so their icons appear in turn; planActions
				// already gave them actions. Any other answer returns the cursor to slot 0.
				if (0 == BattleUi.showChoiceMenuOpts(msg, GameState.yesNoOptions, false, true)) {
					// Confirm and start the round.
					done = true;
					
					if (!endTurn && !GameState.paused) {
						for (int i=0; i<this.battlers.length; i++) {
							if (this.battlers[i] != null && this.battlers[i].hp > 0 
									&& !this.battlers[i].acted && this.battlers[i].statusFlag <= 0) {
								this.battlers[i].acted = true;
								GameUtils.startFrameDelay();
								draw();
								GameMain.getCanvas().flushBuffer();
								GameUtils.waitForDelay();
							}
						}
					}
					continue;
				}
				index = 0;
			}
		}
		this.selecting = false;
	}
	
	/**
	 * Shows the screen filled with one colour for the given number of frames instead of a plain
	 * flush. The summon flashes with it.
	 */
	private void flashFlush(GameCanvas2 g, int color, int frames) {
		// Overwrites the frame just drawn with a solid colour, shows it, and holds it for 80 ms
		// per frame, so 2 frames give a 160 ms flash.
		g.getGraphics().setColor(color);
		g.getGraphics().fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
		g.flushBuffer();
		GameMain.waitMillis(80L * frames);
	}
	
	/** Plays the summon that strikes down every enemy.
	 */
	private void playSummon() {
		// Plays the summon in phases of fixed frame counts, with the skill sprite and its shadow
		// at the first anchor: intro, hold and windup, then a strike that shakes every living
		// enemy. Four more phases follow in which stepAndCheckExit is called on those enemies each
		// frame. The enemies are set to 1 HP with zero displayed HP, and battleLoop zeroes their
		// HP afterwards.
		this.unpinPopups();
		this.clearPopups();
		this.setPanelOpen(false);
		
		GameCanvas2 g = GameMain.getCanvas();
		Graphics gg = g.getGraphics();
		// The shadow ellipse is as wide as the skill sprite's first frame and a quarter of its
		// height.
		int width = this.skillSprite.getFrameWidth(0);
		int shadowWidth = width;
		int height = this.skillSprite.getFrameHeight(0);
		int shadowHeight = height / 4;
		int centerX = BattleUi.anchorSizes[0][0];
		int shadowX = centerX - width / 2;
		int centerY = BattleUi.anchorSizes[0][1] + height / 2;
		int shadowY = BattleUi.anchorSizes[0][1] + height / 2 - height / 4 + 5;
		
		this.skillSprite.setAnimation(3, true);
		
		// Alternating offsets of -2 and 2 pixels that shake enemies during the strike phase.
		byte[] jitter = {-2, 2};
		this.effectSprites[30].setAnimation(0, true);
		this.effectSprites[64].setAnimation(0, true);
		
		// The effect 30 and effect 64 sprites are advanced 16 and 20 frames ahead, so they start
		// partway into their animations.
		for (int i=0; i<16; i++)
			this.effectSprites[30].advanceFrame();
		for (int i=0; i<20; i++)
			this.effectSprites[64].advanceFrame();
		
		for (int i=0; i<6; i++) {
			GameUtils.startFrameDelay();
			draw();
			// Shadow
			gg.setColor(0x000000);
			gg.fillArc(shadowX, shadowY, shadowWidth, shadowHeight, 0, 360);
			
			// Draw effect
			if (i > 4) {
				this.effectSprites[30].drawSprite(gg, centerX, centerY);
			}
			
			this.skillSprite.drawSprite(gg, centerX, centerY);
			this.skillSprite.advanceFrame();
			// The sixth intro frame is replaced by a black flash of two frames.
			if (i == 5) {
				this.flashFlush(g, 0x000000, 2);
			} else {
				g.flushBuffer();
			}
			
			GameUtils.waitForDelay();
		}
		this.skillSprite.setAnimation(0, true);
		
		for (int i=0; i<5; i++) {
			GameUtils.startFrameDelay();
			draw();
			// Shadow
			gg.setColor(0x000000);
			gg.fillArc(shadowX, shadowY, shadowWidth, shadowHeight, 0, 360);
			
			// Draw effect
			this.effectSprites[30].drawSprite(gg, centerX, centerY);
			
			this.skillSprite.drawSprite(gg, centerX, centerY);
			this.skillSprite.advanceFrame();
			g.flushBuffer();
			
			GameUtils.waitForDelay();
		}
		
		this.skillSprite.setAnimation(4, true);
		for (int i=0; i<3; i++) {
			GameUtils.startFrameDelay();
			draw();
			// Shadow
			gg.setColor(0x000000);
			gg.fillArc(shadowX, shadowY, shadowWidth, shadowHeight, 0, 360);
			
			// Draw effect
			this.effectSprites[30].drawSprite(gg, centerX, centerY);
			
			this.skillSprite.drawSprite(gg, centerX, centerY);
			this.skillSprite.advanceFrame();
			
			g.flushBuffer();
			
			GameUtils.waitForDelay();
		}
		
		this.skillSprite.setAnimation(5, true);
		for (int i=0; i<battlers.length; i++) {
			if (battlers[i] == null || battlers[i].camp != 1
					|| battlers[i].hp <= 0 || battlers[i].removed) continue;
			battlers[i].sprite.setAnimation(10, true);
			// HP 1 keeps these enemies passing the hp filters of the following loops, so they keep
			// being shaken and stepped, while a displayed and trailing HP of 0 empties their bars.
			battlers[i].hp = 1;
			battlers[i].displayHp = 0;
			battlers[i].lagHp = 0;
		}
		for (int i=0; i<6; i++) {
			GameUtils.startFrameDelay();
			draw();
			for (int j=0; j<battlers.length; j++) {
				if (battlers[j] == null || battlers[j].camp != 1
						|| battlers[j].hp <= 0 || battlers[j].removed) continue;
				battlers[j].sprite.posX = battlers[j].posX + jitter[i % 2];
				this.effectSprites[64].drawSprite(gg, battlers[j].posX, battlers[j].posY);
			}
			this.effectSprites[64].advanceFrame();
			// Shadow
			gg.setColor(0x000000);
			gg.fillArc(shadowX, shadowY, shadowWidth, shadowHeight, 0, 360);
			
			// Draw effect
			this.effectSprites[30].drawSprite(gg, centerX, centerY);
			
			this.skillSprite.drawSprite(gg, centerX, centerY);
			this.skillSprite.advanceFrame();
			
			if (i == 0) {
				this.flashFlush(g, 0x000000, 2);
			} else {
				g.flushBuffer();
			}
			
			// Strike frames are held for 300 ms each instead of the usual frame pacing.
			GameUtils.waitMillis(300);
		}
		for (int i=0; i<5; i++) {
			GameUtils.startFrameDelay();
			draw();
			for (int j=0; j<battlers.length; j++) {
				if (battlers[j] == null || battlers[j].camp != 1
						|| battlers[j].hp <= 0 || battlers[j].removed) continue;
				battlers[j].stepAndCheckExit();
				this.effectSprites[64].drawSprite(gg, battlers[j].posX, battlers[j].posY);
			}
			this.effectSprites[64].advanceFrame();
			// Shadow
			gg.setColor(0x000000);
			gg.fillArc(shadowX, shadowY, shadowWidth, shadowHeight, 0, 360);
			
			// Draw effect
			this.effectSprites[30].drawSprite(gg, centerX, centerY);
			
			this.skillSprite.drawSprite(gg, centerX, centerY);
			this.skillSprite.advanceFrame();
			
			g.flushBuffer();
			
			GameUtils.waitForDelay();
		}
		
		this.skillSprite.setAnimation(6, true);
		for (int i=0; i<2; i++) {
			GameUtils.startFrameDelay();
			draw();
			for (int j=0; j<battlers.length; j++) {
				if (battlers[j] == null || battlers[j].camp != 1
						|| battlers[j].hp <= 0 || battlers[j].removed) continue;
				battlers[j].stepAndCheckExit();
				this.effectSprites[64].drawSprite(gg, battlers[j].posX, battlers[j].posY);
			}
			this.effectSprites[64].advanceFrame();
			// Shadow
			gg.setColor(0x000000);
			gg.fillArc(shadowX, shadowY, shadowWidth, shadowHeight, 0, 360);
			
			// Draw effect
			this.effectSprites[30].drawSprite(gg, centerX, centerY);
			
			this.skillSprite.drawSprite(gg, centerX, centerY);
			this.skillSprite.advanceFrame();
			
			g.flushBuffer();
			
			GameUtils.waitForDelay();
		}
		
		this.skillSprite.setAnimation(1, true);
		for (int i=0; i<6; i++) {
			GameUtils.startFrameDelay();
			draw();
			for (int j=0; j<battlers.length; j++) {
				if (battlers[j] == null || battlers[j].camp != 1
						|| battlers[j].hp <= 0 || battlers[j].removed) continue;
				battlers[j].stepAndCheckExit();
				this.effectSprites[64].drawSprite(gg, battlers[j].posX, battlers[j].posY);
			}
			this.effectSprites[64].advanceFrame();
			// Shadow
			gg.setColor(0x000000);
			gg.fillArc(shadowX, shadowY, shadowWidth, shadowHeight, 0, 360);
			
			// Draw effect
			this.effectSprites[30].drawSprite(gg, centerX, centerY);
			
			this.skillSprite.drawSprite(gg, centerX, centerY);
			this.skillSprite.advanceFrame();
			
			if (i == 4) {
				this.flashFlush(g, 0x000000, 2);
			} else {
				g.flushBuffer();
			}
			
			GameUtils.waitForDelay();
		}
		for (int i=0; i<3; i++) {
			GameUtils.startFrameDelay();
			draw();
			for (int j=0; j<battlers.length; j++) {
				if (battlers[j] == null || battlers[j].camp != 1
						|| battlers[j].hp <= 0 || battlers[j].removed) continue;
				battlers[j].stepAndCheckExit();
				this.effectSprites[64].drawSprite(gg, battlers[j].posX, battlers[j].posY);
			}
			this.effectSprites[64].advanceFrame();
			this.effectSprites[30].drawSprite(gg, centerX, centerY);
			
			g.flushBuffer();
			
			GameUtils.waitForDelay();
		}
	}
	
	/**
	 * @return Whether all live player monsters have acted.
	 */
	private boolean allActed() {
		// True when no living party unit with statusFlag 0 is still without a command, so units
		// that cannot act do not hold up the round.
		boolean endTurn = true;
		for (int i=0; i< this.battlers.length; i++) {
			if (this.battlers[i] == null || this.battlers[i].hp <= 0 
					|| this.battlers[i].acted || this.battlers[i].camp != 0
					|| this.battlers[i].statusFlag != 0) continue;
			endTurn = false;
			break;
		}
		return endTurn;
	}
	
	private void swapMonster(int unit) {
		// Swaps a fallen party unit for a living reserve. Reserves are living party members not
		// named in the first three battleSlots entries; if there are none, a message is shown and
		// nothing changes.
		if (BattleUi.selectFromList(BattleUi.computeLayout(2, 1), BattleManager.replaceLabels, null, false) != 0) return;
		
		int mUnits = 0;
		for (int i=0; i < GameState.party.length; i++) {
			if (GameState.party[i] == null || GameState.party[i].hp <= 0) continue;
			if (GameState.battleSlots[0] == i || GameState.battleSlots[1] == i || GameState.battleSlots[2] == i) continue;
			mUnits++;
		}
		if (mUnits <= 0) {
			BattleUi.showTitledMessage("你没有可以上替换的怪兽了。");
			return;
		}
		
		int[] items = new int[mUnits];
		String[] itemNames = new String[mUnits];
		
		int index = 0;
		for (int i=0; i < GameState.party.length; i++) {
			if (GameState.party[i] == null || GameState.party[i].hp <= 0) continue;
			if (GameState.battleSlots[0] == i || GameState.battleSlots[1] == i || GameState.battleSlots[2] == i) continue;
			items[index] = i;
			itemNames[index] = GameState.party[i].name;
			index++;
		}
		
		// The list returns the chosen party index, because the items array holds indexes, or a
		// negative value on cancel.
		int selection = BattleUi.selectFromList(BattleUi.computeLayout(6, items.length), itemNames, items, false);
		
		if (selection >= 0) {
			// Swap units.
			for (int i=0; i < GameState.battleSlots.length; i++) {
				// The first battleSlots entry that points at the fallen unit takes the new index.
				if (GameState.party[GameState.battleSlots[i]] == this.battlers[unit]) {
					GameState.battleSlots[i] = (byte) selection;
					break;
				}
			}
			
			// The newcomer takes the fallen unit's home position, current sprite position and
			// facing. It then gets a fresh sprite and an automatic action, so it acts this round
			// without a command.
			GameState.party[selection].posX = this.battlers[unit].posX;
			GameState.party[selection].posY = this.battlers[unit].posY;
			int xx = this.battlers[unit].sprite.posX;
			int yy = this.battlers[unit].sprite.posY;
			boolean flip = this.battlers[unit].sprite.flipX;
			this.battlers[unit].disposeSprite();
			this.battlers[unit].leaveBattle();
			GameState.party[selection].prepareForBattle();
			this.battlers[unit] = GameState.party[selection];
			this.battlers[unit].createSprite();
			GameState.party[selection].sprite.posX = xx;
			GameState.party[selection].sprite.posY = yy;
			GameState.party[selection].sprite.flipX = flip;
			this.battlers[unit].removed = false;
			this.battlers[unit].actionState.reset();
			this.battlers[unit].chooseAction(this.battlers);
			this.battlers[unit].camp = 0;
			this.battlers[unit].displayHp = this.battlers[unit].hp;
			this.battlers[unit].lagHp = this.battlers[unit].hp;
			
			this.updateActionIcon(unit);
			
			// The slot's death sprite is switched off, so the fallen unit's death animation no
			// longer shows there.
			this.dieSprites[unit].interactive = false;
			
			// Reset enemies.
			for (int i=0; i < this.battlers.length; i++) {
				// Every enemy chooses its action again, since targets chosen earlier may point at
				// the departed unit.
				if (this.battlers[i] == null || this.battlers[i].camp != 1) continue;
				this.battlers[i].chooseAction(this.battlers);
			}
		}
	}
	
	private boolean chooseCommand(int index) {
		// Shows the command bar for a party unit and returns true once a command is set, or false
		// when the player backs out. A party unit with non-zero statusFlag gets a message and
		// false. For an enemy only its popup is shown, and the menu key or isRightSoftPressed
		// returns false.
		boolean callIt = true;
		GameCanvas2 g = GameMain.getCanvas();
		Graphics gg = g.getGraphics();
		boolean done = false;
		int selection = 0;
		
		// Normal and selected animation indexes for each command button. With escape disabled,
		// only the first four labels are used.
		int[] buttonFrames = {3, 5, 7, 9, 11};
		int[] selectedFrames = {4, 6, 8, 10, 12};
		String[] labels = {"攻", "技", "道", "防", "逃"};
		String[] labelsNoEscape = {"攻", "技", "道", "防"};
		String[] fLabels = labels;
		if (!this.canEscape)
			fLabels = labelsNoEscape;
		
		Actor ls = this.battlers[index];
		if (ls.camp == 0 
				&& ls.statusFlag != 0) {
			BattleUi.showTitledMessage("这个怪兽目前无法行动。");
			return false;
		}
		
		this.clearPopups();
		this.showUnitPopup(ls, GameCanvas2.screenWidth - battleUiSprite.getFrameWidth(1) - 15 - BattleUi.layoutOffsets[2], false);
		
		while (!done) {
			GameUtils.startFrameDelay();
			
			draw();
			
			if (ls.camp == 0) {
				for (int i=0; i<fLabels.length; i++) {
					battleUiSprite.setAnimation(buttonFrames[i], true);
					if (selection == i) {
						BattleUi.drawPanel(4 + battleUiSprite.getFrameWidth(selectedFrames[i]) * i, 
								this.drawY - 40 - 5, GameCanvas2.sampleCharWidth + 7, GameCanvas2.lineHeight + 7);
						GameUtils.drawOutlinedText(gg, fLabels[i], 
								8 + battleUiSprite.getFrameWidth(selectedFrames[i]) * i, 
								this.drawY - 43, 0, 0xFFFFFF, 0);
						battleUiSprite.setAnimation(selectedFrames[i], true);
					}
					// Buttons sit side by side on the drawY baseline, each offset by its frame
					// width times its index. The selected button gets a small panel with its label
					// above it.
					battleUiSprite.drawSprite(gg, battleUiSprite.getFrameWidth(buttonFrames[i]) * i, this.drawY);
				}
			}
			
			g.flushBuffer();
			
			if (GameCanvas2.isRightSoftPressed() || (GameCanvas2.isMenuPressed() && ls.camp != 0)) {
				callIt = false;
				done = true;
				this.unpinPopups();
				this.clearPopups();
				this.showUnitPopup(ls, GameCanvas2.screenWidth - battleUiSprite.getFrameWidth(1) - 15 - BattleUi.layoutOffsets[2], false);
			} else if (ls.camp == 0) {
				if (GameCanvas2.isPressed(64)) {
					selection--;
				} else if (GameCanvas2.isPressed(4)) {
					selection++;
				}
				// The selection wraps with modulo: with four buttons, stepping back from 0 gives
				// (-1 + 4) % 4 = 3.
				selection = (selection + fLabels.length) % fLabels.length;
				
				if (GameCanvas2.isBackPressed()) {
					// Attack, skill and item open sub-menus that return whether an action was set,
					// and afterwards the unit's stat popup is shown again. Defend (kind 2) and
					// escape (kind 4) are set immediately.
					if (selection == 0) {
						this.clearPopups();
						this.showTextPopup(ls.name, "普通攻击", GameCanvas2.screenWidth - GameCanvas2.sampleCharWidth * 4 - 10, true);
						done = this.chooseAttack(ls, index);
						this.unpinPopups();
						this.clearPopups();
						this.showUnitPopup(ls, GameCanvas2.screenWidth - battleUiSprite.getFrameWidth(1) - 15 - BattleUi.layoutOffsets[2], false);
					} else if (selection == 1) {
						done = this.chooseSkill(ls, index);
						this.unpinPopups();
						this.clearPopups();
						this.showUnitPopup(ls, GameCanvas2.screenWidth - battleUiSprite.getFrameWidth(1) - 15 - BattleUi.layoutOffsets[2], false);
					} else if (selection == 2) {
						done = this.chooseItem(ls, index);
						this.unpinPopups();
						this.clearPopups();
						this.showUnitPopup(ls, GameCanvas2.screenWidth - battleUiSprite.getFrameWidth(1) - 15 - BattleUi.layoutOffsets[2], false);
					} else if (selection == 3) {
						ls.actionState.kind = 2;
						this.updateActionIcon(index);
						done = true;
					} else if (selection == 4) {
						ls.actionState.kind = 4;
						this.updateActionIcon(index);
						done = true;
					}
					// After a sub-menu that set nothing, only this unit stays highlighted.
					if (!done) {
						for (int i=0; i<this.battlers.length; i++) {
							if (i == index)
								this.battlers[i].highlighted = true;
							else if (this.battlers[i] != null)
								this.battlers[i].highlighted = false;
						}
					}
				}
			}
			
			GameUtils.waitForDelay();
		}
		return callIt;
	}
	
	private boolean chooseItem(Actor ls, int unit) {
		// Builds the item menu from the ids returned by GameState.getMonstersByType(1), followed
		// by nine entries for buying items 45 to 53 on the spot. Returns true once a use has been
		// stored as the unit's action.
		boolean midFight = false;
		int itemId = 0;
		int[] playerItems = GameState.getMonstersByType(1);
		int[] vals = new int[playerItems.length + 9];
		for (int i=0; i<playerItems.length; i++) {
			vals[i] = playerItems[i];
		}

		// Item indexes
		if (vals.length <= 0) {
			BattleUi.showTitledMessage("没有任何道具可以使用。");
			return midFight;
		}
		
		String[][] conditionLabels = new String[2][vals.length];
		BattleManager.shopNames = new String[vals.length];
		int[] badgeXs = {7, 17};
		int keyIndex = 0;
		// Owned entries show an icon and the name with the count; the nine buy entries show an
		// icon and the name with the price.
		for (; keyIndex < vals.length - 9; keyIndex++) {
			conditionLabels[0][keyIndex] = 
				new StringBuffer().append("<ICON=").append(ItemData.getKindValue(vals[keyIndex]))
					.append(">").toString();
			conditionLabels[1][keyIndex] = new StringBuffer()
				.append(ItemData.getKindName(vals[keyIndex])).append("x")
				.append(GameState.getItemCount(vals[keyIndex])).toString();
			BattleManager.shopNames[keyIndex] = ItemData.getKindDescription(vals[keyIndex]);
		}
		// Items that can be bought on the spot.
		for (; keyIndex < vals.length; keyIndex++) {
			// Buy entry k (counting from 0) stands for item 45 + k. Its value is offset by 100000,
			// so the menu's return value tells buying apart from using. The price is twice the
			// item's slot value.
			int newKey = keyIndex - (vals.length - 9) + 45;
			conditionLabels[0][keyIndex] =
				new StringBuffer().append("<ICON=").append(ItemData.getKindValue(newKey))
					.append(">").toString();
			conditionLabels[1][keyIndex] = 
				new StringBuffer().append("买 ").append(ItemData.getKindName(newKey))
					.append(" ").append(ItemData.getKindSlot(newKey) * 2).toString();
			BattleManager.shopNames[keyIndex] = ItemData.getKindDescription(newKey);
			vals[keyIndex] = newKey + 100000;
		}
		int[] dim = BattleUi.computeLayout(10, 5);
		dim[1] = BattleUi.detailRect2[1] - dim[3];
		BattleUi.setOptions(BattleUi.detailRect2, BattleManager.shopNames);
		itemId = BattleUi.selectMenuItem(dim, conditionLabels, 
				badgeXs, 0, vals, BattleUi.getIcon(0), true);
		
		BattleUi.clearOptions();
		
		// A purchase deducts the price, adds one of the item, and then continues as if that item
		// had been chosen for use. When gold is short a message is shown, and the purchase still
		// goes ahead if buyItem(0) returns true.
		if (itemId >= 100000) { 
			// Buy item.
			int buyId = itemId - 100000;
			if (GameState.getGold() < ItemData.getKindSlot(buyId) * 2) 
				BattleUi.showTitledMessage("您的钱不够了。");
			if (GameState.getGold() >= ItemData.getKindSlot(buyId) * 2 || GameState.buyItem(0)) {
				GameState.addGold(-ItemData.getKindSlot(buyId) * 2);
				GameState.addItemCount(buyId, 1);
				BattleUi.showTitledMessage(new StringBuffer().append("你花了")
						.append(ItemData.getKindSlot(buyId) * 2).append("金钱，购买了一个")
						.append(ItemData.getKindName(buyId)).toString());
				itemId = buyId;
			}
		}
		
		// Eval item.
		if (itemId >= 45 && itemId <= 53) { // Healing
			// Items 45 to 53 target a living party unit and store kind 6. Items 54 to 58 target a
			// living enemy and store kind 5, and only when canCapture holds. Any other positive id
			// gets a message and nothing is stored.
			this.clearPopups();
			this.showTextPopup(ls.name, ItemData.getKindName(itemId),
					GameCanvas2.screenWidth - GameCanvas2.sampleCharWidth * 4 - 10, true);
			int target = selectTarget(0, findFirst(0, true), true, 1);
			if (target >= 0 && target < this.battlers.length) {
				ls.actionState.kind = 6;
				ls.actionState.skillId = itemId;
				ls.actionState.targets[0] = this.battlers[target];
				this.updateActionIcon(unit);
				midFight = true;
			}
		} else if (itemId >= 54 && itemId <= 58) { // Capture items
			if (!this.canCapture) {
				BattleUi.showTitledMessage("本次战斗无法捕捉怪兽。");
			} else {
				this.clearPopups();
				this.showTextPopup(ls.name, ItemData.getKindName(itemId),
						GameCanvas2.screenWidth - GameCanvas2.sampleCharWidth * 4 - 10, true);
				int target = selectTarget(1, findFirst(1, true), true, 1);
				if (target >= 0 && target < 6) {
					ls.actionState.kind = 5;
					ls.actionState.skillId = itemId;
					ls.actionState.targets[0] = this.battlers[target];
					this.updateActionIcon(unit);
					midFight = true;
				}
			}
		} else if (itemId < 100000 && itemId > 0) { // Unusable item.
			BattleUi.showTitledMessage("战斗中无法使用这种物品。");
		}
		return midFight;
	}
	
	private boolean chooseAttack(Actor ls, int unit) {
		// The target search starts at slot 0, and selectTarget moves to the first living enemy. A
		// cancel (6) leaves the action unset and returns false.
		boolean midFight = false;
		int target = selectTarget(1, 0, true, 1);
		if (target >= 0 && target < 6) {
			ls.actionState.kind = 0;
			ls.actionState.targets[0] = this.battlers[target];
			this.updateActionIcon(unit);
			midFight = true;
		}
		return midFight;
	}

	private boolean chooseSkill(Actor ls, int unit) {
		// Lists the unit's skills with their descriptions and loops until a target is set or the
		// player cancels. Returns true only when the skill was stored as the unit's action.
		GameMain.getCanvas();
		boolean midFight = false;
		int[] spells = ls.getSkillIdsByType(-1);
		if (spells.length <= 0) {
			BattleUi.showTitledMessage("这个怪兽没有任何技能可用。");
		} else {
			String[] spellLabels = ls.getSkillNames(-1);
			String[] descripts = new String[spellLabels.length];
			for (int i=0; i<spellLabels.length; i++) {
				descripts[i] = ItemData.getEventText(spells[i]);
			}
			
			BattleUi.setOffset(0, 0);
			while (!midFight) {
				GameUtils.startFrameDelay();
				
				draw();
				int[] dim = BattleUi.computeLayout(6, 5);
				dim[1] = BattleUi.detailRect2[1] - dim[3];
				// detailRect2 is shifted for this menu and shifted back right after, so the shared
				// rectangle keeps its value for other menus.
				BattleUi.detailRect2[0] += BattleUi.itemCounts[1];
				BattleUi.detailRect2[1] += BattleUi.itemCounts[2];
				BattleUi.setOptions(BattleUi.detailRect2, descripts);
				int spellId = BattleUi.selectFromListOptions(dim, spellLabels, spells, false, false, true);
				BattleUi.clearOptions();
				BattleUi.detailRect2[0] -= BattleUi.itemCounts[1];
				BattleUi.detailRect2[1] -= BattleUi.itemCounts[2];
				
				if (GameCanvas2.isBackPressed()) {
					// The MP and HP costs (event arguments 3 and 2) are checked before targeting;
					// performSkill deducts them when the round runs.
					if (spellId >= 0 && ls.mp < ItemData.getEventArg3(spellId)) {
						BattleUi.showTitledMessage("你的魔法不足，无法使用这个技能。");
					} else if (spellId >= 0 && ls.hp < ItemData.getEventArg2(spellId)) {
						BattleUi.showTitledMessage("你的生命不足，无法使用这个技能。");
					} else if (spellId >= 0) {
						// Eval spell.
						this.clearPopups();
						this.showTextPopup(ls.name, ItemData.getEventName(spellId), 
								GameCanvas2.screenWidth - 70 - BattleUi.layoutOffsets[7], true);
						
						int target = -1;
						
						// Event argument 1 chooses the targeting: 1 is a living enemy, 3 is any
						// party unit including fallen ones, 5 is the caster, 2 or 7 is the whole
						// enemy side, and 4 or 8 is the whole party side.
						if (ItemData.getEventArg1(spellId) == 1) {
							target = selectTarget(1, 0, true, 1);
						} else if (ItemData.getEventArg1(spellId) == 3) {
							target = selectTarget(0, 0, false, 1);
						} else if (ItemData.getEventArg1(spellId) == 5) {
							target = unit;
						}
						
						if (target >= 0 && target < this.battlers.length) {
							ls.actionState.kind = 1;
							ls.actionState.skillId = spellId;
							ls.actionState.targets[0] = this.battlers[target];
							this.updateActionIcon(unit);
							midFight = true;
						}
						
						int targetSide = -1;
						
						if (ItemData.getEventArg1(spellId) != 2 
								&& ItemData.getEventArg1(spellId) != 7) {
							if (ItemData.getEventArg1(spellId) == 4 
									|| ItemData.getEventArg1(spellId) == 8) {
								targetSide = selectSide(0);
							}
						} else {
							targetSide = selectSide(1);
						}
						
						if (targetSide >= 0) {
							ls.actionState.kind = 1;
							ls.actionState.skillId = spellId;
							// Side-wide skills store each unit at its own slot index in targets
							// and leave the other entries null. That is what lets showHitEffects
							// read values by slot.
							for (int i=0; i<battlers.length; i++) {
								if (battlers[i] != null && battlers[i].camp == targetSide) {
									ls.actionState.targets[i] = battlers[i];
								} else {
									ls.actionState.targets[i] = null;
								}
							}
							this.updateActionIcon(unit);
							midFight = true;
						}
						
						this.unpinPopups();
						this.clearPopups();
					}
				} else if (GameCanvas2.isRightSoftPressed()) {
					// A cancel ends the loop through midFight, and the key test after the loop
					// turns it into false.
					midFight = true;
				}
				GameUtils.waitForDelay();
			}
		}
		
		if (GameCanvas2.isRightSoftPressed()) {
			return false;
		}
		return midFight;
	}
	
	private void highlight(int index) {
		if (index >= 0 && index < this.battlers.length && this.battlers[index] != null)
			this.battlers[index].highlighted = true;
	}
	
	private void clearHighlights() {
		for (int i=0; i<this.battlers.length; i++) {
			if (this.battlers[i] != null)
				this.battlers[i].highlighted = false;
		}
	}
	
	/**
	 * Let the monsters choose their actions.
	 */
	private void planActions() {
		// firstRound is set true just before the loop, so every living unit, party included,
		// chooses an automatic action each round. selectCommands lets the player replace party
		// choices afterwards.
		this.firstRound = true;
		for (int i=0; i<MAX_SLOTS; i++) {
			if (this.battlers[i] != null && this.battlers[i].hp > 0 
					&& (this.firstRound || this.battlers[i].camp != 0)) {
				this.battlers[i].chooseAction(this.battlers);
				this.updateActionIcon(i);
			}
		}
		this.firstRound = false;
	}
	
	private void executeRound() {
			
		// Settles a round before anything is animated. Fallen units are marked as done, and the
		// rest tick their status and lose highlights. Pre-move skill effects run next. Then each
		// pass picks the fastest unmarked unit, settles its action and marks it. Status effects
		// tick once more at the end, unless an escape stopped the round.
		StatusEffect.resetProcessed();
			
		// Mark who can still act.
		for (int i=0; i<MAX_SLOTS; i++) {
			if (this.battlers[i] == null || this.battlers[i].hp <= 0) {
				this.unitDrawn[i] = true;
				continue;
			}
			
			this.battlers[i].tickStatus();
			this.battlers[i].highlighted = false;
			this.unitDrawn[i] = false;
		}
			
		// Apply skill effects that happen before anyone moves.
		for (int i=0; i<MAX_SLOTS; i++) {
			if (this.battlers[i] == null) continue;
			if (this.battlers[i].actionState.kind == 1) {
				this.applyPreSkill(this.battlers[i].actionState.skillId, 
						this.battlers[i], this.battlers[i].actionState.targets[0]);
			}
		}
			
		// Pick the fastest unit that has not acted yet.
		this.drawIndex = 0;
		// Only a strictly faster unmarked unit replaces the current pick, so ties go to the lower
		// slot. Speeds 5, 9 and 7 in slots 0, 1 and 3 act in the order 1, 3, 0.
		for (int i=0; i < this.slotCount; i++) {
			for (int j=0; j < MAX_SLOTS; j++) {
				if (this.battlers[this.drawIndex] == null
							|| (
									!this.unitDrawn[j] 
									&& this.battlers[j] != null 
									&& this.battlers[j].speed > this.battlers[this.drawIndex].speed
								)
							|| (
									this.unitDrawn[this.drawIndex] && this.battlers[j] != null
								)
					) {
					this.drawIndex = j;
				}
			}
			
			if (!this.unitDrawn[this.drawIndex]) {
				StatusEffect.tickEffects(this.battlers[this.drawIndex]);
				// Execute actions.
				this.performAction(this.battlers[this.drawIndex]);
				this.unitDrawn[this.drawIndex] = true;
				
				// Units killed or removed by this action are marked, so they do not act later in
				// the round.
				for (int j=0; j < MAX_SLOTS; j++) {
					if (this.battlers[j] == null || (
							this.battlers[j].hp > 0 && !this.battlers[j].removed)) {
						continue;
					}
					this.unitDrawn[j] = true;
				}
			}
			// An escape ends the round at once, and the remaining units do not act.
			if (this.stopRequested) {
				return;
			}
		}
		
		StatusEffect.tickAll();
	}
	
	private void clearResults() {
		// Clears the main per-target results before each action. States become -1, so no effect is
		// activated unless the action sets one.
		for (int i = 0; i < resultValues.length; i++) {
			resultValues[i] = 0;
			resultEvaded[i] = false;
			resultCrits[i] = false;
			resultHeals[i] = false;
			resultTargets[i] = null;
			resultStates[i] = -1;
		}
	}
	
	private void clearSecondaryResults() {
		for (int i = 0; i < resultValues.length; i++) {
			secondaryValues[i] = 0;
			secondaryEvades[i] = false;
			secondaryCrits[i] = false;
			secondaryHeals[i] = false;
			secondaryTargets[i] = null;
		}
	}
	
	private void performAction(Actor acting) {
		// Units that are dead, unable to act or removed do nothing. validateTargets may reset the
		// action when its targets are gone. Kinds without a branch here, such as 2, queue nothing;
		// kind 2 takes effect when an attack checks its target.
		if (acting.hp <= 0 || acting.statusFlag != 0 || acting.removed)
			return;
		
		// Check if unit is already queued to go.
		for (int i=0; i<this.actionQueue.length; i++) {
			if (this.actionQueue[i].equals(acting)) return;
		}
		
		clearResults();
		validateTargets(acting);
		
		if (acting.actionState.kind == 0) {
			performAttack(acting);
		} else if (acting.actionState.kind == 1) {
			performSkill(acting);
		} else if (acting.actionState.kind == 6) {
			performHealItem(acting);
		} else if (acting.actionState.kind == 5) {
			performCapture(acting);
		} else if (acting.actionState.kind == 4) {
			performEscape(acting);
		}
		
		return;
	}

	private void performEscape(Actor acting) {
		// Succeeds when randomInt(0, 100) comes out under 50. Success records 1 and requests the
		// stop, failure records 0, and animateActions shows either outcome from that value.
		BattleAction action = queueAction(acting, 7);
		int rand = GameUtils.randomInt(0, 100);
		if (rand < 50) {
			this.resultValues[0] = 1;
			this.stopRequested = true;
		} else {
			this.resultValues[0] = 0;
		}
		action.setValues(this.resultValues);
	}

	private void performCapture(Actor acting) {
		// Consumes the capture item before rolling. The chance is 10, plus the missing HP
		// percentage once the target is below 90 percent; at 40 of 100 HP that is 10 + 60 = 70.
		// Item 54 sets the chance to 100. Each item also has a type cap (54 up to 2, 55 up to 4,
		// 56 up to 6, 57 up to 8, 58 up to 9), and a target above the cap gives a chance of 0.
		BattleAction action = queueAction(acting, 5);
		int itemId = acting.actionState.skillId;
		if (itemId >= 54 && itemId <= 58) {
			GameState.addItemCount(itemId, -1);
			this.resultValues[0] = 0;
			Actor other = acting.actionState.targets[0];
			int rank = ItemData.getMonsterType(other.roleId);
			int chance = 10;
			if (other.hp < other.maxHp * 90 / 100)
				chance += 100 - other.hp * 100 / other.maxHp;
			if (itemId == 54)
				chance = 100;
			if ((itemId == 54 && rank > 2) 
					|| (itemId == 55 && rank > 4)
					|| (itemId == 56 && rank > 6)
					|| (itemId == 57 && rank > 8)
					|| (itemId == 58 && rank > 9))
				chance = 0;
				
			int rand = GameUtils.randomInt(0, 100);
			if (rand < chance) {
				// On success the target joins the waiting list and is marked removed, so
				// validateTargets drops it from the later actions of this round.
				GameState.addToWaitingList(acting.actionState.targets[0]);
				other.removed = true;
				this.resultValues[0] = 1;
			}
			action.setValues(this.resultValues);
		}
	}

	private void performHealItem(Actor acting) {
		// Goes through all six target entries. For each living target, while the item is in stock,
		// it queues a separate kind 6 step, adds that item's HP and MP amounts from rewardTable
		// and uses one item. The recorded value is the HP amount.
		for (int i=0; i<this.battlers.length; i++) {
			this.resultValues[i] = 0;
			this.resultHeals[i] = false;
			this.resultCrits[i] = false;
			this.resultEvaded[i] = false;
			this.resultTargets[i] = null;
			if (acting.actionState.targets[i] == null 
					|| acting.actionState.targets[i].hp <= 0
					|| GameState.getItemCount(acting.actionState.skillId) <= 0)
				continue;
			BattleAction action = queueAction(acting, 6);
			int itemId = acting.actionState.skillId;
			if (itemId >= 45 && itemId <= 53) {
				acting.actionState.targets[i].changeHp(GameState.rewardTable[itemId - 45][0]);
				acting.actionState.targets[i].changeMp(GameState.rewardTable[itemId - 45][1]);
				GameState.addItemCount(itemId, -1);
				this.resultValues[i] = GameState.rewardTable[itemId - 45][0];
				this.resultHeals[i] = true;
				this.resultCrits[i] = false;
				this.resultEvaded[i] = false;
				this.resultTargets[i] = acting.actionState.targets[0];
			}
			action.setResults(this.resultValues, this.resultEvaded, 
					this.resultCrits, this.resultHeals, this.resultStates);
		}
	}

	private void performSkill(Actor acting) {
		BattleAction action;
		// Event argument 0 of 1 queues kind 3, which animateActions walks to the target like an
		// attack; any other value queues kind 2, cast in place. The HP and MP costs are paid right
		// after.
		if (ItemData.getEventArg0(acting.actionState.skillId) == 1) {
			action = queueSkill(acting, 3);
		} else {
			action = queueSkill(acting, 2);
		}
		acting.changeHp(-ItemData.getEventArg2(acting.actionState.skillId));
		acting.changeMp(-ItemData.getEventArg3(acting.actionState.skillId));
		
		// Skill 39 settles no damage here; its effect is the redirection done in applyPreSkill.
		if (acting.actionState.skillId != 39) {
			for (int i=0; i<acting.actionState.targets.length; i++) {
				if (acting.actionState.targets[i] == null) continue;
				int dmg = 0;
				dmg = computeSkillDamage(acting.actionState.skillId, 
						acting, acting.actionState.targets[i]);
				// Event argument 0 of 3 marks a heal. It skips the crit, evasion, element and
				// skill 59 steps, and the amount is added instead of subtracted.
				this.resultHeals[i] = ItemData.getEventArg0(acting.actionState.skillId) == 3;
				// Check effects.
				if (!this.resultHeals[i]) {
					// Check for critical hit.
					if (GameUtils.randomInt(0, 100) < acting.critChance) {
						this.resultCrits[i] = true;
						dmg *= 2;
					}
					// Check for evasion.
					if (GameUtils.randomInt(0, 100) < acting.actionState.targets[i].evadeChance 
							&& ItemData.getEventArg0(acting.actionState.skillId) == 1) {
						this.resultEvaded[i] = true;
						dmg = 0;
					}
					
					// For damage, a crit doubles the amount, evasion (only for skills with event
					// argument 0 of 1) zeroes it, and then the element modifier applies. A caster
					// with skill 59 has a 50 percent chance to put effect 14 on targets of the
					// other side.
					dmg = this.applyElement(acting, acting.actionState.targets[i], dmg);
					if (acting.hasSkill(59) 
							&& GameUtils.randomInt(0, 100) < 50
							&& acting.camp != acting.actionState.targets[i].camp) {
						StatusEffect.addEffect(14, acting, acting.actionState.targets[i], this);
					}
				}
				// The final amount varies from 90 to 110 percent. HP changes now, and applyHit
				// moves the displayed HP later, during the replay.
				int rdmg = randomize(dmg);
				this.resultValues[i] = rdmg;
				if (!this.resultHeals[i]) {
					acting.actionState.targets[i].changeHp(-rdmg);
				} else {
					acting.actionState.targets[i].changeHp(rdmg);
				}
				this.resultValues[i] = applySkillAftereffect(acting.actionState.skillId, acting, 
						acting.actionState.targets[i], this.resultValues[i]);
			}
		}
		action.setResults(this.resultValues, this.resultEvaded, 
				this.resultCrits, this.resultHeals, this.resultStates);
	}

	private void performAttack(Actor ls) {
		// Damage order: base physical damage at 100 percent (or raw attack with skill 72), random
		// spread, element, crit doubling, then the target's defence. A target whose action is kind
		// 2 takes 25 to 50 percent, so 80 becomes 20 to 40; any other target may evade completely.
		// A defending target cannot evade.
		BattleAction action = queueAction(ls, 1);
		int dmg = 0;
		dmg = computeSkillDamage(-1, ls, ls.actionState.targets[0]);
		if (ls.hasSkill(72)) {
			dmg = ls.attack;
		}
		
		int rdmg = randomize(dmg);
		rdmg = this.applyElement(ls, ls.actionState.targets[0], rdmg);
		
		if (GameUtils.randomInt(0, 100) < ls.critChance) {
			this.resultCrits[0] = true;
			rdmg *= 2;
		}
		if (ls.actionState.targets[0].actionState.kind == 2) {
			rdmg = rdmg * GameUtils.randomInt(25, 50) / 100; 
		} else if (GameUtils.randomInt(0, 100) < ls.actionState.targets[0].evadeChance) {
			this.resultEvaded[0] = true;
			rdmg = 0;
		}
		// Only one of the target abilities applies, checked in this order: 36 reflects a third of
		// the damage back to the attacker, and 67 reflects a quarter. The attacker's ability 66
		// heals it by a fifth. These change hp now, and animateActions replays them for display.
		if (ls.actionState.targets[0].hasSkill(36)) {
			ls.changeHp(-rdmg / 3);
		} else if (ls.actionState.targets[0].hasSkill(67)) {
			ls.changeHp(-rdmg / 4);
		}
		if (ls.hasSkill(66)) {
			ls.changeHp(rdmg / 5);
		}
		this.resultValues[0] = rdmg;
		ls.actionState.targets[0].changeHp(-rdmg);
		action.setResults(this.resultValues, this.resultEvaded, 
				this.resultCrits, this.resultHeals, this.resultStates);
		// After the hit, effect 139 gives the attacker 2 MP, effect 140 heals it 5 percent of the
		// damage (40 for 800), and effect 146 has a 30 percent chance to put effect 8 on the
		// target.
		if (ls.hasEffect(139)) {
			ls.changeMp(2);
		}
		if (ls.hasEffect(140)) {
			ls.changeHp(rdmg * 5 / 100);
		}
		if (ls.hasEffect(146)) {
			if (GameUtils.randomInt(0, 100) < 30) {
				StatusEffect.addEffect(8, ls, ls.actionState.targets[0], this);
			}
		}
	}
	
	private boolean canTargetFallen(Actor ls) {
		// Skills 47 and 53 may keep targets at 0 HP; every other action drops such targets.
		if (ls.actionState.kind == 1
				&& (ls.actionState.skillId == 47 || ls.actionState.skillId == 53))
			return true;
		return false;
	}
	
	private void validateTargets(Actor ls) {
		// Drops targets that were removed or died before this unit's turn. A non-attack with no
		// target left is reset. A plain attack moves to the first living opponent, or is reset if
		// none remains. The skill rules below handle the other cases.
		boolean validTarget = false;
		
		for (int i=0; i < ls.actionState.targets.length; i++) {
			// Clear any dead or missing targets.
			if (ls.actionState.targets[i] != null && ls.actionState.targets[i].removed)
				ls.actionState.targets[i] = null;
			if (!canTargetFallen(ls) && ls.actionState.targets[i] != null 
					&& ls.actionState.targets[i].hp <= 0)
				ls.actionState.targets[i] = null;
			if (ls.actionState.targets[i] != null) {
				validTarget = true;
			}
		}
		
		if (!validTarget && ls.actionState.kind != 0) {
			// Drop the action if no target remains.
			ls.actionState.reset();
			return;
		}
		
		// A plain attack whose target died moves to the first living enemy.
		if (ls.actionState.kind == 0) {
			if (ls.actionState.targets[0] == null || ls.actionState.targets[0].hp <= 0) {
				int another = -1;
				if (ls.camp == 0) {
					another = findFirst(1, true);
				} else {
					another = findFirst(0, true);
				}
			
				if (another >= 0) {
					ls.actionState.targets[0] = this.battlers[another];
				} else {
					ls.actionState.reset();
				}
			}
		} else if (ls.actionState.kind == 1
				&& ItemData.getEventArg0(ls.actionState.skillId) != 3) {
			if (ItemData.getEventArg1(ls.actionState.skillId) != 2 
					&& ItemData.getEventArg1(ls.actionState.skillId) != 4 
					&& ItemData.getEventArg1(ls.actionState.skillId) != 7 
					&& ItemData.getEventArg1(ls.actionState.skillId) != 8
					&& ItemData.getEventArg1(ls.actionState.skillId) != 6) {
				if (canTargetFallen(ls)) {
					boolean any = false;
					for (int i=0; i< ls.actionState.targets.length; i++) {
						if (ls.actionState.targets[i] != null && ls.actionState.targets[i].removed)
							ls.actionState.targets[i] = null;
						else if (ls.actionState.targets[i] != null && !ls.actionState.targets[i].removed)
							any = true;
					}
					if (!any)
						ls.actionState.reset();
				} else if (ls.actionState.targets[0].hp <= 0 || ls.actionState.targets[0].removed) {
					int another = findFirst(ls.actionState.targets[0].camp, true);
					if (another >= 0) {
						ls.actionState.targets[0] = this.battlers[another];
					} else {
						ls.actionState.reset();
					}
				}
			} else {
				// Need at least one live target.
				boolean any = false;
				// For skills aimed at a whole side, entries that are both dead and removed are
				// cleared, and the action is reset if no remaining entry is alive or still
				// present.
				for (int i=0; i < ls.actionState.targets.length; i++) {
					if (ls.actionState.targets[i] != null && ls.actionState.targets[i].hp <= 0
							&& ls.actionState.targets[i].removed) {
						ls.actionState.targets[i] = null;
					} else if (ls.actionState.targets[i] != null 
							&& (ls.actionState.targets[i].hp > 0
									|| !ls.actionState.targets[i].removed)) {
						any = true;
					}
				}
				if (!any) {
					ls.actionState.reset();
				}
			}
		} else if (ls.actionState.kind == 1 && ls.actionState.skillId == 47) {
			for (int i=0; i<ls.actionState.targets.length; i++) {
				if (ls.actionState.targets[i] != null
						&& ls.actionState.targets[i].hp >= 0 
						&& ls.actionState.targets[i].removed) {
					ls.actionState.targets[i] = null;
				}
			}
		}
	}
	
	private int applySkillAftereffect(int itemId, Actor attacker, Actor defender, int val) {
		// Run effect-based scripts.
		int returnVal = val;
		// Runs after a skill's hit is settled. Skill 23 heals the attacker a fifth of the dealt
		// amount (10 for 50) and queues a follow-up step (mode 1, skill 42) aimed at the attacker;
		// triggerFollowUps spawns its effect when the hit is shown. The dealt value is returned
		// unchanged.
		this.clearSecondaryResults();
		
		if (itemId == 23) {
			this.secondaryValues[0] = val / 5;
			this.secondaryHeals[0] = true;
			attacker.changeHp(this.secondaryValues[0]);
			BattleAction action = queueFollowUp(attacker, 42);
			this.secondaryTargets[0] = attacker;
			action.sources[0] = attacker;
			action.setResults(this.secondaryValues, this.secondaryEvades, 
					this.secondaryCrits, this.secondaryHeals, this.resultStates);
			for (int i=0; i<this.secondaryTargets.length; i++) {
				action.targets[i] = this.secondaryTargets[i];
			}
		}
		
		return returnVal;
	}
	
	private boolean applyPreSkill(int itemId, Actor attacker, Actor defender) {
		// Run effect-based scripts.
		boolean isItem = false;
		// Runs for every skill user before anyone moves. Skill 17 with at least 10 MP applies
		// effects 17 and 0 to the caster, turns its action into a plain attack and spends 10 MP.
		// Skill 25 clears stale effects and then applies effect 1. Skill 39 applies effect 18 and
		// turns each listed target against the caster.
		if (itemId == 17 && attacker.mp >= 10) {
			StatusEffect.addEffect(17, attacker, attacker, this);
			StatusEffect.addEffect(0, attacker, attacker, this);
			attacker.actionState.kind = 0;
			attacker.mp -= 10;
			isItem = true;
		} else if (itemId == 25) {
			StatusEffect.removeStaleEffects(attacker);
			StatusEffect.addEffect(1, attacker, attacker, this);
		} else if (itemId == 39) {
			StatusEffect.addEffect(18, attacker, attacker, this);
			
			for (int i=0; i<attacker.actionState.targets.length; i++) {
				Actor other = attacker.actionState.targets[i];
				if (other == null) continue;
				// Single-target skills (event argument 1 of 1) are aimed at the caster, other
				// skills become plain attacks on the caster, and non-skill actions just retarget
				// their first entry.
				if (other.actionState.kind == 1) {
					if (ItemData.getEventArg1(other.actionState.skillId) == 1) {
						other.actionState.targets[0] = attacker;
					} else {
						other.actionState.kind = 0;
						for (int j=0; j<other.actionState.targets.length; j++)
							other.actionState.targets[j] = null;
						other.actionState.targets[0] = attacker;
					}
				} else {
					other.actionState.targets[0] = attacker;
				}
			}
		}
		return isItem;
	}
	
	private int computeSkillDamage(int itemId, Actor attacker, Actor defender) {
		// Maps a skill id, or -1 for a plain attack, to base damage from a power percentage; ids
		// not listed deal 0. Some skills also apply a status effect here, at settling time, before
		// crit and evasion are rolled. Others add bonus damage depending on the target's effects.
		int dmg = 0;

		if (itemId == -1)
			dmg = physicalDamage(attacker, defender, 100);
		else if (itemId == 0 || itemId == 15)
			dmg = physicalDamage(attacker, defender, 130);
		else if (itemId == 1)
			dmg = physicalDamage(attacker, defender, 80);
		else if (itemId == 2 || itemId == 21)
			dmg = physicalDamage(attacker, defender, 180);
		else if (itemId == 16 || itemId == 26 || itemId == 23)
			dmg = physicalDamage(attacker, defender, 150);
		else if (itemId == 19 || itemId == 25)
			dmg = physicalDamage(attacker, defender, 100);
		else if (itemId == 27 || itemId == 40 || itemId == 55 || itemId == 56)
			dmg = magicDamage(attacker, defender, 130);
		else if (itemId == 28 || itemId == 29 || itemId == 33 || itemId == 34)
			dmg = magicDamage(attacker, defender, 20);
		else if (itemId == 30 || itemId == 43 || itemId == 60 || itemId == 61 || itemId == 62 || itemId == 64)
			dmg = magicDamage(attacker, defender, 80);
		else if (itemId == 37 || itemId == 46 || itemId == 52 || itemId == 54)
			dmg = magicDamage(attacker, defender, 50);
		else if (itemId == 44)
			dmg = magicDamage(attacker, defender, 60);
		else if (itemId == 57)
			dmg = magicDamage(attacker, defender, 180);
		else if (itemId == 58)
			dmg = magicDamage(attacker, defender, 110);
		else if (itemId == 68)
			dmg = attacker.magicAttack * 2;
		else if (itemId == 41)
			dmg = magicPower(attacker, 100);
		else if (itemId == 42)
			dmg = magicPower(attacker, 80);
		else if (itemId == 47)
			dmg = defender.maxHp / 2;
		else if (itemId == 53)
			dmg = defender.maxHp;
		
		if (itemId == 3) {
			StatusEffect.addEffect(22, attacker, defender, this);
		} else if (itemId == 4) {
			StatusEffect.addEffect(23, attacker, defender, this);
		} else if (itemId == 8) {
			StatusEffect.addEffect(24, attacker, defender, this);
		} else if (itemId == 9) {
			StatusEffect.addEffect(25, attacker, defender, this);
		} else if (itemId == 12) {
			StatusEffect.addEffect(22, attacker, defender, this);
		} else if (itemId == 13) {
			StatusEffect.addEffect(26, attacker, defender, this);
		} else if (itemId == 28) {
			StatusEffect.addEffect(2, attacker, defender, this);
		} else if (itemId == 29) {
			StatusEffect.addEffect(3, attacker, defender, this);
		} else if (itemId == 30 && GameUtils.randomInt(0, 100) < 30) {
			StatusEffect.addEffect(4, attacker, defender, this);
		} else if (itemId == 33) {
			StatusEffect.addEffect(6, attacker, defender, this);
		} else if (itemId == 34) {
			StatusEffect.addEffect(7, attacker, defender, this);
		} else if (itemId == 37) {
			StatusEffect.addEffect(8, attacker, defender, this);
		} else if (itemId == 44) {
			if (GameUtils.randomInt(0, 100) < 80)
				StatusEffect.addEffect(9, attacker, defender, this);
			else
				StatusEffect.addEffect(10, attacker, defender, this);
		} else if (itemId == 46) {
			if (StatusEffect.removeEffect(9, defender))
				StatusEffect.addEffect(10, attacker, defender, this);
		} else if (itemId == 48) {
			StatusEffect.addEffect(11, attacker, defender, this);
		} else if (itemId == 49) {
			StatusEffect.addEffect(12, attacker, defender, this);
		} else if (itemId == 51) {
			for (int i=0; i < attacker.actionState.targets.length; i++) {
				if (attacker.actionState.targets[i] == null) continue;
				StatusEffect.removeStaleEffects(attacker.actionState.targets[i]);
			}
		} else if (itemId == 52) {
			// Skills 52, 60 and 64 add bonus magic damage only when removeEffect returns true for
			// the required effect. Skill 62 instead adds effect 15 when effect 14 is removed.
			if (StatusEffect.removeEffect(10, defender))
				dmg += magicDamage(attacker, defender, 150);
		} else if (itemId == 54) {
			StatusEffect.addEffect(13, attacker, defender, this);
		} else if (itemId == 60) {
			if (StatusEffect.removeEffect(14, defender))
				dmg += magicDamage(attacker, defender, 100);
		} else if (itemId == 61 && (defender.maxHp * 30) / 100 > defender.hp) {
			// Skill 61 adds 150 percent magic damage when the target is below 30 percent of its
			// maximum HP, for example at 29 of 100.
			dmg += magicDamage(attacker, defender, 150);
		} else if (itemId == 62) {
			if (StatusEffect.removeEffect(14, defender)) {
				StatusEffect.addEffect(15, attacker, defender, this);
			}
		} else if (itemId == 64) {
			if (StatusEffect.removeEffect(14, defender))
				dmg += magicDamage(attacker, defender, 150);
		} else if (itemId == 65) {
			StatusEffect.addEffect(16, attacker, defender, this);
		}
		
		return dmg;
	}
	
	private int physicalDamage(Actor ls, Actor enemy, int power) {
		// Damage is attack squared over (attack + defence), scaled by the power percentage. Attack
		// 60 against defence 40 at 130 percent gives 3600 / 100 = 36, then 36 * 130 / 100 = 46.
		// Above 10000 attack, one factor is divided by 100 first and power is applied unscaled,
		// which keeps the product small.
		int dmg = 0;
		if (ls.attack > 10000) {
			dmg = ((ls.attack / 100) * ls.attack 
					/ (ls.attack + enemy.defense)) * power;
		} else {
			dmg = (ls.attack * ls.attack 
					/ (ls.attack + enemy.defense)) * power / 100;
		}
		// The target's immunityRate then scales the result as a percentage. A negative rate is
		// stored back as 0, and attackers with role 75 skip this scaling.
		if (enemy.immunityRate < 0)
			enemy.immunityRate = 0;
		if (ls.roleId != 75) {
			dmg = dmg * enemy.immunityRate / 100;
		}
		return dmg;
	}
	
	private int magicDamage(Actor ls, Actor enemy, int power) {
		int dmg = 0;
		// Same formula with magic attack and magic defence, with the large-value branch chosen by
		// physical attack. The target's silenceRate scales the result; it is clamped and stored
		// like immunityRate, with no role exemption.
		if (ls.attack > 10000) {
			dmg = ((ls.magicAttack / 100) * ls.magicAttack 
					/ (ls.magicAttack + enemy.magicDefense)) * power;
		} else {
			dmg = (ls.magicAttack * ls.magicAttack 
					/ (ls.magicAttack + enemy.magicDefense)) * power / 100;
		}
		if (enemy.silenceRate < 0)
			enemy.silenceRate = 0;
		dmg = dmg * enemy.silenceRate / 100;
		return dmg;
	}
	
	private int magicPower(Actor attacker, int percent) {
		// A percentage of magic attack with no defence applied; for example, 80 magic attack at 80
		// percent gives 64.
		int effect = 0;
		effect = attacker.magicAttack * percent / 100;
		return effect;
	}
	
	private int randomize(int val) {
		// Scales by a random 90 to 110 percent, so 50 becomes 45 to 55.
		val = GameUtils.randomInt(90, 110) * val / 100;
		return val;
	}
	
	private int applyElement(Actor ls, Actor enemy, int var) {
		// Element levels 0 to 4 form a cycle in which each beats the next and 4 beats 0; 5 beats
		// 6, and 6 beats everything except 5. A win multiplies by 125 percent and a loss by 75, so
		// 100 becomes 125 or 75. The win test comes first, so 6 against 6 counts as a win.
		// applyHit calls this with 100 to choose the popup hit type.
		int mod = var;
		
		if ((ls.spLevel == 0 && enemy.spLevel == 1) 
				|| (ls.spLevel == 1 && enemy.spLevel == 2)
				|| (ls.spLevel == 2 && enemy.spLevel == 3)
				|| (ls.spLevel == 3 && enemy.spLevel == 4)
				|| (ls.spLevel == 4 && enemy.spLevel == 0)
				|| (ls.spLevel == 5 && enemy.spLevel == 6)
				|| (ls.spLevel == 6 && enemy.spLevel != 5)) {
			mod = mod * 125 / 100;
		} else if ((enemy.spLevel == 0 && ls.spLevel == 1) 
				|| (enemy.spLevel == 1 && ls.spLevel == 2)
				|| (enemy.spLevel == 2 && ls.spLevel == 3)
				|| (enemy.spLevel == 3 && ls.spLevel == 4)
				|| (enemy.spLevel == 4 && ls.spLevel == 0)
				|| (enemy.spLevel == 5 && ls.spLevel == 6)
				|| (enemy.spLevel == 6 && ls.spLevel != 5)) {
			mod = mod * 75 / 100;
		}
		return mod;
	}
	
	/* =========================================================================
	 * Action Sequencing
	 */
		
	private void animateActions() {
			
		// Replays the settled round frame by frame until nothing is left to show. Each frame draws
		// the scene and effect sprites, finishes effects through updateEffects and updates hurt
		// and dying units. It then moves each queued mode 0 step through its states: 0 waiting, 1
		// moving to the target, 3 striking, 4 moving home, 2 casting in place, 6 using an item, 7
		// escaping, 8 to 10 capture approach, success and miss, and 5 finished.
		GameCanvas2 g = GameMain.getCanvas();
		Graphics gg = g.getGraphics();
		boolean done = false;
		boolean readyForNext = true;
		
		while (!done) {
			GameUtils.startFrameDelay();
			draw();
			
			// Draw effect sprites.
			for (int i=0; i<this.actionQueue.length; i++) {
				for (int j=0; j<this.actionQueue[i].sprites.length; j++) {
					if (this.actionQueue[i].sprites[j] == null
							|| this.actionQueue[i].sprites[j].animEnded)
						continue;
					// An effect sprite with a source copies that unit's sprite position each
					// frame, which keeps heal effects on their targets.
					if (this.actionQueue[i].sources[j] != null) {
						this.actionQueue[i].sprites[j].posX = 
							this.actionQueue[i].sources[j].sprite.posX;
						this.actionQueue[i].sprites[j].posY = 
							this.actionQueue[i].sources[j].sprite.posY;
					}
					this.actionQueue[i].sprites[j].draw(gg, 0, 0);
				}
			}
			g.flushBuffer();
			
			// Check if any actions are pending.
			boolean none = true;
			this.updateEffects();
			
			// none stays true while no step is between starting and finishing; in that case every
			// formation sprite is switched off.
			for (int i=0; i<this.actionQueue.length; i++) {
				if (this.actionQueue[i].state != 5
						&& this.actionQueue[i].state != 0) {
					none = false;
					break;
				}
			}
			if (none) {
				for (int i=0; i<this.battlers.length; i++) {
					formationSprites[i].interactive = false;
				}
			}
			// Handle hurt and dying units.
			boolean shake = false;
			byte[] shakeArray = {-2, 2};
			for (int i=0; i<this.battlers.length; i++) {
				if (this.battlers[i] == null) continue;
				// applyHit sets animation 10 for hurt and dying units. A survivor returns to idle
				// once the animation ends, and a fallen unit shakes by 2 pixels for 10 frames.
				// After that, an overkilled unit walks away and gives up its slot to
				// capturedUnits, and any other fallen unit plays death animation 11 with its death
				// sprite.
				if (this.battlers[i].sprite.animation == 10) {
					if (this.battlers[i].sprite.animEnded 
							&& this.battlers[i].displayHp > 0) {
						this.battlers[i].sprite.setAnimation(0, true);
					} else if (this.battlers[i].hp <= 0 
							&& this.battlers[i].displayHp <= 0
							&& this.battlers[i].statusCounter < 10) {
						shake = true;
						this.battlers[i].statusCounter++;
						this.battlers[i].sprite.posX += shakeArray[this.battlers[i].statusCounter % 2];
						if (this.battlers[i].overkilled) {
							this.battlers[i].displayHp = 0;
							this.battlers[i].lagHp = 0;
							// An overkilled unit gets 2 to 4 steps to walk off, with its movement
							// direction reset.
							this.battlers[i].remainingSteps = (byte) GameUtils.randomInt(2, 4);
							this.battlers[i].moveDirection[0] = 0;
							this.battlers[i].moveDirection[1] = 0;
						}
					} else if (this.battlers[i].hp <= 0
							&& this.battlers[i].displayHp <= 0
							&& this.battlers[i].sprite.animEnded && this.battlers[i].statusCounter >= 10) {
						if (this.battlers[i].overkilled) {
							if (this.battlers[i].stepAndCheckExit()) {
								this.storeCaptured(this.battlers[i]);
								this.battlers[i] = null;
								this.slotCount--;
							}
						} else {
							this.battlers[i].sprite.setAnimation(11, true);
							this.battlers[i].sprite.loop = false;
							this.dieSprites[i].interactive = true;
							this.dieSprites[i].posX = this.battlers[i].posX;
							this.dieSprites[i].posY = this.battlers[i].posY;
							this.battlers[i].sprite.posX = this.battlers[i].posX;
							this.battlers[i].sprite.posY = this.battlers[i].posY;
							this.dieSprites[i].setAnimation(0, true);
							this.dieSprites[i].loop = false;
						}
					}
				}
			}
				
			BattleAction running;
				
			// Run queued actions in order.
			int stallCount = 0;
			int stallIndex = 0;
			for (int i=0; i<this.actionQueue.length; i++) {
				running = this.actionQueue[i];
				
				if (running.state == 5) continue;
				if (running.mode != 0) continue;
				
				if (GameState.paused) {
					if (stallIndex == i) {
						stallCount++;
					} else {
						stallIndex = i;
						stallCount = 0;
					}
					if (stallCount > 100) {
						running.state = 5;
						continue;
					}
				}
					
				Actor actor = running.actor;
				
				// Start a queued action.
				if (running.state == 0) {
					// An unchained step waits until no other step is running. A chained step may
					// start as soon as the running step has set readyForNext, so steps of the same
					// side overlap. The break also holds back every later step, which keeps queue
					// order.
					if (readyForNext && running.chained) {
						pendingTurns--;
					}
					if ((!running.chained && !none) || 
							(running.chained && !readyForNext && !none && pendingTurns > 0)) {
						break;
					}
					// An actor carrying effect 14 shows a 100-point hit on itself as its step
					// starts.
					if (running.state == 0
						&& StatusEffect.findEffect(running.actor, 14) != null) {
						applyHit(running.actor, running.actor, 100, null, 0);
					}
					// Starting a step clears readyForNext and sets pendingTurns to 3 for the next
					// chained step.
					readyForNext = false;
					pendingTurns = 3;
					// Kinds 1 and 3 walk to a target; the others act in place. Kind 5 captures by
					// approaching through moveTowardTarget, kind 7 escapes, kind 2 casts with the
					// formation sprite and a skill-name popup, and kind 6 uses an item.
					if (running.kind != 1 && running.kind != 3) {
						if (running.kind == 5) {
							actor.sprite.setAnimation(1, true);
							running.state = 8;
							actor.moveTowardTarget();
						} else if (running.kind == 7) {
							// A successful escape walks 100 pixels toward the unit's own side of
							// the screen; a failed one shows a message and finishes at once.
							if (running.values[0] == 1) { // Success
								actor.sprite.setAnimation(1, true);
								running.state = 7;
								int dx = actor.sprite.posX;
								int dy = actor.sprite.posY;
								if (actor.camp == 0) {
									dx += 100;
								} else {
									dx -= 100;
								}
								actor.setMoveTarget(dx, dy);
								if (actor.sprite.posX == dx) {
									actor.sprite.setAnimation(0, true);
									running.state = 5;
								}
							} else {
								BattleUi.showTitledMessage(new StringBuffer()
									.append(actor.name).append("试图逃跑，结果失败了。").toString());
								running.state = 5;
							}
						} else if (running.kind == 2) {
							actor.sprite.setAnimation(7, true);
							running.state = 2;
							// Display ability text.
							DamagePopup.spawn(0, 0, 0, -500, 0, 50, 0xFF0000, 10, 0, 
									running.actor, 0, -1, ItemData.getEventName(running.actor.actionState.skillId));
							for (int j=0; j<this.battlers.length; j++) {
								if (running.actor == this.battlers[j]) {
									this.formationSprites[j].posX = running.actor.sprite.posX;
									this.formationSprites[j].posY = running.actor.sprite.posY
										- running.actor.sprite.getFrameHeight(0) / 2;
									this.formationSprites[j].interactive = true;
									break;
								}
							}
						} else if (running.kind == 6) {
							actor.sprite.setAnimation(7, true);
							running.state = 6;
						}
					} else {
						actor.sprite.setAnimation(1, true);
						running.state = 1;
						if (running.kind == 3) {
							DamagePopup.spawn(0, 0, 0, -500, 0, 50, 0xFF0000, 10, 0, 
									running.actor, 0, -1, ItemData.getEventName(running.actor.actionState.skillId));
						}
						// Walkers stop a third of (target width + actor height) short of the
						// target, on the side facing the actor. With target width 40 and actor
						// height 50 that is 30, so a party unit stops 30 pixels right of the
						// target. Area skills walk to anchor 0, or to anchor 1 with an effect
						// sprite when event argument 1 is 4.
						int offset = 0;
						if (running.targets[0] != null && running.targets[0].sprite != null) {
							offset = -(running.targets[0].sprite.getFrameWidth(0) + actor.sprite.getFrameHeight(0)) / 3;
						}
						int dir = 1;
						if (actor.camp == 0) {
							dir = -1;
						}
						int destX;
						int destY;
						if (ItemData.getEventArg1(running.skillId) != 2 && ItemData.getEventArg1(running.skillId) != 7) {
							if (ItemData.getEventArg1(running.skillId) == 4) {
								running.sprites[0] = createEffect(running.skillId, running.actor.camp);
								destX = BattleUi.anchorSizes[1][0];
								destY = BattleUi.anchorSizes[1][1];
							} else {
								destX = running.targets[0].posX + dir * offset;
								destY = running.targets[0].posY + 1;
							}
						} else {
							destX = BattleUi.anchorSizes[0][0];
							destY = BattleUi.anchorSizes[0][1];
						}
						actor.setMoveTarget(destX, destY);
					}
						
					// Setting none to false here makes any unchained step later in the queue wait.
					none = false;
				}
				
				// Cycle animation.
				if (running.state == 1 && actor.sprite.animation == 0) {
					actor.sprite.setAnimation(1, true);
				} else if (running.state == 3 && actor.sprite.animation == 0) {
					running.state = 4;
				} else if (running.state == 2 && actor.sprite.animation == 0) {
					running.state = 5;
				} else if (running.state == 6 && actor.sprite.animation == 0) {
					running.state = 5;
				} else if (running.state == 4 && actor.sprite.animation == 0) {
					actor.sprite.setAnimation(1, true);
				} else if (running.state == 4
							&& actor.hp <= 0 && actor.displayHp <= 0) {
					// Abort queued action.
					running.state = 5;
				} else if (running.state == 4 && actor.sprite.animation == 11) {
					running.state = 5;
				} else if (actor.sprite.animation == 1 
								&& actor.sprite.animEnded) {
					// When animation 1 ends the actor switches to moving animation 2, and for a
					// walker this sets readyForNext so the next chained step may begin.
					actor.sprite.setAnimation(2, true);
					if (running.state == 1) {
						readyForNext = true;
					}
				} else if (actor.sprite.animation == 3 
						&& actor.sprite.animEnded) {
					// When animation 3 ends, the state decides what follows. From state 1 the
					// actor strikes with animation 4 and, for skills, spawns effects. From 7 or 4
					// it finishes at home. From 8 it heads back with the target, moving to 9 on a
					// successful capture or 10 on a miss.
					if (running.state == 1) {
						running.state = 3;
						actor.sprite.setAnimation(4, true);
						if (actor.actionState.kind == 1) {
							spawnSkillEffects(running);
						}
					} else if (running.state == 7) {
						actor.sprite.setAnimation(0, true);
						running.state = 5;
					} else if (running.state == 4) {
						actor.sprite.setAnimation(0, true);
						actor.sprite.posX = actor.posX;
						actor.sprite.posY = actor.posY;
						running.state = 5;
					} else if (running.state == 8) {
						if (running.values[0] == 0) { // Fail
							actor.sprite.setAnimation(1, true);
							actor.setMoveTarget(actor.posX, actor.posY);
							running.targets[0].setMoveTarget(actor.posX, actor.posY);
							running.state = 10;
						} else { // Success
							actor.sprite.setAnimation(1, true);
							actor.setMoveTarget(actor.posX, actor.posY);
							running.targets[0].setMoveTarget(actor.posX, actor.posY);
							running.state = 9;
						}
					} else if (running.state == 9) { // Success. Capture
						actor.sprite.setAnimation(0, true);
						running.state = 5;
						readyForNext = true;
						// The captured unit leaves the field at once: its slot becomes null,
						// slotCount drops and firstRound is set.
						for (int j=0; j<this.battlers.length; j++) {
							if (this.battlers[j] == running.targets[0]) {
								BattleUi.showTitledMessage(new StringBuffer().append("成功的捕捉到了")
										.append(this.battlers[j].name).toString());
								this.battlers[j].leaveBattle();
								this.battlers[j] = null;
								this.slotCount--;
								this.firstRound = true;
								break;
							}
						}
					} else if (running.state == 10) {
						// Missed.
						if (GameState.paused)
							BattleUi.showTitledMessage("捕捉失败了。");
						actor.sprite.setAnimation(0, true);
						actor.actionState.targets[0].sprite.setAnimation(1, true);
					}
				} else if (running.state == 10) { // Missed capture
					// On a miss the target walks back with animation 2 and turns idle when done;
					// the step finishes once both units are idle.
					Actor another = actor.actionState.targets[0];
					if (another.sprite.animation == 1
							&& another.sprite.animEnded) {
						another.setMoveTarget(another.posX, another.posY);
						another.sprite.setAnimation(2, true);
					} else if (another.sprite.animation == 3
							&& another.sprite.animEnded) {
						another.sprite.setAnimation(0, true);
					}
					if (actor.sprite.animation == 0 
							&& another.sprite.animation == 0) {
						running.state = 5;
						readyForNext = true;
					}
				} else if (actor.sprite.animation == 4 && actor.sprite.animEnded) {
					// A plain attack lands when animation 4 ends: the target's hit is shown,
					// follow-ups fire and hit sparks spawn. A reflecting target shows the returned
					// damage on the attacker, which then heads home at once. Skill 66 shows its
					// heal by setting the heal flag for one applyHit call.
					actor.sprite.setAnimation(5, true);
					if (actor.actionState.kind == 0) {
						// Physical attack.
						Actor another = running.targets[0];
						applyHit(actor, another, running.values[0], running, 0);
						this.triggerFollowUps(actor, another, running.values[0]);
						this.showHitEffects(running);
						if (another.hasSkill(36) || another.hasSkill(67)) {
							if (another.hasSkill(36)) {
								applyHit(actor, actor, running.values[0] / 3, running, 0);
							} else {
								applyHit(actor, actor, running.values[0] / 4, running, 0);
							}
							running.state = 4;
							actor.setMoveTarget(actor.posX, actor.posY);
						}
						if (actor.hasSkill(66)) { 
							running.heals[0] = true;
							applyHit(actor, actor, running.values[0] / 5, running, 0);
							running.heals[0] = false;
						}
					}
				} else if (actor.sprite.animation == 5 && actor.sprite.animEnded) {
					// Animations 5 and then 6 follow the strike, and when 6 ends the actor heads
					// home.
					actor.sprite.setAnimation(6, true);
				} else if (actor.sprite.animation == 6 && actor.sprite.animEnded) {
					actor.sprite.setAnimation(1, true);
					running.state = 4;
					actor.setMoveTarget(actor.posX, actor.posY);
				} else if (actor.sprite.animation == 7
						&& actor.sprite.animEnded && running.state == 2) {
					// When animation 7 ends in state 2 the caster holds animation 8 and spawns
					// effects; in state 6 the item's hit is shown at once.
					actor.sprite.setAnimation(8, true);
					readyForNext = true;
					spawnSkillEffects(running);
				} else if (actor.sprite.animation == 7
						&& actor.sprite.animEnded && running.state == 6) {
					actor.sprite.setAnimation(8, true);
					readyForNext = true;
					applyHit(actor, actor.actionState.targets[0], running.values[0], running, 0);
				} else if (actor.sprite.animation == 8
						&& running.sprites[0] == null && running.sprites[1] == null
						&& running.sprites[2] == null && running.sprites[3] == null
						&& running.sprites[4] == null && running.sprites[5] == null) {
					// Casting ends when all six effect sprite entries have been cleared by
					// updateEffects; the formation sprite then turns off.
					actor.sprite.setAnimation(9, true);
					for (int j=0; j<this.battlers.length; j++) {
						if (running.actor == this.battlers[j]) {
							this.formationSprites[j].interactive = false;
							break;
						}
					}
				} else if (actor.sprite.animation == 9 && actor.sprite.animEnded) {
					actor.sprite.setAnimation(0, true);
					running.state = 5;
				}
					
				// A unit in animation 2 takes one movement step per frame, and in capture return
				// states the target is stepped as well.
				if (actor.sprite.animation == 2) {
					// Direct unit to move.
					stepMovement(actor);
				}
				
				if (running.state == 9 || running.state == 10) {
					if (actor.actionState.targets[0].sprite.animation == 2 || 
						actor.sprite.animation == 2) {
						stepMovement(actor.actionState.targets[0]);
					}
				}
			}
				
			// Return casters to idle.
			for (int i=0; i<this.battlers.length; i++) {
				// Any unit whose animation 7 has ended returns to idle, which also covers casters
				// not handled by the queue loop above.
				Actor ls = this.battlers[i];
				if (ls != null && ls.sprite.animation == 7
						&& ls.sprite.animEnded) {
					ls.sprite.setAnimation(0, true);
				}
			}
			
			// Determine if done.
			done = true;
			// Check if units are still dying.
			for (int i=0; i<this.battlers.length; i++) {
				// The replay ends only when all of these hold: no unit is mid-death or in
				// animation 10 at 0 HP, every mode 0 step is finished, no effect sprite is
				// playing, no death sprite is playing and no damage popup is active.
				if (this.battlers[i] == null) continue;
				if ((this.battlers[i].sprite.animation == 11
							&& !this.battlers[i].sprite.animEnded)
						|| (this.battlers[i].sprite.animation == 10
								&& this.battlers[i].hp <= 0)) {
					done = false;
					break;
				}
			}
			// Check action queue.
			if (done) {
				for (int i=0; i<this.actionQueue.length; i++) {
					if (this.actionQueue[i].state != 5 
							&& this.actionQueue[i].mode == 0) {
						done = false;
						break;
					}
				}
			}
			// Check effects.
			if (done) {
				for (int i=0; i<this.actionQueue.length; i++) {
					for (int j=0; j<this.actionQueue[i].sprites.length; j++) {
						if (this.actionQueue[i].sprites[j] == null
								|| this.actionQueue[i].sprites[j].animEnded)
							continue;
						done = false;
						break;
					}
				}
			}
			if (done) {
				for (int i=0; i< this.dieSprites.length; i++) {
					if (this.dieSprites[i].interactive 
							&& !this.dieSprites[i].animEnded) {
						done = false;
						break;
					}
				}
			}
			if (done)
				done = !DamagePopup.isAnyActive();
			
			// Frames with shaking last 150 ms; all other frames keep the normal pacing.
			if (shake) {
				GameUtils.waitMillis(150);
			} else {
				GameUtils.waitForDelay();
			}
		}
	}
	
	private void showHitEffects(BattleAction action) {
		// Spawns a hit spark at each target's slot, half the target's height above its sprite
		// position, unless the first target evaded. For skill kinds 2 and 3 it also shows the hit:
		// skills aimed at one unit (event argument 1 of 1 or 3) use the first value, and other
		// skills use the value at the slot.
		Actor actor = action.actor;
		Actor[] targets = action.actor.actionState.targets;
		if (action.evaded[0]) return;
		for (int i=0; i < targets.length; i++) {
			for (int j=0; j < this.battlers.length; j++) { // Hit effect.
				if (targets[i] == null || this.battlers[j] != targets[i]) continue;
				action.sprites[j] = attackSprite.duplicate();
				action.sprites[j].setAnimation(0, true);
				action.sprites[j].posX = this.battlers[j].sprite.posX;
				action.sprites[j].posY = this.battlers[j].sprite.posY
					- this.battlers[j].sprite.getFrameHeight(0) / 2;
				if (action.kind == 2 
						|| action.kind == 3) {
					int val = action.values[j];
					if (ItemData.getEventArg1(action.actor.actionState.skillId) == 1
							|| ItemData.getEventArg1(action.actor.actionState.skillId) == 3)
						val = action.values[0];
					// Health effect
					applyHit(actor, this.battlers[j], val, action, j);
				}
				break;
			}
		}
	}
	
	private void storeCaptured(Actor ls) {
		// Stores the unit in the first free entry; when all six are taken, the unit is not kept.
		for (int i=0; i<this.capturedUnits.length; i++) {
			if (this.capturedUnits[i] != null)
				continue;
			this.capturedUnits[i] = ls;
			break;
		}	
	}
		
	private void stepMovement(Actor ls) {
		// Moves the sprite one step toward its target per call and snaps it into place when it is
		// closer than a step: from 100 toward 125 with a step of 10 it goes 110, 120, then 125.
		// The sprite faces its direction of travel; on arrival it takes its side's facing again
		// and starts animation 3.
		if (ls.stepX > 0) {
			ls.sprite.flipX = false;
		} else {
			ls.sprite.flipX = true;
		}
		if (ls.sprite.posX != ls.targetX) {
			ls.sprite.posX += ls.stepX;
		}
		if (ls.sprite.posY != ls.targetY) {
			ls.sprite.posY += ls.stepY;
		}
		if (Math.abs(ls.sprite.posX - ls.targetX) < Math.abs(ls.stepX)) {
			ls.sprite.posX = ls.targetX;
		}
		if (Math.abs(ls.sprite.posY - ls.targetY) < Math.abs(ls.stepY)) {
			ls.sprite.posY = ls.targetY;
		}
		if (ls.sprite.posX == ls.targetX 
				&& ls.sprite.posY == ls.targetY) {
			if (ls.camp == 0) {
				ls.sprite.flipX = true;
			} else if (ls.camp == 1) {
				if (ls.roleId == 75 && !GameState.paused)
					ls.sprite.flipX = true;
				else
					ls.sprite.flipX = false;
			} else {
				ls.sprite.flipX = false;
			}
			ls.sprite.setAnimation(3, true);
		}
	}
	
	private void updateEffects() {
		// Advances effect sprites. When one finishes it is cleared, and unless it is a hit spark
		// (atk.png) its hit is shown first. In paused mode nothing here runs.
		if (GameState.paused) return;
		
		for (int i=0; i<this.actionQueue.length; i++) {
			for (int j=0; j<this.actionQueue[i].sprites.length; j++) {
				if (this.actionQueue[i].sprites[j] == null
						|| this.actionQueue[i].actor == null
						|| this.actionQueue[i].actor.actionState == null) 
					continue;
				if (this.actionQueue[i].sprites[j].animEnded) {
					if (!"/atk.png"
							.equals(this.actionQueue[i]
							    .sprites[j].sprite.imageName)) {
						// For event argument 1 of 2 or 4, a single sprite covers the whole side,
						// so its end shows the hit on every target. Other skills show the hit of
						// the target at the sprite's index.
						if (ItemData.getEventArg1(this.actionQueue[i].actor.actionState.skillId) == 2
								|| ItemData.getEventArg1(this.actionQueue[i].actor.actionState.skillId) == 4) {
							// Attack all
							for (int k=0; k<MAX_SLOTS; k++) {
								if (this.actionQueue[i].actor.actionState.targets[k] == null) continue;
								applyHit(this.actionQueue[i].actor, 
										this.actionQueue[i].targets[k], 
										this.actionQueue[i].values[k], 
										this.actionQueue[i], k);
								this.triggerFollowUps(this.actionQueue[i].actor,
										this.actionQueue[i].targets[k], 
										this.actionQueue[i].values[k]);
							}
						} else {
							if (this.actionQueue[i].targets[j] != null) {
								applyHit(this.actionQueue[i].actor, 
										this.actionQueue[i].targets[j], 
										this.actionQueue[i].values[j], 
										this.actionQueue[i], j);
								this.triggerFollowUps(this.actionQueue[i].actor,
										this.actionQueue[i].targets[j], 
										this.actionQueue[i].values[j]);
							}
						}
					}
					this.actionQueue[i].sprites[j] = null;
				} else {
					this.actionQueue[i].sprites[j].advanceFrame();
				}
			}
		}
	}

	private void spawnSkillEffects(BattleAction action) {
		// Places effect sprites for a skill step according to event argument 1. Values 1, 3 and 5
		// put one sprite on the first target; 2, 4 and 6 put one on anchors 0, 1 and 2; 7 and 8
		// put one on each target, each advanced a random few frames. Heal sprites take their
		// target as source so they follow it. Any other value spawns nothing.
		if (GameState.paused) return;
		
		// Healing effects follow their targets.
		boolean isHeal = ItemData.getEventArg0(action.skillId) == 3;
		if (ItemData.getEventArg1(action.skillId) != 1
				&& ItemData.getEventArg1(action.skillId) != 3
				&& ItemData.getEventArg1(action.skillId) != 5) {
			if (ItemData.getEventArg1(action.skillId) == 2) {
				action.sprites[0] = createEffect(action.skillId, action.actor.camp);
				action.sprites[0].posX = BattleUi.anchorSizes[0][0];
				action.sprites[0].posY = BattleUi.anchorSizes[0][1];
			} else if (ItemData.getEventArg1(action.skillId) == 4) {
				action.sprites[0] = createEffect(action.skillId, action.actor.camp);
				action.sprites[0].posX = BattleUi.anchorSizes[1][0];
				action.sprites[0].posY = BattleUi.anchorSizes[1][1];
			} else if (ItemData.getEventArg1(action.skillId) != 7
					&& ItemData.getEventArg1(action.skillId) != 8) {
				if (ItemData.getEventArg1(action.skillId) == 6) {
					action.sprites[0] = createEffect(action.skillId, action.actor.camp);
					action.sprites[0].posX = BattleUi.anchorSizes[2][0];
					action.sprites[0].posY = BattleUi.anchorSizes[2][1];
				}
			} else {
				for (int i=0; i< action.targets.length; i++) {
					if (action.targets[i] == null) continue;
					action.sprites[i] = createEffect(action.skillId, action.actor.camp);
					action.sprites[i].posX = action.targets[i].posX;
					action.sprites[i].posY = action.targets[i].posY;
					if (isHeal) {
						action.sources[i] = action.targets[i];
					}
					for (int j=0; j<GameUtils.randomInt(0, 5); j++) {
						action.sprites[i].advanceFrame();
					}
				}
			}
		} else {
			action.sprites[0] = createEffect(action.skillId, action.actor.camp);
			action.sprites[0].posX = action.targets[0].posX;
			action.sprites[0].posY = action.targets[0].posY;
			if (isHeal) {
				action.sources[0] = action.targets[0];
			}
		}
	}
	
	private BitmapFont createEffect(int itemId, int side) {
		// Duplicates the skill's effect sprite, so several steps can play the same effect at once,
		// and flips it for party casters.
		BitmapFont mundaneAnim = this.effectSprites[itemId].duplicate();
		if (side == 0) {
			mundaneAnim.flipX = true;
		} else {
			mundaneAnim.flipX = false;
		}
		return mundaneAnim;
	}
	
	private void triggerFollowUps(Actor issuer, Actor target, int val) {
		// Fires each unfinished follow-up step (mode 1, extra 0) owned by the issuer. An effect
		// sprite is placed on each living target, and once at least one is placed the step is
		// marked finished, so it fires once.
		for (int i=0; i<this.actionQueue.length; i++) {
			BattleAction action = this.actionQueue[i];
			if (action.state == 5
					|| action.mode != 1
					|| action.extra != 0
					|| !issuer.equals(action.actor)) continue;
			for (int j=0; j<action.targets.length; j++) {
				if (action.targets[j] == null || action.targets[j].hp <= 0) continue;
				action.sprites[j] = createEffect(action.skillId, action.actor.camp);
				action.sprites[j].posX = action.targets[j].sprite.posX;
				action.sprites[j].posY = action.targets[j].sprite.posY;
				action.state = 5;
			}
		}
	}
	
	public void applyHit(Actor attacker, Actor defender, int amount, 
			BattleAction action, int target) {
		// Shows one hit on the defender: the damage popup, the status effects stored on the step,
		// and the displayed HP. The real hp was already changed when the round was settled.
		// Without a step, the call counts as a plain damage hit.
		int hitType = 0;
		// Popup hit type: 3 for evaded, 1 for a strong element, 2 for a weak one, with 10 added
		// for a crit, so a crit on a strong matchup gives 11.
		int effectiveness = applyElement(attacker, defender, 100);
		int healFlag = 0;
		if (action != null) {
			if (action.evaded[target]) {
				hitType = 3;
			} else if (effectiveness == 125) {
				hitType = 1;
			} else if (effectiveness == 75) {
				hitType = 2;
			}
			if (!action.evaded[target] && action.crits[target]) {
				hitType += 10;
			}
			if (action.heals[target]) {
				healFlag = 1;
			}
		}

		// No popup is shown for a zero amount unless it was an evasion.
		if (amount != 0 || hitType == 3) {
			if (attacker.camp == 0) {
				DamagePopup.spawn(0, 0, 0, -500, 0, 50, 0xFF0000, 10, amount, defender, hitType, healFlag);
			} else {
				DamagePopup.spawn(0, 0, 0, -500, 0, 50, 0xFF0000, 10, amount, defender, hitType, healFlag);
			}
		}
		
		if (action != null) {
			for (int i=0; i<action.effectIds.length; i++) {
				if (action.effectIds[i] < 0) continue;
				StatusEffect.activateEffect(defender, action.effectIds[i]);
			}
		}
		
		if (action == null || !action.evaded[target]) {
			if (action != null && action.heals[target]) {
				// A heal raises the displayed HP. A living unit found in a slot also returns to a
				// looping idle animation with its death sprite off.
				defender.applyDamageDisplay(amount);
				defender.updateLagHp();
				
				int slot = 0;
				for (; slot < this.battlers.length; slot++) {
					if (this.battlers[slot] == defender)
						break;
				}
				if (this.battlers[slot] == defender && defender.displayHp >= 0 && defender.hp > 0) {
					defender.sprite.setAnimation(0, true);
					defender.sprite.loop = true;
					this.dieSprites[slot].interactive = false;
				}
			} else {
				defender.applyDamageDisplay(-amount);
				// Displayed HP at or below 0 starts the dying sequence: the unit's status effects
				// are cleared, and animation 10 starts without looping and with the counter at 0.
				// animateActions turns this into shaking and death.
				if (defender.displayHp <= 0) { // Monster dying
					defender.sprite.setAnimation(10, true);
					defender.sprite.loop = false;
					defender.statusCounter = 0;
					StatusEffect.clearEffects(defender);
				} else if (amount != 0 && (action == null || !action.heals[target])) { // Monster injured
					defender.sprite.setAnimation(10, true);
				}
			}
		}
	}
	
	public BattleAction queueAction(Actor ls, int kind) {
		// Add physical or magic attacks to action queue.
		BattleAction action = this.actionQueue[this.actionCount];
		// Takes the next record in the queue. The step is chained when the previous record belongs
		// to the same side, neither is a capture (kind 5), and the game is not paused. Two party
		// attacks in a row are chained, and an enemy attack after them is not.
		action.state = 0;
		action.actor = ls;
		action.kind = kind;
		// Mark actions to be run together.
		if (this.actionCount > 0) {
			BattleAction oldAction = this.actionQueue[this.actionCount - 1];
			if (oldAction.actor.camp == ls.camp 
					&& (kind != 5 && oldAction.kind != 5)
					&& !GameState.paused)
				action.chained = true;
		}
		this.actionCount++;
		return action;
	}
	
	public BattleAction queueFollowUp(Actor ls, int skillId) {
		// Queues a mode 1 step, which the main replay skips; it runs only when triggerFollowUps
		// finds it.
		BattleAction action = this.actionQueue[this.actionCount];
		action.actor = ls;
		action.skillId = skillId;
		action.mode = 1;
		action.state = 0;
		this.actionCount++;
		return action;
	}
	
	public BattleAction queueSkill(Actor ls, int kind) {
		// Like queueAction, but chaining also requires the skill's first target to be on the other
		// side, so a skill aimed at the caster's own side does not chain.
		BattleAction action = this.actionQueue[this.actionCount];
		action.state = 0;
		action.actor = ls;
		action.kind = kind;
		action.skillId = ls.actionState.skillId;
		
		// Mark actions to be run together.
		if (this.actionCount > 0) {
			BattleAction oldAction = this.actionQueue[this.actionCount - 1];
			int target = -1;
			for (int i=0; i<ls.actionState.targets.length; i++) {
				if (ls.actionState.targets[i] != null) {
					target = ls.actionState.targets[i].camp;
					break;
				}
			}
			if (oldAction.actor.camp == ls.camp 
					&& ls.camp != target
					&& !GameState.paused)
				action.chained = true;
		}
		this.actionCount++;
		return action;
	}
	
	/** One queued step of a battle round and its animation state. */
	public static class BattleAction {
		public Actor actor = null;
		/**
		 * Whether animateActions may start this step once the previous one sets readyForNext,
		 * instead of waiting for no step to be running.
		 */
		public boolean chained = false;
		/**
		 * 0 means waiting and 5 means finished, which is the value reset uses; other values are
		 * the replay phases set by animateActions.
		 */
		public int state = 0;
		/**
		 * Effect sprites per slot or target index; any non-null entry that has not finished keeps
		 * the replay running.
		 */
		public BitmapFont[] sprites = new BitmapFont[6];
		/**
		 * Units whose sprite position the matching effect sprite copies each frame.
		 */
		public Actor[] sources = new Actor[6];
		public int kind = 0;
		/**
		 * 0 for main steps, replayed in queue order; 1 for follow-ups, which only triggerFollowUps
		 * fires.
		 */
		public int mode = 0;
		public int skillId = 0;
		public int extra = 0;
		public int delay = 0;
		public Actor[] targets = new Actor[6];
		public int[] values = {0, 0, 0, 0, 0, 0};
		public boolean[] crits = {false, false, false, false, false, false};
		public boolean[] evaded = {false, false, false, false, false, false};
		public boolean[] heals = {false, false, false, false, false, false};
		/**
		 * Status effect ids activated on the matching target when the hit is shown; negative
		 * entries are skipped.
		 */
		public byte[] effectIds = {-1, -1, -1, -1, -1, -1};
		
		public void setResults(int[] values, boolean[] evaded, 
				boolean[] crits, boolean[] heals, byte[] effectIds) {
			// Copies one set of results. The targets come from the actor's current action state,
			// so the actor must be set and its targets chosen before the call.
			for (int i=0; i<this.values.length; i++) {
				this.values[i] = values[i];
				this.heals[i] = heals[i];
				this.evaded[i] = evaded[i];
				this.crits[i] = crits[i];
				this.targets[i] = this.actor.actionState.targets[i];
				this.effectIds[i] = effectIds[i];
			}
		}
		
		public void setValues(int[] values) {
			// Stores plain outcome values, as used for escape and capture, with every flag
			// cleared; the effect ids are left as they were.
			for (int i=0; i<this.values.length; i++) {
				this.values[i] = values[i];
				this.heals[i] = false;
				this.evaded[i] = false;
				this.crits[i] = false;
				this.targets[i] = this.actor.actionState.targets[i];
			}
		}
		
		public void reset() {
			// Marks the record finished and clears every field except effectIds.
			this.actor = null;
			this.chained = false;
			this.state = 5;
			this.kind = 0;
			this.skillId = 0;
			this.extra = 0;
			this.delay = 0;
			this.mode = 0;
			for (int i=0; i<this.values.length; i++) {
				this.values[i] = 0;
				this.heals[i] = false;
				this.evaded[i] = false;
				this.crits[i] = false;
				this.sources[i] = null;
				this.targets[i] = null;
			}
		}
	}
}
