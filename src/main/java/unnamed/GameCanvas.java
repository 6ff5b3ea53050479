package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas and its shared state: the pool of units, the path nodes, the events that
 * units raise, the counters of a game and the rules that join one unit to another (contacts,
 * targets, reach). The concrete canvas builds the menus on top of it and drives the loop.
 */
public abstract class GameCanvas extends Canvas implements CallHandler {
    public static final int MAX_SPRITES = 150;
    public static final int MAX_ACTORS = 150;

    // ---------------------------------------------------------------- units
    public static final Unit[] sprites = new Unit[MAX_SPRITES];
    /** Live units stand first, in sprites[0 .. spriteCount - 1]. */
    public static int spriteCount;
    /** The player's unit, set when a level loads. */
    public static Unit curSprite;
    public static Unit selected;
    public static int selectionCount;
    public static Unit hovered;

    // ---------------------------------------------------------------- path nodes
    public static final BitmapFont[] actors = new BitmapFont[MAX_ACTORS];
    public static int blipCount;
    /** The index of the node nearest the player, renewed every tick. */
    public static int lastTile = -1;
    /** Nodes with the roles 100, 110, 500 and 501 that the level names. */
    public static BitmapFont player;
    public static BitmapFont target;
    public static BitmapFont focus;
    public static BitmapFont exit;

    // ---------------------------------------------------------------- a game's state
    public static int score;
    /**
     * 0 kills, 1 enemies left to count, 2 tile walls broken, 3 tile walls in the level, 6 points
     * of the level.
     */
    public static final int[] stats = new int[8];
    public static int kills;
    /** Group ids of the units destroyed for good, which a reload keeps out. */
    public static final int[] queue = new int[6];
    public static int queueCount;
    /** 0 menus, 2 play, 5 level won, 6 player dead, 8 opening text. */
    public static int phase;
    public static int nextPhase = -1;
    public static boolean gameOver;
    public static boolean levelDone;
    public static int endReason;
    public static boolean paused;
    public static boolean immune;
    public static boolean halfDamage;
    public static boolean bypassCost;
    public static boolean fastMode;
    public static boolean showShadow;
    public static BitmapFont cursorImage;
    /** Ticks of play since the level began. */
    public static int frameTicks;

    /** The tile ids of the standing tile walls as last shown on the map. */
    public static int wallSignature;

    /** Game-wide events raised with addFlag(int) since the last tick. */
    public static int eventFlags;

    // ---------------------------------------------------------------- the player's kit and drawing
    public static BitmapFont iconFont;
    public static int abilityKind = -1;
    public static int abilityCost;
    public static int repeatKind = -1;
    public static int repeatCount;
    /** The point that drawSelection marks, in world units, and how it marks it. */
    public static int viewX;
    public static int viewY;
    public static int gameDrawMode;
    public static boolean beamMirrored;
    public static boolean flashing;
    public static int flashTime;
    public static int circleRadius;

    /** The beam of a kind-11 object: origin, the two directions and the ticks left. */
    public static final int[] beam = new int[6];
    public static int beamTime;
    public static final int BEAM_TICKS = 15;

    // ---------------------------------------------------------------- what the menus read
    public int screenId;
    public Object titleText;
    public Object footerText;
    public Image splashImage;
    public boolean showLines;
    public char[][] infoLines = new char[0][];
    public int selectedRow;

    static {
        for (int i = 0; i < MAX_SPRITES; i++) {
            sprites[i] = new Unit();
        }
        for (int i = 0; i < MAX_ACTORS; i++) {
            actors[i] = new BitmapFont(true);
        }
    }

    protected GameCanvas() {
        setFullScreenMode(true);
        ScreenConfig.screenWidth = getWidth();
        ScreenConfig.screenHeight = getHeight();
        ScreenConfig.refresh();
    }

    public abstract void onStart();

    public abstract void onPause();

    public abstract void onDestroy();

    public abstract BitmapFont getFont();

    public abstract BitmapFont getTitleFont();

    public abstract Image getHeaderImage();

    public abstract char[] getPrimaryLabel();

    public abstract char[] getSecondaryLabel();

    public abstract boolean isPrimaryHidden();

    public abstract boolean isSecondaryHidden();

    public abstract int getFirstLine();

    public abstract int getVisibleLines();

    public abstract int getScrollOffset();

    public abstract void updateLayout();

    public abstract void drawLabel(int y, int count, int step, int x, boolean selected);

    public abstract void drawFooter(Graphics g, char[] title, char[] footer);

    // ---------------------------------------------------------------- the unit pool

