package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A single pooled game object with its sprites, attribute values and the state that
 * controls its behaviour and interactions: bit flags and a mask word, a position, box
 * extents, a path sequence and an attribute array that the methods use as numbered
 * registers. Command methods such as queueMove, attackOrder, holdPosition and fireAt check
 * and set bits in flags, write attributes 4, 5, 9 and 10, and end by picking a frame.
 * setPosture clears the movement bits 2 to 32, and updateActive recomputes visibility from
 * the view rectangle. Partner methods copy positions and directions between two linked
 * units. reset returns the object to a reusable blank, after which attributes must be set
 * again before most methods run.
 *
 * Models one game object whose integer state decides how it is set up, animated, tested for
 * contact and drawn. initialize reads the row attackTable[state][kind], makes an attributes array
 * sized for that state and fills it, then applies the caller's options, mask, frame and facing.
 * chooseFrame turns a requested frame into a sprite frame from state, kind, flags and partner.
 * attackTarget tests whether another unit is within reach and records contacts in partner or in
 * mask bits, applyPickup copies a pickup's effect into this unit or into GameCanvas, and draw renders
 * sprite, overlay, health bar and icons. initialize must run before the other methods, because
 * they read attributes and sprite.
 *
 * Game entities with their state in public fields and in an attributes array, using coordinates in
 * 8-bit fixed point. spawn creates a child unit through GameCanvas.createSprite and takes it from
 * the last used slot. loadAnimation fills bounds and hitBox from sprite frames 0 and 1. useAbility
 * subtracts damage read from attackTable from attributes[0], calls act(-1) once that reaches zero
 * for removable units, and can start a knockback. act runs the per-state end handling: scoring,
 * sounds, events and the level-completion check. steerTowards consumes path waypoints and turns
 * the chosen direction into velocity attributes[4] and [5], scaled by attributes[6].
 *
 * Advances one game unit by a single frame, driving all of its behaviour from integer slots in
 * attributes and from bits tested through hasFlag and hasMask. tick first counts down the timer
 * slots that match the current state, animates the sprites and, for a flagged unit, shifts its
 * position into the shared static buffer that other units read as a delayed aim point. It then
 * runs a decision block that picks between engaging and moving. Next it walks the 32 flag bits
 * from lowest to highest to run movement, wall collision, firing and timer-driven changes. It ends
 * with a flagged unit's automatic fire and regeneration.
 */
public final class Unit {
    /**
     * Three (x, y) pairs shared by all units, newest at indices 0 and 1. Each tick of a flagged
     * unit shifts the pairs back one slot, so indices 4 and 5 hold that unit's position from two
     * calls earlier. Other units aim at buffer[4]/buffer[5] plus GameCanvas.curSprite.bounds.
     */
	public static final int[] buffer = new int[6];
  /**
   * Indexed as [state][kind][column]. Row 8 supplies damage (column 2, or 10 when boosted) and
   * knockback time (column 6). Row 6 supplies special damage (column 6) and time (column 7). Row 0
   * column 4 is the score for clearing a unit.
   */
	public static final int[][][] attackTable;
    /**
     * Indexed [effectRow][direction 0..7][0 for x, 1 for y]. Entries are shifted left by 8 before
     * being added to a position, so they are stored 256 times smaller than position units.
     */
	public static final int[][][] dirOffsets;
	public static final int[][] emptyRows;
    /**
     * Selects which timers count down and which branches run; states 0 and 2 count the most
     * timers, state 6 has its own spawner, and state 8 moves inside a radius.
     */
	public int state = -1;
    /**
     * Advanced every tick except for a kind 4 unit in state 8; tick also sets sprite.flags bit 0 on
     * side shots and bit 1 while an expiring unit is in its last 15 ticks.
     */
	public BitmapFont sprite;
	public boolean flagged;
	public Unit target;
	/**
	 * Set by attackTarget when this unit touches a unit of a matching state or kind; draw and
	 * chooseFrame read its state, kind and attributes.
	 */
	public Unit partner;
	public boolean active;
    /**
     * Chooses per-kind rules in tick: kind 6 in state 6 spawns bursts, kind 4 in state 8 keeps its
     * sprite still, kinds 3, 5, 6, 7 and 8 ignore barriers, and kind 2 with weapon row 11 fires at
     * its aim point.
     */
	public int kind = -1;
    /**
     * Indices 0 and 1 offset the box centre from posX/posY, and indices 2 and 3 are the half width
     * and half height; collision and aiming measure from posX + bounds[0] and posY + bounds[1].
     */
	public int[] bounds;
	public BitmapFont overlay;
    /**
     * A state 6 unit counts attributes[2] down only while this is true, and a kind 6 unit spawns
     * only while it is true; a finished burst with mask 32768 sets it back to false.
     */
	public boolean burstActive;
    /**
     * Copied onto a unit spawned by a kind 6 burst unless mask 32768 is set.
     */
	public int groupId = -1;
    /**
     * Same layout as bounds; the aim point in attributes[17]/[18] counts as on target once it lies
     * strictly inside this box around the target's position.
     */
	public int[] hitBox;
    /**
     * Together with locked, makes weapon rows 2, 3 and 27 alternate between a straight shot and a
     * shot turned by emptyRows[row][5], with the side of the turn flipping on every turned shot.
     */
	public boolean alternate;
	public int posX;
    /**
     * Slots used by tick include: 0 lowered by barriers and raised by regeneration up to slot 1; 2
     * a countdown; 4 and 5 the per-tick velocity; 6 a speed cap; 7 and 8 an anchor point; 9 the
     * facing; 10 the aim direction; 15 the key into emptyRows; 19 a reload counter where -1 means
     * ready.
     */
	public int[] attributes;
	public int posY;
    /**
     * Each entry is a blip number plus one, so path[i] - 1 indexes GameCanvas.actors; an entry of
     * -1 marks a waypoint that has been reached or dropped. A null path means no route is set. In
     * state 4 the path instead holds triples of tile x, tile y and tile id.
     */
	public int[] path;
	public boolean locked;
	public int offsetX;
	public int offsetY;
	public int facing = -1;
	/**
	 * Bit set read by hasFlag; 0x40000000 forces the unit active and Integer.MIN_VALUE marks it
	 * released.
	 */
	public int flags;
	public int specState;

	/**
	 * Returns 0 or 2 when the horizontal distance dominates and 3 or 1 otherwise; ties go to the
	 * vertical branch. Example: (5, -3) gives 0, and (-2, 4) gives 3.
	 */
	public static int sideOf(int dx, int dy) {
		int absX = ImageCache.abs(dx);
		int absY = ImageCache.abs(dy);
		if (absX > absY) {
			return dx > 0 ? 0 : 2;
		}
		return (dy > 0) ? 3 : 1;
	}

	public static String debugString() {
		return "NO-DEBUG-STRING";
	}

	public static void yieldThread() {
		Thread.yield();
	}

	public Unit() {
		this.bounds = new int[4];
		this.hitBox = new int[4];
		this.alternate = true;
	}

	/**
	 * Reads a table of values from a string, starting at the given offset. The
	 * first char is the value count, the second the bit width; values above
	 * the width's maximum are stored as negative numbers.
	 */
	public static int[] parseTable(int offset, String s) {
		// The count and the bit width come from the first two chars. With width 4, maxValue is 15,
		// so a char of 20 is stored as 15 - 20 = -5.
		int count = s.charAt(offset++);
		int maxValue = (1 << s.charAt(offset++)) - 1;
		int[] values = new int[count];
		for (int index = 0; index < count; index++) {
			values[index] = s.charAt(offset++);
			if (values[index] > maxValue) {
				values[index] = maxValue - values[index];
			}
		}
		return values;
	}

	public final void clearFlags(int i) {
		flags &= ~i;
	}

	public final void clearMask(int i) {
		specState &= ~i;
	}

	public final void setMask(int i) {
		specState |= i;
	}

	public final void setFlags(int i) {
		flags |= i;
	}

	public final void issueCommand(int command, boolean flag, int x, int y) {
		useAbility(command, flag, false, x, y);
	}

	public final boolean engageWithStyle(Unit enemy, int reach) {
		return attackTarget(enemy, reach, false);
	}

	public final boolean engageDefault(Unit enemy) {
		return attackTarget(enemy, 0, false);
	}

	/**
	 * 22592 is 0x4000 | 0x1000 | 0x800 | 0x40, so any one of those four bits makes the unit busy.
	 */
	public final boolean isBusy() {
		return hasFlag(22592);
	}

	private boolean isMoving() {
		return hasFlag(2) || hasFlag(4) || hasFlag(8) || hasFlag(16);
	}

	public final boolean isActiveInMode6() {
		return active && state == 6 && kind >= 26 && burstActive;
	}

	public final boolean isActiveInMode0() {
		// -1073741824 is 0xC0000000, so either the forced-active bit or the released bit set by
		// releaseSelection makes this false.
		return active && state == 0 && !hasFlag(-1073741824) && burstActive;
	}

	public final boolean isActiveInMode4() {
		return active && state == 4 && !hasFlag(1073741824) && !hasFlag(Integer.MIN_VALUE);
	}

	public final boolean isMobileMode() {
		return state == 0 || state == 8 || state == 7 || state == 2;
	}

	public final boolean hasMask(int i) {
		return (specState & i) != 0;
	}

	public final boolean hasFlag(int i) {
		return (flags & i) != 0;
	}

	public final void clearPartnerFlag() {
		partner.clearFlags(2);
	}

	/**
	 * Reverses swapWithPartner using the point it saved in attributes 7 and 8, so it is only
	 * meaningful after a swap; partner must still be non-null.
	 */
	public final void restoreFromPartner() {
		posX = attributes[7];
		posY = attributes[8];
		clearMask(0x200000);
		partner.clearFlags(2);
		partner.partner = null;
		partner.chooseFrame(6);
	}

	public final void stopAction() {
		// 768 is 256 | 512; clearing both first lets setPosture pick a frame before it is
		// overridden by frame 6.
		clearFlags(768);
		setPosture(false);
		setMask(2);
		chooseFrame(6);
	}

	public final void clearParams() {
		attributes[4] = 0;
		attributes[5] = 0;
		clearFlags(1);
	}

	private void computeDefaultPath() {
		computePath(-1, -1);
	}

	public final void resetPosture() {
		setPosture(true);
	}

	public final void actIdle() {
		act(-1);
	}

	/**
	 * The delta stored in attributes 4 and 5 is what clampPosition adds to the centre each step,
	 * and flag 2048 keeps fireAt from clearing it.
	 */
	private void setCommandParams(int velocityX, int velocityY, boolean flag) {
		clearFlags(2);
		clearMask(2);
		setFlags(2048);
		attributes[4] = velocityX;
		attributes[5] = velocityY;
		chooseFrame(flag ? 82 : 70);
	}

	public final void queueMove(int direction, int velocityX, int velocityY) {
		// A move is refused while busy or while any of flags 4, 8 or 16 is set, so an active fire
		// (16) blocks it.
		if (isBusy() || hasFlag(16) || hasFlag(4) || hasFlag(8)) {
			return;
		}
		// Flag 1 makes setPosture choose frame 18 and is cleared again by clearParams or by
		// computePath in phase 8.
		setFlags(1);
		attributes[9] = direction;
		attributes[4] = velocityX;
		attributes[5] = velocityY;
		chooseFrame(18);
	}

	public final void attackOrder(int direction, int action) {
		// isMoving covers flags 2, 4, 8 and 16, so any movement or fire in progress drops the
		// order.
		if (isMoving()) {
			return;
		} else {
			attributes[9] = direction;
			attributes[10] = direction;
			// Swaps flag 256 for 512; setPosture skips frame selection while either is set.
			clearFlags(256);
			setFlags(512);
			GameCanvas.addFlag(64, this);
			chooseAction(action);
			chooseFrame(10);
			return;
		}
	}

	public final void holdPosition() {
		clearMask(2);
		clearParams();
		setPosture(false);
		clearFlags(4);
		setFlags(256);
		detachTarget();
		chooseFrame(58);
	}

	public final void idleIfReady() {
		// A positive attributes[19] postpones the idle; setPosture writes -1 there, which lets
		// this pass.
		if (attributes[19] > 0) {
			return;
		} else {
			setPosture(false);
			clearFlags(512);
			setFlags(256);
			detachTarget();
			chooseFrame(58);
			return;
		}
	}

	private void beginApproach() {
		// Takes columns 3 and 2 of the emptyRows row chosen by attributes[15]; callers may
		// overwrite attributes[20] afterwards.
		attributes[20] = emptyRows[attributes[15]][3];
		attributes[16] = emptyRows[attributes[15]][2];
		setFlags(32);
		// Flag 32 replaces flag 2, so chooseAction's own setFlags(2) is undone here.
		clearFlags(2);
		if (target != null) {
			if (attributes[10] != -1) {
				attributes[9] = attributes[10];
			}
			chooseFrame(86);
		}
	}

	public final void swapWithPartner() {
		// Saves this unit's own centre in attributes 7 and 8 for restoreFromPartner, then takes
		// the partner's centre and direction; mask 0x200000 marks the swapped state.
		attributes[7] = posX;
		attributes[8] = posY;
		clearParams();
		posX = partner.posX;
		posY = partner.posY;
		setMask(0x200000);
		attributes[9] = attributes[10] = partner.attributes[9];
		partner.partner = this;
		partner.chooseFrame(6);
		if (kind != 0) {
			clearMask(32);
		}
	}

	private void detachTarget() {
		if (target != null) {
			target.clearMask(1);
			target = null;
		}
	}

	/**
	 * Reset all properties of this object, so that it can be used again
	 * for another object.
	 */
	public final void reset() {
		// Drop the links to other objects.
		if (target != null) {
			// In mode 8 the target's mask bit 1 is left set while the link is still dropped.
			if (state != 8) {
				target.clearMask(1);
			}
			target = null;
		}
		if (partner != null) {
			partner = null;
		}

		state = -1;
		kind = -1;
		groupId = -1;
		flags = 0;
		specState = 0;
		posX = 0;
		posY = 0;
		offsetX = 0;
		offsetY = 0;
		// The arrays made by the constructor are zeroed in place rather than replaced, so they are
		// never null after construction.
		for (int i = 0; i < 4; i++) {
			bounds[i] = 0;
			hitBox[i] = 0;
		}
		facing = -1;
		flagged = false;
		active = false;
		burstActive = false;
		// After this, any method that reads attributes throws NullPointerException until a new
		// array is assigned.
		attributes = null;
		path = null;
		if (sprite != null) {
			sprite = BitmapFont.releaseView(sprite);
		}
		if (overlay != null) {
			overlay = BitmapFont.releaseView(overlay);
		}
	}

	public final int scaleByMode(int mode, int amount) {
		// attributes[10] wins unless it is -1. Directions 0 and 2 answer mode 0 and directions 1
		// and 3 answer mode 1. Example: with [10] = -1, [9] = 2, mode 0 and amount 5 the result is
		// -5, and mode 1 gives 0.
		if (attributes[10] == -1) {
			if (attributes[9] == 0 && mode == 0) {
				return amount;
			}
			if (attributes[9] == 1 && mode == 1) {
				return -amount;
			}
			if (attributes[9] == 2 && mode == 0) {
				return -amount;
			}
			if (attributes[9] == 3 && mode == 1) {
				return amount;
			}
		} else {
			if (attributes[10] == 0 && mode == 0) {
				return amount;
			}
			if (attributes[10] == 1 && mode == 1) {
				return -amount;
			}
			if (attributes[10] == 2 && mode == 0) {
				return -amount;
			}
			if (attributes[10] == 3 && mode == 1) {
				return amount;
			}
		}
		return 0;
	}

