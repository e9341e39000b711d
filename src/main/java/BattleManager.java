import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleManager {

	/* =========================================================================
	 * 底层的存取代码
	 */
	
	private static byte[] kinds = new byte[20];
	private static byte[] args = new byte[20];
	private static String[] names = new String[20];
	private static String[] texts = new String[20];
	
	/**
	 * 登记一条战斗结束后显示的提示
	 */
	public static void addNotice(int ident, int value, String name, String text) {
		// Fills the first free slot, marked by a null name. With all 20 slots in use, the notice
		// is dropped silently. ident and value are truncated to a byte.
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
	 * Kinds 0, 1 and 2 pick the info, item and alert styles. Any other kind uses style 0. The
	 * battle scene is redrawn under each notice.
	 */
	private static void showNotices() {
		int cls = 0;
		for (int i = 0; i < kinds.length; i++) {
			if (names[i] == null) continue;
			if (kinds[i] == 0) cls = GameState.infoStyle;
			else if (kinds[i] == 1) cls = GameState.itemStyle;
			else if (kinds[i] == 2) cls = GameState.alertStyle;
			else cls = 0;
			
			BattleManager.getInstance().draw();
			Ui.showNotice(cls, args[i], names[i], texts[i]);
		}
	}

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
	
	public Monster[] battlers = new Monster[6];
	public Monster[] capturedUnits = new Monster[6];
	public int[] slotBonus = new int[6];
	public int[] slotTypes = new int[6];
	private int slotCount = 0;
	
	private static Image background = null;
	public boolean canCapture = true;
	public boolean canEscape = true;
	public static Animation battleUiSprite = null;
	private static Animation[] dieSprites = new Animation[6];
	private static Animation[] formationSprites = new Animation[6];
	private static Animation attackSprite = null;
	private static Animation skillSprite = null;
	private static Animation[] effectSprites = new Animation[71];
	private boolean[] unitDrawn = new boolean[6];
	private boolean stopRequested = false;
	private int drawIndex = 0;
	private int[] barValues = {0,0,0,0};
	private int pulseOffset = 0;
	private int pulseStep = 20;
	private Animation[] bonusIcons = {
		new Animation("bticons", 0, true),
		new Animation("bticons", 0, true),
		new Animation("bticons", 0, true),
		new Animation("bticons", 0, true),
		new Animation("bticons", 0, true),
		new Animation("bticons", 0, true)
	};
	private boolean selecting = false;
	private final int restX = Screen.width - 18 * 3;
	private final int screenBottom = Screen.height;
	private int drawY = screenBottom;
	private int drawX = restX;
	private boolean panelOpen = true;
	private int lastSelected = -1;
	private boolean[] popupActive = {false, false, false, false, false, false};
	private boolean[] popupRising = {false, false, false, false, false, false};
	private int[] popupY = {0,0,0,0,0,0};
	private int[] popupX = {0,0,0,0,0,0};
	private Monster[] popupUnits = {null, null, null, null, null, null};
	private String[] popupTitles = {null, null, null, null, null, null};
	private String[] popupTexts = {null, null, null, null, null, null};
	private boolean[] popupPersistent = {false, false, false, false, false, false};
	public static int roundCount = 0;
	private boolean summonUsed = false;
	private boolean summonAllowed = false;
	private static String[] replaceLabels = {"替换"};
	public static String[] shopNames = null;
	
	private boolean firstRound = true;
	private int[] resultValues = {0, 0, 0, 0, 0, 0};
	private Monster[] resultTargets = {null, null, null, null, null, null};
	private boolean[] resultEvaded = {false, false, false, false, false, false};
	private boolean[] resultCrits = {false, false, false, false, false, false};
	private boolean[] resultHeals = {false, false, false, false, false, false};
	public byte[] resultStates = {0, 0, 0, 0, 0, 0};
	private int[] secondaryValues = {0, 0, 0, 0, 0, 0};
	private Monster[] secondaryTargets = {null, null, null, null, null, null};
	private boolean[] secondaryEvades = {false, false, false, false, false, false};
	private boolean[] secondaryCrits = {false, false, false, false, false, false};
	private boolean[] secondaryHeals = {false, false, false, false, false, false};
	private static int pendingTurns = 0;
	private BattleAction[] actionQueue = new BattleAction[12];
	private int actionCount = 0;
	
	/* =========================================================================
	 * 初始化 
	 */
	
	public static BattleManager getInstance() {
		if (instance == null)
			instance = new BattleManager();
		return instance;
	}
	
	private BattleManager() { }
	
	private void releaseResources() {
		this.background = null;
		Buff.clearAll();
		if (Buff.buffAnimation != null)
			Buff.buffAnimation.release();
		Buff.buffAnimation = null;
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
		
		for (int i=0; i<this.slotBonus.length; i++) {
			this.slotBonus[i] = -1;
		}
		
		FloatingText.clear();
		resetActions();
		clearBattlers();
	}
	
	/**
	 * Must be called in slot order; slotCount is both the slot used and the number of units seated
	 * so far, up to 6. The name loses its first four characters when it is longer than 4.
	 */
	private void addBattler(Monster ls, int side) {
		this.battlers[this.slotCount] = ls;
		if (ls.name.length() > 4) ls.name = ls.name.substring(4);
		ls.removed = false;
		ls.prepareForBattle();
		ls.side = side;
		this.slotTypes[this.slotCount] = ls.typeId;
		if (ls.side == 1) {
			this.slotBonus[this.slotCount] = ls.level;
			
			// 5% of rare enemies become elite once the progress value exceeds 1040, combining
			// progress[20] × 1000 with progress[0]. They get +100 bonus level for experience, buff
			// 21, and ten times hp, with hp refilled to the new maximum.
			if (ls.isRare) {
				if (Util.random(0, 100) < 5) {
					if (Game.progress[20] * 1000 + Game.progress[0] > 1040) {
						this.slotBonus[this.slotCount] += 100;
						Buff.apply(21, ls, ls, this);
						Buff.attach(ls, 21);
						ls.maxHp *= 10;
						ls.hp = ls.maxHp;
					}
				}
			}
		}
		// The displayed bar starts level with the real hp, so no drain animation plays when the
		// battle opens.
		ls.barHp = ls.hp;
		ls.barTarget = ls.hp;
		if (ls.state != null) ls.state.reset();
		ls.paralysis = 0;
		this.slotCount++;
	}

	/**
	 * Player units are seated first, in team order, then enemies, so player slots always come
	 * before enemy slots. The code for the command phase relies on this order.
	 */
	public void setupBattle(Monster[] units) {
		this.releaseResources();
		
		for (int i=0; i<GameState.teamSlots.length; i++) {
			if (GameState.teamSlots[i] >= 0 && GameState.monsters[GameState.teamSlots[i]] != null) {
				this.addBattler(GameState.monsters[GameState.teamSlots[i]], 0);
			}
		}
		
		for (int i=0; i<units.length; i++) {
			if (units[i] != null)
				this.addBattler(units[i], 1);
		}
	}
	
	/**
	 * Only one copy each of the death and summoning-circle sprites is loaded; slots 1 to 5 get
	 * inactive copies of it. Low-spec mode skips the summon skill sprite and always uses the same
	 * background.
	 */
	private void loadResources() {
		// 加载主UI
		Animation[] sprites;
		if (!GameState.lowSpecMode)
			sprites = Animation.loadAll(new String[]{"battleUI", "die", "atk", "fazhen", "m_75"});
		else
			sprites = Animation.loadAll(new String[]{"battleUI", "die", "atk", "fazhen"});
			
		battleUiSprite = sprites[0];
		dieSprites[0] = sprites[1];
		attackSprite = sprites[2];
		formationSprites[0] = sprites[3];
		if (!GameState.lowSpecMode)
			skillSprite = sprites[4];
		sprites[0] = null;
		sprites[1] = null;
		sprites[2] = null;
		sprites[3] = null;
		for (int i=1; i<dieSprites.length; i++) {
			dieSprites[i] = dieSprites[0].copy();
			dieSprites[i].active = false;
			formationSprites[i] = formationSprites[0].copy();
			formationSprites[i].active = false;
		}
		
		// 加载背景
		try {
			String bgImagePath = "/fbg00.png";
			if (Game.mapId >= 45 && Game.mapId <= 51)
				bgImagePath = "/fbg01.png";
			else if (Game.mapId >= 53 && Game.mapId <= 60)
				bgImagePath = "/fbg02.png";
			else if (Game.mapId >= 10 && Game.mapId <= 21)
				bgImagePath = "/fbg03.png";
			else if (Game.mapId >= 24 && Game.mapId <= 33)
				bgImagePath = "/fbg04.png";
			else if (Game.mapId >= 35 && Game.mapId <= 43)
				bgImagePath = "/fbg05.png";
			if (GameState.lowSpecMode)
				bgImagePath = "/fbg01.png";
			if (background == null)
				background = Game.loadImage(bgImagePath);
			this.loadEffectImages();
		} catch (Exception e) { e.printStackTrace(); }
		
		// 初始化单位精灵
		int leftUnits = 0;
		int rightUnits = 0;
		for (int i=0; i<this.battlers.length; i++) {
			Monster ls = this.battlers[i];
			if (ls == null) continue;
			
			if (ls.side == 0) leftUnits++;
			else if (ls.side == 1) rightUnits++;
			else System.out.println("Error in startBattle().");
			
			if (ls != null && ls.sprite == null) ls.loadSprite();
			Ui.setLoadingProgress(20 + i * 10);
			if (ls.side == 0) {
				ls.sprite.flipped = true;
			} else if (ls.side == 1) {
				// Type 75 enemies are drawn facing the other way, except in low-spec mode.
				// stepMovement repeats this rule.
				if (ls.typeId == 75 && !GameState.lowSpecMode)
					ls.sprite.flipped = true;
			}
		}
		
		// Unit positions come from tables indexed by how many units are on that side, then by the
		// unit's order within its side: x at index × 2 and y at index × 2 + 1. The counts must be
		// computed in the first pass before this one. A side with no units would index row -1.
		int leftIndex = 0;
		int rightIndex = 0;
		for (int i=0; i<this.battlers.length; i++) {
			Monster ls = this.battlers[i];
			if (ls == null) continue;
			
			if (ls.side == 0) {
				ls.posX = Ui.playerPositions[leftUnits - 1][leftIndex * 2];
				ls.posY = Ui.playerPositions[leftUnits - 1][leftIndex * 2 + 1];
				ls.posY += ls.sprite.getFrameHeight(0) / 2;
				leftIndex++;
			} else if (ls.side == 1) {
				ls.posX = Ui.enemyPositions[rightUnits - 1][rightIndex * 2];
				ls.posY = Ui.enemyPositions[rightUnits - 1][rightIndex * 2 + 1];
				ls.posY += ls.sprite.getFrameHeight(0) / 2;
				rightIndex++;
			}
			ls.sprite.x = ls.posX;
			ls.sprite.y = ls.posY;
		}
	}

	/**
	 * Loads effects s_0 to s_70, once per run; an effect array that is already filled is kept.
	 * loadEffectImages then makes every one of them share the image of s_17, so all effects draw
	 * from one sheet.
	 */
	public void loadEffects() {
		if (GameState.lowSpecMode) return;
		if (this.effectSprites[0] == null) {
			String[] names = new String[this.effectSprites.length];
			for (int i=0; i<names.length; i++)
				names[i] = new StringBuffer().append("s_").append(i).toString();
			this.effectSprites = Animation.loadAll(names);
		}
	}
	
	/**
	 * Drops the shared effect image between battles while keeping the animation data, so the next
	 * battle only reloads the image.
	 */
	public static void releaseEffectImages() {
		for (int i=0; i<effectSprites.length; i++) {
			if (effectSprites[i] == null) continue;
			effectSprites[i].sheet.image = null;
		}
		Game.unloadImage("/s_17.png", 0);
		System.gc();
	}
	
	/**
	 * Requires loadEffects to have filled slot 0 first. In low-spec mode that slot is never
	 * filled, so this call would fail; loadResources wraps it in a catch.
	 */
	public static void loadEffectImages() {
		effectSprites[0].sheet.image = Game.loadImage("/s_17.png");
		System.gc();
		for (int i=1; i<effectSprites.length; i++) {
			if (effectSprites[i] == null) continue;
			effectSprites[i].sheet.image = effectSprites[0].sheet.image;
		}
	}
	
	/**
	 * Full battle life cycle: unload the world, load battle assets, run the loop, then release
	 * everything and reload the world. Returns the end state: 0 lose, 1 win, 2 escaped.
	 */
	public int startBattle(boolean canCapture, boolean canEscape, boolean summonAllowed) {
		Ui.setLoadingProgress(0);
		Util.beginLoading();
		int resultHint = -1;
		
		Ui.setLoadingProgress(2);
		
		Game.world.beforeBattle();
		
		Ui.setLoadingProgress(12);
		
		this.summonUsed = false;
		this.summonAllowed = summonAllowed;
		this.canCapture = canCapture;
		this.canEscape = canEscape;
		
		Game.world.releaseResources();
		
		Ui.setLoadingProgress(20);
		
		this.clearResults();
		this.loadResources();
		
		Ui.setLoadingProgress(100);
		Game.world.onBattleLoaded();

		this.playEntrance();
		this.showNotices();
		
		resultHint = this.battleLoop();
		
		this.playTransition(false);
		Ui.setLoadingProgress(0);
		Util.beginLoading();
		
		Ui.setLoadingProgress(5);
		releaseEffectImages();
		
		Ui.setLoadingProgress(10);
		this.releaseResources();
		
		Ui.setLoadingProgress(15);
		// Sprites are released both for units still seated and for units that faded out into
		// capturedUnits, since clearBattlers only reaches seated slots.
		for (int i=0; i<this.battlers.length; i++) {
			if (this.battlers[i] != null && this.battlers[i].sprite != null) {
				this.battlers[i].sprite.release();
				this.battlers[i].sprite = null;
			}
			if (this.capturedUnits[i] != null && this.capturedUnits[i].sprite != null) {
				this.capturedUnits[i].sprite.release();
				this.capturedUnits[i].sprite = null;
			}
		}
		clearNotices();
		
		Ui.setLoadingProgress(50);
		Game.world.reloadResources();
		
		Ui.setLoadingProgress(70);
		Game.world.afterBattle();
		Game.world.resume();
		
		Ui.setLoadingProgress(100);
		if (resultHint == 1)
			GameState.onBattleWon();
		GameState.onBattleEnded();
		// Recover health.
		for (int i=0; i<GameState.monsters.length; i++) {
			if (GameState.gameMode == 2 && GameState.monsters[i] != null) {
				GameState.monsters[i].addHp(GameState.monsters[i].maxHp / 2);
				GameState.monsters[i].addMp(GameState.monsters[i].maxMp / 2);
			} else if (GameState.monsters[i] != null && GameState.monsters[i].hp <= 0) {
				GameState.monsters[i].hp = 1;
			}
		}
		
		Util.playMusic(Util.currentMusic, true);
		return resultHint;
	}
	
	/**
	 * Units start 150 pixels offset and walk back during the transition, 10 pixels for each of 15
	 * frames. If the transition ends early, the extra frames up to 15 complete the walk. The final
	 * loop waits until every entrance animation (3) has finished.
	 */
	private void playEntrance() {
		Screen g = Game.getScreen();
		g.getGraphics();
		
		// Push units back so they can walk in.
		for (int i=0; i<this.battlers.length; i++) {
			if (this.battlers[i] == null) continue;
			if (this.battlers[i].side == 0) {
				this.battlers[i].sprite.x += 150;
			} else {
				this.battlers[i].sprite.x -= 150;
			}
			this.battlers[i].sprite.setAnimation(2, true);
		}
		
		// Animate battle entrance.
		int frames = this.playTransition(true);
		if (!GameState.lowSpecMode) {
			for (int i=frames; i<15; i++) {
				Util.beginFrame();
				
				draw();
				g.flush();
				Util.endFrame();
			}
		}
		
		// Wait for all units to finish entrance animation.
		for (int i=0; i<this.battlers.length; i++) {
			if (this.battlers[i] == null) continue;
			this.battlers[i].sprite.setAnimation(3, true);
		}
		boolean animationComplete = false;
		while (!animationComplete) {
			Util.beginFrame();
			draw();
			
			animationComplete = true;
			for (int i=0; i<this.battlers.length; i++) {
				if (this.battlers[i] == null) continue;
				if (this.battlers[i].sprite.animState == 3) {
					animationComplete = false;
					if (this.battlers[i].sprite.animDone)
						this.battlers[i].sprite.setAnimation(0, true);
				}
			}
			
			g.flush();
			Util.endFrame();
		}
	}

	/**
	 * Displays transition to battle.
	 * 
	 * @param out If true, battle will begin.
	 * @return Total number of frames displayed.
	 */
	private int playTransition(boolean out) {
		Graphics g = Game.getBufferGraphics();
		
		// Transition speed.
		int step = 13;
		
		if (GameState.lowSpecMode) {
			step = 40;
			for (int i=0; i<this.battlers.length; i++) {
				if (this.battlers[i] == null) continue;
				this.battlers[i].sprite.x = this.battlers[i].posX;
				this.battlers[i].sprite.y = this.battlers[i].posY;
			}
		}
		
		int rightBound = Screen.width;
		
		int pos = 0;
		if (out) pos = rightBound;
		int count = 0;
		while (pos >= -step && pos <= rightBound) {
			if (count < 15 && out && !GameState.lowSpecMode) {
				// Walk units in.
				for (int i=0; i<this.battlers.length; i++) {
					if (this.battlers[i] == null) continue;
					if (this.battlers[i].side == 0) {
						this.battlers[i].sprite.x -= 10;
					} else {
						this.battlers[i].sprite.x += 10;
					}
				}
			}
			
			count++;
			draw();
			g.setColor(0x000000);
			g.fillRect(0, 0, pos, Screen.height);
			g.fillRect(pos + 3, 0, 9, Screen.height);
			g.fillRect(pos + 3 + 9 + 7, 0, 4, Screen.height);

			if (out) {
				pos -= step;
			} else {
				pos += step;
			}
			
			Game.getScreen().flush();
			
			Game.sleep(60L);
		}
		
		if (!out) {
			g.setColor(0x000000);
			g.fillRect(0, 0, Screen.width, Screen.height);
			Game.getScreen().flush();
		}
		
		return count;
	}
	
	/* =========================================================================
	 * 显示渲染
	 */
	
	public void draw() {
		drawBackground();
		drawUnits();
		drawCommandPanel();
		FloatingText.drawAll();
	}
	
	private void drawBackground() {
		Game.getScreen().getGraphics().drawImage(this.background, 0, 0, 0);
	}
	
	private void drawUnits() {
		// Pulse goes 0 → 100 → 0 in steps of 20, and the bar preview color is 155 plus this value.
		// The reversal test checks for exact equality, so the step size must divide 100.
		this.pulseOffset += this.pulseStep;
		if (this.pulseOffset == 0 || this.pulseOffset == 100) {
			this.pulseStep = -this.pulseStep;
		}
		
		Animation arrow = Game.arrowSprite;
		Graphics g = Game.getScreen().getGraphics();
		g.setColor(0x000000);
		
		if (!GameState.lowSpecMode) {
			// Draw shadows.
			for (int i=0; i<MAX_SLOTS; i++) {
				if (this.battlers[i] == null) continue;
				Animation ms = this.battlers[i].sprite;
				int width = ms.getWidth() * 3 / 4;
				if (width <= 0) width = 9;
				int height = width / 3;
				g.fillArc(ms.x - width / 2, 
						ms.y - height / 2 - 2, 
						width, height, 0, 360);
			}
		}
		
		// Draw units ordered by depth.
		for (int i=0; i<MAX_SLOTS; i++) {
			this.unitDrawn[i] = false;
		}
		// Draws units back to front by sprite y, lowest y first, via repeated minimum selection,
		// so nearer units overlap farther ones.
		this.drawIndex = -1;
		for (int i=0; i<this.slotCount; i++) {
			for (int j=0; j<MAX_SLOTS; j++) {
				if (this.battlers[j] == null || this.unitDrawn[j]) continue;
				if (this.drawIndex < 0 || this.unitDrawn[this.drawIndex] 
				          || (this.drawIndex >= 0 && this.battlers[j].sprite.y < this.battlers[this.drawIndex].sprite.y)) {
					this.drawIndex = j;
				}
			}
			if (this.drawIndex >= 0) {
				// Draw unit.
				boolean advanceFrame = true;
				Buff atr3 = Buff.find(this.battlers[this.drawIndex], 10);
				if (atr3 == null)
					atr3 = Buff.find(this.battlers[this.drawIndex], 8);
				if (atr3 == null)
					atr3 = Buff.find(this.battlers[this.drawIndex], 4);
				
				int dir = 0;
				// Active buffs 10, 8 or 4, found in that order, freeze the sprite's frame. 8 and 4
				// also jitter it one pixel left or right.
				if (atr3 != null && atr3.active) {
					advanceFrame = false;
					if (atr3.id != 10) {
						dir = Util.random(-1, 1);
					}
				}
				
				if (this.dieSprites[this.drawIndex].active) {
					this.dieSprites[this.drawIndex].draw(g, 0, 0);
					this.dieSprites[this.drawIndex].nextFrame();
				}
				if (this.formationSprites[this.drawIndex].active) {
					this.formationSprites[this.drawIndex].draw(g, 0, 0);
					this.formationSprites[this.drawIndex].nextFrame();
				}
				this.battlers[this.drawIndex].sprite.draw(g, dir, 0);
				if (advanceFrame)
					this.battlers[this.drawIndex].sprite.nextFrame();
				
				// Draw buffs.
				Buff.draw(g, this.battlers[this.drawIndex]);
				
				// Draw bars.
				drawBars(g, this.battlers[this.drawIndex]);

				// Draw chosen action icons.
				if (this.selecting && this.battlers[this.drawIndex].side == 0 
						&& this.battlers[this.drawIndex].hp > 0) {
					if (this.battlers[this.drawIndex].acted) {
						this.bonusIcons[this.drawIndex].draw(g, 0, 0);
						this.bonusIcons[this.drawIndex].nextFrame();
					}
				}
				
				// Hightlight targets.
				if (this.battlers[this.drawIndex].highlighted) {
					arrow.y = this.battlers[this.drawIndex].posY 
							- this.battlers[this.drawIndex].sprite.getFrameHeight(0) / 2;
					if (this.battlers[this.drawIndex].side != 0) {
						arrow.flipped = true;
						arrow.x = this.battlers[this.drawIndex].posX + 10 * 4;
					} else {
						arrow.flipped = false;
						arrow.x = this.battlers[this.drawIndex].posX - 10 * 4;
					}
					arrow.draw(g, 0, 0);
				}
				
				this.unitDrawn[this.drawIndex] = true;
			}
		}
		arrow.nextFrame();
	}
	
	private void drawBars(Graphics g, Monster ls) {
		if (ls.sprite.animState == 11 && ls.sprite.animDone)
			return;
			
		// Bars are drawn at the sprite's frame offset. Their width is clamped: over 60 becomes 50,
		// under 20 becomes 20. The paler bar shows barTarget, and the colored bar shows barHp,
		// shading from red at 0% to green at 100%. maxHp and maxMp must be nonzero.
		int y = ls.sprite.y 
			+ ls.sprite.getFrameOffset(0) - 4;

		int width = ls.sprite.getFrameWidth(0);
		if (width > 60) width = 50;
		else if (width < 20) width = 20;
		
		// Draw health bars.
		g.setColor(0x000000);
		g.fillRect(ls.sprite.x - width / 2 - 1, 
				y - 1, 
				width + 1, 
				6);
		
		if (!GameState.lowSpecMode) {
			g.setColor(0xFFFFFF);
			g.drawRect(ls.sprite.x - width / 2 - 1, 
					y - 1, 
					width + 1, 
					6);
			
			this.barValues[0] = ls.barTarget * 100 / ls.maxHp;
			this.barValues[1] = 255 * this.barValues[0] / 100;
			this.barValues[2] = width * this.barValues[0] / 100;
			this.barValues[3] = 255 - this.barValues[1];
			g.setColor(155 + this.pulseOffset, 155 + this.pulseOffset, 155 + this.pulseOffset);
			g.fillRect(ls.sprite.x - width / 2, 
				y, 
				this.barValues[2], 
				3);
		}
			
		this.barValues[0] = ls.barHp * 100 / ls.maxHp;
		this.barValues[1] = 255 * this.barValues[0] / 100;
		this.barValues[2] = width * this.barValues[0] / 100;
		this.barValues[3] = 255 - this.barValues[1];
		g.setColor(this.barValues[3], this.barValues[1], 0);
		g.fillRect(ls.sprite.x - width / 2, 
				y, 
				this.barValues[2], 
				3);

		ls.updateBars();
		
		// Draw mana bar.
		this.barValues[0] = ls.mp * 100 / ls.maxMp;
		this.barValues[1] = width * this.barValues[0] / 100;
		g.setColor(0x0000FF);
		g.fillRect(ls.sprite.x - width / 2,
				y + 3, 
				this.barValues[1], 
				2);
	}
	

	/**
	 * Icon frames: attacks and captures pick an icon by the target's position among the enemies (0
	 * to 2, or 7 and up for captures), 3 skill, 4 defend, 5 item, 6 escape. The position count
	 * skips player slots.
	 */
	private void updateActionIcon(int slot) {
		Monster ls = this.battlers[slot];
		if (ls == null || ls.side != 0) return;
		
		if (ls.state.type == 0) {
			int aimIndex = 0;
			for (int i=0; i<this.battlers.length; i++) {
				if (this.battlers[i] == ls.state.targets[0]) {
					break;
				}
				if (this.battlers[i] == null || this.battlers[i].side == 0) continue;
				aimIndex++;
			}
			this.bonusIcons[slot].setAnimation(aimIndex, true);
		} else if (ls.state.type == 1) {
			this.bonusIcons[slot].setAnimation(3, true);
		} else if (ls.state.type == 2) {
			this.bonusIcons[slot].setAnimation(4, true);
		} else if (ls.state.type == 6) {
			this.bonusIcons[slot].setAnimation(5, true);
		} else if (ls.state.type == 5) {
			int aimIndex = 0;
			for (int i=0; i<this.battlers.length; i++) {
				if (this.battlers[i] == ls.state.targets[0]) {
					break;
				}
				if (this.battlers[i] == null || this.battlers[i].side == 0) continue;
				aimIndex++;
			}
			this.bonusIcons[slot].setAnimation(7 + aimIndex, true);
		} else if (ls.state.type == 4) {
			this.bonusIcons[slot].setAnimation(6, true);
		}
		
		this.bonusIcons[slot].x = ls.posX - 12;
		this.bonusIcons[slot].y = ls.posY;
	}
	
	private void drawCommandPanel() {
		Screen g = Game.getScreen();
		Graphics gg = g.getGraphics();
		// Draw the summon button when available.
		if (GameState.featureFlags[1] && this.summonAllowed) {
			this.battleUiSprite.setAnimation(2, true);
			this.battleUiSprite.drawAt(gg, -this.drawX + this.restX, Screen.height);
		}

		// Draw the command panel.
		this.battleUiSprite.setAnimation(1, true);
		this.battleUiSprite.drawAt(gg, this.drawX, Screen.height);
		
		// The panel slides 30 pixels per frame between restX (open) and restX + 60 (closed). The
		// summon button moves the opposite way. The exact equality stop means the travel must stay
		// a multiple of 30.
		if (this.panelOpen && this.drawX != this.restX) {
			this.drawX -= 30;
		} else if (!this.panelOpen && this.drawX != this.restX + 60) {
			this.drawX += 30;
		}
		
		// Draw text popups.
		if (!GameState.lowSpecMode) {
			for (int i=0; i<this.popupActive.length; i++) {
				this.drawPopup(i);
			}
		}
	}
	
	private void drawPopup(int i) {
		Graphics g = Game.getScreen().getGraphics();
		if (!this.popupActive[i]) return;
		
		// Popups rise from below the screen and stop two lines above its bottom. The rising flag
		// is never set by this class.
		if (this.popupRising[i] && this.popupY[i] != Screen.height + Screen.lineHeight) {
			this.popupY[i] += Screen.lineHeight;
		} else if (this.popupRising[i] && this.popupY[i] == Screen.height + Screen.lineHeight * 2) {
			this.popupActive[i] = false;
		} else if (!this.popupRising[i] && this.popupY[i] != Screen.height - Screen.lineHeight * 2) {
			this.popupY[i] -= Screen.lineHeight;
		}
		
		if (this.popupUnits[i] != null) {
			if (this.popupUnits[i].side == 0) {
				Ui.drawPanel(this.popupX[i], this.popupY[i], 
						60, Screen.lineHeight * 2);
				Util.drawText(g, this.popupUnits[i].name, this.popupX[i] + 30,
						this.popupY[i], 0, 
						0xFFFFFF, 2 | 1);
				Ui.drawValue(this.popupUnits[i].hp + "/" + this.popupUnits[i].maxHp, 
						this.popupX[i], this.popupY[i] + Screen.lineHeight / 2);
				Ui.drawValue(this.popupUnits[i].mp + "/" + this.popupUnits[i].maxMp, 
						this.popupX[i], this.popupY[i] + Screen.lineHeight);
			} else if (this.popupUnits[i].side == 1) {
				Ui.drawPanel(this.popupX[i], this.popupY[i], 
						60, Screen.lineHeight * 2);
				Util.drawText(g, this.popupUnits[i].name, this.popupX[i] + 30,
						this.popupY[i], 0, 
						0xFFFFFF, 2 | 1);
				String level = new StringBuffer().append("LV:")
					.append(this.popupUnits[i].level).toString();
				Ui.drawOutlinedText(g, this.popupX[i] + 5, this.popupY[i] + Screen.lineHeight, 
						0xFFE63A, 0x000000, level, 0x10 | 2);
				Ui.drawIcon(Ui.getIconSet(1), this.popupX[i] + Screen.font.stringWidth(level) + 5, 
						this.popupY[i] + Screen.lineHeight + Ui.getIconSet(1).getFrameHeight(this.popupUnits[i].element + 7) / 2, 
						this.popupUnits[i].element + 7);
			}
		} else {
			Ui.drawPanel(this.popupX[i], this.popupY[i], 
					60, Screen.lineHeight * 2);
			Util.drawText(g, this.popupTitles[i], this.popupX[i] + 30,
					this.popupY[i], 0, 
					0xFFFFFF, 2 | 1);
			Ui.drawOutlinedText(g, this.popupX[i] + 30, 
					this.popupY[i] + Screen.lineHeight, 0xFFE63A, 0x000000, 
					this.popupTexts[i], 2 | 1);
		}
	}
	
	public void showUnitPopup(Monster ls, int x, boolean persist) {
		if (GameState.lowSpecMode) return;
		addPopup(null, null, ls, x, persist);
	}
	
	public void showTextPopup(String title, String text, int x, boolean persist) {
		if (GameState.lowSpecMode) return;
		addPopup(title, text, null, x, persist);
	}
	
	/**
	 * Reuses the first free slot, and when all are busy it overwrites the last one.
	 */
	private void addPopup(String title, String text, Monster ls, int x, boolean persist) {
		if (GameState.lowSpecMode) return;
		
		int slot = 0;
		for (; slot < this.popupActive.length - 1; slot++) {
			if (!this.popupActive[slot]) break;
		}
		this.popupPersistent[slot] = persist;
		this.popupTitles[slot] = title;
		this.popupTexts[slot] = text;
		this.popupUnits[slot] = ls;
		this.popupX[slot] = x;
		this.popupY[slot] = Screen.height + Screen.lineHeight * 2;
		this.popupActive[slot] = true;
		this.popupRising[slot] = false;
	}
	
	public void unpinPopups() {
		if (GameState.lowSpecMode) return;
		for (int i=0; i<this.popupPersistent.length; i++)
			this.popupPersistent[i] = false;
	}
	
	public void clearPopups() {
		if (GameState.lowSpecMode) return;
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
		for (int i=0; i<this.battlers.length; i++) {
			if (this.battlers[i] != null) {
				this.battlers[i].releaseSprite();
			}
			this.battlers[i] = null;
		}
		this.slotCount = 0;
	}
	
	/* =========================================================================
	 * 动作执行
	 */
	
	private void resetActions() {
		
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
		Screen g = Game.getScreen();
		g.getGraphics();
		
		boolean done = false;
		int index = side;
		
		this.clearHighlights();
		for (int i=0; i<this.battlers.length; i++) {
			if (this.battlers[i] == null || this.battlers[i].side != side) continue;
			this.battlers[i].highlighted = true;
		}
		while (!done) {
			Util.beginFrame();
			
			draw();
			
			g.flush();
			
			if (Screen.isConfirmPressed()) {
				done = true;
			} else if (Screen.isCancelPressed()) {
				done = true;
				index = -1;
			}
			
			Util.endFrame();
		}
		
		return index;
	}

	/**
	 * Target picker. side 0 or 1 locks the side, and -1 starts on the side of targetIndex and lets
	 * left and right switch sides. Up and down (key codes 1 and 16) move to the previous or next
	 * valid slot with wrap-around. Returns 6 on cancel; 6 is also what findNext and findPrevious
	 * return when a side has no valid unit. popupMode 1 and 2 choose where the unit popup is
	 * placed. targetIndex must be between 0 and 5, since it indexes battlers before any check.
	 */
	private int selectTarget(int side, int targetIndex, boolean avoidZeroHp, int popupMode) {
		Screen g = Game.getScreen();
		boolean done = false;
		int index = targetIndex;
		
		int ogSide = 0;
		
		if (side >= 0) ogSide = side;
		else if (this.battlers[targetIndex] != null)
			ogSide = this.battlers[targetIndex].side;
		
		if (this.battlers[index] == null 
				|| this.battlers[index].side != ogSide) {
			index = findFirst(ogSide, avoidZeroHp);
		}
		
		if (popupMode == 1) {
			this.clearPopups();
			this.showUnitPopup(this.battlers[index], 3 + Ui.panelOffsets[5], false);
		} else if (popupMode == 2) {
			this.clearPopups();
			this.showUnitPopup(this.battlers[index], battleUiSprite.getFrameWidth(1) + 5 + Ui.buttonWidths[3] + Ui.borderSizes[1], false);
		}
		
		while (!done) {
			Util.beginFrame();
			
			draw();
			
			g.flush();
			
			if (Screen.isKeyPressed(1)) {
				// Pre-decrement: when index falls to -1, findPrevious starts its first scan at -1,
				// which does nothing, and the wrap-around scan from the top finds the unit.
				if (--index < 0 || this.battlers[index] == null 
						|| this.battlers[index].side != ogSide
						|| (avoidZeroHp && this.battlers[index].hp <= 0)) {
					index = this.findPrevious(ogSide, avoidZeroHp, index);
				}
				if (popupMode == 2) {
					this.clearPopups();
					this.showUnitPopup(this.battlers[index], battleUiSprite.getFrameWidth(1) + 5 + Ui.buttonWidths[3] + Ui.borderSizes[1], false);
				} else if (popupMode == 1) {
					this.clearPopups();
					this.showUnitPopup(this.battlers[index], 3 + Ui.panelOffsets[5], false);
				}
			} else if (Screen.isKeyPressed(16)) {
				index++;
				if (index >= this.battlers.length || this.battlers[index] == null 
						|| this.battlers[index].side != ogSide
						|| (avoidZeroHp && this.battlers[index].hp <= 0)) {
					index = findNext(ogSide, avoidZeroHp, index);
				}
				if (popupMode == 2) {
					this.clearPopups();
					this.showUnitPopup(this.battlers[index], battleUiSprite.getFrameWidth(1) + 5 + Ui.buttonWidths[3] + Ui.borderSizes[1], false);
				} else if (popupMode == 1) {
					this.clearPopups();
					this.showUnitPopup(this.battlers[index], 3 + Ui.panelOffsets[5], false);
				}
			} else if (Screen.isKeyPressed(64) 
					|| Screen.isKeyPressed(4)) {
				ogSide = (ogSide + 1) % 2;
				if (side >= 0) ogSide = side;
				index = findFirst(ogSide, avoidZeroHp);
				if (popupMode == 2) {
					this.clearPopups();
					this.showUnitPopup(this.battlers[index], battleUiSprite.getFrameWidth(1) + 5 + Ui.buttonWidths[3] + Ui.borderSizes[1], false);
				} else if (popupMode == 1) {
					this.clearPopups();
					this.showUnitPopup(this.battlers[index], 3 + Ui.panelOffsets[5], false);
				}
			}
			this.clearHighlights();
			this.highlight(index);
			
			if (Screen.isConfirmPressed()) {
				done = true;
			} else if (Screen.isCancelPressed()) {
				done = true;
				index = 6;
				this.unpinPopups();
				this.clearPopups();
				if (popupMode == 2 && index != 6) {
					this.clearPopups();
					this.showUnitPopup(this.battlers[index], battleUiSprite.getFrameWidth(1) + 5 + Ui.buttonWidths[3] + Ui.borderSizes[1], false);
				} else if (popupMode == 1 && index != 6) {
					this.clearPopups();
					this.showUnitPopup(this.battlers[index], 3 + Ui.panelOffsets[5], false);
				}
			}
			
			Util.endFrame();
		}
		
		return index;
	}
	
	/**
	 * Scans in slot order and skips removed units. With avoidZeroHp, dead units are skipped too.
	 * Returns -1 when none qualify, and callers index battlers with the result.
	 */
	private int findFirst(int side, boolean avoidZeroHp) {
		for (int i=0; i<6; i++) {
			if (this.battlers[i] == null || this.battlers[i].side != side) continue;
			if (this.battlers[i].removed) continue;
			if ((avoidZeroHp && this.battlers[i].hp > 0) || !avoidZeroHp)
				return i;
		}
		return -1;
	}
	
	private int findNext(int side, boolean avoidZeroHp, int current) {
		for (int i=current; i < this.battlers.length; i++) {
			if (this.battlers[i] == null 
					|| this.battlers[i].side != side) continue;
			if (this.battlers[i].removed) continue;
			if ((avoidZeroHp && this.battlers[i].hp > 0) || !avoidZeroHp)
				return i;
		}
		
		// Wrap around
		for (int i=0; i < this.battlers.length; i++) {
			if (this.battlers[i] == null 
					|| this.battlers[i].side != side) continue;
			if (this.battlers[i].removed) continue;
			if ((avoidZeroHp && this.battlers[i].hp > 0) || !avoidZeroHp)
				return i;
		}
		
		// 6 is one past the last slot and is used as the "nothing selected" value by the callers.
		return 6;
	}
	
	private int findPrevious(int side, boolean avoidZeroHp, int current) {
		for (int i=current; i >= 0; i--) {
			if (this.battlers[i] == null 
					|| this.battlers[i].side != side) continue;
			if (this.battlers[i].removed) continue;
			if ((avoidZeroHp && this.battlers[i].hp > 0) || !avoidZeroHp)
				return i;
		}
		
		// Wrap around
		for (int i=this.battlers.length - 1; i >= 0; i--) {
			if (this.battlers[i] == null 
					|| this.battlers[i].side != side) continue;
			if (this.battlers[i].removed) continue;
			if ((avoidZeroHp && this.battlers[i].hp > 0) || !avoidZeroHp)
				return i;
		}
		
		return 6;
	}
	
	private void resetStates() {
		// Clear temporary states.
		for (int i=0; i< this.battlers.length; i++) {
			if (this.battlers[i] == null || this.battlers[i].paralysis > 0) continue;
			this.battlers[i].state.reset();
		}
	}
	
	/* =========================================================================
	 * 战斗循环
	 */
	
	private static final int END_LOSE = 0;
	private static final int END_WIN = 1;
	private static final int END_ESCAPED = 2;

	private static final int MAX_SLOTS = 6;
	
	/**
	 * One iteration is one round: reset the queue and states, let the AI plan, take player
	 * commands, then run and animate. Defeat is checked before victory, so if both sides fall at
	 * once the result is a loss. roundCount counts wins in a row; a loss or an escape resets it to
	 * 0.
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
			
			// A summon skips the round and sets every enemy's hp to 0, which produces a win below.
			// Units killed by the summon never get the death-pose pass.
			if (!this.summonUsed) {
				this.executeRound();
				this.animateActions();
				
				// Play death animation for fallen units.
				for (int i=0; i<this.battlers.length; i++) {
					if (this.battlers[i] == null || this.battlers[i].hp > 0) continue;
					if (!this.dieSprites[i].playing) {
						this.battlers[i].sprite.setAnimation(11, true);
						this.battlers[i].sprite.looping = false;
						this.dieSprites[i].active = true;
						this.dieSprites[i].x = this.battlers[i].posX;
						this.dieSprites[i].y = this.battlers[i].posY;
						this.battlers[i].sprite.x = this.battlers[i].posX;
						this.battlers[i].sprite.y = this.battlers[i].posY;
						this.dieSprites[i].setAnimation(0, true);
						this.dieSprites[i].looping = false;
					}
				}
			} else {
				for (int i=0; i<this.battlers.length; i++) {
					if (this.battlers[i] == null || this.battlers[i].side != 1) continue;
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

			if (this.stopRequested) {
				endState = END_ESCAPED;
				roundCount = 0;
				marker = true;
			}
		}
		
		return endState;
	}

	/**
	 * Builds the victory dialog. Only enemies with a positive slotBonus, which are exactly the
	 * enemy slots filled at setup, since enemies take their level there, count as defeated and
	 * feed the drop roll. Drops take at most three types, so a fourth such enemy would overflow
	 * lc. Player slots and cleared slots (-1) are skipped.
	 */
	private void showVictory() {
		// Show battle ended "popup".
		String endText = "<CENTER><FONT=3>战斗胜利！<FONT=0><LEFT><HALFBR>";
		
		String[] upText = new String[3];
		int[] lc = {-1, -1, -1};
		int enemyCount = 0;
		int allyCount = 0;
		for (int i=0; i<this.battlers.length; i++) {
			if (this.battlers[i] != null && this.battlers[i].side == 0) {
				allyCount++;
			} else if (this.slotBonus[i] > 0) { 
				lc[enemyCount++] = this.slotTypes[i];
			}
		}
		int[] drops = Data.rollDrops(lc[0], lc[1], lc[2]);
		int xpBonus = 1;
		GameState.enemiesDefeated += (long) enemyCount;
		int units = 0;
		for (int i=0; i<this.battlers.length; i++) {
			if (this.battlers[i] == null || this.battlers[i].side != 0
					|| this.battlers[i].hp <= 0) continue;
			int xp = 0;
			int gXp = 0;
			
			// Experience per enemy level L for a unit of level P is (8 + 2L) × (10 − P + L) / 10.
			// For example, L = 12 and P = 10 gives 32 × 12 / 10 = 38. Enemies more than 10 levels
			// below make the term negative, and the total is clamped at 0 after multiplying by the
			// game's multiplier.
			for (int j=0; j<this.slotBonus.length; j++) {
				if (this.slotBonus[j] <= 0) continue;
				int cp1 = (8 + 2 * this.slotBonus[j]) 
						* (10 - this.battlers[i].level 
								+ this.slotBonus[j]) / 10;
				gXp += cp1;
			}
			xp = GameState.expMultiplier * xpBonus * gXp;
			if (xp < 0) xp = 0;
			
			int addedLevels = this.battlers[i].addExp(xp);
			if (addedLevels > 0) {
				// Show level gained text.
				int fromLevel = this.battlers[i].level - addedLevels;
				int toLevel = this.battlers[i].level;
				// upText has three entries, so level-up text is kept for at most three surviving
				// units.
				upText[units] = new StringBuffer()
					.append("<FONT=3>")
					.append(this.battlers[i].name)
					.append("升级了！<FONT=0><BR>LV")
					.append(fromLevel).append(" -> LV")
					.append(toLevel).append("<BR>")
					.toString();
					
				// A rune slot is gained every 10 levels, up to rank 5. For example, going from
				// level 19 to level 21 gives one slot.
				int fromRank = fromLevel / 10;
				int toRank = toLevel / 10;
				if (toRank > 5)
					toRank = 5;
				int rankDiff = toRank - fromRank;
				if (rankDiff > 0)
					upText[units] = new StringBuffer().append(upText[units])
						.append("符文槽 +").append(rankDiff).append("<BR>").toString();
				
				upText[units] = new StringBuffer()
					.append(upText[units])
					.append("生命 +").append(Data.hpGrowth(this.battlers[i].typeId, true) * addedLevels)
					.append("<BR>").toString();
				
				if (Data.mpGrowth(this.battlers[i].typeId, true) > 0) {
					upText[units] = new StringBuffer()
						.append(upText[units])
						.append("魔法 +").append(Data.mpGrowth(this.battlers[i].typeId, true) * addedLevels)
						.append("<BR>").toString();
				}
				if (Data.attackGrowth(this.battlers[i].typeId, true) > 0) {
					upText[units] = new StringBuffer()
						.append(upText[units])
						.append("攻击 +").append(Data.attackGrowth(this.battlers[i].typeId, true) * addedLevels)
						.append("<BR>").toString();
				}
				if (Data.defenseGrowth(this.battlers[i].typeId, true) > 0) {
					upText[units] = new StringBuffer()
						.append(upText[units])
						.append("防御 +").append(Data.defenseGrowth(this.battlers[i].typeId, true) * addedLevels)
						.append("<BR>").toString();
				}
				if (Data.magicAttackGrowth(this.battlers[i].typeId, true) > 0) {
					upText[units] = new StringBuffer()
						.append(upText[units])
						.append("魔攻 +").append(Data.magicAttackGrowth(this.battlers[i].typeId, true) * addedLevels)
						.append("<BR>").toString();
				}
				if (Data.magicDefenseGrowth(this.battlers[i].typeId, true) > 0) {
					upText[units] = new StringBuffer()
						.append(upText[units])
						.append("魔防 +").append(Data.magicDefenseGrowth(this.battlers[i].typeId, true) * addedLevels)
						.append("<BR>").toString();
				}
				if (Data.agilityGrowth(this.battlers[i].typeId, true) > 0) {
					upText[units] = new StringBuffer()
						.append(upText[units])
						.append("敏捷 +").append(Data.agilityGrowth(this.battlers[i].typeId, true) * addedLevels)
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
					GameState.addItem(drops[i], 1);
					endText = new StringBuffer()
						.append(endText)
						.append("<BR>")
						.append(Data.itemName(drops[i]))
						.toString();
				}
			}
		}
		
		// Display final result.
		int[] rect = Ui.windowRect(11, 10);
		Ui.showDialog(rect, endText, true);
		for (int i=0; i<upText.length; i++) {
			if (upText[i] != null)
				Ui.showDialog(rect, upText[i], true);
		}
		
		// Kill-count achievements are checked cumulatively across battles, and the streak ones use
		// roundCount.
		if (GameState.enemiesDefeated >= 10L)
			GameState.unlockAchievement(48);
		if (GameState.enemiesDefeated >= 50L)
			GameState.unlockAchievement(49);
		if (GameState.enemiesDefeated >= 10000L)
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
		for (int i=0; i<this.battlers.length; i++) {
			if (this.battlers[i] == null || this.battlers[i].side != side) continue;
			if (this.battlers[i].hp > 0)
				return true;
		}
		return false;
	}

	/**
	 * Player command phase. The cursor moves over every unit, and after a unit is given a command
	 * it advances to the next player slot. Index 6 means "ask to start the round". Units holding
	 * buff 0 count as already acted. The summon key check follows the selection call, so it reads
	 * input from that frame.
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
					&& Buff.find(this.battlers[i], 0) != null)
				this.battlers[i].acted = true;
		}
		
		while (!done) {
			this.setPanelOpen(true);
			
			index = selectTarget(-1, index, false, 2);
			
			if (this.summonAllowed && GameState.featureFlags[1]) {
				Game.getScreen();
				if (Screen.isKeyPressed(4096) && GameState.requestPayment(10)) {
					this.summonUsed = true;
					this.playSummon();
					break;
				}
			}
			
			this.setPanelOpen(false);
			
			if (index >= 0 && index < 6) {
				if (this.battlers[index].hp > 0) {
					// Choose a command.
					if (this.chooseCommand(index)) {
						// Command chosen
						this.battlers[index].acted = true;
						// Advance only within player slots 0 to 2; index + 1 == 3 stops before the
						// enemy slots, so this expects at most three player units.
						if (index + 1 != 3 && this.battlers[index + 1] != null && 
								this.battlers[index + 1].side == 0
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
				} else if (this.battlers[index].hp <= 0 && this.battlers[index].side == 0) {
					// Replace the fallen monster.
					swapMonster(index);
				} else {
					// Selecting a living enemy does not open a command; the cursor returns to slot
					// 0.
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
				
				if (0 == Ui.ask(msg, GameState.dialogStyle, false, true)) {
					// Confirm and start the round.
					done = true;
					
					// Units left without a command are flagged as acted one by one, with a frame
					// drawn after each, so their AI-chosen icons appear in turn. Low-spec mode
					// skips the frames.
					if (!endTurn && !GameState.lowSpecMode) {
						for (int i=0; i<this.battlers.length; i++) {
							if (this.battlers[i] != null && this.battlers[i].hp > 0 
									&& !this.battlers[i].acted && this.battlers[i].paralysis <= 0) {
								this.battlers[i].acted = true;
								Util.beginFrame();
								draw();
								Game.getScreen().flush();
								Util.endFrame();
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
	
	/** Plays the summon that strikes down every enemy.
	 */
	private void playSummon() {
		this.unpinPopups();
		this.clearPopups();
		this.setPanelOpen(false);
		
		Screen g = Game.getScreen();
		Graphics gg = g.getGraphics();
		int width = this.skillSprite.getFrameWidth(0);
		int shadowWidth = width;
		int height = this.skillSprite.getFrameHeight(0);
		int shadowHeight = height / 4;
		int centerX = Ui.areaCenters[0][0];
		int shadowX = centerX - width / 2;
		int centerY = Ui.areaCenters[0][1] + height / 2;
		int shadowY = Ui.areaCenters[0][1] + height / 2 - height / 4 + 5;
		
		this.skillSprite.setAnimation(3, true);
		
		byte[] jitter = {-2, 2};
		this.effectSprites[30].setAnimation(0, true);
		this.effectSprites[64].setAnimation(0, true);
		
		for (int i=0; i<16; i++)
			this.effectSprites[30].nextFrame();
		for (int i=0; i<20; i++)
			this.effectSprites[64].nextFrame();
		
		for (int i=0; i<6; i++) {
			Util.beginFrame();
			draw();
			// Shadow
			gg.setColor(0x000000);
			gg.fillArc(shadowX, shadowY, shadowWidth, shadowHeight, 0, 360);
			
			// Draw effect
			if (i > 4) {
				this.effectSprites[30].drawAt(gg, centerX, centerY);
			}
			
			this.skillSprite.drawAt(gg, centerX, centerY);
			this.skillSprite.nextFrame();
			if (i == 5) {
				g.flashFlush(0x000000, 2);
			} else {
				g.flush();
			}
			
			Util.endFrame();
		}
		this.skillSprite.setAnimation(0, true);
		
		for (int i=0; i<5; i++) {
			Util.beginFrame();
			draw();
			// Shadow
			gg.setColor(0x000000);
			gg.fillArc(shadowX, shadowY, shadowWidth, shadowHeight, 0, 360);
			
			// Draw effect
			this.effectSprites[30].drawAt(gg, centerX, centerY);
			
			this.skillSprite.drawAt(gg, centerX, centerY);
			this.skillSprite.nextFrame();
			g.flush();
			
			Util.endFrame();
		}
		
		this.skillSprite.setAnimation(4, true);
		for (int i=0; i<3; i++) {
			Util.beginFrame();
			draw();
			// Shadow
			gg.setColor(0x000000);
			gg.fillArc(shadowX, shadowY, shadowWidth, shadowHeight, 0, 360);
			
			// Draw effect
			this.effectSprites[30].drawAt(gg, centerX, centerY);
			
			this.skillSprite.drawAt(gg, centerX, centerY);
			this.skillSprite.nextFrame();
			
			g.flush();
			
			Util.endFrame();
		}
		
		this.skillSprite.setAnimation(5, true);
		for (int i=0; i<battlers.length; i++) {
			if (battlers[i] == null || battlers[i].side != 1
					|| battlers[i].hp <= 0 || battlers[i].removed) continue;
			battlers[i].sprite.setAnimation(10, true);
			battlers[i].hp = 1;
			battlers[i].barHp = 0;
			battlers[i].barTarget = 0;
		}
		for (int i=0; i<6; i++) {
			Util.beginFrame();
			draw();
			for (int j=0; j<battlers.length; j++) {
				if (battlers[j] == null || battlers[j].side != 1
						|| battlers[j].hp <= 0 || battlers[j].removed) continue;
				battlers[j].sprite.x = battlers[j].posX + jitter[i % 2];
				this.effectSprites[64].drawAt(gg, battlers[j].posX, battlers[j].posY);
			}
			this.effectSprites[64].nextFrame();
			// Shadow
			gg.setColor(0x000000);
			gg.fillArc(shadowX, shadowY, shadowWidth, shadowHeight, 0, 360);
			
			// Draw effect
			this.effectSprites[30].drawAt(gg, centerX, centerY);
			
			this.skillSprite.drawAt(gg, centerX, centerY);
			this.skillSprite.nextFrame();
			
			if (i == 0) {
				g.flashFlush(0x000000, 2);
			} else {
				g.flush();
			}
			
			Util.endFrameDelay(300);
		}
		for (int i=0; i<5; i++) {
			Util.beginFrame();
			draw();
			for (int j=0; j<battlers.length; j++) {
				if (battlers[j] == null || battlers[j].side != 1
						|| battlers[j].hp <= 0 || battlers[j].removed) continue;
				battlers[j].stepFadeOut();
				this.effectSprites[64].drawAt(gg, battlers[j].posX, battlers[j].posY);
			}
			this.effectSprites[64].nextFrame();
			// Shadow
			gg.setColor(0x000000);
			gg.fillArc(shadowX, shadowY, shadowWidth, shadowHeight, 0, 360);
			
			// Draw effect
			this.effectSprites[30].drawAt(gg, centerX, centerY);
			
			this.skillSprite.drawAt(gg, centerX, centerY);
			this.skillSprite.nextFrame();
			
			g.flush();
			
			Util.endFrame();
		}
		
		this.skillSprite.setAnimation(6, true);
		for (int i=0; i<2; i++) {
			Util.beginFrame();
			draw();
			for (int j=0; j<battlers.length; j++) {
				if (battlers[j] == null || battlers[j].side != 1
						|| battlers[j].hp <= 0 || battlers[j].removed) continue;
				battlers[j].stepFadeOut();
				this.effectSprites[64].drawAt(gg, battlers[j].posX, battlers[j].posY);
			}
			this.effectSprites[64].nextFrame();
			// Shadow
			gg.setColor(0x000000);
			gg.fillArc(shadowX, shadowY, shadowWidth, shadowHeight, 0, 360);
			
			// Draw effect
			this.effectSprites[30].drawAt(gg, centerX, centerY);
			
			this.skillSprite.drawAt(gg, centerX, centerY);
			this.skillSprite.nextFrame();
			
			g.flush();
			
			Util.endFrame();
		}
		
		this.skillSprite.setAnimation(1, true);
		for (int i=0; i<6; i++) {
			Util.beginFrame();
			draw();
			for (int j=0; j<battlers.length; j++) {
				if (battlers[j] == null || battlers[j].side != 1
						|| battlers[j].hp <= 0 || battlers[j].removed) continue;
				battlers[j].stepFadeOut();
				this.effectSprites[64].drawAt(gg, battlers[j].posX, battlers[j].posY);
			}
			this.effectSprites[64].nextFrame();
			// Shadow
			gg.setColor(0x000000);
			gg.fillArc(shadowX, shadowY, shadowWidth, shadowHeight, 0, 360);
			
			// Draw effect
			this.effectSprites[30].drawAt(gg, centerX, centerY);
			
			this.skillSprite.drawAt(gg, centerX, centerY);
			this.skillSprite.nextFrame();
			
			if (i == 4) {
				g.flashFlush(0x000000, 2);
			} else {
				g.flush();
			}
			
			Util.endFrame();
		}
		for (int i=0; i<3; i++) {
			Util.beginFrame();
			draw();
			for (int j=0; j<battlers.length; j++) {
				if (battlers[j] == null || battlers[j].side != 1
						|| battlers[j].hp <= 0 || battlers[j].removed) continue;
				battlers[j].stepFadeOut();
				this.effectSprites[64].drawAt(gg, battlers[j].posX, battlers[j].posY);
			}
			this.effectSprites[64].nextFrame();
			this.effectSprites[30].drawAt(gg, centerX, centerY);
			
			g.flush();
			
			Util.endFrame();
		}
	}
	
	/**
	 * @return Whether all live player monsters have acted.
	 */
	private boolean allActed() {
		boolean endTurn = true;
		for (int i=0; i< this.battlers.length; i++) {
			if (this.battlers[i] == null || this.battlers[i].hp <= 0 
					|| this.battlers[i].acted || this.battlers[i].side != 0
					|| this.battlers[i].paralysis != 0) continue;
			endTurn = false;
			break;
		}
		return endTurn;
	}
	
	/**
	 * Lists living monsters not in team slots 0 to 2. The chosen one takes the fallen unit's team
	 * slot, position, sprite placement and facing. Every enemy then picks a new action, since its
	 * old target may be gone.
	 */
	private void swapMonster(int unit) {
		if (Ui.showList(Ui.windowRect(2, 1), BattleManager.replaceLabels, null, false) != 0) return;
		
		int mUnits = 0;
		for (int i=0; i < GameState.monsters.length; i++) {
			if (GameState.monsters[i] == null || GameState.monsters[i].hp <= 0) continue;
			if (GameState.teamSlots[0] == i || GameState.teamSlots[1] == i || GameState.teamSlots[2] == i) continue;
			mUnits++;
		}
		if (mUnits <= 0) {
			Ui.showMessage("你没有可以上替换的怪兽了。");
			return;
		}
		
		int[] items = new int[mUnits];
		String[] itemNames = new String[mUnits];
		
		int index = 0;
		for (int i=0; i < GameState.monsters.length; i++) {
			if (GameState.monsters[i] == null || GameState.monsters[i].hp <= 0) continue;
			if (GameState.teamSlots[0] == i || GameState.teamSlots[1] == i || GameState.teamSlots[2] == i) continue;
			items[index] = i;
			itemNames[index] = GameState.monsters[i].name;
			index++;
		}
		
		int selection = Ui.showList(Ui.windowRect(6, items.length), itemNames, items, false);
		
		if (selection >= 0) {
			// Swap units.
			for (int i=0; i < GameState.teamSlots.length; i++) {
				if (GameState.monsters[GameState.teamSlots[i]] == this.battlers[unit]) {
					// showList is given the monster indices as item values, so selection is an
					// index into monsters and fits in a byte.
					GameState.teamSlots[i] = (byte) selection;
					break;
				}
			}
			
			GameState.monsters[selection].posX = this.battlers[unit].posX;
			GameState.monsters[selection].posY = this.battlers[unit].posY;
			int xx = this.battlers[unit].sprite.x;
			int yy = this.battlers[unit].sprite.y;
			boolean flip = this.battlers[unit].sprite.flipped;
			this.battlers[unit].releaseSprite();
			this.battlers[unit].leaveBattle();
			GameState.monsters[selection].prepareForBattle();
			this.battlers[unit] = GameState.monsters[selection];
			this.battlers[unit].loadSprite();
			GameState.monsters[selection].sprite.x = xx;
			GameState.monsters[selection].sprite.y = yy;
			GameState.monsters[selection].sprite.flipped = flip;
			this.battlers[unit].removed = false;
			this.battlers[unit].state.reset();
			this.battlers[unit].chooseAction(this.battlers);
			this.battlers[unit].side = 0;
			this.battlers[unit].barHp = this.battlers[unit].hp;
			this.battlers[unit].barTarget = this.battlers[unit].hp;
			
			this.updateActionIcon(unit);
			
			this.dieSprites[unit].active = false;
			
			// Reset enemies.
			for (int i=0; i < this.battlers.length; i++) {
				if (this.battlers[i] == null || this.battlers[i].side != 1) continue;
				this.battlers[i].chooseAction(this.battlers);
			}
		}
	}
	
	/**
	 * Returns false when the player backs out or the unit is paralysed, which leaves the unit
	 * unmarked. Escape is listed only when canEscape is true.
	 */
	private boolean chooseCommand(int index) {
		boolean callIt = true;
		Screen g = Game.getScreen();
		Graphics gg = g.getGraphics();
		boolean done = false;
		int selection = 0;
		
		int[] buttonFrames = {3, 5, 7, 9, 11};
		int[] selectedFrames = {4, 6, 8, 10, 12};
		String[] labels = {"攻", "技", "道", "防", "逃"};
		String[] labelsNoEscape = {"攻", "技", "道", "防"};
		String[] fLabels = labels;
		if (!this.canEscape)
			fLabels = labelsNoEscape;
		
		Monster ls = this.battlers[index];
		if (ls.side == 0 
				&& ls.paralysis != 0) {
			Ui.showMessage("这个怪兽目前无法行动。");
			return false;
		}
		
		this.clearPopups();
		this.showUnitPopup(ls, Screen.width - battleUiSprite.getFrameWidth(1) - 15 - Ui.panelOffsets[2], false);
		
		while (!done) {
			Util.beginFrame();
			
			draw();
			
			if (ls.side == 0) {
				for (int i=0; i<fLabels.length; i++) {
					battleUiSprite.setAnimation(buttonFrames[i], true);
					if (selection == i) {
						Ui.drawPanel(4 + battleUiSprite.getFrameWidth(selectedFrames[i]) * i, 
								this.drawY - 40 - 5, Screen.charWidth + 7, Screen.lineHeight + 7);
						Util.drawText(gg, fLabels[i], 
								8 + battleUiSprite.getFrameWidth(selectedFrames[i]) * i, 
								this.drawY - 43, 0, 0xFFFFFF, 0);
						battleUiSprite.setAnimation(selectedFrames[i], true);
					}
					battleUiSprite.drawAt(gg, battleUiSprite.getFrameWidth(buttonFrames[i]) * i, this.drawY);
				}
			}
			
			g.flush();
			
			if (Screen.isCancelPressed() || (Screen.isMenuPressed() && ls.side != 0)) {
				callIt = false;
				done = true;
				this.unpinPopups();
				this.clearPopups();
				this.showUnitPopup(ls, Screen.width - battleUiSprite.getFrameWidth(1) - 15 - Ui.panelOffsets[2], false);
			} else if (ls.side == 0) {
				if (Screen.isKeyPressed(64)) {
					selection--;
				} else if (Screen.isKeyPressed(4)) {
					selection++;
				}
				selection = (selection + fLabels.length) % fLabels.length;
				
				if (Screen.isConfirmPressed()) {
					if (selection == 0) {
						this.clearPopups();
						this.showTextPopup(ls.name, "普通攻击", Screen.width - Screen.charWidth * 4 - 10, true);
						done = this.chooseAttack(ls, index);
						this.unpinPopups();
						this.clearPopups();
						this.showUnitPopup(ls, Screen.width - battleUiSprite.getFrameWidth(1) - 15 - Ui.panelOffsets[2], false);
					} else if (selection == 1) {
						done = this.chooseSkill(ls, index);
						this.unpinPopups();
						this.clearPopups();
						this.showUnitPopup(ls, Screen.width - battleUiSprite.getFrameWidth(1) - 15 - Ui.panelOffsets[2], false);
					} else if (selection == 2) {
						done = this.chooseItem(ls, index);
						this.unpinPopups();
						this.clearPopups();
						this.showUnitPopup(ls, Screen.width - battleUiSprite.getFrameWidth(1) - 15 - Ui.panelOffsets[2], false);
					} else if (selection == 3) {
						ls.state.type = 2;
						this.updateActionIcon(index);
						done = true;
					} else if (selection == 4) {
						ls.state.type = 4;
						this.updateActionIcon(index);
						done = true;
					}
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
			
			Util.endFrame();
		}
		return callIt;
	}
	
	/**
	 * The list shows owned battle items followed by 9 fixed offers, ids 45 to 53, sold at twice
	 * the price. Offers are tagged by adding 100000 so the result can tell a purchase from an
	 * owned item.
	 */
	private boolean chooseItem(Monster ls, int unit) {
		boolean midFight = false;
		int itemId = 0;
		int[] playerItems = GameState.getItemIds(1);
		int[] vals = new int[playerItems.length + 9];
		for (int i=0; i<playerItems.length; i++) {
			vals[i] = playerItems[i];
		}

		// Item indexes
		if (vals.length <= 0) {
			Ui.showMessage("没有任何道具可以使用。");
			return midFight;
		}
		
		String[][] conditionLabels = new String[2][vals.length];
		BattleManager.shopNames = new String[vals.length];
		int[] badgeXs = {7, 17};
		int keyIndex = 0;
		for (; keyIndex < vals.length - 9; keyIndex++) {
			conditionLabels[0][keyIndex] = 
				new StringBuffer().append("<ICON=").append(Data.itemIcon(vals[keyIndex]))
					.append(">").toString();
			conditionLabels[1][keyIndex] = new StringBuffer()
				.append(Data.itemName(vals[keyIndex])).append("x")
				.append(GameState.getItemCount(vals[keyIndex])).toString();
			BattleManager.shopNames[keyIndex] = Data.itemDescription(vals[keyIndex]);
		}
		// Items that can be bought on the spot.
		for (; keyIndex < vals.length; keyIndex++) {
			int newKey = keyIndex - (vals.length - 9) + 45;
			conditionLabels[0][keyIndex] =
				new StringBuffer().append("<ICON=").append(Data.itemIcon(newKey))
					.append(">").toString();
			conditionLabels[1][keyIndex] = 
				new StringBuffer().append("买 ").append(Data.itemName(newKey))
					.append(" ").append(Data.itemPrice(newKey) * 2).toString();
			BattleManager.shopNames[keyIndex] = Data.itemDescription(newKey);
			vals[keyIndex] = newKey + 100000;
		}
		int[] dim = Ui.windowRect(10, 5);
		dim[1] = Ui.descriptionRect[1] - dim[3];
		Ui.setDescriptions(Ui.descriptionRect, BattleManager.shopNames);
		itemId = Ui.showItemTable(dim, conditionLabels, 
				badgeXs, 0, vals, Ui.getIconSet(0), true);
		
		Ui.hideDescriptions();
		
		if (itemId >= 100000) { 
			// Buy item.
			int buyId = itemId - 100000;
			if (GameState.getMoney() < Data.itemPrice(buyId) * 2) 
				Ui.showMessage("您的钱不够了。");
			// If money is short, the purchase can still go through when the payment request
			// succeeds, and money may then go negative.
			if (GameState.getMoney() >= Data.itemPrice(buyId) * 2 || GameState.requestPayment(0)) {
				GameState.addMoney(-Data.itemPrice(buyId) * 2);
				GameState.addItem(buyId, 1);
				Ui.showMessage(new StringBuffer().append("你花了")
						.append(Data.itemPrice(buyId) * 2).append("金钱，购买了一个")
						.append(Data.itemName(buyId)).toString());
				itemId = buyId;
			}
		}
		
		// Eval item.
		if (itemId >= 45 && itemId <= 53) { // Healing
			this.clearPopups();
			this.showTextPopup(ls.name, Data.itemName(itemId),
					Screen.width - Screen.charWidth * 4 - 10, true);
			int target = selectTarget(0, findFirst(0, true), true, 1);
			if (target >= 0 && target < this.battlers.length) {
				ls.state.type = 6;
				ls.state.itemId = itemId;
				ls.state.targets[0] = this.battlers[target];
				this.updateActionIcon(unit);
				midFight = true;
			}
		} else if (itemId >= 54 && itemId <= 58) { // Capture items
			if (!this.canCapture) {
				Ui.showMessage("本次战斗无法捕捉怪兽。");
			} else {
				this.clearPopups();
				this.showTextPopup(ls.name, Data.itemName(itemId),
						Screen.width - Screen.charWidth * 4 - 10, true);
				int target = selectTarget(1, findFirst(1, true), true, 1);
				if (target >= 0 && target < 6) {
					ls.state.type = 5;
					ls.state.itemId = itemId;
					ls.state.targets[0] = this.battlers[target];
					this.updateActionIcon(unit);
					midFight = true;
				}
			}
		} else if (itemId < 100000 && itemId > 0) { // Unusable item.
			Ui.showMessage("战斗中无法使用这种物品。");
		}
		return midFight;
	}
	
	private boolean chooseAttack(Monster ls, int unit) {
		boolean midFight = false;
		int target = selectTarget(1, 0, true, 1);
		if (target >= 0 && target < 6) {
			ls.state.type = 0;
			ls.state.targets[0] = this.battlers[target];
			this.updateActionIcon(unit);
			midFight = true;
		}
		return midFight;
	}

	/**
	 * The list loops until a target is set or the player cancels. Target codes: 1 one enemy, 3 one
	 * ally, 5 self, 2 and 7 all enemies, 4 and 8 all allies. For whole-side skills each slot of
	 * the target list mirrors battlers. The final cancel check returns false, so the unit stays
	 * unmarked.
	 */
	private boolean chooseSkill(Monster ls, int unit) {
		Game.getScreen();
		boolean midFight = false;
		int[] spells = ls.getSkillIds(-1);
		if (spells.length <= 0) {
			Ui.showMessage("这个怪兽没有任何技能可用。");
		} else {
			String[] spellLabels = ls.getSkillNames(-1);
			String[] descripts = new String[spellLabels.length];
			for (int i=0; i<spellLabels.length; i++) {
				descripts[i] = Data.skillDescription(spells[i]);
			}
			
			Ui.resetSelection(0, 0);
			while (!midFight) {
				Util.beginFrame();
				
				draw();
				int[] dim = Ui.windowRect(6, 5);
				dim[1] = Ui.descriptionRect[1] - dim[3];
				Ui.listOrigin[0] += Ui.borderSizes[1];
				Ui.listOrigin[1] += Ui.borderSizes[2];
				Ui.setDescriptions(Ui.descriptionRect, descripts);
				int spellId = Ui.showSkillList(dim, spellLabels, spells, false, false, true);
				Ui.hideDescriptions();
				Ui.listOrigin[0] -= Ui.borderSizes[1];
				Ui.listOrigin[1] -= Ui.borderSizes[2];
				
				if (Screen.isConfirmPressed()) {
					if (spellId >= 0 && ls.mp < Data.skillMpCost(spellId)) {
						Ui.showMessage("你的魔法不足，无法使用这个技能。");
					} else if (spellId >= 0 && ls.hp < Data.skillHpCost(spellId)) {
						Ui.showMessage("你的生命不足，无法使用这个技能。");
					} else if (spellId >= 0) {
						// Eval spell.
						this.clearPopups();
						this.showTextPopup(ls.name, Data.skillName(spellId), 
								Screen.width - 70 - Ui.panelOffsets[7], true);
						
						int target = -1;
						
						if (Data.skillTarget(spellId) == 1) {
							target = selectTarget(1, 0, true, 1);
						} else if (Data.skillTarget(spellId) == 3) {
							target = selectTarget(0, 0, false, 1);
						} else if (Data.skillTarget(spellId) == 5) {
							target = unit;
						}
						
						if (target >= 0 && target < this.battlers.length) {
							ls.state.type = 1;
							ls.state.itemId = spellId;
							ls.state.targets[0] = this.battlers[target];
							this.updateActionIcon(unit);
							midFight = true;
						}
						
						int targetSide = -1;
						
						if (Data.skillTarget(spellId) != 2 
								&& Data.skillTarget(spellId) != 7) {
							if (Data.skillTarget(spellId) == 4 
									|| Data.skillTarget(spellId) == 8) {
								targetSide = selectSide(0);
							}
						} else {
							targetSide = selectSide(1);
						}
						
						if (targetSide >= 0) {
							ls.state.type = 1;
							ls.state.itemId = spellId;
							// Target slots line up with battler slots for whole-side skills.
							// setResults and updateEffects both rely on this alignment.
							for (int i=0; i<battlers.length; i++) {
								if (battlers[i] != null && battlers[i].side == targetSide) {
									ls.state.targets[i] = battlers[i];
								} else {
									ls.state.targets[i] = null;
								}
							}
							this.updateActionIcon(unit);
							midFight = true;
						}
						
						this.unpinPopups();
						this.clearPopups();
					}
				} else if (Screen.isCancelPressed()) {
					midFight = true;
				}
				Util.endFrame();
			}
		}
		
		if (Screen.isCancelPressed()) {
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
		// firstRound is forced to true right before the loop, so every living unit, player side
		// included, gets an AI choice each round. The player's later commands overwrite these
		// defaults; units left unset keep them.
		this.firstRound = true;
		for (int i=0; i<MAX_SLOTS; i++) {
			if (this.battlers[i] != null && this.battlers[i].hp > 0 
					&& (this.firstRound || this.battlers[i].side != 0)) {
				this.battlers[i].chooseAction(this.battlers);
				this.updateActionIcon(i);
			}
		}
		this.firstRound = false;
	}
	
	private void executeRound() {
			
		// Buff.beginRound must run before tickStatus and the pre-skill pass so that round-scoped
		// buff state is fresh when statuses tick and skills fire.
		Buff.beginRound();
			
		// Mark who can still act.
		for (int i=0; i<MAX_SLOTS; i++) {
			// unitDrawn is reused here as an "already acted" flag. Dead and empty slots start out
			// as acted so the speed sort below never picks them.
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
			if (this.battlers[i].state.type == 1) {
				this.applyPreSkill(this.battlers[i].state.itemId, 
						this.battlers[i], this.battlers[i].state.targets[0]);
			}
		}
			
		// Pick the fastest unit that has not acted yet.
		this.drawIndex = 0;
		// Selection sort by speed over the slot array: each outer pass picks the fastest living
		// unit whose unitDrawn flag is still false, runs its action, then marks it done. The third
		// clause moves drawIndex off a slot that has already acted, so a stale pick does not block
		// the pass. On equal speed the lower slot index wins, because the comparison is a strict
		// greater-than.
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
				Buff.onTurn(this.battlers[this.drawIndex]);
				// Execute actions.
				this.performAction(this.battlers[this.drawIndex]);
				this.unitDrawn[this.drawIndex] = true;
				
				// After each action, every slot that is empty, at zero hp or removed is marked as
				// drawn. A unit killed or captured earlier in this round therefore never gets its
				// turn later in the same loop.
				for (int j=0; j < MAX_SLOTS; j++) {
					if (this.battlers[j] == null || (
							this.battlers[j].hp > 0 && !this.battlers[j].removed)) {
						continue;
					}
					this.unitDrawn[j] = true;
				}
			}
			// An escape sets stopRequested, which ends the round at once. The remaining units do
			// not act, and Buff.endRound is skipped for this round.
			if (this.stopRequested) {
				return;
			}
		}
		
		Buff.endRound();
	}
	
	private void clearResults() {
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
	
	/**
	 * The queue check compares BattleAction entries against a Monster through equals, and
	 * BattleAction does not override equals. Dispatch follows state.type: 0 attack, 1 skill, 6
	 * item, 5 capture, 4 escape. Type 2 (defend) queues nothing and takes effect only when it is
	 * attacked.
	 */
	private void performAction(Monster acting) {
		if (acting.hp <= 0 || acting.paralysis != 0 || acting.removed)
			return;
		
		// Check if unit is already queued to go.
		for (int i=0; i<this.actionQueue.length; i++) {
			if (this.actionQueue[i].equals(acting)) return;
		}
		
		clearResults();
		validateTargets(acting);
		
		if (acting.state.type == 0) {
			performAttack(acting);
		} else if (acting.state.type == 1) {
			performSkill(acting);
		} else if (acting.state.type == 6) {
			performHealItem(acting);
		} else if (acting.state.type == 5) {
			performCapture(acting);
		} else if (acting.state.type == 4) {
			performEscape(acting);
		}
		
		return;
	}

	/**
	 * A flat 50% escape chance. Success stops the round in executeRound, and the animation then
	 * walks the unit 100 pixels off.
	 */
	private void performEscape(Monster acting) {
		BattleAction action = queueAction(acting, 7);
		int rand = Util.random(0, 100);
		if (rand < 50) {
			this.resultValues[0] = 1;
			this.stopRequested = true;
		} else {
			this.resultValues[0] = 0;
		}
		action.setValues(this.resultValues);
	}

	/**
	 * The item is used up whether or not the capture succeeds. Chance starts at 10, and below 90%
	 * hp it gains the missing hp percentage, so a target at 40% gets 10 + 60 = 70. Item 54 always
	 * hits at 100, but every item drops to 0 above its rank cap (54 up to rank 2, 55 up to 4, 56
	 * up to 6, 57 up to 8, 58 up to 9).
	 */
	private void performCapture(Monster acting) {
		BattleAction action = queueAction(acting, 5);
		int itemId = acting.state.itemId;
		if (itemId >= 54 && itemId <= 58) {
			GameState.addItem(itemId, -1);
			this.resultValues[0] = 0;
			Monster other = acting.state.targets[0];
			int rank = Data.monsterRank(other.typeId);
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
				
			int rand = Util.random(0, 100);
			if (rand < chance) {
				GameState.addMonster(acting.state.targets[0]);
				other.removed = true;
				this.resultValues[0] = 1;
			}
			action.setValues(this.resultValues);
		}
	}

	/**
	 * Takes one queue entry and one item for each living target; it stops once the stock reaches
	 * zero. The value table is indexed by item id minus 45, so it covers ids 45 to 53: column 0 is
	 * hp and column 1 is mp.
	 */
	private void performHealItem(Monster acting) {
		for (int i=0; i<this.battlers.length; i++) {
			this.resultValues[i] = 0;
			this.resultHeals[i] = false;
			this.resultCrits[i] = false;
			this.resultEvaded[i] = false;
			this.resultTargets[i] = null;
			if (acting.state.targets[i] == null 
					|| acting.state.targets[i].hp <= 0
					|| GameState.getItemCount(acting.state.itemId) <= 0)
				continue;
			BattleAction action = queueAction(acting, 6);
			int itemId = acting.state.itemId;
			if (itemId >= 45 && itemId <= 53) {
				acting.state.targets[i].addHp(GameState.healItemValues[itemId - 45][0]);
				acting.state.targets[i].addMp(GameState.healItemValues[itemId - 45][1]);
				GameState.addItem(itemId, -1);
				this.resultValues[i] = GameState.healItemValues[itemId - 45][0];
				this.resultHeals[i] = true;
				this.resultCrits[i] = false;
				this.resultEvaded[i] = false;
				this.resultTargets[i] = acting.state.targets[0];
			}
			action.setResults(this.resultValues, this.resultEvaded, 
					this.resultCrits, this.resultHeals, this.resultStates);
		}
	}

	/**
	 * Kind 3 skills are heals: they add randomized hp and never crit or miss. Evasion applies only
	 * to skill kind 1, which is also queued as action kind 3, the walk-up animation. Any other
	 * kind is cast from place as action kind 2. Hp and mp costs are paid before the effect. Skill
	 * 39 deals no damage; its effect is the taunt set up in applyPreSkill.
	 */
	private void performSkill(Monster acting) {
		BattleAction action;
		if (Data.skillKind(acting.state.itemId) == 1) {
			action = queueSkill(acting, 3);
		} else {
			action = queueSkill(acting, 2);
		}
		acting.addHp(-Data.skillHpCost(acting.state.itemId));
		acting.addMp(-Data.skillMpCost(acting.state.itemId));
		
		if (acting.state.itemId != 39) {
			for (int i=0; i<acting.state.targets.length; i++) {
				if (acting.state.targets[i] == null) continue;
				int dmg = 0;
				dmg = computeSkillDamage(acting.state.itemId, 
						acting, acting.state.targets[i]);
				// Crit doubles before the element modifier and before the ±10% spread. For
				// example, base 40 with a crit gives 80, a strong element gives 100, and the
				// spread gives 90 to 110.
				this.resultHeals[i] = Data.skillKind(acting.state.itemId) == 3;
				// Check effects.
				if (!this.resultHeals[i]) {
					// Check for critical hit.
					if (Util.random(0, 100) < acting.critRate) {
						this.resultCrits[i] = true;
						dmg *= 2;
					}
					// Check for evasion.
					if (Util.random(0, 100) < acting.state.targets[i].evadeRate 
							&& Data.skillKind(acting.state.itemId) == 1) {
						this.resultEvaded[i] = true;
						dmg = 0;
					}
					
					dmg = this.applyElement(acting, acting.state.targets[i], dmg);
					if (acting.hasAbility(59) 
							&& Util.random(0, 100) < 50
							&& acting.side != acting.state.targets[i].side) {
						Buff.apply(14, acting, acting.state.targets[i], this);
					}
				}
				int rdmg = randomize(dmg);
				this.resultValues[i] = rdmg;
				if (!this.resultHeals[i]) {
					acting.state.targets[i].addHp(-rdmg);
				} else {
					acting.state.targets[i].addHp(rdmg);
				}
				this.resultValues[i] = applySkillAftereffect(acting.state.itemId, acting, 
						acting.state.targets[i], this.resultValues[i]);
			}
		}
		action.setResults(this.resultValues, this.resultEvaded, 
				this.resultCrits, this.resultHeals, this.resultStates);
	}

	/**
	 * Basic attack order: base damage, then spread, then element, then crit ×2, then defense or
	 * evasion. For example, base 100 with a spread of 95 and a strong element gives 118, and a
	 * crit makes it 236. Ability 72 replaces the damage formula with the raw attack stat.
	 */
	private void performAttack(Monster ls) {
		BattleAction action = queueAction(ls, 1);
		int dmg = 0;
		dmg = computeSkillDamage(-1, ls, ls.state.targets[0]);
		if (ls.hasAbility(72)) {
			dmg = ls.attack;
		}
		
		int rdmg = randomize(dmg);
		rdmg = this.applyElement(ls, ls.state.targets[0], rdmg);
		
		if (Util.random(0, 100) < ls.critRate) {
			this.resultCrits[0] = true;
			rdmg *= 2;
		}
		// A defending target (state type 2) takes 25–50% of the damage and can never evade.
		if (ls.state.targets[0].state.type == 2) {
			rdmg = rdmg * Util.random(25, 50) / 100; 
		} else if (Util.random(0, 100) < ls.state.targets[0].evadeRate) {
			this.resultEvaded[0] = true;
			rdmg = 0;
		}
		// Only one of the target abilities applies, checked in this order: 36 reflects a third of
		// the damage back to the attacker, 67 reflects a quarter, and 66 heals the attacker by a
		// fifth. These change hp now, and animateActions replays them for display.
		if (ls.state.targets[0].hasAbility(36)) {
			ls.addHp(-rdmg / 3);
		} else if (ls.state.targets[0].hasAbility(67)) {
			ls.addHp(-rdmg / 4);
		} else if (ls.state.targets[0].hasAbility(66)) {
			ls.addHp(rdmg / 5);
		}
		this.resultValues[0] = rdmg;
		ls.state.targets[0].addHp(-rdmg);
		action.setResults(this.resultValues, this.resultEvaded, 
				this.resultCrits, this.resultHeals, this.resultStates);
		if (ls.hasRune(139)) {
			ls.addMp(2);
		}
		if (ls.hasRune(140)) {
			ls.addHp(rdmg * 5 / 100);
		}
		if (ls.hasRune(146)) {
			if (Util.random(0, 100) < 30) {
				Buff.apply(8, ls, ls.state.targets[0], this);
			}
		}
	}
	
	/**
	 * Only skill ids 47 and 53 may keep dead targets, and removed ones are still dropped.
	 */
	private boolean canTargetFallen(Monster ls) {
		if (ls.state.type == 1
				&& (ls.state.itemId == 47 || ls.state.itemId == 53))
			return true;
		return false;
	}
	
	/**
	 * Runs just before a unit acts, because earlier actions this round may have killed or captured
	 * its targets. Removed targets are always dropped. Dead targets are dropped unless the skill
	 * can target fallen units. With no target left, any non-attack action is cancelled.
	 */
	private void validateTargets(Monster ls) {
		boolean validTarget = false;
		
		for (int i=0; i < ls.state.targets.length; i++) {
			// Clear any dead or missing targets.
			if (ls.state.targets[i] != null && ls.state.targets[i].removed)
				ls.state.targets[i] = null;
			if (!canTargetFallen(ls) && ls.state.targets[i] != null 
					&& ls.state.targets[i].hp <= 0)
				ls.state.targets[i] = null;
			if (ls.state.targets[i] != null) {
				validTarget = true;
			}
		}
		
		if (!validTarget && ls.state.type != 0) {
			// Drop the action if no target remains.
			ls.state.reset();
			return;
		}
		
		// A plain attack whose target died moves to the first living enemy. findFirst can return
		// slot 0, and the test is greater than 0, so a replacement in slot 0 cancels the attack
		// instead.
		if (ls.state.type == 0) {
			if (ls.state.targets[0] == null || ls.state.targets[0].hp <= 0) {
				int another = -1;
				if (ls.side == 0) {
					another = findFirst(1, true);
				} else {
					another = findFirst(0, true);
				}
			
				if (another > 0) {
					ls.state.targets[0] = this.battlers[another];
				} else {
					ls.state.reset();
				}
			}
		} else if (ls.state.type == 1
				&& Data.skillKind(ls.state.itemId) != 3) {
			if (Data.skillTarget(ls.state.itemId) != 2 
					&& Data.skillTarget(ls.state.itemId) != 4 
					&& Data.skillTarget(ls.state.itemId) != 7 
					&& Data.skillTarget(ls.state.itemId) != 8
					&& Data.skillTarget(ls.state.itemId) != 6) {
				if (canTargetFallen(ls)) {
					boolean any = false;
					for (int i=0; i< ls.state.targets.length; i++) {
						if (ls.state.targets[i] != null && ls.state.targets[i].removed)
							ls.state.targets[i] = null;
						else if (ls.state.targets[i] != null && !ls.state.targets[i].removed)
							any = true;
					}
					if (!any)
						ls.state.reset();
				} else if (ls.state.targets[0].hp <= 0 || ls.state.targets[0].removed) {
					// Single-target skills move to the first living unit on the original target's
					// side. targets[0] must be non-null here; the check above guarantees some
					// target slot is non-null, not necessarily slot 0.
					int another = findFirst(ls.state.targets[0].side, true);
					if (another > 0) {
						ls.state.targets[0] = this.battlers[another];
					} else {
						ls.state.reset();
					}
				}
			} else {
				// Need at least one live target.
				boolean any = false;
				for (int i=0; i < ls.state.targets.length; i++) {
					if (ls.state.targets[i] != null && ls.state.targets[i].hp <= 0
							&& ls.state.targets[i].removed) {
						ls.state.targets[i] = null;
					} else if (ls.state.targets[i] != null 
							&& (ls.state.targets[i].hp > 0
									|| !ls.state.targets[i].removed)) {
						any = true;
					}
				}
				if (!any) {
					ls.state.reset();
				}
			}
		} else if (ls.state.type == 1 && ls.state.itemId == 47) {
			for (int i=0; i<ls.state.targets.length; i++) {
				if (ls.state.targets[i] != null
						&& ls.state.targets[i].hp >= 0 
						&& ls.state.targets[i].removed) {
					ls.state.targets[i] = null;
				}
			}
		}
	}
	
	/**
	 * Skill 23 drains: the attacker heals a fifth of the dealt value, for example 47 from 235,
	 * shown through a queued follow-up (skill 42) that triggerFollowUps starts. The returned value
	 * is the input unchanged.
	 */
	private int applySkillAftereffect(int itemId, Monster attacker, Monster defender, int val) {
		// Run effect-based scripts.
		int returnVal = val;
		this.clearSecondaryResults();
		
		if (itemId == 23) {
			this.secondaryValues[0] = val / 5;
			this.secondaryHeals[0] = true;
			attacker.addHp(this.secondaryValues[0]);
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
	
	/**
	 * Runs before any unit moves. Skill 17 spends 10 mp to apply buffs 17 and 0 to the caster and
	 * turns its action into a plain attack; without 10 mp the skill goes ahead as queued. Skill 25
	 * clears the caster's buffs and then applies buff 1. Skill 39 applies buff 18 and forces every
	 * target to aim at the caster. A target with a multi-target skill is reduced to a plain
	 * attack, since its target list is rewritten to the caster alone.
	 */
	private boolean applyPreSkill(int itemId, Monster attacker, Monster defender) {
		// Run effect-based scripts.
		boolean isItem = false;
		if (itemId == 17 && attacker.mp >= 10) {
			Buff.apply(17, attacker, attacker, this);
			Buff.apply(0, attacker, attacker, this);
			attacker.state.type = 0;
			attacker.mp -= 10;
			isItem = true;
		} else if (itemId == 25) {
			Buff.clear(attacker);
			Buff.apply(1, attacker, attacker, this);
		} else if (itemId == 39) {
			Buff.apply(18, attacker, attacker, this);
			
			for (int i=0; i<attacker.state.targets.length; i++) {
				Monster other = attacker.state.targets[i];
				if (other == null) continue;
				if (other.state.type == 1) {
					if (Data.skillTarget(other.state.itemId) == 1) {
						other.state.targets[0] = attacker;
					} else {
						other.state.type = 0;
						for (int j=0; j<other.state.targets.length; j++)
							other.state.targets[j] = null;
						other.state.targets[0] = attacker;
					}
				} else {
					other.state.targets[0] = attacker;
				}
			}
		}
		return isItem;
	}
	
	/**
	 * Maps a skill id to damage and side effects. -1 is the basic attack. Buffs are applied here,
	 * during the damage calculation, so they land even if the hit is later evaded. Ids not listed
	 * deal 0 damage. 47 and 53 deal half of and all of the target's max hp, and are the ids
	 * canTargetFallen accepts.
	 */
	private int computeSkillDamage(int itemId, Monster attacker, Monster defender) {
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
			dmg = attacker.magic * 2;
		else if (itemId == 41)
			dmg = magicPower(attacker, 100);
		else if (itemId == 42)
			dmg = magicPower(attacker, 80);
		else if (itemId == 47)
			dmg = defender.maxHp / 2;
		else if (itemId == 53)
			dmg = defender.maxHp;
		
		if (itemId == 3) {
			Buff.apply(22, attacker, defender, this);
		} else if (itemId == 4) {
			Buff.apply(23, attacker, defender, this);
		} else if (itemId == 8) {
			Buff.apply(24, attacker, defender, this);
		} else if (itemId == 9) {
			Buff.apply(25, attacker, defender, this);
		} else if (itemId == 12) {
			Buff.apply(22, attacker, defender, this);
		} else if (itemId == 13) {
			Buff.apply(26, attacker, defender, this);
		} else if (itemId == 28) {
			Buff.apply(2, attacker, defender, this);
		} else if (itemId == 29) {
			Buff.apply(3, attacker, defender, this);
		} else if (itemId == 30 && Util.random(0, 100) < 30) {
			Buff.apply(4, attacker, defender, this);
		} else if (itemId == 33) {
			Buff.apply(6, attacker, defender, this);
		} else if (itemId == 34) {
			Buff.apply(7, attacker, defender, this);
		} else if (itemId == 37) {
			Buff.apply(8, attacker, defender, this);
		} else if (itemId == 44) {
			if (Util.random(0, 100) < 80)
				Buff.apply(9, attacker, defender, this);
			else
				Buff.apply(10, attacker, defender, this);
		} else if (itemId == 46) {
			if (Buff.has(9, defender))
				Buff.apply(10, attacker, defender, this);
		} else if (itemId == 48) {
			Buff.apply(11, attacker, defender, this);
		} else if (itemId == 49) {
			Buff.apply(12, attacker, defender, this);
		} else if (itemId == 51) {
			for (int i=0; i < attacker.state.targets.length; i++) {
				if (attacker.state.targets[i] == null) continue;
				Buff.clear(attacker.state.targets[i]);
			}
		} else if (itemId == 52) {
			if (Buff.has(10, defender))
				dmg += magicDamage(attacker, defender, 150);
		} else if (itemId == 54) {
			Buff.apply(13, attacker, defender, this);
		} else if (itemId == 60) {
			if (Buff.has(14, defender))
				dmg += magicDamage(attacker, defender, 100);
		} else if (itemId == 61 && (defender.maxHp * 30) / 100 > defender.hp) {
			dmg += magicDamage(attacker, defender, 150);
		} else if (itemId == 62) {
			if (Buff.has(14, defender)) {
				Buff.apply(15, attacker, defender, this);
			} else if (itemId == 64) {
				if (Buff.has(14, defender))
					dmg += magicDamage(attacker, defender, 150);
				else if (itemId == 65)
					Buff.apply(16, attacker, defender, this);
			}
		}
		
		return dmg;
	}
	
	/**
	 * Power is a percentage, so 100 means the base formula. The formula is attack² / (attack +
	 * defense) × power / 100; for example, attack 50 against defense 30 at power 130 gives 2500/80
	 * = 31, then 31 × 130 / 100 = 40. Above 10000 attack, the division by 100 is done first to
	 * keep attack² within int range. physResist is a percentage that scales the result; a negative
	 * value is clamped to 0 on the defender itself. Attackers of type 75 ignore physResist.
	 */
	private int physicalDamage(Monster ls, Monster enemy, int power) {
		int dmg = 0;
		if (ls.attack > 10000) {
			dmg = ((ls.attack / 100) * ls.attack 
					/ (ls.attack + enemy.defense)) * power;
		} else {
			dmg = (ls.attack * ls.attack 
					/ (ls.attack + enemy.defense)) * power / 100;
		}
		if (enemy.physResist < 0)
			enemy.physResist = 0;
		if (ls.typeId != 75) {
			dmg = dmg * enemy.physResist / 100;
		}
		return dmg;
	}
	
	/**
	 * Same formula, using magic and magicDefense and scaled by magicResist. The overflow branch is
	 * chosen by the attack stat, not by magic.
	 */
	private int magicDamage(Monster ls, Monster enemy, int power) {
		int dmg = 0;
		if (ls.attack > 10000) {
			dmg = ((ls.magic / 100) * ls.magic 
					/ (ls.magic + enemy.magicDefense)) * power;
		} else {
			dmg = (ls.magic * ls.magic 
					/ (ls.magic + enemy.magicDefense)) * power / 100;
		}
		if (enemy.magicResist < 0)
			enemy.magicResist = 0;
		dmg = dmg * enemy.magicResist / 100;
		return dmg;
	}
	
	private int magicPower(Monster attacker, int percent) {
		int effect = 0;
		effect = attacker.magic * percent / 100;
		return effect;
	}
	
	/**
	 * Spread of ±10%: 200 becomes 180 to 220. Integer division truncates, so a value of 9 or less
	 * can lose a point.
	 */
	private int randomize(int val) {
		val = Util.random(90, 110) * val / 100;
		return val;
	}
	
	/**
	 * Element wheel: 0 beats 1, 1 beats 2, 2 beats 3, 3 beats 4, 4 beats 0, and 5 beats 6. An
	 * attacker of element 6 is strong (×1.25) against everything except 5, and a defender of
	 * element 6 weakens any attacker except 5 to ×0.75. The first branch wins ties, so a 6-on-6
	 * hit counts as strong.
	 */
	private int applyElement(Monster ls, Monster enemy, int var) {
		int mod = var;
		
		if ((ls.element == 0 && enemy.element == 1) 
				|| (ls.element == 1 && enemy.element == 2)
				|| (ls.element == 2 && enemy.element == 3)
				|| (ls.element == 3 && enemy.element == 4)
				|| (ls.element == 4 && enemy.element == 0)
				|| (ls.element == 5 && enemy.element == 6)
				|| (ls.element == 6 && enemy.element != 5)) {
			mod = mod * 125 / 100;
		} else if ((enemy.element == 0 && ls.element == 1) 
				|| (enemy.element == 1 && ls.element == 2)
				|| (enemy.element == 2 && ls.element == 3)
				|| (enemy.element == 3 && ls.element == 4)
				|| (enemy.element == 4 && ls.element == 0)
				|| (enemy.element == 5 && ls.element == 6)
				|| (enemy.element == 6 && ls.element != 5)) {
			mod = mod * 75 / 100;
		}
		return mod;
	}
	
	/* =========================================================================
	 * Action Sequencing
	 */
		
	private void animateActions() {
			
		Screen g = Game.getScreen();
		Graphics gg = g.getGraphics();
		boolean done = false;
		boolean readyForNext = true;
		
		while (!done) {
			Util.beginFrame();
			draw();
			
			// Draw effect sprites.
			for (int i=0; i<this.actionQueue.length; i++) {
				for (int j=0; j<this.actionQueue[i].sprites.length; j++) {
					if (this.actionQueue[i].sprites[j] == null
							|| this.actionQueue[i].sprites[j].animDone)
						continue;
					if (this.actionQueue[i].sources[j] != null) {
						this.actionQueue[i].sprites[j].x = 
							this.actionQueue[i].sources[j].sprite.x;
						this.actionQueue[i].sprites[j].y = 
							this.actionQueue[i].sources[j].sprite.y;
					}
					this.actionQueue[i].sprites[j].draw(gg, 0, 0);
				}
			}
			g.flush();
			
			// Check if any actions are pending.
			boolean none = true;
			this.updateEffects();
			
			for (int i=0; i<this.actionQueue.length; i++) {
				if (this.actionQueue[i].state != 5
						&& this.actionQueue[i].state != 0) {
					none = false;
					break;
				}
			}
			// When no queued action is active, every summoning-circle sprite is switched off. This
			// loop indexes formationSprites for all six slots, whether or not the slot holds a
			// battler.
			if (none) {
				for (int i=0; i<this.battlers.length; i++) {
					formationSprites[i].active = false;
				}
			}
			// Handle hurt and dying units.
			boolean shake = false;
			byte[] shakeArray = {-2, 2};
			for (int i=0; i<this.battlers.length; i++) {
				if (this.battlers[i] == null) continue;
				// Hurt or dying units (animation 10). A unit whose displayed bar is still above
				// zero returns to idle. A dead unit shakes for 10 frames, alternating the values
				// of shakeArray by deathTimer parity, and then either fades out and leaves its
				// slot, if isMonster, or plays the death pose with the death sprite.
				if (this.battlers[i].sprite.animState == 10) {
					if (this.battlers[i].sprite.animDone 
							&& this.battlers[i].barHp > 0) {
						this.battlers[i].sprite.setAnimation(0, true);
					} else if (this.battlers[i].hp <= 0 
							&& this.battlers[i].barHp <= 0
							&& this.battlers[i].deathTimer < 10) {
						shake = true;
						this.battlers[i].deathTimer++;
						this.battlers[i].sprite.x += shakeArray[this.battlers[i].deathTimer % 2];
						if (this.battlers[i].isMonster) {
							this.battlers[i].barHp = 0;
							this.battlers[i].barTarget = 0;
							this.battlers[i].animDir = (byte) Util.random(2, 4);
							this.battlers[i].offsets[0] = 0;
							this.battlers[i].offsets[1] = 0;
						}
					} else if (this.battlers[i].hp <= 0
							&& this.battlers[i].barHp <= 0
							&& this.battlers[i].sprite.animDone && this.battlers[i].deathTimer >= 10) {
						if (this.battlers[i].isMonster) {
							// stepFadeOut returning true means the fade has finished. Only then is
							// the slot freed and the slot count reduced. The unit is also recorded
							// in capturedUnits, so its sprite is released after the battle.
							if (this.battlers[i].stepFadeOut()) {
								this.storeCaptured(this.battlers[i]);
								this.battlers[i] = null;
								this.slotCount--;
							}
						} else {
							this.battlers[i].sprite.setAnimation(11, true);
							this.battlers[i].sprite.looping = false;
							this.dieSprites[i].active = true;
							this.dieSprites[i].x = this.battlers[i].posX;
							this.dieSprites[i].y = this.battlers[i].posY;
							this.battlers[i].sprite.x = this.battlers[i].posX;
							this.battlers[i].sprite.y = this.battlers[i].posY;
							this.dieSprites[i].setAnimation(0, true);
							this.dieSprites[i].looping = false;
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
				
				// In low-spec mode this counts consecutive frames on which the same queue index is
				// the first live entry, and after 100 it forces that action to finished (5).
				// stallIndex starts at 0, so entry 0 begins counting on the first frame.
				if (GameState.lowSpecMode) {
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
					
				Monster actor = running.actor;
				
				// Start a queued action.
				if (running.state == 0) {
					if (readyForNext && running.chained) {
						pendingTurns--;
					}
					// break rather than continue: actions start strictly in queue order, so one
					// blocked entry holds back everything queued behind it.
					if ((!running.chained && !none) || 
							(running.chained && !readyForNext && !none && pendingTurns > 0)) {
						break;
					}
					// Buff 14 hurts its holder for 100 each time one of its actions starts, before
					// any animation plays.
					if (running.state == 0
						&& Buff.find(running.actor, 14) != null) {
						applyHit(running.actor, running.actor, 100, null, 0);
					}
					readyForNext = false;
					// Every action that starts resets the chain allowance to 3 frames for
					// whichever chained action comes next.
					pendingTurns = 3;
					if (running.kind != 1 && running.kind != 3) {
						if (running.kind == 5) {
							actor.sprite.setAnimation(1, true);
							running.state = 8;
							actor.startThrow();
						} else if (running.kind == 7) {
							if (running.values[0] == 1) { // Success
								actor.sprite.setAnimation(1, true);
								running.state = 7;
								int dx = actor.sprite.x;
								int dy = actor.sprite.y;
								if (actor.side == 0) {
									dx += 100;
								} else {
									dx -= 100;
								}
								actor.moveTo(dx, dy);
								if (actor.sprite.x == dx) {
									actor.sprite.setAnimation(0, true);
									running.state = 5;
								}
							} else {
								Ui.showMessage(new StringBuffer()
									.append(actor.name).append("试图逃跑，结果失败了。").toString());
								running.state = 5;
							}
						} else if (running.kind == 2) {
							actor.sprite.setAnimation(7, true);
							running.state = 2;
							// Display ability text.
							FloatingText.addLabel(0, 0, 0, -500, 0, 50, 0xFF0000, 10, 0, 
									running.actor, 0, -1, Data.skillName(running.actor.state.itemId));
							for (int j=0; j<this.battlers.length; j++) {
								if (running.actor == this.battlers[j]) {
									this.formationSprites[j].x = running.actor.sprite.x;
									this.formationSprites[j].y = running.actor.sprite.y
										- running.actor.sprite.getFrameHeight(0) / 2;
									this.formationSprites[j].active = true;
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
							FloatingText.addLabel(0, 0, 0, -500, 0, 50, 0xFF0000, 10, 0, 
									running.actor, 0, -1, Data.skillName(running.actor.state.itemId));
						}
						int offset = 0;
						if (running.targets[0] != null && running.targets[0].sprite != null) {
							offset = -(running.targets[0].sprite.getFrameWidth(0) + actor.sprite.getFrameHeight(0)) / 3;
						}
						int dir = 1;
						if (actor.side == 0) {
							dir = -1;
						}
						int destX;
						int destY;
						if (Data.skillTarget(running.skillId) != 2 && Data.skillTarget(running.skillId) != 7) {
							if (Data.skillTarget(running.skillId) == 4) {
								running.sprites[0] = createEffect(running.skillId, running.actor.side);
								destX = Ui.areaCenters[1][0];
								destY = Ui.areaCenters[1][1];
							} else {
								destX = running.targets[0].posX + dir * offset;
								destY = running.targets[0].posY + 1;
							}
						} else {
							destX = Ui.areaCenters[0][0];
							destY = Ui.areaCenters[0][1];
						}
						actor.moveTo(destX, destY);
					}
						
					none = false;
				}
				
				// Cycle animation.
				if (running.state == 1 && actor.sprite.animState == 0) {
					actor.sprite.setAnimation(1, true);
				} else if (running.state == 3 && actor.sprite.animState == 0) {
					running.state = 4;
				} else if (running.state == 2 && actor.sprite.animState == 0) {
					running.state = 5;
				} else if (running.state == 6 && actor.sprite.animState == 0) {
					running.state = 5;
				} else if (running.state == 4 && actor.sprite.animState == 0) {
					actor.sprite.setAnimation(1, true);
				} else if (running.state == 4
							&& actor.hp <= 0 && actor.barHp <= 0) {
					// Abort queued action.
					running.state = 5;
				} else if (running.state == 4 && actor.sprite.animState == 11) {
					running.state = 5;
				} else if (actor.sprite.animState == 1 
								&& actor.sprite.animDone) {
					actor.sprite.setAnimation(2, true);
					if (running.state == 1) {
						readyForNext = true;
					}
				} else if (actor.sprite.animState == 3 
						&& actor.sprite.animDone) {
					if (running.state == 1) {
						running.state = 3;
						actor.sprite.setAnimation(4, true);
						if (actor.state.type == 1) {
							spawnSkillEffects(running);
						}
					} else if (running.state == 7) {
						actor.sprite.setAnimation(0, true);
						running.state = 5;
					} else if (running.state == 4) {
						actor.sprite.setAnimation(0, true);
						actor.sprite.x = actor.posX;
						actor.sprite.y = actor.posY;
						running.state = 5;
					} else if (running.state == 8) {
						if (running.values[0] == 0) { // Fail
							actor.sprite.setAnimation(1, true);
							actor.moveTo(actor.posX, actor.posY);
							running.targets[0].moveTo(actor.posX, actor.posY);
							running.state = 10;
						} else { // Success
							actor.sprite.setAnimation(1, true);
							actor.moveTo(actor.posX, actor.posY);
							running.targets[0].moveTo(actor.posX, actor.posY);
							running.state = 9;
						}
					} else if (running.state == 9) { // Success. Capture
						actor.sprite.setAnimation(0, true);
						running.state = 5;
						readyForNext = true;
						for (int j=0; j<this.battlers.length; j++) {
							if (this.battlers[j] == running.targets[0]) {
								Ui.showMessage(new StringBuffer().append("成功的捕捉到了")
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
						if (GameState.lowSpecMode)
							Ui.showMessage("捕捉失败了。");
						actor.sprite.setAnimation(0, true);
						actor.state.targets[0].sprite.setAnimation(1, true);
					}
				} else if (running.state == 10) { // Missed capture
					Monster another = actor.state.targets[0];
					if (another.sprite.animState == 1
							&& another.sprite.animDone) {
						another.moveTo(another.posX, another.posY);
						another.sprite.setAnimation(2, true);
					} else if (another.sprite.animState == 3
							&& another.sprite.animDone) {
						another.sprite.setAnimation(0, true);
					}
					if (actor.sprite.animState == 0 
							&& another.sprite.animState == 0) {
						running.state = 5;
						readyForNext = true;
					}
				} else if (actor.sprite.animState == 4 && actor.sprite.animDone) {
					actor.sprite.setAnimation(5, true);
					if (actor.state.type == 0) {
						// Physical attack.
						Monster another = running.targets[0];
						applyHit(actor, another, running.values[0], running, 0);
						this.triggerFollowUps(actor, another, running.values[0]);
						this.showHitEffects(running);
						if (another.hasAbility(36) || another.hasAbility(67)) {
							if (another.hasAbility(36)) {
								applyHit(actor, actor, running.values[0] / 3, running, 0);
							} else {
								applyHit(actor, actor, running.values[0] / 4, running, 0);
							}
							// A recoil-hit attacker skips its remaining swing animations and heads
							// straight home (state 4).
							running.state = 4;
							actor.moveTo(actor.posX, actor.posY);
						}
						if (actor.hasAbility(66)) { 
							running.heals[0] = true;
							applyHit(actor, actor, running.values[0] / 5, running, 0);
							running.heals[0] = false;
						}
					}
				} else if (actor.sprite.animState == 5 && actor.sprite.animDone) {
					actor.sprite.setAnimation(6, true);
				} else if (actor.sprite.animState == 6 && actor.sprite.animDone) {
					actor.sprite.setAnimation(1, true);
					running.state = 4;
					actor.moveTo(actor.posX, actor.posY);
				} else if (actor.sprite.animState == 7
						&& actor.sprite.animDone && running.state == 2) {
					actor.sprite.setAnimation(8, true);
					readyForNext = true;
					spawnSkillEffects(running);
				} else if (actor.sprite.animState == 7
						&& actor.sprite.animDone && running.state == 6) {
					actor.sprite.setAnimation(8, true);
					readyForNext = true;
					applyHit(actor, actor.state.targets[0], running.values[0], running, 0);
				} else if (actor.sprite.animState == 8
						&& running.sprites[0] == null && running.sprites[1] == null
						&& running.sprites[2] == null && running.sprites[3] == null
						&& running.sprites[4] == null && running.sprites[5] == null) {
					actor.sprite.setAnimation(9, true);
					for (int j=0; j<this.battlers.length; j++) {
						if (running.actor == this.battlers[j]) {
							this.formationSprites[j].active = false;
							break;
						}
					}
				} else if (actor.sprite.animState == 9 && actor.sprite.animDone) {
					actor.sprite.setAnimation(0, true);
					running.state = 5;
				}
					
				if (actor.sprite.animState == 2) {
					// Direct unit to move.
					stepMovement(actor);
				}
				
				if (running.state == 9 || running.state == 10) {
					if (actor.state.targets[0].sprite.animState == 2 || 
						actor.sprite.animState == 2) {
						stepMovement(actor.state.targets[0]);
					}
				}
			}
				
			// Return casters to idle.
			for (int i=0; i<this.battlers.length; i++) {
				Monster ls = this.battlers[i];
				if (ls != null && ls.sprite.animState == 7
						&& ls.sprite.animDone) {
					ls.sprite.setAnimation(0, true);
				}
			}
			
			// Determine if done.
			done = true;
			// Check if units are still dying.
			for (int i=0; i<this.battlers.length; i++) {
				if (this.battlers[i] == null) continue;
				if ((this.battlers[i].sprite.animState == 11
							&& !this.battlers[i].sprite.animDone)
						|| (this.battlers[i].sprite.animState == 10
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
								|| this.actionQueue[i].sprites[j].animDone)
							continue;
						done = false;
						break;
					}
				}
			}
			if (done) {
				for (int i=0; i< this.dieSprites.length; i++) {
					if (this.dieSprites[i].active 
							&& !this.dieSprites[i].animDone) {
						done = false;
						break;
					}
				}
			}
			if (done)
				done = !FloatingText.isBusy();
			
			// A shaking frame is held for 150 ms so the death shake stays visible.
			if (shake) {
				Util.endFrameDelay(150);
			} else {
				Util.endFrame();
			}
		}
	}
	
	/**
	 * Puts a hit spark on every target. A miss recorded in slot 0 cancels all sparks. For skill
	 * actions (kinds 2 and 3), single-target skills store their value in slot 0 rather than in the
	 * target's own slot.
	 */
	private void showHitEffects(BattleAction action) {
		Monster actor = action.actor;
		Monster[] targets = action.actor.state.targets;
		if (action.evaded[0]) return;
		for (int i=0; i < targets.length; i++) {
			for (int j=0; j < this.battlers.length; j++) { // Hit effect.
				if (targets[i] == null || this.battlers[j] != targets[i]) continue;
				action.sprites[j] = attackSprite.copy();
				action.sprites[j].setAnimation(0, true);
				action.sprites[j].x = this.battlers[j].sprite.x;
				action.sprites[j].y = this.battlers[j].sprite.y
					- this.battlers[j].sprite.getFrameHeight(0) / 2;
				if (action.kind == 2 
						|| action.kind == 3) {
					int val = action.values[j];
					if (Data.skillTarget(action.actor.state.itemId) == 1
							|| Data.skillTarget(action.actor.state.itemId) == 3)
						val = action.values[0];
					// Health effect
					applyHit(actor, this.battlers[j], val, action, j);
				}
				break;
			}
		}
	}
	
	private void storeCaptured(Monster ls) {
		for (int i=0; i<this.capturedUnits.length; i++) {
			if (this.capturedUnits[i] != null)
				continue;
			this.capturedUnits[i] = ls;
			break;
		}	
	}
		
	/**
	 * Moves by velocity and snaps to the target once within one step. On arrival the unit's normal
	 * facing is restored and the return animation (3) starts.
	 */
	private void stepMovement(Monster ls) {
		if (ls.velX > 0) {
			ls.sprite.flipped = false;
		} else {
			ls.sprite.flipped = true;
		}
		if (ls.sprite.x != ls.targetX) {
			ls.sprite.x += ls.velX;
		}
		if (ls.sprite.y != ls.targetY) {
			ls.sprite.y += ls.velY;
		}
		if (Math.abs(ls.sprite.x - ls.targetX) < Math.abs(ls.velX)) {
			ls.sprite.x = ls.targetX;
		}
		if (Math.abs(ls.sprite.y - ls.targetY) < Math.abs(ls.velY)) {
			ls.sprite.y = ls.targetY;
		}
		if (ls.sprite.x == ls.targetX 
				&& ls.sprite.y == ls.targetY) {
			if (ls.side == 0) {
				ls.sprite.flipped = true;
			} else if (ls.side == 1) {
				if (ls.typeId == 75 && !GameState.lowSpecMode)
					ls.sprite.flipped = true;
				else
					ls.sprite.flipped = false;
			} else {
				ls.sprite.flipped = false;
			}
			ls.sprite.setAnimation(3, true);
		}
	}
	
	private void updateEffects() {
		if (GameState.lowSpecMode) return;
		
		// An effect sprite that has finished applies its hit when it ends, so damage numbers line
		// up with the end of the effect. Sprites loaded from "/atk.png", the plain hit spark,
		// apply nothing here, because showHitEffects already applied the hit. In low-spec mode
		// effects are never spawned, and this method returns at once.
		for (int i=0; i<this.actionQueue.length; i++) {
			for (int j=0; j<this.actionQueue[i].sprites.length; j++) {
				if (this.actionQueue[i].sprites[j] == null
						|| this.actionQueue[i].actor == null
						|| this.actionQueue[i].actor.state == null) 
					continue;
				if (this.actionQueue[i].sprites[j].animDone) {
					if (!"/atk.png"
							.equals(this.actionQueue[i]
							    .sprites[j].sheet.path)) {
						// Area skills (target codes 2 and 4) use one sprite in slot 0 for the
						// whole area, and it hits every target when it ends. Other skills use one
						// sprite per target slot, and each hits only its own slot.
						if (Data.skillTarget(this.actionQueue[i].actor.state.itemId) == 2
								|| Data.skillTarget(this.actionQueue[i].actor.state.itemId) == 4) {
							// Attack all
							for (int k=0; k<MAX_SLOTS; k++) {
								if (this.actionQueue[i].actor.state.targets[k] == null) continue;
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
					this.actionQueue[i].sprites[j].nextFrame();
				}
			}
		}
	}

	/**
	 * Whole-area skills put one effect in slot 0 at the centre of the area: area 0 for code 2,
	 * area 1 for code 4 and area 2 for code 6. Codes 7 and 8 spawn one effect per target, each
	 * started at a random frame from 0 to 4 so they do not play in unison. Healing effects follow
	 * their target's sprite through sources.
	 */
	private void spawnSkillEffects(BattleAction action) {
		if (GameState.lowSpecMode) return;
		
		// Healing effects follow their targets.
		boolean isHeal = Data.skillKind(action.skillId) == 3;
		if (Data.skillTarget(action.skillId) != 1
				&& Data.skillTarget(action.skillId) != 3
				&& Data.skillTarget(action.skillId) != 5) {
			if (Data.skillTarget(action.skillId) == 2) {
				action.sprites[0] = createEffect(action.skillId, action.actor.side);
				action.sprites[0].x = Ui.areaCenters[0][0];
				action.sprites[0].y = Ui.areaCenters[0][1];
			} else if (Data.skillTarget(action.skillId) == 4) {
				action.sprites[0] = createEffect(action.skillId, action.actor.side);
				action.sprites[0].x = Ui.areaCenters[1][0];
				action.sprites[0].y = Ui.areaCenters[1][1];
			} else if (Data.skillTarget(action.skillId) != 7
					&& Data.skillTarget(action.skillId) != 8) {
				if (Data.skillTarget(action.skillId) == 6) {
					action.sprites[0] = createEffect(action.skillId, action.actor.side);
					action.sprites[0].x = Ui.areaCenters[2][0];
					action.sprites[0].y = Ui.areaCenters[2][1];
				}
			} else {
				for (int i=0; i< action.targets.length; i++) {
					if (action.targets[i] == null) continue;
					action.sprites[i] = createEffect(action.skillId, action.actor.side);
					action.sprites[i].x = action.targets[i].posX;
					action.sprites[i].y = action.targets[i].posY;
					if (isHeal) {
						action.sources[i] = action.targets[i];
					}
					for (int j=0; j<Util.random(0, 5); j++) {
						action.sprites[i].nextFrame();
					}
				}
			}
		} else {
			action.sprites[0] = createEffect(action.skillId, action.actor.side);
			action.sprites[0].x = action.targets[0].posX;
			action.sprites[0].y = action.targets[0].posY;
			if (isHeal) {
				action.sources[0] = action.targets[0];
			}
		}
	}
	
	private Animation createEffect(int itemId, int side) {
		Animation mundaneAnim = this.effectSprites[itemId].copy();
		if (side == 0) {
			mundaneAnim.flipped = true;
		} else {
			mundaneAnim.flipped = false;
		}
		return mundaneAnim;
	}
	
	/**
	 * Fires pending mode-1 follow-ups, such as the heal queued by skill 23, that belong to this
	 * issuer. Each gets an effect sprite on its living targets and is marked finished (5). extra
	 * must be 0, and queueFollowUp never sets it.
	 */
	private void triggerFollowUps(Monster issuer, Monster target, int val) {
		for (int i=0; i<this.actionQueue.length; i++) {
			BattleAction action = this.actionQueue[i];
			if (action.state == 5
					|| action.mode != 1
					|| action.extra != 0
					|| !issuer.equals(action.actor)) continue;
			for (int j=0; j<action.targets.length; j++) {
				if (action.targets[j] == null || action.targets[j].hp <= 0) continue;
				action.sprites[j] = createEffect(action.skillId, action.actor.side);
				action.sprites[j].x = action.targets[j].sprite.x;
				action.sprites[j].y = action.targets[j].sprite.y;
				action.state = 5;
			}
		}
	}
	
	/**
	 * Presentation side of a hit. hp has already been changed by the perform methods. This shows
	 * the floating number and moves the displayed bar, barHp. hitType: 0 normal, 1 strong element,
	 * 2 weak element, 3 evaded, plus 10 for a critical. effectiveness is measured by scaling 100,
	 * so 125 and 75 map to the two element results.
	 */
	public void applyHit(Monster attacker, Monster defender, int amount, 
			BattleAction action, int target) {
		int hitType = 0;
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

		// A zero amount shows nothing unless it was an evasion, so a miss still shows feedback.
		if (amount != 0 || hitType == 3) {
			if (attacker.side == 0) {
				FloatingText.addNumber(0, 0, 0, -500, 0, 50, 0xFF0000, 10, amount, defender, hitType, healFlag);
			} else {
				FloatingText.addNumber(0, 0, 0, -500, 0, 50, 0xFF0000, 10, amount, defender, hitType, healFlag);
			}
		}
		
		if (action != null) {
			for (int i=0; i<action.effectIds.length; i++) {
				if (action.effectIds[i] < 0) continue;
				Buff.attach(defender, action.effectIds[i]);
			}
		}
		
		if (action == null || !action.evaded[target]) {
			if (action != null && action.heals[target]) {
				defender.addBarHp(amount);
				defender.updateBars();
				
				// A heal on a unit whose hp is above zero cancels a death pose and hides its death
				// sprite, which revives the look of a unit that had been shown as dying.
				int slot = 0;
				for (; slot < this.battlers.length; slot++) {
					if (this.battlers[slot] == defender)
						break;
				}
				if (this.battlers[slot] == defender && defender.barHp >= 0 && defender.hp > 0) {
					defender.sprite.setAnimation(0, true);
					defender.sprite.looping = true;
					this.dieSprites[slot].active = false;
				}
			} else {
				defender.addBarHp(-amount);
				// The death pose is triggered by the displayed bar reaching zero, not by hp, and
				// Buff.onDeath runs at that moment.
				if (defender.barHp <= 0) { // Monster dying
					defender.sprite.setAnimation(10, true);
					defender.sprite.looping = false;
					defender.deathTimer = 0;
					Buff.onDeath(defender);
				} else if (amount != 0 && (action == null || !action.heals[target])) { // Monster injured
					defender.sprite.setAnimation(10, true);
				}
			}
		}
	}
	
	public BattleAction queueAction(Monster ls, int kind) {
		// Add physical or magic attacks to action queue.
		BattleAction action = this.actionQueue[this.actionCount];
		action.state = 0;
		action.actor = ls;
		action.kind = kind;
		// Mark actions to be run together.
		if (this.actionCount > 0) {
			BattleAction oldAction = this.actionQueue[this.actionCount - 1];
			if (oldAction.actor.side == ls.side 
					&& (kind != 5 && oldAction.kind != 5)
					&& !GameState.lowSpecMode)
				action.chained = true;
		}
		this.actionCount++;
		return action;
	}
	
	public BattleAction queueFollowUp(Monster ls, int skillId) {
		BattleAction action = this.actionQueue[this.actionCount];
		action.actor = ls;
		action.skillId = skillId;
		action.mode = 1;
		action.state = 0;
		this.actionCount++;
		return action;
	}
	
	public BattleAction queueSkill(Monster ls, int kind) {
		BattleAction action = this.actionQueue[this.actionCount];
		action.state = 0;
		action.actor = ls;
		action.kind = kind;
		action.skillId = ls.state.itemId;
		
		// Mark actions to be run together.
		if (this.actionCount > 0) {
			BattleAction oldAction = this.actionQueue[this.actionCount - 1];
			int target = -1;
			for (int i=0; i<ls.state.targets.length; i++) {
				if (ls.state.targets[i] != null) {
					target = ls.state.targets[i].side;
					break;
				}
			}
			if (oldAction.actor.side == ls.side 
					&& ls.side != target
					&& !GameState.lowSpecMode)
				action.chained = true;
		}
		this.actionCount++;
		return action;
	}
	
	/** One queued step of a battle round and its animation state. */
	public static class BattleAction {
		public Monster actor = null;
		public boolean chained = false;
		public int state = 0;
		public Animation[] sprites = new Animation[6];
		public Monster[] sources = new Monster[6];
		public int kind = 0;
		public int mode = 0;
		public int skillId = 0;
		public int extra = 0;
		public int delay = 0;
		public Monster[] targets = new Monster[6];
		public int[] values = {0, 0, 0, 0, 0, 0};
		public boolean[] crits = {false, false, false, false, false, false};
		public boolean[] evaded = {false, false, false, false, false, false};
		public boolean[] heals = {false, false, false, false, false, false};
		public byte[] effectIds = {-1, -1, -1, -1, -1, -1};
		
		/**
		 * Copies six results and re-reads the targets from the actor's current state, so the
		 * targets must be set before this is called.
		 */
		public void setResults(int[] values, boolean[] evaded, 
				boolean[] crits, boolean[] heals, byte[] effectIds) {
			for (int i=0; i<this.values.length; i++) {
				this.values[i] = values[i];
				this.heals[i] = heals[i];
				this.evaded[i] = evaded[i];
				this.crits[i] = crits[i];
				this.targets[i] = this.actor.state.targets[i];
				this.effectIds[i] = effectIds[i];
			}
		}
		
		public void setValues(int[] values) {
			for (int i=0; i<this.values.length; i++) {
				this.values[i] = values[i];
				this.heals[i] = false;
				this.evaded[i] = false;
				this.crits[i] = false;
				this.targets[i] = this.actor.state.targets[i];
			}
		}
		
		/**
		 * State 5 means finished, so a reset entry never counts as pending.
		 */
		public void reset() {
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
