/*
 * Holds sprite state in public mutable fields with no methods, so other code reads and writes them
 * directly; target and partner can link to other Sprite objects.
 */
package unnamed;

public final class Sprite {
    /**
     * Static, so every Sprite shares this one six-element array.
     */
    public static final int[] buffer = new int[6];
    public static final int[][][] attackTable = {};
    public static final int[][] emptyRows = {};
    public static final int[][][] dirOffsets = {};
    /**
     * Starts at -1, as do kind, groupId and facing; the other int fields start at 0.
     */
    public int state = -1;
    public BitmapFont sprite;
    public boolean flagged;
    public Sprite target;
    public Sprite partner;
    public boolean active;
    public int kind = -1;
    public int[] bounds;
    public BitmapFont overlay;
    public boolean burstActive;
    public int groupId = -1;
    public int[] hitBox;
    public boolean alternate;
    public int posX;
    public int[] attributes;
    public int posY;
    public int[] path;
    public boolean locked;
    public int offsetX;
    public int offsetY;
    public int facing = -1;
    public int delay;
    public int limit;
}
