/*
 * Runs one scene entity: it keeps a sprite animation, a position and velocity, hit and body boxes,
 * and flag bits read from a binary record, and it reports contacts and state changes through
 * numbered trigger events on its stage. Each frame, update moves the entity, or hands it to the
 * follow logic when a leader is set, and interact either reads input for the stage's player node
 * or checks that node and the cursor for overlaps. Player movement runs resolveTiles against the
 * tile map first, then pushAgainstOthers against other scene nodes, and only then reads new input,
 * so collisions use the velocity from the previous update. loadSprites builds many entities in one
 * batch, grouping the loads by resource pack so each pack is read in one go.
 */
import javax.microedition.lcdui.Graphics;

public class BitmapFont {
    /**
     * Owning stage; setVisible(false), setInteractive(false), advanceFrame's end trigger, update,
     * interact and the collision methods all dereference it.
     */
    public GameCanvas stage;
    public short typeId;
    public short variant;
    /**
     * Shared by reference between an entity and its copies; release disposes it for all of them.
     */
    public Sprite sprite;
    public int animation;
    public int prevAnimation;
    public int frameIndex;
    /**
     * Frame number taken from the low 10 bits of the current sequence entry.
     */
    public int frameId;
    /**
     * Ticks spent on the current frame; advanceFrame compares it with the entry's upper bits.
     */
    public int frameTicks;
    public boolean loop;
    /**
     * Set when the last frame is passed and cleared only by setAnimation, so it stays true while a
     * looping animation keeps cycling.
     */
    public boolean animEnded;
    public boolean flipX;
    public boolean flipY;
    public boolean visible;
    public boolean interactive;
    public int group;
    public int layer;
    /**
     * Raw bit set from the record; setFlag and getFlag use it directly for indices without a
     * dedicated field, and update treats bit 10 as "moving to target".
     */
    public int flags;
    public boolean oneShot;
    /**
     * Recomputed by update for entities without a leader only; followers keep their last value.
     */
    public boolean onScreen;
    public boolean screenSpace;
    public boolean pushable;
    public boolean triggers;
    public boolean locked;
    /**
     * Left, top, right and bottom offsets from posX/posY once readFrom has turned width and height
     * into corner coordinates; index 0..3 is assumed by every collision method.
     */
    public short[] hitBox;
    /**
     * Same layout as hitBox; overlapsBody tests it against the other entity's hit box.
     */
    public short[] bodyBox;
    /**
     * Extra record values; getParam returns -1 past the end, and pushAgainstOthers uses params[0]
     * as the emote animation.
     */
    public short[] params;
    /**
     * Shared by every entity; it selects the branch of stepFollow that followers take on the
     * current update.
     */
    public static int stepPhase;
    /**
     * Entity this one trails; when set, update calls stepFollow instead of applying velocity.
     */
    public BitmapFont leader;
    /**
     * Two slots of x, y, group, layer, animation modulo 8 and loop (1 or 0), used as a ring
     * indexed by historyWrite and historyRead.
     */
    public int[][] history;
    private int historyWrite;
    private int historyRead;
    /**
     * Stops at 2; below that, recordHistory only stores and the follower does not move.
     */
    private int historyCount;
    public int posX;
    public int posY;
    public int prevX;
    public int prevY;
    /**
     * Destination used while flag bit 10 is set; update snaps to it and clears the bit on arrival.
     */
    public int targetX;
    public int targetY;
    /**
     * Pixels per step for input movement; setup sets it to 8 for records with flag bit 32, and
     * resolveTiles uses it to size corner slides.
     */
    public int moveStep;
    public int velX;
    public int velY;
    public int tick;
    public int[] extraData;
    /**
     * Nothing sets displayMode, so GameMain.enterScene always takes applyTerrain; mode and subMode
     * are what it would set instead.
     */
    public static int displayMode;
    public int mode;
    public int subMode;

    /**
     * Leaves stage and sprite null, so only methods that touch neither can be called until they
     * are set, as update does for the scene cursor.
     */
    public BitmapFont() {
        this.loop = true;
        this.visible = true;
        this.onScreen = true;
        this.screenSpace = false;
        this.pushable = false;
        this.triggers = false;
        this.locked = false;
        this.hitBox = new short[0];
        this.bodyBox = new short[0];
        this.params = new short[0];
        this.leader = null;
        this.history = (int[][])null;
        this.historyWrite = 0;
        this.historyRead = 0;
        this.historyCount = 0;
        this.tick = 0;
        this.extraData = new int[0];
    }