    /** Takes a free unit and sets it up as Unit.initialize does; false when the pool is full. */
    public static boolean createSprite(int state, int kind, int groupId, int x, int y, int outcome, int chaseMode,
            int behaviourMode, int patrolMode, int options, int mask, int frame, int direction, int facing) {
        if (spriteCount >= MAX_SPRITES) {
            return false;
        }
        sprites[spriteCount++].initialize(state, kind, groupId, x, y, outcome, chaseMode, behaviourMode, patrolMode, options,
                mask, frame, direction, facing);
        return true;
    }

    /** createSprite with the default placement: no options, no mask, the state's own frames. */
    public static boolean spawn(int state, int kind, int groupId, int x, int y) {
        return createSprite(state, kind, groupId, x, y, 0, 0, 0, 0, 0, 0, -1, -1, -1);
    }

    /** Returns every released unit to the pool and drops the links that other units kept to it. */
    public static void removeReleased() {
        for (int i = spriteCount - 1; i >= 0; i--) {
            Unit u = sprites[i];
            if (!u.hasFlag(Integer.MIN_VALUE)) {
                continue;
            }
            for (int j = 0; j < spriteCount; j++) {
                if (sprites[j].target == u) {
                    sprites[j].target = null;
                }
                if (sprites[j].partner == u) {
                    sprites[j].partner = null;
                }
            }
            if (u == selected) {
                selected = null;
            }
            u.reset();
            sprites[i] = sprites[--spriteCount];
            sprites[spriteCount] = u;
        }
    }

    /**
     * The tiles of every standing state-4 wall show over the map (a broken one has cleared its
     * own); the map is drawn again when a hit changed one of them.
     */
    public static void markTileWalls() {
        int signature = 0;
        for (int i = 0; i < spriteCount; i++) {
            Unit u = sprites[i];
            if (u.state == 4 && u.path != null && !u.hasFlag(0xC0000000)) {
                u.markEntries(true);
                for (int k = 2; k < u.path.length; k += 3) {
                    signature = signature * 31 + u.path[k];
                }
            }
        }
        if (signature != wallSignature) {
            wallSignature = signature;
            BitmapFont.fillRow();
        }
    }

    /** Empties the pool, the nodes and the effects, before a level loads. */
    public static void clearWorld() {
        for (int i = spriteCount - 1; i >= 0; i--) {
            sprites[i].reset();
        }
        spriteCount = 0;
        for (int i = 0; i < blipCount; i++) {
            actors[i].clearChildren();
        }
        blipCount = 0;
        lastTile = -1;
        curSprite = null;
        selected = null;
        hovered = null;
        player = target = focus = exit = null;
        beamTime = 0;
        eventFlags = 0;
        ScreenBase.clearEffects();
    }