	/**
	 * Calculates if the line intersects the edges of the object.
	 * 
	 * @param sourceX
	 *            - The 'x' start position of the line.
	 * @param sourceY
	 *            - The 'y' start position of the line.
	 * @param destX
	 *            - The 'x' end position of the line.
	 * @param destY
	 *            - The 'y' end position of the line.
	 * @param useHitBox
	 *            - Uses the hit box when true, the bounds otherwise.
	 * @return Returns the intersection point of the edge where an intersection
	 *         occurred. Returns null if there is no intersection point.
	 */
	public final int[] findSlot(int sourceX, int sourceY, int destX, int destY, boolean useHitBox) {
		int offsetX = 0;
		int offsetY = 0;
		int halfWidth = 0;
		int halfHeight = 0;
		
		// Index 2 and 3 are half extents: each edge lies at the centre plus offset, plus or minus
		// halfWidth or halfHeight.
		if (useHitBox) {
			offsetX = hitBox[0];
			offsetY = hitBox[1];
			halfWidth = hitBox[2];
			halfHeight = hitBox[3];
		} else {
			offsetX = bounds[0];
			offsetY = bounds[1];
			halfWidth = bounds[2];
			halfHeight = bounds[3];
		}

		// The edges are tried in a fixed order (left, right, top, bottom) and the first hit is
		// returned, not the nearest one. A vertical line skips the side edges, and a zero-length
		// line returns null.
		boolean spansX = ((destX - sourceX) != 0);
		boolean spansY = ((destY - sourceY) != 0);

		int[] intersectionPoint = null;

		if (spansX) {
			// Border left.
			intersectionPoint = ImageCache.lineIntersection(sourceX, sourceY, destX, destY, (posX + offsetX) - halfWidth, (posY + offsetY) + halfHeight, (posX + offsetX) - halfWidth, (posY + offsetY) - halfHeight);
			if (intersectionPoint != null) {
				return intersectionPoint;
			}
			// Border right.
			intersectionPoint = ImageCache.lineIntersection(sourceX, sourceY, destX, destY, (posX + offsetX) + halfWidth, (posY + offsetY) + halfHeight, (posX + offsetX) + halfWidth, (posY + offsetY) - halfHeight);
			if (intersectionPoint != null) {
				return intersectionPoint;
			}
		}
		if (spansY) {
			// Border top.
			intersectionPoint = ImageCache.lineIntersection(sourceX, sourceY, destX, destY, (posX + offsetX) - halfWidth, (posY + offsetY) - halfHeight, (posX + offsetX) + halfWidth, (posY + offsetY) - halfHeight);
			if (intersectionPoint != null) {
				return intersectionPoint;
			}
			// Border bottom.
			intersectionPoint = ImageCache.lineIntersection(sourceX, sourceY, destX, destY, (posX + offsetX) - halfWidth, (posY + offsetY) + halfHeight, (posX + offsetX) + halfWidth, (posY + offsetY) + halfHeight);
			if (intersectionPoint != null) {
				return intersectionPoint;
			}
		}

		return null;
	}

	/**
	 * Writes every valid entry of the path into the screen buffer.
	 * 
	 * @param draw
	 *            - Writes the entry values when true, -1 otherwise.
	 * @return Returns the amount of entries written.
	 */
	public final int markEntries(boolean draw) {
		int tileX;
		int tileY;
		int markerCount = 0;

		int entry;
		// path holds (x, y, tile) triples, walked from last to first; a length of 6 visits
		// triples 1 and then 0.
		for (entry = ( path.length / 3 ) - 1 ; entry >= 0; entry--) {

			int tile = path[(entry * 3) + 2];
			if (tile == -1) {
				// Not valid.
				continue;
			}

			markerCount++;

			tileX = path[(entry * 3) + 0];
			tileY = path[(entry * 3) + 1];

			// The map is stored column by column: x steps by the map's height.
			BitmapFont.tileOverrides[tileY + (tileX * BitmapFont.mapHeight)] = (short) (draw ? tile : -1);
		}

		return markerCount;
	}

	public final int findHitIndex(Unit enemy) {
		if (enemy.hasMask(8192)) {
			// Reads the enemy's attributes after the first four slots as segments of four values
			// (x1, y1, x2, y2). A length of 12 gives two segments, tested at index 1 and then 0,
			// so the higher index wins.
			for (int segment = ( enemy.attributes.length - 4 ) / 4 - 1; segment >= 0; segment--) {
				int x1 = enemy.attributes[4 + (segment * 4) + 0];
				int y1 = enemy.attributes[4 + (segment * 4) + 1];
				int x2 = enemy.attributes[4 + (segment * 4) + 2];
				int y2 = enemy.attributes[4 + (segment * 4) + 3];

				// In mode 8 the segment is tested against this unit's own step vector from its
				// centre; otherwise it is tested against its bounds box.
				if (((((state == 8) ? 
					ImageCache.lineIntersection(x1, y1, x2, y2, posX, posY, posX + attributes[4], posY + attributes[5])
					: 
					findSlot(x1, y1, x2, y2, false) 
				)) != null)) {
					return segment;
				}
			}
		}
		return -1;
	}

	private void clampPosition() {
		// The step is applied before clamping. Outside mode 8 x is kept within half the width of
		// the map edges, and the y limits add fixed margins.
		posX += attributes[4];
		posY += attributes[5];
		if (state != 8) {
			int minX = BitmapFont.boundLeft + bounds[2];
			int maxX = BitmapFont.boundRight - bounds[2];
			int minY = BitmapFont.boundTop + 10240;
			int maxY = BitmapFont.boundBottom + 5120;
			posX = ImageCache.clamp(posX, minX, maxX);
			posY = ImageCache.clamp(posY, minY, maxY);
		} else if (attributes[4] == 0 && attributes[5] == 0) {
			act(-1);
		}
	}

	public final void releaseSelection() {
		// This top bit makes isActiveInMode0 and isActiveInMode4 return false from now on.
		setFlags(Integer.MIN_VALUE);
		
		if (flagged && GameCanvas.phase != 6) {
			GameCanvas.cursorImage = BitmapFont.addView(3);
			GameCanvas.nextPhase = 6;
		}
		
		if (state == 4) {
			GameCanvas.addFlag(0x100000, this);
			BitmapFont.fillRow();
		}
		if (state == 7 && kind == 12
				&& (GameCanvas.selected != null && groupId == GameCanvas.selected.groupId || groupId == 5000)
				&& burstActive) {
			Unit shadow = spawn(posX, posY, 0, 0, 0, 10, -1);
			if (shadow != null) {
				shadow.burstActive = true;
				GameCanvas.addFlag(512, shadow);
			}
			// Each released unit of this kind lowers the shared selection count, and the selection
			// is cleared when it reaches zero.
			if (--GameCanvas.selectionCount <= 0) {
				GameCanvas.selected = null;
			}
		}

		if (this == GameCanvas.hovered) {
			GameCanvas.hovered = null;
		}
	}

	public final void assignPartnerMode(int level) {
		// The pairs (kind 0, level 1), (1, 3), (2, 0) and (3, 2) are refused. Example: partner
		// kind 2 with level 0 returns with nothing changed.
		if ((partner.kind == 0 && level == 1) ||
				(partner.kind == 1 && level == 3) ||
				(partner.kind == 2 && level == 0) ||
				(partner.kind == 3 && level == 2)) {
			return;
		}
		partner.attributes[9] = level;
		partner.attributes[10] = level;
		attributes[9] = level;
		attributes[10] = level;
		partner.setFlags(2);
	}

	private void chooseAction(int action) {
		// The approach branch needs the unit unflagged, not in mode 2 and with neither flag 2 nor
		// 32 set. Actions other than 6 and 8 add no extra bit.
		if ((!flagged && state != 2) &&
				(!hasFlag(2) && !hasFlag(32))) {

			switch (action) {
				case 6:
					clearParams();
					setFlags(4);
					break;
				case 8:
					clearParams();
					setFlags(8);
			}
			setFlags(2);

			beginApproach();
			// Overrides the value beginApproach just copied into attributes[20].
			attributes[20] = 7;
		} else {

			if (attributes[19] == -1 && !hasFlag(32)) {
				setFlags(2);
			}

		}
	}

	public final void setPosture(boolean fromUser) {
		// The posture counters reset only for attributes[15] below 6 or a flagged unit. Resetting
		// attributes[10] to -1 makes scaleByMode fall back to attributes[9].
		if (attributes[15] < 6 || flagged) {
			attributes[19] = -1;
			attributes[20] = 0;
		}
		attributes[10] = -1;
		if (fromUser) {
			attributes[16] = emptyRows[attributes[15]][2];
		}
		clearFlags(2);
		clearFlags(4);
		clearFlags(8);
		clearFlags(16);
		clearFlags(32);
		// Frame choice: 18 when a move is queued, 89 when attributes[15] is 11 without mask
		// 0x4000, otherwise 6.
		if (!hasFlag(512) && !hasFlag(256)) {
			int frameNo = 6;
			if (hasFlag(1)) {
				frameNo = 18;
			} else {
				if (attributes[15] == 11 && !hasMask(0x4000)) {
					frameNo = 89;
				}
			}
			chooseFrame(frameNo);
		}
	}

	/**
	 * Calculates a new path to follow. The path is stored inside the object.
	 * 
	 * @param fromBlip
	 *            - The blip the path starts at, or -1 to search for the nearest one.
	 * @param toBlip
	 *            - The blip the path ends at, or -1 to search for the nearest one.
	 */
	private void computePath(int fromBlip, int toBlip) {

		// In phase 8 with attributes[12] at zero no path is built and the queued-move flag is
		// dropped.
		if (GameCanvas.phase == 8 && attributes[12] == 0) {
			clearFlags(1);
			return;
		}

		if (fromBlip != -1 && toBlip != -1) {
			path = BitmapFont.pathBetween(fromBlip, toBlip);
		} else {

			// Determine the entries closest to this object and to its target.
			int destDistance = -1;
			int nearestBlip = -1;
			int destBlip = -1;
			int nearestDistance = -1;

			boolean trackCommandTarget = hasMask(32) && ( target != null );

			for (int blip = 0; blip < GameCanvas.blipCount; blip++) {

				// Strict comparisons keep the first of equal distances. With blipCount 0 both
				// indices stay -1 and are passed on as they are.
				int dist = ImageCache.distance(posX - GameCanvas.actors[blip].frameIndex, posY - GameCanvas.actors[blip].flags);
				if (nearestDistance == -1 || dist < nearestDistance) {
					nearestBlip = blip;
					nearestDistance = dist;
				}

				if (!hasFlag(8192)) {
					if (trackCommandTarget) {
						int distTarget = ImageCache.distance(target.posX - GameCanvas.actors[blip].frameIndex, target.posY - GameCanvas.actors[blip].flags);
						if (destDistance == -1 || distTarget < destDistance) {
							destDistance = distTarget;
							destBlip = blip;
						}
					}
				} else {
					// Under flag 8192 the destination is the point saved in attributes 7 and 8
					// rather than the target.
					int distTarget = ImageCache.distance(attributes[7] - GameCanvas.actors[blip].frameIndex, attributes[8] - GameCanvas.actors[blip].flags);
					if (destDistance == -1 || distTarget < destDistance) {
						destDistance = distTarget;
						destBlip = blip;
					}
				}
			}

			// Without a tracked target or flag 8192 the destination is always
			// GameCanvas.lastTile.
			if (!trackCommandTarget && !hasFlag(8192)) {
				destBlip = GameCanvas.lastTile;
			}

			path = BitmapFont.pathBetween(nearestBlip, destBlip);
		}
	}

	/**
	 * Issues a command to the given object towards the located position.
	 * 
	 * @param enemy
	 *            - The object that receives the command.
	 * @param dx
	 *            - The 'x' offset towards the object; locate scales it to the push length.
	 * @param dy
	 *            - The 'y' offset towards the object; locate scales it to the push length.
	 */
	private void fireAt(Unit enemy, int dx, int dy) {
		// Flag 16 makes this fire once until it is cleared by setPosture. It also blocks queueMove
		// and attackOrder while set.
		if (!hasFlag(16)) {
			int[] entryPoint = GameCanvas.locate(attackTable[8][9][5],
					dx, dy);
			enemy.issueCommand(9, false, entryPoint[0], entryPoint[1]);
			enemy.attributes[11] = 2;
			setFlags(16);
			// Writes index 36, so attributes must hold at least 37 entries here.
			attributes[36] = 7;

			// A delta from setCommandParams (flag 2048) or flag 4096 is kept; otherwise the step
			// is cleared.
			if (!hasFlag(2048) && !hasFlag(4096)) {
				clearParams();
			}
			chooseFrame(78);
		}
	}

	/**
	 * Updates whether the object is active within the current view.
	 */
	public final void updateActive() {
		// The forced-active bit wins even when burstActive is false. Without burstActive, active
		// is left unchanged rather than cleared.
		if (hasFlag(0x40000000)) {
			active = true;
			return;
		}
		if (!burstActive) {
			return;
		}

		switch (state) {
			case 0: {
				boolean onScreen = ImageCache.rectOverlap(
										BitmapFont.screenCol((posX - offsetX)),
										BitmapFont.screenRow((posY - offsetY)),
										sprite.getRegionWidth(),
										sprite.getRegionHeight(),
										ScreenConfig.viewX, 
										ScreenConfig.viewY, 
										ScreenConfig.viewW, 
										ScreenConfig.viewH);
				// Mask 0x1000 always hides the unit. Off screen it stays visible only for
				// attributes[15] 11 or kind 2, and then only without mask 16384.
				boolean hidden = !onScreen && (attributes[15] != 11 && kind != 2 || hasMask(16384)) || hasMask(0x1000);
				active = !hidden;
				break;
			}
			case 2:
				active = ImageCache.rectOverlap(
										BitmapFont.screenCol((posX - offsetX)),
										BitmapFont.screenRow((posY - offsetY)),
										sprite.getRegionWidth(),
										sprite.getRegionHeight(),
										ScreenConfig.viewX, 
										ScreenConfig.viewY, 
										ScreenConfig.viewW, 
										ScreenConfig.viewH);
				break;
			case 4:
				// Mode 4 treats bounds 2 and 3 as full width and height from the centre, unlike
				// mode 6 below, which doubles them as half extents.
				active = ImageCache.rectOverlap(BitmapFont.screenCol(posX),
										BitmapFont.screenRow(posY),
										bounds[2],
										bounds[3],
										ScreenConfig.viewX, 
										ScreenConfig.viewY, 
										ScreenConfig.viewW, 
										ScreenConfig.viewH);
				break;
			case 6:
				if (kind == 8 || kind == 7 || kind == 3 || kind == 9 || kind == 10) {
					active = ImageCache.rectOverlap(
											BitmapFont.screenCol(posX) - bounds[2],
											BitmapFont.screenRow(posY) - bounds[3],
											(bounds[2] << 1),
											(bounds[3] << 1),
											ScreenConfig.viewX, 
											ScreenConfig.viewY, 
											ScreenConfig.viewW, 
											ScreenConfig.viewH);
				} else {
					// Only this branch tolerates a null sprite; modes 0, 2 and 7 dereference it.
					active = ImageCache.rectOverlap(
											BitmapFont.screenCol(posX),
											BitmapFont.screenRow(posY),
											(sprite == null ? 0 : sprite.getRegionWidth()),
											(sprite == null ? 0 : sprite.getRegionHeight()),
											ScreenConfig.viewX, 
											ScreenConfig.viewY, 
											ScreenConfig.viewW, 
											ScreenConfig.viewH);
				}
				break;
			case 7:
				if (kind == 12) {
					active = true;
					break;
				}
				active = ImageCache.rectOverlap(
										BitmapFont.screenCol((posX - offsetX)),
										BitmapFont.screenRow((posY - offsetY)),
										sprite.getRegionWidth(),
										sprite.getRegionHeight(),
										ScreenConfig.viewX, 
										ScreenConfig.viewY, 
										ScreenConfig.viewW, 
										ScreenConfig.viewH);
				break;
			case 8:
				active = true;
				break;
			default:
				// An unlisted mode leaves active as it was.
				return;
		}
	}

