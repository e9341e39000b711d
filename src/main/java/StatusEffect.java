/*
 * Keeps battle status effects in a static pool of 100 slots, where each slot ties one effect type
 * to a source actor and a target actor. addEffect either refreshes an effect of the same type
 * already on the target or claims a free slot, takes the turn count from ItemData plus a bonus
 * from the source, and adds stat deltas through applyEffect. Each round, onTurn counts an effect
 * down, and tickEffects or tickAll drop it at zero; processedFlags keeps tickAll from ticking a
 * slot twice until resetProcessed clears the flags. Every removal path calls revertEffect, which
 * subtracts exactly the deltas applyEffect added, so the dst and src fields must not change
 * between those two calls.
 */
import javax.microedition.lcdui.Graphics;

public class StatusEffect {
  /**
   * Key into ItemData for the effect's turns, kind and icon, and the branch selector in
   * applyEffect and onTurn.
   */
  public int effectType = 0;
  public int remainingTurns = 0;
  /**
   * Deltas added to the target in applyEffect and subtracted in revertEffect; several map to stats
   * of other names: Magic to magicAttack, Intellect to magicDefense, Spirit to immunityRate,
   * Agility to hitRate, Skill to blockRate and Resist to statusFlag.
   */
  public int dstMaxHp = 0;
  public int dstMaxMp = 0;
  public int dstAttack = 0;
  public int dstDefense = 0;
  public int dstSpeed = 0;
  public int dstMagic = 0;
  public int dstIntellect = 0;
  public int dstSpirit = 0;
  public int dstLuck = 0;
  public int dstAgility = 0;
  public int dstCritical = 0;
  public int dstEvasion = 0;
  public int dstSkill = 0;
  public int dstResist = 0;
  /**
   * Deltas for the source actor, with the same stat mapping as the dst fields.
   */
  public int srcMaxHp = 0;
  public int srcMaxMp = 0;
  public int srcAttack = 0;
  public int srcDefense = 0;
  public int srcSpeed = 0;
  public int srcMagic = 0;
  public int srcIntellect = 0;
  public int srcSpirit = 0;
  public int srcLuck = 0;
  public int srcAgility = 0;
  public int srcCritical = 0;
  public int srcEvasion = 0;
  public int srcSkill = 0;
  public int srcResist = 0;
  public Actor source = null;
  public Actor target = null;
  public BitmapFont animation = null;
  /**
   * Only an active effect is painted; activateEffect sets it, type 17 starts active, and
   * revertEffect clears it.
   */
  public boolean active = false;
  /**
   * Read by onTurn for type 15 to pick a new target from battle.battlers.
   */
  private BattleManager battle = null;
  // Fixed-size pool of all live effects; free slots are null
  public static StatusEffect[] effectPool = new StatusEffect[100];
  // Marks pool slots already ticked during the current round
  public static boolean[] processedFlags = new boolean[100];
  /**
   * Template loaded on the first effect that has an icon; each effect draws with the object
   * returned by duplicate(), not with this template.
   */
  public static BitmapFont buffAnimation = null;

  /**
   * Claims the lowest free slot, or returns null when all 100 are taken; the caller fills in every
   * field.
   */
  private static StatusEffect allocate() {
    for (int i = 0; i < effectPool.length; i++)
    {
      if (effectPool[i] == null)
      {
        effectPool[i] = new StatusEffect();
        return effectPool[i];
      }
    }
    return null;
  }

  /**
   * Reverts and frees only the first match and reports whether one existed.
   */
  public static boolean removeEffect(int effectType, Actor target) {
    for (int i = 0; i < effectPool.length; i++)
    {
      if ((effectPool[i] != null) && (effectPool[i].effectType == effectType) && (effectPool[i].target == target))
      {
        effectPool[i].revertEffect();
        effectPool[i] = null;
        return true;
      }
    }
    return false;
  }

  /**
   * Ticks every effect on one target and marks its slot, so a later tickAll in the same round
   * skips it; this loop ignores processedFlags, so calling it twice ticks twice.
   */
  public static void tickEffects(Actor target) {
    for (int i = 0; i < effectPool.length; i++)
    {
      if ((effectPool[i] != null) && (effectPool[i].target == target))
      {
        effectPool[i].onTurn();
        processedFlags[i] = true;
        if (effectPool[i].remainingTurns <= 0)
        {
          effectPool[i].revertEffect();
          effectPool[i] = null;
        }
      }
    }
  }

  public static void activateEffect(Actor target, int effectType) {
    for (int i = 0; i < effectPool.length; i++)
      if ((effectPool[i] != null) && (effectPool[i].target == target) && (effectPool[i].effectType == effectType))
        effectPool[i].active = true;
  }

