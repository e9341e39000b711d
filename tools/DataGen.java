/*
 * DataGen: makes the game's data files. Run from the project root: java tools/DataGen.java <outDir>
 * <outDir> then goes on the game's class path as a resource folder. It holds:
 * - at its root: stand.dat (index of pack0.dat: count, then pack, name, offset per entry),
 *   pack0.dat (the entries' bytes), pack.bin (ItemData's tables), s.bin (one short MIDI file per
 *   music track), logo1.png, u_x6.png, u_x6_2010.png, error.png;
 * - in pack0.dat: "e" (the stats array), placeholder images (one-colour palette PNGs of the size the
 *   code draws), sprites "<name>.bin" (UTF image, frames, sequences; see Sprite), the scene sprites
 *   "1000.bin".."1077.bin" (scene resource id n -> "n.bin"; a node's typeId t uses id 1000 + t),
 *   maps "b<n>" and scenes "s<n>" for scenes 86 (a new game), 0, 2, 62 and 64.
 * All numbers are big-endian, strings are DataOutputStream UTF.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class DataGen {
	/** A growing byte buffer with the DataOutputStream writers. */
	static class Bin extends DataOutputStream {
		Bin() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}

		void shorts(short[] v, int n) throws IOException {
			for (int i = 0; i < n; i++) {
				writeShort(v[i]);
			}
		}
	}

	static File outDir;
	static Bin index = new Bin();
	static Bin pack = new Bin();
	static int entries;

	public static void main(String[] args) throws Exception {
		outDir = new File(args[0]);
		outDir.mkdirs();
		root("logo1.png", png(120, 60, 0xffffff));
		root("u_x6.png", png(120, 60, 0x3060c0));
		root("u_x6_2010.png", png(200, 16, 0x808080));
		root("error.png", png(16, 16, 0xff0000));
		root("pack.bin", tables());
		root("s.bin", music(7));

		Bin e = new Bin(); // the stats: 65 (script command 75 resets indices up to 64), all 0
		e.writeShort(65);
		for (int i = 0; i < 65; i++) {
			e.writeShort(0);
		}
		put("e", e.bytes());
		images();
		sprites();
		scenes();

		Bin stand = new Bin();
		stand.writeInt(entries);
		stand.write(index.bytes());
		root("stand.dat", stand.bytes());
		root("pack0.dat", pack.bytes());
	}

	static void root(String name, byte[] data) throws IOException {
		FileOutputStream f = new FileOutputStream(new File(outDir, name));
		f.write(data);
		f.close();
	}

	/** Appends one entry to pack 0; entries keep pack order with rising offsets. */
	static void put(String name, byte[] data) throws IOException {
		index.writeByte(0);
		index.writeUTF(name);
		index.writeInt(pack.size());
		pack.write(data);
		entries++;
	}

	// ---- images -----------------------------------------------------------------------------

	/** An 8-bit palette PNG of one colour (the palette filters in GameUtils edit its PLTE). */
	static byte[] png(int w, int h, int rgb) throws IOException {
		Bin b = new Bin();
		b.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		Bin ihdr = new Bin();
		ihdr.writeInt(w);
		ihdr.writeInt(h);
		ihdr.write(new byte[] { 8, 3, 0, 0, 0 });
		chunk(b, "IHDR", ihdr.bytes());
		chunk(b, "PLTE", new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream d = new DeflaterOutputStream(z);
		d.write(new byte[(w + 1) * h]); // filter 0 and palette index 0 on every row
		d.close();
		chunk(b, "IDAT", z.toByteArray());
		chunk(b, "IEND", new byte[0]);
		return b.bytes();
	}

	static void chunk(Bin b, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		b.writeInt(data.length);
		b.write(t);
		b.write(data);
		b.writeInt((int) crc.getValue());
	}

	/** Images the code loads by name through the pack. */
	static void images() throws IOException {
		put("cover.png", png(240, 320, 0x204060));
		put("cover1.png", png(200, 60, 0x406080));
		put("cover2.png", png(200, 60, 0x406080));
		put("title.png", png(200, 12, 0x6080a0));
		put("title2.png", png(200, 12, 0x203040));
		put("ui01.png", png(16, 16, 0xc0a060));
		for (int i = 0; i < 4; i++) {
			int s = i > 1 ? 14 : 7; // num<scale>.png: glyphs 0-9 then '/' at x 70 (scale 0, 1) or 140
			put("num" + i + ".png", png(s * 11, s + 3, 0xffffff));
		}
		for (int i = 0; i < 6; i++) {
			put("fbg0" + i + ".png", png(240, 320, 0x305030 + i * 0x101010));
		}
		put("floor.png", png(16, 16, 0x70a050));
		put("wall.png", png(16, 16, 0x604030));
	}

	// ---- sprites ----------------------------------------------------------------------------

	/**
	 * Writes "<name>.bin": image "/<image>", n frames all cut from the whole w x h image with anchor
	 * (ax, ay), and n one-frame sequences (sequence i shows frame i for 4 ticks). When rgb >= 0 it
	 * also writes the image.
	 */
	static void sprite(String name, String image, int w, int h, int ax, int ay, int n, int rgb) throws IOException {
		Bin b = new Bin();
		b.writeUTF("/" + image);
		b.writeShort(n);
		for (int i = 0; i < n; i++) {
			short[] f = { 0, 0, (short) w, (short) h, (short) ax, (short) ay };
			b.shorts(f, 6);
		}
		b.writeShort(n);
		for (int i = 0; i < n; i++) {
			b.writeShort(1);
			b.writeShort(i | 4 << 10);
		}
		put(name + ".bin", b.bytes());
		if (rgb >= 0) {
			put(image, png(w, h, rgb));
		}
	}

	/** A sprite with its own image "<name>.png" and 16 sequences. */
	static void sprite(String name, int w, int h, boolean feet, int rgb) throws IOException {
		sprite(name, name + ".png", w, h, w / 2, feet ? h : h / 2, 16, rgb);
	}

	static void sprites() throws IOException {
		String[] icons = { "arrow", "barray", "nicons", "info_array", "jinhua_icons", "yh_icons",
				"shuxing_icons", "wupin_icons", "cj_icons", "task_icons" };
		for (int i = 0; i < icons.length; i++) {
			sprite(icons[i], 12, 12, false, 0xe0c040 + i * 8);
		}
		sprite("msgemote", 16, 16, true, 0xffffa0);
		sprite("emote", 16, 16, true, 0xffff60);
		sprite("bticons", 24, 24, false, 0xa0c0ff);
		sprite("batword", 32, 12, false, 0xff8040);
		sprite("buff", "buff.png", 12, 12, 6, 6, 32, 0x40ff40); // effect animations 0..26
		sprite("battleUI", 16, 16, false, 0x8080c0);
		sprite("die", 32, 32, true, 0x404040);
		sprite("atk", 24, 24, false, 0xffe080);
		sprite("fazhen", 48, 16, false, 0xc060ff);
		sprite("cloth", 16, 24, true, 0xff80c0);
		sprite("a_hdie", 16, 24, true, 0xd0d0d0);
		for (int i = 0; i < 6; i++) {
			sprite("a_gz0" + i, 16, 24, true, 0xff6090 + i * 0x10);
		}
		// Battle effects s_0..s_70 all draw from the image of s_17 (BattleManager.loadEffectImages).
		for (int i = 0; i <= 70; i++) {
			sprite("s_" + i, "s_17.png", 32, 32, 16, 16, 16, i == 17 ? 0xffa0ff : -1);
		}
		// One battle sprite per monster; low-spec mode shares m_mmv with an image page per range.
		for (int i = 0; i < MONSTERS; i++) {
			sprite("m_" + i, 32, 32, true, 0x40a0a0 + (i % 8) * 0x140000);
		}
		sprite("m_mmv", "m_0_m.png", 32, 32, 16, 32, 16, -1);
		int[] pages = { 0, 7, 13, 14, 15, 19, 26, 30, 34, 38, 44, 45, 49, 59, 60, 63, 66, 70 };
		for (int i = 0; i < pages.length; i++) {
			put("m_" + pages[i] + "_m.png", png(32, 32, 0x50b0b0));
		}
		// Scene sprites: resource id 1000 + t for node type t; 0 the hero, 1 and 2 the followers,
		// 75 and 77 the chests (sequence 0 closed, 1 opened).
		for (int t = 0; t < 78; t++) {
			sprite("" + (1000 + t), "p" + t + ".png", 16, 24, 8, 22, 16, t == 0 ? 0x2040ff : 0xc08040 - t * 0x020300);
		}
	}

	// ---- tables (pack.bin) --------------------------------------------------------------------

	static final int MONSTERS = 80;

	static byte[] tables() throws IOException {
		Bin b = new Bin();
		// (1) status effects 0..26: kind (2 = per turn for 14 and 15, else 1), buff animation, turns
		b.writeInt(27);
		for (int i = 0; i < 27; i++) {
			b.writeShort(i == 14 || i == 15 ? 2 : 1);
			b.writeShort(i);
			b.writeShort(3);
		}
		// (2) achievements: name, description, kind 1..5, points
		b.writeInt(60);
		for (int i = 0; i < 60; i++) {
			b.writeUTF("成就" + i);
			b.writeUTF("成就" + i + "的说明。");
			b.writeShort(1 + i % 5);
			b.writeShort(10);
		}
		// (3) items 0..255: name, description, category (1 item, 2 material, 3 rune, 4 quest),
		// price, icon (the category)
		b.writeInt(256);
		for (int i = 0; i < 256; i++) {
			String name = "材料" + i;
			int category = 2;
			int price = 20;
			if (i < 32) {
				name = "符文" + i;
				category = 3;
				price = 100 + i * 10;
			} else if (i >= 45 && i <= 53) {
				name = "药水" + (i - 44);
				category = 1;
				price = 50;
			} else if (i >= 54 && i <= 58) {
				name = "捕捉球" + (i - 53);
				category = 1;
				price = 100;
			} else if (i == 59) {
				name = "回城卷";
				category = 1;
				price = 200;
			} else if (i >= 100 && i < 150) {
				name = "任务物品" + i;
				category = 4;
				price = 0;
			}
			b.writeUTF(name);
			b.writeUTF(name + "的说明。");
			b.writeShort(category);
			b.writeShort(price);
			b.writeShort(category);
		}
		// (4) guaranteed drops [scene, item, rate], drops [monster type, item, rate],
		// stage tables A, B, C [scene, monster, level, weight] (by stats[20]), experience table
		table(b, new int[][] { { 86, 45, 300 }, { 86, 54, 200 } });
		int[][] drops = new int[10][];
		for (int t = 1; t <= 10; t++) {
			drops[t - 1] = new int[] { t, 44 + t % 9 + 1, 200 };
		}
		table(b, drops);
		int[][] stage = { { 86, 0, 2, 50 }, { 86, 1, 3, 30 }, { 86, 2, 3, 20 } };
		table(b, stage);
		table(b, stage);
		b.writeInt(0); // table C (before scene 0 fills the party): no row, so scene 86 has no encounter
		b.writeInt(4);
		b.writeInt(101);
		for (int level = 0; level <= 100; level++) {
			b.writeInt(20 + level * level * 5);
		}
		// (5) monsters: name, element+1, tier, base attack, defense, magic attack, magic defense,
		// speed, hp, mp, the same seven as per-level growth, innate skill
		b.writeInt(MONSTERS);
		for (int i = 0; i < MONSTERS; i++) {
			b.writeUTF("怪兽" + i);
			int[] row = { 1 + i % 5, 1 + i / 8, 12 + i % 5, 8 + i % 4, 10 + i % 3, 8 + i % 4, 10 + i % 6, 60, 20,
					3, 2, 3, 2, 2, 5, 3, i % 20 };
			for (int j = 0; j < row.length; j++) {
				b.writeShort(row[j]);
			}
		}
		// evolution links [from, level needed, to, item, count x 3]: chains 0-1-2-3, 4-5-6-7, ... up to 39
		b.writeInt(30);
		for (int i = 0; i < 40; i++) {
			if (i % 4 != 3) {
				short[] link = { (short) i, (short) (10 * (i % 4 + 1)), (short) (i + 1), 45, 1, 46, 1, 47, 1 };
				b.shorts(link, 9);
			}
		}
		// rune recipes: six runes, result item (a rune word: Actor.recalcAllStats knows ids 135-150,
		// and GameState.checkAchievements maps 139-150 to achievements 33-44)
		table(b, new int[][] { { 2, 3, 4, 0, 0, 0, 141 }, { 5, 6, 7, 0, 0, 0, 142 } });
		// (6) skills: name, description, then [kind, target, hp cost, mp cost]; kinds 1 and 2 hit
		// (target 1 one enemy, 2 all), 3 heals (3 one ally), 5 helps allies (3) or harms enemies (1),
		// 4 is passive
		int[][] kinds = { { 1, 1 }, { 1, 1 }, { 2, 1 }, { 2, 2 }, { 3, 3 }, { 5, 3 }, { 5, 1 }, { 4, 0 } };
		b.writeInt(80);
		for (int i = 0; i < 80; i++) {
			b.writeUTF("技能" + i);
			b.writeUTF("技能" + i + "的说明。");
			b.writeInt(4);
			b.writeShort(kinds[i % 8][0]);
			b.writeShort(kinds[i % 8][1]);
			b.writeShort(i % 10 == 9 ? 10 : 0);
			b.writeShort(i % 8 == 0 || i % 8 == 7 ? 0 : 5 + i % 5);
		}
		// (7) quest labels: name, text, value of the stat, stat index (GameState.statIndexMap)
		String[][] quests = { { "初到小镇", "和镇上的人谈谈。" }, { "第一次战斗", "在镇外打败一只怪兽。" },
				{ "收集符文", "收集三个符文。" } };
		b.writeInt(quests.length);
		for (int i = 0; i < quests.length; i++) {
			b.writeUTF(quests[i][0]);
			b.writeUTF(quests[i][1]);
			b.writeShort(i < 2 ? i + 1 : 1);
			b.writeShort(i < 2 ? 0 : 2);
		}
		// (8) council topics 0..59: approval percent, gold cost, strength of the persuading battle
		// (monster tier = value / 4, power 1 + value / 50), title, body
		b.writeInt(60);
		for (int i = 0; i < 60; i++) {
			b.writeShort(60);
			b.writeShort(100 + i % 10 * 100);
			b.writeShort(4 + 4 * (i % 3));
			b.writeUTF("议题" + i);
			b.writeUTF("议题" + i + "的内容。");
		}
		return b.bytes();
	}

	/** i32 rows, i32 columns, then the rows of shorts. */
	static void table(Bin b, int[][] rows) throws IOException {
		b.writeInt(rows.length);
		b.writeInt(rows[0].length);
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < rows[i].length; j++) {
				b.writeShort(rows[i][j]);
			}
		}
	}

	// ---- music (s.bin) ------------------------------------------------------------------------

	/** i32 n + 1; n + 1 offsets (the last one the end mark); n MIDI files (format 0, a few notes). */
	static byte[] music(int n) throws IOException {
		Bin tracks = new Bin();
		Bin b = new Bin();
		b.writeInt(n + 1);
		for (int t = 0; t < n; t++) {
			b.writeInt(tracks.size());
			Bin ev = new Bin();
			ev.write(new byte[] { 0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20, 0, (byte) 0xc0, (byte) t });
			for (int k = 0; k < 4; k++) {
				int note = 60 + t + k * 4;
				ev.write(new byte[] { 0, (byte) 0x90, (byte) note, 96, 0x60, (byte) 0x80, (byte) note, 0 });
			}
			ev.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
			tracks.writeBytes("MThd");
			tracks.writeInt(6);
			tracks.writeShort(0);
			tracks.writeShort(1);
			tracks.writeShort(96);
			tracks.writeBytes("MTrk");
			tracks.writeInt(ev.size());
			tracks.write(ev.bytes());
		}
		b.writeInt(tracks.size());
		b.write(tracks.bytes());
		return b.bytes();
	}

	// ---- maps and scenes ----------------------------------------------------------------------

	/**
	 * Map "b<id>": no offset table, version 1, clear colour, 16 px tiles, then three layers: the
	 * floor (type 2, every cell tile 0 of floor.png), the walls (type 2, wall.png where a wall
	 * is, else -1) and the collision layer (type 3: 0 blocks, -1 open). walls holds rectangles
	 * {col, row, cols, rows}; the map edge stops the player by itself.
	 */
	static void map(int id, int cols, int rows, int[][] walls) throws IOException {
		byte[] cells = new byte[cols * rows];
		java.util.Arrays.fill(cells, (byte) -1);
		for (int k = 0; k < walls.length; k++) {
			for (int r = walls[k][1]; r < walls[k][1] + walls[k][3]; r++) {
				for (int c = walls[k][0]; c < walls[k][0] + walls[k][2]; c++) {
					cells[r * cols + c] = 0;
				}
			}
		}
		Bin b = new Bin();
		b.writeByte(0);
		b.writeByte(1);
		b.writeInt(0x70a050);
		b.write(new byte[] { 16, 16, (byte) cols, (byte) rows });
		b.writeShort(3);
		String[] images = { "floor.png", "wall.png", "" };
		for (int layer = 0; layer < 3; layer++) {
			b.writeByte(layer < 2 ? 2 : 3);
			b.writeUTF(images[layer]);
			b.writeBoolean(false);
			for (int i = 0; i < cells.length; i++) {
				if (layer == 0) {
					b.writeShort(0);
				} else if (layer == 1) {
					b.writeShort(cells[i]);
				} else {
					b.writeByte(cells[i]);
				}
			}
		}
		put("b" + id, b.bytes());
	}

	/** Node flag bits (BitmapFont.readFrom). */
	static final int INTERACTIVE = 4, VISIBLE = 8, WALKER = 32, TRIGGERS = 256, PUSHABLE = 2048;
	/** Node types free of any special meaning in GameCanvas.loadData, used for persons. */
	static final int[] PERSON_TYPES = { 3, 4, 5, 6, 7, 8, 9, 10, 14, 15, 16, 17, 20, 21, 22, 23, 24, 25, 26, 27, 31, 33, 34, 36,
			38 };

	/** One scene "s<id>" while it is being built. */
	static class Scene {
		int id;
		String name;
		String[] strings = new String[40];
		int stringCount;
		Bin nodes = new Bin();
		int nodeCount;
		Bin triggers = new Bin();
		int triggerCount;
		Bin scripts = new Bin();
		int scriptCount;
		int persons;

		Scene(int id, String name) {
			this.id = id;
			this.name = name;
		}

		int str(String s) {
			strings[stringCount] = s;
			return stringCount++;
		}

		/** Writes a node and returns its index: len, type, animation, group, flags, pad, x, y, boxes, params. */
		int node(int type, int animation, int flags, int x, int y, int param) throws IOException {
			nodes.writeShort(param < 0 ? 28 : 30);
			nodes.writeByte(type);
			nodes.writeByte(animation);
			nodes.writeByte(0);
			nodes.writeInt(flags);
			nodes.writeByte(0);
			short[] pos = { (short) x, (short) y, -8, -14, 16, 16, -8, -14, 16, 16, (short) param };
			nodes.shorts(pos, param < 0 ? 10 : 11);
			return nodeCount++;
		}

		/** The player (type 0, walking) and both followers (types 1 and 2, hidden until they follow). */
		void player(int x, int y, int facing) throws IOException {
			node(0, facing, INTERACTIVE | VISIBLE | WALKER, x, y, -1);
			node(1, facing, INTERACTIVE, x, y, -1);
			node(2, facing, INTERACTIVE, x, y, -1);
		}

		/**
		 * A person that blocks the way and shows the hint icon; its talk trigger (13: the player's
		 * facing probe touches it) runs cmds when this node is the one touched (special variable 2)
		 * and the fire key is pressed (special variable 18, key bit 256).
		 */
		int person(int x, int y, Cmds cmds) throws IOException {
			int type = PERSON_TYPES[persons++];
			int n = node(type, 1, INTERACTIVE | VISIBLE | TRIGGERS | PUSHABLE, x, y, 0);
			short[] cond = { 1, 2, 0, 1, 2, 0, 0, (short) n, 0, 1, 18, 0, 0, 1 };
			trigger(13, cond, cmds);
			return n;
		}

		/**
		 * A keyframed script of one track: node stands at (x, y) with animation 1 from time 0 to
		 * time ticks (keyframes: time, x, y, flags and animation, command -1); the camera follows it.
		 */
		void script(int node, int x, int y, int ticks) throws IOException {
			short[] track = { (short) node, 0, (short) x, (short) y, 1, -1, (short) ticks, (short) x, (short) y, 1, -1 };
			scripts.writeByte(1);
			scripts.writeShort(2 * track.length);
			scripts.shorts(track, track.length);
			scriptCount++;
		}

		void trigger(int id, short[] cond, Cmds cmds) throws IOException {
			triggers.writeByte(1);
			triggers.writeByte(id);
			triggers.writeShort(2 * (cond.length + 1 + cmds.n));
			triggers.shorts(cond, cond.length);
			triggers.writeShort(cmds.count);
			triggers.shorts(cmds.code, cmds.n);
			triggerCount++;
		}

		/** name, map id, 78 resource ids, no layer order, strings, nodes, scripts (no commands), triggers. */
		void write() throws IOException {
			Bin b = new Bin();
			b.writeUTF(name);
			b.writeShort(id);
			b.writeByte(78);
			for (int t = 0; t < 78; t++) {
				b.writeLong(1000 + t);
			}
			b.writeByte(0);
			b.writeShort(stringCount);
			for (int i = 0; i < stringCount; i++) {
				b.writeUTF(strings[i]);
			}
			b.writeShort(nodeCount);
			b.write(nodes.bytes());
			b.writeShort(scriptCount);
			b.write(scripts.bytes());
			for (int i = 0; i < scriptCount; i++) {
				b.writeShort(0);
			}
			b.writeShort(triggerCount);
			b.write(triggers.bytes());
			put("s" + id, b.bytes());
		}
	}

	/** A command list: per command its size in bytes, the opcode and the operand shorts. */
	static class Cmds {
		short[] code = new short[200];
		int n;
		int count;

		/** Operands are raw shorts: a literal operand v is the pair 0, v. */
		Cmds op(int opcode, int... operands) {
			code[n++] = (short) (2 + 2 * operands.length);
			code[n++] = (short) opcode;
			for (int i = 0; i < operands.length; i++) {
				code[n++] = (short) operands[i];
			}
			count++;
			return this;
		}
	}

	/** Command 25: go to scene, x, y, facing, no walk-out, no walk-in. */
	static Cmds goTo(Cmds c, int scene, int x, int y, int facing) {
		return c.op(25, 0, scene, 0, x, 0, y, 0, facing, 0, 0, 0, 0);
	}

	/** A condition that holds: literal 0 == literal 0. */
	static final short[] ALWAYS = { 0, 0, 0, 0, 0, 0 };

	static void scenes() throws IOException {
		// Scene 86, where a new game starts. Map 30 x 24 tiles (480 x 384 px); walls: a row at
		// tile row 16, columns 2-12, and a column at tile column 22, rows 12-20.
		map(86, 30, 24, new int[][] { { 2, 16, 11, 1 }, { 22, 12, 1, 9 } });
		Scene s = new Scene(86, "新手村");
		s.player(48, 84, 0);
		// The persons, in this order, are nodes 3..23 with the types of PERSON_TYPES, in rows of nine
		// at y 64, 128 and 192, x 48, 96, ... 432; each one's talk trigger runs its command list.
		int[] rowY = { 64, 128, 192 };
		Cmds[] talk = {
				// scene 0 fills the empty party with monsters 14, 44, 29 (level 99) and sets
				// stats[20] to 1; its enter trigger returns here
				goTo(new Cmds(), 0, 120, 120, 1),
				// recruit: monster 14, level 5, into spare slot 0, then onto the waiting list (it
				// joins after the next won battle)
				new Cmds().op(52, 0, 0, 0, 14, 0, 5).op(54),
				new Cmds().op(57, 0, 0, 0, 0), // Jennifer joins
				// scripted battle against monsters 29 and 44 (level 3): no capture, no escape, no summon
				new Cmds().op(52, 0, 0, 0, 29, 0, 3).op(52, 0, 1, 0, 44, 0, 3).op(56, 0, 0, 0, 0, 0, 0),
				new Cmds().op(58, 0, s.str("45,46,47,48,54,55,59"), 0, s.str("道具店")), // item ids, title
				new Cmds().op(59),
				new Cmds().op(60, 0, s.str("主角命名"), 0, s.str("请输入主角的名字")), // title, prompt
				new Cmds().op(61),
				// hand in any pet: result into stats[62]; role and all 16 bounds -1 (unchecked)
				new Cmds().op(64, 2, 62, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1,
						0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1),
				new Cmds().op(67),
				new Cmds().op(69),
				new Cmds().op(72),
				new Cmds().op(79),
				new Cmds().op(81, 0, 0), // evolution guide
				new Cmds().op(81, 0, 1), // tutorial
				new Cmds().op(81, 0, 2), // fitting room
				new Cmds().op(82),
				new Cmds().op(83, 0, 0),
				// dialog: speaker name, speaker node (this person's own: the 19th person, node 3 + 18)
				// shown with animation 1, text
				new Cmds().op(26, 0, s.str("村长"), 0, 3 + 18, 0, 1, 0, s.str("欢迎来到新手村。")),
				// choice into stats[61]: destination (2, 61), a skipped operand, title, options
				new Cmds().op(37, 2, 61, 0, 0, 0, s.str("要出发吗？"), 0, s.str("是<BR>否")),
				new Cmds().op(51, 0, 45, 0, 3) }; // gives item 45 x3
		for (int i = 0; i < talk.length; i++) {
			s.person(48 + 48 * (i % 9), rowY[i / 9], talk[i]);
		}
		// Two closed chests below the last row, opened by facing them + FIRE (BitmapFont.checkTriggers):
		// gold (type 77) at (240, 224) and an unlocked item chest (type 75) at (288, 224).
		s.node(77, 0, INTERACTIVE | VISIBLE | TRIGGERS | PUSHABLE, 240, 224, 0);
		s.node(75, 0, INTERACTIVE | VISIBLE | TRIGGERS | PUSHABLE, 288, 224, 0);
		s.write();

		// Scene 0: GameCanvas.run gives the party three monsters on the first visit (stats[20] 0);
		// trigger 1 (after the first frame) says so and returns to scene 86 below the first person.
		map(0, 20, 20, new int[0][]);
		s = new Scene(0, "序章");
		s.player(120, 120, 1);
		s.trigger(1, ALWAYS, goTo(new Cmds().op(27, 0, 0, 0, s.str("你的队伍里有了怪兽。")), 86, 48, 84, 0));
		s.write();

		// Rest stops (GameCanvas.goToRestStop): scene 2 at (296, 262), scene 62 at (366, 516); each
		// has a wall and a person who leads back to scene 86.
		int[][] rest = { { 2, 296, 262 }, { 62, 366, 516 } };
		for (int k = 0; k < rest.length; k++) {
			map(rest[k][0], 30, 36, new int[][] { { 4, 4, 8, 1 } });
			s = new Scene(rest[k][0], "休息处");
			s.player(rest[k][1], rest[k][2], 1);
			s.person(rest[k][1], rest[k][2] - 48, goTo(new Cmds(), 86, 48, 84, 0));
			s.write();
		}

		// Scene 64, the council (BattleUi.showTopicChoice puts the player at 0, 0): nine delegate
		// nodes, whose types fill GameState.flags for the vote around (160, 150), scripts 0-2 (the
		// debate's "observe" plays script 2: the camera rests on a delegate for 2 s), and a person
		// who runs the debate (65) and then returns to scene 86.
		map(64, 20, 20, new int[][] { { 12, 14, 6, 1 } });
		s = new Scene(64, "议会");
		s.player(8, 12, 1);
		int[] delegates = { 35, 32, 29, 28, 37, 18, 30, 39, 19 };
		for (int i = 0; i < delegates.length; i++) {
			s.node(delegates[i], 1, INTERACTIVE | VISIBLE, 100 + 30 * (i % 5) + 15 * (i / 5), 110 + 80 * (i / 5), -1);
		}
		for (int i = 0; i < 3; i++) {
			s.script(5, 160, 110, 25);
		}
		s.person(40, 60, goTo(new Cmds().op(65), 86, 48, 84, 0));
		s.write();
	}
}