	/**
	 * Determines which sprite animation frame should be drawn for the current
	 * status.
	 * 
	 * @param newAnimFrame new animation frame value
	 */
	public final void chooseFrame(int newAnimFrame) {
		switch (state) {
			case 0:
				// When either of the two highest flag bits is set, only a request for frame 2 goes
				// on to change the frame.
				if ((hasFlag(1073741824) || hasFlag(Integer.MIN_VALUE)) && newAnimFrame != 2) break;
				if (kind == 2) {
					if ((newAnimFrame == 6 && !hasFlag(2)) || newAnimFrame == 86 || newAnimFrame == 89 || newAnimFrame == 54) {
						sprite.setAnimState(9);
						if (overlay != null) overlay.setAnimState(9);
						break;
					}
					if (newAnimFrame == 2) {
						sprite.setAnimState(5);
						if (overlay != null) overlay.setAnimState(5);
						break;
					}
					// With flag 2 the request is replaced by 10 and offset by attributes[10]; for
					// example attributes[10] = 3 gives frame 13, while without the flag the offset
					// is attributes[9].
					if (hasFlag(2)) newAnimFrame = 10;
					sprite.setAnimState(newAnimFrame + attributes[hasFlag(2) ? 10 : 9]);
					if (overlay != null) overlay.setAnimState(newAnimFrame + attributes[hasFlag(2) ? 10 : 9]);
					break;
				}
				if (isMoving() && attributes[10] != -1 && !isBusy()) {
					if (hasFlag(2)) {
						newAnimFrame += 4 + attributes[10];
						if (hasFlag(1)) newAnimFrame += attributes[9] * 8;
					}
					// These checks run in order, so flag 16 wins over 8 and 8 over 4, and each
					// replaces the flag-2 result; for example flag 8 with attributes[10] = 2 gives
					// frame 104.
					if (hasFlag(4)) newAnimFrame = 94 + attributes[10];
					if (hasFlag(8)) newAnimFrame = 102 + attributes[10];
					if (hasFlag(16)) newAnimFrame = 78 + attributes[10];
					sprite.setAnimState(newAnimFrame);
					if (overlay != null) overlay.setAnimState(newAnimFrame);
				} else {
					sprite.setAnimState(newAnimFrame + attributes[9]);
					if (overlay != null) overlay.setAnimState(newAnimFrame + attributes[9]);
				}
				break;

			case 2:
				if (partner != null) {
					// attributes[9] picks a group of four frames, and the partner's attributes[15]
					// picks one inside it; for example request 2, attributes[9] = 1 and a partner
					// with attributes[15] = 3 and attributes[13] = 1 gives 2 + 4 + 3 = 9.
					newAnimFrame += (attributes[9] * 4);
					if (!partner.flagged) {
						switch (partner.attributes[15]) {
							case 1:
							case 3:
							case 5:
								if (partner.attributes[13] == 1) newAnimFrame += 3;
								else newAnimFrame++;
								break;

							case 7:
							case 9:
								newAnimFrame += 2;
								break;
						}
					}
				} else {
					// Without a partner the offset comes from this unit's kind; other kinds use
					// the request unchanged.
					switch (kind) {
						case 0:
							newAnimFrame += 3;
							break;
						case 1:
							newAnimFrame++;
							break;
						case 2:
							newAnimFrame += 2;
							break;
					}
				}
				sprite.setAnimState(newAnimFrame);
				break;

			case 5:
			case 6:
			case 7:
				sprite.setAnimState(newAnimFrame);
				break;

			case 8:
				sprite.setAnimState(newAnimFrame + attributes[9]);
				break;
		}
	}

	/**
	 * Checks whether other lies within reach of this object and, unless autolock
	 * is set, reacts to touching it.
	 */
	public final boolean attackTarget(Unit other, int reach, boolean autolock) {
		if (!other.burstActive) return false;
		// With autolock false, these pairs never interact: two unflagged state-0 units, a target
		// in state 8, the unit itself, a non-zero state without flag 1, either side with flag
		// 1073741824, or an unflagged unit with mask 16384.
		if (!autolock && ((!flagged && state == 0 && !other.flagged && other.state == 0) || other.state == 8 || other == this || (state != 0 && !hasFlag(1)) || hasFlag(1073741824) || other.hasFlag(1073741824) || (!flagged && hasMask(16384)))) return false;
		// Brings the extra reach to the same scale as positions, so reach = 2 widens the box by 512.
		reach <<= 8;
		boolean inRange = false;
		// Targets in state 2, or this state-8 kind-3 unit in autolock mode, use a round test:
		// centre distance against the target's bounds[2] plus 4096, with reach ignored.
		if ((!autolock && other.state == 2) || (autolock && state == 8 && kind == 3)) {
			if (ImageCache.distance(posX + bounds[0] - (other.posX + other.bounds[0]), posY + bounds[1] - (other.posY + other.bounds[1])) > other.bounds[2] + 4096) inRange = false;
			else inRange = true;
		} else if (posX + bounds[0] + bounds[2] + reach > other.posX + other.bounds[0] - other.bounds[2] && posX + bounds[0] - bounds[2] - reach < other.posX + other.bounds[0] + other.bounds[2]) {
			if (posY + bounds[1] - bounds[3] - reach < other.posY + other.bounds[1] + other.bounds[3] && posY + bounds[1] + bounds[3] + reach > other.posY + other.bounds[1] - other.bounds[3]) inRange = true;
		}
		// Every contact branch below records a partner or mask and returns false, so true comes
		// back only when no branch handled the contact.
		if (!autolock && inRange) {
			if (state == 6 && (other.state == 0 || other.isActiveInMode6())) {
				// Passes this unit's kind and doubled attributes[4] and attributes[5] to the
				// touched unit.
				other.useAbility(kind, false, true, attributes[4] << 1, attributes[5] << 1);
				return false;
			} else if (other.state == 7) {
				// A partner that is already in state 6 is kept and not replaced by the state-7
				// unit.
				if (partner != null && partner.state == 6) return false;
				partner = other;
				return false;
			} else if (other.state == 6) {
				if ((kind == 0 && (other.kind == 0 || other.kind == 4)) || (kind != 0 && (other.kind == 1 || other.kind == 5))) setMask(2);
				else if (state == 0 && kind != 0 && other.kind == 2) setMask(4);
				else if ((other.kind == 3 || other.kind == 7 || other.kind == 8) && (flagged ^ other.hasMask(262144))) {
					if (other.hasMask(262144)) {
						// With mask 262144 the target marks itself only if this unit's groupId is
						// listed in its path.
						for (int i = 0; i < other.path.length; i++) if (other.path[i] == groupId) other.setMask(256);
					} else other.setMask(256);
				} else if ((other.kind == 9 || other.kind == 10) && flagged) partner = other;
				else if (flagged && other.kind == 11) {
					// Passes the target's hitBox values together with its position plus offset to
					// GameCanvas.addBeam, then calls act(-1) on the target.
					GameCanvas.addBeam(other.hitBox[0], other.hitBox[2], other.hitBox[1], other.hitBox[3], other.posX + other.offsetX, other.posY + other.offsetY);
					other.act(-1);
				} else if (other.kind >= 26) return inRange;
				if ((kind == 0 && (other.kind == 0 || other.kind == 4)) || (kind != 0 && (other.kind == 1 || other.kind == 5))) partner = other;
				return false;
			} else if (other.state == 2 && partner == null) {
				partner = other;
				return false;
			} else if (!flagged && hasFlag(64) && other.state == 0) return false;
		}
		return inRange;
	}

	/**
	 * Draws the game object on the screen.
	 * 
	 * @param screen Graphics object
	 */
	public final void draw(Graphics screen) {
		// Kind 6 is drawn even when burstActive is false.
		if (state == 4 || sprite == null || (!burstActive && kind != 6)) return;
		if (hasMask(4096) && (state == 7 || state == 6)) return;
		if (hasMask(2097152)) return;
		// Mask 1 draws a circle at the unit's centre in the colour stored in attributes[38].
		if (hasMask(1)) {
			ScreenConfig.apply(screen);
			screen.setColor(attributes[38]);
			GameCanvas.prepareCircle();
			GameCanvas.drawCircle(screen, BitmapFont.screenCol(posX + bounds[0]), BitmapFont.screenRow(posY + bounds[1]), false);
			if (!flagged && GameCanvas.curSprite.hasMask(1)) {
				int deltaX = posX - GameCanvas.curSprite.posX;
				// The angle goes from the focus unit toward this unit, so the shape drawn at the
				// focus points at it.
				int angle = ImageCache.angleOf(GameCanvas.curSprite.posY - posY, deltaX);
				ShapeEffects.fillWedge(screen, BitmapFont.screenCol(GameCanvas.curSprite.posX + GameCanvas.curSprite.bounds[0]) + 1, BitmapFont.screenRow(GameCanvas.curSprite.posY + GameCanvas.curSprite.bounds[1]) + 2, 22, 13, 6, 5, angle, 0xFF00);
			}
		}
		if (state == 6 && (kind == 1 || kind == 5 || kind == 2 || kind == 3 || kind == 7 || kind == 8 || kind == 9 || kind == 10 || kind == 11)) {
			// kinds 9 and 10 are tiled over their whole area, the others are not drawn here
			if (kind == 9 || kind == 10) {
				// Steps by the sprite's own step sizes across the area from posX - bounds[2] to
				// posX + bounds[2], and the same on y.
				for (int tileX = BitmapFont.screenCol(posX - bounds[2]); tileX < BitmapFont.screenCol(posX + bounds[2]); tileX += sprite.getRegionWidth()) {
					for (int tileY = BitmapFont.screenRow(posY - bounds[3]); tileY < BitmapFont.screenRow(posY + bounds[3]); tileY += sprite.getRegionHeight()) {
						sprite.paintAt(tileX, tileY, screen);
					}
				}
			}
		} else {
			// The offset is subtracted only while isMobileMode() is true and the state is not 8.
			sprite.paintAt(
				BitmapFont.screenCol(
					posX - ((isMobileMode() && state != 8) ? offsetX : 0)
				),
				BitmapFont.screenRow(
					posY - ((isMobileMode() && state != 8) ? offsetY : 0)
				),
				screen
			);
		}
		if (overlay != null) {
			// Centres the overlay on posX, posY by subtracting half the sprite size scaled by 256;
			// a 16-pixel-wide sprite moves it left by 2048.
			overlay.paintAt(BitmapFont.screenCol(posX - ((sprite.getRegionWidth() << 8) >> 1)), BitmapFont.screenRow(posY - ((sprite.getRegionHeight() << 8) >> 1)), screen);
		}
		ScreenConfig.apply(screen);
		// The bar is drawn only for unflagged units that pass isActiveInMode0() and have
		// attributes[29] above 0, mask 1 or flag 8192.
		if (!flagged && isActiveInMode0() && (attributes[29] > 0 || hasMask(1) || hasFlag(8192))) {
			int barX = BitmapFont.screenCol(posX - 1920);
			int barY = BitmapFont.screenRow(posY - (sprite.getRegionHeight() << 8) + 1536);
			screen.setColor(0x0);
			screen.fillRect(barX, barY, 15, 4);
			// Colour follows the current-to-maximum ratio of attributes[0] to attributes[1] in
			// 8-bit fixed point; for 30 of 40, (7680 / 40) * 100 >> 8 gives 75, which is not above
			// 75, so the bar is orange and only values above 75 are green.
			if (((attributes[0] << 8) / attributes[1]) * 100 >> 8 <= 75) {
				if (((attributes[0] << 8) / attributes[1]) * 100 >> 8 <= 50) {
					if (((attributes[0] << 8) / attributes[1]) * 100 >> 8 > 25) screen.setColor(0xFFFF00);
					else screen.setColor(0xFF0000);
				} else screen.setColor(0xFFAA00);
			} else screen.setColor(0xFF00);
			// Fill width is 30 * 15 / 40 = 11 for the same example, kept between 2 and 15 pixels.
			if (attributes[0] > 0) screen.fillRect(barX, barY, ImageCache.clamp((attributes[0] * 15) / attributes[1], 2, 15), 4);
			screen.setColor(0x0);
			screen.drawRect(barX, barY, 15, 4);
		} else if (flagged) {
			ScreenConfig.apply(screen);
			// Flagged units show an icon: frame 14 for mask 2, or frames 15 to 17 by the partner's
			// state.
			if (hasMask(2)) {
				GameCanvas.iconFont.setAnimState(14);
				GameCanvas.iconFont.paintAt(BitmapFont.screenCol(posX), BitmapFont.screenRow(posY), screen);
			} else if (partner != null) {
				switch (partner.state) {
					case 2:
						if (hasMask(2097152)) break;
						GameCanvas.iconFont.setAnimState(15);
						GameCanvas.iconFont.paintAt(BitmapFont.screenCol(posX), BitmapFont.screenRow(posY), screen);
						break;
					case 6:
						if (partner.kind == 9 || partner.kind == 10) {
							GameCanvas.iconFont.setAnimState(16);
							GameCanvas.iconFont.paintAt(BitmapFont.screenCol(posX), BitmapFont.screenRow(posY), screen);
						}
						break;
					case 7:
						GameCanvas.iconFont.setAnimState(17);
						GameCanvas.iconFont.paintAt(BitmapFont.screenCol(posX), BitmapFont.screenRow(posY), screen);
						break;
				}
			}
		}
		// Draws the selection with GameCanvas's view moved to the point stored in attributes[17] and
		// [18] by initialize, then restores view and draw mode.
		if (state == 0 && attributes[15] == 11 && target != null) {
			int savedViewX = GameCanvas.viewX;
			GameCanvas.viewX = attributes[17];
			int savedViewY = GameCanvas.viewY;
			GameCanvas.viewY = attributes[18];
			int savedDrawMode = GameCanvas.gameDrawMode;
			GameCanvas.gameDrawMode = 11;
			GameCanvas.beamMirrored = hasFlag(2);
			GameCanvas.drawSelection(screen);
			GameCanvas.viewX = savedViewX;
			GameCanvas.viewY = savedViewY;
			GameCanvas.gameDrawMode = savedDrawMode;
		}
	}

	/**
	 * Gives effect to an ability pickup and updates the GUI.
	 * 
	 * @param pickup ability pickup
	 */
	public final void applyPickup(Unit pickup) {
		// Runs before the switch, so every pickup kind first calls setPosture(true).
		setPosture(true);
		switch (pickup.kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				attributes[15] = pickup.kind;
				// attributes[16] is copied from column 2 of the new attributes[15] row in
				// emptyRows.
				attributes[16] = emptyRows[attributes[15]][2];
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				GameCanvas.abilityKind = pickup.kind;
				GameCanvas.abilityCost = emptyRows[GameCanvas.abilityKind][4];
				break;
			case 12:
			case 13:
				int amount;
				if (pickup.attributes[3] != 0) amount = pickup.attributes[3];
				else amount = 1;
				// Adding the same kind again grows the count by amount, passed through
				// ImageCache.clamp with the current count and 9 as bounds; a different kind resets
				// it to amount.
				if (GameCanvas.repeatKind == pickup.kind) GameCanvas.repeatCount = ImageCache.clamp(GameCanvas.repeatCount + amount, GameCanvas.repeatCount, 9);
				else {
					GameCanvas.repeatKind = pickup.kind;
					GameCanvas.repeatCount = amount;
				}
				break;
			case 14:
				GameCanvas.kills++;
				// The queue holds at most 6 entries, and groupIds of 0 or less are not queued.
				if (GameCanvas.queueCount < 6 && pickup.groupId > 0) GameCanvas.queue[GameCanvas.queueCount++] = pickup.groupId;
				// Only the exact match gives the bonus, and kills only grows here, so the 2500 is
				// added once while kills is not reset.
				if (GameCanvas.kills == BitmapFont.counterB && BitmapFont.counterB > 0) {
					GameCanvas.flashTime = 20;
					GameCanvas.flashing = true;
					GameCanvas.score += 2500;
					GameCanvas.stats[6] += 2500;
				}
				break;
		}
		// Cleanup runs for every pickup kind, and the frame is then chosen with flags 16384
		// already set.
		pickup.releaseSelection();
		clearParams();
		attributes[28] = 4;
		setFlags(16384);
		chooseFrame(58);
	}