  /**
   * The offset is zeroed first so each frame lays the icons out from the sprite again; paint moves
   * it 20 pixels per icon.
   */
  public static void paintEffects(Graphics g, Actor target)
  {
    target.effectIconOffset = 0;
    for (int i = 0; i < effectPool.length; i++) {
      if ((effectPool[i] != null) && (effectPool[i].target == target))
      {
        effectPool[i].paint(g);
      }
    }
  }

  /**
   * Returns the lowest-index match; through addEffect a target holds at most one effect per type.
   */
  public static StatusEffect findEffect(Actor target, int effectType)
  {
    for (int i = 0; i < effectPool.length; i++)
    {
      if ((effectPool[i] != null) && (effectPool[i].target == target) && (effectPool[i].effectType == effectType))
        return effectPool[i];
    }
    return null;
  }

  /**
   * Must run before a round's ticking, or slots flagged last round are never ticked by tickAll.
   */
  public static void resetProcessed() {
    for (int i = 0; i < effectPool.length; i++)
      processedFlags[i] = false;
  }

  public static void tickAll() {
    for (int i = 0; i < effectPool.length; i++) {
      if ((effectPool[i] != null) && (!processedFlags[i]))
      {
        effectPool[i].onTurn();
        processedFlags[i] = true;
        if (effectPool[i].remainingTurns <= 0)
        {
          effectPool[i].revertEffect();
          effectPool[i] = null;
        }
      }
    }
  }

  // Removes effects on the target whose source is gone or now on the other team
  public static void removeStaleEffects(Actor target) {
    for (int i = 0; i < effectPool.length; i++) {
      if ((effectPool[i] != null) && (effectPool[i].target == target) && (
        (effectPool[i].source == null) || (effectPool[i].source.camp != effectPool[i].target.camp)))
      {
        effectPool[i].revertEffect();
        effectPool[i] = null;
      }
    }
  }

  public static void clearEffects(Actor testActor) {
    for (int i = 0; i < effectPool.length; i++)
    {
      if ((effectPool[i] != null) && (effectPool[i].target == testActor))
      {
        effectPool[i].revertEffect();
        effectPool[i] = null;
      }
    }
  }

  public static void clearAllEffects() {
    for (int i = 0; i < effectPool.length; i++)
    {
      if (effectPool[i] != null)
      {
        effectPool[i].revertEffect();
        effectPool[i] = null;
      }
    }
  }

  public static void addEffect(int effectType, Actor src, Actor target, BattleManager battle)
  {
    // The target may refuse effects from allies or from enemies
    if (((src.camp == target.camp) && (!target.takesAllyEffects)) || ((src.camp != target.camp) && (!target.takesEnemyEffects)))
      return;
    // A refresh resets the turns to the base value without the charge bonus and does not run
    // applyEffect again, so the stat deltas never stack.
    StatusEffect effect = findEffect(target, effectType);
    if (effect != null)
    {
      effect.remainingTurns = effect.getEffectValue();
      return;
    }
    effect = allocate();
    // With the pool full, the effect is silently dropped.
    if (effect == null)
      return;
    effect.battle = battle;
    effect.effectType = effectType;
    effect.source = src;
    effect.target = target;
    effect.remainingTurns = effect.getEffectValue();
    // Every entry still below zero takes this type, so several free entries all receive the same
    // value.
    for (int i = 0; i < battle.resultStates.length; i++) {
      if (battle.resultStates[i] < 0)
        battle.resultStates[i] = (byte)effect.effectType;
    }
    // Example: base duration 3 with a chargeTime of 2 gives 5 turns for an effect cast on a
    // teammate.
    if (src.camp == target.camp)
      effect.remainingTurns += src.chargeTime;
    else
      effect.remainingTurns += src.chargeCount;
    // A negative icon index leaves animation null, and paint then draws nothing for this effect.
    if (ItemData.getEffectIcon(effect.effectType) >= 0)
    {
      if (buffAnimation == null)
        buffAnimation = new BitmapFont("buff", 0, true);
      effect.animation = buffAnimation.duplicate();
      effect.animation.setAnimation(ItemData.getEffectIcon(effect.effectType), true);
    }
    // Type 17 shows at once; other types stay hidden until activateEffect.
    if (effect.effectType == 17)
    {
      effect.active = true;
    }
    // Runs after the turn count is set, so type 18 can override it.
    effect.applyEffect();
  }