    /** The first live unit with the given mask, or null. */
    public static Unit findByMask(int mask) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].hasMask(mask) && !sprites[i].hasFlag(Integer.MIN_VALUE)) {
                return sprites[i];
            }
        }
        return null;
    }

    /**
     * The contact rules between one unit and the others.
     * 16: after a move, what the unit touches reacts; a shot that touches an enemy of its shooter
     * hits it and ends; the segments of a standing tile wall stop a unit. 32: the contacts are
     * taken again after the wall pass. 64: the unit picks its target. 128: an enemy within the
     * player's reach. 256: the nearest free turret.
     */
    public static Unit findUnit(int mode, Unit u) {
        switch (mode) {
            case 16:
            case 32:
                for (int i = 0; i < spriteCount; i++) {
                    Unit t = sprites[i];
                    if (t == u || !t.burstActive || t.hasFlag(Integer.MIN_VALUE)) {
                        continue;
                    }
                    if (u.state == 8) {
                        if (mode == 16 && t != u.target && isEnemy(u.target, t) && (t.state == 0 || t.isActiveInMode6()
                                || t.state == 2 || t.state == 4) && touches(u, t)) {
                            t.useAbility(u.kind, u.attributes[0] > 6, false, u.attributes[4], u.attributes[5]);
                            u.act(-1);
                            return t;
                        }
                    } else if (t.state == 4) {
                        if (mode == 16 && u.state == 0 && !t.hasFlag(0xC0000000)) {
                            stopAtSegment(u, t, u.findHitIndex(t));
                        }
                    } else if (u.attackTarget(t, 0, false) && u.state == 0 && t.state == 0) {
                        return t;
                    }
                }
                return null;
            case 64: {
                Unit best = null;
                if (u.flagged) {
                    int bestDistance = -1;
                    for (int i = 0; i < spriteCount; i++) {
                        Unit t = sprites[i];
                        if (t.flagged || !t.active || !t.isActiveInMode0()) {
                            continue;
                        }
                        int d = ImageCache.distance(t.posX - u.posX, t.posY - u.posY);
                        if (bestDistance == -1 || d < bestDistance) {
                            bestDistance = d;
                            best = t;
                        }
                    }
                } else if (curSprite != null && curSprite != u && curSprite.isActiveInMode0()) {
                    best = curSprite;
                }
                boolean retarget = best != u.target;
                if (retarget && u.target != null && u.flagged) {
                    u.target.clearMask(1);
                }
                u.target = best;
                // A new target of the player is marked. The player that an enemy keeps in its
                // sights is marked too; an enemy that walks on (steerTowards) or lets go
                // (detachTarget) clears the mark, and the player heals only while unmarked.
                if (best != null && (u.flagged ? retarget : !best.hasMask(1))) {
                    best.setMask(1);
                    best.attributes[38] = 8421504;
                }
                return best;
            }
            case 128:
                for (int i = 0; i < spriteCount; i++) {
                    Unit t = sprites[i];
                    if (t != u && !t.flagged && t.isActiveInMode0() && u.attackTarget(t, u.attributes[31] >> 8, true)) {
                        return t;
                    }
                }
                return null;
            case 256: {
                Unit best = null;
                int bestDistance = -1;
                for (int i = 0; i < spriteCount; i++) {
                    Unit t = sprites[i];
                    if (t.state != 2 || !t.burstActive || t.hasFlag(Integer.MIN_VALUE)
                            || t.partner != null && t.partner != u) {
                        continue;
                    }
                    int d = ImageCache.distance(t.posX - u.posX, t.posY - u.posY);
                    if (bestDistance == -1 || d < bestDistance) {
                        bestDistance = d;
                        best = t;
                    }
                }
                return best;
            }
            default:
                return null;
        }
    }

    /**
     * A standing tile wall stops a unit that its segment k (attributes[4 + 4k ..], -1 none)
     * crosses: the unit's box is put back beside the segment, on the side its centre is on.
     */
    private static void stopAtSegment(Unit u, Unit wall, int k) {
        if (k < 0) {
            return;
        }
        int x1 = wall.attributes[4 + 4 * k];
        int y1 = wall.attributes[5 + 4 * k];
        if (x1 == wall.attributes[6 + 4 * k]) {
            u.posX = (u.posX + u.bounds[0] < x1 ? x1 - u.bounds[2] - 1 : x1 + u.bounds[2] + 1) - u.bounds[0];
        } else if (y1 == wall.attributes[7 + 4 * k]) {
            u.posY = (u.posY + u.bounds[1] < y1 ? y1 - u.bounds[3] - 1 : y1 + u.bounds[3] + 1) - u.bounds[1];
        } else {
            u.posX -= u.attributes[4];
            u.posY -= u.attributes[5];
        }
    }

    /**
     * Each tick, every unit of state 0 that stands on a hazard (an object of state 6 whose kind
     * deals special damage in attackTable[6]) takes that damage.
     */
    public static void applyHazards() {
        for (int i = 0; i < spriteCount; i++) {
            Unit t = sprites[i];
            if (t.state != 6 || Unit.attackTable[6][t.kind][6] == 0 || t.hasFlag(0xC0000000)) {
                continue;
            }
            for (int j = 0; j < spriteCount; j++) {
                Unit u = sprites[j];
                if (u.state == 0 && u.burstActive && !u.hasFlag(0xC0000000) && touches(u, t)) {
                    u.useAbility(t.kind, false, true, 0, 0);
                }
            }
        }
    }

    /**
     * The first object that breaks (a target, a switch, the exit: state 6 from kind 26) within the
     * unit's reach, or null. The player's shots go only at enemies; the action key hits these.
     */
    public static Unit objectInReach(Unit u) {
        for (int i = 0; i < spriteCount; i++) {
            Unit t = sprites[i];
            if (t.isActiveInMode6() && !t.hasFlag(0xC0000000) && u.attackTarget(t, u.attributes[31] >> 8, true)) {
                return t;
            }
        }
        return null;
    }

    /**
     * A shot's shooter and the touched unit stand on different sides; the turret or cover that
     * the shooter holds (its partner) lets its shots through.
     */
    private static boolean isEnemy(Unit shooter, Unit t) {
        return shooter == null || t != shooter.partner && (shooter.flagged != t.flagged || t.state != 0);
    }

    /**
     * The boxes of two units overlap. A box is its centre (pos + bounds[0..1]) and half sizes
     * (bounds[2..3]); a tile wall (state 4) spans bounds[2] by bounds[3] from its top-left tile,
     * as loadLevel sets it.
     */
    private static boolean touches(Unit a, Unit b) {
        if (b.state == 4) {
            return a.posX + a.bounds[0] + a.bounds[2] > b.posX && a.posX + a.bounds[0] - a.bounds[2] < b.posX + b.bounds[2]
                    && a.posY + a.bounds[1] + a.bounds[3] > b.posY && a.posY + a.bounds[1] - a.bounds[3] < b.posY + b.bounds[3];
        }
        return ImageCache.abs(a.posX + a.bounds[0] - (b.posX + b.bounds[0])) < a.bounds[2] + b.bounds[2]
                && ImageCache.abs(a.posY + a.bounds[1] - (b.posY + b.bounds[1])) < a.bounds[3] + b.bounds[3];
    }

    // ---------------------------------------------------------------- path nodes

    /** Places node number id (counting from 1) at (x, y) with no neighbours. */
    public static void setActor(int id, int x, int y) {
        BitmapFont node = actors[id - 1];
        node.clearChildren();
        node.frameIndex = x;
        node.flags = y;
        node.frameCounter = id;
        if (id > blipCount) {
            blipCount = id;
        }
    }

    /** Keeps lastTile on the node nearest the player. */
    public static void updateLastTile() {
        if (curSprite == null) {
            return;
        }
        int best = -1;
        int bestDistance = -1;
        for (int i = 0; i < blipCount; i++) {
            int d = ImageCache.distance(curSprite.posX + curSprite.bounds[0] - actors[i].frameIndex,
                    curSprite.posY + curSprite.bounds[1] - actors[i].flags);
            if (bestDistance == -1 || d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        lastTile = best;
    }

    // ---------------------------------------------------------------- events

    /**
     * A game-wide event: 4 a level began, 0x400000 its map stands, 65536 targets of the exit are
     * left. Each is seen or heard on the next tick.
     */
    public static void addFlag(int flag) {
        eventFlags |= flag;
    }

    /** An event at a unit: each kind shows an effect there, some with a sound. */
    public static void addFlag(int flag, Unit u) {
        int x = u.posX + u.bounds[0];
        int y = u.posY + u.bounds[1];
        switch (flag) {
            case 64:
                BitmapFont.playTone(1, 40, 40, true);
                break;
            case 512:
                ScreenBase.addEffect(ScreenBase.EXPLOSION, 3, x, y, 0);
                break;
            case 16384:
                ScreenBase.addEffect(ScreenBase.BLAST, 3, x, y, 0);
                BitmapFont.playTone(0, 80, 200, false);
                break;
            case 0x100000:
                ScreenBase.addEffect(ScreenBase.BLAST, 3, x, y, 90);
                break;
            default:
                ScreenBase.addEffect(ScreenBase.SPARKLE, 3, x, y, 0);
                break;
        }
    }

    /** Raises the event on every live unit of the group: it takes the event as a flag and wakes. */
    public static void emitEvent(int event, int groupId) {
        for (int i = 0; i < spriteCount; i++) {
            Unit u = sprites[i];
            if (u.groupId == groupId && !u.hasFlag(Integer.MIN_VALUE)) {
                u.setFlags(event);
                u.burstActive = true;
                addFlag(event, u);
            }
        }
    }

    /** Shows and plays the game-wide events raised since the last tick, then forgets them. */
    public static void playEvents() {
        if ((eventFlags & 4) != 0) {
            BitmapFont.playTone(3, 60, 150, true);
        }
        if ((eventFlags & 0x400000) != 0) {
            flashTime = 4;
        }
        if ((eventFlags & 65536) != 0 && curSprite != null && frameTicks % 30 == 0) {
            ScreenBase.addEffect(ScreenBase.SPARKLE, 3, curSprite.posX, curSprite.posY - 4096, 0);
        }
        eventFlags = 0;
    }

    // ---------------------------------------------------------------- geometry

    /** The vector (dx, dy) scaled to the given length. */
    public static int[] locate(int length, int dx, int dy) {
        int d = ImageCache.distance(dx, dy);
        if (d == 0) {
            return new int[] {0, 0};
        }
        return new int[] {(int) ((long) dx * length / d), (int) ((long) dy * length / d)};
    }

    /**
     * The direction of (dx, dy): 0 right, 1 up, 2 left, 3 down, 4 up-right, 5 up-left, 6 down-left,
     * 7 down-right. A moving unit keeps to the four axes.
     */
    public static int aimDirection(int dx, int dy, boolean moving) {
        if (moving) {
            return Unit.sideOf(dx, dy);
        }
        int sector = ((ImageCache.angleOf(-dy, dx) + 22) / 45) % 8;
        return sector % 2 == 0 ? sector >> 1 : 4 + (sector >> 1);
    }

    /** The camera's offset from the player's position: the centre of the player's box. */
    public static int cameraOffset(int axis) {
        return curSprite.bounds[axis];
    }

    /**
     * Breaks text into lines no wider than width in the font, at spaces where it can and at line
     * breaks always. The lines are made anew; out is the previous result and is not reused.
     */
    public static char[][] wrapLines(BitmapFont font, char[] chars, int width, char[][] out) {
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        while (start < chars.length) {
            int end = start;
            int lastSpace = -1;
            while (end < chars.length && chars[end] != '\n') {
                if (chars[end] == ' ') {
                    lastSpace = end;
                }
                if (font.measureText(chars, start, end - start + 1) > width && end > start) {
                    break;
                }
                end++;
            }
            if (end < chars.length && chars[end] != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            char[] line = new char[end - start];
            System.arraycopy(chars, start, line, 0, line.length);
            lines.addElement(line);
            start = end < chars.length && (chars[end] == ' ' || chars[end] == '\n') ? end + 1 : end;
        }
        char[][] result = new char[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    // ---------------------------------------------------------------- marks and the beam

    /** Sets the radius of the target ring; it pulses with the ticks. */
    public static void prepareCircle() {
        circleRadius = 9 + (frameTicks >> 2 & 1);
    }

    /** A flat ring around a unit's feet at the screen point (x, y), filled or drawn. */
    public static void drawCircle(Graphics g, int x, int y, boolean fill) {
        int ry = circleRadius >> 1;
        if (fill) {
            g.fillArc(x - circleRadius, y - ry, circleRadius << 1, ry << 1, 0, 360);
        } else {
            g.drawArc(x - circleRadius, y - ry, circleRadius << 1, ry << 1, 0, 360);
        }
    }

    /** Marks the point (viewX, viewY) as gameDrawMode says: 11 is the cross of an aimed weapon. */
    public static void drawSelection(Graphics g) {
        int x = BitmapFont.screenCol(viewX);
        int y = BitmapFont.screenRow(viewY);
        g.setColor(beamMirrored ? 0xFFFF00 : 0xFF0000);
        if (gameDrawMode == 11) {
            g.drawLine(x - 5, y, x + 5, y);
            g.drawLine(x, y - 5, x, y + 5);
        }
        g.drawArc(x - 3, y - 3, 6, 6, 0, 360);
    }

    /**
     * A kind-11 object fires its beam from (x, y) along the directions (dirX1, dirY1) and (dirX2,
     * dirY2): for BEAM_TICKS ticks it hurts the units it crosses.
     */
    public static void addBeam(int dirX1, int dirX2, int dirY1, int dirY2, int x, int y) {
        beam[0] = x;
        beam[1] = y;
        beam[2] = dirX1;
        beam[3] = dirY1;
        beam[4] = dirX2;
        beam[5] = dirY2;
        beamTime = BEAM_TICKS;
        BitmapFont.playTone(2, 70, 150, true);
    }

    /** The far end of one beam ray: across the whole map along its direction. */
    private static int beamEnd(int from, int dir) {
        return from + dir * (BitmapFont.mapFxWidth + BitmapFont.mapFxHeight);
    }

    /**
     * While the beam lives, each enemy unit that a ray crosses takes the beam's special damage;
     * the player, who fired it by touching the object, stands in it unharmed.
     */
    public static void updateBeam() {
        if (beamTime <= 0) {
            return;
        }
        beamTime--;
        for (int ray = 2; ray <= 4; ray += 2) {
            int x2 = beamEnd(beam[0], beam[ray]);
            int y2 = beamEnd(beam[1], beam[ray + 1]);
            for (int i = 0; i < spriteCount; i++) {
                Unit u = sprites[i];
                if (u.state == 0 && !u.flagged && u.burstActive && u.findSlot(beam[0], beam[1], x2, y2, false) != null) {
                    u.useAbility(11, false, true, 0, 0);
                }
            }
        }
    }

    public static void drawBeam(Graphics g) {
        if (beamTime <= 0) {
            return;
        }
        ScreenConfig.apply(g);
        int x = BitmapFont.screenCol(beam[0]);
        int y = BitmapFont.screenRow(beam[1]);
        int reach = ScreenConfig.screenWidth + ScreenConfig.screenHeight;
        for (int ray = 2; ray <= 4; ray += 2) {
            ShapeEffects.drawFlare(g, x, y, -beam[ray] * reach, -beam[ray + 1] * reach, 0, 0, beamTime & 2, 0xFF2020,
                    0xFFFFFF);
        }
    }
}