    /**
     * Any failure while building the sprite is printed and swallowed, leaving sprite null instead
     * of throwing.
     */
    public BitmapFont(String pngPath, int palette, boolean compressed) {
        this.loop = true;
        this.visible = true;
        this.onScreen = true;
        this.screenSpace = false;
        this.pushable = false;
        this.triggers = false;
        this.locked = false;
        this.hitBox = new short[0];
        this.bodyBox = new short[0];
        this.params = new short[0];
        this.leader = null;
        this.history = (int[][])null;
        this.historyWrite = 0;
        this.historyRead = 0;
        this.historyCount = 0;
        this.tick = 0;
        this.extraData = new int[0];
        try {
            this.sprite = new Sprite(pngPath, palette, compressed);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one entity per path, with null for null paths or paths whose .bin cannot be found;
     * those missing paths are also set to null in the caller's array.
     */
    public static BitmapFont[] loadSprites(String[] pathOrNull) {
        BitmapFont[] fonts = new BitmapFont[pathOrNull.length];
        int[] sorted = new int[pathOrNull.length];
        int[] indices = new int[pathOrNull.length];

        int i;
        for(i = 0; i < pathOrNull.length; ++i) {
            if (pathOrNull[i] != null) {
                // Pack id of the path's .bin entry; a negative id means it is not in any pack.
                sorted[i] = ResourceLoader.getPackId(ResourceLoader.findIndex(pathOrNull[i] + ".bin"));
                indices[i] = i;
                if (sorted[i] < 0) {
                    System.out.println("文件读取错误：无法找到文件" + pathOrNull[indices[i]]);
                    indices[i] = -1;
                    pathOrNull[i] = null;
                }
            } else {
                sorted[i] = -1;
                indices[i] = -1;
            }
        }

        int j;
        // Sorts pack ids ascending and moves indices with them, so unusable entries (-1) come
        // first and equal packs end up adjacent; for ids [3,-1,1] the load order becomes entry 2
        // then entry 0.
        for(i = 0; i < pathOrNull.length; ++i) {
            for(j = 0; j < pathOrNull.length; ++j) {
                if (sorted[i] < sorted[j]) {
                    int swap = sorted[i];
                    sorted[i] = sorted[j];
                    sorted[j] = swap;
                    swap = indices[i];
                    indices[i] = indices[j];
                    indices[j] = swap;
                }
            }
        }

        int key = -1;
        ResourceLoader.enableCache();

        int binid;
        // The reader is released only when the pack id changes, so each pack is opened once per
        // batch while the cache is enabled.
        for(binid = 0; binid < pathOrNull.length; ++binid) {
            if (indices[binid] >= 0) {
                if (sorted[binid] != key) {
                    ResourceLoader.releaseReader();
                    key = sorted[binid];
                }

                try {
                    fonts[indices[binid]] = new BitmapFont(pathOrNull[indices[binid]], 0, false);
                } catch (Exception e) {
                    System.out.println("文件读取错误：无法找到文件" + pathOrNull[indices[binid]]);
                }
            }
        }

        ResourceLoader.releaseReader();
        ResourceLoader.disableCache();

        // Second pass: the same grouping, this time keyed by the pack that holds each sprite's
        // image file, so palettes are applied pack by pack.
        int[] fids = new int[pathOrNull.length];
        binid = 0;

        int key2;
        for(key2 = 0; key2 < pathOrNull.length; ++key2) {
            // Entries without a sprite, or whose image is in no pack, get index -1 and are skipped
            // below.
            if (pathOrNull[key2] != null && fonts[key2].sprite != null) {
                fids[key2] = ResourceLoader.getPackId(ResourceLoader.findIndex(fonts[key2].sprite.imageName));
                binid = key2;
                if (fids[key2] < 0) {
                    binid = -1;
                }
            } else {
                fids[key2] = -1;
                binid = -1;
            }

            indices[key2] = binid;
        }

        for(key2 = 0; key2 < pathOrNull.length; ++key2) {
            for(binid = 0; binid < pathOrNull.length; ++binid) {
                if (fids[key2] < fids[binid]) {
                    int key3 = fids[key2];
                    fids[key2] = fids[binid];
                    fids[binid] = key3;
                    key3 = indices[key2];
                    indices[key2] = indices[binid];
                    indices[binid] = key3;
                }
            }
        }

        key2 = -1;
        ResourceLoader.enableCache();

        int fid;
        for(binid = 0; binid < pathOrNull.length; ++binid) {
            if (indices[binid] >= 0) {
                if (fids[binid] != key2) {
                    ResourceLoader.releaseReader();
                    fid = fids[binid];
                    key2 = fid;
                }

                try {
                    // Applies palette 0, which loads the image data from the pack opened for this
                    // group.
                    fonts[indices[binid]].sprite.setPalette(0);
                } catch (Exception e) {
                    System.out.println("文件读取错误：无法找到文件" + pathOrNull[indices[binid]] + "的PNG资源文件。");
                }
            }
        }

        ResourceLoader.releaseReader();
        ResourceLoader.disableCache();
        // Gives the collector a pause after the bulk load before the entities are returned.
        GameUtils.gcAndSleep(100);
        return fonts;
    }

    public BitmapFont(GameCanvas activity) {
        this.loop = true;
        this.visible = true;
        this.onScreen = true;
        this.screenSpace = false;
        this.pushable = false;
        this.triggers = false;
        this.locked = false;
        this.hitBox = new short[0];
        this.bodyBox = new short[0];
        this.params = new short[0];
        this.leader = null;
        this.history = (int[][])null;
        this.historyWrite = 0;
        this.historyRead = 0;
        this.historyCount = 0;
        this.tick = 0;
        this.extraData = new int[0];
        this.stage = activity;
    }

    /**
     * Reads one entity record: a size short, type, animation, group, a 32-bit flag word, a padding
     * byte, position, two boxes, then parameter shorts.
     */
    public void readFrom(DataReader r) throws Exception {
        int totalShorts = r.readShort();
        // Fixed fields take 28 of the size count and each parameter takes 2, so a count of 32
        // gives 2 parameters; a count of 28 leaves params at its empty default.
        int paramCount = (totalShorts - 28) / 2;
        this.typeId = (short)r.readByte();
        this.animation = r.readByte();
        this.group = r.readUnsignedByte();
        this.flags = r.readInt();
        // Flag bits: 1 flipX, 2 flipY, 4 interactive, 8 visible, 64 oneShot, 128 screenSpace, 256
        // triggers, 2048 pushable, 4096 locked; all 32 bits also stay in flags.
        this.flipX = (this.flags & 1) != 0;
        this.flipY = (this.flags & 2) != 0;
        this.interactive = (this.flags & 4) != 0;
        this.visible = (this.flags & 8) != 0;
        this.triggers = (this.flags & 256) != 0;
        this.locked = (this.flags & 4096) != 0;
        this.oneShot = (this.flags & 64) != 0;
        this.screenSpace = (this.flags & 128) != 0;
        this.pushable = (this.flags & 2048) != 0;
        // One byte between the flag word and the position is not used.
        r.skip(1);
        this.posX = r.readShort();
        this.posY = r.readShort();
        this.hitBox = new short[4];
        this.hitBox[0] = r.readShort();
        this.hitBox[1] = r.readShort();
        this.hitBox[2] = r.readShort();
        // Hit box stores width/height in the file but runtime needs max-corner coordinates.
        this.hitBox[2] = (short) (this.hitBox[0] + this.hitBox[2]);
        this.hitBox[3] = r.readShort();
        this.hitBox[3] = (short) (this.hitBox[1] + this.hitBox[3]);
        this.bodyBox = new short[4];
        this.bodyBox[0] = r.readShort();
        this.bodyBox[1] = r.readShort();
        this.bodyBox[2] = r.readShort();
        // Same layout conversion as hitBox for bodyBox.
        this.bodyBox[2] = (short) (this.bodyBox[0] + this.bodyBox[2]);
        this.bodyBox[3] = r.readShort();
        this.bodyBox[3] = (short) (this.bodyBox[1] + this.bodyBox[3]);
        if (paramCount != 0) {
            this.params = new short[paramCount];

            for(int i = 0; i < paramCount; ++i) {
                this.params[i] = r.readShort();
            }
        }

    }

    /**
     * Same as copyOf(this).
     */
    public BitmapFont duplicate() {
        return copyOf(this);
    }

    /**
     * Copies only the fields assigned below; variant, pushable, triggers, locked, moveStep,
     * targets and follow state keep the defaults of the empty constructor, and the sprite stays
     * shared.
     */
    public BitmapFont copyOf(BitmapFont src) {
        BitmapFont dst = new BitmapFont();

        // 复制原对象的属性
        dst.stage = src.stage;
        dst.typeId = src.typeId;
        dst.sprite = src.sprite;
        dst.animation = src.animation;
        dst.prevAnimation = src.prevAnimation;
        dst.frameIndex = src.frameIndex;
        dst.frameId = src.frameId;
        dst.frameTicks = src.frameTicks;
        dst.loop = src.loop;
        dst.animEnded = src.animEnded;
        dst.group = src.group;
        dst.layer = src.layer;
        dst.flags = src.flags;
        dst.flipX = src.flipX;
        dst.flipY = src.flipY;
        dst.visible = src.visible;
        dst.interactive = src.interactive;
        dst.onScreen = src.onScreen;
        dst.oneShot = src.oneShot;
        dst.screenSpace = src.screenSpace;

        // 复制位置和速度
        dst.posX = src.posX;
        dst.posY = src.posY;
        dst.velX = src.velX;
        dst.velY = src.velY;

        // 复制数组（注意：需要创建新的数组，不能共享引用）
        dst.hitBox = new short[src.hitBox.length];
        System.arraycopy(src.hitBox, 0, dst.hitBox, 0, src.hitBox.length);

        dst.bodyBox = new short[src.bodyBox.length];
        System.arraycopy(src.bodyBox, 0, dst.bodyBox, 0, src.bodyBox.length);

        dst.params = new short[src.params.length];
        System.arraycopy(src.params, 0, dst.params, 0, src.params.length);

        return dst;
    }

    /**
     * Leaves the boxes null, so any later draw, overlap or update on this entity throws; copies
     * that share the sprite lose it too.
     */
    public void release() {
        if (this.sprite != null) {
            this.sprite.dispose();
            this.sprite = null;
        }

        this.hitBox = null;
        this.bodyBox = null;
        this.params = null;
    }

    /**
     * Indices 0-3, 6 and 7 write their dedicated fields, and 2 and 3 go through setters that fire
     * events when switched off; every other index only changes bit index of flags, and Java masks
     * the shift so index 32 acts like 0.
     */
    public void setFlag(int index, boolean on) {
        switch(index) {
            case 0:
                this.flipX = on;
                break;
            case 1:
                this.flipY = on;
                break;
            case 2:
                this.setInteractive(on);
                break;
            case 3:
                this.setVisible(on);
                break;
            // Index 8 changes bit 256 here without updating the triggers field that readFrom
            // derives from the same bit.
            case 4:
            case 5:
            default:
                if (on) {
                    this.flags |= 1 << index;
                } else {
                    this.flags &= ~(1 << index);
                }
                break;
            case 6:
                this.oneShot = on;
                break;
            case 7:
                this.screenSpace = on;
        }

    }

    /**
     * Mirror of setFlag: dedicated fields for 0-3, 6 and 7, flags bits for the rest.
     */
    public boolean getFlag(int index) {
        switch(index) {
            case 0:
                return this.flipX;
            case 1:
                return this.flipY;
            case 2:
                return this.interactive;
            case 3:
                return this.visible;
            case 4:
            case 5:
            default:
                return (this.flags & 1 << index) != 0;
            case 6:
                return this.oneShot;
            case 7:
                return this.screenSpace;
        }
    }

    /**
     * The stage's state1 to state3 are filled before runTrigger so the handler can tell which
     * entity fired. Only hiding fires, and it fires again on every call even if already hidden. stage
     * must be set, which only the GameCanvas constructor or a copy of such an entity provides.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            this.stage.state1 = this.typeId;
            this.stage.state2 = this.variant;
            this.stage.state3 = this.animation;
            this.stage.runTrigger(10);
        }

    }

    /**
     * Switching off fires event 11 with this entity's type, variant and animation in state1 to
     * state3, on every such call; switching on fires nothing.
     */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
        if (!interactive) {
            this.stage.state1 = this.typeId;
            this.stage.state2 = this.variant;
            this.stage.state3 = this.animation;
            this.stage.runTrigger(11);
        }

    }

    /**
     * Indices at or past the end are ignored; a negative index throws.
     */
    public void setParam(int index, int value) {
        if (index >= this.params.length) {
            return;
        }
        this.params[index] = (short)value;
    }

    /**
     * Returns -1 past the end, which cannot be told apart from a stored -1.
     */
    public short getParam(int index) {
        if (index >= this.params.length) {
            return -1;
        }
        return this.params[index];
    }

    /**
     * Without force, asking for the current animation changes nothing except setting loop to true.
     */
    public void setAnimation(int anim, boolean force) {
        // Reset before the early return, so every call re-enables looping; callers that want a
        // one-shot must clear loop afterwards.
        this.loop = true;
        if (!force && this.animation == anim) {
            return;
        }
        this.prevAnimation = this.animation;
        this.animation = anim;
        this.frameIndex = 0;
        // A negative animation leaves frameId as it was, which stops drawing from changing frames.
        if (this.animation < 0) {
        } else if (this.animation < this.sprite.sequences.length) {
            // Each sequence entry holds the frame number in its low 10 bits and the duration in
            // ticks above them: 0x0C05 gives frame 5 held for 3 ticks.
            this.frameId = this.sprite.sequences[this.animation][0] & 1023;
        } else {
            this.frameId = this.sprite.sequences[this.animation % this.sprite.sequences.length][0] & 1023;
        }

        this.frameTicks = 0;
        this.animEnded = false;
    }

    /**
     * n wraps around the sequence length, so 6 in a 4-frame sequence selects frame 2; n must not
     * be negative.
     */
    public void setFrame(int n) {
        n %= this.sprite.sequences[this.animation].length;
        this.frameIndex = n;
        this.frameId = this.sprite.sequences[this.animation][this.frameIndex] & 1023;
        this.frameTicks = 0;
    }

    /**
     * Forces a restart even for the current animation before jumping to the frame.
     */
    public void startAnimation(int animation, int frame) {
        this.setAnimation(animation, true);
        this.setFrame(frame);
    }

    /**
     * Counts one tick per call and advances only once frameTicks reaches the entry's duration, so
     * an entry with duration 0 advances on every call; nothing changes without a sprite or past
     * the sequence end.
     */
    public void advanceFrame() {
        ++this.frameTicks;
        if (this.sprite == null) {
        } else if (this.frameIndex >= this.sprite.sequences[this.animation].length) {
        } else if (this.frameTicks < (this.sprite.sequences[this.animation][this.frameIndex] & '\uffff') >> 10) {
        } else {
            ++this.frameIndex;
            if (this.frameIndex >= this.sprite.sequences[this.animation].length) {
                // Reached when stepping past the last frame: event 9 fires for triggering
                // entities, a one-shot entity turns non-interactive, which fires event 11, and the
                // index then wraps or stays on the last frame.
                this.animEnded = true;
                if (this.triggers) {
                    this.stage.state1 = this.typeId;
                    this.stage.state2 = this.variant;
                    this.stage.state3 = this.animation;
                    this.stage.runTrigger(9);
                }

                if (this.oneShot && this.animEnded) {
                    this.setInteractive(false);
                }

                // With durations [2,2] and looping, frames change on ticks 2 and 4, and the second
                // change returns to frame 0.
                if (this.loop) {
                    this.frameIndex = 0;
                } else {
                    --this.frameIndex;
                }
            }

            this.frameId = this.sprite.sequences[this.animation][this.frameIndex] & 1023;
            this.frameTicks = 0;
        }
    }

    /**
     * World positions are shifted by the scroll offset; screenSpace entities are drawn at their
     * raw position.
     */
    public void draw(Graphics g, int scrollX, int scrollY) {
        int x = this.posX;
        int y = this.posY;
        if (!this.screenSpace) {
            x = this.posX - scrollX;
            y = this.posY - scrollY;
        }

        // Type 71 has no sprite image; it is drawn as a black filled ellipse the size of its hit
        // box.
        if (this.typeId == 71) {
            g.setColor(0);
            g.fillArc(x + this.hitBox[0], y + this.hitBox[1], -this.hitBox[0] + this.hitBox[2], -this.hitBox[1] + this.hitBox[3], 0, 360);
        } else if (!"/a_script.png".equals(this.sprite.imageName)) {
            // Entities whose image is "/a_script.png" are skipped here but still update and
            // collide.
            this.sprite.drawFrame(g, x, y, this.flipX, this.flipY, this.frameId);
        }

    }

    /**
     * Ignores posX/posY and the screenSpace flag; the caller supplies the screen point.
     */
    public void drawSprite(Graphics g, int x, int y) {
        this.sprite.drawFrame(g, x, y, this.flipX, this.flipY, this.frameId);
    }

    public int getFrameLeft(int frameIdx) {
        return this.sprite.frameLeft[frameIdx];
    }

    public int getFrameRight(int frameIdx) {
        return this.sprite.frameRight[frameIdx];
    }

    public int getFrameTop(int frameIdx) {
        return this.sprite.frameTop[frameIdx];
    }

    public int getFrameBottom(int frameIdx) {
        return this.sprite.frameBottom[frameIdx];
    }

    public int getFrameWidth(int frameIdx) {
        return this.getFrameRight(frameIdx) - this.getFrameLeft(frameIdx);
    }

    public int getFrameHeight(int frameIdx) {
        return this.getFrameBottom(frameIdx) - this.getFrameTop(frameIdx);
    }

    /**
     * Size of the current frame's bounds, not of the hit box.
     */
    public int getWidth() {
        return this.getFrameRight(this.frameId) - this.getFrameLeft(this.frameId);
    }

    public int getHeight() {
        return this.getFrameBottom(this.frameId) - this.getFrameTop(this.frameId);
    }

    /**
     * A null leader only clears the link and leaves history as it was; a new leader resets history
     * to one entry holding this entity's own position.
     */
    public void setLeader(BitmapFont target) {
        this.leader = target;
        if (this.leader == null) {
        } else {
            this.triggers = false;
            this.group = this.leader.group;
            this.layer = this.leader.layer;
            this.history = new int[2][6];
            // Slot 0's loop value stays 0, so replaying it turns looping off.
            this.history[0][0] = this.posX;
            this.history[0][1] = this.posY;
            this.history[0][2] = this.leader.group;
            this.history[0][3] = this.leader.layer;
            this.history[0][4] = this.animation;
            this.loop = this.leader.loop;
            this.historyWrite = 0;
            this.historyCount = 1;
            this.historyRead = 0;
        }
    }

    /**
     * Phase 0 brings a hidden follower back in the leader's facing and records; phase 1 shows and
     * records; phase 2 parks it on the leader, hidden, taking the leader's group and layer once.
     */
    private void stepFollow() {
        switch(stepPhase) {
            case 0:
                if (!this.visible) {
                    this.visible = true;
                    // Re-linking resets the history, so the follower restarts two steps behind the
                    // leader instead of replaying stale positions.
                    this.setLeader(this.leader);
                    this.setAnimation(this.leader.animation % 8, true);
                }

                this.recordHistory();
                break;
            case 1:
                this.visible = true;
                this.recordHistory();
                break;
            case 2:
                this.posX = this.leader.posX;
                this.posY = this.leader.posY;
                if (this.visible) {
                    this.group = this.leader.group;
                    this.layer = this.leader.layer;
                    this.visible = false;
                }
        }

    }

    /**
     * Fills the second slot first; after that, each call moves the follower to the older slot and,
     * if the leader is moving, overwrites that slot with the leader's current state and advances
     * historyRead, so the follower trails two steps behind.
     */
    private void recordHistory() {
        if (this.historyCount < 2) {
            this.historyWrite = (this.historyWrite + 1) % 2;
            this.history[this.historyWrite][0] = this.leader.posX;
            this.history[this.historyWrite][1] = this.leader.posY;
            this.history[this.historyWrite][2] = this.leader.group;
            this.history[this.historyWrite][3] = this.leader.layer;
            this.history[this.historyWrite][4] = this.leader.animation % 8;
            this.history[this.historyWrite][5] = this.leader.loop ? 1 : 0;
            ++this.historyCount;
        } else {
            // Applies the oldest stored leader state: position, group, layer and facing.
            this.posX = this.history[this.historyRead][0];
            this.posY = this.history[this.historyRead][1];
            this.group = this.history[this.historyRead][2];
            this.layer = this.history[this.historyRead][3];
            this.animation = this.history[this.historyRead][4];
            // animation is assigned first, so this call sees no change and only sets loop, which
            // the next line overwrites; frameIndex and frameId carry over.
            this.setAnimation(this.animation, false);
            this.loop = this.history[this.historyRead][5] == 1;
            this.velX = this.leader.velX;
            this.velY = this.leader.velY;
            // A stationary leader does not consume the slot, so the follower stays put with the
            // leader's animation instead of closing the gap.
            if (this.leader.velX == 0 && this.leader.velY == 0) {
                this.velY = 0;
                this.velX = 0;
                this.setAnimation(this.leader.animation, false);
            } else {
                // Reuses the slot just read as the newest entry; with slots A and B, reading A
                // writes A and moves the read index to B.
                this.historyWrite = this.historyRead;
                this.history[this.historyWrite][0] = this.leader.posX;
                this.history[this.historyWrite][1] = this.leader.posY;
                this.history[this.historyWrite][2] = this.leader.group;
                this.history[this.historyWrite][3] = this.leader.layer;
                this.history[this.historyWrite][4] = this.leader.animation % 8;
                this.history[this.historyWrite][5] = this.leader.loop ? 1 : 0;
                this.historyRead = (this.historyRead + 1) % 2;
            }
        }

    }

    /**
     * Types 85 and 86 drift left 4 pixels per update and wrap to the scene's wrapX once fully past
     * the left edge.
     */
    public void update() {
        if (this.typeId == 85 || this.typeId == 86) {
            this.velX = -4;
            if (this.posX < -this.getWidth()) {
                this.posX = GameMain.scene.wrapX;
            }
        }

        // Followers skip velocity, clamping, target arrival and the visibility test.
        if (this.leader != null) {
            this.stepFollow();
        } else {
            this.prevX = this.posX;
            this.prevY = this.posY;
            this.posX += this.velX;
            this.posY += this.velY;
            // The player's position is clamped so the whole hit box stays on the map.
            if (this == this.stage.playerNode) {
                this.posX = GameUtils.clamp(this.posX, 0 - this.hitBox[0], this.stage.mapPixelWidth - this.hitBox[2]);
                this.posY = GameUtils.clamp(this.posY, 0 - this.hitBox[1], this.stage.mapPixelHeight - this.hitBox[3]);
                // The cursor is created once per scene, with a body box that is the same array as
                // its hit box, so changing one changes both.
                if (GameMain.scene.cursor == null) {
                    GameMain.scene.cursor = new BitmapFont();
                    GameMain.scene.cursor.hitBox = new short[this.hitBox.length];
                    GameMain.scene.cursor.hitBox[0] = -8;
                    GameMain.scene.cursor.hitBox[1] = -16;
                    GameMain.scene.cursor.hitBox[2] = 8;
                    GameMain.scene.cursor.hitBox[3] = 8;
                    GameMain.scene.cursor.bodyBox = GameMain.scene.cursor.hitBox;
                }

                GameMain.scene.cursor.posX = this.posX;
                GameMain.scene.cursor.posY = this.posY;
                // Moves the cursor 8 pixels ahead in the facing: animations 0 and 4 up, 1 and 5
                // down, 2 and 6 left, 3 and 7 right.
                if (this.animation != 0 && this.animation != 4) {
                    if (this.animation == 1 || this.animation == 5) {
                        GameMain.scene.cursor.posY = this.posY + 8;
                    }
                } else {
                    GameMain.scene.cursor.posY = this.posY - 8;
                }

                if (this.animation != 3 && this.animation != 7) {
                    if (this.animation == 2 || this.animation == 6) {
                        GameMain.scene.cursor.posX = this.posX - 8;
                    }
                } else {
                    GameMain.scene.cursor.posX = this.posX + 8;
                }
            }

            // Snaps to the target once it is within one step on each axis: at posX 10 with target
            // 13 and velX 4, the gap 3 is under 4, so posX becomes 13; arriving on both axes stops
            // motion and clears bit 10.
            if (this.getFlag(10)) {
                if (Math.abs(this.posX - this.targetX) <= Math.abs(this.velX)) {
                    this.posX = this.targetX;
                }

                if (Math.abs(this.posY - this.targetY) <= Math.abs(this.velY)) {
                    this.posY = this.targetY;
                }

                if (this.posX == this.targetX && this.posY == this.targetY) {
                    this.velX = this.velY = 0;
                    this.setFlag(10, false);
                }
            }

            // Visible when the hit box touches the camera rectangle, or the view rectangle at the
            // origin for screenSpace entities.
            if (!this.screenSpace) {
                this.onScreen = this.posX + this.hitBox[2] >= this.stage.cameraX && this.posX + this.hitBox[0] <= this.stage.cameraX + this.stage.viewWidth && this.posY + this.hitBox[3] >= this.stage.cameraY && this.posY + this.hitBox[1] <= this.stage.cameraY + this.stage.viewHeight;
            } else {
                this.onScreen = this.posX + this.hitBox[2] >= 0 && this.posX + this.hitBox[0] <= this.stage.viewWidth && this.posY + this.hitBox[3] >= 0 && this.posY + this.hitBox[1] <= this.stage.viewHeight;
            }

        }
    }

    /**
     * Hit box against hit box; without relaxLayer the two must also share a layer, and a null
     * other never overlaps.
     */
    public boolean overlaps(BitmapFont other, boolean relaxLayer) {
        if (other == null) {
            return false;
        } else {
            boolean hit = GameUtils.boxesOverlap(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.posX + this.hitBox[2], this.posY + this.hitBox[3], other.posX + other.hitBox[0], other.posY + other.hitBox[1], other.posX + other.hitBox[2], other.posY + other.hitBox[3]);
            if (relaxLayer) {
                return hit;
            } else {
                return this.layer == other.layer && hit;
            }
        }
    }

    /**
     * This entity's body box against the other's hit box, with the same layer and null rules as
     * overlaps.
     */
    public boolean overlapsBody(BitmapFont other, boolean relaxLayer) {
        if (other == null) {
            return false;
        } else {
            boolean hit = GameUtils.boxesOverlap(this.posX + this.bodyBox[0], this.posY + this.bodyBox[1], this.posX + this.bodyBox[2], this.posY + this.bodyBox[3], other.posX + other.hitBox[0], other.posY + other.hitBox[1], other.posX + other.hitBox[2], other.posY + other.hitBox[3]);
            if (relaxLayer) {
                return hit;
            } else {
                return this.layer == other.layer && hit;
            }
        }
    }

    /**
     * Entities with flag bit 32 get step 8 and a fixed hit box 15 pixels wide, 4 pixels taller in
     * the listed scenes; every entity then takes its layer from the tiles under it.
     */
    public void setup() {
        if ((this.flags & 32) != 0) {
            this.moveStep = 8;
            if (GameMain.sceneId != 2 && GameMain.sceneId != 3 && GameMain.sceneId != 4 && GameMain.sceneId != 65 && GameMain.sceneId != 68 && GameMain.sceneId != 69 && GameMain.sceneId != 70 && GameMain.sceneId != 71 && GameMain.sceneId != 74 && GameMain.sceneId != 75 && GameMain.sceneId != 76 && GameMain.sceneId != 77 && GameMain.sceneId != 78 && GameMain.sceneId != 79 && GameMain.sceneId != 80 && GameMain.sceneId != 85) {
                this.hitBox[0] = -8;
                this.hitBox[1] = -12;
                this.hitBox[2] = 7;
                this.hitBox[3] = 2;
            } else {
                this.hitBox[0] = -8;
                this.hitBox[1] = -16;
                this.hitBox[2] = 7;
                this.hitBox[3] = 2;
            }
        }

        this.applyTerrain();

    }

    /**
     * Called per entity: the stage's player node reads input, every other entity checks for
     * contacts.
     */
    public void interact() {
        if (this == this.stage.playerNode) {
            this.moveByInput();
        } else {
            this.checkTriggers();
        }
    }

    /**
     * Reports player contact (event 4 for hit box, 5 for body box) and cursor contact (12, 13).
     * Triggering entities also report contact with interactive triggering entities (6, 7), which
     * additionally fill state4 to state6.
     */
    public void checkTriggers() {
        int chance;
        if (this.overlaps(this.stage.playerNode, true)) {
            this.stage.state1 = this.typeId;
            this.stage.state2 = this.variant;
            this.stage.state3 = this.animation;
            this.stage.runTrigger(4);
        }

        if (this.overlapsBody(this.stage.playerNode, true)) {
            this.stage.state1 = this.typeId;
            this.stage.state2 = this.variant;
            this.stage.state3 = this.animation;
            this.stage.runTrigger(5);
        }

        // Type 84 shows animation 1 while the player's hit box touches its body box and 0
        // otherwise.
        if (this.typeId == 84) {
            if (this.overlapsBody(this.stage.playerNode, true)) {
                this.setAnimation(1, false);
            } else {
                this.setAnimation(0, false);
            }
        }

        if (this.overlaps(this.stage.cursor, true)) {
            this.stage.state1 = this.typeId;
            this.stage.state2 = this.variant;
            this.stage.state3 = this.animation;
            this.stage.runTrigger(12);
        }

        if (this.overlapsBody(this.stage.cursor, true)) {
            this.stage.state1 = this.typeId;
            this.stage.state2 = this.variant;
            this.stage.state3 = this.animation;
            this.stage.runTrigger(13);
            // Chests (types 75 and 77) open only when closed (animation 0), while the cursor is on
            // them and key bit 256 is pressed.
            if (this.animation == 0 && GameCanvas2.isPressed(256) && (this.typeId == 75 || this.typeId == 77)) {
                // Short-circuit: unlockMasterKey is called only for a locked chest while
                // masterKeyOpened is false; if it fails, the chest stays closed.
                if (!this.locked || GameState.masterKeyOpened || this.locked && GameState.unlockMasterKey()) {
                    if (this.typeId == 77) {
                        // Gold scales with stats[20]: at 2 it is drawn between 200 and 300.
                        chance = GameUtils.randomInt(100 * GameMain.stats[20], 150 * GameMain.stats[20]);
                        GameState.addGold(chance);
                        BattleUi.showTitledMessage("你获得了" + chance + "钱币");
                        this.setAnimation(1, true);
                    } else if (this.typeId == 75) {
                        // Item kind ranges grow with stats[20]; for any other value no item is
                        // given, but the chest still opens and is recorded.
                        if (GameMain.stats[20] == 1) {
                            chance = GameUtils.randomInt(8, 16);
                            GameState.addItemCount(chance, 1);
                            BattleUi.showTitledMessage("使用万能钥匙后你得到" + ItemData.getKindName(chance) + "了");
                        } else if (GameMain.stats[20] == 2) {
                            chance = GameUtils.randomInt(10, 20);
                            GameState.addItemCount(chance, 1);
                            BattleUi.showTitledMessage("使用万能钥匙后你得到" + ItemData.getKindName(chance) + "了");
                        } else if (GameMain.stats[20] == 3) {
                            chance = GameUtils.randomInt(15, 25);
                            GameState.addItemCount(chance, 1);
                            BattleUi.showTitledMessage("使用万能钥匙后你得到" + ItemData.getKindName(chance) + "了");
                        }

                        this.setAnimation(1, true);
                    }

                    int idx1 = 0;

                    int idx2;
                    // Find this actor's slot to build the opened-box id.
                    for(idx2 = 0; idx2 < this.stage.nodeCount && this.stage.nodes[idx2] != this; ++idx2) {
                    }

                    // Opened-box id: scene 12, stats[20] 2 and slot 7 give 122007. Ids stay
                    // distinct only while the slot is below 1000 and stats[20] is below 10. An
                    // entity not among the scene nodes gets slot nodeCount.
                    GameState.addTreasureBox(GameMain.sceneId * 10000 + GameMain.stats[20] * 1000 + idx2);
                }

                // Runs after every open attempt on a closed chest, even when it stayed locked.
                GameState.checkAreaClears();
            } else if (this.animation != 0 && GameMain.getCanvas().isBackPressed() && (this.typeId == 75 || this.typeId == 77)) {
                BattleUi.showTitledMessage("这个箱子空了");
            }
        }

        // Checks every interactive triggering node in the stage, using its slot index as the loop
        // counter.
        if (this.triggers) {
            for(chance = 0; chance < this.stage.nodeCount; ++chance) {
                if (this.stage.nodes[chance] != null && this.stage.nodes[chance].interactive && this.stage.nodes[chance].triggers) {
                    if (this.overlaps(this.stage.nodes[chance], true)) {
                        this.stage.state1 = this.typeId;
                        this.stage.state2 = this.variant;
                        this.stage.state3 = this.animation;
                        this.stage.state4 = this.stage.nodes[chance].typeId;
                        this.stage.state5 = this.stage.nodes[chance].variant;
                        this.stage.state6 = this.stage.nodes[chance].animation;
                        this.stage.runTrigger(6);
                    }

                    if (this.overlapsBody(this.stage.nodes[chance], true)) {
                        this.stage.state1 = this.typeId;
                        this.stage.state2 = this.variant;
                        this.stage.state3 = this.animation;
                        this.stage.state4 = this.stage.nodes[chance].typeId;
                        this.stage.state5 = this.stage.nodes[chance].variant;
                        this.stage.state6 = this.stage.nodes[chance].animation;
                        this.stage.runTrigger(7);
                    }
                }
            }
        }

    }

    /**
     * Collision runs first with the velocity of the last update; the velocity is then cleared, so
     * it is non-zero only while a direction is held.
     */
    public void moveByInput() {
        this.resolveTiles();
        this.pushAgainstOthers();
        this.velY = this.velX = 0;
        GameCanvas2 cv = GameCanvas2.instance;
        // Bits 4096 and 8192 open the clothing screen or main menu, and clearing the keys stops
        // that press from also moving the player.
        if (cv.isPressed(4096)) {
            BattleUi.runClothingScreen();
            cv.clearKeys();
        } else if (cv.isPressed(8192)) {
            BattleUi.runMainMenu();
            cv.clearKeys();
        }
        // Directions are checked in the order up (1), down (16), left (64), right (4), so only one
        // axis moves and pressing two keys favours the earlier one.
        if (cv.isPressed(1) || cv.isHeld(1)) {
            this.velX = 0;
            this.velY = -this.moveStep;
            this.loop = true;
            if (this.animation == 5) {
                this.setAnimation(6, true);
            } else {
                this.setAnimation(4, false);
            }
        } else if (cv.isPressed(16) || cv.isHeld(16)) {
            this.velX = 0;
            this.velY = this.moveStep;
            this.loop = true;
            if (this.animation == 4) {
                this.setAnimation(7, true);
            } else {
                this.setAnimation(5, false);
            }
        } else if (cv.isPressed(64) || cv.isHeld(64)) {
            this.velX = -this.moveStep;
            this.velY = 0;
            this.loop = true;
            if (this.animation == 7) {
                this.setAnimation(5, true);
            } else {
                this.setAnimation(6, false);
            }
        } else if (cv.isPressed(4) || cv.isHeld(4)) {
            this.velX = this.moveStep;
            this.velY = 0;
            this.loop = true;
            if (this.animation == 6) {
                this.setAnimation(4, true);
            } else {
                this.setAnimation(7, false);
            }
        } else {
            // With no direction held, walk animations 4-7 turn into the matching standing
            // animations 0-3.
            if (this.animation == 4) {
                this.setAnimation(0, true);
            } else if (this.animation == 5) {
                this.setAnimation(1, true);
            } else if (this.animation == 6) {
                this.setAnimation(2, true);
            } else if (this.animation == 7) {
                this.setAnimation(3, true);
            }

        }
    }

    /**
     * Pushes the player out of same-group triggering scene nodes, opposite to its velocity and
     * one pixel past their edge. Returns the blocked sides: 1 top, 2 bottom, 4 left, 8 right.
     * Every node must be non-null and the scene cursor must already exist.
     */
    public int pushAgainstOthers() {
        int stuck = 0;
        int d = 0;
        int best = 0;
        int bestAbs = 0;
        int prevR = 0;
        BitmapFont other = null;
        boolean canPass = true;

        // Scans every scene node; only triggering nodes in this entity's group block it.
        for(boolean reached = true; d < GameMain.scene.nodeCount; ++d) {
            boolean collides = false;
            other = GameMain.scene.nodes[d];
            if (other.triggers && other != this && other.group == this.group) {
                // Repeats until the boxes no longer overlap; with zero velocity nothing moves and
                // an overlap is left as it is.
                for(collides = this.overlaps(other, true); collides && (this.velX != 0 || this.velY != 0); collides = this.overlaps(other, true)) {
                    int ol = other.posX + other.hitBox[0];
                    int orx = other.posX + other.hitBox[2];
                    int ot = other.posY + other.hitBox[1];
                    int obt = other.posY + other.hitBox[3];
                    // Moving right at velX 8 into a node whose left edge is 100, with hitBox[2] 7,
                    // gives posX 100-1-7 = 92, so the right edge ends at 99.
                    if (this.velX < 0) {
                        this.posX = orx + 1 - this.hitBox[0];
                        stuck |= 4;
                    }

                    if (this.velX > 0) {
                        this.posX = ol - 1 - this.hitBox[2];
                        stuck |= 8;
                    }

                    if (this.velY < 0) {
                        this.posY = obt + 1 - this.hitBox[1];
                        stuck |= 1;
                    }

                    if (this.velY > 0) {
                        this.posY = ot - 1 - this.hitBox[3];
                        stuck |= 2;
                    }
                }

                // A pushable node with at least one param under the cursor shows its emote
                // (animation params[0]) above its hit-box top, unless a dialog is open or an emote
                // is already showing.
                if (other.pushable && GameMain.scene.cursor.overlaps(other, true) && other.params.length > 0) {
                    if (this.overlaps(this.stage.cursor, true) && !BattleUi.emoteIcons.visible && !GameMain.scene.dialogOpen) {
                        BattleUi.emoteIcons.visible = true;
                        BattleUi.emoteIcons.posX = other.posX;
                        BattleUi.emoteIcons.posY = other.posY + other.hitBox[1];
                        BattleUi.emoteIcons.setAnimation(other.params[0], true);
                    }

                    canPass = false;
                }
            }
        }

        // The emote is hidden only when no such node was found this pass.
        if (canPass) {
            BattleUi.emoteIcons.visible = false;
        }

        return stuck;
    }

    /**
     * Returns 0 as soon as any covered tile is 0; otherwise the last tile scanned, at the
     * bottom-right of the box; without a map or main layer it returns 8.
     */
    private int getTileUnder() {
        if (this.stage.tileMap != null && this.stage.tileMap.mainLayer != null) {
            int l = this.posX + this.hitBox[0];
            int r = this.posX + this.hitBox[2];
            int t = this.posY + this.hitBox[1];
            int b = this.posY + this.hitBox[3];
            int col0 = l / this.stage.tileMap.tileWidth;
            int row0 = t / this.stage.tileMap.tileHeight;
            int col1 = r / this.stage.tileMap.tileWidth;
            int row1 = b / this.stage.tileMap.tileHeight;

            byte tileVal = -1;
            // Clamping keeps boxes partly off the map inside the tile array; Java division rounds
            // toward zero for negative edges.
            col0 = GameUtils.clamp(col0, 0, this.stage.tileMap.columns - 1);
            col1 = GameUtils.clamp(col1, 0, this.stage.tileMap.columns - 1);
            row0 = GameUtils.clamp(row0, 0, this.stage.tileMap.rows - 1);
            row1 = GameUtils.clamp(row1, 0, this.stage.tileMap.rows - 1);

            for(int col = col0; col <= col1; ++col) {
                for(int row = row0; row <= row1; ++row) {
                    tileVal = this.stage.tileMap.mainLayer.tileIds[row * this.stage.tileMap.columns + col];
                    if (tileVal == 0) {
                        return tileVal;
                    }
                }
            }

            return tileVal;
        } else {
            return 8;
        }
    }

    /**
     * Tiles 8 and up and tiles 4-7 both map to layer (t - base) * 2, so 9 gives layer 2 and 5
     * gives layer 2; anything below 4 leaves the layer unchanged and returns false.
     */
    public boolean applyTerrain() {
        int t = this.getTileUnder();
        if (t >= 8) {
            this.layer = t - 8 << 1;
            return true;
        } else if (t >= 4) {
            this.layer = t - 4 << 1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs tileMap and its main layer, unlike getTileUnder; layer comes from the first tile of
     * 4-7 under the hit box, then blocking tiles push the box out against its velocity.
     */
    public void resolveTiles() {
        boolean resolved = false;
        int l = this.posX + this.hitBox[0];
        int r = this.posX + this.hitBox[2];
        int t = this.posY + this.hitBox[1];
        int b = this.posY + this.hitBox[3];
        int col0 = l / this.stage.tileMap.tileWidth;
        int row0 = t / this.stage.tileMap.tileHeight;
        int col1 = r / this.stage.tileMap.tileWidth;
        int row1 = b / this.stage.tileMap.tileHeight;

        col0 = GameUtils.clamp(col0, 0, this.stage.tileMap.columns - 1);
        col1 = GameUtils.clamp(col1, 0, this.stage.tileMap.columns - 1);
        row0 = GameUtils.clamp(row0, 0, this.stage.tileMap.rows - 1);
        row1 = GameUtils.clamp(row1, 0, this.stage.tileMap.rows - 1);
        boolean done = false;

        int stuck;
        int row;
        int bt;
        // The first tile between 4 and 7 found column by column sets the layer and ends the scan.
        for(stuck = col0; stuck <= col1; ++stuck) {
            for(row = row0; row <= row1; ++row) {
                bt = this.stage.tileMap.mainLayer.tileIds[row * this.stage.tileMap.columns + stuck];
                if (bt >= 4 && bt < 8) {
                    this.layer = bt - 4 << 1;
                    done = true;
                    break;
                }
            }

            if (done) {
                break;
            }
        }

        stuck = 0;

        int blBb;
        int bl;
        for(int col = col0; col <= col1; ++col) {
            for(row = row0; row <= row1; ++row) {
                bt = this.stage.tileMap.mainLayer.tileIds[row * this.stage.tileMap.columns + col];
                // Tile 0 always blocks; tile 9 blocks layer 0 and tile 8 blocks layer 2.
                if (bt == 0 || this.layer == 0 && bt == 9 || this.layer == 2 && bt == 8) {
                    bl = col * this.stage.tileMap.tileWidth;
                    blBb = row * this.stage.tileMap.tileHeight;
                    // Only tiles on the leading column or row push: with tileWidth 16 and a
                    // blocked column 3 while moving left, hitBox[0] -8 gives posX 64+8 = 72,
                    // putting the left edge on 64.
                    if (col == col0 && this.velX < 0) {
                        this.posX = bl + this.stage.tileMap.tileWidth - this.hitBox[0];
                        stuck |= 4;
                    }

                    if (col == col1 && this.velX > 0) {
                        this.posX = bl - this.hitBox[2] - 1;
                        stuck |= 8;
                    }

                    if (row == row0 && this.velY < 0) {
                        this.posY = blBb + this.stage.tileMap.tileHeight - this.hitBox[1];
                        stuck |= 1;
                    }

                    if (row == row1 && this.velY > 0) {
                        this.posY = blBb - this.hitBox[3] - 1;
                        stuck |= 2;
                    }
                }
            }
        }

        done = false;
        // Slide around blocked corners when the neighbouring tile is open.
        if ((stuck & 4) != 0) {
            // If the tile diagonal to the blocked side is open (-1, or the other layer's tile),
            // the box slides along the wall by the step left over after this update's movement,
            // and the first slide found ends the method.
            row = -1;
            bt = this.stage.tileMap.mainLayer.tileIds[row0 * this.stage.tileMap.columns + col0];
            if (bt == -1 || this.layer == 0 && bt == 8 || this.layer == 2 && bt == 9) {
                // moveStep 8 after moving 3 pixels in x gives a 5-pixel slide; the next line stops
                // the slide at the edge of the open tile's row.
                this.posY -= this.moveStep - Math.abs(this.posX - this.prevX);
                this.posY = Math.max((row0 + 1) * this.stage.tileMap.tileHeight - this.hitBox[3] - 1, this.posY);
                return;
            }

            row = this.stage.tileMap.mainLayer.tileIds[row1 * this.stage.tileMap.columns + col0];
            if (row == -1 || this.layer == 0 && row == 8 || this.layer == 2 && row == 9) {
                this.posY += this.moveStep - Math.abs(this.posX - this.prevX);
                this.posY = Math.min(row1 * this.stage.tileMap.tileHeight - this.hitBox[1] + 1, this.posY);
                return;
            }
        }

        // Same corner slide for a box blocked on its right.
        if ((stuck & 8) != 0) {
            row = -1;
            bt = this.stage.tileMap.mainLayer.tileIds[row0 * this.stage.tileMap.columns + col1];
            if (bt == -1 || this.layer == 0 && bt == 8 || this.layer == 2 && bt == 9) {
                this.posY -= this.moveStep - Math.abs(this.posX - this.prevX);
                this.posY = Math.max((row0 + 1) * this.stage.tileMap.tileHeight - this.hitBox[3] - 1, this.posY);
                return;
            }

            row = this.stage.tileMap.mainLayer.tileIds[row1 * this.stage.tileMap.columns + col1];
            if (row == -1 || this.layer == 0 && row == 8 || this.layer == 2 && row == 9) {
                this.posY += this.moveStep - Math.abs(this.posX - this.prevX);
                this.posY = Math.min(row1 * this.stage.tileMap.tileHeight - this.hitBox[1] + 1, this.posY);
                return;
            }
        }

        // Blocked above or below: the slide runs along x instead, toward whichever top or bottom
        // corner tile is open, left before right.
        if ((stuck & 1) != 0) {
            row = -1;
            bt = this.stage.tileMap.mainLayer.tileIds[row0 * this.stage.tileMap.columns + col0];
            if (bt == -1 || this.layer == 0 && bt == 8 || this.layer == 2 && bt == 9) {
                this.posX -= this.moveStep - Math.abs(this.posY - this.prevY);
                this.posX = Math.max(this.posX, (col0 + 1) * this.stage.tileMap.tileWidth - this.hitBox[2] - 1);
                return;
            }

            row = this.stage.tileMap.mainLayer.tileIds[row0 * this.stage.tileMap.columns + col1];
            if (row == -1 || this.layer == 0 && row == 8 || this.layer == 2 && row == 9) {
                this.posX += this.moveStep - Math.abs(this.posY - this.prevY);
                this.posX = Math.min(this.posX, col1 * this.stage.tileMap.tileWidth - this.hitBox[0] + 1);
                return;
            }
        }

        if ((stuck & 2) != 0) {
            row = -1;
            bt = this.stage.tileMap.mainLayer.tileIds[row1 * this.stage.tileMap.columns + col0];
            if (bt == -1 || this.layer == 0 && bt == 8 || this.layer == 2 && bt == 9) {
                this.posX -= this.moveStep - Math.abs(this.posY - this.prevY);
                this.posX = Math.max(this.posX, (col0 + 1) * this.stage.tileMap.tileWidth - this.hitBox[2] - 1);
                return;
            }

            row = this.stage.tileMap.mainLayer.tileIds[row1 * this.stage.tileMap.columns + col1];
            if (row == -1 || this.layer == 0 && row == 8 || this.layer == 2 && row == 9) {
                this.posX += this.moveStep - Math.abs(this.posY - this.prevY);
                this.posX = Math.min(this.posX, col1 * this.stage.tileMap.tileWidth - this.hitBox[0] + 1);
                return;
            }
        }

    }
}