  public void paint(Graphics g) {
    if ((!this.active) || (this.animation == null)) return;
    // Icons spread in opposite directions for camp 0 and for the other camp.
    int xBase = 0;
    if (this.target.camp == 0)
      xBase = 1;
    else
      xBase = -1;
    int x1 = this.target.sprite.posX;
    int y1 = this.target.sprite.posY;
    // Animations 15 and 16 are drawn at the sprite's own position and take no row slot. Example:
    // camp 0, frame width 60 and offset 0 give x = posX - 20; the next icon, at offset 20, lands
    // at posX.
    if ((this.animation.animation != 15) && (this.animation.animation != 16))
    {
      x1 += this.target.effectIconOffset - xBase * this.target.sprite.getFrameWidth(0) / 3;
      y1 = this.target.sprite.posY + this.target.sprite.getFrameHeight(0) + 20;
      this.target.effectIconOffset += xBase * 20;
    }
    this.animation.drawSprite(g, x1, y1);
    this.animation.advanceFrame();
  }

  public void onTurn()
  {
    // Turns count down before any per-turn action; only kind 2 effects act here.
    this.remainingTurns -= 1;
    if (getEffectKind() == 2)
    {
      if (this.effectType == 14)
        this.target.changeHp(-100);
      else if (this.effectType == 15)
      {
        // Redirect the target's action at a random other battler
        this.target.actionState.kind = 0;
        // All targets are cleared so that only slot 0 holds the new pick.
        for (int i = 0; i < this.target.actionState.targets.length; i++) {
          this.target.actionState.targets[i] = null;
        }
        // Starts at a random slot from 0 to 5 and walks forward, wrapping at 6, until it finds a
        // battler other than the target. After step 19 the loop stops in any case, so if none was
        // found, targets[0] stays null.
        int idx = GameUtils.randomInt(0, 100) % 6;
        boolean found = false;
        int step = 0;
        while (!found)
        {
          step++;
          if ((this.battle.battlers[idx] != null) && (this.battle.battlers[idx] != this.target))
          {
            this.target.actionState.targets[0] = this.battle.battlers[idx];
            found = true;
          }
          else
          {
            idx++;
            idx %= 6;
          }
          if (step <= 18) continue; this.target.actionState.kind = 0;
          found = true;
        }
      }
    }
  }

  public void applyEffect()
  {
    // Effects that are not kind 1 change no stats, so revertEffect subtracts zeros for them.
    if (getEffectKind() != 1)
      return;
    if (this.effectType == 0)
    {
      // Adding the current values doubles them; attack 40 becomes 80, and revert subtracts 40.
      this.dstAttack = this.target.attack;
      this.dstDefense = this.target.defense;
    }
    else if (this.effectType == 1)
    {
      this.target.takesEnemyEffects = false;
      // Raises magicDefense to three times its value: 30 becomes 90.
      this.dstIntellect = (this.target.magicDefense * 2);
    }
    else if (this.effectType == 2)
    {
      // Integer maths truncates toward zero: magicDefense 47 gives -9, not -9.4.
      this.dstIntellect = (-this.target.magicDefense * 20 / 100);
    }
    else if (this.effectType == 3)
    {
      // Attack 50 gives a delta of -10, leaving 40.
      this.dstAttack = (-this.target.attack * 20 / 100);
    }
    else {
      if ((this.effectType == 4) || (this.effectType == 8) || (this.effectType == 10))
        this.dstResist = 1;
      else if (this.effectType == 6)
        this.dstDefense = (-this.target.defense / 2);
      else if (this.effectType == 7)
        this.dstMagic = (-this.target.magicAttack / 2);
      else if (this.effectType == 9)
        this.dstIntellect = (-this.target.magicDefense * 30 / 100);
      else if (this.effectType == 11)
        this.dstDefense = (this.target.defense * 2);
      else if (this.effectType == 12)
      {
        this.dstDefense = (this.target.defense / 2);
        this.dstMagic = (this.target.magicAttack / 2);
      }
      else if (this.effectType == 13)
      {
        this.target.canAct = false;
      }
      else if (this.effectType == 16)
      {
        // Speed 30 gains 15 to reach 45.
        this.dstSpeed = (this.target.speed * 50 / 100);
      }
      else if (this.effectType == 17)
      {
        this.srcResist = 1;
      }
      else if (this.effectType == 18)
      {
        // The source loses 20 from both crit and evade and gains 99999 magicDefense, for one turn
        // whatever duration addEffect computed.
        this.srcCritical = (this.srcEvasion = -20);
        this.srcIntellect = 99999;
        this.remainingTurns = 1;
        this.srcResist = 0;
      }
      else if (this.effectType == 22) {
        this.dstIntellect = this.target.magicDefense;
      }
      else if (this.effectType == 23) {
        this.dstDefense = this.target.defense;
      }
      else if (this.effectType == 24) {
        this.dstMagic = this.target.magicAttack;
      }
      else if (this.effectType == 25) {
        this.dstSpeed = (this.target.speed / 2);
      }
      else if (this.effectType == 26) {
        this.dstSpirit = 50;
      }
    }
    // Source deltas go first; when source and target are the same actor, both sets land on that
    // actor.
    this.source.maxHp += this.srcMaxHp;
    this.source.maxMp += this.srcMaxMp;

    this.source.attack += this.srcAttack;
    this.source.defense += this.srcDefense;
    this.source.speed += this.srcSpeed;
    this.source.magicAttack += this.srcMagic;
    this.source.magicDefense += this.srcIntellect;
    this.source.immunityRate += this.srcSpirit;

    this.source.luckRate += this.srcLuck;
    this.source.hitRate += this.srcAgility;
    this.source.critChance += this.srcCritical;
    this.source.evadeChance += this.srcEvasion;
    this.source.blockRate += this.srcSkill;
    this.source.statusFlag += this.srcResist;

    this.target.maxHp += this.dstMaxHp;
    this.target.maxMp += this.dstMaxMp;

    this.target.attack += this.dstAttack;
    this.target.defense += this.dstDefense;
    this.target.speed += this.dstSpeed;
    this.target.magicAttack += this.dstMagic;
    this.target.magicDefense += this.dstIntellect;
    this.target.immunityRate += this.dstSpirit;

    this.target.luckRate += this.dstLuck;
    this.target.hitRate += this.dstAgility;
    this.target.critChance += this.dstCritical;
    this.target.evadeChance += this.dstEvasion;
    this.target.blockRate += this.dstSkill;
    this.target.statusFlag += this.dstResist;
  }

