/*
 * Game entities with their state in public fields and in an attributes array, using coordinates in
 * 8-bit fixed point. spawn creates a child unit through GameCanvas.allocateUnit and takes it from
 * the last used slot. loadAnimation fills bounds and hitBox from sprite frames 0 and 1. useAbility
 * subtracts damage read from attackTable from attributes[0], calls act(-1) once that reaches zero
 * for removable units, and can start a knockback. act runs the per-state end handling: scoring,
 * sounds, events and the level-completion check. steerTowards consumes path waypoints and turns
 * the chosen direction into velocity attributes[4] and [5], scaled by attributes[6].
 */
package unnamed;

public final class Unit
{
  public static final int[] scratch = new int[6];
  /**
   * Indexed as [state][kind][column]. Row 8 supplies damage (column 2, or 10 when boosted) and
   * knockback time (column 6). Row 6 supplies special damage (column 6) and time (column 7). Row 0
   * column 4 is the score for clearing a unit.
   */
  public static final int[][][] attackTable;
  public static final int[][][] dirOffsets;

  public int state = -1;
  public BitmapFont sprite;
  public boolean flagged;
  public Unit target;
  public Unit partner;
  public boolean active;
  public int kind = -1;
  // Collision box: centre x, y and half width, height
  public int[] bounds;
  public boolean burstActive;
  public int groupId = -1;
  // Hit box: centre x, y and half width, height
  public int[] hitBox;
  public boolean alternate;
  public int posX;
  public int[] attributes;
  public int posY;
  // Waypoint ids (offset by one, -1 once reached); in state 4, triples of tile x, y and tile id
  public int[] path;
  public int offsetX;
  public int offsetY;
  public int facing = -1;

  /**
   * Returns null when allocation fails. The child copies the given velocity and gets 2 more in
   * attributes[0] when this unit has flag 512, mask 2 or state 2.
   */
  public final Unit spawn(int x, int y, int velocityX, int velocityY,
			  int aimValue, int type, int variant)
  {
    if (GameCanvas.allocateUnit(8, type, -1, x, y, 0, 0, 0, 0, 0, 0, 2,
				variant, -1)) {
      // A successful allocateUnit leaves the new unit in the last occupied slot, at unitCount - 1.
      Unit unit = GameCanvas.units[GameCanvas.unitCount - 1];
      // Only a state 2 unit with a partner passes that partner on. In every other case the child's
      // target is this unit, so target is never null here.
      unit.target = state == 2 ? partner != null ? partner : this : this;
      unit.burstActive = true;
      if (unit.state == 8
	  && (unit.kind == 0 || unit.kind == 1 || unit.kind == 8))
	unit.sprite.flags |= 1;
      if (hasFlag(512) || hasMask(2) || state == 2)
	unit.attributes[0] += 2;
      if (unit.hasMask(8))
	unit.attributes[10] = aimValue;
      unit.attributes[4] = velocityX;
      unit.attributes[5] = velocityY;
      return unit;
    }
    return null;
  }

  /**
   * Skipped for state 4, whose units use path tile triples instead of a sprite. Frame 0 must be
   * selected before the collision box is read and frame 1 before the hit box, then frame 2 is
   * chosen.
   */
  private void loadAnimation(int animation)
  {
    if (state != 4) {
      sprite = BitmapFont.loadFont(animation);
      // Half the frame size in fixed point: a frameX of 20 gives 5120 >> 1 = 2560.
      offsetX = sprite.frameX() << 8 >> 1;
      offsetY = sprite.frameY() << 8 >> 1;
      // State 6 units of kind below 27, other than 0, 1, 4 and 5, keep their boxes at the sprite
      // origin without the half-frame offset.
      boolean noOffset
	= (state == 6
	   && (kind != 1 && kind != 5 && kind != 0 && kind != 4
	       && kind < 27));
      sprite.setFrame(0);
      // Animation 1 zeroes the collision box but still sets the hit box.
      bounds[0] = animation != 1 ? sprite.originX() << 8 : 0;
      if (animation != 1 && !isIdle() && !noOffset)
	bounds[0] += offsetX;
      bounds[1] = animation != 1 ? sprite.originY() << 8 : 0;
      if (animation != 1 && !isIdle() && !noOffset)
	bounds[1] += offsetY;
      // Halving happens before scaling, so a width of 15 gives 7 << 8 = 1792.
      bounds[2] = animation != 1 ? sprite.width() >> 1 << 8 : 0;
      bounds[3] = animation != 1 ? sprite.height() >> 1 << 8 : 0;
      sprite.setFrame(1);
      hitBox[0] = sprite.originX() << 8;
      if (!isIdle() && !noOffset)
	hitBox[0] += offsetX;
      hitBox[1] = sprite.originY() << 8;
      if (!isIdle() && !noOffset)
	hitBox[1] += offsetY;
      hitBox[2] = sprite.width() >> 1 << 8;
      hitBox[3] = sprite.height() >> 1 << 8;
      chooseFrame(2);
    }
  }

