/*
 * Models one game object whose integer state decides how it is set up, animated, tested for
 * contact and drawn. initialize reads the row attackTable[state][kind], makes an attributes array
 * sized for that state and fills it, then applies the caller's options, mask, frame and facing.
 * chooseFrame turns a requested frame into a sprite frame from state, kind, flags and partner.
 * attackTarget tests whether another unit is within reach and records contacts in partner or in
 * mask bits, applyPickup copies a pickup's effect into this unit or into Game, and draw renders
 * sprite, overlay, health bar and icons. initialize must run before the other methods, because
 * they read attributes and sprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A single game object with its sprites, attribute values and the state that
 * controls its behaviour and interactions.
 */
public final class Unit {

	public static final int[] buffer = new int[6];
	/**
	 * Indexed as attackTable[state][kind]; initialize takes its data row from here.
	 */
	public static final int[][][] attackTable;
	public static final int[][][] extraTable;

	/**
	 * Stays -1 until initialize runs; it picks the branch in chooseFrame, initialize and draw.
	 */
	public int state = -1;
	public BitmapFont sprite;
	public boolean flagged;
	public Unit target;
	/**
	 * Set by attackTarget when this unit touches a unit of a matching state or kind; draw and
	 * chooseFrame read its state, kind and attributes.
	 */
	public Unit partner;
	public boolean active;
	public int kind = -1;
	/**
	 * Used as a box: [0] and [1] offset the centre from posX and posY, and [2] and [3] are half
	 * width and half height in the same units.
	 */
	public int[] bounds;
	public BitmapFont overlay;
	public boolean burstActive;
	public int groupId = -1;
	public int[] hitBox;
	public boolean alternate;
	public int posX;
	/**
	 * Its length depends on state (39, 21, 4, 16, 4 or 13), so indices above 3 are out of range in
	 * states 4 and 7.
	 */
	public int[] attributes;
	public int posY;
	public int[] path;
	public int offsetX, offsetY;
	public int facing = -1;
	public int delay;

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
						sprite.setFrame(9);
						if (overlay != null) overlay.setFrame(9);
						break;
					}
					if (newAnimFrame == 2) {
						sprite.setFrame(5);
						if (overlay != null) overlay.setFrame(5);
						break;
					}
					// With flag 2 the request is replaced by 10 and offset by attributes[10]; for
					// example attributes[10] = 3 gives frame 13, while without the flag the offset
					// is attributes[9].
					if (hasFlag(2)) newAnimFrame = 10;
					sprite.setFrame(newAnimFrame + attributes[hasFlag(2) ? 10 : 9]);
					if (overlay != null) overlay.setFrame(newAnimFrame + attributes[hasFlag(2) ? 10 : 9]);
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
					sprite.setFrame(newAnimFrame);
					if (overlay != null) overlay.setFrame(newAnimFrame);
				} else {
					sprite.setFrame(newAnimFrame + attributes[9]);
					if (overlay != null) overlay.setFrame(newAnimFrame + attributes[9]);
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
				sprite.setFrame(newAnimFrame);
				break;

			case 5:
			case 6:
			case 7:
				sprite.setFrame(newAnimFrame);
				break;

			case 8:
				sprite.setFrame(newAnimFrame + attributes[9]);
				break;
		}
	}

	/**
	 * Checks whether t lies within reach of this object and, unless autolock
	 * is set, reacts to touching it.
	 */
	public final boolean attackTarget(Unit t, int cr, boolean autolock) {
		if (!t.burstActive) return false;
		// With autolock false, these pairs never interact: two unflagged state-0 units, a target
		// in state 8, the unit itself, a non-zero state without flag 1, either side with flag
		// 1073741824, or an unflagged unit with mask 16384.
		if (!autolock && ((!flagged && state == 0 && !t.flagged && t.state == 0) || t.state == 8 || t == this || (state != 0 && !hasFlag(1)) || hasFlag(1073741824) || t.hasFlag(1073741824) || (!flagged && hasMask(16384)))) return false;
		// Brings the extra reach to the same scale as positions, so cr = 2 widens the box by 512.
		cr <<= 8;
		boolean inRange = false;
		// Targets in state 2, or this state-8 kind-3 unit in autolock mode, use a round test:
		// centre distance against the target's bounds[2] plus 4096, with cr ignored.
		if ((!autolock && t.state == 2) || (autolock && state == 8 && kind == 3)) {
			if (ImageCache.distance(posX + bounds[0] - (t.posX + t.bounds[0]), posY + bounds[1] - (t.posY + t.bounds[1])) > t.bounds[2] + 4096) inRange = false;
			else inRange = true;
		} else if (posX + bounds[0] + bounds[2] + cr > t.posX + t.bounds[0] - t.bounds[2] && posX + bounds[0] - bounds[2] - cr < t.posX + t.bounds[0] + t.bounds[2]) {
			if (posY + bounds[1] - bounds[3] - cr < t.posY + t.bounds[1] + t.bounds[3] && posY + bounds[1] + bounds[3] + cr > t.posY + t.bounds[1] - t.bounds[3]) inRange = true;
		}
		// Every contact branch below records a partner or mask and returns false, so true comes
		// back only when no branch handled the contact.
		if (!autolock && inRange) {
			if (state == 6 && (t.state == 0 || t.isBuilt())) {
				// Passes this unit's kind and doubled attributes[4] and attributes[5] to the
				// touched unit.
				t.useAbility(kind, false, true, attributes[4] << 1, attributes[5] << 1);
				return false;
			} else if (t.state == 7) {
				// A partner that is already in state 6 is kept and not replaced by the state-7
				// unit.
				if (partner != null && partner.state == 6) return false;
				partner = t;
				return false;
			} else if (t.state == 6) {
				if ((kind == 0 && (t.kind == 0 || t.kind == 4)) || (kind != 0 && (t.kind == 1 || t.kind == 5))) setMask(2);
				else if (state == 0 && kind != 0 && t.kind == 2) setMask(4);
				else if ((t.kind == 3 || t.kind == 7 || t.kind == 8) && (flagged ^ t.hasMask(262144))) {
					if (t.hasMask(262144)) {
						// With mask 262144 the target marks itself only if this unit's groupId is
						// listed in its path.
						for (int u1 = 0; u1 < t.path.length; u1++) if (t.path[u1] == groupId) t.setMask(256);
					} else t.setMask(256);
				} else if ((t.kind == 9 || t.kind == 10) && flagged) partner = t;
				else if (flagged && t.kind == 11) {
					new StringBuffer().append(t.hitBox[0]).append(" ").append(t.hitBox[2]).append(" ").append(t.hitBox[1]).append(" ").append(t.hitBox[3]).toString();
					// Passes the target's hitBox values together with its position plus offset to
					// Game.addBeam, then calls act(-1) on the target.
					Game.addBeam(t.hitBox[0], t.hitBox[2], t.hitBox[1], t.hitBox[3], t.posX + t.offsetX, t.posY + t.offsetY);
					t.act(-1);
				} else if (t.kind >= 26) return inRange;
				if ((kind == 0 && (t.kind == 0 || t.kind == 4)) || (kind != 0 && (t.kind == 1 || t.kind == 1 || t.kind == 0 || t.kind == 4))) partner = t;
				return false;
			} else if (t.state == 2 && partner == null) {
				partner = t;
				return false;
			} else if (!flagged && hasFlag(64) && t.state == 0) return false;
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
			Game.prepareCircle();
			Game.drawCircle(screen, BitmapFont.toScreenX(posX + bounds[0]), BitmapFont.toScreenY(posY + bounds[1]), false);
			if (!flagged && Game.focus.hasMask(1)) {
				int deltaX = posX - Game.focus.posX;
				// The angle goes from the focus unit toward this unit, so the shape drawn at the
				// focus points at it.
				int angle = ImageCache.angleOf(Game.focus.posY - posY, deltaX);
				ShapeEffects.drawTree(screen, BitmapFont.toScreenX(Game.focus.posX + Game.focus.bounds[0]) + 1, BitmapFont.toScreenY(Game.focus.posY + Game.focus.bounds[1]) + 2, 22, 13, 6, 5, angle, 0xFF00);
			}
		}
		if (state == 6 && (kind == 1 || kind == 5 || kind == 2 || kind == 3 || kind == 7 || kind == 8 || kind == 9 || kind == 10 || kind == 11)) {
			// kinds 9 and 10 are tiled over their whole area, the others are not drawn here
			if (kind == 9 || kind == 10) {
				// Steps by the sprite's own step sizes across the area from posX - bounds[2] to
				// posX + bounds[2], and the same on y.
				for (int tileX = BitmapFont.toScreenX(posX - bounds[2]); tileX < BitmapFont.toScreenX(posX + bounds[2]); tileX += sprite.stepX()) {
					for (int tileY = BitmapFont.toScreenY(posY - bounds[3]); tileY < BitmapFont.toScreenY(posY + bounds[3]); tileY += sprite.stepY()) {
						sprite.draw(tileX, tileY, screen);
					}
				}
			}
		} else {
			// The offset is subtracted only while isIdle() is true and the state is not 8.
			sprite.draw(
				BitmapFont.toScreenX(
					posX - ((isIdle() && state != 8) ? offsetX : 0)
				),
				BitmapFont.toScreenY(
					posY - ((isIdle() && state != 8) ? offsetY : 0)
				),
				screen
			);
		}
		if (overlay != null) {
			// Centres the overlay on posX, posY by subtracting half the sprite size scaled by 256;
			// a 16-pixel-wide sprite moves it left by 2048.
			overlay.draw(BitmapFont.toScreenX(posX - ((sprite.width() << 8) >> 1)), BitmapFont.toScreenY(posY - ((sprite.height() << 8) >> 1)), screen);
		}
		ScreenConfig.apply(screen);
		// The bar is drawn only for unflagged units that pass isIdleReady() and have
		// attributes[29] above 0, mask 1 or flag 8192.
		if (!flagged && isIdleReady() && (attributes[29] > 0 || hasMask(1) || hasFlag(8192))) {
			int barX = BitmapFont.toScreenX(posX - 1920);
			int barY = BitmapFont.toScreenY(posY - (sprite.height() << 8) + 1536);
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
				Game.iconFont.setFrame(14);
				Game.iconFont.draw(BitmapFont.toScreenX(posX), BitmapFont.toScreenY(posY), screen);
			} else if (partner != null) {
				switch (partner.state) {
					case 2:
						if (hasMask(2097152)) break;
						Game.iconFont.setFrame(15);
						Game.iconFont.draw(BitmapFont.toScreenX(posX), BitmapFont.toScreenY(posY), screen);
						break;
					case 6:
						if (partner.kind == 9 || partner.kind == 10) {
							Game.iconFont.setFrame(16);
							Game.iconFont.draw(BitmapFont.toScreenX(posX), BitmapFont.toScreenY(posY), screen);
						}
						break;
					case 7:
						Game.iconFont.setFrame(17);
						Game.iconFont.draw(BitmapFont.toScreenX(posX), BitmapFont.toScreenY(posY), screen);
						break;
				}
			}
		}
		// Draws the selection with Game's view moved to the point stored in attributes[17] and
		// [18] by initialize, then restores view and draw mode.
		if (state == 0 && attributes[15] == 11 && target != null) {
			int savedViewX = Game.viewX;
			Game.viewX = attributes[17];
			int savedViewY = Game.viewY;
			Game.viewY = attributes[18];
			int savedDrawMode = Game.gameDrawMode;
			Game.gameDrawMode = 11;
			Game.beamMirrored = hasFlag(2);
			Game.drawSelection(screen);
			Game.viewX = savedViewX;
			Game.viewY = savedViewY;
			Game.gameDrawMode = savedDrawMode;
		}
	}

	/**
	 * Gives effect to an ability pickup and updates the GUI.
	 * 
	 * @param u ability pickup
	 */
	public final void applyPickup(Unit u) {
		// Runs before the switch, so every pickup kind first calls setPosture(true).
		setPosture(true);
		switch (u.kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				attributes[15] = u.kind;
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
				Game.abilityKind = u.kind;
				Game.abilityCost = emptyRows[Game.abilityKind][4];
				break;
			case 12:
			case 13:
				int amount;
				if (u.attributes[3] != 0) amount = u.attributes[3];
				else amount = 1;
				// Adding the same kind again grows the count by amount, passed through
				// ImageCache.clamp with the current count and 9 as bounds; a different kind resets
				// it to amount.
				if (Game.repeatKind == u.kind) Game.repeatCount = ImageCache.clamp(Game.repeatCount + amount, Game.repeatCount, 9);
				else {
					Game.repeatKind = u.kind;
					Game.repeatCount = amount;
				}
				break;
			case 14:
				Game.kills++;
				// The queue holds at most 6 entries, and groupIds of 0 or less are not queued.
				if (Game.queueSize < 6 && u.groupId > 0) Game.queue[Game.queueSize++] = u.groupId;
				// Only the exact match gives the bonus, and kills only grows here, so the 2500 is
				// added once while kills is not reset.
				if (Game.kills == BitmapFont.killGoal && BitmapFont.killGoal > 0) {
					Game.flashTime = 20;
					Game.flashing = true;
					Game.score += 2500;
					Game.counters[6] += 2500;
				}
				break;
		}
		// Cleanup runs for every pickup kind, and the frame is then chosen with flags 16384
		// already set.
		u.releaseSelection();
		clearParams();
		attributes[28] = 4;
		setFlags(16384);
		chooseFrame(58);
	}

	/**
	 * Sets up this object from its row in the attack table and the given
	 * placement values.
	 */
	public final void initialize(int state, int kind, int groupId, int posX, int posY, int outcome, int part, int variant, int orientation, int options, int mask, int animation, int frame, int facing) {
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
				attributes[14] = part;
				attributes[13] = variant;
				attributes[12] = orientation;
				attributes[0] = attributes[1] = dataRow[3];
				attributes[31] = emptyRows[attributes[15]][9];
				attributes[6] = dataRow[5];
				if (this.kind == 0) {
					// Kind 0 is always flagged and also sets Game's ability kind; its cost is read
					// only when the kind is not -1.
					flagged = true;
					Game.abilityKind = dataRow[2];
					if (Game.abilityKind != -1) Game.abilityCost = emptyRows[Game.abilityKind][4];
					loadAnimation(dataRow[0]);
					overlay = BitmapFont.loadFont(0);
				} else {
					attributes[9] = 3;
					if (this.kind == 1) loadAnimation(dataRow[0]);
					else {
						loadAnimation(14);
						overlay = BitmapFont.loadFont(dataRow[0]);
					}
					if (attributes[15] == 11) {
						// The stored centre is what draw moves Game's view to for attributes[15] =
						// 11.
						attributes[17] = posX + bounds[0];
						attributes[18] = posY + bounds[1];
					}
				}
				// Set before chooseFrame(6), which reads attributes[9] as its offset.
				if (frame != -1) attributes[9] = frame;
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
				attributes[14] = part;
				attributes[13] = variant;
				attributes[12] = orientation;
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
				if (frame != -1) attributes[9] = frame;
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
		if (animation != -1) chooseFrame(animation);
		// The facing parameter overrides the state's default only when it is not -1.
		if (facing != -1) this.facing = facing;
	}
}
