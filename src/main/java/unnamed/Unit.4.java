/*
 * Advances one game unit by a single frame, driving all of its behaviour from integer slots in
 * attributes and from bits tested through hasFlag and hasMask. tick first counts down the timer
 * slots that match the current state, animates the sprites and, for a flagged unit, shifts its
 * position into the shared static buffer that other units read as a delayed aim point. It then
 * runs a decision block that picks between engaging and moving. Next it walks the 32 flag bits
 * from lowest to highest to run movement, wall collision, firing and timer-driven changes. It ends
 * with a flagged unit's automatic fire and regeneration.
 */
package unnamed;

/**
 * Every field is public and mutable, and tick writes into other units directly, such as
 * target.attributes[38] and the groupId of a unit it has just spawned.
 */
public final class Unit {

    /**
     * Three (x, y) pairs shared by all units, newest at indices 0 and 1. Each tick of a flagged
     * unit shifts the pairs back one slot, so indices 4 and 5 hold that unit's position from two
     * calls earlier. Other units aim at buffer[4]/buffer[5] plus GameCanvas.player.bounds.
     */
    public static final int[] buffer = new int[6];
    /**
     * Read only as attackTable[8][row][column], where row is emptyRows[attributes[15]][0]. Column
     * 3 is compared with the distance to the target to decide engagement, and column 4 sets the
     * length of a shot's velocity.
     */
    public static final int[][][] attackTable;
    /**
     * Indexed [effectRow][direction 0..7][0 for x, 1 for y]. Entries are shifted left by 8 before
     * being added to a position, so they are stored 256 times smaller than position units.
     */
    public static final int[][][] dirOffsets;
    /**
     * Chooses per-kind rules in tick: kind 6 in state 6 spawns bursts, kind 4 in state 8 keeps its
     * sprite still, kinds 3, 5, 6, 7 and 8 ignore barriers, and kind 2 with weapon row 11 fires at
     * its aim point.
     */
    public int kind = -1;
    /**
     * Selects which timers count down and which branches run; states 0 and 2 count the most
     * timers, state 6 has its own spawner, and state 8 moves inside a radius.
     */
    public int state = -1;
    public int posX;
    public int posY;
    /**
     * Copied onto a unit spawned by a kind 6 burst unless mask 32768 is set.
     */
    public int groupId = -1;
    public Unit target;
    public Unit partner;
    /**
     * Slots used by tick include: 0 lowered by barriers and raised by regeneration up to slot 1; 2
     * a countdown; 4 and 5 the per-tick velocity; 6 a speed cap; 7 and 8 an anchor point; 9 the
     * facing; 10 the aim direction; 15 the key into emptyRows; 19 a reload counter where -1 means
     * ready.
     */
    public int[] attributes;
    public int offsetX;
    public int offsetY;
    /**
     * Indices 0 and 1 offset the box centre from posX/posY, and indices 2 and 3 are the half width
     * and half height; collision and aiming measure from posX + bounds[0] and posY + bounds[1].
     */
    public int[] bounds;
    /**
     * Each entry is a blip number plus one, so path[i] - 1 indexes GameCanvas.blips; an entry of
     * -1 marks a waypoint that has been reached or dropped. A null path means no route is set.
     */
    public int[] path;
    /**
     * Advanced every tick except for a kind 4 unit in state 8; tick also sets renderFlags bit 0 on
     * side shots and bit 1 while an expiring unit is in its last 15 ticks.
     */
    public BitmapFont sprite;
    public BitmapFont overlay;
    public boolean active;
    public boolean flagged;
    public int facing = -1;
    /**
     * Same layout as bounds; the aim point in attributes[17]/[18] counts as on target once it lies
     * strictly inside this box around the target's position.
     */
    public int[] hitBox;
    public boolean locked;
    /**
     * Together with locked, makes weapon rows 2, 3 and 27 alternate between a straight shot and a
     * shot turned by emptyRows[row][5], with the side of the turn flipping on every turned shot.
     */
    public boolean alternate;
    /**
     * A state 6 unit counts attributes[2] down only while this is true, and a kind 6 unit spawns
     * only while it is true; a finished burst with mask 32768 sets it back to false.
     */
    public boolean burstActive;
    /**
     * The whole flag-handler loop runs only when this is non-zero, and it is also passed on to
     * spawnUnit for burst children.
     */
    public int delay;
    public int limit;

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
            this.sprite.update();
        }
        if (this.overlay != null) {
            this.overlay.update();
        }
        if (this.flagged) {
            // While GameCanvas.pendingCount is positive, every tick of a flagged unit calls
            // GameCanvas.addFlag(65536).
            if (GameCanvas.pendingCount > 0 && 0 == 0) {
                GameCanvas.addFlag(65536);
            } else if (GameCanvas.pendingCount <= 0 && 0 != 0) {
                GameCanvas.addFlag(131072);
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
                // attributes[0], [14], [13] and [12] along with delay and limit.
                GameCanvas.spawnUnit(0, this.attributes[0], 0, this.posX, this.posY, 1, this.attributes[14], this.attributes[13], this.attributes[12], this.delay, this.limit, 6, 3, 2);
                if (!this.hasMask(32768)) {
                    // Takes the entry at GameCanvas.unitCount - 1 as the unit just spawned, so no
                    // other spawn may come between these two lines.
                    GameCanvas.units[GameCanvas.unitCount - 1].groupId = this.groupId;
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
        } else if (this.state == 6 && this.isBuilt() && this.attributes[9] == 0) {
            --this.attributes[9];
            this.act(-1);
        }
        // The decision block runs only for an idle, non-busy unit that has none of flags 16, 4 or
        // 8. A flagged unit must also be free of flags 256 and 512.
        if (this.isIdleReady() && !this.isBusy() && !this.hasFlag(16) && !this.hasFlag(4) && !this.hasFlag(8)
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
                    int distance = MathUtil.distance(dx, dy);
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
                                        if (this.attributes[15] == 11) {
                                            if (this.attributes[19] == -1 && (this.attributes[17] <= this.target.posX + this.target.hitBox[0] - this.target.hitBox[2]
                                                    || this.attributes[17] >= this.target.posX + this.target.hitBox[0] + this.target.hitBox[2]
                                                    || this.attributes[18] <= this.target.posY + this.target.hitBox[1] - this.target.hitBox[3]
                                                    || this.attributes[18] >= this.target.posY + this.target.hitBox[1] + this.target.hitBox[3])) {
                                                final int aimX = Unit.buffer[4] + GameCanvas.player.bounds[0] - this.attributes[17];
                                                final int aimY = Unit.buffer[5] + GameCanvas.player.bounds[1] - this.attributes[18];
                                                final int aimDistance = MathUtil.distance(aimX, aimY);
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
                                            if (GameCanvas.player.hasFlag(256)) {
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
                                        if (this.target != null && this.isTargetReachable(this.target, 5) && !this.target.isBusy()) {
                                            this.fireAt(this.target, dx, dy);
                                        }
                                        if (this.target != null && !this.target.hasFlag(64)) {
                                            if (this.path == null && GameCanvas.blipCount > 0) {
                                                this.resetOrders();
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
                                                stepX = GameCanvas.blips[this.path[waypoint] - 1].x - (this.posX + this.bounds[0]);
                                                stepY = GameCanvas.blips[this.path[waypoint] - 1].y - (this.posY + this.bounds[1]);
                                                if (MathUtil.abs(stepX) + this.bounds[2] > 4096 || MathUtil.abs(stepY) + this.bounds[3] > 4096) {
                                                    break;
                                                }
                                                this.path[waypoint] = -1;
                                            }
                                            if (stepX == 0 && stepY == 0) {
                                                stepX = Unit.buffer[4] + GameCanvas.player.bounds[0] - (this.posX + this.bounds[0]);
                                                stepY = Unit.buffer[5] + GameCanvas.player.bounds[1] - (this.posY + this.bounds[1]);
                                            }
                                            final int stepDistance = MathUtil.distance(stepX, stepY);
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
                                            if (GameCanvas.player.hasFlag(-1073741824) && !this.hasMask(16384)) {
                                                this.clearParams();
                                            } else {
                                                // Taking the angle as a value from 0 to 255, adding
                                                // 32, masking and shifting by 6 gives a quadrant
                                                // from 0 to 3 centred on each axis. For example, 100
                                                // becomes 132 and then 2, and 230 becomes 262,
                                                // masked to 6, and then 0.
                                                final int heading = (MathUtil.slopeAngle(dy, dx) + 32 & 0xFF) >> 6;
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
                                                        this.resetOrders();
                                                    } else if (!this.hasFlag(2) || this.attributes[13] == 4) {
                                                        this.steerTowards(dx, dy, distance, true, engage);
                                                    }
                                                }
                                            }
                                            // A unit coming back with flag 8192 stops once it is
                                            // within 4096 of its anchor attributes[7]/[8] on both
                                            // axes; it then drops flag 8192, mask 128 and its
                                            // path.
                                            if (this.hasFlag(8192) && MathUtil.abs(this.posX - this.attributes[7]) <= 4096 && MathUtil.abs(this.posY - this.attributes[8]) <= 4096) {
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
                                                dx = GameCanvas.player.posX - this.posX;
                                                dy = GameCanvas.player.posY - this.posY;
                                            }
                                            final int heading = (MathUtil.slopeAngle(dy, dx) + 32 & 0xFF) >> 6;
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
                                            for (int k = 0; k < GameCanvas.blipCount; ++k) {
                                                final int blipDistance = MathUtil.distance(this.posX - GameCanvas.blips[k].x, this.posY - GameCanvas.blips[k].y);
                                                if (nearestDistance == -1 || blipDistance < nearestDistance) {
                                                    nearestDistance = blipDistance;
                                                    nearest = k;
                                                }
                                                if (GameCanvas.blips[k].team == this.attributes[32]) {
                                                    if (bestTeamDistance != -1 && blipDistance >= bestTeamDistance) {
                                                        firstTeamBlip = k;
                                                    } else {
                                                        preferFirst = 1;
                                                        bestTeamDistance = blipDistance;
                                                        firstTeamBlip = k;
                                                    }
                                                }
                                                if (GameCanvas.blips[k].team == this.attributes[33]) {
                                                    if (bestTeamDistance != -1 && blipDistance >= bestTeamDistance) {
                                                        secondTeamBlip = k;
                                                    } else {
                                                        preferFirst = 0;
                                                        bestTeamDistance = blipDistance;
                                                        secondTeamBlip = k;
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
                                        moveDistance = 1;
                                        moveY = 0;
                                        moveX = 0;
                                        this.steerTowards(moveX, moveY, moveDistance, false, engage);
                                        break;
                                    }
                                    case 3: {
                                        // As written, this branch runs when there is no path and
                                        // posX differs from attributes[7], and it also runs
                                        // whenever posY differs from attributes[8]. It sets mask
                                        // 8192 and requests new orders.
                                        if (this.path == null && this.posX != this.attributes[7] || this.posY != this.attributes[8]) {
                                            this.setMask(8192);
                                            this.resetOrders();
                                            break;
                                        }
                                        if (this.path != null) {
                                            moveX = this.attributes[7] - this.posX;
                                            moveY = this.attributes[8] - this.posY;
                                            moveDistance = MathUtil.distance(moveX, moveY);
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
                            this.releasePartner();
                        }
                    } else {
                        // A flagged unit drops engage when the target has flag 1073741824. It also
                        // drops it when its box, grown by attributes[31], misses the target's box
                        // on both axes and the offset lies at least 362 * attributes[31] from both
                        // diagonals. For example, with attributes[31] = 10 the bound is 3620, and
                        // absX 10000 with absY 2000 gives 8000 and 12000, which both pass.
                        final int absX = MathUtil.abs(dx);
                        final int absY = MathUtil.abs(dy);
                        if ((this.target != null && this.target.hasFlag(1073741824)) || engage
                                && (this.posX + this.bounds[0] + this.attributes[31] <= this.target.posX + this.target.bounds[0] - this.target.bounds[2]
                                || this.posX + this.bounds[0] - this.attributes[31] >= this.target.posX + this.target.bounds[0] + this.target.bounds[2])
                                && (this.posY + this.bounds[1] - this.attributes[31] >= this.target.posY + this.target.bounds[1] + this.target.bounds[3]
                                || this.posY + this.bounds[1] + this.attributes[31] <= this.target.posY + this.target.bounds[1] - this.target.bounds[3])
                                && this.attributes[31] * 362 <= MathUtil.abs(absX - absY) && this.attributes[31] * 362 <= MathUtil.abs(absX + absY)) {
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
        if (this.delay != 0) {
            int bit = 0;
            int flag = 1;
            while (bit < 32) {
                if (this.hasFlag(flag)) {
                    flags: switch (flag) {
                        // Bit 31 appears as a negative literal because 1 << 31 overflows into the
                        // sign bit.
                        case -2147483648: {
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
                                    if (MathUtil.distance(this.posX - this.attributes[7], this.posY - this.attributes[8]) < this.attributes[10]) {
                                        if (MathUtil.distance(this.posX - this.attributes[7] + this.attributes[4], this.posY - this.attributes[8] + this.attributes[5]) > this.attributes[10]) {
                                            final int remaining = this.attributes[10] - MathUtil.distance(this.posX - this.attributes[7], this.posY - this.attributes[8]);
                                            final int speed = MathUtil.distance(this.attributes[4], this.attributes[5]);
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
                                            for (int barrier = BitmapFont.barrierCount - 1; barrier >= 0; --barrier) {
                                                final int base = barrier * 6;
                                                if (BitmapFont.barriers[base + 5] != -1) {
                                                    final int x1 = BitmapFont.barriers[base + 0];
                                                    final int y1 = BitmapFont.barriers[base + 1];
                                                    final int x2 = BitmapFont.barriers[base + 2];
                                                    final int y2 = BitmapFont.barriers[base + 3];
                                                    final int type = BitmapFont.barriers[base + 4];
                                                    lineIntersection = MathUtil.lineIntersection(x1, y1, x2, y2, this.posX, this.posY, this.posX + this.attributes[4], this.posY + this.attributes[5]);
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
                                        // flag 1073741824 is clear and, for kind 7, depthAt(posY)
                                        // is positive.
                                        if (lineIntersection == null && !this.hasFlag(1073741824) && (this.kind != 7 || BitmapFont.depthAt(this.posY) > 0)) {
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
                            this.applyMovement();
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
                                        if (BitmapFont.walls[base + 5] != -1) {
                                            final int left = BitmapFont.walls[base + 0];
                                            final int top = BitmapFont.walls[base + 1];
                                            final int right = BitmapFont.walls[base + 2];
                                            final int bottom = BitmapFont.walls[base + 3];
                                            final int[] hit = this.intersectSegment(left, top, right, bottom, false);
                                            if (hit != null) {
                                                final int type = BitmapFont.walls[base + 4];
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
                                                            this.applyPush(0, -2560, type == 10);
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
                                                            this.applyPush(0, 2560, type == 11);
                                                            continue;
                                                        }
                                                    case 3:
                                                    case 12:
                                                        if (this.flagged && pushed && this.attributes[4] < 0
                                                                && (type == 3 || type == 12) && !this.hasFlag(64)
                                                                && this.posY + this.bounds[1] - this.bounds[3] >= top
                                                                && this.posY + this.bounds[1] + this.bounds[3] <= bottom) {
                                                            this.applyPush(-2560, 0, type == 12);
                                                            continue;
                                                        }
                                                    case 4:
                                                    case 13:
                                                        if (this.flagged && pushed && this.attributes[4] > 0
                                                                && (type == 4 || type == 13) && !this.hasFlag(64)
                                                                && this.posY + this.bounds[1] - this.bounds[3] >= top
                                                                && this.posY + this.bounds[1] + this.bounds[3] <= bottom) {
                                                            this.applyPush(2560, 0, type == 13);
                                                            continue;
                                                        }
                                                    case 5:
                                                        if (this.flagged && pushed && (this.attributes[4] > 0 || this.attributes[5] > 0)
                                                                && type == 5 && !this.hasFlag(64)) {
                                                            this.applyPush(1810, 1810, false);
                                                            continue;
                                                        }
                                                    case 6:
                                                        if (this.flagged && pushed && (this.attributes[4] < 0 || this.attributes[5] < 0)
                                                                && type == 6 && !this.hasFlag(64)) {
                                                            this.applyPush(-1810, -1810, false);
                                                            continue;
                                                        }
                                                    case 7:
                                                        if (this.flagged && pushed && (this.attributes[4] < 0 || this.attributes[5] > 0)
                                                                && type == 7 && !this.hasFlag(64)) {
                                                            this.applyPush(-1810, 1810, false);
                                                            continue;
                                                        }
                                                    case 8:
                                                        if (this.flagged && pushed && (this.attributes[4] > 0 || this.attributes[5] < 0)
                                                                && type == 8 && !this.hasFlag(64)) {
                                                            this.applyPush(1810, -1810, false);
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
                                                    int baseY;
                                                    int shift;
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
                                                                    if (MathUtil.abs(hit[0] >> 8) - MathUtil.abs(this.posX + this.bounds[0] + dir * this.bounds[2] >> 8) == 0) {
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
                                                                if (MathUtil.abs(hit[0] >> 8) - MathUtil.abs(this.posX + this.bounds[0] - sign * this.bounds[2] >> 8) == 0) {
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
                                                                if (MathUtil.abs(hit[0] >> 8) - MathUtil.abs(this.posX + this.bounds[0] + sign * this.bounds[2] >> 8) == 0) {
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
                                                                if (MathUtil.abs(hit[0] >> 8) - MathUtil.abs(this.posX + this.bounds[0] - sign * this.bounds[2] >> 8) == 0) {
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
                                                            baseY = this.posY;
                                                            shift = sign * overlap >> 1;
                                                            newY = baseY + shift;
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
                                                                baseY = this.posY;
                                                                shift = bottom - (this.posY + this.bounds[1] - this.bounds[3]);
                                                                newY = baseY + shift;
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
                                                            baseY = this.posY;
                                                            shift = top - (this.posY + this.bounds[1]) - this.bounds[3];
                                                            newY = baseY + shift;
                                                        }
                                                    }
                                                }
                                                this.posY = newY;
                                            }
                                        }
                                    }
                                    // Without flag 2048, the unit loses mask 2 and its partner and
                                    // calls findUnit(32). With flag 2048, break flags leaves the
                                    // handler and skips the stuck check.
                                    if (!this.hasFlag(2048)) {
                                        this.clearMask(2);
                                        this.partner = null;
                                        GameCanvas.findUnit(32, this);
                                        break;
                                    }
                                    break flags;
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
                                        final int toX = GameCanvas.blips[this.path[next] - 1].x - (this.posX + this.bounds[0]);
                                        final int toY = GameCanvas.blips[this.path[next] - 1].y - (this.posY + this.bounds[1]);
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
                            if (!this.hasFlag(32) && (this.isIdleReady() || this.state == 2) && !this.isBusy()) {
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
                                            aimX = Unit.buffer[4] + GameCanvas.player.bounds[0] - (this.posX + this.bounds[0]);
                                            aimY = Unit.buffer[5] + GameCanvas.player.bounds[1] - (this.posY + this.bounds[1]);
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
                                    // happens for a flagged unit only with BitmapFont.autoAim, and
                                    // for a non-flagged unit when the extra checks pass. When it
                                    // fails, the angle is taken from the exact aim vector.
                                    if ((this.flagged && !this.hasFlag(512)) || (!this.flagged && this.attributes[14] != 1 && !this.hasFlag(512) && this.target != null && !this.target.hasFlag(512) && !this.target.hasFlag(256))) {
                                        boolean snap = false;
                                        if (!this.flagged ? !this.hasFlag(512) && this.target != null && !this.target.hasFlag(512) && !this.target.hasFlag(256) : BitmapFont.autoAim) {
                                            snap = true;
                                        }
                                        if (snap) {
                                            int aimDistance = MathUtil.distance(aimX, aimY);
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
                                        angle = MathUtil.angleOf(-aimY, aimX);
                                    }
                                    // Length is at least 1 because it divides the shot components
                                    // below.
                                    int length = MathUtil.distance(aimX, aimY);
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
                                        // Turns the shot by rebuilding it from MathUtil.cos and
                                        // MathUtil.sin of the turned angle, times the speed
                                        // shifted down by 8.
                                        final int shotAngle = MathUtil.angleOf(-shotY, shotX) + 180;
                                        final int speed = MathUtil.distance(shotX, shotY) >> 8;
                                        spread = this.locked ? Unit.emptyRows[this.attributes[15]][5] : (-Unit.emptyRows[this.attributes[15]][5]);
                                        this.spawn(this.posX + this.bounds[0], this.posY + this.bounds[1], speed * MathUtil.cos(shotAngle + spread), speed * MathUtil.sin(shotAngle + spread), length, Unit.emptyRows[this.attributes[15]][0], this.flagged ? this.attributes[10] : this.attributes[9]);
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
                                                Effects.spawn(77, 3, this.posX + this.bounds[0] + (Unit.dirOffsets[effectRow][this.attributes[10]][0] << 8), this.posY + this.bounds[1] + (Unit.dirOffsets[effectRow][this.attributes[10]][1] << 8), angle);
                                            }
                                        } else {
                                            Effects.spawn(76, 3, this.posX + this.bounds[0] + (Unit.dirOffsets[effectRow][this.attributes[10]][0] << 8), this.posY + this.bounds[1] + (Unit.dirOffsets[effectRow][this.attributes[10]][1] << 8), angle);
                                            // Java fixes the array element on the left before it
                                            // runs the right side, so the entry written is the
                                            // last unit present before the second Effects.spawn
                                            // call.
                                            GameCanvas.units[GameCanvas.unitCount - 1].attributes[11] = Effects.spawn(81, 3, this.posX + this.bounds[0] + (Unit.dirOffsets[effectRow][this.attributes[10]][0] << 8), this.posY + this.bounds[1] + (Unit.dirOffsets[effectRow][this.attributes[10]][1] << 8), angle + spread);
                                        }
                                    } else {
                                        Effects.spawn(76, 3, this.posX + this.bounds[0] + (Unit.dirOffsets[effectRow][this.attributes[10]][0] << 8), this.posY + this.bounds[1] + (Unit.dirOffsets[effectRow][this.attributes[10]][1] << 8), angle);
                                        GameCanvas.units[GameCanvas.unitCount - 1].attributes[11] = Effects.spawn(78, 3, this.posX + this.bounds[0] + (Unit.dirOffsets[effectRow][this.attributes[10]][0] << 8), this.posY + this.bounds[1] + (Unit.dirOffsets[effectRow][this.attributes[10]][1] << 8), angle + spread);
                                    }
                                    // Effect 73 follows every shot except rows 0 and 1, which show
                                    // it only on every third Display2 frame.
                                    if (this.attributes[15] != 0 && this.attributes[15] != 1) {
                                        Effects.spawn(73, 3, this.posX, this.posY - 4000, 0);
                                    } else if (Display2.frame % 3 == 0) {
                                        Effects.spawn(73, 3, this.posX, this.posY - 4000, 0);
                                    }
                                    // Rows 4 and 5 add two more shots, turned by plus and minus
                                    // emptyRows[row][5], and each gets sprite renderFlags bit 0.
                                    if (this.attributes[15] == 4 || this.attributes[15] == 5) {
                                        final int shotAngle = MathUtil.angleOf(-shotY, shotX) + 180;
                                        final int speed = MathUtil.distance(shotX, shotY) >> 8;
                                        final int offset = Unit.emptyRows[this.attributes[15]][5];
                                        this.spawn(this.posX + this.bounds[0], this.posY + this.bounds[1], speed * MathUtil.cos(shotAngle + offset), speed * MathUtil.sin(shotAngle + offset), length, Unit.emptyRows[this.attributes[15]][0], this.flagged ? this.attributes[10] : this.attributes[9]);
                                        if (this.attributes[15] == 4 || this.attributes[15] == 5) {
                                            GameCanvas.units[GameCanvas.unitCount - 1].sprite.renderFlags |= 0x1;
                                        }
                                        this.spawn(this.posX + this.bounds[0], this.posY + this.bounds[1], speed * MathUtil.cos(shotAngle - offset), speed * MathUtil.sin(shotAngle - offset), length, Unit.emptyRows[this.attributes[15]][0], this.flagged ? this.attributes[10] : this.attributes[9]);
                                        if (this.attributes[15] == 4 || this.attributes[15] == 5) {
                                            GameCanvas.units[GameCanvas.unitCount - 1].sprite.renderFlags |= 0x1;
                                        }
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
                            if (this.attributes[37] == 0 && this.isIdleReady()) {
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
                            if (this.attributes[20] == 0 && this.isIdleReady()) {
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
                                this.applyMovement();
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
                                        if (MathUtil.abs(this.attributes[5] - ((this.attributes[5] >= 0) ? 512 : -512)) <= 256) {
                                            this.attributes[4] = 0;
                                        }
                                    } else {
                                        this.attributes[4] -= ((this.attributes[4] >= 0) ? 512 : -512);
                                        if (MathUtil.abs(this.attributes[4]) <= 256) {
                                            this.attributes[4] = 0;
                                        }
                                    }
                                }
                                if (this.attributes[5] != 0) {
                                    if (this.attributes[9] != 1 && this.attributes[9] != 3) {
                                        if (MathUtil.abs(this.attributes[4]) <= 256) {
                                            this.attributes[5] = 0;
                                        }
                                    } else {
                                        this.attributes[5] -= ((this.attributes[5] < 0) ? -512 : 512);
                                        if (MathUtil.abs(this.attributes[5]) <= 256) {
                                            this.attributes[5] = 0;
                                        }
                                    }
                                }
                                // In a blocked cell the slide is reset to 1810 per axis on a
                                // diagonal facing, to 1810 on x for facings 0 and 2, and to 1810
                                // on y otherwise.
                                if (BitmapFont.isBlocked(cellX, cellY)) {
                                    final int signX = (this.attributes[4] >= 0) ? 1 : -1;
                                    final int signY = (this.attributes[5] < 0) ? -1 : 1;
                                    if (MathUtil.abs(this.attributes[4]) > 0 && MathUtil.abs(this.attributes[5]) > 0 && (this.attributes[9] == 6
                                            || this.attributes[9] == 5 || this.attributes[9] == 7 || this.attributes[9] == 4)) {
                                        this.attributes[4] = signX * 1810;
                                        this.attributes[5] = signY * 1810;
                                    } else if (MathUtil.abs(this.attributes[4]) > 0 && (this.attributes[9] == 2 || this.attributes[9] == 0)) {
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
                                if (MathUtil.abs(this.attributes[4]) > 256 && MathUtil.abs(this.attributes[4]) < 512) {
                                    this.attributes[4] = ((this.attributes[4] > 0) ? 512 : -512);
                                    final int savedY = this.attributes[5];
                                    this.attributes[5] = 0;
                                    this.applyMovement();
                                    this.attributes[5] = savedY;
                                }
                                if (MathUtil.abs(this.attributes[5]) > 256 && MathUtil.abs(this.attributes[5]) < 512) {
                                    this.attributes[5] = ((this.attributes[5] <= 0) ? -512 : 512);
                                    final int savedX = this.attributes[4];
                                    this.attributes[4] = 0;
                                    this.applyMovement();
                                    this.attributes[4] = savedX;
                                }
                                // When both axes are at 256 or less, the slide ends. Flag 4096
                                // starts with a two-tick attributes[27] timer and frame 74, or
                                // frame 6 when facing 1 with frameIndex at least 82.
                                if (MathUtil.abs(this.attributes[4]) <= 256 && MathUtil.abs(this.attributes[5]) <= 256) {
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
                            if (Display2.frame % 3 == 0 && this.isIdleReady()) {
                                // Every third Display2 frame an idle unit gains 2 in
                                // attributes[0], passed through MathUtil.clamp with the current
                                // value and attributes[1] as bounds.
                                this.attributes[0] = MathUtil.clamp(this.attributes[0] + 2, this.attributes[0], this.attributes[1]);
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
                            // lacks mask 16384 adds to GameCanvas.kills[0], and then
                            // releaseSelection runs. In its last 14 ticks the sprite and overlay
                            // get renderFlags bit 1.
                            if (this.attributes[2] == 0) {
                                if (this.state == 0 && this.kind != 0 && !this.hasMask(16384)) {
                                    ++GameCanvas.kills[0];
                                }
                                this.releaseSelection();
                            } else if (this.state == 0 && this.attributes[2] < 15) {
                                this.sprite.renderFlags |= 0x2;
                                if (this.overlay != null) {
                                    this.overlay.renderFlags |= 0x2;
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
            final Unit anEnemy = GameCanvas.findUnit(128, this);
            if (anEnemy != null && !this.hasFlag(16)) {
                this.fireAt(anEnemy, anEnemy.posX - this.posX, anEnemy.posY - this.posY);
            }
            if ((!this.hasMask(1) || this.hasFlag(256)) && this.isIdleReady()) {
                this.attributes[0] = MathUtil.clamp(this.attributes[0] + 2, this.attributes[0], this.attributes[1]);
            }
        }
    }
}
