import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Actor {
	/**
	 * ActionState holds one round's chosen action for its owner. chooseAction fills it, and the
	 * targets array has six slots filled from index 0, so heal-all and area choices hold up to six
	 * targets.
	 */
	public class ActionState {  // 执行动作的信息
		public int kind;          /* 技能类型(0普通攻击;1释放技能;-1放弃动作) */
		public int skillId;       /* 技能类型是1时使用的技能编号 */
		public Actor targets[];   /* 技能目标 */
		public ActionState(){    // 初始化
			kind = 0;
			skillId = 0;
			targets = new Actor[6];}
		/**
		 * reset marks the action as given up (kind -1) and empties the targets, but keeps the
		 * array so the state can be filled again next round.
		 */
		public void reset(){     // 清除数据，不是释放资源
			clearTargets();
			kind = -1;}
		/**
		 * After clear the targets array is null, so a later reset or clearTargets on this object
		 * would throw. release calls it just before dropping the ActionState.
		 */
		public void clear(){     // 释放资源
			reset();
			targets = null;}
		public void clearTargets(){              // 清空全部目标
			for ( int i = 0 ; i < targets.length ; i++ ){
				targets[i] = null;
			}}
	}
	public int camp = 0;        /* 阵营 */
    public  int reserved = 0;
    public  BitmapFont sprite = null;/* 动画精灵 */
    public  ActionState actionState = new ActionState();
	public  String name = "测试人物";/* 名字 */
    public  int posX = 0;                 /* 位置 */
	public  int posY = 0;                 /* 位置 */    
    /*	
	 戰鬥狀態相關的成員變數
	 */
	public  int roleId = 0;            /* 原型ID，与资源相关 */    
    public  int level = 1;                /* 等级           */
    public  byte tier = 0;                /* 等阶               */
    public  int hp = 99999, maxHp = 99999;      /* 生命值           */
    public  int mp = 99999, maxMp = 99999;      /* 法术值           */
    public  int attack = 99999, defense = 99999;      /* 攻防值 */
    public  int magicAttack = 99999, magicDefense = 99999;	  /* 魔法攻<br>魔法防 */
    public  int speed = 99999;      /* 移动速度 */
    public  int critChance = 10, evadeChance = 10;     /* 暴击几率；闪避几率(百分比) */
    public  int spLevel = 0;     /* 特殊等阶 */
    public  int expProgress = 0;         /* 经验值 */
    /**
     * Slots 0 to 4 are opened by level in recalcAllStats, slot 5 only by skill 69, and slot 6
     * holds the fusion result written by refreshSpellEffect. 1 marks an open slot with no effect
     * and 0 a closed one.
     */
    public  short[] effectSlots = { 1, 1, 1, 1, 1, 0, 0 }; /* 符文槽;最后一格为符语效果 */
    public  int skillIds[] = {};      /* 技能列表 */
    public  boolean statsReady = false;       /* 完成时候才会计算属性数值 */      
    public  int chargeTime = 0, chargeCount = 0;   /* 技能计数器 */
    public  int luckRate = 100;            /* 吉运率 */
    public  boolean canAct = true;        /* 是否可以行动 */
    public  boolean takesEnemyEffects = true;      /* 能否被敌方施加状态 */
    public  boolean takesAllyEffects =true;       /* 能否被友方施加状态 */    
    public  byte statusFlag = 0;   /* 状态标记 */
	/**
	 * displayHp and lagHp start from hp's initializer value. syncDisplayHp aligns them with the
	 * real hp once it is set.
	 */
	public  int displayHp = hp;           /* 血量显示 */
	public  int lagHp = hp;               /* 延时血量显示 */ 
	/*	
	 特殊状态
	 */
	public  boolean isFrozen = false;     /* 是否被冰冻 */ 
	public  boolean isSilenced = false;   /* 是否被禁言 */ 
	public  boolean isPoisoned = false;   /* 是否中毒 */ 
    public  int targetX = 0, targetY = 0; /* 寻路的路点 */
    public  int stepX = 0, stepY = 0;     /* 寻路的走动步长 */   
	/*	
	 附加属性(大多从技能、符文效果得来)
	 */
    public  int[] elementAttackBonus =
        { 100, 100, 100, 100, 100, 100, 100, }; /* 元素攻击加成 */
    public  int[] elementDefenseBonus =
        { 100, 100, 100, 100, 100, 100, 100, }; /* 元素防御加成 */	
    /**
     * Set only by changeHp when hp is driven below zero, and cleared by prepareForBattle.
     */
    public  boolean overkilled = false;   /* 过量伤害 */
    public  byte statusCounter = 0;                /* 状态计数 */	 
    /**
     * Number of edge bounces stepAndCheckExit still allows before the sprite may leave the screen.
     */
    public  byte remainingSteps = 0;               /* 剩余反弹次数 */	
    public  final int maxSpellSlots = 20;
    /**
     * Index 0 is the horizontal and index 1 the vertical direction used by stepAndCheckExit. 0 in
     * index 0 means no direction has been chosen yet.
     */
    public  byte moveDirection[] = new byte[] { 0, 0 }; /*0止;1右下;-1左上*/
    public  int blockRate = 100;            /* 盾牌格挡率 */
    public  int counterRate = 100;          /* 物理伤害反伤率 */
    public  int hitRate = 100;              /* 物理攻击命中率 */
    public  int evadeRate = 100;            /* 物理攻击回避率 */
    public  int absorbRate = 100;           /* 吸血率<br>(生命汲取率) */
    public  int immunityRate = 100;         /* 异常状态免疫率 */
    public  int silenceRate = 100;          /* 禁言抵抗率 */
    public  int criticalRate = 100;         /* 暴击率 */
    public  int expRate = 100;              /* 经验率 */	
    public  int pendingReward = 0;
    public  boolean removed = false, acted = false, highlighted = false; /* 已离场;本回合已下令;显示目标箭头 */
    public  int effectIconOffset = 0;       /* 状态图标的横向偏移 */
    /**
     * totalDamage is static, so every actor adds to and resets the same sum. changeHp reads it to
     * decide overkilled.
     */
    private static int totalDamage = 0;             /* 累积伤害 */
    /**
     * Calls left before lagHp starts falling toward displayHp. applyDamageDisplay sets it back to
     * 10 on each loss.
     */
    private int lagDelay = 10;
	
	/**
	 * Static and rewritten by chooseAction from the choosing actor's camp, so it reflects the last
	 * actor that chose.
	 */
	public static boolean playerTurn = false;
	/**
	 * Moves the sprite 20 pixels on each axis per call. While remainingSteps is positive it
	 * bounces off the screen edges; once none remain, it returns true as soon as the sprite is
	 * more than 60 pixels outside the screen.
	 */
	public boolean stepAndCheckExit() //leave the screen
    {
        int leftBound = 0, rightBound = 0, topBound = 0, bottomBound = 0;
    
            GameMain.getCanvas();
            // Edges are inset by half of frame 0's width and height, so the bounce point lies that
            // far inside the screen.
            leftBound = sprite.getFrameWidth(0) / 2;
            rightBound = GameCanvas2.screenWidth - sprite.getFrameWidth(0) / 2;
        
            topBound = sprite.getFrameHeight(0) / 2;
            bottomBound = GameCanvas2.screenHeight - sprite.getFrameHeight(0) / 2;
		
    
        // Direction is chosen only on the first call: camp 0 heads left (-1), others right, with a
        // 50/50 vertical direction.
        if (moveDirection[0] == 0) {
            if (camp == 0) moveDirection[0] = -1;
            else moveDirection[0] = 1;
            if (GameUtils.randomInt(0, 100) < 50) {
                moveDirection[1] = -1;
            }
            else {
                moveDirection[1] = 1;
            }
        }
        sprite.posX += moveDirection[0] * 20;
        sprite.posY += moveDirection[1] * 20;
    
        // Only one edge is handled per call because of the else-if chain. Coming within 20 pixels
        // of an edge, or passing it, snaps the sprite onto it, reverses that axis and uses up one
        // bounce.
        if (remainingSteps > 0) {
            if (Math.abs(sprite.posX - leftBound) < 20 ||
                sprite.posX < leftBound) {
                sprite.posX = leftBound;
                moveDirection[0] = 1;
                remainingSteps--;
            }
            else if (Math.abs(sprite.posX - rightBound) < 20 ||
                     sprite.posX > rightBound) {
                sprite.posX = rightBound;
                moveDirection[0] = -1;
                remainingSteps--;
            }
            else if (Math.abs(sprite.posY - topBound) < 20 ||
                     sprite.posY < topBound) {
                sprite.posY = topBound;
                moveDirection[1] = 1;
                remainingSteps--;
            }
            else if (Math.abs(sprite.posY - bottomBound) < 20 ||
                     sprite.posY > bottomBound) {
                sprite.posY = bottomBound;
                moveDirection[1] = -1;
                remainingSteps--;
            }
        }
        else if (remainingSteps <= 0) {    
            if (sprite.posX < -60 || sprite.posX >
                GameCanvas2.screenWidth + 60 ||
                sprite.posY < -60 || sprite.posY >
                GameCanvas2.screenHeight + 60) {
                sprite.setAnimation(0, true);
                return true;
            }
        }
    
        // flipX toggles on every call that does not exit, so the sprite alternates its facing each
        // step.
        sprite.flipX = !sprite.flipX;
        return false;
    }

	
	
	
    /**
    * 向目标靠近
    */
	
    public void moveTowardTarget() /* 绑定当前拥有的[actionState]<br>向第一目标靠近 */
    {
        // Requires actionState.targets[0] with a sprite. The x offset is a third of the target's
        // frame 0 width plus this actor's frame 0 height, negative for camps other than 0 and
        // positive for camp 0. For example, 60 and 30 give p = -30, or +30 for camp 0. The y goal
        // is the target's posY plus 1.
        int p, px = 0, py = 0;
        p = -(actionState.targets[0].sprite.getFrameWidth(0) + sprite.getFrameHeight(0)) / 3;
            if (camp == 0) p = -p;
        
        setMoveTarget(actionState.targets[0].posX + p,
                      actionState.targets[0].posY + 1);
    }
	
    /**
     * Stores the destination and turns stepX/stepY into step sizes of one fifth of the distance,
     * or one half when GameState.paused. Each step is at least 1 in magnitude unless the distance
     * is 0, and stepX/stepY briefly hold the current sprite position first. Example: posX 100 and
     * x 203 with divisor 5 give 103/5 = 20, while a distance of 3 gives 0, raised to 1.
     */
    public void setMoveTarget(int x, int y) {
        int pp;
        if (GameState.paused) pp = 2;
        else pp = 5;
        targetX = x;
        targetY = y;
        stepX = sprite.posX; ; stepY = sprite.posY;
        if (targetX == stepX) stepX = 0;
        else if (targetX > stepX) {
            stepX = (targetX - stepX) / pp;
            stepX = stepX == 0 ? 1 : stepX;
        }
        else if (targetX < stepX) {
            stepX = (targetX - stepX) / pp;
            stepX = stepX == 0 ? -1 : stepX;
        }
    
        if (targetY == stepY) stepY = 0;
        else if (targetY > stepY) {
            stepY = (targetY - stepY) / pp;
            stepY = stepY == 0 ? 1 : stepY;
        }
        else if (targetY < stepY) {
            stepY = (targetY - stepY) / pp;
            stepY = stepY == 0 ? -1 : stepY;
        }
    }
	
    /**
     * Linear scan of skillIds. learnSkill relies on it to check the skill-combination rows.
     */
    public boolean hasSkill(int skillId) {
        for (int skillIndex = 0; skillIndex < this.skillIds.length; skillIndex++) {
            if (this.skillIds[skillIndex] == skillId) {
                return true;
            }
        }
    
        return false;
    }
	
 
    /**
     * Checks all seven slots, including slot 5 and the fusion result in slot 6.
     */
    public boolean hasEffect(int runeID) {
        for (int i1 = 0; i1 < effectSlots.length; i1++) {
            if (effectSlots[i1] == runeID) return true;
        }
        return false;
    }

    /**
     * The write order must match load field for field: roleId, name, level, hp, mp, tier,
     * expProgress, seven slot shorts, a skill count byte, then the skill ints.
     */
    public void save(DataOutputStream dOStream) throws Exception {
        dOStream.writeInt(roleId);
        dOStream.writeUTF(name);
        dOStream.writeInt(level);
        dOStream.writeInt(hp);
        dOStream.writeInt(mp);
        dOStream.writeByte(tier);
        dOStream.writeInt(expProgress);
        for (int i = 0; i < effectSlots.length; i++) {
            dOStream.writeShort(effectSlots[i]);
        }
        // writeByte keeps only the low eight bits and load reads a signed byte, so the count
        // round-trips only up to 127.
        dOStream.writeByte(skillIds.length);
        for (int i = 0; i < skillIds.length; i++) {
            dOStream.writeInt(skillIds[i]);
        }
    }

    public boolean load(DataInputStream dIStream) throws Exception {
        roleId = dIStream.readInt();
    
        // A negative roleId acts as an empty-record marker. Only that int has been read, and
        // nothing else on the actor changes.
        if (roleId < 0) {
            return false;
        }
    
        name = dIStream.readUTF();
        level = dIStream.readInt();
        // recalcAllStats runs here with the new level, before hp and mp are read, so the loaded hp
        // and mp overwrite whatever it clamped.
        recalcAllStats();
        hp = dIStream.readInt();
        mp = dIStream.readInt();
        tier = dIStream.readByte();
        expProgress = dIStream.readInt();
        for (int i = 0; i < effectSlots.length; i++) {
            effectSlots[i] = dIStream.readShort();
        }
        byte skillCount = dIStream.readByte();
        skillIds = new int[skillCount];
        for (int i = 0; i < skillCount; i++) {
            skillIds[i] = dIStream.readInt();
        }
    
        // The previous sprite is released and dropped, so sprite stays null until createSprite
        // runs again. statsReady is set so later recalcAllStats calls take effect.
        if (sprite != null) {
            sprite.release();
        }
    
        sprite = null;
        statsReady = true;
        return true;
    
    }

    /**
     * A name that still equals the old role's default monster name follows the new role; any other
     * name is kept. The new role's getMonsterGold value is then learned as a skill, added to the
     * existing skills.
     */
    public void setId(int newRoleId) {
        if (name.equals(ItemData.getMonsterName(roleId))) {
            name = ItemData.getMonsterName(newRoleId);
        }
    
        roleId = newRoleId;
    
        learnSkill(ItemData.getMonsterGold(roleId));
    }
	
 
    /**
     * Puts an effect in a slot, re-checks the fusion in slot 6, takes one of that item off
     * GameState's count, and recomputes stats with the new slot.
     */
    public void setEffectSlot(int slotIdx, int effectId) {
        effectSlots[slotIdx] = (short)effectId;
        refreshSpellEffect();
        GameState.addItemCount(effectId, -1);
        recalcAllStats();
    }
    


    /**
     * Writes 1, the open-slot marker. For slots 0 to 4, recalcAllStats changes it to 0 if the
     * current level does not open that slot.
     */
    public void clearEffectSlot(int slotIdx) {
        effectSlots[slotIdx] = (short)1;
        refreshSpellEffect();
        recalcAllStats();
    }
    

    /**
     * ItemData.findFusionResult looks at the whole slot array. A result of 0 or more goes into
     * slot 6 and is announced on every call that finds one. A negative result clears slot 6 and
     * shows the broken message only if a fusion had been active.
     */
    public void refreshSpellEffect() {
        int i = ItemData.findFusionResult(effectSlots);
    
        if (i >= 0) {
            effectSlots[6] = (short)i;
            GameState.checkAchievements(i);
    
            BattleUi.showTitledMessage("激活符语！<BR>" +
                                   ItemData.getKindName(i));
        }
        else {
            if (effectSlots[6] > 0) {
                BattleUi.showTitledMessage("符语被破坏！效果消失了。");
            }
            effectSlots[6] = 0;
        }
    }

    /**
     * Snaps both bars to the real hp, ending any lag animation in progress.
     */
    public void syncDisplayHp() {
        displayHp = hp;
        lagHp = hp;
    }
    

    /**
     * Also zeroes the shared static totalDamage, so it restarts the overkill sum for every actor,
     * not only this one.
     */
    public void resetDamageAccum() {
        displayHp = hp;
        totalDamage = 0;
    
    }

    /**
     * A new turn only realigns the shown bar and the shared damage sum.
     */
    public void resetTurn() {
        resetDamageAccum();
    }

    /**
     * A knock-out from an earlier battle must not carry over into this one.
     */
    public void prepareForBattle() {
        syncDisplayHp();
        overkilled = false;
    }

    /**
     * canAct is cleared by status 13; an actor under it gives up the action chosen this round.
     */
    public void tickStatus() {
        if (!canAct) actionState.reset();
    }

    /**
     * Reverts every status on this actor, so it leaves with its own stats.
     */
    public void leaveBattle() {
        StatusEffect.clearEffects(this);
    }
	
 
    /**
     * Positive dp heals and negative dp damages, and hp is clamped to 0..maxHp. overkilled is
     * decided only when the change takes hp below 0, using the running sum, so heals in between
     * reduce it. Example: maxHp 100 with totalDamage reset, hits of -80 and -50 leave totalDamage
     * at -130, and 130 > 100 sets overkilled.
     */
    public void changeHp(int dp) {
        hp += dp;
        totalDamage += dp;
    
        if (hp > maxHp) {
            hp = maxHp;
        }
        else if (hp < 0) {
            hp = 0;
    
            if (-totalDamage > maxHp) {
                overkilled = true;
            }
            else {
                overkilled = false;
            }
        }
    }
    

    /**
     * Same clamping as changeHp but for mp, with no overkill tracking.
     */
    public void changeMp(int dmp) {
        mp += dmp;
    
        if (mp > maxMp) {
            mp = maxMp;
        }
        else if (mp < 0) {
            mp = 0;
        }
    
    }
	
 
    /**
     * Moves only the shown bar by damage (negative for a loss) and clamps it to 0..maxHp. Only
     * losses restart the 10-call delay before lagHp follows.
     */
    public void applyDamageDisplay(int damage) {
        displayHp += damage;
    
        if (displayHp > maxHp) {
            displayHp = maxHp;
        }
        else if (displayHp < 0) {
            displayHp = 0;
        }
    
        if (damage < 0) {
            lagDelay = 10;
        }
    
    }
	
 
    /**
     * The delay counts down first. Once it runs out, lagHp drops by maxHp / 20 per call while it
     * is above displayHp, and the last check snaps it to displayHp if it fell below or if
     * displayHp rose. Example: maxHp 200, displayHp 150, lagHp 200: after ten calls it falls 10
     * per call and reaches 150 five calls later.
     */
    public void updateLagHp() {
        if (lagDelay > 0) {
            lagDelay--;
        }
        else if (displayHp < lagHp) {
            lagHp -= maxHp / 20;
        }
    
        if (displayHp > lagHp) {
            lagHp = displayHp;
        }
    
    }
	
 
    /**
     * Frees the action state and the sprite for good. Unlike disposeSprite, this leaves
     * actionState null; createSprite rebuilds it before reuse.
     */
    public void release() {
        if (actionState != null) {
            actionState.clear();
        }
    
        actionState = null;
    
        if (sprite != null) {
            sprite.release();
        }
    
        sprite = null;
    }

    /**
     * statsReady is set here, so this recalcAllStats call and later ones run. Callers that keep
     * hand-set stats turn it off afterwards.
     */
    public Actor(int roleIdVal, int levelVal) {
        roleId = roleIdVal;
        level = levelVal;
        name = ItemData.getMonsterName(roleId);
        statsReady = true;
        // Role 75 gets no skill-tree skills. Every other role learns a chain of skills through
        // learnSkillFromTree.
        if (roleIdVal != 75) {
            learnSkillFromTree(roleIdVal);
        }
    
        // GameMain.stats[20] picks an extra skill: 1 adds none, 2 adds skill 70, and any other
        // value adds skill 71, whose flat bonuses recalcAllStats applies.
        if (GameMain.stats[20] != 1) {
            if (GameMain.stats[20] == 2) {
                learnSkill(70);
            }
            else {
                learnSkill(71);
            }
        }
        // Runs after all skills are learned so their bonuses are included.
        recalcAllStats();
    
    }
	
    /**
     * Learns the role's getMonsterGold skill, then follows one randomly chosen entry of
     * ItemData.findLinkedMonsters and repeats from there, stopping at a role with no links.
     */
    private void learnSkillFromTree(int roleIdVal) {
        learnSkill(ItemData.getMonsterGold(roleIdVal));
    
        int[] dpIndexes = ItemData.findLinkedMonsters(roleIdVal);
        if (dpIndexes.length > 0) {
            learnSkillFromTree(dpIndexes[GameUtils.randomInt(0, 1000) %
                               dpIndexes.length]);
        }
    }
    
    /**
     * Returns at once for a known skill, so this path never adds duplicates. Otherwise skillIds is
     * replaced by a copy one longer, so an array handed to setSkills is not modified.
     */
    public void learnSkill(int skillId) {
        for (int skillIdx = 0; skillIdx < skillIds.length; skillIdx++) {
            if (skillIds[skillIdx] == skillId) {
                return;
            }
        }
    
        int teachResIdx[] = new int[skillIds.length + 1];
    
        for (int i = 0; i < skillIds.length; i++) {
            teachResIdx[i] = skillIds[i];
        }
    
        teachResIdx[skillIds.length] = skillId;
        skillIds = teachResIdx;
    
        // In a groupTable row of six entries, the first five are required skills and entry 5 is
        // the skill granted. A row fires only when every required skill is known and the granted
        // one is not yet.
        int hiddenEvent = -1;
        
        for (int matrixChecking = 0; matrixChecking <
                                     ItemData.groupTable.length; matrixChecking++) {
            hiddenEvent = ItemData.groupTable[matrixChecking][5];
    
            for (int r = 0; r < ItemData.groupTable[matrixChecking].length - 1;
                 r++) {
                if (!(hasSkill(ItemData.groupTable[matrixChecking][r]))) {
                    hiddenEvent = -1;
                    break;
                }
            }
    
            if (hasSkill(hiddenEvent) == true) {
                hiddenEvent = -1;
            }
    
            // The granted skill is learned recursively, which can unlock another row in turn. The
            // message appears only for actors in GameState.party, and the return ends the scan
            // after the first row granted in this call.
            if (hiddenEvent >= 0) {
                learnSkill(hiddenEvent);
    
                for (int p = 0; p < GameState.party.length; p++) {
                    if (GameState.party[p] == this) {
                        BattleUi.showTitledMessage(name + "领悟了隐藏技能" +
                                               ItemData.getEventName(hiddenEvent));
                    }
    
                }
    
                return;
            }
    
        }
    
    }

    /**
     * Each base stat is getMonsterX(roleId, false) plus getMonsterX(roleId, true) times level,
     * e.g. 100 + 12 * 10 = 220 at level 10. Rates, element bonuses, charge counters and the effect
     * flags go back to defaults, so recalcAllStats adds bonuses from a fresh start.
     */
    private void resetBaseStats() {
        int h;
        maxHp = ItemData.getMonsterHp(roleId, false) +
                ItemData.getMonsterHp(roleId, true) * level;
        maxMp = ItemData.getMonsterMp(roleId, false) +
                ItemData.getMonsterMp(roleId, true) * level;
        attack = ItemData.getMonsterAttack(roleId, false) +
                 ItemData.getMonsterAttack(roleId, true) * level;
        defense = ItemData.getMonsterDefense(roleId, false) +
                  ItemData.getMonsterDefense(roleId, true) * level;    
        magicAttack = ItemData.getMonsterMagicAttack(roleId, false) +
                      ItemData.getMonsterMagicAttack(roleId, true) * level;
        magicDefense = ItemData.getMonsterMagicDefense(roleId, false) +
                       ItemData.getMonsterMagicDefense(roleId, true) * level;
        speed = ItemData.getMonsterSpeed(roleId, false) +
                ItemData.getMonsterSpeed(roleId, true) * level;    
        spLevel = ItemData.getMonsterRank(roleId);
    
        //corresponding rates.
        for (h = 0; h < elementAttackBonus.length; h++) {
            elementAttackBonus[h] = 100;    
            elementDefenseBonus[h] = 100;
        }
    
        blockRate = 100;        
        counterRate = 100;      
        hitRate = 100;          
        evadeRate = 100;        
        absorbRate = 100;       
        immunityRate = 100;     
        silenceRate = 100;      
        criticalRate = 100;     
        expRate = 100;
    
        //重置其他
        takesEnemyEffects = true;
        takesAllyEffects = true;
        chargeTime = 0;
        chargeCount = 0;
        critChance = 10;
        evadeChance = 10;
    
    }
    
    /**
    * 重新计算属性(加成按基础值计算，最后统一累加)
    */
    public void recalcAllStats() {
        int hpBonus, mpBonus, attackBonus, defenseBonus, magicAttackBonus,
        magicDefenseBonus, speedBonus, evadeBonus, critBonus, coreTemp;
    
        // With statsReady false, hand-set stats are kept and nothing is recomputed.
        if (!statsReady) return;
    
        resetBaseStats();
    
        hpBonus = 0;            //最大血量
        mpBonus = 0;            //最大法术值
        attackBonus = 0;
        defenseBonus = 0;
        magicAttackBonus = 0;
        magicDefenseBonus = 0;
        speedBonus = 0;
        evadeBonus = 0;
        critBonus = 0;
    
    
        // Party members get +50 max hp. In phase 4 they also gain half of base attack and defense
        // plus 50 each, 200 hp and 50 speed; phase 5 does the same on the magic stats. Example:
        // base attack 300 in phase 4 gives attackBonus 200.
        for (int p = 0; p < GameState.party.length; p++) {
            if (GameState.party[p] == this) {
                hpBonus += 50;
                if (GameState.phase == 1) {
                    continue;
                }
                else if (GameState.phase == 4) {
                    attackBonus += attack / 2 + 50;
                    defenseBonus += defense / 2 + 50;
                    hpBonus += 200;
                    speedBonus += 50;
                }
                else if (GameState.phase == 5) {
                    magicAttackBonus += magicAttack / 2 + 50;
                    magicDefenseBonus += magicDefense / 2 + 50;
                    hpBonus += 200;
                    speedBonus += 50;
                }
            }
        }
    
        // Slots 0 to 4 open one per ten levels, at most five. Level 34 gives 3, so empty slots 0
        // to 2 become 1 and empty slots 3 and 4 become 0. A slot holding an effect id above 1 is
        // left alone.
        if ((coreTemp = level / 10) > 5) coreTemp = 5;
    
        for (int i = 0; i < 5; i++) {
            if (effectSlots[i] == 1) effectSlots[i] = 0; // reset slot.
            if (i < coreTemp && effectSlots[i] <= 0) {
                effectSlots[i] = 1;
            }
        }
  
        // Percentage skill bonuses use the base values from resetBaseStats. Rate fields such as
        // criticalRate change directly, since they were just reset to 100.
        for (int skillIndex = 0; skillIndex < skillIds.length; skillIndex++) {
            switch (skillIds[skillIndex]) {
                case 5:
                    speedBonus += speed / 10;
                    break;
    
                case 6:
                    attackBonus += attack / 10;
                    break;
    
                case 7:
                    defenseBonus += defense;
                    break;
    
                case 10:
                    evadeBonus += 10;
                    break;
    
                case 11:
                    critBonus += 10;
                    break;
    
                // Case 14 zeroes both counters, so a skill 38 placed earlier in skillIds loses its
                // increment. The order of skillIds decides the final chargeCount.
                case 14:
                    chargeTime = 0;
                    chargeCount = 0;
                    break;
    
                case 18:
                    attackBonus += attack / 10;
                    defenseBonus -= defense / 10;
                    break;
    
                case 20:
                    magicDefenseBonus += magicDefense / 10;
                    break;
    
                case 22:
                    evadeBonus += 20;
                    break;
    
                case 24:
                    attackBonus += attack / 20;
                    defenseBonus += defense / 2;
                    hpBonus += maxHp / 20;
                    speedBonus += speed / 20;
                    critBonus += 5;
                    evadeBonus += 5;
                    break;
    
                case 31:
                    defenseBonus += defense;
                    break;
    
                case 35:
                    hpBonus += maxHp / 10;
                    break;
    
                case 38:
                    chargeCount++;
                    break;
    
                case 45:
                    criticalRate += 50;
                    break;
    
                case 50:
                    evadeRate += 20;
                    break;
    
                case 63:
                    absorbRate += 20;
                    break;
    
                case 67:
                    defenseBonus += defense / 2;
                    magicDefenseBonus += magicDefense / 2;
                    break;
                
                // Skill 69 opens slot 5, which the level loop never touches. A slot 5 already
                // holding an effect is kept.
                case 69:
                    if (effectSlots[5] == 0) effectSlots[5] = 1;
                    break;
    
                case 70:
                    attackBonus += 100;
                    defenseBonus += 100;
                    magicAttackBonus += 100;
                    magicDefenseBonus += 100;
                    speedBonus += 100;
                    hpBonus += 500;
                    break;
    
                case 71:
                    attackBonus += 200;
                    defenseBonus += 200;
                    magicAttackBonus += 200;
                    magicDefenseBonus += 200;
                    speedBonus += 200;
                    hpBonus += 1000;
                    break;

                default:
                    break;
            }
    
        }
    
        // All seven slots are read, so the fusion result in slot 6 and an opened slot 5 add their
        // bonuses like the others.
        for (int i1 = 0; i1 < effectSlots.length; i1++) {
            switch (effectSlots[i1]) {
                // Closed and open-empty slots and ids 139, 140 and 146 add nothing. Any id without
                // a case only prints a console message.
                case 0:
                case 1:
                case 139:
                case 140:
                case 146:
                    // 无属性加成
                    break;
    
                case 2:
                    hpBonus += 30;
                    break;
    
                case 3:
                    attackBonus += 15;
                    hpBonus += 10;
                    break;
    
                case 4:
                    defenseBonus += 15;
                    hpBonus += 20;
                    break;
    
                case 5:
                    magicAttackBonus += 15;
                    hpBonus += 20;
                    break;
    
                case 6:
                    magicDefenseBonus += 15;
                    hpBonus += 30;
                    break;
    
                case 7:
                    speedBonus += 15;
                    hpBonus += 20;
                    break;
    
                case 8:
                    attackBonus += 10;
                    defenseBonus += 10;
                    hpBonus += 20;
                    speedBonus += 10;
                    break;
    
                case 9:
                    magicAttackBonus += 10;
                    magicDefenseBonus += 10;
                    hpBonus += 30;
                    speedBonus += 10;
                    break;
    
                case 10:
                    mpBonus += 15;
                    hpBonus += 30;
                    break;
    
                case 11:
                    expRate += 5;
                    hpBonus += 40;
                    break;
    
                case 12:
                    elementAttackBonus[0] += 5;
                    attackBonus += 30;
                    break;
    
                case 13:
                    elementAttackBonus[1] += 5;
                    attackBonus += 30;
                    break;
    
                case 14:
                    elementAttackBonus[2] += 5;
                    attackBonus += 50;
                    break;
    
                case 15:
                    elementAttackBonus[3] += 5;
                    attackBonus += 50;
                    break;
    
                case 16:
                    elementAttackBonus[4] += 5;
                    attackBonus += 50;
                    break;
    
                case 17:
                    hpBonus += maxHp / 100 + 100;
                    break;
    
                case 18:
                    attackBonus += attack / 100 + 50;
                    hpBonus += 50;
                    break;
    
                case 19:
                    defenseBonus += defense / 100;
                    hpBonus += 100;
                    break;
    
                case 20:
                    magicAttackBonus += magicAttack / 100 + 50;
                    hpBonus += 50;
                    break;
    
                case 21:
                    magicDefenseBonus += magicDefense / 100;
                    hpBonus += 100;
                    break;
    
                case 22:
                    speedBonus += speed / 100;
                    hpBonus += 50;
                    attackBonus += 50;
                    break;
    
                case 23:
                    attackBonus += attack / 100 + 75;
                    defenseBonus += defense / 100;
                    hpBonus += 100;
                    break;
    
                case 24:
                    magicAttackBonus += magicAttack / 100 + 75;
                    magicDefenseBonus += magicDefense / 100;
                    hpBonus += 100;
                    break;
    
                case 25:
                    elementDefenseBonus[0] += 5;
                    hpBonus += 200;
                    break;
    
                case 26:
                    elementDefenseBonus[1] += 5;
                    hpBonus += 200;
                    break;
    
                case 27:
                    elementDefenseBonus[2] += 5;
                    hpBonus += 200;
                    break;
    
                case 28:
                    elementDefenseBonus[3] += 5;
                    hpBonus += 200;
                    break;
    
                case 29:
                    elementDefenseBonus[4] += 5;
                    hpBonus += 200;
                    break;
    
                // Id 30 turns off both effect flags. Id 149 below clears only takesEnemyEffects
                // and also sets silenceRate to 0.
                case 30:
                    takesEnemyEffects = false;
                    takesAllyEffects = false;
                    hpBonus += 500;
                    break;
    
                case 31:
                    mpBonus += 100;
                    hpBonus += 500;
                    break;
    
                // Id 32 replaces the rank read from ItemData with 5.
                case 32:
                    hpBonus += 500;
                    spLevel = 5;
                    break;
    
                case 135:
                    attackBonus += 50;
                    break;
    
                case 136:
                    defenseBonus += 50;
                    break;
    
                case 137:
                    magicAttackBonus += 50;
                    break;
    
                case 138:
                    magicDefenseBonus += 50;
                    break;
    
                case 141:
                    blockRate += 10;
                    break;
    
                case 142:
                    counterRate += 10;
                    break;
    
                case 143:
                    hpBonus += maxHp / 100;
                    mpBonus += maxMp / 100;
                    attackBonus += attack / 100;
                    defenseBonus += defense / 100;
                    magicAttackBonus += magicAttack / 100;
                    magicDefenseBonus += magicDefense / 100;
                    speedBonus += speed / 100;
                    break;
    
                case 144:
                    evadeBonus += 15;
                    break;
    
                case 145:
                    hpBonus += maxHp / 10;
                    break;
    
                case 147:
                    counterRate += 20;
                    break;
    
                case 148:
                    blockRate += 20;
                    break;
    
                case 149:
                    silenceRate = 0;
                    takesEnemyEffects = false;
                    break;
    
                case 150:
                    immunityRate = 0;
                    break;
    
                default:
                    System.out.println(
                	    "FightRole$CalcProperty()错误！未知的符文效果！");
                         
                    break;
            }
    
        }

        // The summed bonuses are applied once here. changeHp(0) and changeMp(0) then pull current
        // hp and mp down to the new maxima if they are above them.
        maxHp += hpBonus;
        maxMp += mpBonus;
        attack += attackBonus;
        defense += defenseBonus;
        magicAttack += magicAttackBonus;
        magicDefense += magicDefenseBonus;
        speed += speedBonus;
        critChance += critBonus;
        evadeChance += evadeBonus;
    
        changeHp(0);
        changeMp(0);
    }
    
    /**
     * Leaves statsReady false and no skills, so recalcAllStats does nothing until statsReady is
     * set.
     */
    private Actor() {
        blockRate = 100;
        counterRate = 100;
        hitRate = 100;
        evadeRate = 100;
        absorbRate = 100;
        immunityRate = 100;
        silenceRate = 100;
        criticalRate = 100;
        expRate = 100;
        lagDelay = 10;
    
    }
    /**
     * actionState is rebuilt if release dropped it. When GameState.paused is false, the sprite
     * comes from "m_" + roleId. Otherwise a shared "m_mmv" sprite takes an image picked by roleId
     * range; for example, roleId 20 falls in the under-26 range and loads "m_19_m.png".
     */
    public void createSprite() {
        if (actionState == null) {
            actionState = new ActionState();
        }
    
        if (!GameState.paused) {
            sprite = new BitmapFont("m_" + roleId, 0, true);
        }
        else {
            int spritePageId = 0;
    
            // Ranges are tested from the lowest id upward, so the first matching range decides the
            // page.
            if (roleId < 7) {
                spritePageId = 0;
            }
            else if (roleId < 13) {
                spritePageId = 7;
            }
            else if (roleId == 13) {
                spritePageId = 13;
            }
            else if (roleId == 14) {
                spritePageId = 14;
            }
            else if (roleId < 19) {
                spritePageId = 15;
            }
            else if (roleId < 26) {
                spritePageId = 19;
            }
            else if (roleId < 30) {
                spritePageId = 26;
            }
            else if (roleId < 34) {
                spritePageId = 30;
            }
            else if (roleId < 38) {
                spritePageId = 34;
            }
            else if (roleId == 38) {
                spritePageId = 38;
            }
            else if (roleId < 45) {
                spritePageId = 44;
            }
            else if (roleId < 49) {
                spritePageId = 45;
            }
            else if (roleId < 55) {
                spritePageId = 49;
            }
            else if (roleId < 60) {
                spritePageId = 59;
            }
            else if (roleId < 63) {
                spritePageId = 60;
            }
            else if (roleId < 66) {
                spritePageId = 63;
            }
            else if (roleId < 70) {
                spritePageId = 66;
            }
            else {
                spritePageId = 70;
            }
    
            sprite = new BitmapFont("m_mmv", 0, false);
            sprite.sprite.setImage("m_" + spritePageId + "_m.png");
        }
    
        // Camp 0 sprites are mirrored horizontally.
        if (camp == 0) sprite.flipX = true;
    }
    
    /**
     * Drops only the sprite. The action state is kept, or rebuilt, and reset to kind -1, so the
     * actor stays usable without a sprite.
     */
    public void disposeSprite() {
        if (sprite != null) {
            sprite.release();
        }
    
        sprite = null;
    
        if (actionState == null) {
            actionState = new ActionState();
        }
        actionState.reset();
    }

    /**
     * Returns the number of levels gained. At level 100 progress is cleared and nothing is gained.
     * exp is scaled by expRate, so 200 at rate 105 adds 210.
     */
    public int gainExp(int exp) {
        int dl = 0;
    
        if (level >= 100) {
            expProgress = 0;
            return 0;
        }
    
        expProgress += exp * expRate / 100;
    
        // Several levels can be gained in one call. Each level subtracts its threshold
        // ItemData.getChance(level), tier rises with level, and the loop stops at level 100.
        while (expProgress >= ItemData.getChance(level) && level < 100) {
            expProgress -= ItemData.getChance(level);
            dl++;
            level++;
            tier++;
        }
        
        // A level-up recomputes stats and fully restores hp and mp.
        if (dl > 0) {
            recalcAllStats();
            hp = maxHp;
            mp = maxMp;
        }
    
        return dl;
    }
    
    /**
    * 选择本回合的动作
    *@param others 参与战斗的全部角色
    */
    public void chooseAction(Actor others[]) {
        // With status 17 present, the method returns before reset, so the action stored earlier is
        // kept.
        if (StatusEffect.findEffect(this, 17) != null) return;
    
        // reset sets kind to -1, and every branch below writes kind again.
        actionState.reset();
        int counter = 0;
    
        // Two passes build the array of living actors: the first counts, the second fills.
        for (int n = 0; n < others.length; n++) {
            if (others[n] != null && others[n].hp > 0) counter++;
        }
    
        Actor notDiedList[] = new Actor[counter];
        counter = 0; 
    
        for (int i = 0; i < others.length; i++) {
            if (others[i] != null && others[i].hp > 0) {
                notDiedList[counter++] = others[i];
            }
        }
    
        int j = 0;
    
        int alliesLowDp = 0; //flag for any ally's [dp / maxDp] below 30%
    
        int hasEnemy = 0;    //flag for any enemy left
    
        int hasAlly = 0;     //flag for any ally left
    
        // j counts living enemies. A living ally, this actor included, below 30% hp sets
        // alliesLowDp using integer percentages; for example, 25 of 100 gives 25 < 30.
        for (int k = 0; k < notDiedList.length; k++) {
            if (notDiedList[k].camp != this.camp) {
                j++;
                hasEnemy = 1;
            }
            else {
                if (100 * notDiedList[k].hp / notDiedList[k].maxHp < 30) {
                    alliesLowDp = 1;
                }
        
                hasAlly = 1;
            }
    
            // playerTurn follows this actor's camp: 0 sets it, 1 clears it, and any other camp
            // leaves the last value.
            if (camp == 0) playerTurn = true;
            else if (camp == 1) playerTurn = false;
        }
    
        int healSingleSkill = -1, healAllSkill = -1, supportSkill = -1,
                                                     debuffSkill = -1, attackSkill = -1, areaSkill = -1;
    
        // Skills are sorted into six groups by getEventArg0 and getEventArg1, keeping only those
        // whose getEventArg3 is at most the current mp. A later skill in the same group replaces
        // an earlier one, so the last match in skillIds wins.
        for (int i = 0; i < skillIds.length; i++) {
            if (ItemData.getEventArg0(skillIds[i]) == 3 &&
                ItemData.getEventArg3(skillIds[i]) <= mp &&
                ItemData.getEventArg1(skillIds[i]) == 3) {
                healSingleSkill = skillIds[i];
                continue;
            }
            else if (ItemData.getEventArg0(skillIds[i]) == 3 &&
                     ItemData.getEventArg3(skillIds[i]) <= mp &&
                     ItemData.getEventArg1(skillIds[i]) == 4) {
                healAllSkill = skillIds[i];
                continue;
            }
    
            else if (ItemData.getEventArg0(skillIds[i]) == 5 &&
                     (ItemData.getEventArg1(skillIds[i]) == 3 ||
                      ItemData.getEventArg1(skillIds[i]) == 4 || 
                      ItemData.getEventArg1(skillIds[i]) == 8) &&
                     ItemData.getEventArg3(skillIds[i]) <= mp) {
                supportSkill = skillIds[i];
                continue;
            }
    
            else if (ItemData.getEventArg0(skillIds[i]) == 5 &&
                     (ItemData.getEventArg1(skillIds[i]) == 1 ||
                      ItemData.getEventArg1(skillIds[i]) == 2 || 
                      ItemData.getEventArg1(skillIds[i]) == 7) &&
                     ItemData.getEventArg3(skillIds[i]) <= mp) {
                debuffSkill = skillIds[i];
                continue;
            }
    
            else if ((ItemData.getEventArg0(skillIds[i]) == 1 ||
                      ItemData.getEventArg0(skillIds[i]) == 2) &&
                     ItemData.getEventArg1(skillIds[i]) == 1 &&
                     ItemData.getEventArg3(skillIds[i]) <= mp) {
                attackSkill = skillIds[i];
                continue;
            }
    
            else if ((ItemData.getEventArg0(skillIds[i]) == 1 ||
                      ItemData.getEventArg0(skillIds[i]) == 2) &&
                     (ItemData.getEventArg1(skillIds[i]) == 2 ||
                      ItemData.getEventArg1(skillIds[i]) == 7) &&
                     ItemData.getEventArg3(skillIds[i]) <= mp) {
                areaSkill = skillIds[i];
                continue;
            }
    
        }
    
        // On a non-player turn the branches are tried in order: single heal and group heal at 50%
        // each when an ally is low, support at 20%, debuff at 20%, area at 20% when there is more
        // than one enemy, single attack skill at 20%, and otherwise a normal attack. Each random
        // roll happens only if the conditions before it hold.
        if (playerTurn == false) {
            if (alliesLowDp != 0 && healSingleSkill >= 0 &&
                GameUtils.randomInt(0, 100) < 50) { 
                // h starts at the first living ally and moves to any later same-camp actor with a
                // lower hp percentage. The target is therefore the lowest-percentage ally, the
                // earliest one on ties.
                int h = -1;
    
                for (int n = 0; n < notDiedList.length; n++) {
                    if (h == -1 && notDiedList[n].camp == this.camp ||
                        (h >= 0 &&
                         100 * notDiedList[h].hp / notDiedList[h].maxHp >
                         100 * notDiedList[n].hp / notDiedList[n].maxHp &&
                         notDiedList[h].camp == notDiedList[n].camp)) {
                        h = n;
                    }
            
                }
    
                actionState.reset();
                actionState.kind = 1;
                actionState.skillId = healSingleSkill;
                actionState.targets[0] = notDiedList[h];
            }
    
            else if (alliesLowDp != 0 && healAllSkill >= 0 &&
                     GameUtils.randomInt(0, 100) < 50) {
                int c = 0; //counter.
                actionState.reset();
                actionState.kind = 1;
                actionState.skillId = healAllSkill;
    
                // Every living ally, this actor included, becomes a target in list order.
                for (int n = 0; n < notDiedList.length; n++) {
                    if (notDiedList[n].camp == this.camp) {
                        actionState.targets[c++] = notDiedList[n];
                    }
            
                }
    
            }
            else if (hasAlly != 0 && supportSkill >= 0 &&
                     GameUtils.randomInt(0, 100) < 20) {
                // A random living ally, possibly this actor, is chosen by taking randomInt(0,
                // 1000) modulo the ally count.
                int n = 0, c = 0;
    
                for (n = 0; n < notDiedList.length; n++) {
                    if (notDiedList[n].camp == this.camp) c++;
                }
    
                int targets[] = new int[c];
                c = 0;
    
                for (n = 0; n < notDiedList.length; n++) {
                    if (notDiedList[n].camp == this.camp) {
                        targets[c++] = n;
                    }
            
                }
    
                actionState.reset();
                actionState.kind = 1;
                actionState.skillId = supportSkill;
                actionState.targets[0] =
                        notDiedList[targets[GameUtils.randomInt(0, 1000) % c]];
            }
            else if (hasEnemy != 0 && debuffSkill >= 0 &&
                     GameUtils.randomInt(0, 100) < 20) {
                // Same random pick as the support branch, but among living enemies.
                int n = 0, c = 0;
    
                for (n = 0; n < notDiedList.length; n++) {
                    if (notDiedList[n].camp != this.camp) c++;
                }
    
                int targets[] = new int[c];
                c = 0;
    
                for (n = 0; n < notDiedList.length; n++) {
                    if (notDiedList[n].camp != this.camp) {
                        targets[c++] = n;
                    }
            
                }
    
                actionState.reset();
                actionState.kind = 1;
                actionState.skillId = debuffSkill;
                actionState.targets[0] =
                        notDiedList[targets[GameUtils.randomInt(0, 1000) % c]];
            }
            else if (j > 1 && areaSkill >= 0 &&
                     GameUtils.randomInt(0, 100) < 20) {
                // The area skill targets every living enemy in list order.
                int c = 0;
                actionState.reset();
                actionState.kind = 1;
                actionState.skillId = areaSkill;
    
                for (int n = 0; n < notDiedList.length; n++) {
                    if (notDiedList[n].camp != this.camp) {
                        actionState.targets[c++] = notDiedList[n];
                    }
            
                }
    
            }
    
            else if (attackSkill >= 0 && GameUtils.randomInt(0, 100) < 20) {
                int n = 0, c = 0;
    
                for (n = 0; n < notDiedList.length; n++) {
                    if (notDiedList[n].camp != this.camp) c++;
                }
    
                int targets[] = new int[c];
                c = 0;
    
                for (n = 0; n < notDiedList.length; n++) {
                    if (notDiedList[n].camp != this.camp) {
                        targets[c++] = n;
                    }
            
                }
    
                actionState.reset();
                actionState.kind = 1;
                actionState.skillId = attackSkill;
                actionState.targets[0] =
                        notDiedList[targets[GameUtils.randomInt(0, 1000) % c]];
            }
            else {
                actionState.kind = 0; // normal attack.
    
                // counters has three entries, and each enemy fills from its own position to the
                // end. Enemies e0, e1, e2 give [e0, e1, e2], one enemy gives [e0, e0, e0], and two
                // give [e0, e1, e1]. Only the first three living enemies can be picked, and with
                // two enemies the second has a two-in-three chance.
                int counters[] = new int[3]; 
                int r = 0;
    
                for (int n = 0; n < notDiedList.length; n++) {
                    if (notDiedList[n].camp != this.camp) {
                        for (int k = r; k < counters.length; k++) {
                            counters[k] = n;
                        }
        
                        r++;
                    }
        
                }
    
                int i = GameUtils.randomInt(0, 1000) % counters.length;  // random enemy target.
                actionState.targets[0] = notDiedList[counters[i]];
            }
    
        }
        else if (playerTurn == true) {
            // Player-side actors always get a normal attack, targeted the same way as the fallback
            // above.
            actionState.kind = 0; // normal attack.
    
            int counters[] = new int[3]; 
            int r = 0;
    
            for (int n = 0; n < notDiedList.length; n++) {
                if (notDiedList[n].camp != this.camp) {
                    for (int k = r; k < counters.length; k++) {
                        counters[k] = n;
                    }
    
                    r++;
                }
    
            }
    
            int i = GameUtils.randomInt(0, 1000) % counters.length;     // random enemy target.
            actionState.targets[0] = notDiedList[counters[i]];
        }
    
    }
    
    public int getSkillCount() {
        return skillIds.length;
    }

    /**
     * Keeps the caller's array as is. learnSkill later replaces it with a new array instead of
     * changing it.
     */
    public void setSkills(int skillIds[]) {
        this.skillIds = skillIds;
    }
    
    /**
     * Names come back in the same order and under the same filter as getSkillIdsByType.
     */
    public String[] getSkillNames(int skillArg0) {
        int skillIds[] = getSkillIdsByType(skillArg0);
        String skillNames[] = new String[skillIds.length];
    
        for (int i = 0; i < skillIds.length; i++) {
            skillNames[i] = ItemData.getEventName(skillIds[i]);
        }
    
        return skillNames;
    }
    
    /**
     * -2 selects every skill, -1 selects every skill whose getEventArg0 is not 4, and any other
     * value selects only skills whose getEventArg0 equals it, because && binds tighter than ||. A
     * first pass counts matches to size the result, and a second fills it in order.
     */
    public int[] getSkillIdsByType(int skillArg0) {
        int skillIdCount = 0;
    
        for (int skillIdEnum = 0; skillIdEnum < skillIds.length;
             skillIdEnum++) {
            if (ItemData.getEventArg0(skillIds[skillIdEnum]) == skillArg0 ||
                ItemData.getEventArg0(skillIds[skillIdEnum]) != 4 &&
                skillArg0 == -1 || skillArg0 == -2) {
                skillIdCount++;
            }
    
        }
    
        int skillIdsByType[] = new int[skillIdCount];
        skillIdCount = 0;
    
        for (int sl = 0; sl < skillIds.length; sl++) {
            if (ItemData.getEventArg0(skillIds[sl]) == skillArg0 ||
                ItemData.getEventArg0(skillIds[sl]) != 4 &&
                skillArg0 == -1 || skillArg0 == -2) {
                skillIdsByType[skillIdCount++] = skillIds[sl];
            }
    
        }
    
        return skillIdsByType;
    }
}
