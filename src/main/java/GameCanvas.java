/*
 * Loads one map scene from a resource stream and runs it: the tile map, the scene nodes, the
 * camera, weather effects, and two kinds of script (keyframed tracks and command bytecode).
 * loadScene builds an instance; loadData parses the stream in a fixed order, and loadDependencies
 * then binds the tile map and sprite sets to the nodes. run calls enterScene and onEnter, then
 * loops about every 80 ms through key input, updateNodes, render and flush until running is
 * cleared, and finally fires the exit trigger and calls clearAll. The script interpreter shares
 * bytecode and bytecodePc, saved on an 8-deep stack, and every draw method reads the camera fields
 * that updateCamera and clampCamera maintain.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas {
	public String mapName;
	/**
	 * Sprite-set resource ids handed to Sprite.loadFont; the resulting tileSets array is indexed
	 * by each node's typeId.
	 */
	public long[] resourceIds;
	/**
	 * Each entry is the last tile layer drawn before node group k (see drawTiles); the first entry
	 * also bounds the cache-eligibility scan in loadDependencies. An empty array means all tile
	 * layers are drawn, then only group 0.
	 */
	public byte[] layerOrder;
	/**
	 * Text table that script operands index into for titles, dialog bodies and names.
	 */
	public String[] strings;
	public Sprite[] tileSets;

	public int mapId;
	/**
	 * Stays at Integer.MAX_VALUE unless loadDependencies finds a tile map (mapId >= 0).
	 */
	public int mapPixelWidth = 2147483647;
	public int mapPixelHeight = 2147483647;
	public TileMap tileMap;
	/**
	 * Number of live entries at the front of nodes; spawnNode may raise it beyond the count read
	 * from the stream.
	 */
	public int nodeCount;
	/**
	 * Sized to the stream's node count plus 10 spare slots, so spawnNode can append without
	 * growing at first.
	 */
	public BitmapFont[] nodes;
	public int visibleNodeCount;
	/**
	 * Rebuilt every frame by sortDrawList with the nodes that are on screen and interactive.
	 */
	public BitmapFont[] drawQueue;
	public int sortedCount;
	/**
	 * The first sortedCount entries are visible nodes in ascending posY order, the order drawLayer
	 * paints them in.
	 */
	public BitmapFont[] sortedNodes;
	public BitmapFont hero = new BitmapFont("a_hdie", 0, true);
	/**
	 * Key built as sceneId * 10000 + stats[20] * 1000 + node index; for scene 3, stats[20] = 1 and
	 * node 4 it is 31004. Holds the last such key computed while loading.
	 */
	public static int stageKey = 0;
	public int subtitleTimer = 0;
	public String subtitle = null;
	public int frameCount = 0;
	public boolean running = true;
	/**
	 * -1 marks the label positions as not yet computed; drawMenuLabels fills both on first use and
	 * they are then kept across scenes because they are static.
	 */
	private static int menuX = -1;
	private static int menuY = -1;
	/**
	 * Height in pixels of the black bars drawn top and bottom; fadeIn grows it and fadeOut shrinks
	 * it.
	 */
	private int letterboxHeight = 0;
	public int pendingCount = 0;
	public boolean skipRequested = false;
	public static int lastTileY = -1;
	public boolean fadeDone = false;
	/**
	 * Used by drawSubtitle as the upward pixel offset of the subtitle panel; it grows by one each
	 * drawn frame and command 71 resets it to 0.
	 */
	public static int subtitleOffset = 0;
	public boolean effectsActive = false;
	/**
	 * Bit 0 fills the view black, bit 1 draws rain, bit 2 draws stars, bit 3 hides the tile layers
	 * in drawTiles.
	 */
	private int effectFlags = 0;
	/**
	 * The five particle arrays are static and shared by rain and stars; rain uses only the first
	 * rainDropCount slots.
	 */
	private static int[] particleX = new int[120];
	private static int[] particleY = new int[120];
	private static int[] particleLength = new int[120];
	private static int[] particleSpeed = new int[120];
	private static byte[] particleKind = new byte[120];
	private static int windDirection;
	private static int windTimer;
	/**
	 * Seeding flags for the particle arrays; being static, the seeding happens once per program
	 * run, not once per scene.
	 */
	private static boolean snowInitialized = false;
	private static boolean rainInitialized = false;
	/**
	 * When false, particles are drawn where they stand without moving and the wind timer is not
	 * advanced.
	 */
	public static boolean animating = true;
	public static int defaultSpeed = 1;
	public static int selectedSlot = 0;
	public static int rainDropCount = 20;
	public int cameraX;
	public int cameraY;
	public int viewWidth;
	public int viewHeight;
	public int targetX;
	public int targetY;
	/**
	 * Pixels per frame the camera moves toward its target when smooth scrolling is on.
	 */
	public int scrollSpeed = 8;
	public int minX = 0;
	/**
	 * Upper camera bounds; loadDependencies sets them to map size minus view size, never below 0.
	 */
	public int maxX = 2147483647;
	public int minY = 0;
	public int maxY = 2147483647;
	/**
	 * One-shot request: updateCamera jumps straight to the target once and clears it.
	 */
	public boolean snapToTarget = true;
	public boolean smoothScrolling = false;
	/**
	 * setFollowTarget moves the old value into previousFollowTarget, keeping one level of history
	 * so playScript can restore the target afterwards.
	 */
	public BitmapFont followTarget;
	public BitmapFont previousFollowTarget;
	/**
	 * Per script, an array of tracks; each track is a node index followed by 5-short keyframes.
	 */
	public short[][][] scripts;
	public short[][] currentScript;
	/**
	 * Command bytecode per script, consumed by runNodeTrack as tracks reach keyframes that carry a
	 * command; reading starts at index 1.
	 */
	public short[][] scriptParams;
	public int scriptIndex = -1;
	public boolean scriptFinished = true;
	/**
	 * Per trigger entry, the trigger ids that fire it; triggerScripts holds the bytecode run for
	 * the entry at the same index.
	 */
	public byte[][] triggerTable;
	public short[][] triggerScripts;
	public short[] bytecode;
	/**
	 * Index into bytecode, counted in shorts; every read helper advances it.
	 */
	public int bytecodePc;
	/**
	 * Set by command 36 and by command 83 to end runCommands early; runTrigger clears it before
	 * each run.
	 */
	public boolean scriptStopped = true;
	/**
	 * Saved bytecode and pc pairs for nested execution; eight frames at most, so pushScript and
	 * popScript must always be paired.
	 */
	public short[][] bytecodeStack = new short[8][];
	public int[] pcStack = new int[8];
	public byte stackDepth = 0;
	/**
	 * Values returned by readSpecialVar ids 1 to 9; all start at -1.
	 */
	public int state1 = -1;
	public int state2 = -1;
	public int state3 = -1;
	public int state4 = -1;
	public int state5 = -1;
	public int state6 = -1;
	public int state7 = -1;
	public int state8 = -1;
	public int state9 = -1;
	public static boolean ready = true;
	/**
	 * Indices into GameMain.stats that resetFlags sets to 0; indices absent from the list keep
	 * their values.
	 */
	private static final byte[] resetVarIndices = { 0, 1, 2, 3, 4, 5, 6,
			7, 8, 10, 14, 15, 16, 17, 18, 19, 21, 22,
			23, 24, 25, 26, 27, 28, 29, 30, 32, 33, 34, 35,
			36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46,
			48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64 };
	/**
	 * Node the camera follows by default and that encounters are counted from; set by type 0 or
	 * type 72 nodes in loadData.
	 */
	public BitmapFont playerNode;
	public BitmapFont partnerNode = null;
	public BitmapFont followerNodeA = null;
	public BitmapFont followerNodeB = null;
	/**
	 * The player's facing probe, 8 px out on its facing side; BitmapFont.update creates it on the
	 * first player update, and the facing events 12/13 and the hint icon test it.
	 */
	public BitmapFont cursor = null;
	/**
	 * Where node types 85 and 86 re-enter after leaving on the left: the view width, or the map
	 * width once a tile map is loaded.
	 */
	public int wrapX = GameCanvas2.screenWidth;
	/**
	 * While set, the hint icon is not shown.
	 */
	public boolean dialogOpen = false;
	/**
	 * Set together with running = false when the scene is left.
	 */
	public boolean dirty = false;

	/**
	 * Builds a scene for mapId: the path is "/s" followed by the id, so map 12 reads "/s12". Any
	 * exception while reading is swallowed, after which loadDependencies and ItemData.loadStage
	 * still run on whatever fields were filled. The rising values passed to drawTitleScreen mark
	 * loading stages.
	 */
	public static GameCanvas loadScene(int mapId, int width, int height) {
		BattleUi.drawTitleScreen(15);

		BattleUi.emoteIcons.visible = false;
		GameCanvas canvas = new GameCanvas();

		String path = new StringBuffer().append("/s").append(mapId).toString();
		try {
			DataReader reader = ResourceLoader.openReader(path);
			BattleUi.drawTitleScreen(20);

			canvas.loadData(reader);
			canvas.viewWidth = width;
			canvas.viewHeight = height;

			reader.close();
			reader = null;
			if (!GameState.paused) {
				// The collect-and-sleep pause is skipped while GameState.paused is set.
				GameUtils.gcAndSleep(100);
			}

		} catch (Exception ex) {
		}

		canvas.loadDependencies();

		ItemData.loadStage(mapId);

		return canvas;
	}

	/**
	 * Starts music track 6 looping.
	 */
	public void startMusic() {
		GameUtils.playMusic(6, true);
	}

	/**
	 * Picks the music track from the current scene id: the index of the group listing the id
	 * becomes the track, and 4 is used when no group matches. The break leaves only the inner
	 * loop, so a later group wins: scene 66 is in groups 2 and 5 and plays track 5. Group 3 is
	 * empty and never matches.
	 */
	public void playMapMusic() {
		int musicId = 4;

		int[][] groups = {
				new int[] { 1, 2, 3, 4, 5 },
				new int[] { 7 },
				new int[] { 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 85 },
				new int[0],
				new int[] { 86 },
				new int[] { 8, 9, 22, 23, 34, 44, 52, 61, 66, 67 }
		};
		for (int g = 0; g < groups.length; g++) {
			for (int k = 0; k < groups[g].length; k++) {
				if (GameMain.sceneId == groups[g][k]) {
					musicId = g;
					break;
				}
			}
		}
		GameUtils.playMusic(musicId, true);

	}

	public void applyTheme() {
		// The theme cycles through six sprites; phase 8 gives theme 2 and the sprite name
		// "a_gz02".
		int theme = GameState.phase % 6;
		for (int i = 0; i < nodeCount; i++) {
			if (nodes[i].typeId == 2) {
				BitmapFont node = nodes[i];
				BitmapFont fresh = new BitmapFont(new StringBuffer().append("a_gz0").append(theme).toString(), 0, true);
				// The old sprite is disposed before the replacement from the freshly built
				// BitmapFont is attached; only its sprite is kept.
				node.sprite.dispose();
				node.sprite = fresh.sprite;
			}
		}
	}

	/**
	 * Reads the scene stream in a fixed order that must match the writer: name, map id, resource
	 * ids, layer order, strings, nodes, scripts, script bytecode, then triggers. Counts stored as
	 * a byte are signed, so at most 127 entries.
	 */
	public void loadData(DataReader reader) throws Exception {
		this.mapName = reader.readUTF();
		this.mapId = reader.readShort();

		byte resourceCount = reader.readByte();
		this.resourceIds = new long[resourceCount];
		for (int i = 0; i < resourceCount; i++) {
			this.resourceIds[i] = reader.readLong();
		}
		BattleUi.drawTitleScreen(25);

		byte layerCount = reader.readByte();
		this.layerOrder = new byte[layerCount];
		for (int i = 0; i < layerCount; i++) {
			this.layerOrder[i] = reader.readByte();
		}
		BattleUi.drawTitleScreen(30);

		short stringCount = reader.readShort();
		this.strings = new String[stringCount];
		for (int i = 0; i < stringCount; i++) {
			this.strings[i] = reader.readUTF();
		}
		BattleUi.drawTitleScreen(35);

		short nodeTotal = reader.readShort();
		this.nodeCount = nodeTotal;
		// All three node arrays get 10 spare slots for nodes added later by spawnNode.
		this.nodes = new BitmapFont[nodeTotal + 10];
		this.drawQueue = new BitmapFont[nodeTotal + 10];
		this.sortedNodes = new BitmapFont[nodeTotal + 10];

		// Reset to -1 so a map without the marker node types leaves no index from a previous
		// scene.
		GameState.lastSlot = -1;
		GameState.lastIndex = -1;
		GameState.pendingId = -1;

		for (int i = 0; i < nodeTotal; i++) {
			this.nodes[i] = new BitmapFont(this);
			this.nodes[i].readFrom(reader);

			// variant records the node's own index; commands 22 and 23 return it as the node id.
			this.nodes[i].variant = (short) i;
			int nodeType = this.nodes[i].typeId;

			if (nodeType == 71) {
				this.nodes[i].visible = true;
			} else if (nodeType == 0) {
				this.playerNode = this.nodes[i];
				setFollowTarget(this.playerNode);
			} else if (nodeType == 1) {
				this.followerNodeA = this.nodes[i];
			} else if (nodeType == 2) {
				this.followerNodeB = this.nodes[i];
			} else if (nodeType == 72) {
				this.playerNode = this.nodes[i];
				setFollowTarget(this.playerNode);
				this.followerNodeA = (this.followerNodeB = null);
			} else if (nodeType == 11) {
				GameState.lastSlot = i;
			} else if (nodeType == 13) {
				GameState.lastIndex = i;
			} else if (nodeType == 12) {
				GameState.pendingId = i;
			} else if ((nodeType == 75) || (nodeType == 77)) {
				stageKey = (GameMain.sceneId * 10000 + GameMain.stats[20] * 1000 + i);
				// Box nodes start on animation 1 if isBoxOpened reports the key, otherwise on
				// animation 0.
				if (!GameState.isBoxOpened(stageKey)) {
					this.nodes[i].prevAnimation = 0;
					this.nodes[i].animation = 0;
					this.nodes[i].frameIndex = 0;
				} else {
					this.nodes[i].prevAnimation = 1;
					this.nodes[i].animation = 1;
					this.nodes[i].frameIndex = 0;
				}
			} else if (nodeType == 35) {
				// GameState.flags slots 0 to 8 receive the index of the node of each listed type,
				// cast to a byte.
				GameState.flags[0] = (byte) i;
			} else if (nodeType == 32) {
				GameState.flags[1] = (byte) i;
			} else if (nodeType == 29) {
				GameState.flags[2] = (byte) i;
			} else if (nodeType == 28) {
				GameState.flags[3] = (byte) i;
			} else if (nodeType == 37) {
				GameState.flags[4] = (byte) i;
			} else if (nodeType == 18) {
				GameState.flags[5] = (byte) i;
			} else if (nodeType == 30) {
				GameState.flags[6] = (byte) i;
			} else if (nodeType == 39) {
				GameState.flags[7] = (byte) i;
			} else if (nodeType == 19) {
				GameState.flags[8] = (byte) i;
			}
		}
		BattleUi.drawTitleScreen(45);

		short count = reader.readShort();
		// The script count also sizes scriptParams below: one bytecode array per script, in the
		// same order.
		this.scripts = new short[count][][];
		for (int i = 0; i < count; i++) {
			byte subCount = reader.readByte();
			this.scripts[i] = new short[subCount][];
			for (int j = 0; j < subCount; j++) {
				// Lengths are stored in bytes and halved into a count of shorts; a stored 10 gives
				// 5 shorts.
				int len = reader.readShort() >> 1;
				this.scripts[i][j] = new short[len];
				for (int k = 0; k < len; k++) {
					this.scripts[i][j][k] = reader.readShort();
				}
			}
		}
		BattleUi.drawTitleScreen(47);

		this.scriptParams = new short[count][];
		for (int i = 0; i < count; i++) {
			int j = reader.readShort() >> 1;
			this.scriptParams[i] = new short[j];
			for (int k = 0; k < j; k++) {
				this.scriptParams[i][k] = reader.readShort();
			}
		}
		BattleUi.drawTitleScreen(50);

		short triggerCount = reader.readShort();
		this.triggerTable = new byte[triggerCount][];
		this.triggerScripts = new short[triggerCount][];
		for (int i = 0; i < triggerCount; i++) {
			byte subCount = reader.readByte();
			this.triggerTable[i] = new byte[subCount];
			for (int j = 0; j < subCount; j++) {
				this.triggerTable[i][j] = reader.readByte();
			}
			int j = reader.readShort() >> 1;
			this.triggerScripts[i] = new short[j];
			for (int k = 0; k < j; k++) {
				this.triggerScripts[i][k] = reader.readShort();
			}
		}
		BattleUi.drawTitleScreen(65);
	}

	/**
	 * Loads the tile map when mapId >= 0, sets the camera bounds and cache flag, then loads sprite
	 * sets and gives each node its sprite by typeId. Any exception is printed and reported through
	 * showError with the map id.
	 */
	public void loadDependencies() {
		try {
			if (this.mapId >= 0) {
				this.tileMap = TileMap.load(this.mapId, this.viewWidth, this.viewHeight);

				this.mapPixelWidth = (this.tileMap.tileWidth * this.tileMap.columns);
				this.mapPixelHeight = (this.tileMap.tileHeight * this.tileMap.rows);

				// Example: 40 columns of 16 px give 640 px; with a 240 px view maxX is 400. A map
				// smaller than the view gives 0, so the camera cannot scroll.
				this.maxX = Math.max(0, this.mapPixelWidth - this.viewWidth);
				this.maxY = Math.max(0, this.mapPixelHeight - this.viewHeight);
				this.wrapX = this.mapPixelWidth;

				boolean allFree = true;
				int dummy = 0;
				int lastLayer;
				// Only layers up to the first layerOrder entry are drawn through the cache path in
				// drawTiles, so only those are checked.
				if (this.layerOrder.length > 0)
					lastLayer = this.layerOrder[0];
				else {
					lastLayer = this.tileMap.layerCount - 1;
				}
				if (this.tileMap.layers != null) {
					for (int k = 0; k <= lastLayer; k++) {
						if ((this.tileMap.layers[k] != null) &&
								(this.tileMap.layers[k].type != 2)
								&& (this.tileMap.layers[k].type != 3)) {
							// Any present layer whose kind is not 2 or 3 in that range turns the
							// cache off.
							allFree = false;
							break;
						}
					}

					this.tileMap.cacheEnabled = allFree;
				}
			}

			this.tileSets = Sprite.loadFont(this.resourceIds);

			for (int i = 0; i < this.nodeCount; i++) {
				this.nodes[i].sprite = this.tileSets[this.nodes[i].typeId];
				this.nodes[i].setup();
				// setAnimation is called with the node's stored animation, so nodes loaded with an
				// opened box keep animation 1.
				if (this.nodes[i].sprite != null)
					this.nodes[i].setAnimation(this.nodes[i].animation, true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			GameMain.showError(new StringBuffer().append("loadDepend bi:").append(this.mapId).toString(), ex);
		}
	}

	/**
	 * Prepares the tile map, reloads the sprite sets and reattaches them to the nodes, then reloads
	 * each sprite image grouped by pack. Nodes are not set up again here, unlike loadDependencies.
	 */
	public void preloadResources() {
		if (this.tileMap != null) {
			this.tileMap.prepare();
		}
		try {
			this.tileSets = Sprite.loadFont(this.resourceIds);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		for (int i = 0; i < this.nodeCount; i++) {
			this.nodes[i].sprite = this.tileSets[this.nodes[i].typeId];
		}
		int[] keys = new int[this.tileSets.length];
		int[] slots = new int[this.tileSets.length];
		for (int i = 0; i < this.tileSets.length; i++) {
			if (this.tileSets[i] != null) {
				// The sort key is the pack holding the sprite's image; empty slots get key and
				// slot -1 so they sort first and are skipped.
				keys[i] = ResourceLoader.getPackId(ResourceLoader.findIndex(this.tileSets[i].imageName));
				slots[i] = i;
			} else {
				keys[i] = -1;
				slots[i] = -1;
			}
		}
		// Order the sprites by pack so each pack is opened only once
		for (int i = 0; i < this.tileSets.length; i++) {
			// Comparing every pair and swapping when keys[i] < keys[j] leaves keys ascending, with
			// slots moved in step.
			for (int j = 0; j < this.tileSets.length; j++) {
				if (keys[i] < keys[j]) {
					int k = keys[i];
					keys[i] = keys[j];
					keys[j] = k;

					int m = slots[i];
					slots[i] = slots[j];
					slots[j] = m;
				}
			}
		}
		int lastPack = -1;
		ResourceLoader.enableCache();
		int dummy = 0;
		for (int i = 0; i < this.tileSets.length; i++) {
			if (slots[i] >= 0) {
				// The open reader is released only when the pack changes, so sprites from one pack
				// reuse one reader while the cache is enabled.
				if (keys[i] != lastPack) {
					ResourceLoader.releaseReader();
					lastPack = keys[i];
				}
				this.tileSets[slots[i]].reloadImage();
			}
			// Progress runs from 80 toward 100 and is drawn only on multiples of 5: with 10 sets,
			// i = 5 gives 90 and is drawn, i = 3 gives 86 and is not.
			int progress = 80 + i * 20 / this.tileSets.length;
			if (progress % 5 == 0) {
				BattleUi.drawTitleScreen(progress);
			}
		}
		ResourceLoader.releaseReader();
		ResourceLoader.disableCache();
		GameUtils.gcAndSleep(100);
	}

	/**
	 * Prepares the tile map (reloads its images), if one is loaded.
	 */
	public void pause() {
		if (this.tileMap != null) {
			this.tileMap.prepare();
		}
	}

	/**
	 * Releases the tile map images and frees the sprite images and node sprites, leaving the rest
	 * of the scene data in place.
	 */
	public void unload() {
		if (this.tileMap != null) {
			this.tileMap.release();
		}
		if (this.tileSets != null) {
			for (int i = 0; i < this.tileSets.length; i++) {
				if (this.tileSets[i] != null) {
					this.tileSets[i].releaseImage();
					this.tileSets[i] = null;
				}
			}
		}
		this.tileSets = null;
		if (this.nodes != null) {
			for (int i = 0; i < this.nodeCount; i++) {
				if (this.nodes[i].sprite != null) {
					this.nodes[i].sprite.dispose();
					this.nodes[i].sprite = null;
				}
			}
		}
	}

	public void suspend() {
		if (this.tileMap != null)
			this.tileMap.release();
	}

	/**
	 * Drops every resource and table held by the scene. Afterwards bytecodeStack and pcStack are
	 * null, so no script may run on this instance; run calls it last.
	 */
	public void clearAll() {
		if (this.tileMap != null) {
			this.tileMap.release();
			this.tileMap = null;
		}
		this.resourceIds = null;
		this.layerOrder = null;
		BattleUi.drawTitleScreen(0);
		int dummy = 0;
		if (this.strings != null) {
			for (int j = 0; j < this.strings.length; j++) {
				this.strings[j] = null;
			}
			this.strings = null;
		}
		if (this.tileSets != null) {
			for (int j = 0; j < this.tileSets.length; j++) {
				if (this.tileSets[j] != null) {
					this.tileSets[j].dispose();
				}
				this.tileSets[j] = null;
			}
			this.tileSets = null;
		}
		BattleUi.drawTitleScreen(2);
		if (this.nodes != null) {
			for (int j = 0; j < this.nodes.length; j++) {
				if (this.nodes[j] != null) {
					this.nodes[j].release();
				}
				this.nodes[j] = null;
			}
			this.nodes = null;
		}

		if (this.drawQueue != null) {
			for (int j = 0; j < this.drawQueue.length; j++) {
				if (this.drawQueue[j] != null) {
					this.drawQueue[j].release();
				}
				this.drawQueue[j] = null;
			}
			this.drawQueue = null;
		}

		if (this.sortedNodes != null) {
			for (int j = 0; j < this.sortedNodes.length; j++) {
				if (this.sortedNodes[j] != null) {
					this.sortedNodes[j].release();
				}
				this.sortedNodes[j] = null;
			}
			this.sortedNodes = null;
		}

		BattleUi.drawTitleScreen(6);
		if (this.scripts != null) {
			for (int j = 0; j < this.scripts.length; j++) {
				if (this.scripts[j] != null) {
					for (int k = 0; k < this.scripts[j].length; k++) {
						this.scripts[j][k] = null;
					}
					this.scripts[j] = ((short[][]) null);
				}
			}
			this.scripts = ((short[][][]) null);
		}

		if (this.currentScript != null) {
			for (int j = 0; j < this.currentScript.length; j++) {
				this.currentScript[j] = null;
			}
			this.currentScript = ((short[][]) null);
		}

		if (this.scriptParams != null) {
			for (int j = 0; j < this.scriptParams.length; j++) {
				this.scriptParams[j] = null;
			}
		}

		BattleUi.drawTitleScreen(10);
		if (this.triggerTable != null) {
			for (int j = 0; j < this.triggerTable.length; j++) {
				this.triggerTable[j] = null;
			}
			this.triggerTable = ((byte[][]) null);
		}

		if (this.triggerScripts != null) {
			for (int j = 0; j < this.triggerScripts.length; j++) {
				this.triggerScripts[j] = null;
			}
			this.triggerScripts = ((short[][]) null);
		}

		this.bytecode = null;

		if (this.bytecodeStack != null) {
			for (int j = 0; j < this.bytecodeStack.length; j++) {
				this.bytecodeStack[j] = null;
			}
			this.bytecodeStack = ((short[][]) null);
		}
		this.pcStack = null;

		BattleUi.drawTitleScreen(14);
		this.playerNode = (this.followerNodeA = this.followerNodeB = null);
	}

	/**
	 * Main scene loop. On the very first scene (scene 0 with stats[20] still 0) it sets stats[20]
	 * to 1 and fills the first three party and battle slots with level 99 actors. Each frame is
	 * held to at least 80 ms by yielding until the deadline passes.
	 */
	public void run() {
		GameCanvas2 canvas = GameMain.getCanvas();
		Graphics graphics = canvas.getGraphics();
		if ((GameMain.sceneId == 0) && (GameMain.stats[20] == 0)) {
			GameMain.stats[20] = 1;
			GameState.party[0] = new Actor(14, 99);
			GameState.party[1] = new Actor(44, 99);
			GameState.party[2] = new Actor(29, 99);

			GameState.battleSlots[0] = 0;
			GameState.battleSlots[1] = 1;
			GameState.battleSlots[2] = 2;
		}
		playMapMusic();
		enterScene();
		if (GameMain.loaded) {
			GameMain.loaded = false;
			// After a load, the player walks in from one step away in the direction of its current
			// animation.
			stepPlayer(false, this.playerNode.animation);
		}
		onEnter();
		while (this.running) {
			long deadline = System.currentTimeMillis() + 80L;

			GameCanvas2.updateKeys();
			updateNodes();
			renderFrame(graphics);
			drawMenuLabels(graphics);
			GameCanvas2.clearReleased();
			canvas.flushBuffer();
			while (deadline > System.currentTimeMillis()) {
				Thread.yield();
			}
			this.frameCount += 1;
		}
		GameUtils.stopMusic();
		// The exit trigger runs before clearAll, while scripts and nodes still exist.
		onExit();

		clearAll();
	}

	/**
	 * Draw order, later on top: camera update, draw-list sort, tile layers with node groups,
	 * weather, letterbox bars, emote icons, extra nodes, subtitle. Emote icons are skipped while
	 * the current scene has effects active.
	 */
	public void render(Graphics g, BitmapFont[] extraNodes) {
		updateCamera();
		sortDrawList();
		drawTiles(g);
		drawEffects(g);
		drawLetterbox(g);
		if ((BattleUi.emoteIcons.visible) && (!GameMain.scene.effectsActive)) {
			BattleUi.emoteIcons.draw(g, this.cameraX, this.cameraY);
			BattleUi.emoteIcons.advanceFrame();
		}
		if (extraNodes != null) {
			for (int i = 0; i < extraNodes.length; i++) {
				extraNodes[i].draw(g, this.cameraX, this.cameraY);
				extraNodes[i].advanceFrame();
			}
		}
		drawSubtitle(g);
	}

	public void drawMenuLabels(Graphics g) {
		// Computed on first use: the right label starts two characters in from the right edge,
		// both sit one line above the bottom.
		if (menuX == -1) {
			menuX = (GameCanvas2.screenWidth - GameCanvas2.sampleCharWidth * 2);
			menuY = (GameCanvas2.screenHeight - GameCanvas2.lineHeight);
		}
		BattleUi.drawOutlinedText(g, 0, menuY, 16777215, 0, "试衣间");

		BattleUi.drawOutlinedText(g, menuX, menuY, 16777215, 0, "菜单");
	}

	public void renderFrame(Graphics g) {
		render(g, null);
	}

	/**
	 * Interleaves tile layers and node groups. With layerOrder {1, 3} and 5 layers: tiles 0 to 1,
	 * group 0, tiles 2 to 3, group 1, then tiles 4 to 4. The view is cleared with tileMap.clearColor
	 * before the first tiles.
	 */
	public void drawTiles(Graphics g) {
		int start = 0;
		int dummy = 0;
		if (this.layerOrder.length == 0) {
			if (this.tileMap != null) {
				g.setColor(this.tileMap.clearColor);
				g.fillRect(0, 0, this.viewWidth, this.viewHeight);
				// Effect bit 3 hides the tile layers while node group 0 is still drawn.
				if ((this.effectFlags & 0x8) == 0) {
					if (this.tileMap.cacheEnabled) {
						this.tileMap.paintCached(g, 0, this.tileMap.layerCount - 1);
					} else {
						this.tileMap.paintLayers(g, 0, this.tileMap.layerCount - 1);
					}
				}
			}
			drawLayer(g, 0);
		} else {
			for (int k = 0; k < this.layerOrder.length; k++) {
				byte layer = this.layerOrder[k];
				// An entry lower than the next layer to draw skips its tiles but still draws its
				// node group.
				if ((this.tileMap != null) && (layer >= start)) {
					if (k == 0) {
						g.setColor(this.tileMap.clearColor);
						g.fillRect(0, 0, this.viewWidth, this.viewHeight);
					}
					// Effect bit 3 hides the tile layers while node groups are still drawn.
					if ((this.effectFlags & 0x8) == 0) {
						if ((this.tileMap.cacheEnabled) && (k == 0)) {
							this.tileMap.paintCached(g, start, layer);
						} else {
							this.tileMap.paintLayers(g, start, layer);
						}
					}
				}
				drawLayer(g, k);
				start = layer + 1;
			}
			if ((this.tileMap != null) && ((this.effectFlags & 0x8) == 0)) {
				this.tileMap.paintLayers(g, start, this.tileMap.layerCount - 1);
			}
		}
	}

	/**
	 * Draws the nodes of one group in y order; a type 2 node also draws the pet through BattleUi.
	 */
	public void drawLayer(Graphics g, int layer) {
		for (int i = 0; i < this.sortedCount; i++) {
			BitmapFont node = this.sortedNodes[i];
			if ((node != null) && (node.group == layer)) {
				node.draw(g, this.cameraX, this.cameraY);
				if (node.typeId == 2)
					BattleUi.drawPet(g, this.cameraX, this.cameraY);
			}
		}
	}

	/**
	 * Draws two black bars, one at the top and one at the bottom, each letterboxHeight tall.
	 */
	public void drawLetterbox(Graphics g) {
		if (this.letterboxHeight <= 0) {
			return;
		}

		g.setColor(0);
		g.fillRect(0, 0, this.viewWidth, this.letterboxHeight);

		g.fillRect(0, this.viewHeight - this.letterboxHeight, this.viewWidth, this.letterboxHeight);
	}

	/**
	 * The panel rises one pixel per frame through subtitleOffset. Text x is half the screen minus
	 * half the text width: 240 px screen, 6 chars of 12 px gives 120 - 36 = 84. The timer is
	 * checked before it is incremented, so the subtitle is drawn on 102 calls and then cleared.
	 */
	public void drawSubtitle(Graphics g) {
		if (this.subtitle != null) {
			int[] box = BattleUi.computeLayout(this.subtitle.length(), 1);
			BattleUi.drawPanel(0, 0 - subtitleOffset, GameCanvas2.screenWidth, box[3]);

			g.setColor(16770618);

			g.drawString(this.subtitle, (GameCanvas2.screenWidth >> 1)
					- (this.subtitle.length() * GameCanvas2.sampleCharWidth >> 1), 8 - subtitleOffset, 0);
			subtitleOffset += 1;
			if (this.subtitleTimer > 100)
				this.subtitle = null;
			this.subtitleTimer += 1;
		}
	}

	/**
	 * Effect bits are tested in order black fill, rain, stars, so weather draws over the black
	 * fill.
	 */
	public void drawEffects(Graphics g) {
		if (!this.effectsActive)
			return;
		if ((this.effectFlags & 0x1) != 0) {
			g.setColor(0);
			g.fillRect(0, 0, this.viewWidth, this.viewHeight);
		}
		if ((this.effectFlags & 0x2) != 0)
			drawRain(g);
		if ((this.effectFlags & 0x4) != 0)
			drawStars(g);
	}

	/**
	 * The first call only seeds all 120 particles across the view and returns without drawing.
	 * Later calls drift each particle by its speed sideways and 1 px down, wrapping it back into
	 * the view.
	 */
	private void drawStars(Graphics g) {
		Random random = new Random();
		if (!snowInitialized) {
			for (int k = 0; k < particleX.length; k++) {
				particleX[k] = (random.nextInt() % 100 * this.viewWidth / 100 + this.cameraX);
				particleY[k] = (random.nextInt() % 100 * this.viewHeight / 100 + this.cameraY);
				particleSpeed[k] = (random.nextInt() % 2);
				particleKind[k] = ((byte) (random.nextInt() % 2));
			}
			snowInitialized = true;
			return;
		}
		g.setColor(255, 255, 255);
		if (animating) {
			if (windTimer > 1) {
				windTimer -= 1;
			} else {
				windTimer = (20 + random.nextInt() % 8);
				windDirection = (random.nextInt() % 2);
				while (windDirection == 0)
					windDirection = (random.nextInt() % 2);
			}
		}
		for (int k = 0; k < particleX.length; k++) {
			if (animating) {
				particleX[k] += particleSpeed[k];
				particleY[k] += 1;

				// Wrap into the view window: view 240, cameraX 100, x 341 gives (341 - 100 + 240)
				// % 240 + 100 = 101.
				particleX[k] = ((particleX[k] - this.cameraX + this.viewWidth) % this.viewWidth + this.cameraX);
				particleY[k] = ((particleY[k] - this.cameraY + this.viewHeight) % this.viewHeight + this.cameraY);
			}
			// Nonzero kinds draw a single point; kind 0 draws a 1 by 1 rectangle outline.
			if (particleKind[k] != 0) {
				g.drawLine(particleX[k] - this.cameraX, particleY[k] - this.cameraY, particleX[k] - this.cameraX,
						particleY[k] - this.cameraY);
			} else {
				g.drawRect(particleX[k] - this.cameraX, particleY[k] - this.cameraY, 1, 1);
			}
		}
	}

	/**
	 * The first call seeds rainDropCount drops 8 px apart horizontally (0 to 152 for 20 drops) at
	 * random heights and returns without drawing. Kind 0 drops move 3 left and 5 down and draw
	 * short; other kinds move 5 left and 7 down and draw a longer streak.
	 */
	private void drawRain(Graphics g) {
		Random random = new Random();
		if (!rainInitialized) {
			for (int k = 0; k < rainDropCount; k++) {
				particleX[k] = (k * 8);
				particleY[k] = (random.nextInt() % 100 * this.viewHeight / 100 + this.cameraY);
				particleLength[k] = (10 + random.nextInt() % 6);
				particleSpeed[k] = Math.abs(3 + random.nextInt() % 5);
				// remainder of nextInt by 6 lies in -5 to 5, so only a zero remainder gives the
				// slower kind 0.
				particleKind[k] = ((byte) (random.nextInt() % 6));
			}
			rainInitialized = true;
			return;
		}
		g.setColor(15132390);
		if ((animating) && (windTimer <= 1)) {
			windTimer = (20 + random.nextInt() % 80);
			windDirection = Math.abs(random.nextInt() % 5);
		}
		for (int k = 0; k < rainDropCount; k++) {
			if (animating) {
				if (particleKind[k] == 0) {
					particleY[k] += 5;
					particleX[k] -= 3;
				} else {
					particleY[k] += 7;
					particleX[k] -= 5;
				}

				particleY[k] = ((particleY[k] - this.cameraY + this.viewHeight) % this.viewHeight + this.cameraY);
				particleX[k] = ((particleX[k] - this.cameraX + this.viewWidth) % this.viewWidth + this.cameraX);

				int roll = random.nextInt() % 10;
				if (roll > 8)
					particleSpeed[k] += 1;
				if (roll < 2)
					particleSpeed[k] -= 1;
				// particleSpeed is kept between 0 and 5; a value above 5 is set to 4.
				if (particleSpeed[k] < 0)
					particleSpeed[k] = 0;
				if (particleSpeed[k] > 5)
					particleSpeed[k] = 4;
			}
			if (particleKind[k] == 0) {
				g.drawLine(particleX[k] - this.cameraX, particleY[k] - this.cameraY, particleX[k] - this.cameraX - 1,
						particleY[k] - this.cameraY + 1);
			} else
				g.drawLine(particleX[k] - this.cameraX, particleY[k] - this.cameraY, particleX[k] - this.cameraX - 7,
						particleY[k] - this.cameraY + 13);
		}
	}

	/**
	 * Runs frames until the camera reaches its clamped target, forcing smooth scrolling and
	 * restoring the saved camera settings after. Only interactive nodes are updated: no triggers,
	 * encounters or key input are processed.
	 */
	public void runUntilSettled(BitmapFont[] extraNodes) {
		int settled = 0;
		boolean savedSmooth = this.smoothScrolling;
		boolean savedSnap = this.snapToTarget;
		int savedSpeed = this.scrollSpeed;
		this.smoothScrolling = true;
		this.snapToTarget = false;
		while (settled == 0) {
			GameUtils.startFrameDelay();
			// Speed depends on the horizontal distance only: over 100 px gives 16, over 50 gives
			// 12, otherwise 8.
			if (Math.abs(this.targetX - this.cameraX) > 100) {
				this.scrollSpeed = 16;
			} else if (Math.abs(this.targetX - this.cameraX) > 50) {
				this.scrollSpeed = 12;
			} else {
				this.scrollSpeed = 8;
			}
			for (int k = this.nodeCount - 1; k >= 0; k--) {
				if (this.nodes[k].interactive) {
					this.nodes[k].update();
					this.nodes[k].interact();
					this.nodes[k].advanceFrame();
				}
			}
			render(GameMain.getGraphics(), extraNodes);
			GameMain.getCanvas().flushBuffer();
			// The target is clamped the same way clampCamera clamps the camera, so a target beyond
			// the map edge still counts as reached.
			if ((this.cameraX == GameUtils.clamp(this.targetX, this.minX, this.maxX))
					&& (this.cameraY == GameUtils.clamp(this.targetY, this.minY, this.maxY))) {
				settled = 1;
			}
			GameUtils.waitForDelay();
		}
		this.smoothScrolling = savedSmooth;
		this.snapToTarget = savedSnap;
		this.scrollSpeed = savedSpeed;
	}

	/**
	 * Centers the target on the followed node: posX 300 in a 240 px view gives targetX 180. The
	 * camera steps by scrollSpeed without passing the target, then jumps there if snapping is
	 * requested or smoothing is off, and finally is clamped to the map.
	 */
	public void updateCamera() {
		if (this.followTarget != null) {
			this.targetX = (this.followTarget.posX - (this.viewWidth >> 1));
			this.targetY = (this.followTarget.posY - (this.viewHeight >> 1));
		}
		if (this.cameraX < this.targetX) {
			this.cameraX += this.scrollSpeed;
			if (this.cameraX > this.targetX)
				this.cameraX = this.targetX;
		}
		if (this.cameraX > this.targetX) {
			this.cameraX -= this.scrollSpeed;
			if (this.cameraX < this.targetX)
				this.cameraX = this.targetX;
		}
		if (this.cameraY < this.targetY) {
			this.cameraY += this.scrollSpeed;
			if (this.cameraY > this.targetY)
				this.cameraY = this.targetY;
		}
		if (this.cameraY > this.targetY) {
			this.cameraY -= this.scrollSpeed;
			if (this.cameraY < this.targetY)
				this.cameraY = this.targetY;
		}
		if ((this.snapToTarget) || (!this.smoothScrolling)) {
			this.cameraX = this.targetX;
			this.cameraY = this.targetY;
			// Snapping is used once and cleared, so later frames scroll smoothly when smoothing is
			// on.
			this.snapToTarget = false;
		}
		clampCamera(this.cameraX, this.cameraY);
	}

	/**
	 * One game tick: tile map, key trigger 8, trigger 3, nodes from the highest index down, random
	 * encounters, then achievements. All queued achievement ids are drained with a dialog each,
	 * followed by one summary message if any fired.
	 */
	public void updateNodes() {
		if (this.tileMap != null) {
			this.tileMap.animate();
		}
		tickEvents();
		runPostEvents();
		for (int k = this.nodeCount - 1; k >= 0; k--) {
			BitmapFont node = this.nodes[k];
			if (node.interactive) {
				node.update();
				node.interact();
				node.advanceFrame();
			}
		}
		updateEncounter();

		boolean fired = false;
		for (int id = GameState.pollRecentId(); id != -1; id = GameState.pollRecentId()) {
			fired = true;
			BattleUi.showAchievementDialog(id);
		}
		if (fired) {
			BattleUi.showTitledMessage("您的成就已经增加，记得上传成就积分哦。");
		}

		GameState.flushPendingMessage();
	}

	/**
	 * Counts steps as changes of the player's 32 px cell (posX 70 gives cell 2), using
	 * GameState.maxLevel as the countdown and pendingStage and savedStage as the last cell. At
	 * zero the countdown is reset and, outside phase 1, a battle starts.
	 */
	public void updateEncounter() {
		if (this.playerNode == null)
			return;
		int cx = this.playerNode.posX / 32;
		int cy = this.playerNode.posY / 32;
		if ((cx != GameState.pendingStage) || (cy != GameState.savedStage)) {
			GameState.maxLevel -= 1;
			GameState.pendingStage = cx;
			GameState.savedStage = cy;
		}
		boolean trigger = false;
		if (GameState.maxLevel <= 0) {
			// The countdown is reset even in phase 1, where no battle follows; phase 2 halves it.
			GameState.maxLevel = GameUtils.randomInt(3, 10);
			if (GameState.phase == 2) {
				GameState.maxLevel /= 2;
			}
			trigger = true;
		}
		if ((!trigger) || (GameState.phase == 1))
			return;
		int count = GameUtils.randomInt(1, 3);
		// While stats[0] is below 40 on the first playthrough, at most two monsters appear.
		if ((GameMain.stats[0] < 40) && (GameMain.stats[20] == 1))
			count = GameUtils.randomInt(1, 2);
		int spare = 0;
		int chosen = 0;
		int[] picks = { -1, -1, -1 };
		int weightSum = 0;
		for (int k = 0; k < GameMain.extraIds.length; k++) {
			weightSum += GameMain.extraValues[k];
		}
		if (weightSum <= 0) {
			return;
		}
		// Weighted random pick of the encountered monsters
		for (int k = 0; k < count; k++) {
			// Subtracting each weight until the roll falls inside one: weights {5, 3, 2} and roll
			// 6 give 6 >= 5, then 1 < 3, so index 1. The same index may be picked more than once.
			int roll = GameUtils.randomInt(0, 100000) % weightSum;
			for (int j = 0; j < GameMain.extraIds.length; j++) {
				if (roll < GameMain.extraValues[j]) {
					picks[k] = j;
					chosen++;
					break;
				}
				roll -= GameMain.extraValues[j];
			}
		}
		if (chosen > 0) {
			Actor[] battlers = new Actor[chosen];
			int k = 0;
			for (int j = 0; j < picks.length; j++) {
				if (picks[j] >= 0) {
					int level = GameMain.extraCounts[picks[j]];
					battlers[k] = new Actor(GameMain.extraIds[picks[j]], level);
					battlers[k++].statsReady = true;
				}
			}
			screenWipe(false, 0);
			BattleManager.getInstance().setupBattle(battlers);
			// If startBattle throws, result stays 1 and the defeat handling is skipped.
			int result = 1;
			try {
				result = BattleManager.getInstance().startBattle(true, true, true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			screenWipe(true, 0);
			// On a defeat without revival, fainted party members get 1 hp back and the player is
			// sent to a rest stop.
			if ((result == 0) && (!GameState.tryRevive())) {
				for (int j = 0; j < GameState.party.length; j++) {
					if ((GameState.party[j] != null) && (GameState.party[j].hp <= 0))
						GameState.party[j].hp = 1;
				}
				goToRestStop();
			}
		}
	}

	/**
	 * While stats[0] is below 18 the player goes to scene 2, otherwise to scene 62, each at a
	 * fixed position with direction 1.
	 */
	public void goToRestStop() {
		if (GameMain.stats[0] < 18) {
			GameMain.restoreScene(2, 296, 262, 1);
		} else {
			GameMain.restoreScene(62, 366, 516, 1);
		}
	}

	/**
	 * Advances the tile map and node animation frames only; no node movement, triggers or
	 * encounters, which keeps the wait loops from running game logic.
	 */
	public void updateNodesLight() {
		if (this.tileMap != null) {
			this.tileMap.animate();
		}
		for (int k = this.nodeCount - 1; k >= 0; k--) {
			BitmapFont node = this.nodes[k];
			if (node.interactive) {
				node.advanceFrame();
			}
		}
	}

	/**
	 * Collects on-screen interactive nodes, then insertion-sorts the visible ones by posY. The
	 * comparison is strict, so a node is placed before earlier nodes with the same y and is drawn
	 * under them.
	 */
	public void sortDrawList() {
		this.visibleNodeCount = 0;
		for (int i = 0; i < this.nodeCount; i++) {
			BitmapFont node = this.nodes[i];
			if ((node != null) && (node.onScreen) && (node.interactive)) {
				this.drawQueue[(this.visibleNodeCount++)] = node;
			}
		}
		// Insertion sort by y so lower nodes are drawn later
		this.sortedCount = 0;
		for (int i = 0; i < this.visibleNodeCount; i++) {
			BitmapFont node = this.drawQueue[i];
			if ((node.onScreen) && (node.visible)) {
				int j;
				for (j = 0; (j < this.sortedCount) && (this.sortedNodes[j].posY < node.posY); j++) {
				}
				for (int k = this.sortedCount; k > j; k--)
					this.sortedNodes[k] = this.sortedNodes[(k - 1)];
				this.sortedNodes[j] = node;
				this.sortedCount += 1;
			}
		}
	}

	/**
	 * Keeps only one previous target; two calls in a row lose the older one.
	 */
	public void setFollowTarget(BitmapFont node) {
		this.previousFollowTarget = this.followTarget;
		this.followTarget = node;
	}

	/**
	 * Clamps both axes to the camera bounds and passes the result on to the tile map as its scroll
	 * offset.
	 */
	public void clampCamera(int x, int y) {
		this.cameraX = GameUtils.clamp(x, this.minX, this.maxX);
		this.cameraY = GameUtils.clamp(y, this.minY, this.maxY);
		if (this.tileMap != null)
			this.tileMap.setOffset(this.cameraX, this.cameraY);
	}

	/**
	 * Searches from the highest index so the newest match wins; with inactiveOnly only nodes not
	 * interactive qualify, which is how spawnNode finds a node to reuse.
	 */
	public BitmapFont findNodeByType(int type, boolean inactiveOnly) {
		BitmapFont found = null;
		for (int i = this.nodeCount - 1; i >= 0; i--) {
			if ((this.nodes[i] != null) && (this.nodes[i].typeId == type) && ((!inactiveOnly) || (!this.nodes[i].interactive))) {
				found = this.nodes[i];
				break;
			}
		}
		return found;
	}

	/**
	 * Activates the node and moves it, saving the old position in prevX and prevY first;
	 * applyTerrain runs after the move. A null node is ignored.
	 */
	public void placeNode(BitmapFont node, int animation, int x, int y) {
		if (node == null)
			return;
		node.interactive = true;
		node.visible = true;
		node.onScreen = true;
		node.setAnimation(animation, true);
		node.prevX = node.posX;
		node.prevY = node.posY;
		node.posX = x;
		node.posY = y;
		node.applyTerrain();
	}

	/**
	 * Reuses an inactive node of the same type when there is one; otherwise appends a duplicate,
	 * growing nodes by 10 when full. The new node's variant is its index.
	 */
	public BitmapFont spawnNode(BitmapFont node, int animation, int x, int y) {
		BitmapFont existing = findNodeByType(node.typeId, true);
		if (existing == null) {
			existing = node.duplicate();
			if (this.nodes.length == this.nodeCount) {
				BitmapFont[] grown = new BitmapFont[this.nodeCount + 10];
				System.arraycopy(this.nodes, 0, grown, 0, this.nodes.length);
				this.nodes = null;
				this.nodes = grown;
				this.drawQueue = new BitmapFont[grown.length];
				grown = new BitmapFont[grown.length];
				System.arraycopy(this.sortedNodes, 0, grown, 0, this.sortedNodes.length);
				this.sortedNodes = grown;
			}
			existing.variant = ((short) this.nodeCount);
			this.nodes[this.nodeCount] = existing;
			this.nodeCount += 1;
		}
		placeNode(existing, animation, x, y);
		return existing;
	}

	/**
	 * Plays keyframed script scriptNo: time starts at 0 and rises by one per 80 ms frame until
	 * track 0 has no later keyframe. The current bytecode position is pushed first, so the script
	 * may run from inside a trigger and resume it afterwards. With wait set, letterbox bars grow
	 * before and shrink after.
	 */
	public void playScript(boolean wait, int scriptNo) {
		GameCanvas2 canvas = GameMain.getCanvas();
		Graphics graphics = canvas.getGraphics();
		BitmapFont.stepPhase = 0;

		this.currentScript = this.scripts[scriptNo];
		this.scriptIndex = 0;
		this.scriptFinished = false;

		bindScriptNodes(this.currentScript);
		pushScript();
		this.bytecode = this.scriptParams[scriptNo];
		// Starts at 1, so the first short of the script's bytecode is never read as a command.
		this.bytecodePc = 1;

		if (wait)
			fadeIn(graphics);
		while (!this.scriptFinished) {
			long deadline = System.currentTimeMillis() + 80L;

			runScripts(this.currentScript, this.scriptIndex++);
			renderFrame(graphics);
			canvas.flushBuffer();

			while (deadline > System.currentTimeMillis()) {
				Thread.yield();
			}
		}
		if (wait)
			fadeOut(graphics);
		popScript();
		if (this.playerNode != null) {
			this.playerNode.layer = 0;
			this.playerNode.applyTerrain();
		}
		// bindScriptNodes made track 0's node the target and saved the old one, so this restores
		// the target from before the script.
		setFollowTarget(this.previousFollowTarget);
		GameCanvas2.clearReleased();
	}

	/**
	 * Prepares tracks for playing: clears bit 15 of each node index so runNodeTrack does not skip
	 * the track, and overwrites the first keyframe's x and y with the node's current position, so
	 * motion starts from where the node stands. The shared script arrays are changed in place.
	 */
	public void bindScriptNodes(short[][] ss) {
		for (int i = 0; i < ss.length; i++) {
			ss[i][0] &= -32769;
			BitmapFont node = this.nodes[ss[i][0]];
			if (i == 0)
				setFollowTarget(node);
			ss[i][2] = ((short) node.posX);
			ss[i][3] = ((short) node.posY);
		}
	}

	/**
	 * Grows the bars 2 px per 60 ms frame up to a sixth of the view: a 320 px view stops at 53
	 * after 27 frames.
	 */
	public void fadeIn(Graphics g) {
		this.letterboxHeight = 0;
		while (this.letterboxHeight < this.viewHeight / 6) {
			this.letterboxHeight += 2;
			if (this.letterboxHeight > this.viewHeight / 6) {
				this.letterboxHeight = (this.viewHeight / 6);
			}
			renderFrame(g);
			GameMain.getCanvas().flushBuffer();
			GameMain.waitMillis(60L);
		}
	}

	public void fadeOut(Graphics g) {
		while (this.letterboxHeight > 0) {
			this.letterboxHeight -= 2;
			if (this.letterboxHeight < 0) {
				this.letterboxHeight = 0;
			}
			renderFrame(g);
			GameMain.getCanvas().flushBuffer();
			GameMain.waitMillis(60L);
		}
	}

	/**
	 * Advances the tile map, then applies every track at the same time value.
	 */
	public void runScripts(short[][] ss, int time) {
		if (this.tileMap != null) {
			this.tileMap.animate();
		}
		for (int i = 0; i < ss.length; i++)
			runNodeTrack(ss[i], time, i);
	}

	// A track is a node index followed by keyframes of 5 shorts:
	// time, x, y, flags and animation, command marker.
	public void runNodeTrack(short[] track, int time, int index) {
		// A set bit 15 in the node index skips the track.
		if ((track[0] & 32768) != 0)
			return;
		BitmapFont node = this.nodes[track[0]];

		int prevKey = -1;
		int nextKey = -1;
		// prevKey becomes the last keyframe whose time is at most the current time and nextKey the
		// first later one. The track must have a keyframe at or before the first time used,
		// otherwise prevKey stays -1.
		for (int k = 1; k < track.length; k += 5) {
			if (time < track[(k + 0)]) {
				nextKey = k;
				break;
			}
			prevKey = k;
		}
		short flagBits = track[(prevKey + 3)];

		// Flag bits: 14 deactivates the node, 15 hides it, 13 and 12 set the horizontal and
		// vertical flips; the low 8 bits choose the animation.
		if ((flagBits & 0x4000) != 0) {
			node.interactive = false;
		}
		if ((flagBits & 0x8000) != 0) {
			node.visible = false;
		} else {
			node.visible = true;
			node.onScreen = true;
		}
		if ((flagBits & 0x2000) != 0) {
			node.flipX = true;
		} else {
			node.flipX = false;
		}
		if ((flagBits & 0x1000) != 0) {
			node.flipY = true;
		} else {
			node.flipY = false;
		}
		int startX = node.posX;
		int startY = node.posY;
		if (nextKey > 0) {
			// Moves a share of the remaining distance each tick: x 100, next x 160 at time 10, now
			// 4 gives 100 + 60 / 6 = 110. Integer division may leave a small remainder until the
			// keyframe arrives.
			startX += (track[(nextKey + 1)] - startX) / (track[(nextKey + 0)] - time);
			startY += (track[(nextKey + 2)] - startY) / (track[(nextKey + 0)] - time);
		}
		node.startAnimation(track[(prevKey + 3)] & 0xFF, time - track[(prevKey + 0)]);
		node.posX = startX;
		node.posY = startY;
		if (track[(prevKey + 4)] > -1) {
			// A keyframe whose fifth short is above -1 runs one command from bytecode, only on the
			// tick it is reached; the first short read is the command's size word, passed over.
			if (time == track[(prevKey + 0)]) {
				short arg = this.bytecode[(this.bytecodePc++)];
				execCommand(this.bytecode[(this.bytecodePc++)]);
			}
		}
		// Only track 0 decides when the script ends; the others stop wherever they are.
		if (index == 0) {
			if (nextKey < 0)
				this.scriptFinished = true;
			else if (track[(nextKey + 0)] - track[(prevKey + 0)] <= 1 && this.tileMap != null) {
				// Keyframes one tick apart or less mark the tile map dirty.
				this.tileMap.dirty = true;
			}
		}
	}

	/**
	 * Runs the bytecode of every table entry listing the trigger id, in table order; an entry
	 * listing the id twice runs twice. Each run saves and restores the current bytecode position
	 * and starts at 0.
	 */
	public void runTrigger(int trigger) {
		if (this.triggerTable == null) {
			return;
		}
		for (int i = 0; i < this.triggerTable.length; i++)
			for (int j = 0; j < this.triggerTable[i].length; j++)
				if (trigger == this.triggerTable[i][j]) {
					pushScript();
					this.bytecode = this.triggerScripts[i];
					this.bytecodePc = 0;
					this.scriptStopped = false;
					runCommands();
					popScript();
				}
	}

	/**
	 * Saves the current bytecode and pc at stackDepth; more than eight unpaired pushes would
	 * exceed the stack arrays.
	 */
	public void pushScript() {
		this.bytecodeStack[this.stackDepth] = this.bytecode;
		this.pcStack[this.stackDepth] = this.bytecodePc;
		this.stackDepth = ((byte) (this.stackDepth + 1));
	}

	/**
	 * Restores the most recently pushed bytecode and pc.
	 */
	public void popScript() {
		this.stackDepth = ((byte) (this.stackDepth - 1));
		this.bytecode = this.bytecodeStack[this.stackDepth];
		this.bytecodePc = this.pcStack[this.stackDepth];
	}

	/**
	 * Block layout: a condition, a command count, then for each command a size word and an opcode
	 * with its operands. A false condition leaves pc right after the condition and runs nothing.
	 */
	public void runCommands() {
		if (!evalCondition())
			return;
		short count = this.bytecode[(this.bytecodePc++)];
		for (int i = 0; (i < count) && (!this.scriptStopped); i++) {
			short spare = this.bytecode[(this.bytecodePc++)];
			execCommand(this.bytecode[(this.bytecodePc++)]);
		}
	}

	// Mode 0 compares two operands, mode 1 is a logical AND, anything else a logical OR.
	public boolean evalCondition() {
		// AND and OR evaluate every child, with no short-circuit, because each child consumes
		// bytecode and stopping early would leave pc inside the expression. Mode 0 example:
		// operand (2, 5), op 2, operand (0, 3) tests stats[5] < 3; unknown ops give false.
		int dummy = 1;
		int mode = readByte();
		boolean ok;
		if (mode == 0) {
			int left = readOperand();
			int op = readByte();
			int right = readOperand();
			switch (op) {
				case 0:
					ok = left == right;
					break;
				case 1:
					ok = left != right;
					break;
				case 2:
					ok = left < right;
					break;
				case 3:
					ok = left > right;
					break;
				case 4:
					ok = left <= right;
					break;
				case 5:
					ok = left >= right;
					break;
				default:
					ok = false;
			}
		} else if (mode == 1) {
			ok = true;
			int count = readByte();
			for (int i = 0; i < count; i++)
				if (!evalCondition())
					ok = false;
		} else {
			ok = false;
			int count = readByte();
			for (int i = 0; i < count; i++) {
				if (evalCondition()) {
					ok = true;
				}
			}
		}
		return ok;
	}

	/**
	 * Reads one bytecode short and advances pc; the name says byte but the value is a full short.
	 */
	public int readByte() {
		return this.bytecode[(this.bytecodePc++)];
	}

	/**
	 * True only for the value 1.
	 */
	public boolean readBool() {
		return readOperand() == 1;
	}

	// Operand kinds: 1 = special variable, 2 = game stat, otherwise a literal.
	public int readValue(int type, int arg) {
		// Example: (2, 5) gives stats[5], (1, 24) the screen width, (0, 7) the literal 7.
		switch (type) {
			case 1:
				return readSpecialVar(arg);
			case 2:
				return GameMain.stats[arg];
			default:
				return arg;
		}
	}

	/**
	 * Java evaluates arguments left to right, so the type short is read before the value short.
	 */
	public int readOperand() {
		return readValue(readByte(), readByte());
	}

	/**
	 * Ids 10 to 23 test key bits: id 12 checks isPressed(1 << 2) and returns 1 or 0. Ids 26 to 32
	 * return fixed values and any unlisted id returns itself.
	 */
	public int readSpecialVar(int id) {
		switch (id) {
			case 0:
				return this.frameCount;
			case 1:
				return this.state1;
			case 2:
				return this.state2;
			case 3:
				return this.state3;
			case 4:
				return this.state4;
			case 5:
				return this.state5;
			case 6:
				return this.state6;
			case 7:
				return this.state7;
			case 8:
				return this.state8;
			case 9:
				return this.state9;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				if (GameCanvas2.isPressed(1 << id - 10)) {
					return 1;
				}
				return 0;
			case 24:
				return GameCanvas2.screenWidth;
			case 25:
				return GameCanvas2.screenHeight;
			case 26:
				return 0;
			case 27:
				return 0;
			case 28:
				return 0;
			case 29:
				return 0;
			case 30:
				return -1;
			case 31:
				return 0;
			case 32:
				return 1;
		}
		return id;
	}

	/**
	 * Advances pc by n shorts, not bytes; an operand is two shorts, so skipping one operand is
	 * skipBytes(2).
	 */
	public void skipBytes(int n) {
		this.bytecodePc += n;
	}

	/**
	 * Skips a command block without running it: a leading short, a count, then per command a size
	 * word in bytes halved into shorts to skip. A size word of 6 skips 3 shorts.
	 */
	public void skipBlock() {
		byte dummy = (byte) readByte();
		int count = readByte();
		for (int i = 0; i < count; i++) {
			int len = readByte() >> 1;
			skipBytes(len);
		}
	}

	// Executes one script command; its operands follow it in the bytecode.
	public void execCommand(int op) {
		// Operands are read in the order the command lists them; any operand left unread would
		// shift every later read, which is why the non-stat branches skip fixed counts.
		switch (op) {
			// Ends the running command list; its operand is read and ignored.
			case 36: {
				int dummy = readOperand();
				this.scriptStopped = true;
				break;
			}
			// Sets a stat from one operand; only kind 2 (stats) is written, other kinds skip the
			// operand. Writing stat 0 also reports progress.
			case 1: {
				int kind = readByte();
				int index = readByte();
				if (kind == 2) {
					GameMain.stats[index] = readOperand();
					if (index == 0) {
						GameState.checkEventAchievements(GameMain.stats[index]);
					}
				} else {
					skipBytes(2);
				}
				break;
			}
			// Stores a random value between two operands; kinds other than 2 skip both operands.
			case 2: {
				int kind = readByte();
				int index = readByte();
				if (kind == 2) {
					GameMain.stats[index] = GameUtils.randomInt(readOperand(), readOperand());
				} else {
					skipBytes(4);
				}
				break;
			}
			// Applies applyOp to three operands (value, op, operand): (10, 2, 4) stores 40.
			case 3: {
				int kind = readByte();
				int index = readByte();
				if (kind == 2) {
					GameMain.stats[index] = applyOp(readOperand(), readOperand(), readOperand());
				} else {
					skipBytes(6);
				}
				break;
			}
			// Consumes one operand and does nothing else.
			case 0: {
				int dummy = readOperand();
				break;
			}
			// If/else: after a leading short and the condition come two blocks, each a leading
			// short, a count and commands. A true condition runs the first block and skips the
			// second; a false one skips the first and runs the second.
			case 4: {
				readByte();
				int count;
				if (evalCondition()) {
					readByte();
					count = readByte();
					for (int i = 0; i < count; i++) {
						readByte();
						execCommand(readByte());
					}
					skipBlock();
				} else {
					skipBlock();
					readByte();
					count = readByte();
					for (int i = 0; i < count; i++) {
						readByte();
						execCommand(readByte());
					}
				}
				break;
			}
			// Makes the node given by the operand the camera target.
			case 5:
				setFollowTarget(this.nodes[readOperand()]);
				break;
			// Consumes one operand and prints a fixed console notice.
			case 6: {
				int dummy = readOperand();
				System.out.println("一个过期的函数被使用 ACTION_SET_PLAYERACTOR。");
				break;
			}
			// Places and activates a node: node id, animation, x, y.
			case 7: {
				int id = readOperand();
				placeNode(this.nodes[id], readOperand(), readOperand(), readOperand());
				break;
			}
			// Activates a node and starts an animation with false as setAnimation's second
			// argument, where placeNode passes true.
			case 8: {
				int id = readOperand();
				this.nodes[id].interactive = true;
				this.nodes[id].visible = true;
				this.nodes[id].setAnimation(readOperand(), false);
				break;
			}
			// Writes a node's current animation into stats[index]; the kind short is read and
			// ignored.
			case 9: {
				readByte();
				int index = readByte();
				GameMain.stats[index] = this.nodes[readOperand()].animation;
				break;
			}
			// Teleports a node, keeping its old position in prevX and prevY; no terrain update
			// follows.
			case 10: {
				int id = readOperand();
				this.nodes[id].prevX = this.nodes[id].posX;
				this.nodes[id].prevY = this.nodes[id].posY;
				this.nodes[id].posX = readOperand();
				this.nodes[id].posY = readOperand();
				break;
			}
			// Writes a node's x and y into two stats; each destination is a kind short, ignored,
			// followed by an index.
			case 11: {
				readByte();
				int dstX = readByte();
				readByte();
				int dstY = readByte();
				int id = readOperand();
				GameMain.stats[dstX] = this.nodes[id].posX;
				GameMain.stats[dstY] = this.nodes[id].posY;
				break;
			}
			// Sets or clears flag bits on a node; a nonzero third operand sets.
			case 12: {
				int id = readOperand();
				this.nodes[id].setFlag(readOperand(), readOperand() != 0);
				break;
			}
			// Writes 1 or 0 into a stat depending on the node flag.
			case 13: {
				readByte();
				int index = readByte();
				GameMain.stats[index] = (this.nodes[readOperand()].getFlag(readOperand()) ? 1 : 0);
				break;
			}
			case 14:
				this.nodes[readOperand()].setParam(readOperand(), readOperand());
				break;
			case 15: {
				readByte();
				int index = readByte();
				GameMain.stats[index] = this.nodes[readOperand()].getParam(readOperand());
				break;
			}
			// Starts a node moving toward a target: flag 1024 marks it moving and each velocity is
			// plus or minus the step. Position (10, 50), target (40, 20), step 3 gives velocity
			// (3, -3); an equal coordinate gets the negative direction.
			case 16: {
				int id = readOperand();
				this.nodes[id].setFlag(10, true);
				this.nodes[id].targetX = readOperand();
				this.nodes[id].targetY = readOperand();
				this.nodes[id].moveStep = readOperand();
				if (this.nodes[id].posX < this.nodes[id].targetX)
					this.nodes[id].velX = Math.abs(this.nodes[id].moveStep);
				else {
					this.nodes[id].velX = (-Math.abs(this.nodes[id].moveStep));
				}
				if (this.nodes[id].posY < this.nodes[id].targetY)
					this.nodes[id].velY = Math.abs(this.nodes[id].moveStep);
				else {
					this.nodes[id].velY = (-Math.abs(this.nodes[id].moveStep));
				}
				break;
			}
			// Same move as command 16, but waits until flag 1024 is cleared before the next
			// command runs.
			case 17: {
				int id = readOperand();
				this.nodes[id].setFlag(10, true);
				this.nodes[id].targetX = readOperand();
				this.nodes[id].targetY = readOperand();
				this.nodes[id].moveStep = readOperand();
				if (this.nodes[id].posX < this.nodes[id].targetX)
					this.nodes[id].velX = Math.abs(this.nodes[id].moveStep);
				else {
					this.nodes[id].velX = (-Math.abs(this.nodes[id].moveStep));
				}
				if (this.nodes[id].posY < this.nodes[id].targetY)
					this.nodes[id].velY = Math.abs(this.nodes[id].moveStep);
				else {
					this.nodes[id].velY = (-Math.abs(this.nodes[id].moveStep));
				}
				waitNodeAction(this.nodes[id]);
				break;
			}
			// Plays an animation and blocks until it has ended.
			case 18: {
				int id = readOperand();
				this.nodes[id].interactive = true;
				this.nodes[id].visible = true;
				this.nodes[id].setAnimation(readOperand(), true);
				waitNodeDone(this.nodes[id]);
				break;
			}
			// Scene change: scene, x, y, direction, walk-out flag and loaded flag. With walk-out
			// set the player first walks 56 px in the direction; the loaded flag makes the next
			// scene run its walk-in in run.
			case 25: {
				BitmapFont.stepPhase = 0;
				int v1 = readOperand();
				int v2 = readOperand();
				int v3 = readOperand();
				int v4 = readOperand();
				boolean flag = readOperand() == 1;
				boolean loadedFlag = readOperand() == 1;
				if (flag) {
					stepPlayer(true, v4);
				}
				GameMain.loaded = loadedFlag;
				GameMain.restoreScene(v1, v2, v3, v4);
				break;
			}
			// Shows a choice menu: title string, options string split on "<BR>"; the choice index
			// goes into stats[dstIndex]. An operand before the title is skipped; kinds other than
			// 2 skip all three operands.
			case 37: {
				int kind = readByte();
				int dstIndex = readByte();
				if (kind == 2) {
					skipBytes(2);

					String title = this.strings[readOperand()];
					String[] options = GameUtils.splitText(this.strings[readOperand()], "<BR>", GameCanvas2.screenWidth);
					GameMain.stats[dstIndex] = BattleUi.showChoiceMenu(title, options, true);
				} else {
					skipBytes(6);
				}
				break;
			}
			// Shows a text line and stores 1 or 0 from its result.
			case 38: {
				int kind = readByte();
				int dstBool = readByte();
				if (kind == 2)
					GameMain.stats[dstBool] = (BattleUi.showConfirm(GameMain.getGraphics(),
							this.strings[readOperand()]) ? 1 : 0);
				else {
					skipBytes(2);
				}
				break;
			}
			// Lets the player toggle music, then restarts the current track or stops music to
			// match.
			case 39:
				GameMain.askMusicOption();
				if (GameUtils.musicEnabled)
					GameUtils.playMusic(GameUtils.currentMusic, GameUtils.musicLoop);
				else
					GameUtils.stopMusic();
				break;
			// Plays a track; it loops when the second operand is 0.
			case 40:
				GameUtils.playMusic(readOperand(), readOperand() == 0);
				break;
			// Queues a battle action with a message and title; the message "<PLN>" is replaced by
			// GameState.label.
			case 80: {
				int v1 = readOperand();
				int type = readOperand();
				String msg = this.strings[readOperand()];
				if ("<PLN>".equals(msg)) {
					msg = GameState.label;
				}
				String title = this.strings[readOperand()];
				BattleManager.addNotice(v1, type, msg, title);
				break;
			}
			// Commands 19 and 20 both spawn a copy of the given node, or reuse an inactive node of
			// its type, at the given animation and position.
			case 19:
				spawnNode(this.nodes[readOperand()], readOperand(), readOperand(), readOperand());
				break;
			case 20:
				spawnNode(this.nodes[readOperand()], readOperand(), readOperand(), readOperand());
				break;
			// 34 sets and 35 clears effect bit 1 << operand (operand 1 gives 2, rain). Setting
			// draws one frame at once and waits 50 ms; clearing the last bit turns effects off.
			case 34:
			case 35: {
				int bit = readOperand();
				if (op == 34) {
					this.effectFlags |= 1 << bit;
					this.effectsActive = true;
					renderFrame(GameMain.getGraphics());
					GameMain.getCanvas().flushBuffer();
					GameMain.waitMillis(50L);
				} else {
					this.effectFlags &= (1 << bit ^ 0xFFFFFFFF);
					if (this.effectFlags == 0) {
						this.effectsActive = false;
					}
				}
				break;
			}
			// Passes an operand to BattleUi.handleMenuAction.
			case 81:
				BattleUi.handleMenuAction(readOperand());
				break;
			case 46:
			case 47:
				BattleUi.showIntroText();
				break;
			// Stores the index of the newest inactive node of the given type, or -1 when there is
			// none.
			case 23: {
				readByte();
				int index = readByte();
				BitmapFont found = findNodeByType(readOperand(), true);
				GameMain.stats[index] = (found == null ? -1 : found.variant);
				break;
			}
			// Like command 23, but the type is taken from an existing node.
			case 22: {
				readByte();
				int index = readByte();
				BitmapFont found = findNodeByType(this.nodes[readOperand()].typeId, true);
				GameMain.stats[index] = (found == null ? -1 : found.variant);
				break;
			}
			// Deactivates the given node.
			case 21:
				this.nodes[readOperand()].setInteractive(false);
				break;
			// Plays another keyframed script without letterbox bars; its push and pop leave this
			// bytecode position intact. The first operand is ignored.
			case 24: {
				readOperand();
				playScript(false, readOperand());
				GameState.syncTransfers();
				break;
			}
			// Each dialog command draws a frame first so the current scene is shown behind the
			// popup.
			case 26: {
				renderFrame(GameMain.getGraphics());
				String title = this.strings[readOperand()];
				int x = readOperand();
				int y = readOperand();
				String body = this.strings[readOperand()];
				showDialogAt(x, y, title, body);
				break;
			}
			case 27: {
				renderFrame(GameMain.getGraphics());
				int dummy = readOperand();
				BattleUi.showTitledMessage(this.strings[readOperand()]);
				break;
			}
			case 28: {
				renderFrame(GameMain.getGraphics());
				int v1 = readOperand();
				BattleUi.showTextAnimation(this.strings[readOperand()], v1);
				break;
			}
			// Operands in order: node, animation, band height, step, acceleration, maximum step,
			// hold percent, hold frames, reverse flag.
			case 29:
				animateNodeMove(readOperand(), readOperand(), readOperand(), readOperand(), readOperand(), readOperand(),
						readOperand(), readOperand(), readBool());
				break;
			case 30:
				playCutscene(readOperand(), readOperand());
				break;
			// 31 runs the wipe that removes the black cover and 32 the wipe that adds it, with the
			// operand as wipe kind.
			case 31:
			case 32:
				screenWipe(op == 31, readOperand());
				break;
			// Starts a screen shake for the operand's duration and vibrates for 500 ms.
			case 33:
				GameCanvas2.shakeTimer = readOperand();
				GameUtils.vibrate2(500);
				break;
			case 48:
				GameMain.stop();
				break;
			// Switches game state to 2 and ends the scene loop after the current frame.
			case 50:
				GameMain.setState(2);
				GameMain.scene.running = false;
				break;
			// Creates a new actor (kind, level) in spare slot operand mod 3, releasing any actor
			// already there.
			case 52: {
				int slot = readOperand() % 3;
				int kind = readOperand();
				int level = readOperand();
				Actor actor = new Actor(kind, level);
				actor.statsReady = false;
				if (GameState.spareSlots[slot] != null)
					GameState.spareSlots[slot].release();
				GameState.spareSlots[slot] = actor;
				break;
			}
			case 53:
				GameState.releaseSpares(true);
				break;
			// Moves spare slot 0 to the waiting list with its tier set to its level, then releases
			// the spares; the slot must hold an actor.
			case 54:
				GameState.addToWaitingList(GameState.spareSlots[0]);
				GameState.spareSlots[0].tier = ((byte) GameState.spareSlots[0].level);
				GameState.spareSlots[0].recalcAllStats();
				GameState.releaseSpares(false);
				break;
			// Overrides stats of the actor in a spare slot; only positive values and non-empty
			// strings replace. A name longer than 5 characters is cut to characters 1 to 3, and
			// skills are a comma list of ids, so "12,40" gives {12, 40}.
			case 55: {
				int slot = readOperand();
				String name = this.strings[readOperand()];
				if (name.length() > 5) {
					name = name.substring(1, 4);
				}
				int attack = readOperand();
				int defense = readOperand();
				int magicAttack = readOperand();
				int magicDefense = readOperand();
				int speed = readOperand();
				int evadeChance = readOperand();
				int critChance = readOperand();
				int hp = readOperand();
				int mhp = readOperand();
				int mp = readOperand();
				int mmp = readOperand();
				String sk = this.strings[readOperand()];
				Actor actor = GameState.spareSlots[slot];
				if (name.length() > 0)
					actor.name = name;
				if (attack > 0)
					actor.attack = attack;
				if (defense > 0)
					actor.defense = defense;
				if (magicAttack > 0)
					actor.magicAttack = magicAttack;
				if (magicDefense > 0)
					actor.magicDefense = magicDefense;
				if (speed > 0)
					actor.speed = speed;
				if (evadeChance > 0)
					actor.evadeChance = evadeChance;
				if (critChance > 0)
					actor.critChance = critChance;
				if (hp > 0)
					actor.hp = hp;
				if (mhp > 0)
					actor.maxHp = mhp;
				if (mp > 0)
					actor.mp = mp;
				if (mmp > 0)
					actor.maxMp = mmp;
				if (mp > 0)
					actor.mp = mp;
				if (sk.length() > 0) {
					String[] parts = GameUtils.wrapText(sk, ',', 0);
					int[] ids = new int[parts.length];
					for (int j = 0; j < parts.length; j++) {
						ids[j] = Integer.parseInt(parts[j]);
					}
					actor.setSkills(ids);
				}
				break;
			}
			// Runs a battle against the spare slots with three flags and stores the result in
			// stats[12], then releases the spares.
			case 56: {
				boolean flagA = readOperand() == 1;
				boolean flagB = readOperand() == 1;
				boolean flagC = readOperand() == 1;
				Actor[] slots = GameState.spareSlots;
				// Scale the opponents by the current playthrough count
				for (int j = 0; j < GameState.spareSlots.length; j++) {
					// With stats[20] = 2, attack and other stats double, maxHp grows by three
					// times itself (4x), hp is refilled and level rises by 50; with 1 nothing
					// changes.
					if (GameState.spareSlots[j] != null) {
						int mult = GameMain.stats[20];
						GameState.spareSlots[j].attack *= mult;
						GameState.spareSlots[j].defense *= mult;
						GameState.spareSlots[j].magicAttack *= mult;
						GameState.spareSlots[j].magicDefense *= mult;
						GameState.spareSlots[j].maxHp += (mult - 1) * 3 * GameState.spareSlots[j].maxHp;
						GameState.spareSlots[j].hp = GameState.spareSlots[j].maxHp;
						GameState.spareSlots[j].maxMp *= mult;
						GameState.spareSlots[j].mp *= mult;
						GameState.spareSlots[j].speed *= mult;
						GameState.spareSlots[j].level += (mult - 1) * 50;
					}
				}
				screenWipe(false, 0);
				BattleManager.getInstance().setupBattle(slots);
				GameMain.stats[12] = BattleManager.getInstance().startBattle(flagA, flagB, flagC);
				GameState.releaseSpares(false);
				screenWipe(true, 0);
				break;
			}
			// Adds or removes one of two companions (operand 0 adds) and announces it; companion 0
			// sets transferFlags[1], the other transferFlags[0].
			case 57: {
				int who = readOperand();
				boolean join = readOperand() == 0;
				String team = "队伍。";
				String joinMsg;
				if (join)
					joinMsg = new StringBuffer().append("加入").append(team).toString();
				else {
					joinMsg = new StringBuffer().append("离开").append(team).toString();
				}
				String message;
				if (who == 0) {
					message = new StringBuffer().append("珍妮弗").append(joinMsg).toString();
					GameState.transferFlags[1] = join;
				} else {
					message = new StringBuffer().append("依莉妮").append(joinMsg).toString();
					GameState.transferFlags[0] = join;
				}
				GameState.syncTransfers();
				BattleUi.showTitledMessage(message);
				break;
			}
			// Builds a comma list of ids from the title string plus fixed suffixes for each owned
			// item in 0 to 6 and 45 to 50, parses it into ints and opens the trade menu with a
			// second string.
			case 58: {
				String title = this.strings[readOperand()];
				int last = 6;
				String[] ss = { ",46,49", ",52,55", ",47,50", ",48,51", ",53,56,72,87,102,117,132",
						",57,73,88,103,118,133", ",58,74,89,104,119,134" };
				for (int i = 0; i <= last; i++) {
					if (GameState.ownedItems[i]) {
						title = new StringBuffer().append(title).append(ss[i]).toString();
					}
				}
				String[] ss2 = { ",2,3,4,5,6,7,8", ",9,10,11,12,13,14,15", ",16,17,18,19,20", ",22,23,24,25,26",
						",27,28,29,30", ",31" };
				last = 50;
				for (int i = 45; i <= last; i++) {
					if (GameState.ownedItems[i]) {
						title = new StringBuffer().append(title).append(ss2[(i - 45)]).toString();
					}
				}
				ss2 = GameUtils.wrapText(title, ',', 999);
				int[] ids = new int[ss2.length];
				for (int j = 0; j < ids.length; j++) {
					ids[j] = Integer.parseInt(ss2[j]);
				}
				BattleUi.showTradeMenu(ids, this.strings[readOperand()]);
				break;
			}
			case 59:
				BattleUi.runEvolveMenu();
				break;
			case 60:
				GameState.label = BattleUi
						.showInputDialog(this.strings[readOperand()], this.strings[readOperand()], GameState.label, true, false, 5);
				break;
			case 61:
				BattleUi.runBattleSetup();
				break;
			// Mode 1 sets the count exactly (have 3, amount 5 adds 2), mode 2 adds, mode 3
			// removes; other modes do nothing.
			case 62: {
				int itemId = readOperand();
				int mode = readOperand();
				int amount = readOperand();
				if (mode == 1)
					GameState.addItemCount(itemId, amount - GameState.getItemCount(itemId));
				else if (mode == 2)
					GameState.addItemCount(itemId, amount);
				else if (mode == 3) {
					GameState.addItemCount(itemId, -amount);
				}
				break;
			}
			// The item operand is read whatever the kind, keeping pc aligned; only kind 2 stores
			// the count.
			case 63: {
				int kind = readByte();
				int index = readByte();
				int count = GameState.getItemCount(readOperand());
				if (kind == 2) {
					GameMain.stats[index] = count;
				}
				break;
			}
			// Hands in a pet chosen from a list. The stored result is 1 when the pet matches and
			// is removed, 0 when it fails a bound, and -1 when nothing is chosen or the pet is
			// deployed in battle.
			case 64: {
				int kind = readByte();
				int dst = readByte();
				int role = readOperand();
				int minLevel = readOperand();
				int maxLevel = readOperand();
				int minAttack = readOperand();
				int maxAttack = readOperand();
				int minDefense = readOperand();
				int maxDefense = readOperand();
				int minMagicAttack = readOperand();
				int maxMagicAttack = readOperand();
				int minMagicDefense = readOperand();
				int maxMagicDefense = readOperand();
				int minSpeed = readOperand();
				int maxSpeed = readOperand();
				int minMaxHp = readOperand();
				int maxMaxHp = readOperand();
				int minMaxMp = readOperand();
				int maxMaxMp = readOperand();

				int pc = BattleUi.selectPetFromList();
				int result;
				if ((pc >= 0) && (GameState.party[pc] != null)) {
					if (GameState.isInParty(GameState.party[pc])) {
						BattleUi.showTitledMessage("出战宠物无法上交！");
						result = -1;
					} else {
						Actor actor = GameState.party[pc];
						result = 1;
						// A negative bound means that stat is not checked
						if ((role >= 0 && role != actor.roleId)
								|| (minLevel >= 0 && minLevel > actor.level) || (maxLevel >= 0 && maxLevel < actor.level)
								|| (minAttack >= 0 && minAttack > actor.attack) || (maxAttack >= 0 && maxAttack < actor.attack)
								|| (minDefense >= 0 && minDefense > actor.defense) || (maxDefense >= 0 && maxDefense < actor.defense)
								|| (minMagicAttack >= 0 && minMagicAttack > actor.magicAttack)
								|| (maxMagicAttack >= 0 && maxMagicAttack < actor.magicAttack)
								|| (minMagicDefense >= 0 && minMagicDefense > actor.magicDefense)
								|| (maxMagicDefense >= 0 && maxMagicDefense < actor.magicDefense)
								|| (minSpeed >= 0 && minSpeed > actor.speed) || (maxSpeed >= 0 && maxSpeed < actor.speed)
								|| (minMaxHp >= 0 && minMaxHp > actor.maxHp) || (maxMaxHp >= 0 && maxMaxHp < actor.maxHp)
								|| (minMaxMp >= 0 && minMaxMp > actor.maxMp) || (maxMaxMp >= 0 && maxMaxMp < actor.maxMp)) {
							// The pet is kept and the hand-in reports 0.
							BattleUi.showTitledMessage("这只宠物不符合条件！");
							result = 0;
						} else {
							GameState.party[pc].release();
							GameState.party[pc] = null;
						}
					}
				} else {
					result = -1;
				}

				if (kind == 2) {
					GameMain.stats[dst] = result;
				}
				break;
			}
			// Shows a subtitle string, restarting its timer and slide offset.
			case 71:
				subtitleOffset = 0;
				this.subtitleTimer = 0;
				this.subtitle = this.strings[readOperand()];
				break;
			// Resting costs 100 gold. A one-time bonus, guarded by GameState.ready, pays a random
			// amount between 100x and 300x stats[20] (200 to 600 on the second playthrough); a
			// further prize is paid when randomInt(1, 100) returns 1. Every party member is then
			// recalculated and fully healed.
			case 72: {
				int choice = BattleUi.showChoiceMenuOpts("在这休息吗？",
						GameState.yesNoOptions, false, false);
				int cost = 100;
				if (choice == 0) {
					if (GameState.getGold() < cost) {
						BattleUi.showTitledMessage("您的钱不够！");
					} else {
						GameState.addGold(-cost);
						String msg;
						if (GameState.ready) {
							int prize = GameUtils.randomInt(100 * GameMain.stats[20], 300 * GameMain.stats[20]);
							GameState.addGold(prize);
							msg = new StringBuffer().append("你中奖了，得到").append(prize).append("钱币").toString();
							BattleUi.showMessage(BattleUi.computeLayout(7, 3), msg, true);
						}
						GameState.ready = false;
						if (GameUtils.randomInt(1, 100) == 1) {
							int prize = GameUtils.randomInt(100 * GameMain.stats[20], 300 * GameMain.stats[20]);
							GameState.addGold(prize);
							msg = new StringBuffer().append("你中奖了，得到").append(prize).append("钱币").toString();
							BattleUi.showTitledMessage(msg);
						}
						BattleUi.showTitledMessage("你的宠物全部恢复到了最佳状态。");
						for (int j = 0; j < GameState.party.length; j++) {
							if (GameState.party[j] != null) {
								GameState.party[j].recalcAllStats();
								GameState.party[j].hp = GameState.party[j].maxHp;
								GameState.party[j].mp = GameState.party[j].maxMp;
							}
						}
					}
				}
				break;
			}
			case 82:
				BattleUi.showAchievementMenu();
				break;
			// Adds items and shows the item name and count.
			case 51: {
				int itemId = readOperand();
				int itemCount = readOperand();
				GameState.addItemCount(itemId, itemCount);
				BattleUi.showTitledMessage(new StringBuffer().append("获得了").append(ItemData.getKindName(itemId))
						.append("x").append(itemCount).toString());
				break;
			}
			// Stores 1 or 0 for whether an item is owned; the item operand comes before the
			// destination.
			case 68: {
				int itemId2 = readOperand();
				int value2 = 0;
				if (GameState.ownedItems[itemId2]) {
					value2 = 1;
				}
				readByte();
				int dst2 = readByte();
				GameMain.stats[dst2] = value2;
				break;
			}
			// Operand 1 plays track 3 looping; anything else returns to the map's music.
			case 77:
				if (readOperand() == 1) {
					GameUtils.playMusic(3, true);
				} else
					playMapMusic();
				break;
			case 78:
				GameState.unlockAchievement(readOperand());
				break;
			case 79:
				BattleUi.openDailyChest();
				break;
			case 65:
				BattleUi.runDebate();
				break;
			// The fee is 1000 when stats[11] is 1, otherwise 2000. Short of money, a message shows
			// and buyItem(0) runs before the check is repeated. When it is paid with stats[11] at
			// 1, the player goes to a rest stop and the script stops; when still unpaid, the
			// script stops.
			case 83: {
				int dummy = readOperand();
				int needed;
				if (GameMain.stats[11] == 1)
					needed = 1000;
				else
					needed = 2000;
				if (GameState.getGold() < needed) {
					BattleUi.showTitledMessage("你的钱不够了。");
					GameState.buyItem(0);
				}
				if (GameState.getGold() >= needed) {
					GameState.addGold(-needed);

					if (GameMain.stats[11] != 1)
						break;
					goToRestStop();
					this.scriptStopped = true;
				} else {
					this.scriptStopped = true;
				}
				break;
			}
			case 67:
				BattleUi.showTopicChoice();
				break;
			case 69:
				BattleUi.showBuyMenu();
				break;
			// Refills hp and mp of every party member without recalculating stats.
			case 73:
				for (int i = 0; i < GameState.party.length; i++) {
					if (GameState.party[i] != null) {
						GameState.party[i].hp = GameState.party[i].maxHp;
						GameState.party[i].mp = GameState.party[i].maxMp;
					}
				}
				break;
			case 75:
				resetFlags();
				break;
			case 76: {
				int imageId = readOperand();
				String text = this.strings[readOperand()];
				showCredits(imageId, text);
				break;
			}
			// 0 releases the party, 1 the stored monsters, 2 both. Clearing the party resets
			// battle slots to -1, -1 and -2, or -1 for the third slot when the warehouse is
			// expanded.
			case 70: {
				int flag1 = readOperand();
				if ((flag1 == 0) || (flag1 == 2)) {
					for (int i = 0; i < GameState.party.length; i++) {
						if (GameState.party[i] != null) {
							GameState.party[i].release();
							GameState.party[i] = null;
						}
					}
					GameState.battleSlots[0] = -1;
					GameState.battleSlots[1] = -1;
					GameState.battleSlots[2] = -2;
					if (GameState.warehouseExpanded)
						GameState.battleSlots[2] = -1;
				}
				if ((flag1 == 1) || (flag1 == 2)) {
					for (int i = 0; i < GameState.storedMonsters.length; i++) {
						if (GameState.storedMonsters[i] != null) {
							GameState.storedMonsters[i].release();
							GameState.storedMonsters[i] = null;
						}
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Walks the player one 56 px step: without instant it starts 56 px opposite dir and walks back
	 * (walk-in, with followers placed on it); with instant it walks from where it stands to 56 px
	 * in dir (walk-out). Dir 0 is up, 1 down, 2 left, 3 right.
	 */
	public void stepPlayer(boolean instant, int dir) {
		GameCanvas2 canvas = GameMain.getCanvas();
		Graphics g = canvas.getGraphics();
		BitmapFont node = this.playerNode;
		// playerNode is null during the walk, so updateEncounter returns at once and no battle can
		// start mid-step; it is restored at the end.
		this.playerNode = null;
		int originalX = node.posX;
		int originalY = node.posY;
		int dx = 0;
		int dy = 0;
		if (dir == 0)
			dy = -56;
		else if (dir == 1)
			dy = 56;
		else if (dir == 2)
			dx = -56;
		else if (dir == 3)
			dx = 56;
		if (!instant) {
			int i4 = -1 * dx;
			int i5 = -1 * dy;
			node.posX = (originalX + i4);
			node.posY = (originalY + i5);
			if (GameState.transferFlags[0]) {
				this.followerNodeA.posX = node.posX;
				this.followerNodeA.posY = node.posY;
				this.followerNodeA.setLeader(this.followerNodeA.leader);
			}
			if (GameState.transferFlags[1]) {
				this.followerNodeB.posX = node.posX;
				this.followerNodeB.posY = node.posY;
				this.followerNodeB.setLeader(this.followerNodeB.leader);
			}
		} else {
			originalX += dx;
			originalY += dy;
		}

		if (node.posY > originalY)
			node.setAnimation(4, false);
		else if (node.posY < originalY)
			node.setAnimation(5, false);
		else if (node.posX > originalX)
			node.setAnimation(6, false);
		else if (node.posX < originalX)
			node.setAnimation(7, false);
		node.velX = 0;
		node.velY = 0;
		// 56 is a multiple of the 8 px step, so the position can land exactly on the target and
		// end the loop; horizontal distance is handled before vertical.
		while ((originalX != node.posX) || (originalY != node.posY)) {
			GameUtils.startFrameDelay();

			updateNodes();
			if (node.posX > originalX)
				node.velX = -8;
			else if (node.posX < originalX)
				node.velX = 8;
			else if (node.posY > originalY)
				node.velY = -8;
			else if (node.posY < originalY)
				node.velY = 8;
			renderFrame(g);
			canvas.flushBuffer();
			GameUtils.waitForDelay();
		}
		this.playerNode = node;
		node = null;
	}

	/**
	 * 0 adds, 1 subtracts, 2 multiplies, 3 divides (integer, an operand of 0 throws
	 * ArithmeticException); any other op adds.
	 */
	public int applyOp(int value, int op, int operand) {
		switch (op) {
			case 0:
				return value + operand;
			case 1:
				return value - operand;
			case 2:
				return value * operand;
			case 3:
				return value / operand;
		}
		return value + operand;
	}

	/**
	 * Calls node.update itself because updateNodesLight does not move nodes; loops every 60 ms
	 * until the node clears flag 1024.
	 */
	public void waitNodeAction(BitmapFont node) {
		while (node.getFlag(10)) {
			node.update();
			updateNodesLight();
			renderFrame(GameMain.getGraphics());
			GameMain.getCanvas().flushBuffer();
			GameMain.waitMillis(60L);
		}
	}

	/**
	 * Loops every 60 ms until the node's animation has ended.
	 */
	public void waitNodeDone(BitmapFont node) {
		while (!node.animEnded) {
			updateNodesLight();
			renderFrame(GameMain.getGraphics());
			GameMain.getCanvas().flushBuffer();
			GameMain.waitMillis(60L);
		}
	}

	public void showDialogAt(int x, int y, String title, String body) {
		BattleUi.drawPopup(x, y, title, body);
	}

	/**
	 * Slides a node across a horizontal band centered in the view, with paint offsets limited to
	 * the band and reset to the full screen afterwards. The step grows by accel each frame up to
	 * maxStep; on reaching percent of the distance the node holds there for repeats frames. Width
	 * 240 and hitBox[2] 40 give distance 200, so 50 percent holds at x 100; reverse draws at 200 -
	 * pos.
	 */
	private void animateNodeMove(int nodeIndex, int animation, int bandHeight, int step, int accel, int maxStep, int percent, int repeats, boolean reverse) {
		BitmapFont node = this.nodes[nodeIndex];
		node.setAnimation(animation, true);
		int pos = 0;
		int distance = GameCanvas2.screenWidth - node.hitBox[2];
		int baseY = this.viewHeight / 2 + (this.nodes[nodeIndex].hitBox[3] - this.nodes[nodeIndex].hitBox[1]) / 2;

		Graphics g = GameMain.getGraphics();
		GameCanvas2.paintOffsetX = ((this.viewHeight - bandHeight) / 2);
		GameCanvas2.paintOffsetY = (GameCanvas2.paintOffsetX + bandHeight);

		int done = 0;
		while ((done == 0) && (pos < GameCanvas2.screenWidth)) {
			if ((pos >= distance * percent / 100) && (repeats > 0)) {
				pos = distance * percent / 100;
				repeats--;
			} else {
				pos += step;
				step = Math.min(step + accel, maxStep);
			}

			fillCurtain(bandHeight, g);

			if (!reverse) {
				this.nodes[nodeIndex].sprite.drawFrame(GameMain.getGraphics(), pos, baseY, this.nodes[nodeIndex].flipX, this.nodes[nodeIndex].flipY, this.nodes[nodeIndex].frameId);
			} else {
				this.nodes[nodeIndex].sprite.drawFrame(GameMain.getGraphics(), distance - pos, baseY, this.nodes[nodeIndex].flipX, this.nodes[nodeIndex].flipY, this.nodes[nodeIndex].frameId);
			}
			this.nodes[nodeIndex].advanceFrame();
			GameMain.getCanvas().flushBuffer();
			GameMain.limitFrameRate();
		}
		GameCanvas2.paintOffsetX = 0;
		GameCanvas2.paintOffsetY = GameCanvas2.screenHeight;
	}

	/**
	 * Fills the band with stripes 1 to 5 px tall, each a random red from 100 to 255; the last
	 * stripe is cut to the band's bottom. A 320 px view and 40 px band cover y 140 to 180.
	 */
	private void fillCurtain(int bandHeight, Graphics g) {
		int y = (this.viewHeight - bandHeight) / 2;
		int unusedStep = 1;
		int unusedShade = 255;
		int green = 0;
		int blue = 0;
		int band;
		for (int rem = bandHeight; rem > 0; rem -= band) {
			g.setColor(GameUtils.randomInt(100, 255), green, blue);
			band = GameUtils.randomInt(1, 5);
			if (y + band > (this.viewHeight - bandHeight) / 2 + bandHeight) {
				band = (this.viewHeight - bandHeight) / 2 + bandHeight - y;
			}
			g.fillRect(0, y, this.viewWidth, band);
			y += band;
		}
	}

	/**
	 * Restarts the node's current animation, draws it centered on black until it ends, then
	 * flashes with fadeToColor.
	 */
	public void playCutscene(int nodeIndex, int tint) {
		Graphics g = GameMain.getGraphics();
		int centerX = this.viewWidth / 2;
		int centerY = this.viewHeight / 2;
		this.nodes[nodeIndex].setAnimation(this.nodes[nodeIndex].animation, true);
		while (!this.nodes[nodeIndex].animEnded) {
			g.setColor(0);
			g.fillRect(0, 0, this.viewWidth, this.viewHeight);
			this.nodes[nodeIndex].sprite.drawFrame(GameMain.getGraphics(), centerX, centerY, this.nodes[nodeIndex].flipX,
					this.nodes[nodeIndex].flipY, this.nodes[nodeIndex].frameId);
			this.nodes[nodeIndex].advanceFrame();
			GameMain.getCanvas().flushBuffer();
			GameMain.waitMillis(60L);
		}
		fadeToColor(g, 7, tint);
	}

	/**
	 * Even steps fill black and odd steps the picked color, so 7 steps give black, color, black,
	 * color, black, color, black; the letterbox is drawn over each.
	 */
	public void fadeToColor(Graphics g, int steps, int colorIndex) {
		for (int i = 0; i < steps; i++) {
			g.setColor((i & 0x1) == 0 ? 0 : pickColor(colorIndex));

			g.fillRect(0, 0, this.viewWidth, this.viewHeight);
			drawLetterbox(g);
			GameMain.getCanvas().flushBuffer();
			GameMain.waitMillis(60L);
		}
	}

	/**
	 * Without closing, black grows from the left in wipeWidth steps with two trailing stripes,
	 * then bit 0 stays set so the view remains black. With closing, bit 0 is cleared first and the
	 * black edge moves from the right edge plus wipeWidth back to the left, uncovering the scene.
	 * Only kind 0 animates; other kinds only change the flags.
	 */
	public void screenWipe(boolean closing, int kind) {
		Graphics g = GameMain.getGraphics();
		int wipeWidth = 13;
		if (GameState.paused)
			wipeWidth = 40;
		if (closing)
			this.effectFlags &= -2;
		if (kind == 0) {
			int x = 0;
			int left = -wipeWidth;
			int right = this.viewWidth + wipeWidth;
			if (closing) {
				x = right;
			}
			while ((x >= -wipeWidth) && (x <= right)) {
				renderFrame(g);
				g.setColor(0);
				g.fillRect(0, 0, x, GameCanvas2.screenHeight);
				g.fillRect(x + 3, 0, 9, GameCanvas2.screenHeight);
				g.fillRect(x + 3 + 9 + 7, 0, 4, GameCanvas2.screenHeight);
				if (closing)
					x -= wipeWidth;
				else
					x += wipeWidth;
				drawLetterbox(g);
				GameMain.getCanvas().flushBuffer();
				GameMain.waitMillis(60L);
			}
		}
		if (!closing) {
			this.effectsActive = true;
			this.effectFlags |= 1;
		}
	}

	/**
	 * Kinds 0 and 1 return fixed RGB values; every other kind returns 0.
	 */
	public int pickColor(int kind) {
		if (kind == 0)
			return 16777215;
		if (kind == 1)
			return 16711680;
		if (kind == 2) {
			return 0;
		}
		return 0;
	}

	/**
	 * Preloading must come before applyTheme, since preloading reattaches the shared sprites to
	 * every node and would undo the theme sprite. Trigger 0 then runs before the first frame is
	 * drawn.
	 */
	public void enterScene() {
		preloadResources();
		applyTheme();
		GameState.syncTransfers();
		runTrigger(0);
	}

	/**
	 * Scrolls wrapped text upward over image "cg" plus the id plus ".png": 1 px per frame, 4 more
	 * while any key is held, clipped below y 122. It ends on the right soft key or once the last
	 * line passes the clip top: 10 lines of 16 px end when y + 176 < 122. The tile map is
	 * released during and prepared again after.
	 */
	public void showCredits(int imageId, String text) {
		suspend();
		GameCanvas2 canvas = GameMain.getCanvas();
		Graphics g = canvas.getGraphics();
		int margin = 15;
		String[] lines = GameUtils.splitText(text, "<BR>", GameCanvas2.screenWidth - margin * 3);
		Image image = GameMain.loadImage(new StringBuffer().append("cg").append(imageId).append(".png").toString());
		int y = GameCanvas2.screenHeight;
		int clipTop = 122;
		boolean done = false;
		while (!done) {
			GameUtils.startFrameDelay();
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
			g.setClip(0, clipTop, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
			g.clipRect(0, clipTop, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
			for (int k = 0; k < lines.length; k++) {
				BattleUi.drawOutlinedText(g, margin, y + k * GameCanvas2.lineHeight, 9202263, 0, lines[k]);
			}
			y--;
			g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
			g.clipRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
			g.drawImage(image, 0, 0, 0);
			BattleUi.drawArrows(false, true, 0, GameCanvas2.screenHeight, GameCanvas2.screenWidth);
			done = GameCanvas2.isRightSoftPressed();
			if (GameCanvas2.anyKeyHeld())
				y -= 4;
			if (y + (lines.length + 1) * GameCanvas2.lineHeight < clipTop) {
				done = true;
			}
			canvas.flushBuffer();
			GameUtils.waitForDelay();
		}
		pause();
	}

	/**
	 * Draws one frame first so dialogs from trigger 1 appear over the scene; track 0 replaces the
	 * music started by playMapMusic.
	 */
	public void onEnter() {
		GameCanvas2 canvas = GameMain.getCanvas();
		renderFrame(canvas.getGraphics());
		canvas.flushBuffer();
		GameUtils.playMusic(0, true);
		runTrigger(1);
	}

	public void onExit() {
		runTrigger(2);
	}

	/**
	 * Zeroes the listed stats, drops both companions and returns to phase 0.
	 */
	public void resetFlags() {
		for (int i = 0; i < resetVarIndices.length; i++) {
			GameMain.stats[resetVarIndices[i]] = 0;
		}
		GameState.transferFlags[0] = (GameState.transferFlags[1] = false);
		GameState.phase = 0;
	}

	/**
	 * Fires trigger 8 on any key press, once per tick.
	 */
	public void tickEvents() {
		if (GameCanvas2.anyPressed()) {
			runTrigger(8);
		}
	}

	/**
	 * Fires trigger 3 on every tick of updateNodes.
	 */
	public void runPostEvents() {
		runTrigger(3);
	}
}
