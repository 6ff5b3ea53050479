/*
 * Holds the state of one pooled game object: bit flags and a mask word, a position, box extents, a
 * path sequence and an attribute array that the methods use as numbered registers. Command methods
 * such as queueMove, attackOrder, holdPosition and fireAt check and set bits in flags, write
 * attributes 4, 5, 9 and 10, and end by picking a frame. setPosture clears the movement bits 2 to
 * 32, and updateActive recomputes visibility from the view rectangle. Partner methods copy
 * positions and directions between two linked units. reset returns the object to a reusable blank,
 * after which attributes must be set again before most methods run.
 */
package unnamed;

public final class Unit {
	/**
	 * Shared by every instance because it is static, so its contents are not per unit.
	 */
	public static final int[] scratchValues = new int[6];
	public static final int[][][] actionThresholds;
	public static final int[][][] tableData;
	public int activeMode = -1;
	public BitmapFont sprite;
	public boolean flagged;
	public Unit target;
	public Unit partner;
	public boolean active;
	public int kind = -1;
	public int[] bounds;
	public BitmapFont overlay;
	public boolean burstActive;
	public int groupId = -1;
	public int[] hitBox;
	public boolean alternate;
	public int centerX;
	/**
	 * Indexed register file: 4 and 5 hold the per-step delta, 7 and 8 a saved point, 9 and 10 a
	 * direction where 10 overrides 9 unless it is -1, and 19 and 20 posture counters.
	 */
	public int[] attributes;
	public int centerY;
	public int[] sequence;
	public int verticalOffset;
	public int horizontalOffset;
	public int cooldown = -1;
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
	public static int sideOf(int dist, int dist1) {
		int abs = ImageCache.abs(dist);
		int absD = ImageCache.abs(dist1);
		if (abs > absD) {
			return dist > 0 ? 0 : 2;
		}
		return (dist1 > 0) ? 3 : 1;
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
	 * Reads a table of values from a string, starting at the given index. The
	 * first char is the value count, the second the bit width; values above
	 * the width's maximum are stored as negative numbers.
	 */
	public static int[] parseTable(int i, String s) {
		// The count and the bit width come from the first two chars. With width 4, k is 15, so a
		// char of 20 is stored as 15 - 20 = -5.
		int j = s.charAt(i++);
		int k = (1 << s.charAt(i++)) - 1;
		int[] values = new int[j];
		for (int l = 0; l < j; l++) {
			values[l] = s.charAt(i++);
			if (values[l] > k) {
				values[l] = k - values[l];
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
		issueCommandExtended(command, flag, false, x, y);
	}

	public final boolean engageWithStyle(Unit enemy, int style) {
		return engage(enemy, style, false);
	}

	public final boolean engageDefault(Unit enemy) {
		return engage(enemy, 0, false);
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
		return active && activeMode == 6 && kind >= 26 && burstActive;
	}

	public final boolean isActiveInMode0() {
		// -1073741824 is 0xC0000000, so either the forced-active bit or the released bit set by
		// releaseSelection makes this false.
		return active && activeMode == 0 && !hasFlag(-1073741824) && burstActive;
	}

	public final boolean isActiveInMode4() {
		return active && activeMode == 4 && !hasFlag(1073741824) && !hasFlag(Integer.MIN_VALUE);
	}

	public final boolean isMobileMode() {
		return activeMode == 0 || activeMode == 8 || activeMode == 7 || activeMode == 2;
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
		centerX = attributes[7];
		centerY = attributes[8];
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
	private void setCommandParams(int i, int j, boolean flag) {
		clearFlags(2);
		clearMask(2);
		setFlags(2048);
		attributes[4] = i;
		attributes[5] = j;
		int k;
		if (!flag) {
			k = 70;
		} else {
			k = 82;
		}
		chooseFrame(k);
	}

	public final void queueMove(int i, int j, int k) {
		// A move is refused while busy or while any of flags 4, 8 or 16 is set, so an active fire
		// (16) blocks it.
		if (isBusy() || hasFlag(16) || hasFlag(4) || hasFlag(8)) {
			return;
		}
		// Flag 1 makes setPosture choose frame 18 and is cleared again by clearParams or by
		// computePath in phase 8.
		setFlags(1);
		attributes[9] = i;
		attributes[4] = j;
		attributes[5] = k;
		chooseFrame(18);
	}

	public final void attackOrder(int i, int j) {
		// isMoving covers flags 2, 4, 8 and 16, so any movement or fire in progress drops the
		// order.
		if (isMoving()) {
			return;
		} else {
			attributes[9] = i;
			attributes[10] = i;
			// Swaps flag 256 for 512; setPosture skips frame selection while either is set.
			clearFlags(256);
			setFlags(512);
			GameCanvas.post(64, this);
			chooseAction(j);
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
		// Takes columns 3 and 2 of the glyphPositions row chosen by attributes[15]; callers may
		// overwrite attributes[20] afterwards.
		attributes[20] = glyphPositions[attributes[15]][3];
		attributes[16] = glyphPositions[attributes[15]][2];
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
		attributes[7] = centerX;
		attributes[8] = centerY;
		clearParams();
		centerX = partner.centerX;
		centerY = partner.centerY;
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

	public final void reset() {
		// Drop the links to other objects.
		if (target != null) {
			// In mode 8 the target's mask bit 1 is left set while the link is still dropped.
			if (activeMode != 8) {
				target.clearMask(1);
			}
			target = null;
		}
		if (partner != null) {
			partner = null;
		}

		/**
		 * Reset all properties of this object, so that it can be used again
		 * for another object.
		 */
		activeMode = -1;
		kind = -1;
		groupId = -1;
		flags = 0;
		specState = 0;
		centerX = 0;
		centerY = 0;
		verticalOffset = 0;
		horizontalOffset = 0;
		// The arrays made by the constructor are zeroed in place rather than replaced, so they are
		// never null after construction.
		for (int i = 0; i < 4; i++) {
			bounds[i] = 0;
			hitBox[i] = 0;
		}
		cooldown = -1;
		flagged = false;
		active = false;
		burstActive = false;
		// After this, any method that reads attributes throws NullPointerException until a new
		// array is assigned.
		attributes = null;
		sequence = null;
		if (sprite != null) {
			sprite = BitmapFont.copy(sprite);
		}
		if (overlay != null) {
			overlay = BitmapFont.copy(overlay);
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
	 * @param usePreviousPos
	 *            - Uses the hit box when true, the bounds otherwise.
	 * @return Returns the intersection point of the edge where an intersection
	 *         occurred. Returns null if there is no intersection point.
	 */
	public final int[] findSlot(int sourceX, int sourceY, int destX, int destY, boolean usePreviousPos) {
		int offsetX = 0;
		int offsetY = 0;
		int width = 0;
		int height = 0;
		
		// Index 2 and 3 are half extents: each edge lies at the centre plus offset, plus or minus
		// width or height.
		if (usePreviousPos) {
			offsetX = hitBox[0];
			offsetY = hitBox[1];
			width = hitBox[2];
			height = hitBox[3];
		} else {
			offsetX = bounds[0];
			offsetY = bounds[1];
			width = bounds[2];
			height = bounds[3];
		}

		// The edges are tried in a fixed order (left, right, top, bottom) and the first hit is
		// returned, not the nearest one. A vertical line skips the side edges, and a zero-length
		// line returns null.
		boolean widthDifferent = ((destX - sourceX) != 0);
		boolean heightDifferent = ((destY - sourceY) != 0);

		int[] intersectionPoint = null;

		if (widthDifferent) {
			// Border left.
			intersectionPoint = ImageCache.lineIntersection(sourceX, sourceY, destX, destY, (centerX + offsetX) - width, (centerY + offsetY) + height, (centerX + offsetX) - width, (centerY + offsetY) - height);
			if (intersectionPoint != null) {
				return intersectionPoint;
			}
			// Border right.
			intersectionPoint = ImageCache.lineIntersection(sourceX, sourceY, destX, destY, (centerX + offsetX) + width, (centerY + offsetY) + height, (centerX + offsetX) + width, (centerY + offsetY) - height);
			if (intersectionPoint != null) {
				return intersectionPoint;
			}
		}
		if (heightDifferent) {
			// Border top.
			intersectionPoint = ImageCache.lineIntersection(sourceX, sourceY, destX, destY, (centerX + offsetX) - width, (centerY + offsetY) - height, (centerX + offsetX) + width, (centerY + offsetY) - height);
			if (intersectionPoint != null) {
				return intersectionPoint;
			}
			// Border bottom.
			intersectionPoint = ImageCache.lineIntersection(sourceX, sourceY, destX, destY, (centerX + offsetX) - width, (centerY + offsetY) + height, (centerX + offsetX) + width, (centerY + offsetY) + height);
			if (intersectionPoint != null) {
				return intersectionPoint;
			}
		}

		return null;
	}

	/**
	 * Writes every valid entry of the sequence into the screen buffer.
	 * 
	 * @param draw
	 *            - Writes the entry values when true, -1 otherwise.
	 * @return Returns the amount of entries written.
	 */
	public final int markEntries(boolean draw) {
		int posX = 0;
		int posY = 0;
		int markerCount = 0;

		int routeNodes = 0;
		// sequence holds (x, y, kind) triples, walked from last to first; a length of 6 visits
		// triples 1 and then 0.
		for (routeNodes = ( sequence.length / 3 ) - 1 ; routeNodes >= 0; routeNodes--) {

			int requestedKind = sequence[(routeNodes * 3) + 2];
			if (requestedKind == -1) {
				// Not valid.
				continue;
			}

			markerCount++;

			posX = sequence[(routeNodes * 3) + 0];
			posY = sequence[(routeNodes * 3) + 1];

			// The buffer index uses screenWidth as the stride for x, not for y.
			BitmapFont.screenBuffer[posY + (posX * BitmapFont.screenWidth)] = (short) (draw ? requestedKind : -1);
		}

		return markerCount;
	}

	public final int findHitIndex(Unit enemy) {
		if (enemy.hasMask(8192)) {
			// Reads the enemy's attributes after the first four slots as segments of four values
			// (x1, y1, x2, y2). A length of 12 gives two segments, tested at index 1 and then 0,
			// so the higher index wins.
			for (int movedIndex = ( enemy.attributes.length - 4 ) / 4 - 1; movedIndex >= 0; movedIndex--) {
				int minX = enemy.attributes[4 + (movedIndex * 4) + 0];
				int minY = enemy.attributes[4 + (movedIndex * 4) + 1];
				int maxX = enemy.attributes[4 + (movedIndex * 4) + 2];
				int maxY = enemy.attributes[4 + (movedIndex * 4) + 3];

				// In mode 8 the segment is tested against this unit's own step vector from its
				// centre; otherwise it is tested against its bounds box.
				if (((((activeMode == 8) ? 
					ImageCache.lineIntersection(minX, minY, maxX, maxY, centerX, centerY, centerX + attributes[4], centerY + attributes[5])
					: 
					findSlot(minX, minY, maxX, maxY, false) 
				)) != null)) {
					return movedIndex;
				}
			}
		}
		return -1;
	}

	private void clampPosition() {
		// The step is applied before clamping. Outside mode 8 x is kept within half the width of
		// the map edges, and the y limits add fixed margins.
		centerX += attributes[4];
		centerY += attributes[5];
		if (activeMode != 8) {
			int minX = BitmapFont.mapOffsetX + bounds[2];
			int maxX = BitmapFont.mapEndX - bounds[2];
			int minY = BitmapFont.mapOffsetY + 10240;
			int maxY = BitmapFont.mapEndY + 5120;
			centerX = ImageCache.clamp(centerX, minX, maxX);
			centerY = ImageCache.clamp(centerY, minY, maxY);
		} else if (attributes[4] == 0 && attributes[5] == 0) {
			act(-1);
		}
	}

	public final void releaseSelection() {
		// This top bit makes isActiveInMode0 and isActiveInMode4 return false from now on.
		setFlags(Integer.MIN_VALUE);
		
		if (flagged && GameCanvas.phase != 6) {
			GameCanvas.cursorImage = BitmapFont.allocateSlot(3);
			GameCanvas.nextPhase = 6;
		}
		
		if (activeMode == 4) {
			GameCanvas.post(0x100000, this);
			BitmapFont.flush();
		}
		if (activeMode == 7 && kind == 12
				&& (GameCanvas.selected != null && groupId == GameCanvas.selected.groupId || groupId == 5000)
				&& burstActive) {
			Unit shadow = spawn(centerX, centerY, 0, 0, 0, 10, -1);
			if (shadow != null) {
				shadow.burstActive = true;
				GameCanvas.post(512, shadow);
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
		if ((!flagged && activeMode != 2) &&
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
			attributes[16] = glyphPositions[attributes[15]][2];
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
	 * @param requestX
	 *            - The start index of the path, or -1 to search for the nearest one.
	 * @param requestY
	 *            - The end index of the path, or -1 to search for the nearest one.
	 */
	private void computePath(int requestX, int requestY) {

		// In phase 8 with attributes[12] at zero no path is built and the queued-move flag is
		// dropped.
		if (GameCanvas.phase == 8 && attributes[12] == 0) {
			clearFlags(1);
			return;
		}

		if (requestX != -1 && requestY != -1) {
			sequence = BitmapFont.allocatePath(requestX, requestY);
		} else {

			// Determine the entries closest to this object and to its target.
			int shortestTarget = -1;
			int selected = -1;
			int selectedTarget = -1;
			int shortest = -1;

			boolean trackCommandTarget = hasMask(32) && ( target != null );

			for (int unit = 0; unit < GameCanvas.unitCount; unit++) {

				// Strict comparisons keep the first of equal distances. With unitCount 0 both
				// indices stay -1 and are passed on as they are.
				int dist = ImageCache.distance(centerX - GameCanvas.units[unit].posX, centerY - GameCanvas.units[unit].posY);
				if (shortest == -1 || dist < shortest) {
					selected = unit;
					shortest = dist;
				}

				if (!hasFlag(8192)) {
					if (trackCommandTarget) {
						int distTarget = ImageCache.distance(target.centerX - GameCanvas.units[unit].posX, target.centerY - GameCanvas.units[unit].posY);
						if (shortestTarget == -1 || distTarget < shortestTarget) {
							shortestTarget = distTarget;
							selectedTarget = unit;
						}
					}
				} else {
					// Under flag 8192 the destination is the point saved in attributes 7 and 8
					// rather than the target.
					int distTarget = ImageCache.distance(attributes[7] - GameCanvas.units[unit].posX, attributes[8] - GameCanvas.units[unit].posY);
					if (shortestTarget == -1 || distTarget < shortestTarget) {
						shortestTarget = distTarget;
						selectedTarget = unit;
					}
				}
			}

			// Without a tracked target or flag 8192 the destination is always
			// GameCanvas.fallbackSlot.
			if (!trackCommandTarget && !hasFlag(8192)) {
				selectedTarget = GameCanvas.fallbackSlot;
			}

			sequence = BitmapFont.allocatePath(selected, selectedTarget);
		}
	}

	/**
	 * Issues a command to the given object towards the located position.
	 * 
	 * @param enemy
	 *            - The object that receives the command.
	 * @param x
	 *            - The 'x' position to locate.
	 * @param y
	 *            - The 'y' position to locate.
	 */
	private void fireAt(Unit enemy, int x, int y) {
		// Flag 16 makes this fire once until it is cleared by setPosture. It also blocks queueMove
		// and attackOrder while set.
		if (!hasFlag(16)) {
			int[] entryPoint = GameCanvas.locate(actionThresholds[8][9][5],
					x, y);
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

		switch (activeMode) {
			case 0: {
				boolean onScreen = ImageCache.rectOverlap(
										BitmapFont.gridX((centerX - verticalOffset)),
										BitmapFont.gridY((centerY - horizontalOffset)),
										sprite.width(),
										sprite.height(),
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
										BitmapFont.gridX((centerX - verticalOffset)),
										BitmapFont.gridY((centerY - horizontalOffset)),
										sprite.width(),
										sprite.height(),
										ScreenConfig.viewX, 
										ScreenConfig.viewY, 
										ScreenConfig.viewW, 
										ScreenConfig.viewH);
				break;
			case 4:
				// Mode 4 treats bounds 2 and 3 as full width and height from the centre, unlike
				// mode 6 below, which doubles them as half extents.
				active = ImageCache.rectOverlap(BitmapFont.gridX(centerX),
										BitmapFont.gridY(centerY),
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
											BitmapFont.gridX(centerX) - bounds[2],
											BitmapFont.gridY(centerY) - bounds[3],
											(bounds[2] << 1),
											(bounds[3] << 1),
											ScreenConfig.viewX, 
											ScreenConfig.viewY, 
											ScreenConfig.viewW, 
											ScreenConfig.viewH);
				} else {
					// Only this branch tolerates a null sprite; modes 0, 2 and 7 dereference it.
					active = ImageCache.rectOverlap(
											BitmapFont.gridX(centerX),
											BitmapFont.gridY(centerY),
											(sprite == null ? 0 : sprite.width()),
											(sprite == null ? 0 : sprite.height()),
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
										BitmapFont.gridX((centerX - verticalOffset)),
										BitmapFont.gridY((centerY - horizontalOffset)),
										sprite.width(),
										sprite.height(),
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

}