  /**
   * A timer of -1 selects the state's default for attributes[2]: 0, 15 in state 8 or 30 in state
   * 0.
   */
  public final void act(int timer)
  {
    boolean useDefault = timer == -1;
    setFlags(1073741824);
    clearFlags(1);
    clearMask(1);
    attributes[2] = !useDefault ? timer : 0;
    // The queue holds at most 6 group ids. Further ids are dropped rather than overflowing.
    if (hasMask(65536) && groupId > 0
	&& GameCanvas.queueCount < 6)
      GameCanvas.queue[GameCanvas.queueCount++] = groupId;
    switch (state) {
    case 4:
      for (int entry = path.length / 3 - 1; entry >= 0; entry--) {
	int tile = path[entry * 3 + 2];
	int tileX = path[entry * 3 + 0];
	int tileY = path[entry * 3 + 1];
	if (tile != -1)
	  BitmapFont.drawTile(BitmapFont.tileImage(tile), tileX << 12,
			      tileY << 12, true);
      }
      // Each entry counted by markEntries(false) is worth 15, so 3 entries add 45.
      int bonus = 15 * markEntries(false);
      GameCanvas.score += bonus;
      GameCanvas.stats[6] += bonus;
      GameCanvas.stats[2]++;
      BitmapFont.playSound(18, 2);
      Display2.pauseFor(700);
      GameCanvas.findByFlag(8388608);
      BitmapFont.flush();
      break;
    case 6:
      // Only built units are handled. Each one switches to a cloned sprite before loading
      // animation 1 and setting its frame.
      if (isBuilt()) {
	sprite = BitmapFont.cloneFont(sprite);
	loadAnimation(1);
	switch (kind) {
	// Kind 27 raises its event first, then falls through to take frame 3 like 26 and 30.
	case 27:
	  if (attributes[15] > 0)
	    GameCanvas.emitEvent(8192, attributes[15]);
	  // fall through
	case 26:
	case 30:
	  sprite.setFrame(3);
	  break;
	case 28:
	case 29:
	  sprite.setFrame(0);
	  break;
	case 31:
	case 32:
	  GameCanvas.kills++;
	  if (GameCanvas.queueCount < 6 && groupId > 0)
	    GameCanvas.queue[GameCanvas.queueCount++] = groupId;
	  // Kills rise by one at a time, so the equality fires once. A killGoal of 0 never ends the
	  // game.
	  if (GameCanvas.kills == BitmapFont.killGoal
	      && BitmapFont.killGoal > 0) {
	    GameCanvas.endReason = 21;
	    GameCanvas.gameOver = true;
	    GameCanvas.score += 5000;
	    GameCanvas.stats[6] += 5000;
	  }
	  break;
	default:
	  break;
	}
	// Kinds 31 and below raise event 512; only 32 and above stay silent.
	if (kind < 32) {
	  GameCanvas.addEvent(512, this);
	  BitmapFont.playSound(30, 3);
	}
      }
      break;
    case 8:
      attributes[2] = !useDefault ? timer : 15;
      sprite = BitmapFont.cloneFont(sprite);
      if (!hasMask(8)) {
	if (kind == 0 || kind == 1)
	  ScreenBase.removeEffect(attributes[11]);
	if (hasMask(4194304)) {
	  loadAnimation(25);
	  sprite.setFrame(0);
	  // Velocity y is negated before computing the effect angle. Unflagged units place the effect
	  // 4608 higher.
	  int dy = -attributes[5];
	  int dx = attributes[4];
	  int angle = ImageCache.angleOf(dy, dx);
	  if (!flagged)
	    ScreenBase.addEffect(79, 1, posX, posY - 4608, angle);
	  else
	    ScreenBase.addEffect(79, 1, posX, posY, angle);
	}
      } else {
	// Here state is 8, so both lookups read the same table row.
	loadAnimation(attackTable[state][kind][7]);
	sprite.setFrame(attackTable[8][kind][8]);
	switch (kind) {
	case 10:
	  BitmapFont.playSound(60, 3);
	  GameCanvas.addEvent(512, this);
	  attributes[2] = 6;
	  break;
	case 8:
	  BitmapFont.playSound(15, 1);
	  attributes[2] = 8;
	  break;
	case 7:
	  BitmapFont.playSound(30, 2);
	  GameCanvas.addEvent(512, this);
	  attributes[2] = 5;
	  break;
	case 6:
	  BitmapFont.playSound(75, 4);
	  GameCanvas.addEvent(16384, this);
	  attributes[2] = 6;
	  break;
	case 4:
	  BitmapFont.playSound(15, 2);
	  GameCanvas.addEvent(512, this);
	  attributes[2] = 5;
	  // Kinds 3 and 4 clear a flag on target and reset its frame. This relies on target being set,
	  // as spawn always does.
	  target.clearFlags(8);
	  target.chooseFrame(6);
	  break;
	case 3:
	  BitmapFont.playSound(3, 1);
	  GameCanvas.addEvent(512, this);
	  attributes[2] = 5;
	  target.clearFlags(4);
	  target.chooseFrame(6);
	  break;
	}
      }
      break;
    case 0:
      setPosture(true);
      path = null;
      attributes[2] = !useDefault ? timer : 30;
      facing = 1;
      chooseFrame(2);
      attributes[29] = 0;
      detachTarget();
      if (groupId != 0) {
	int index;
	// Finds the first kind 6 unit sharing this groupId. Reaching unitCount means none exists, and
	// slot 0 is never used.
	for (index = 0;
	     (index < GameCanvas.unitCount
	      && (GameCanvas.units[index].kind != 6
		  || GameCanvas.units[index].groupId != groupId));
	     index++) {
	}
	if (index > 0 && index < GameCanvas.unitCount
	    && !GameCanvas.units[index].hasMask(32768)) {
	  // When that unit's attributes[4] still equals attributes[3], attributes[2] is first copied
	  // from attributes[1], then attributes[4] counts down.
	  if (GameCanvas.units[index].attributes[4]
	      == GameCanvas.units[index].attributes[3])
	    GameCanvas.units[index].attributes[2]
	      = GameCanvas.units[index].attributes[1];
	  GameCanvas.units[index].attributes[4]--;
	}
      }
      if (!flagged) {
	// A unit with no partner, and of a kind other than 15 and 2, allocates a slot using
	// attributes[15] - 1 at its position.
	if (partner == null && kind != 15 && kind != 2)
	  if (GameCanvas.allocateSlot(7, attributes[15] - 1, -1, posX,
				      posY + 1))
	    GameCanvas.units[GameCanvas.unitCount - 1].burstActive = true;
	GameCanvas.score += attackTable[0][kind][4];
	GameCanvas.stats[6] += attackTable[0][kind][4];
      }
      break;
    default:
      break;
    }
    // The level completes only if the game is not over and no unit with flag 32768 remains.
    if (hasMask(65536)) {
      clearMask(65536);
      if (!GameCanvas.gameOver
	  && GameCanvas.findByFlag(32768) == null)
	GameCanvas.levelDone = true;
    }
  }