	/**
	 * Sets up this object from its row in the attack table and the given
	 * placement values.
	 */
	public final void initialize(int state, int kind, int groupId, int posX, int posY, int outcome, int chaseMode, int behaviourMode, int patrolMode, int options, int mask, int frame, int direction, int facing) {
		flagged = false;
		active = true;
		this.facing = 2;
		offsetX = offsetY = 0;
		this.state = state;
		this.kind = kind;
		// The row is read before the switch, so every state uses the same table but reads its own
		// columns.
		final int[] dataRow = attackTable[this.state][this.kind];
		switch (this.state) {
			case 0:
				attributes = new int[39];
				burstActive = true;
				attributes[15] = dataRow[1];
				// attributes[16] and attributes[31] come from emptyRows for the row chosen in
				// attributes[15].
				attributes[16] = emptyRows[attributes[15]][2];
				attributes[7] = posX;
				attributes[8] = posY;
				attributes[11] = outcome;
				attributes[14] = chaseMode;
				attributes[13] = behaviourMode;
				attributes[12] = patrolMode;
				attributes[0] = attributes[1] = dataRow[3];
				attributes[31] = emptyRows[attributes[15]][9];
				attributes[6] = dataRow[5];
				if (this.kind == 0) {
					// Kind 0 is always flagged and also sets GameCanvas's ability kind; its cost is read
					// only when the kind is not -1.
					flagged = true;
					GameCanvas.abilityKind = dataRow[2];
					if (GameCanvas.abilityKind != -1) GameCanvas.abilityCost = emptyRows[GameCanvas.abilityKind][4];
					loadAnimation(dataRow[0]);
					overlay = BitmapFont.addView(0);
				} else {
					attributes[9] = 3;
					if (this.kind == 1) loadAnimation(dataRow[0]);
					else {
						loadAnimation(14);
						overlay = BitmapFont.addView(dataRow[0]);
					}
					if (attributes[15] == 11) {
						// The stored centre is what draw moves GameCanvas's view to for attributes[15] =
						// 11.
						attributes[17] = posX + bounds[0];
						attributes[18] = posY + bounds[1];
					}
				}
				// Set before chooseFrame(6), which reads attributes[9] as its offset.
				if (direction != -1) attributes[9] = direction;
				chooseFrame(6);
				break;
			case 2:
				attributes = new int[21];
				loadAnimation(dataRow[0]);
				burstActive = true;
				attributes[15] = dataRow[1];
				attributes[0] = attributes[1] = dataRow[2];
				attributes[3] = dataRow[3];
				attributes[9] = attributes[10] = dataRow[4];
				chooseFrame(2);
				break;
			case 4:
				attributes = new int[4];
				loadAnimation(dataRow[0]);
				attributes[1] = attributes[0] = dataRow[0];
				break;
			case 6:
				attributes = new int[16];
				if (dataRow[0] != -1) {
					loadAnimation(dataRow[0]);
					chooseFrame(dataRow[1]);
				}
				attributes[14] = chaseMode;
				attributes[13] = behaviourMode;
				attributes[12] = patrolMode;
				attributes[0] = dataRow[4];
				attributes[1] = dataRow[4];
				this.facing = dataRow[2];
				// -1 keeps state-6 units out of offset-based frame choices that read
				// attributes[9].
				attributes[9] = -1;
				break;
			case 7:
				attributes = new int[4];
				loadAnimation(dataRow[0]);
				chooseFrame(dataRow[1]);
				this.facing = 1;
				break;
			case 8:
				attributes = new int[13];
				loadAnimation(dataRow[0]);
				burstActive = true;
				setFlags(1);
				if (dataRow[1] == 1) setMask(8);
				attributes[7] = posX;
				attributes[8] = posY;
				attributes[1] = dataRow[2];
				attributes[0] = 6;
				attributes[10] = dataRow[3];
				attributes[6] = dataRow[4];
				attributes[11] = 0;
				if (direction != -1) attributes[9] = direction;
				break;
		}
		// The placement values are stored after the switch, so state branches use the posX and
		// posY parameters instead of the fields.
		this.groupId = groupId;
		this.posX = posX;
		this.posY = posY;
		// Options and mask are added after the state's own flags and masks, such as flag 1 in
		// state 8.
		setFlags(options);
		setMask(mask);
		if (frame != -1) chooseFrame(frame);
		// The facing parameter overrides the state's default only when it is not -1.
		if (facing != -1) this.facing = facing;
	}