  public int getEffectValue()
  {
    return ItemData.getEffectTurns(this.effectType);
  }

  public int getEffectKind()
  {
    return ItemData.getEffectKind(this.effectType);
  }

  /**
   * Removes the exact deltas stored at apply time, then clamps hp and mp to any lowered maximum.
   * Example: maxHp 120 from a +20 buff with hp 115 reverts to maxHp 100 and hp 100.
   */
  public void revertEffect()
  {
    this.active = false;
    this.source.maxHp -= this.srcMaxHp;
    this.source.maxMp -= this.srcMaxMp;

    this.source.attack -= this.srcAttack;
    this.source.defense -= this.srcDefense;
    this.source.speed -= this.srcSpeed;
    this.source.magicAttack -= this.srcMagic;
    this.source.magicDefense -= this.srcIntellect;
    this.source.immunityRate -= this.srcSpirit;

    this.source.luckRate -= this.srcLuck;
    this.source.hitRate -= this.srcAgility;
    this.source.critChance -= this.srcCritical;
    this.source.evadeChance -= this.srcEvasion;
    this.source.blockRate -= this.srcSkill;
    this.source.statusFlag -= this.srcResist;
    if (this.source.hp > this.source.maxHp)
      this.source.hp = this.source.maxHp;
    if (this.source.mp > this.source.maxMp)
      this.source.mp = this.source.maxMp;
    this.target.maxHp -= this.dstMaxHp;
    this.target.maxMp -= this.dstMaxMp;

    this.target.attack -= this.dstAttack;
    this.target.defense -= this.dstDefense;
    this.target.speed -= this.dstSpeed;
    this.target.magicAttack -= this.dstMagic;
    this.target.magicDefense -= this.dstIntellect;
    this.target.immunityRate -= this.dstSpirit;

    this.target.luckRate -= this.dstLuck;
    this.target.hitRate -= this.dstAgility;
    this.target.critChance -= this.dstCritical;
    this.target.evadeChance -= this.dstEvasion;
    this.target.blockRate -= this.dstSkill;
    this.target.statusFlag -= this.dstResist;
    if (this.target.hp > this.target.maxHp)
      this.target.hp = this.target.maxHp;
    if (this.target.mp > this.target.maxMp)
      this.target.mp = this.target.maxMp;
    // canAct and takesEnemyEffects are set to true outright, not restored to earlier values.
    if (this.effectType == 13)
    {
      this.target.canAct = true;
    }
    else if (this.effectType == 1)
    {
      this.target.takesEnemyEffects = true;
    }

    // With the references cleared, a second call would dereference null, so each effect must be
    // reverted only once, just before its slot is freed.
    this.battle = null;
    this.source = null;
    this.target = null;
    this.animation = null;
  }
}