  public final void useAbility(int source, boolean boost, boolean special,
			       int pushX, int pushY)
  {
    // Nothing happens to units whose attributes[0] is already at zero, or to flagged units outside
    // phase 2.
    if (attributes[0] > 0 && (!flagged || GameCanvas.phase == 2)
	&& !hasMask(16384) && !hasFlag(-1073741824)) {
      boolean hits = special || attackTable[8][source][1] == 1;
      boolean knockback
	= pushX != 0 || pushY != 0;
      // Knockback needs a non-zero push, state 0, and either a special hit or a source above 1.
      knockback &= state == 0;
      knockback &= special || source > 1;
      int damage = attackTable[special ? 6 : 8][source][!special
							? boost ? 10 : 2
							: 6];
      int knockbackTime
	= attackTable[!special ? 8 : 6][source][!special ? 6 : 7];
      // Mask 2097152 blocks damage except from non-special sources 6, 7 and 8.
      if (!hasMask(2097152)
	  || !special && (source == 8 || source == 6 || source == 7)) {
	switch (state) {
	case 0:
	  // Integer division: damage 12 becomes 2.
	  if (GameCanvas.halfDamage)
	    damage /= 5;
	  if (GameCanvas.immune)
	    damage = 0;
	  // Flagged units take damage only when bypassCost is off and phase is not 5.
	  if (!flagged
	      || flagged && !GameCanvas.bypassCost && GameCanvas.phase != 5)
	    attributes[0] -= damage;
	  if (!flagged)
	    attributes[29] = 45;
	  break;
	case 4:
	  if (hits) {
	    attributes[0] -= damage;
	    if (attributes[0] > 0) {
	      // A hit that leaves attributes[0] positive redraws each stored tile and advances its id
	      // to nextTile. Tiles without a successor keep their id.
	      for (int entry = path.length / 3 - 1; entry >= 0; entry--) {
		int tile = path[entry * 3 + 2];
		if (tile != -1) {
		  int tileX = path[entry * 3 + 0];
		  int tileY = path[entry * 3 + 1];
		  int nextTile = BitmapFont.nextTile(tile);
		  if (nextTile != -1) {
		    BitmapFont.drawTile(BitmapFont.tileImage(tile),
					tileX << 12, tileY << 12, true);
		    (new StringBuffer().append("Replacing tile ").append(tile)).append
		      (" with tile ").append(nextTile).toString();
		    path[entry * 3 + 2] = nextTile;
		  }
		}
	      }
	      GameCanvas.findByFlag(8388608);
	      BitmapFont.flush();
	    }
	  }
	  break;
	default:
	  attributes[0] -= damage;
	  break;
	}
      }
      // A lethal hit from source 0 or 1 on a state 0 unit without flag 64 forces knockback.
      if (damage != 0 && attributes[0] <= 0 && !hasFlag(64)
	  && state == 0 && source <= 1)
	knockback = true;
      // At half of attributes[1] or below, a mask 128 unit sets flag 8192. steerTowards then heads
      // to attributes[7] and [8] instead of following a path.
      if (attributes[0] <= attributes[1] >> 1 && hasMask(128)) {
	setFlags(8192);
	path = null;
      }
      if (attributes[0] <= 0 && (state == 4 || state == 2 || isBuilt())) {
	// State 6 kinds 28 and above are not removed at once, except by special source 27. They set
	// attributes[9] to 7 instead.
	if (state != 6 || kind < 28 || special && source == 27)
	  act(-1);
	else
	  attributes[9] = 7;
      } else if (state == 6 && attributes[0] > 0
		 && attributes[0] < attributes[1]
		 && (kind == 28 || kind == 29 || kind == 30))
	chooseFrame(3);
      if (damage != 0
	  && (knockback
	      || (state == 0 && attributes[0] <= 0 && !hasFlag(-1073741824)))) {
	if (!active)
	  knockbackTime = 0;
	if (hasMask(2097152)) {
	  resetPartner();
	  clearMask(32);
	}
	setPosture(false);
	setFlags(65);
	chooseFrame(54);
	attributes[4] = pushX;
	attributes[5] = pushY;
	// Inactive units get no knockback time. Flagged units get half, so 10 becomes 5.
	attributes[21] = flagged ? knockbackTime >> 1 : knockbackTime;
      }
    }
  }