  /**
   * Returns null when allocation fails. The child copies the given velocity and gets 2 more in
   * attributes[0] when this unit has flag 512, mask 2 or state 2.
   */
  public final Unit spawn(int x, int y, int velocityX, int velocityY,
			  int range, int kind, int direction)
  {
    if (GameCanvas.createSprite(8, kind, -1, x, y, 0, 0, 0, 0, 0, 0, 2,
				direction, -1)) {
      // A successful createSprite leaves the new unit in the last occupied slot, at spriteCount - 1.
      Unit unit = GameCanvas.sprites[GameCanvas.spriteCount - 1];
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
	unit.attributes[10] = range;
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
      sprite = BitmapFont.addView(animation);
      // Half the frame size in fixed point: a frameX of 20 gives 5120 >> 1 = 2560.
      offsetX = sprite.glyphWidth() << 8 >> 1;
      offsetY = sprite.glyphHeight() << 8 >> 1;
      // State 6 units of kind below 27, other than 0, 1, 4 and 5, keep their boxes at the sprite
      // origin without the half-frame offset.
      boolean noOffset
	= (state == 6
	   && (kind != 1 && kind != 5 && kind != 0 && kind != 4
	       && kind < 27));
      sprite.setAnimState(0);
      // Animation 1 zeroes the collision box but still sets the hit box.
      bounds[0] = animation != 1 ? sprite.getOffsetX() << 8 : 0;
      if (animation != 1 && !isMobileMode() && !noOffset)
	bounds[0] += offsetX;
      bounds[1] = animation != 1 ? sprite.getOffsetY() << 8 : 0;
      if (animation != 1 && !isMobileMode() && !noOffset)
	bounds[1] += offsetY;
      // Halving happens before scaling, so a width of 15 gives 7 << 8 = 1792.
      bounds[2] = animation != 1 ? sprite.getRegionWidth() >> 1 << 8 : 0;
      bounds[3] = animation != 1 ? sprite.getRegionHeight() >> 1 << 8 : 0;
      sprite.setAnimState(1);
      hitBox[0] = sprite.getOffsetX() << 8;
      if (!isMobileMode() && !noOffset)
	hitBox[0] += offsetX;
      hitBox[1] = sprite.getOffsetY() << 8;
      if (!isMobileMode() && !noOffset)
	hitBox[1] += offsetY;
      hitBox[2] = sprite.getRegionWidth() >> 1 << 8;
      hitBox[3] = sprite.getRegionHeight() >> 1 << 8;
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
	  BitmapFont.drawTile(BitmapFont.tagKind(tile), tileX << 12,
			      tileY << 12, true);
      }
      // Each entry counted by markEntries(false) is worth 15, so 3 entries add 45.
      int bonus = 15 * markEntries(false);
      GameCanvas.score += bonus;
      GameCanvas.stats[6] += bonus;
      GameCanvas.stats[2]++;
      BitmapFont.playSound(18, 2);
      Display2.pauseFor(700);
      GameCanvas.findByMask(8388608);
      BitmapFont.fillRow();
      break;
    case 6:
      // Only built units are handled. Each one switches to a cloned sprite before loading
      // animation 1 and setting its frame.
      if (isActiveInMode6()) {
	sprite = BitmapFont.releaseView(sprite);
	loadAnimation(1);
	switch (kind) {
	// Kind 27 raises its event first, then falls through to take frame 3 like 26 and 30.
	case 27:
	  if (attributes[15] > 0)
	    GameCanvas.emitEvent(8192, attributes[15]);
	  // fall through
	case 26:
	case 30:
	  sprite.setAnimState(3);
	  break;
	case 28:
	case 29:
	  sprite.setAnimState(0);
	  break;
	case 31:
	case 32:
	  GameCanvas.kills++;
	  if (GameCanvas.queueCount < 6 && groupId > 0)
	    GameCanvas.queue[GameCanvas.queueCount++] = groupId;
	  // Kills rise by one at a time, so the equality fires once. A counterA of 0 never ends the
	  // game.
	  if (GameCanvas.kills == BitmapFont.counterA
	      && BitmapFont.counterA > 0) {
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
	  GameCanvas.addFlag(512, this);
	  BitmapFont.playSound(30, 3);
	}
      }
      break;
    case 8:
      attributes[2] = !useDefault ? timer : 15;
      sprite = BitmapFont.releaseView(sprite);
      if (!hasMask(8)) {
	if (kind == 0 || kind == 1)
	  ScreenBase.removeEffect(attributes[11]);
	if (hasMask(4194304)) {
	  loadAnimation(25);
	  sprite.setAnimState(0);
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
	sprite.setAnimState(attackTable[8][kind][8]);
	switch (kind) {
	case 10:
	  BitmapFont.playSound(60, 3);
	  GameCanvas.addFlag(512, this);
	  attributes[2] = 6;
	  break;
	case 8:
	  BitmapFont.playSound(15, 1);
	  attributes[2] = 8;
	  break;
	case 7:
	  BitmapFont.playSound(30, 2);
	  GameCanvas.addFlag(512, this);
	  attributes[2] = 5;
	  break;
	case 6:
	  BitmapFont.playSound(75, 4);
	  GameCanvas.addFlag(16384, this);
	  attributes[2] = 6;
	  break;
	case 4:
	  BitmapFont.playSound(15, 2);
	  GameCanvas.addFlag(512, this);
	  attributes[2] = 5;
	  // Kinds 3 and 4 clear a flag on target and reset its frame. This relies on target being set,
	  // as spawn always does.
	  target.clearFlags(8);
	  target.chooseFrame(6);
	  break;
	case 3:
	  BitmapFont.playSound(3, 1);
	  GameCanvas.addFlag(512, this);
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
	// Finds the first kind 6 unit sharing this groupId. Reaching spriteCount means none exists, and
	// slot 0 is never used.
	for (index = 0;
	     (index < GameCanvas.spriteCount
	      && (GameCanvas.sprites[index].kind != 6
		  || GameCanvas.sprites[index].groupId != groupId));
	     index++) {
	}
	if (index > 0 && index < GameCanvas.spriteCount
	    && !GameCanvas.sprites[index].hasMask(32768)) {
	  // When that unit's attributes[4] still equals attributes[3], attributes[2] is first copied
	  // from attributes[1], then attributes[4] counts down.
	  if (GameCanvas.sprites[index].attributes[4]
	      == GameCanvas.sprites[index].attributes[3])
	    GameCanvas.sprites[index].attributes[2]
	      = GameCanvas.sprites[index].attributes[1];
	  GameCanvas.sprites[index].attributes[4]--;
	}
      }
      if (!flagged) {
	// A unit with no partner, and of a kind other than 15 and 2, allocates a slot using
	// attributes[15] - 1 at its position.
	if (partner == null && kind != 15 && kind != 2)
	  if (GameCanvas.spawn(7, attributes[15] - 1, -1, posX,
				      posY + 1))
	    GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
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
	  && GameCanvas.findByMask(32768) == null)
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
		  int nextTile = BitmapFont.tagValue(tile);
		  if (nextTile != -1) {
		    BitmapFont.drawTile(BitmapFont.tagKind(tile),
					tileX << 12, tileY << 12, true);
		    path[entry * 3 + 2] = nextTile;
		  }
		}
	      }
	      GameCanvas.findByMask(8388608);
	      BitmapFont.fillRow();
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
      if (attributes[0] <= 0 && (state == 4 || state == 2 || isActiveInMode6())) {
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
	  restoreFromPartner();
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
	  computeDefaultPath();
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
		dist = ImageCache.abs(dx);
	      else
		dist = 1;
	    } else if (target == null) {
	      if (attributes[12] == 0
		  || attributes[13] == 4) {
		dx = (GameCanvas.curSprite.posX + GameCanvas.curSprite.bounds[0]
		      - (posX + bounds[0]));
		dy = (GameCanvas.curSprite.posY + GameCanvas.curSprite.bounds[1]
		      - (posY + bounds[1]));
		dist = ImageCache.distance(dx, dy);
	      }
	    } else {
	      dx = 0;
	      if (dy != 0)
		dist = ImageCache.abs(dy);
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
	= (GameCanvas.actors[path[index] - 1].frameIndex - (posX + bounds[0]));
      int offY
	= (GameCanvas.actors[path[index] - 1].flags - (posY + bounds[1]));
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

    /**
     * The order of phases matters: timers are decremented before the flag handlers read them, so a
     * handler sees 0 on the tick a countdown ends. Movement (flag 1) runs before firing (flag 2)
     * within the same tick.
     */
    public final void tick() {
        // Only these states count down attributes[2]; state 6 uses the branch below, and any other
        // state counts no timers at all.
        if (this.state == 0 || this.state == 1 || this.state == 2 || this.state == 4 || this.state == 5 || this.state == 8 || this.state == 7) {
            if (this.attributes[2] > 0) {
                --this.attributes[2];
            }
            if (this.state == 0 || this.state == 2) {
                // This slot stops at -1 instead of 0 because the firing handler treats -1 as
                // ready. After a shot it is refilled from emptyRows[row][1]; for example, 3
                // becomes 2, 1, 0 and then -1 over four ticks.
                if (this.attributes[19] >= 0) {
                    --this.attributes[19];
                }
                // The positive-only timers below stop at 0, and the flag handlers compare them
                // with exactly 0 to end their flag, for example attributes[36] for flag 16 and
                // attributes[27] for flag 4096.
                if (this.attributes[20] > 0) {
                    --this.attributes[20];
                }
                if (this.state == 0) {
                    if (this.attributes[21] > 0) {
                        --this.attributes[21];
                    }
                    if (this.attributes[29] > 0) {
                        --this.attributes[29];
                    }
                    if (this.attributes[22] > 0) {
                        --this.attributes[22];
                    }
                    // Slots 23 and 24 count down only while flags 256 and 512 are set, so they
                    // pause whenever the matching flag is cleared.
                    if (this.attributes[23] > 0 && this.hasFlag(256)) {
                        --this.attributes[23];
                    }
                    if (this.attributes[24] > 0 && this.hasFlag(512)) {
                        --this.attributes[24];
                    }
                    if (this.attributes[26] > 0) {
                        --this.attributes[26];
                    }
                    if (this.attributes[27] > 0) {
                        --this.attributes[27];
                    }
                    if (this.attributes[28] > 0) {
                        --this.attributes[28];
                    }
                    if (this.attributes[30] > 0) {
                        --this.attributes[30];
                    }
                    if (this.attributes[34] > 0) {
                        --this.attributes[34];
                    }
                    if (this.attributes[35] > 0) {
                        --this.attributes[35];
                    }
                    if (this.attributes[36] > 0) {
                        --this.attributes[36];
                    }
                    if (this.attributes[37] > 0) {
                        --this.attributes[37];
                    }
                }
            }
        } else if (this.state == 6) {
            // A state 6 unit counts its spawn interval only while a burst runs, so the interval
            // does not drain between bursts.
            if (this.attributes[2] > 0 && this.burstActive) {
                --this.attributes[2];
            }
            // This countdown feeds the check below, where reaching exactly 0 decrements it once
            // more to -1 so that act(-1) runs only once.
            if (this.attributes[9] > 0) {
                --this.attributes[9];
            }
        }
        // A kind 4 unit in state 8 keeps its current frame while it moves.
        if (this.sprite != null && (this.state != 8 || this.kind != 4)) {
            this.sprite.advanceFrames();
        }
        if (this.overlay != null) {
            this.overlay.advanceFrames();
        }
        if (this.flagged) {
            // While BitmapFont.extraCount is positive, every tick of a flagged unit calls
            // GameCanvas.addFlag(65536).
            if (BitmapFont.extraCount > 0) {
                GameCanvas.addFlag(65536);
            }
            // shift the recorded positions one slot back
            for (int i = 2; i > 0; --i) {
                // The subtraction binds tighter than the shift, so the source index is (i - 1) *
                // 2. For i = 2 this copies buffer[2], buffer[3] into buffer[4], buffer[5], and
                // then i = 1 copies buffer[0], buffer[1] into buffer[2], buffer[3]; going from
                // high to low keeps each pair from being overwritten before it is read.
                Unit.buffer[i << 1] = Unit.buffer[i - 1 << 1];
                Unit.buffer[(i << 1) + 1] = Unit.buffer[i - 1 << 1 | 0x1];
            }
            Unit.buffer[0] = this.posX;
            Unit.buffer[1] = this.posY;
        }
        // Spawns one child each time attributes[2] runs out, up to attributes[3] children counted
        // in attributes[4], and then reloads the interval from attributes[1]. For example, with
        // attributes[3] = 3 and attributes[1] = 10, three units appear 10 ticks apart.
        if (this.state == 6 && this.kind == 6) {
            if (this.burstActive && this.attributes[4] < this.attributes[3] && this.attributes[2] <= 0) {
                // The child is placed at this unit's position and receives this unit's
                // attributes[0], [14], [13] and [12] along with flags and specState.
                GameCanvas.createSprite(0, this.attributes[0], 0, this.posX, this.posY, 1, this.attributes[14], this.attributes[13], this.attributes[12], this.flags, this.specState, 6, 3, 2);
                if (!this.hasMask(32768)) {
                    // Takes the entry at GameCanvas.spriteCount - 1 as the unit just spawned, so no
                    // other spawn may come between these two lines.
                    GameCanvas.sprites[GameCanvas.spriteCount - 1].groupId = this.groupId;
                }
                ++this.attributes[4];
                this.attributes[2] = this.attributes[1];
                // With mask 32768 the counter returns to 0 and the burst stops, so setting
                // burstActive again starts a new full burst. Without the mask, attributes[4] stays
                // at attributes[3] and the spawner never fires again.
                if (this.attributes[4] >= this.attributes[3] && this.hasMask(32768)) {
                    this.attributes[4] = 0;
                    this.burstActive = false;
                }
            }
        } else if (this.state == 6 && this.isActiveInMode6() && this.attributes[9] == 0) {
            --this.attributes[9];
            this.act(-1);
        }
        // The decision block runs only for an idle, non-busy unit that has none of flags 16, 4 or
        // 8. A flagged unit must also be free of flags 256 and 512.
        if (this.isActiveInMode0() && !this.isBusy() && !this.hasFlag(16) && !this.hasFlag(4) && !this.hasFlag(8)
                && (!this.flagged || this.flagged && !this.hasFlag(512) && !this.hasFlag(256))) {
            this.clampPosition();
            boolean targetFound = false;
            // Units with mask 32 take their target from findUnit(256). Otherwise findUnit(64) is
            // called and its return value is not used here.
            if (this.hasMask(32) && !this.hasFlag(256) && !this.hasFlag(512)) {
                this.target = GameCanvas.findUnit(256, this);
                if (this.target != null) {
                    targetFound = true;
                }
            }
            if (!targetFound && !this.hasFlag(256) && !this.hasFlag(8192)) {
                GameCanvas.findUnit(64, this);
            }
            boolean engage;
            // A break out of this labelled block skips the rest of the decision and goes straight
            // to the engage handling with engage false.
            decide: {
                if (this.flagged && this.hasMask(0x200000)) {
                    engage = false;
                } else {
                    engage = false;
                    // With no target the offsets are measured to (0, 0), so dx and dy become -posX
                    // and -posY.
                    int dx = ((this.target != null) ? this.target.posX : 0) - this.posX;
                    int dy = ((this.target != null) ? this.target.posY : 0) - this.posY;
                    int distance = ImageCache.distance(dx, dy);
                    // The engagement range comes from column 3 of the attackTable row chosen by
                    // this unit's emptyRows entry.
                    final int range = Unit.attackTable[8][Unit.emptyRows[this.attributes[15]][0]][3];
                    // Keeps the distance at least 1 before it is compared with the range and
                    // passed to steerTowards.
                    if (distance == 0) {
                        distance = 1;
                    }
                    // A unit engages only a target that is in range, in state 0 and without mask
                    // 16384, and only while the unit itself lacks flag 64.
                    if (this.target != null && distance < range && this.target.state == 0 && !this.hasFlag(64) && !this.target.hasMask(16384)) {
                        engage = true;
                    }
                    // A target in range has its attributes[38] switched from 8421504 to 16776960,
                    // but only while it still holds the first value; a unit that then engages it
                    // overwrites the slot with 65280.
                    if (this.target != null && this.target.state == 0 && distance < range && this.target.attributes[38] == 8421504) {
                        this.target.attributes[38] = 16776960;
                    }
                    // Three branches follow. A non-flagged unit without mask 0x200000 acts by its
                    // mode, a non-flagged unit with that mask works through its partner, and a
                    // flagged unit only filters engage.
                    if (!this.flagged) {
                        if (!this.hasMask(0x200000)) {
                            // attributes[11] is set to 1 by the final else below once a unit
                            // engages or has patrol mode 0. From then on attributes[13] chooses
                            // the behaviour.
                            if (this.attributes[11] == 1) {
                                switch (this.attributes[13]) {
                                    case 0: {
                                        if (!engage && !this.hasMask(16)) {
                                            break;
                                        }
                                        this.clearParams();
                                        // Weapon row 11 steers an aim point in attributes[17]/[18]
                                        // towards the delayed player position. While the unit is
                                        // ready to fire and the point is outside the target's
                                        // hitBox, the point moves and engage stays false; once the
                                        // point is inside, engage is true.
                                        if (this.attributes[15] == 11 && this.target != null) {
                                            if (this.attributes[19] == -1 && (this.attributes[17] <= this.target.posX + this.target.hitBox[0] - this.target.hitBox[2]
                                                    || this.attributes[17] >= this.target.posX + this.target.hitBox[0] + this.target.hitBox[2]
                                                    || this.attributes[18] <= this.target.posY + this.target.hitBox[1] - this.target.hitBox[3]
                                                    || this.attributes[18] >= this.target.posY + this.target.hitBox[1] + this.target.hitBox[3])) {
                                                final int aimX = Unit.buffer[4] + GameCanvas.curSprite.bounds[0] - this.attributes[17];
                                                final int aimY = Unit.buffer[5] + GameCanvas.curSprite.bounds[1] - this.attributes[18];
                                                final int aimDistance = ImageCache.distance(aimX, aimY);
                                                // The point moves attributes[6] units along the aim
                                                // vector. For example, an offset of (300, 400) at
                                                // distance 500 with attributes[6] = 50 moves it by
                                                // (30, 40).
                                                this.attributes[17] += aimX * this.attributes[6] / aimDistance;
                                                this.attributes[18] += aimY * this.attributes[6] / aimDistance;
                                                this.attributes[9] = sideOf(aimX, aimY);
                                                engage = false;
                                                this.attributes[10] = this.attributes[9];
                                            } else {
                                                engage = true;
                                                // A kind 2 unit starts its reload from
                                                // emptyRows[row][1] as soon as the aim point is on
                                                // target, so firing is delayed by that many ticks.
                                                if (this.kind == 2 && !this.hasFlag(34) && this.attributes[19] == -1) {
                                                    this.attributes[19] = Unit.emptyRows[this.attributes[15]][1];
                                                }
                                            }
                                            // While the player has flag 256, the aim point is put
                                            // back to the anchor attributes[7]/[8] plus this
                                            // unit's box offset.
                                            if (GameCanvas.curSprite.hasFlag(256)) {
                                                this.attributes[17] = this.attributes[7] + this.bounds[0];
                                                this.attributes[18] = this.attributes[8] + this.bounds[1];
                                            }
                                        }
                                        break;
                                    }
                                    case 1: {
                                        engage = false;
                                        // Mode 1 never engages through chooseAction. It fires
                                        // directly with fireAt when the target is reachable and
                                        // not busy, and then keeps following its path.
                                        if (this.target != null && this.engageWithStyle(this.target, 5) && !this.target.isBusy()) {
                                            this.fireAt(this.target, dx, dy);
                                        }
                                        if (this.target != null && !this.target.hasFlag(64)) {
                                            if (this.path == null && GameCanvas.blipCount > 0) {
                                                this.computeDefaultPath();
                                            }
                                            // skip waypoints that are already reached
                                            int waypoint = -1;
                                            int stepX;
                                            int stepY;
                                            while (true) {
                                                final int previous = waypoint;
                                                if (previous != -1) {
                                                    waypoint = previous;
                                                } else {
                                                    waypoint = 0;
                                                }
                                                while (true) {
                                                    if (this.path == null) {
                                                        waypoint = previous;
                                                        break;
                                                    }
                                                    if (waypoint >= this.path.length) {
                                                        waypoint = previous;
                                                        break;
                                                    }
                                                    if (this.path[waypoint] != -1) {
                                                        break;
                                                    }
                                                    waypoint++;
                                                }
                                                // The inner search gives back the previous index, or
                                                // -1 on the first pass, when no live entry is left.
                                                // In that case the step is zero and the delayed
                                                // player position is used instead.
                                                if (previous == waypoint || waypoint == -1) {
                                                    stepX = 0;
                                                    stepY = 0;
                                                    break;
                                                }
                                                stepX = GameCanvas.actors[this.path[waypoint] - 1].frameIndex - (this.posX + this.bounds[0]);
                                                stepY = GameCanvas.actors[this.path[waypoint] - 1].flags - (this.posY + this.bounds[1]);
                                                if (ImageCache.abs(stepX) + this.bounds[2] > 4096 || ImageCache.abs(stepY) + this.bounds[3] > 4096) {
                                                    break;
                                                }
                                                this.path[waypoint] = -1;
                                            }
                                            if (stepX == 0 && stepY == 0) {
                                                stepX = Unit.buffer[4] + GameCanvas.curSprite.bounds[0] - (this.posX + this.bounds[0]);
                                                stepY = Unit.buffer[5] + GameCanvas.curSprite.bounds[1] - (this.posY + this.bounds[1]);
                                            }
                                            final int stepDistance = ImageCache.distance(stepX, stepY);
                                            // Limits the velocity to attributes[6] along the step.
                                            // For example, a step of (3000, 4000) has distance
                                            // 5000, so with speed 500 the velocity becomes (300,
                                            // 400). A shorter step with both components non-zero
                                            // is taken as it is.
                                            if (stepDistance > this.attributes[6]) {
                                                this.attributes[4] = this.attributes[6] * stepX / stepDistance;
                                                this.attributes[5] = this.attributes[6] * stepY / stepDistance;
                                            } else if (stepX != 0 && stepY != 0) {
                                                this.attributes[4] = stepX;
                                                this.attributes[5] = stepY;
                                            }
                                            this.attributes[9] = sideOf(this.attributes[4], this.attributes[5]);
                                            break;
                                        }
                                        this.clearParams();
                                        break;
                                    }
                                    case 2:
                                    case 3:
                                    case 4: {
                                        // With masks 32 and 2, holdPosition runs and the mode
                                        // logic below still follows. With mask 32 and a partner in
                                        // state 2, the unit either swaps with that partner, when
                                        // the partner has no partner of its own, or gives up mask
                                        // 32, and then leaves the decision.
                                        if (this.hasMask(32) && this.hasMask(2)) {
                                            this.holdPosition();
                                        } else if (this.hasMask(32) && this.partner != null && this.partner.state == 2 && !this.hasMask(0x200000)) {
                                            if (this.partner.partner == null) {
                                                this.swapWithPartner();
                                            } else {
                                                this.clearMask(32);
                                            }
                                            engage = false;
                                            break decide;
                                        }
                                        if (!this.hasFlag(256) && !this.hasFlag(512)) {
                                            // -1073741824 is the top two bits of an int, so this
                                            // holds when the player has either of flags 0x40000000
                                            // or 0x80000000.
                                            if (GameCanvas.curSprite.hasFlag(-1073741824) && !this.hasMask(16384)) {
                                                this.clearParams();
                                            } else {
                                                // Taking the angle as a value from 0 to 255, adding
                                                // 32, masking and shifting by 6 gives a quadrant
                                                // from 0 to 3 centred on each axis. For example, 100
                                                // becomes 132 and then 2, and 230 becomes 262,
                                                // masked to 6, and then 0.
                                                final int heading = (ImageCache.slopeAngle(dy, dx) + 32 & 0xFF) >> 6;
                                                // Mode 4 stops its parameters only while the
                                                // target's quadrant equals its facing attributes[9].
                                                // Mode 3 also starts a 30-tick hold in
                                                // attributes[26] the first time, and while that hold
                                                // lasts the steering below is skipped.
                                                if (engage || this.attributes[26] > 0 || (this.attributes[13] == 4 && heading == this.attributes[9]) || this.hasMask(16)) {
                                                    if (this.attributes[13] != 4 || heading == this.attributes[9]) {
                                                        this.clearParams();
                                                    }
                                                    if (this.attributes[13] == 3 && this.attributes[26] <= 0) {
                                                        this.attributes[26] = 30;
                                                    }
                                                }
                                                if (!engage && this.attributes[26] <= 0) {
                                                    if (this.attributes[13] != 4 || heading != this.attributes[9]) {
                                                        engage = false;
                                                    }
                                                    // With no route and blips to follow, new orders are
                                                    // made. Otherwise the unit steers towards the target
                                                    // unless flag 2 is set, and mode 4 steers even then.
                                                    if (!engage && this.path == null && GameCanvas.blipCount > 0) {
                                                        this.computeDefaultPath();
                                                    } else if (!this.hasFlag(2) || this.attributes[13] == 4) {
                                                        this.steerTowards(dx, dy, distance, true, engage);
                                                    }
                                                }
                                            }
                                            // A unit coming back with flag 8192 stops once it is
                                            // within 4096 of its anchor attributes[7]/[8] on both
                                            // axes; it then drops flag 8192, mask 128 and its
                                            // path.
                                            if (this.hasFlag(8192) && ImageCache.abs(this.posX - this.attributes[7]) <= 4096 && ImageCache.abs(this.posY - this.attributes[8]) <= 4096) {
                                                this.clearFlags(8192);
                                                this.clearMask(128);
                                                this.path = null;
                                            }
                                            break;
                                        }
                                        // Under flag 256, each time attributes[23] runs out the
                                        // unit faces its target, or the player when it has none,
                                        // and issues attackOrder for that quadrant. attributes[24]
                                        // is then reloaded to 30 plus emptyRows[row][3] if it had
                                        // also run out.
                                        if (this.hasFlag(256) && this.attributes[23] <= 0) {
                                            if (this.target == null) {
                                                dx = GameCanvas.curSprite.posX - this.posX;
                                                dy = GameCanvas.curSprite.posY - this.posY;
                                            }
                                            final int heading = (ImageCache.slopeAngle(dy, dx) + 32 & 0xFF) >> 6;
                                            this.attributes[9] = sideOf(dx, dy);
                                            this.attackOrder(heading, this.attributes[15]);
                                            if (this.attributes[24] <= 0) {
                                                this.attributes[24] = 30 + Unit.emptyRows[this.attributes[15]][3];
                                            }
                                            break;
                                        }
                                        // Under flag 512, an expired attributes[24] makes the unit
                                        // idle and reloads attributes[23] with 30, so the two flag
                                        // timers take turns.
                                        if (this.hasFlag(512) && this.attributes[24] <= 0) {
                                            this.idleIfReady();
                                            engage = false;
                                            if (this.attributes[23] <= 0) {
                                                this.attributes[23] = 30;
                                            }
                                            break;
                                        }
                                        if (this.hasFlag(512) && this.target != null) {
                                            engage = true;
                                            break;
                                        }
                                        engage = false;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } else if (!engage && this.attributes[12] != 0) {
                                int moveDistance;
                                int moveY;
                                int moveX;
                                switch (this.attributes[12]) {
                                    case 1: {
                                        // Looks at every blip and records the nearest one overall,
                                        // together with the nearest blip on team attributes[32] or
                                        // attributes[33]. Both teams share one best distance, and
                                        // preferFirst records which team held it last. A team blip
                                        // that is not closer still replaces that team's index, but
                                        // not the best distance.
                                        if (this.path == null) {
                                            int preferFirst = 1;
                                            int nearest = -1;
                                            int bestTeamDistance = -1;
                                            int firstTeamBlip = -1;
                                            int secondTeamBlip = -1;
                                            int nearestDistance = -1;
                                            for (int blip = 0; blip < GameCanvas.blipCount; ++blip) {
                                                final int blipDistance = ImageCache.distance(this.posX - GameCanvas.actors[blip].frameIndex, this.posY - GameCanvas.actors[blip].flags);
                                                if (nearestDistance == -1 || blipDistance < nearestDistance) {
                                                    nearestDistance = blipDistance;
                                                    nearest = blip;
                                                }
                                                if (GameCanvas.actors[blip].frameCounter == this.attributes[32]) {
                                                    if (bestTeamDistance != -1 && blipDistance >= bestTeamDistance) {
                                                        firstTeamBlip = blip;
                                                    } else {
                                                        preferFirst = 1;
                                                        bestTeamDistance = blipDistance;
                                                        firstTeamBlip = blip;
                                                    }
                                                }
                                                if (GameCanvas.actors[blip].frameCounter == this.attributes[33]) {
                                                    if (bestTeamDistance != -1 && blipDistance >= bestTeamDistance) {
                                                        secondTeamBlip = blip;
                                                    } else {
                                                        preferFirst = 0;
                                                        bestTeamDistance = blipDistance;
                                                        secondTeamBlip = blip;
                                                    }
                                                }
                                            }
                                            // When the best team distance came from team
                                            // attributes[33] and the nearest blip is not the
                                            // stored first-team blip, the route runs from the
                                            // nearest blip to that first-team blip. In every other
                                            // case it runs to the stored second-team blip.
                                            if (nearest != firstTeamBlip && preferFirst == 0) {
                                                if (nearest != secondTeamBlip && preferFirst != 0) {
                                                    break;
                                                }
                                            } else {
                                                firstTeamBlip = secondTeamBlip;
                                            }
                                            this.computePath(nearest, firstTeamBlip);
                                            break;
                                        }
                                        // With a route already set, steering gets a zero offset
                                        // and distance 1.
                                        this.steerTowards(0, 0, 1, false, engage);
                                        break;
                                    }
                                    case 3: {
                                        // With no path and off its anchor (attributes[7], [8]),
                                        // the unit sets mask 8192 and requests new orders.
                                        if (this.path == null && (this.posX != this.attributes[7] || this.posY != this.attributes[8])) {
                                            this.setMask(8192);
                                            this.computeDefaultPath();
                                            break;
                                        }
                                        if (this.path != null) {
                                            moveX = this.attributes[7] - this.posX;
                                            moveY = this.attributes[8] - this.posY;
                                            moveDistance = ImageCache.distance(moveX, moveY);
                                            this.steerTowards(moveX, moveY, moveDistance, false, engage);
                                            break;
                                        }
                                        // Standing on the anchor with no path, the unit stops
                                        // moving and takes frame 6.
                                        this.clearFlags(1);
                                        this.chooseFrame(6);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } else {
                                // Reached when the unit engages or has patrol mode 0 while
                                // attributes[11] is not 1. It starts moving with frame 18,
                                // switches to the mode-driven branch for later ticks and drops its
                                // route.
                                this.setFlags(1);
                                this.chooseFrame(18);
                                this.attributes[11] = 1;
                                this.path = null;
                            }
                        } else {
                            // A unit with mask 0x200000 and a target faces the target and gives
                            // that facing to assignPartnerMode. Without a target it releases its
                            // partner.
                            if (this.target != null) {
                                engage = false;
                                this.attributes[9] = sideOf(dx, dy);
                                this.assignPartnerMode(this.attributes[9]);
                                break decide;
                            }
                            this.restoreFromPartner();
                        }
                    } else {
                        // A flagged unit drops engage when the target has flag 1073741824. It also
                        // drops it when its box, grown by attributes[31], misses the target's box
                        // on both axes and the offset lies at least 362 * attributes[31] from both
                        // diagonals. For example, with attributes[31] = 10 the bound is 3620, and
                        // absX 10000 with absY 2000 gives 8000 and 12000, which both pass.
                        final int absX = ImageCache.abs(dx);
                        final int absY = ImageCache.abs(dy);
                        if ((this.target != null && this.target.hasFlag(1073741824)) || engage
                                && (this.posX + this.bounds[0] + this.attributes[31] <= this.target.posX + this.target.bounds[0] - this.target.bounds[2]
                                || this.posX + this.bounds[0] - this.attributes[31] >= this.target.posX + this.target.bounds[0] + this.target.bounds[2])
                                && (this.posY + this.bounds[1] - this.attributes[31] >= this.target.posY + this.target.bounds[1] + this.target.bounds[3]
                                || this.posY + this.bounds[1] + this.attributes[31] <= this.target.posY + this.target.bounds[1] - this.target.bounds[3])
                                && this.attributes[31] * 362 <= ImageCache.abs(absX - absY) && this.attributes[31] * 362 <= ImageCache.abs(absX + absY)) {
                            engage = false;
                        }
                        // While the game is paused, a flagged unit never engages.
                        if (GameCanvas.paused) {
                            engage = false;
                        }
                    }
                    // A non-flagged unit that engages restarts attributes[30] at 30, which then
                    // counts down in state 0.
                    if (engage && !this.flagged) {
                        this.attributes[30] = 30;
                    }
                }
            }
            // Flag 1 follows whether the velocity is non-zero. An engaging unit outside mode 1
            // chooses an action from its weapon row, marks its target's attributes[38] and drops
            // its route.
            if (engage) {
                if (this.attributes[4] == 0 && this.attributes[5] == 0) {
                    this.clearFlags(1);
                } else {
                    this.setFlags(1);
                }
                if (this.attributes[13] != 1) {
                    this.chooseAction(this.attributes[15]);
                    if (this.target != null) {
                        this.target.attributes[38] = 65280;
                    }
                }
                this.path = null;
            } else {
                if (this.attributes[4] == 0 && this.attributes[5] == 0) {
                    this.clearFlags(1);
                } else {
                    this.setFlags(1);
                }
                this.setPosture(false);
            }
        }
        // Walks bits 0 to 31 in order, so a lower flag's handler runs first and may change state
        // or flags before a higher one is checked. A handler can also return early and skip every
        // later bit.
        if (this.flags != 0) {
            int bit = 0;
            int flag = 1;
            while (bit < 32) {
                if (this.hasFlag(flag)) {
                    handler: switch (flag) {
                        // Bit 31 is Integer.MIN_VALUE because 1 << 31 overflows into the sign
                        // bit.
                        case Integer.MIN_VALUE: {
                            if (this.state == 0) {
                                this.chooseFrame(2);
                            }
                            break;
                        }
                        case 1: {
                            switch (this.state) {
                                // A state 8 unit moves only while it is inside radius
                                // attributes[10] around attributes[7]/[8], and it runs act(-1)
                                // once it is outside. A step that would leave the circle is
                                // shortened to land on the edge. For example, with radius 1000,
                                // distance 800 and velocity (300, 400) at speed 500, the remaining
                                // 200 scales the velocity to (120, 160).
                                case 8: {
                                    if (ImageCache.distance(this.posX - this.attributes[7], this.posY - this.attributes[8]) < this.attributes[10]) {
                                        if (ImageCache.distance(this.posX - this.attributes[7] + this.attributes[4], this.posY - this.attributes[8] + this.attributes[5]) > this.attributes[10]) {
                                            final int remaining = this.attributes[10] - ImageCache.distance(this.posX - this.attributes[7], this.posY - this.attributes[8]);
                                            final int speed = ImageCache.distance(this.attributes[4], this.attributes[5]);
                                            this.attributes[4] = remaining * this.attributes[4] / speed;
                                            this.attributes[5] = remaining * this.attributes[5] / speed;
                                        }
                                        if (this.target != null && this.target.target != null) {
                                            // Mask 4096 follows whether the target's own target
                                            // has flag 256. Entering that state takes 5 from
                                            // attributes[0] and leaving it adds the 5 back, so one
                                            // full cycle leaves the value unchanged.
                                            if (this.hasMask(4096) && !this.target.target.hasFlag(256)) {
                                                this.clearMask(4096);
                                                this.attributes[0] += 5;
                                            } else if (!this.hasMask(4096) && this.target.target.hasFlag(256)) {
                                                this.setMask(4096);
                                                this.attributes[0] -= 5;
                                            }
                                        }
                                        int[] lineIntersection = null;
                                        if (this.kind != 3 && this.kind != 6 && this.kind != 7 && this.kind != 8 && this.kind != 5) {
                                            // Barriers are stored six ints each: two end points, a
                                            // type, and a last value where -1 means disabled. Each
                                            // barrier that the step segment crosses costs 1 from
                                            // attributes[0], or 15 for type 9; once the value
                                            // falls to 0 or below, the step is cut to end at the
                                            // crossing, act(-1) runs and the scan stops.
                                            for (int barrier = BitmapFont.wallCount2 - 1; barrier >= 0; --barrier) {
                                                final int base = barrier * 6;
                                                if (BitmapFont.wallsB[base + 5] != -1) {
                                                    final int x1 = BitmapFont.wallsB[base + 0];
                                                    final int y1 = BitmapFont.wallsB[base + 1];
                                                    final int x2 = BitmapFont.wallsB[base + 2];
                                                    final int y2 = BitmapFont.wallsB[base + 3];
                                                    final int type = BitmapFont.wallsB[base + 4];
                                                    lineIntersection = ImageCache.lineIntersection(x1, y1, x2, y2, this.posX, this.posY, this.posX + this.attributes[4], this.posY + this.attributes[5]);
                                                    if (lineIntersection != null) {
                                                        this.attributes[0] -= ((type == 9) ? 15 : 1);
                                                        if (this.attributes[0] <= 0) {
                                                            this.attributes[4] = lineIntersection[0] - this.posX;
                                                            this.attributes[5] = lineIntersection[1] - this.posY;
                                                            this.act(-1);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // lineIntersection holds the result of the last barrier
                                        // tested. findUnit(16) runs only when that result is null,
                                        // flag 1073741824 is clear and, for kind 7, screenRow(posY)
                                        // is positive.
                                        if (lineIntersection == null && !this.hasFlag(1073741824) && (this.kind != 7 || BitmapFont.screenRow(this.posY) > 0)) {
                                            GameCanvas.findUnit(16, this);
                                        }
                                        break;
                                    }
                                    this.act(-1);
                                    break;
                                }
                                default:
                                    break;
                            }
                            // A kind 6 unit in state 6 leaves tick here, which skips movement,
                            // every higher flag handler and the final flagged block.
                            if (this.state == 6 && this.kind == 6) {
                                return;
                            }
                            // The old position is kept so the stuck check below can tell whether
                            // this tick's movement was blocked.
                            final int oldX = this.posX;
                            final int oldY = this.posY;
                            this.clampPosition();
                            switch (this.state) {
                                case 0:
                                case 1:
                                case 6:
                                case 7: {
                                    GameCanvas.findUnit(16, this);
                                    // A unit with zero velocity skips wall tests, since resolution
                                    // depends on the sign of the velocity.
                                    if (this.attributes[4] == 0 && this.attributes[5] == 0) {
                                        break;
                                    }
                                    // Walls use the same six-int layout as barriers. The scan
                                    // stops once flag 2048 is set.
                                    for (int wall = BitmapFont.wallCount - 1; wall >= 0 && !this.hasFlag(2048); --wall) {
                                        final int base = wall * 6;
                                        if (BitmapFont.wallsA[base + 5] != -1) {
                                            final int left = BitmapFont.wallsA[base + 0];
                                            final int top = BitmapFont.wallsA[base + 1];
                                            final int right = BitmapFont.wallsA[base + 2];
                                            final int bottom = BitmapFont.wallsA[base + 3];
                                            final int[] hit = this.findSlot(left, top, right, bottom, false);
                                            if (hit != null) {
                                                final int type = BitmapFont.wallsA[base + 4];
                                                boolean pushed = false;
                                                // attributes[22] limits how often a push can happen.
                                                // At 0 a hit allows one push and sets the slot to
                                                // -1. The next hit while it is negative sets it to
                                                // 2, which counts down in state 0, and at 0 a push
                                                // is allowed again. Flag 64 always sets it to 2 and
                                                // allows no push.
                                                if (this.state != 6 && type != 9 && this.attributes[22] < 0 || this.hasFlag(64)) {
                                                    this.attributes[22] = 2;
                                                } else if (this.state != 6 && this.attributes[22] == 0) {
                                                    pushed = true;
                                                    this.attributes[22] = -1;
                                                }
                                                // push walls: each case falls through to the next when it does not apply
                                                switch (type) {
                                                    case 1:
                                                    case 10:
                                                        if (this.flagged && pushed && this.attributes[5] < 0 && !this.hasFlag(64)
                                                                && this.posX + this.bounds[0] - this.bounds[2] >= left
                                                                && this.posX + this.bounds[0] + this.bounds[2] <= right) {
                                                            this.setCommandParams(0, -2560, type == 10);
                                                            // A push skips this wall's resolution and moves on
                                                            // to the next wall.
                                                            continue;
                                                        }
                                                    case 2:
                                                    case 11:
                                                        if (this.flagged && pushed && this.attributes[5] > 0
                                                                && (type == 2 || type == 11) && !this.hasFlag(64)
                                                                && this.posX + this.bounds[0] - this.bounds[2] >= left
                                                                && this.posX + this.bounds[0] + this.bounds[2] <= right) {
                                                            this.setCommandParams(0, 2560, type == 11);
                                                            continue;
                                                        }
                                                    case 3:
                                                    case 12:
                                                        if (this.flagged && pushed && this.attributes[4] < 0
                                                                && (type == 3 || type == 12) && !this.hasFlag(64)
                                                                && this.posY + this.bounds[1] - this.bounds[3] >= top
                                                                && this.posY + this.bounds[1] + this.bounds[3] <= bottom) {
                                                            this.setCommandParams(-2560, 0, type == 12);
                                                            continue;
                                                        }
                                                    case 4:
                                                    case 13:
                                                        if (this.flagged && pushed && this.attributes[4] > 0
                                                                && (type == 4 || type == 13) && !this.hasFlag(64)
                                                                && this.posY + this.bounds[1] - this.bounds[3] >= top
                                                                && this.posY + this.bounds[1] + this.bounds[3] <= bottom) {
                                                            this.setCommandParams(2560, 0, type == 13);
                                                            continue;
                                                        }
                                                    case 5:
                                                        if (this.flagged && pushed && (this.attributes[4] > 0 || this.attributes[5] > 0)
                                                                && type == 5 && !this.hasFlag(64)) {
                                                            this.setCommandParams(1810, 1810, false);
                                                            continue;
                                                        }
                                                    case 6:
                                                        if (this.flagged && pushed && (this.attributes[4] < 0 || this.attributes[5] < 0)
                                                                && type == 6 && !this.hasFlag(64)) {
                                                            this.setCommandParams(-1810, -1810, false);
                                                            continue;
                                                        }
                                                    case 7:
                                                        if (this.flagged && pushed && (this.attributes[4] < 0 || this.attributes[5] > 0)
                                                                && type == 7 && !this.hasFlag(64)) {
                                                            this.setCommandParams(-1810, 1810, false);
                                                            continue;
                                                        }
                                                    case 8:
                                                        if (this.flagged && pushed && (this.attributes[4] > 0 || this.attributes[5] < 0)
                                                                && type == 8 && !this.hasFlag(64)) {
                                                            this.setCommandParams(1810, -1810, false);
                                                            continue;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // move the unit back out of the wall
                                                int newY;
                                                // Sloped walls, where both spans are non-zero, move
                                                // the unit off the segment by half of the overlap on
                                                // each axis. The overlap is measured on the axis
                                                // whose coordinate, shifted down by 8, matches the
                                                // hit point. For example, an overlap of 1000 moves
                                                // posX and posY by 500 each.
                                                resolve: {
                                                    if (right - left != 0) {
                                                        if (bottom - top != 0) {
                                                            int sign;
                                                            int overlap;
                                                            int newX;
                                                            if (bottom - top <= 0) {
                                                                if (this.attributes[4] != 0) {
                                                                    final int dir = (this.attributes[4] < 0) ? -1 : 1;
                                                                    int axis;
                                                                    int edge;
                                                                    if (ImageCache.abs(hit[0] >> 8) - ImageCache.abs(this.posX + this.bounds[0] + dir * this.bounds[2] >> 8) == 0) {
                                                                        axis = 1;
                                                                        edge = dir * (this.posY + this.bounds[1]) + this.bounds[3];
                                                                    } else {
                                                                        axis = 0;
                                                                        edge = dir * (this.posX + this.bounds[0]) + this.bounds[2];
                                                                    }
                                                                    final int correction = dir * (edge - dir * hit[axis]) >> 1;
                                                                    this.posX -= correction;
                                                                    newY = this.posY - correction;
                                                                    break resolve;
                                                                }
                                                                sign = (this.attributes[5] < 0) ? 1 : -1;
                                                                int hitCoord;
                                                                int ownCoord;
                                                                int boxIndex;
                                                                if (ImageCache.abs(hit[0] >> 8) - ImageCache.abs(this.posX + this.bounds[0] - sign * this.bounds[2] >> 8) == 0) {
                                                                    hitCoord = sign * hit[1];
                                                                    ownCoord = sign * (this.posY + this.bounds[1]);
                                                                    boxIndex = 3;
                                                                } else {
                                                                    hitCoord = sign * hit[0];
                                                                    ownCoord = sign * (this.posX + this.bounds[0]);
                                                                    boxIndex = 2;
                                                                }
                                                                overlap = hitCoord - (ownCoord - this.bounds[boxIndex]);
                                                                newX = this.posX + (sign * overlap >> 1);
                                                            } else if (this.attributes[4] != 0) {
                                                                sign = (this.attributes[4] < 0) ? -1 : 1;
                                                                int first;
                                                                int second;
                                                                if (ImageCache.abs(hit[0] >> 8) - ImageCache.abs(this.posX + this.bounds[0] + sign * this.bounds[2] >> 8) == 0) {
                                                                    first = sign * hit[1];
                                                                    second = sign * (this.posY + this.bounds[1]) - this.bounds[3];
                                                                } else {
                                                                    first = sign * (this.posX + this.bounds[0]) + this.bounds[2];
                                                                    second = sign * hit[0];
                                                                }
                                                                overlap = first - second;
                                                                newX = this.posX - (sign * overlap >> 1);
                                                            } else {
                                                                sign = (this.attributes[5] >= 0) ? 1 : -1;
                                                                int hitCoord;
                                                                int ownCoord;
                                                                int boxIndex;
                                                                if (ImageCache.abs(hit[0] >> 8) - ImageCache.abs(this.posX + this.bounds[0] - sign * this.bounds[2] >> 8) == 0) {
                                                                    hitCoord = sign * hit[1];
                                                                    ownCoord = sign * (this.posY + this.bounds[1]);
                                                                    boxIndex = 3;
                                                                } else {
                                                                    boxIndex = 2;
                                                                    hitCoord = sign * hit[0];
                                                                    ownCoord = sign * (this.posX + this.bounds[0]);
                                                                }
                                                                overlap = hitCoord - (ownCoord + this.bounds[boxIndex]);
                                                                newX = this.posX - (sign * overlap >> 1);
                                                            }
                                                            this.posX = newX;
                                                            newY = this.posY + (sign * overlap >> 1);
                                                        } else {
                                                            // A wall with no vertical span: a unit moving only
                                                            // horizontally has its box moved past the right or
                                                            // left end. A vertical mover has its max-y or min-y
                                                            // edge placed on the wall's y.
                                                            if (this.attributes[5] == 0) {
                                                                if (this.attributes[4] <= 0) {
                                                                    this.posX += right - (this.posX + this.bounds[0] - this.bounds[2]);
                                                                    continue;
                                                                }
                                                                this.posX -= this.posX + this.bounds[0] + this.bounds[2] - left;
                                                                continue;
                                                            }
                                                            if (this.attributes[5] > 0) {
                                                                newY = this.posY - (this.posY + this.bounds[1] + this.bounds[3] - bottom);
                                                            } else {
                                                                newY = this.posY + (bottom - (this.posY + this.bounds[1] - this.bounds[3]));
                                                            }
                                                        }
                                                    } else {
                                                        // A wall with no horizontal span: a horizontal mover
                                                        // has its min-x or max-x edge placed on the wall's
                                                        // x. A vertical mover has its min-y edge moved to
                                                        // bottom, or its max-y edge to top.
                                                        if (this.attributes[4] != 0) {
                                                            if (this.attributes[4] <= 0) {
                                                                this.posX += right - (this.posX + this.bounds[0]) + this.bounds[2];
                                                                continue;
                                                            }
                                                            this.posX -= this.posX + this.bounds[0] + this.bounds[2] - right;
                                                            continue;
                                                        }
                                                        if (this.attributes[5] <= 0) {
                                                            newY = this.posY - (this.posY + this.bounds[1] - this.bounds[3] - bottom);
                                                        } else {
                                                            newY = this.posY + (top - (this.posY + this.bounds[1]) - this.bounds[3]);
                                                        }
                                                    }
                                                }
                                                this.posY = newY;
                                            }
                                        }
                                    }
                                    // Without flag 2048, the unit loses mask 2 and its partner and
                                    // calls findUnit(32). With flag 2048, break handler leaves the
                                    // flag switch and skips the stuck check.
                                    if (!this.hasFlag(2048)) {
                                        this.clearMask(2);
                                        this.partner = null;
                                        GameCanvas.findUnit(32, this);
                                        break;
                                    }
                                    break handler;
                                }
                                default:
                                    break;
                            }
                            // when stuck, drop the waypoint that lies behind the unit
                            if (!this.flagged && this.state == 0 && oldX == this.posX && oldY == this.posY) {
                                if (this.attributes[25] <= 0) {
                                    int next = 0;
                                    int current = -1;
                                    while (true) {
                                        if (this.path == null) {
                                            next = -1;
                                            break;
                                        }
                                        if (next >= this.path.length) {
                                            next = -1;
                                            break;
                                        }
                                        if (this.path[next] != -1) {
                                            if (current != -1) {
                                                break;
                                            }
                                            current = next;
                                        }
                                        next++;
                                    }
                                    if (next != -1 && current != -1) {
                                        final int toX = GameCanvas.actors[this.path[next] - 1].frameIndex - (this.posX + this.bounds[0]);
                                        final int toY = GameCanvas.actors[this.path[next] - 1].flags - (this.posY + this.bounds[1]);
                                        switch (this.attributes[9]) {
                                            case 0:
                                                if (toX < 0) {
                                                    this.path[current] = -1;
                                                }
                                                break;
                                            case 1:
                                                if (toY > 0) {
                                                    this.path[current] = -1;
                                                }
                                                break;
                                            case 2:
                                                if (toX > 0) {
                                                    this.path[current] = -1;
                                                }
                                                break;
                                            case 3:
                                                if (toY < 0) {
                                                    this.path[current] = -1;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        this.path = null;
                                    }
                                    this.attributes[25] = 15;
                                } else {
                                    --this.attributes[25];
                                }
                            }
                            break;
                        }
                        case 2: {
                            // Firing needs flag 32 clear, an idle unit or state 2, and a unit that
                            // is not busy. It fires only when attributes[19] is -1. When
                            // attributes[19] is exactly 0, it counts attributes[16] down instead.
                            if (!this.hasFlag(32) && (this.isActiveInMode0() || this.state == 2) && !this.isBusy()) {
                                if (this.attributes[19] == -1) {
                                    int aimX = 0;
                                    int aimY = 0;
                                    int spread = 0;
                                    if (this.state == 2) {
                                        if (this.partner != null) {
                                            if (this.partner.target == null) {
                                                // With no partner target, the aim runs along
                                                // attributes[10] with column 4's length. Diagonals 4
                                                // to 7 scale that length by 256/362, about 0.707, on
                                                // each axis. Directions 4 to 7 get signs (+,-),
                                                // (-,-), (-,+) and (+,+).
                                                aimY = Unit.attackTable[8][Unit.emptyRows[this.attributes[15]][0]][4];
                                                if (this.attributes[10] >= 4) {
                                                    final int signX = (this.attributes[10] != 6 && this.attributes[10] != 5) ? 1 : -1;
                                                    aimX = signX * ((aimY << 8) / 362);
                                                    final int signY = (this.attributes[10] != 5 && this.attributes[10] != 4) ? 1 : -1;
                                                    aimY = signY * ((aimY << 8) / 362);
                                                } else if (this.attributes[10] != 2 && this.attributes[10] != 0) {
                                                    aimX = 0;
                                                    if (this.attributes[10] == 1) {
                                                        aimY = -aimY;
                                                    }
                                                } else {
                                                    if (this.attributes[10] == 2) {
                                                        aimY = -aimY;
                                                    }
                                                    aimX = aimY;
                                                    aimY = 0;
                                                }
                                            } else {
                                                aimX = this.partner.target.posX + this.partner.target.bounds[0] - (this.posX + this.bounds[0]);
                                                aimY = this.partner.target.posY + this.partner.target.bounds[1] - (this.posY + this.bounds[1]);
                                            }
                                        }
                                    } else if (this.target != null) {
                                        // Weapon row 9 aims at the delayed player position from
                                        // buffer[4]/buffer[5]. Other rows aim at the target's box
                                        // centre.
                                        if (this.attributes[15] == 9) {
                                            aimX = Unit.buffer[4] + GameCanvas.curSprite.bounds[0] - (this.posX + this.bounds[0]);
                                            aimY = Unit.buffer[5] + GameCanvas.curSprite.bounds[1] - (this.posY + this.bounds[1]);
                                        } else {
                                            aimX = this.target.posX + this.target.bounds[0] - (this.posX + this.bounds[0]);
                                            aimY = this.target.posY + this.target.bounds[1] - (this.posY + this.bounds[1]);
                                        }
                                    } else {
                                        // Without a target, the aim is one Display2 step along the
                                        // facing.
                                        switch (this.attributes[9]) {
                                            case 0: {
                                                aimX = Display2.stepX;
                                                break;
                                            }
                                            case 1: {
                                                aimY = -Display2.stepY;
                                                break;
                                            }
                                            case 2: {
                                                aimX = -Display2.stepX;
                                                break;
                                            }
                                            case 3: {
                                                aimY = Display2.stepY;
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                    final int aimDirection = GameCanvas.aimDirection(aimX, aimY, !this.flagged && this.hasFlag(1));
                                    // A state 2 unit also turns its facing to the aim direction
                                    // and resets to frame 6.
                                    if (this.state == 2) {
                                        this.attributes[9] = aimDirection;
                                        this.attributes[10] = aimDirection;
                                        this.chooseFrame(6);
                                    }
                                    this.attributes[10] = aimDirection;
                                    // The display angle is 90 degrees per cardinal direction plus
                                    // 45 for diagonals 4 to 7. For example, direction 5 gives 135
                                    // and direction 2 gives 180.
                                    int angle = 90 * (this.attributes[10] % 4) + ((this.attributes[10] >= 4) ? 45 : 0);
                                    // When this holds, the angle stays a multiple of 45, and the
                                    // aim may also be snapped onto the chosen direction. Snapping
                                    // happens for a flagged unit only with BitmapFont.enabled, and
                                    // for a non-flagged unit when the extra checks pass. When it
                                    // fails, the angle is taken from the exact aim vector.
                                    if ((this.flagged && !this.hasFlag(512)) || (!this.flagged && this.attributes[14] != 1 && !this.hasFlag(512) && this.target != null && !this.target.hasFlag(512) && !this.target.hasFlag(256))) {
                                        boolean snap = false;
                                        if (!this.flagged ? !this.hasFlag(512) && this.target != null && !this.target.hasFlag(512) && !this.target.hasFlag(256) : BitmapFont.enabled) {
                                            snap = true;
                                        }
                                        if (snap) {
                                            int aimDistance = ImageCache.distance(aimX, aimY);
                                            if (aimDirection > 3) {
                                                // A diagonal snap keeps the length, putting about
                                                // 0.707 of it on each axis with the aim's signs. For
                                                // example, length 1000 becomes (±707, ±707).
                                                aimX = ((aimX >= 0) ? 1 : -1) * (aimDistance << 8) / 362;
                                                aimY = ((aimY < 0) ? -1 : 1) * (aimDistance << 8) / 362;
                                            } else if (aimDirection != 2 && aimDirection != 0) {
                                                aimX = 0;
                                                if (aimY >= 0) {
                                                    aimY = aimDistance;
                                                } else {
                                                    aimY = -aimDistance;
                                                }
                                            } else {
                                                if (aimX < 0) {
                                                    aimDistance = -aimDistance;
                                                }
                                                aimX = aimDistance;
                                                aimY = 0;
                                            }
                                        }
                                    } else {
                                        angle = ImageCache.angleOf(-aimY, aimX);
                                    }
                                    // Length is at least 1 because it divides the shot components
                                    // below.
                                    int length = ImageCache.distance(aimX, aimY);
                                    if (length == 0) {
                                        length = 1;
                                    }
                                    // The shot is column 4's speed times the unit aim vector,
                                    // worked out in long so the product cannot overflow int. For
                                    // example, speed 2560 and aim (3000, 4000) of length 5000 give
                                    // (1536, 2048).
                                    final int shotX = (int) ((long) Unit.attackTable[8][Unit.emptyRows[this.attributes[15]][0]][4] * aimX / length);
                                    final int shotY = (int) ((long) Unit.attackTable[8][Unit.emptyRows[this.attributes[15]][0]][4] * aimY / length);
                                    // Rows 2, 3 and 27 fire straight only when alternate is true.
                                    // Otherwise they fire a shot turned by emptyRows[row][5],
                                    // whose sign flips with locked. A kind 2 unit with row 11
                                    // spawns its shot at the aim point instead.
                                    if (this.attributes[15] != 2 && this.attributes[15] != 3 && this.attributes[15] != 27 || this.alternate) {
                                        if (this.kind == 2 && this.attributes[15] == 11) {
                                            this.spawn(this.attributes[17], this.attributes[18] - Display2.pad, 0, Display2.pad, Display2.pad, 6, 3);
                                        } else {
                                            this.alternate = !this.alternate;
                                            this.spawn(this.posX + this.bounds[0], this.posY + this.bounds[1], shotX, shotY, length, Unit.emptyRows[this.attributes[15]][0], this.flagged ? this.attributes[10] : this.attributes[9]);
                                        }
                                    } else {
                                        // Turns the shot by rebuilding it from ImageCache.cos and
                                        // ImageCache.sin of the turned angle, times the speed
                                        // shifted down by 8.
                                        final int shotAngle = ImageCache.angleOf(-shotY, shotX) + 180;
                                        final int speed = ImageCache.distance(shotX, shotY) >> 8;
                                        spread = this.locked ? Unit.emptyRows[this.attributes[15]][5] : (-Unit.emptyRows[this.attributes[15]][5]);
                                        this.spawn(this.posX + this.bounds[0], this.posY + this.bounds[1], speed * ImageCache.cos(shotAngle + spread), speed * ImageCache.sin(shotAngle + spread), length, Unit.emptyRows[this.attributes[15]][0], this.flagged ? this.attributes[10] : this.attributes[9]);
                                        this.locked = !this.locked;
                                        this.alternate = !this.alternate;
                                    }
                                    final int effectRow = (this.attributes[15] == 27) ? 1 : 0;
                                    // Rows 0 and 1 spawn effects 76 and 78, rows 2, 3 and 27 spawn
                                    // 76 and 81, rows 4 and 5 spawn 77, and other rows spawn no
                                    // muzzle effect. Each effect is offset from the centre by
                                    // dirOffsets.
                                    if (this.attributes[15] != 0 && this.attributes[15] != 1) {
                                        if (this.attributes[15] != 27 && this.attributes[15] != 2 && this.attributes[15] != 3) {
                                            if (this.attributes[15] == 4 || this.attributes[15] == 5) {
                                                ScreenBase.addEffect(77, 3, this.posX + this.bounds[0] + (Unit.dirOffsets[effectRow][this.attributes[10]][0] << 8), this.posY + this.bounds[1] + (Unit.dirOffsets[effectRow][this.attributes[10]][1] << 8), angle);
                                            }
                                        } else {
                                            ScreenBase.addEffect(76, 3, this.posX + this.bounds[0] + (Unit.dirOffsets[effectRow][this.attributes[10]][0] << 8), this.posY + this.bounds[1] + (Unit.dirOffsets[effectRow][this.attributes[10]][1] << 8), angle);
                                            // Java fixes the array element on the left before it
                                            // runs the right side, so the entry written is the
                                            // last unit present before the second ScreenBase.addEffect
                                            // call.
                                            GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[11] = ScreenBase.addEffect(81, 3, this.posX + this.bounds[0] + (Unit.dirOffsets[effectRow][this.attributes[10]][0] << 8), this.posY + this.bounds[1] + (Unit.dirOffsets[effectRow][this.attributes[10]][1] << 8), angle + spread);
                                        }
                                    } else {
                                        ScreenBase.addEffect(76, 3, this.posX + this.bounds[0] + (Unit.dirOffsets[effectRow][this.attributes[10]][0] << 8), this.posY + this.bounds[1] + (Unit.dirOffsets[effectRow][this.attributes[10]][1] << 8), angle);
                                        GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[11] = ScreenBase.addEffect(78, 3, this.posX + this.bounds[0] + (Unit.dirOffsets[effectRow][this.attributes[10]][0] << 8), this.posY + this.bounds[1] + (Unit.dirOffsets[effectRow][this.attributes[10]][1] << 8), angle + spread);
                                    }
                                    // Effect 73 follows every shot except rows 0 and 1, which show
                                    // it only on every third ScreenConfig frame.
                                    if (this.attributes[15] != 0 && this.attributes[15] != 1) {
                                        ScreenBase.addEffect(73, 3, this.posX, this.posY - 4000, 0);
                                    } else if (ScreenConfig.frameCount % 3 == 0) {
                                        ScreenBase.addEffect(73, 3, this.posX, this.posY - 4000, 0);
                                    }
                                    // Rows 4 and 5 add two more shots, turned by plus and minus
                                    // emptyRows[row][5], and each gets sprite flags bit 0.
                                    if (this.attributes[15] == 4 || this.attributes[15] == 5) {
                                        final int shotAngle = ImageCache.angleOf(-shotY, shotX) + 180;
                                        final int speed = ImageCache.distance(shotX, shotY) >> 8;
                                        final int offset = Unit.emptyRows[this.attributes[15]][5];
                                        this.spawn(this.posX + this.bounds[0], this.posY + this.bounds[1], speed * ImageCache.cos(shotAngle + offset), speed * ImageCache.sin(shotAngle + offset), length, Unit.emptyRows[this.attributes[15]][0], this.flagged ? this.attributes[10] : this.attributes[9]);
                                        GameCanvas.sprites[GameCanvas.spriteCount - 1].sprite.flags |= 0x1;
                                        this.spawn(this.posX + this.bounds[0], this.posY + this.bounds[1], speed * ImageCache.cos(shotAngle - offset), speed * ImageCache.sin(shotAngle - offset), length, Unit.emptyRows[this.attributes[15]][0], this.flagged ? this.attributes[10] : this.attributes[9]);
                                        GameCanvas.sprites[GameCanvas.spriteCount - 1].sprite.flags |= 0x1;
                                    }
                                    // Reloads from emptyRows[row][1] and shows frame 18 while
                                    // moving, or frame 6 otherwise.
                                    this.attributes[19] = Unit.emptyRows[this.attributes[15]][1];
                                    this.chooseFrame(this.hasFlag(1) ? 18 : 6);
                                } else if (this.attributes[19] == 0 && --this.attributes[16] == 0) {
                                    this.beginApproach();
                                }
                            }
                            break;
                        }
                        case 4:
                        case 8: {
                            // Once attributes[37] has run out and the unit is idle, it takes its
                            // posture and frame 6.
                            if (this.attributes[37] == 0 && this.isActiveInMode0()) {
                                this.setPosture(true);
                                this.chooseFrame(6);
                            }
                            break;
                        }
                        case 16: {
                            if (this.attributes[36] == 0) {
                                this.clearFlags(16);
                                this.chooseFrame(6);
                            }
                            break;
                        }
                        case 32: {
                            // When attributes[20] runs out on an idle unit, flag 32 becomes flag
                            // 2, so firing starts on the next pass. Rows 2 and 3 begin with a
                            // straight shot.
                            if (this.attributes[20] == 0 && this.isActiveInMode0()) {
                                this.clearFlags(32);
                                this.setFlags(2);
                                if (this.attributes[15] == 2 || this.attributes[15] == 3) {
                                    this.alternate = true;
                                    this.locked = false;
                                }
                            }
                            break;
                        }
                        case 64: {
                            // When attributes[21] runs out, the unit resets its mode to 0, clears
                            // its parameters and flag 64, and runs act(-1) if attributes[0] is 0
                            // or less.
                            if (this.attributes[21] == 0) {
                                this.attributes[11] = 0;
                                this.clearParams();
                                this.clearFlags(64);
                                this.chooseFrame(this.hasFlag(1) ? 18 : 6);
                                if (this.attributes[0] <= 0) {
                                    this.act(-1);
                                }
                            }
                            break;
                        }
                        case 2048: {
                            // A slide under flag 2048 takes effect only while flag 1 is clear;
                            // otherwise flag 1 is cleared and the slide starts on the next tick.
                            if (!this.hasFlag(1)) {
                                this.clampPosition();
                                // The map cell is the box centre shifted down by 12, with the row
                                // one less, so one cell is 4096 position units.
                                final int cellX = this.posX + this.bounds[0] >> 12;
                                final int cellY = (this.posY + this.bounds[1] >> 12) - 1;
                                // Along the facing axis the slide loses 512 per tick and stops at
                                // 256 or below. For example, 2000 becomes 1488, then 976, then
                                // 464.
                                if (this.attributes[4] != 0) {
                                    // When facing is not 0 or 2, the x velocity is dropped only
                                    // once the y velocity is within 256 of 512 in size.
                                    if (this.attributes[9] != 2 && this.attributes[9] != 0) {
                                        if (ImageCache.abs(this.attributes[5] - ((this.attributes[5] >= 0) ? 512 : -512)) <= 256) {
                                            this.attributes[4] = 0;
                                        }
                                    } else {
                                        this.attributes[4] -= ((this.attributes[4] >= 0) ? 512 : -512);
                                        if (ImageCache.abs(this.attributes[4]) <= 256) {
                                            this.attributes[4] = 0;
                                        }
                                    }
                                }
                                if (this.attributes[5] != 0) {
                                    if (this.attributes[9] != 1 && this.attributes[9] != 3) {
                                        if (ImageCache.abs(this.attributes[4]) <= 256) {
                                            this.attributes[5] = 0;
                                        }
                                    } else {
                                        this.attributes[5] -= ((this.attributes[5] < 0) ? -512 : 512);
                                        if (ImageCache.abs(this.attributes[5]) <= 256) {
                                            this.attributes[5] = 0;
                                        }
                                    }
                                }
                                // In a blocked cell the slide is reset to 1810 per axis on a
                                // diagonal facing, to 1810 on x for facings 0 and 2, and to 1810
                                // on y otherwise.
                                if (BitmapFont.hasPair(cellX, cellY)) {
                                    final int signX = (this.attributes[4] >= 0) ? 1 : -1;
                                    final int signY = (this.attributes[5] < 0) ? -1 : 1;
                                    if (ImageCache.abs(this.attributes[4]) > 0 && ImageCache.abs(this.attributes[5]) > 0 && (this.attributes[9] == 6
                                            || this.attributes[9] == 5 || this.attributes[9] == 7 || this.attributes[9] == 4)) {
                                        this.attributes[4] = signX * 1810;
                                        this.attributes[5] = signY * 1810;
                                    } else if (ImageCache.abs(this.attributes[4]) > 0 && (this.attributes[9] == 2 || this.attributes[9] == 0)) {
                                        this.attributes[4] = signX * 1810;
                                        this.attributes[5] = 0;
                                    } else {
                                        this.attributes[5] = signY * 1810;
                                        this.attributes[4] = 0;
                                    }
                                }
                                // A remainder between 256 and 512 is raised to 512 and applied at
                                // once on that axis alone, with the other axis saved and restored
                                // around the move.
                                if (ImageCache.abs(this.attributes[4]) > 256 && ImageCache.abs(this.attributes[4]) < 512) {
                                    this.attributes[4] = ((this.attributes[4] > 0) ? 512 : -512);
                                    final int savedY = this.attributes[5];
                                    this.attributes[5] = 0;
                                    this.clampPosition();
                                    this.attributes[5] = savedY;
                                }
                                if (ImageCache.abs(this.attributes[5]) > 256 && ImageCache.abs(this.attributes[5]) < 512) {
                                    this.attributes[5] = ((this.attributes[5] <= 0) ? -512 : 512);
                                    final int savedX = this.attributes[4];
                                    this.attributes[4] = 0;
                                    this.clampPosition();
                                    this.attributes[4] = savedX;
                                }
                                // When both axes are at 256 or less, the slide ends. Flag 4096
                                // starts with a two-tick attributes[27] timer and frame 74, or
                                // frame 6 when facing 1 with frameIndex at least 82.
                                if (ImageCache.abs(this.attributes[4]) <= 256 && ImageCache.abs(this.attributes[5]) <= 256) {
                                    this.clearParams();
                                    this.clearFlags(2048);
                                    this.setFlags(4096);
                                    this.attributes[27] = 2;
                                    this.chooseFrame((this.attributes[9] == 1 && this.sprite.frameIndex >= 82) ? 6 : 74);
                                }
                                break;
                            }
                            this.clearFlags(1);
                            break;
                        }
                        case 4096: {
                            if (this.attributes[27] == 0) {
                                this.clearFlags(4096);
                                this.chooseFrame(6);
                            }
                            break;
                        }
                        case 8192: {
                            if (ScreenConfig.frameCount % 3 == 0 && this.isActiveInMode0()) {
                                // Every third ScreenConfig frame an idle unit gains 2 in
                                // attributes[0], passed through ImageCache.clamp with the current
                                // value and attributes[1] as bounds.
                                this.attributes[0] = ImageCache.clamp(this.attributes[0] + 2, this.attributes[0], this.attributes[1]);
                            }
                            break;
                        }
                        case 16384: {
                            if (this.attributes[28] == 0) {
                                this.clearFlags(16384);
                                this.chooseFrame(6);
                            }
                            break;
                        }
                        case 1073741824: {
                            // When attributes[2] runs out, a state 0 unit that is not kind 0 and
                            // lacks mask 16384 adds to GameCanvas.stats[0], and then
                            // releaseSelection runs. In its last 14 ticks the sprite and overlay
                            // get flags bit 1.
                            if (this.attributes[2] == 0) {
                                if (this.state == 0 && this.kind != 0 && !this.hasMask(16384)) {
                                    ++GameCanvas.stats[0];
                                }
                                this.releaseSelection();
                            } else if (this.state == 0 && this.attributes[2] < 15) {
                                this.sprite.flags |= 0x2;
                                if (this.overlay != null) {
                                    this.overlay.flags |= 0x2;
                                }
                            }
                            if (this.state == 0) {
                                this.chooseFrame(2);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                ++bit;
                // For bit 31 this gives the negative value matched above. The loop stops at 32
                // because Java masks the shift distance, and 1 << 32 would give 1 again.
                flag = 1 << bit;
            }
        }
        // A flagged unit fires at whatever findUnit(128) returns unless flag 16 is set. While
        // idle, it regains 2 in attributes[0] each tick, capped by attributes[1], when it lacks
        // mask 1 or has flag 256.
        if (this.flagged) {
            final Unit enemy = GameCanvas.findUnit(128, this);
            if (enemy != null && !this.hasFlag(16)) {
                this.fireAt(enemy, enemy.posX - this.posX, enemy.posY - this.posY);
            }
            if ((!this.hasMask(1) || this.hasFlag(256)) && this.isActiveInMode0()) {
                this.attributes[0] = ImageCache.clamp(this.attributes[0] + 2, this.attributes[0], this.attributes[1]);
            }
        }
    }

	/*
	 * The rules as numbers. attackTable[state][kind] columns by state:
	 * 0 units: animation, weapon row, ability kind, hit points, score, speed;
	 * 2 turrets: animation, weapon row, hit points, attributes[3], direction;
	 * 4 tile walls: hit points;
	 * 6 objects: animation (-1 none), frame, facing, -, hit points, -, special damage, special
	 * knockback time (the special damage is what a hazard, kinds 9 and 10, deals each tick to a
	 * unit on it, and what the beam of kind 11 deals; cover, kinds 0, 1, 4 and 5, deals none);
	 * 7 pickups: animation, frame;
	 * 8 shots: animation, 1 for an exploding shot that tile walls feel, damage, range, speed, push
	 * length, knockback time, impact animation, impact frame, -, boosted damage. An exploding shot
	 * flies to its aim point, so its range is only the reach at which its shooter engages.
	 * States 1, 3 and 5 have no units.
	 */
	static {
		attackTable = new int[][][] {
			{
				{2, 0, -1, 200, 0, 512}, {4, 7, -1, 20, 100, 256}, {5, 11, -1, 30, 200, 384},
				{5, 1, -1, 20, 100, 256}, {5, 2, -1, 25, 120, 256}, {6, 3, -1, 25, 120, 256},
				{6, 9, -1, 30, 150, 320}, {5, 4, -1, 35, 150, 256}, {6, 1, -1, 15, 80, 384},
				{5, 1, -1, 30, 150, 320}, {6, 2, -1, 30, 150, 320}, {5, 12, -1, 35, 180, 256},
				{6, 13, -1, 40, 200, 256}, {5, 14, -1, 40, 200, 256}, {6, 10, -1, 40, 300, 256},
				{5, 4, -1, 60, 500, 256}
			},
			{},
			{{6, 1, 40, 0, 3}, {6, 1, 40, 0, 3}, {6, 2, 50, 0, 3}, {6, 4, 60, 0, 3}},
			{},
			{{30}},
			{},
			{
				{-1, 0, 0, 0, 10, 0, 0, 0}, {-1, 0, 0, 0, 10, 0, 0, 0}, {10, 0, 0, 0, 10, 0, 0, 0},
				{-1, 0, 0, 0, 10, 0, 0, 0}, {-1, 0, 0, 0, 10, 0, 0, 0}, {-1, 0, 0, 0, 10, 0, 0, 0},
				{-1, 0, 0, 0, 10, 0, 0, 0}, {-1, 0, 0, 0, 10, 0, 0, 0}, {-1, 0, 0, 0, 10, 0, 0, 0},
				{13, 0, 0, 0, 100, 0, 2, 4}, {13, 1, 0, 0, 100, 0, 2, 4}, {12, 0, 0, 0, 50, 0, 2, 8},
				{10, 0, 0, 0, 10, 0, 0, 0}, {11, 0, 0, 0, 10, 0, 0, 0}, {11, 1, 0, 0, 10, 0, 0, 0},
				{11, 2, 0, 0, 10, 0, 0, 0}, {11, 3, 0, 0, 10, 0, 0, 0}, {11, 4, 0, 0, 10, 0, 0, 0},
				{11, 5, 0, 0, 10, 0, 0, 0}, {11, 6, 0, 0, 10, 0, 0, 0}, {11, 7, 0, 0, 10, 0, 0, 0},
				{11, 8, 0, 0, 10, 0, 0, 0}, {11, 9, 0, 0, 10, 0, 0, 0}, {11, 10, 0, 0, 10, 0, 0, 0},
				{11, 11, 0, 0, 10, 0, 0, 0}, {11, 12, 0, 0, 10, 0, 0, 0}, {10, 2, 0, 0, 20, 0, 0, 0},
				{10, 2, 0, 0, 10, 0, 0, 0}, {10, 2, 0, 0, 30, 0, 0, 0}, {10, 2, 0, 0, 30, 0, 0, 0},
				{10, 2, 0, 0, 30, 0, 0, 0}, {10, 4, 0, 0, 40, 0, 0, 0}, {10, 5, 0, 0, 40, 0, 0, 0},
				{10, 6, 0, 0, 20, 0, 0, 0}
			},
			{
				{9, 0}, {9, 1}, {9, 2}, {9, 3}, {9, 4}, {9, 5}, {9, 6}, {9, 7}, {9, 8}, {9, 9}, {9, 10},
				{9, 11}, {9, 12}, {9, 13}, {9, 14}
			},
			{
				{8, 0, 4, 30720, 1024, 0, 4, 25, 0, 0, 6}, {8, 0, 6, 40960, 1280, 0, 4, 25, 0, 0, 9},
				{8, 0, 5, 30720, 1024, 0, 4, 25, 0, 0, 8}, {8, 1, 8, 20480, 768, 0, 8, 25, 1, 0, 12},
				{8, 1, 8, 20480, 768, 0, 8, 25, 1, 0, 12}, {8, 0, 5, 30720, 1024, 0, 4, 25, 0, 0, 8},
				{8, 1, 10, 40960, 256, 0, 10, 25, 2, 0, 15}, {8, 1, 10, 25600, 768, 0, 8, 25, 1, 0, 15},
				{8, 0, 6, 30720, 1024, 0, 6, 25, 0, 0, 9}, {8, 0, 5, 2048, 0, 2048, 6, 25, 0, 0, 8},
				{8, 1, 15, 40960, 1024, 0, 10, 25, 2, 0, 20}
			}
		};
		// Weapon rows: shot kind, reload, attributes[16], attributes[20], ability cost, spread,
		// -, -, -, reach, -, frame ticks of the menu's icon.
		emptyRows = new int[][] {
			{0, 8, 6, 10, 0, 0, 0, 0, 0, 1024, 0, 0}, {1, 5, 6, 10, 0, 0, 0, 0, 0, 1024, 0, 0},
			{2, 6, 6, 10, 0, 10, 0, 0, 0, 1024, 0, 0}, {2, 4, 6, 10, 0, 15, 0, 0, 0, 1024, 0, 0},
			{3, 10, 6, 10, 0, 20, 0, 0, 0, 1024, 0, 0}, {7, 12, 6, 10, 0, 15, 0, 0, 0, 1024, 0, 0},
			{3, 20, 8, 12, 5, 0, 0, 0, 0, 1024, 0, 0}, {7, 20, 8, 12, 5, 0, 0, 0, 0, 1024, 0, 0},
			{4, 20, 8, 12, 5, 0, 0, 0, 0, 1024, 0, 0}, {1, 12, 8, 12, 5, 0, 0, 0, 0, 1024, 0, 0},
			{10, 25, 8, 12, 8, 0, 0, 0, 0, 1024, 0, 0}, {6, 30, 8, 12, 10, 0, 0, 0, 0, 1024, 0, 0},
			{0, 10, 6, 10, 0, 0, 0, 0, 0, 1024, 0, 30}, {1, 8, 6, 10, 0, 0, 0, 0, 0, 1024, 0, 30},
			{8, 9, 6, 10, 0, 0, 0, 0, 0, 1024, 0, 30}, {5, 9, 6, 10, 0, 0, 0, 0, 0, 1024, 0, 0},
			{0, 8, 6, 10, 0, 0, 0, 0, 0, 1024, 0, 0}, {1, 8, 6, 10, 0, 0, 0, 0, 0, 1024, 0, 0},
			{0, 8, 6, 10, 0, 0, 0, 0, 0, 1024, 0, 0}, {1, 8, 6, 10, 0, 0, 0, 0, 0, 1024, 0, 0},
			{0, 8, 6, 10, 0, 0, 0, 0, 0, 1024, 0, 0}, {1, 8, 6, 10, 0, 0, 0, 0, 0, 1024, 0, 0},
			{0, 8, 6, 10, 0, 0, 0, 0, 0, 1024, 0, 0}, {1, 8, 6, 10, 0, 0, 0, 0, 0, 1024, 0, 0},
			{0, 8, 6, 10, 0, 0, 0, 0, 0, 1024, 0, 0}, {1, 8, 6, 10, 0, 0, 0, 0, 0, 1024, 0, 0},
			{0, 8, 6, 10, 0, 0, 0, 0, 0, 1024, 0, 0}, {2, 5, 6, 10, 0, 12, 0, 0, 0, 1024, 0, 0}
		};
		// Muzzle offsets in pixels for the eight directions; row 1 for weapon row 27.
		dirOffsets = new int[][][] {
			{{8, 0}, {0, -8}, {-8, 0}, {0, 8}, {6, -6}, {-6, -6}, {-6, 6}, {6, 6}},
			{{12, 0}, {0, -12}, {-12, 0}, {0, 12}, {9, -9}, {-9, -9}, {-9, 9}, {9, 9}}
		};
	}
}