  private void steerTowards(int dx, int dy, int dist, boolean chase,
			    boolean keepPath)
  {
    int last;
    if (path != null)
      last = path.length - 1;
    else
      last = -1;
    // Trailing reached entries are skipped. When chasing, entries are cleared from the end until
    // one matches GameCanvas.lastTile, and if none does the path is dropped and orders reset.
    if (!hasFlag(8192) && !hasMask(32)) {
      while (last >= 0 && path[last] == -1)
	last--;
      if (chase && last >= 0
	  && GameCanvas.lastTile != path[last] - 1) {
	while (last >= 0
	       && (path[last] - 1 != GameCanvas.lastTile
		   && path[last] != -1))
	  path[last--] = -1;
	if (last < 0 || path[last] == -1) {
	  path = null;
	  resetOrders();
	}
      }
    }
    // index stays -1 while no waypoint has been found.
    int index = -1;
    for (;;) {
      int previous = index;
      if (index == -1)
	index = 0;
      // Find the next unreached waypoint; stay on the previous one if none is left
      for (;; index++) {
	if (path == null || index >= path.length) {
	  index = previous;
	  break;
	}
	if (path[index] != -1)
	  break;
      }
      if (previous == index || index == -1) {
	if (chase) {
	  switch (attributes[14]) {
	  case 2:
	  case 3:
	    // Chase modes 2 and 3 with a target keep only x when it is the smaller component,
	    // otherwise only y. Without a target they may aim at the player's collision centre.
	    if (ImageCache.abs(dx) < ImageCache.abs(dy) && target != null) {
	      dy = 0;
	      if (dx != 0)
		dist = dx;
	      else
		dist = 1;
	    } else if (target == null) {
	      if (target == null && attributes[12] == 0
		  || attributes[13] == 4) {
		dx = (GameCanvas.player.posX + GameCanvas.player.bounds[0]
		      - (posX + bounds[0]));
		dy = (GameCanvas.player.posY + GameCanvas.player.bounds[1]
		      - (posY + bounds[1]));
		dist = ImageCache.distance(dx, dy);
	      }
	    } else {
	      dx = 0;
	      if (dy != 0)
		dist = dy;
	      else
		dist = 1;
	    }
	    break;
	  default:
	    if (target == null) {
	      clearFlags(1);
	      path = null;
	      dy = 0;
	      dist = 1;
	      dx = 0;
	    }
	    break;
	  }
	}
	// Flag 8192 overrides everything above and aims at attributes[7] and [8].
	if (!hasFlag(8192)) {
	  if (chase) {
	    if (!keepPath && attributes[12] != 0
		&& attributes[30] <= 0) {
	      path = null;
	      attributes[11] = 0;
	    }
	  } else
	    path = null;
	} else {
	  dx = attributes[7] - posX;
	  dy = attributes[8] - posY;
	  dist = ImageCache.distance(dx, dy);
	}
	break;
      }
      int offX
	= (GameCanvas.obstacles[path[index] - 1].x - (posX + bounds[0]));
      int offY
	= (GameCanvas.obstacles[path[index] - 1].y - (posY + bounds[1]));
      // A waypoint counts as reached once the centre offset plus half size fits within 4096 on
      // both axes. An offX of 3000 with bounds[2] 1200 gives 4200, so steering continues.
      if (ImageCache.abs(offX) + bounds[2] > 4096
	  || ImageCache.abs(offY) + bounds[3] > 4096) {
	dist = ImageCache.distance(offX, offY);
	dx = offX;
	dy = offY;
	break;
      }
      path[index] = -1;
    }
    // Guards the divisions below. A speed of 512 with dx 300, dy 400 and dist 500 gives velocities
    // 307 and 409.
    if (dist == 0)
      dist = 1;
    attributes[4] = attributes[6] * dx / dist;
    attributes[5] = attributes[6] * dy / dist;
    attributes[9] = sideOf(attributes[4], attributes[5]);
    if (target != null)
      target.clearMask(1);
  }
}
