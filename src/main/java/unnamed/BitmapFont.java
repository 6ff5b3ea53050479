/*
 * Loads and draws a game's bitmap fonts, sprite animations and scrolling tile map, builds levels
 * from a packed resource, talks to a score server over HTTP, and queues callback events so they
 * can be replayed later. One class takes several roles, chosen by its constructor: a font record
 * holder, a paged text-list model kept in numbered slots, a sprite view drawn from a pool of 400,
 * a path-graph node, or an event queue. The static sprite tables are filled by loadTables, which
 * also fills the view pool that addView takes from. initTiles must run before loadLevel, which
 * reads its tileset tables and ends by painting the tile ring buffer that redraw and drawMap later
 * scroll and show. All the camera, map and view code shares the static camera state (camX, camY,
 * the target and the bounds), in fixed point with 256 units per pixel and 4096 per 16 px tile.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class BitmapFont implements CallHandler
{

    /**
     * Resolves the name through the running MIDlet's class, so a name starting with / addresses
     * the jar root; findEntry, initTiles and loadTables open their data files this way.
     */
    public static final DataInputStream openStream(String filename)
    {
        return new DataInputStream(getResourceStream(filename));
    }

    /**
     * Class.getResourceAsStream gives null for an absent resource, and no check is made here.
     */
    public static final InputStream getResourceStream(String filename)
    {
        return GameMidlet.getInstance().getClass().getResourceAsStream(filename);
    }

    /**
     * Each CallHandler callback packs a code and its arguments into an Object array and queues it,
     * and dispatch unpacks them again. The codes 0 to 13 each belong to exactly one callback and
     * must match the switch in dispatch; here code 6 stands for onProgress.
     */
    public void onProgress(int call, int count)
    {
        enqueue(new Object[] {
            new Integer(6), new Integer(call), new Integer(count)
        });
    }

    public void onPosition(int call, int rank)
    {
        enqueue(new Object[] {
            new Integer(7), new Integer(call), new Integer(rank)
        });
    }

    public void onList(int call, Vector rows)
    {
        enqueue(new Object[] {
            new Integer(9), new Integer(call), rows
        });
    }

    public void onText(int call, String text)
    {
        enqueue(new Object[] {
            new Integer(5), new Integer(call), text
        });
    }

    public void onTextPair(int call, String first, String second)
    {
        enqueue(new Object[] {
            new Integer(11), new Integer(call), first, second
        });
    }

    public void onTextValue(int call, String label, int value)
    {
        enqueue(new Object[] {
            new Integer(12), new Integer(call), label, new Integer(value)
        });
    }

    public void onEntry(int call, int rank, String text)
    {
        enqueue(new Object[] {
            new Integer(1), new Integer(call), new Integer(rank), text
        });
    }

    public void onStatus(int call, int value, String text)
    {
        enqueue(new Object[] {
            new Integer(0), new Integer(call), new Integer(value), text
        });
    }

    public void onViewEvent(int call, BitmapFont table, String title, int count)
    {
        enqueue(new Object[] {
            new Integer(3), new Integer(call), table, title, new Integer(count)
        });
    }

    public void onReady(int call)
    {
        enqueue(new Object[] {
            new Integer(8), new Integer(call)
        });
    }

    public void onDone(int call)
    {
        enqueue(new Object[] {
            new Integer(10), new Integer(call)
        });
    }

    /**
     * This is the only event that has no call id, so dispatch reads its text from cmd[1] rather
     * than cmd[2].
     */
    public void onMessage(String text)
    {
        enqueue(new Object[] {
            new Integer(13), text
        });
    }

    public void onBegin(int call)
    {
        enqueue(new Object[] {
            new Integer(2), new Integer(call)
        });
    }

    public void onEnd(int call)
    {
        enqueue(new Object[] {
            new Integer(4), new Integer(call)
        });
    }

    /**
     * Height of the bounding box that loadTables computed for this view's glyph entry; it stays 0
     * for an entry that has no drawable step.
     */
    public int glyphHeight()
    {
        return glyphHeight[glyphId];
    }

    public int glyphWidth()
    {
        return glyphWidth[glyphId];
    }

    /**
     * Slot 6 holds the flat line list that setLines stores.
     */
    public char[][] getLines()
    {
        return (char[][])getSlot(6);
    }

    /**
     * Slot 1 holds one array of lines for each page, sized by allocTables.
     */
    public char[][][] getPages()
    {
        return (char[][][])getSlot(1);
    }

    /**
     * The page's lines and its value in slot 2 are written together so that both arrays stay
     * aligned by page index.
     */
    public void setPage(int page, char lines[][], int value)
    {
        ((char[][][])getSlot(1))[page] = lines;
        ((int[])getSlot(2))[page] = value;
    }

    public int getPageValue(int page)
    {
        return ((int[])getSlot(2))[page];
    }

    /**
     * The value of the page under the cursor, props[2].
     */
    public int getCurrentPageValue()
    {
        return ((int[])getSlot(2))[getCursor()];
    }

    /**
     * Takes the first metric of a font record, so slot 0 must hold a record as loadFont builds it;
     * on a list model, slot 0 is an int array and this cast throws.
     */
    public int getRootValue()
    {
        return ((int[])((Object[])getSlot(0))[0])[0];
    }

    /**
     * Adds up the line counts of every page, because countLines(n) covers pages 0 to n - 1.
     */
    public int getTotalLines()
    {
        return countLines(getPages().length);
    }

    /**
     * Only the first region of the current step's box is measured here; the box's other regions
     * are not considered.
     */
    public int getRegionWidth()
    {
        return (regionW[regionIds[partStart[frameParts[partIndex]]]]);
    }

    public int getRegionHeight()
    {
        return (regionH[regionIds[partStart[frameParts[partIndex]]]]);
    }

    /**
     * The offset of that same first region, which already includes the shift that loadTables added
     * for its glyph entry.
     */
    public int getOffsetX()
    {
        return regionDx[partStart[frameParts[partIndex]]];
    }

    public int getOffsetY()
    {
        return regionDy[partStart[frameParts[partIndex]]];
    }

    /**
     * The name is resolved against the String class; readAllBytes and loadFont open their
     * resources through this method.
     */
    public static DataInputStream openDataResource(String filename)
    {
        InputStream is = filename.getClass().getResourceAsStream(filename);
        return new DataInputStream(is);
    }

    /**
     * Sets the camera blend in 256ths. Each updateCamera call moves the camera factor/256 of the
     * remaining gap, so 80 closes about 31% of the gap per call and 20 about 8%.
     */
    public static void setSmoothing(int factor)
    {
        smoothX = factor;
        smoothY = factor;
        invSmoothX = 256 - factor;
        invSmoothY = 256 - factor;
    }

    /**
     * Slot-container form, used by the list model and the font form; the slots are reached only
     * through getSlot and setSlot.
     */
    public BitmapFont(int slotCount)
    {
        slots = new Object[slotCount];
    }

    /**
     * Path-graph node form: the ids start at -1 and up to five neighbours fit in children, the
     * same cap that addChild keeps.
     */
    public BitmapFont(boolean flag)
    {
        super();
        frameCounter = -1;
        frameIndex = -1;
        flags = -1;
        animState = -1;
        children = new BitmapFont[5];
    }

    /**
     * For path nodes, loadLevel keeps the x in frameIndex and the y in flags, and findPath matches
     * nodes by frameCounter.
     */
    public void setFrame(int counter, int index, int flags)
    {
        frameCounter = counter;
        frameIndex = index;
        this.flags = flags;
    }

    /**
     * Event-queue form. Only this constructor creates commands, the vector that enqueue and
     * dispatch lock on, so only instances built this way can queue events.
     */
    public BitmapFont(boolean flag, boolean flag1, boolean flag2)
    {
        super();
        commands = new Vector();
    }

    /**
     * List-model form: eight slots with a block of ten ints in slot 0. allocTables must run before
     * any page accessor is used.
     */
    public BitmapFont(boolean flag, boolean flag1, boolean flag2, boolean flag3)
    {
        this(8);
        setSlot(0, new int[10]);
    }

    /**
     * Pages start with no lines, page values start at 0 and page flags at -1; all three arrays are
     * indexed by page.
     */
    public void allocTables(int numPages)
    {
        setSlot(1, new char[numPages][0][0]);
        setSlot(2, new int[numPages]);
        int flags[] = new int[numPages];
        for (int i = 0; i < numPages; i++)
            flags[i] = -1;

        setSlot(3, flags);
    }

    // The first char holds the count; chars above 32767 stand for negative values.
    public static int[] parseInts(int offset, String dataStr)
    {
        char count = dataStr.charAt(offset++);
        int arr[] = new int[count];
        for (int i = 0; i < count; i++)
        {
            int val = dataStr.charAt(offset++);
            // 32768 maps to -1 and 65535 to -32768.
            val = ((val <= 32767) ? val : (32767 - val));
            arr[i] = val;
        }
        return arr;
    }

    /**
     * A linear scan of the pairTable that loadLevel loads, where pair i sits at 2i and 2i + 1.
     */
    public static boolean hasPair(int x, int y)
    {
        for (int i = 0; i < pairCount; i++)
            if (pairTable[i << 1] == x && pairTable[(i << 1) + 1] == y)
                return true;

        return false;
    }

    /**
     * Reads count values into target, starting at offset. Type 0 reads a signed byte, 1 a short, 2
     * an int and 3 an unsigned byte; any other type reads an unsigned short. Every value is cast
     * to short, so an unsigned 40000 lands as -25536 and an int keeps only its low 16 bits. A read
     * error stops the loop without notice and leaves the rest of target unchanged.
     */
    public static final void readShorts(short[] target, int offset, int count, int type, DataInputStream stream)
    {
        try
        {
            count += offset;
            for (int i = offset; i < count; i++)
            {
                int val = 0;
                switch (type)
                {
                case 0:
                    val = stream.readByte();
                    break;
                case 1:
                    val = stream.readShort();
                    break;
                case 2:
                    val = stream.readInt();
                    break;
                case 3:
                    val = stream.readUnsignedByte();
                    break;
                default:
                    val = stream.readUnsignedShort();
                    break;
                }
                target[i] = (short)val;
            }

        }
        catch (Exception x) { }
    }

    /**
     * A span narrower than the view is widened equally on both sides so the camera can centre it:
     * 0..100 with a view width of 240 becomes -70..170. The inner bounds, pulled in by the
     * margins, are what setTarget and snapTo clamp to.
     */
    public static void setBounds(int minX, int minY, int maxX, int maxY)
    {
        if (maxX - minX < ScreenConfig.viewWidth)
        {
            int diff1 = (ScreenConfig.viewWidth - (maxX - minX)) >> 1;
            minX -= diff1;
            maxX += diff1;
        }
        if (maxY - minY < ScreenConfig.viewHeight)
        {
            int diff2 = (ScreenConfig.viewHeight - (maxY - minY)) >> 1;
            maxY += diff2;
            minY -= diff2;
        }
        boundLeft = minX;
        boundRight = maxX;
        boundTop = minY;
        boundBottom = maxY;
        boundsMinX = minX + ScreenConfig.marginX;
        boundsMinY = minY + ScreenConfig.marginY;
        boundsMaxX = maxX - ScreenConfig.marginX;
        boundsMaxY = maxY - ScreenConfig.marginY;
    }

    /**
     * Runs once per update: first the vertical impulse that scrollBy starts, then the smoothed
     * chase toward the target.
     */
    public static void updateCamera()
    {
        // Bit 2 of scrollFlags marks an active impulse. Each call moves camY by the velocity and
        // clamps it, then reduces the velocity with moveTowards and flips its sign, so the camera
        // swings back and forth. The bit is cleared once the velocity reaches 0.
        if ((scrollFlags & 2) != 0)
        {
            camY += scrollVelY;
            camY = ((camY >= boundsMinY) ? ((camY <= boundsMaxY) ? camY : boundsMaxY) : boundsMinY);
            scrollVelY = -ImageCache.moveTowards(scrollVelY, 0, scrollDecel);
            if (scrollVelY == 0)
                scrollFlags &= -3;
        }
        if (isTargetMoved())
        {
            // A blend in 256ths: with smoothing 80, camX 0 and targetX 2560 give (0 * 176 + 2560 *
            // 80) >> 8 = 800.
            camX = (camX * invSmoothX + targetX * smoothX) >> 8;
            camY = (camY * invSmoothY + targetY * smoothY) >> 8;
            // Without this snap the blend would stop short of the target through rounding: for a
            // gap of 3 units, the step 3 * 80 >> 8 is 0. So within 256 units, which is one pixel,
            // the camera jumps onto the target.
            if (ImageCache.distance(targetX - camX, targetY - camY) < 256)
            {
                camX = targetX;
                camY = targetY;
            }
        }
    }

    /**
     * Turns a record's flag word into mask bits on the sprite created most recently. The mode is
     * the record family that loadLevel passes (1, 2, 3, 5, 6, 9 or 47), and several bits set
     * different masks depending on the mode.
     */
    private static void applyFlags(int flags, int mode)
    {
        Unit sprite = GameCanvas.sprites[GameCanvas.spriteCount - 1];
        if (mode == 2)
        {
            if ((flags & 1) != 0)
                sprite.setMask(0x20000);
        }
        else
        if (mode == 3)
        {
            if ((flags & 1) != 0)
                sprite.setMask(0x40000);
        }
        else
        if ((flags & 1) != 0)
            sprite.setMask(16);
        if (mode == 3)
        {
            if ((flags & 2) != 0)
                sprite.setMask(0x2000000);
        }
        else
        if ((flags & 2) != 0)
            sprite.setMask(32);
        if (mode == 3)
        {
            if ((flags & 4) != 0)
                sprite.setMask(0x4000000);
        }
        else
        if ((flags & 4) != 0)
            sprite.setMask(64);
        if ((flags & 8) != 0)
            sprite.setMask(128);
        // Bit 0x10 depends on the mode. In mode 9 it sets a mask and lowers stats[1], in mode 6 it
        // decides burstActive, and in any other mode except 1, a clear bit sets mask 0x80000.
        if (mode == 9)
        {
            if ((flags & 0x10) != 0)
            {
                sprite.setMask(0x4000);
                GameCanvas.stats[1]--;
            }
        }
        else
        if (mode == 6)
            sprite.burstActive = (flags & 0x10) == 0;
        else
        if (mode != 1)
        {
            if ((flags & 0x10) == 0)
                sprite.setMask(0x80000);
        }
        // Bit 0x20 is a mask in mode 6 and is ignored in modes 3 and 5; in every other mode,
        // burstActive is set when the bit is clear.
        if (mode == 6)
        {
            if ((flags & 0x20) != 0)
                sprite.setMask(0x8000);
        }
        else
        if (mode != 3 && mode != 5)
            sprite.burstActive = (flags & 0x20) == 0;
        // Outside mode 6, bit 0x40 also counts into extraCount, which loadLevel resets for each
        // level.
        if (mode == 6)
        {
            if ((flags & 0x40) != 0)
                sprite.setMask(0x4000);
        }
        else
        if ((flags & 0x40) != 0)
        {
            sprite.setMask(0x10000);
            extraCount++;
        }
        if ((flags & 0x80) != 0)
            sprite.setMask(0x800000);
    }

    /**
     * This method and the next three do nothing but yield the current thread.
     */
    public static void yieldThread()
    {
        Thread.yield();
    }

    public static void pauseThread()
    {
        Thread.yield();
    }

    public static void idle()
    {
        Thread.yield();
    }

    public static void rest()
    {
        Thread.yield();
    }

    public static HttpConnection openConnection()
        throws IOException
    {
        // The URL comes from the entry-point app property, trimmed, so setup or init must have
        // stored the MIDlet before this runs.
        return (HttpConnection)Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
    }

    /**
     * Divides two values that have 12 fraction bits. (a << 24) / b >> 12 equals (a << 12) / b
     * worked out in long, so 8192 / 4096 (2.0 / 1.0) gives 8192. A b of 0 throws
     * ArithmeticException.
     */
    public static int fixedDiv(int a, int b)
    {
        return (int)(((long)a << 24) / b >> 12);
    }

    /**
     * Multiplies in long so the product cannot overflow an int: 8192 * 8192 >> 12 = 16384, that is
     * 2.0 * 2.0 = 4.0.
     */
    public static int fixedMul(int a, int b)
    {
        return (int)(((long)a * (long)b) >> 12);
    }

    /**
     * Unlike init, this takes the language as given instead of reading it from the app properties.
     */
    public static void setup(MIDlet m, String lang)
    {
        midlet = m;
        language = lang;
    }

    /**
     * Returns nothing, dropping drawText's width. align must carry one vertical and one horizontal
     * anchor, or drawText throws.
     */
    public void drawChars(Graphics graphics, char text[], int start, int count, int x, int y, int align)
    {
        drawText(graphics, text, start, count, x, y, align);
    }

    /**
     * A null Graphics makes drawText skip the drawing and the anchor checks and return only the
     * width.
     */
    public int measureText(char text[], int start, int count)
    {
        return drawText(null, text, start, count, 0, 0, 0);
    }

    // The char height the font file gave: drawText's line and char height.
    public int getLineHeight()
    {
        return ((int[])((Object[])slots[0])[0])[0];
    }

    public void paintAt(int x, int y, Graphics graphics, boolean suppress)
    {
        // suppress lets the shapes reach into the top bar; otherwise drawShapes clips them to the
        // screen below it. Width and height -1 keep each region's own size.
        drawShapes(x, y, -1, -1, graphics, suppress);
    }

    public void paintAt(int x, int y, Graphics graphics)
    {
        drawShapes(x, y, -1, -1, graphics, false);
    }

    /**
     * Starts the vertical impulse that updateCamera plays out. The arguments are in pixels and are
     * turned into fixed point, so scrollBy(4, 1) starts at 1024 units with steps of 256.
     */
    public static void scrollBy(int amount, int damping)
    {
        scrollVelY = amount << 8;
        scrollDecel = damping << 8;
        scrollFlags |= 2;
    }

    public Object getSlot(int index)
    {
        return slots[index];
    }

    public void setSlot(int index, Object value)
    {
        slots[index] = value;
    }

    public void setAux(Object auxData)
    {
        setSlot(7, auxData);
    }

    public void setLines(char lines[][])
    {
        setSlot(6, lines);
    }

    /**
     * Stores a container in slot 4 and its index in props[3]; indexOf later returns that index
     * when given the same object.
     */
    public void setPrimary(Object container, int index)
    {
        ((int[])getSlot(0))[3] = index;
        setSlot(4, container);
    }

    /**
     * The same as setPrimary, using slot 5 and props[4].
     */
    public void setSecondary(Object container, int index)
    {
        ((int[])getSlot(0))[4] = index;
        setSlot(5, container);
    }

    /**
     * Writes to slot 3, the per-page flags that allocTables fills with -1.
     */
    public void setPageFlag(int index, int flags)
    {
        ((int[])getSlot(3))[index] = flags;
    }

    /**
     * Stored in props[1]. The value -3 makes nextFrame, prevFrame and setAnimCur step by line
     * instead of by page.
     */
    public void setType(int type)
    {
        ((int[])getSlot(0))[1] = type;
    }

    public void setSpacingA(int to)
    {
        ((int[])getSlot(0))[5] = to;
    }

    public void setSpacingB(int to)
    {
        ((int[])getSlot(0))[6] = to;
    }

    /**
     * Puts both the cursor, props[2], and the selected line, props[7], back to 0.
     */
    public void resetIndex()
    {
        ((int[])getSlot(0))[2] = 0;
        ((int[])getSlot(0))[7] = 0;
    }

    public BitmapFont(boolean flag, boolean flag1)
    {
        super();
    }

    public BitmapFont()
    {
        super();
    }

    /**
     * Returns null for a missing or undecodable image instead of throwing. loadFont then fails
     * when it asks the null image for its size, which happens inside its own try.
     */
    public static Image loadImage(String url)
    {
        try
        {
            return Image.createImage(url);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Maps a tone to a sound id for ScreenBase.playSound. Without alt, tone 0 plays 100, and tones
     * 1 to 4 and 256 play 71. With alt, tones 1, 2 and 3 play 63, 70 and 75. Any other tone plays
     * nothing.
     */
    public static void playTone(int tone, int volume, int duration, boolean alt)
    {
        if (!alt)
            switch (tone)
            {
            case 0:
                ScreenBase.playSound(100, 1, volume, duration);
                break;
            case 1:
                ScreenBase.playSound(71, 1, volume, duration);
                return;
            case 2:
                ScreenBase.playSound(71, 1, volume, duration);
                return;
            case 3:
                ScreenBase.playSound(71, 1, volume, duration);
                return;
            case 4:
                ScreenBase.playSound(71, 1, volume, duration);
                return;
            case 256:
                ScreenBase.playSound(71, 1, volume, duration);
                return;
            default:
                break;
            }
        else
            switch (tone)
            {
            case 1:
                ScreenBase.playSound(63, 1, volume, duration);
                return;
            case 2:
                ScreenBase.playSound(70, 1, volume, duration);
                return;
            case 3:
                ScreenBase.playSound(75, 1, volume, duration);
                return;
            default:
                break;
            }
    }

    // A tile of a state-4 wall changed or broke: debris of that kind (tagKind, 0..3) flies from
    // the centre of the tile, 16 px (4096) wide, where units stand 20 px (5120) lower than the
    // map, as loadLevel places them. Nothing is shown when show is false.
    public static void drawTile(int kind, int worldX, int worldY, boolean show)
    {
        if (show)
            ScreenBase.addEffect(ScreenBase.DEBRIS + kind, 1, worldX + 2048, worldY + 5120 + 2048, 90 * kind);
    }

    // A sound effect: volume 0..100, tone 1..4 as playTone plays them, for 100 ms.
    public static void playSound(int volume, int tone)
    {
        playTone(tone, volume, 100, false);
    }

    /**
     * A depth-first search from this node to the node whose frameCounter equals targetId, never
     * stepping straight back to fromId. The array is created at the target with length depth, and
     * each node on the way back writes its own id at depth - 1. So a path A, B, C searched from
     * depth 1 comes back as [A, B, C]. Returns null when no child reaches the target.
     */
    private int[] findPath(int targetId, int depth, int fromId)
    {
        int result[] = null;
        if (frameCounter != targetId)
        {
            for (int i = 0; i < childCount; i++)
                if (children[i].frameCounter != fromId)
                {
                    result = children[i].findPath(targetId, depth + 1, frameCounter);
                    if (result != null)
                    {
                        result[depth - 1] = frameCounter;
                        return result;
                    }
                }

            return null;
        }
        result = new int[depth];
        result[depth - 1] = frameCounter;
        return result;
    }

    /**
     * Also the flat index of the first line on page pageCount: with pages of 3, 2 and 4 lines,
     * countLines(2) is 5.
     */
    private int countLines(int pageCount)
    {
        int total = 0;
        char pages[][][] = getPages();
        for (int page = 0; page < pageCount; page++)
            total += pages[page].length;

        return total;
    }

    /**
     * Reads the directory at the start of a packed file: a count byte, then one pair of an id byte
     * and a length short for each entry. The lengths are summed up to and including the matching
     * entry, and that many bytes are skipped from just after it; the later entries are never read.
     * For entries (3, 10) and (5, 20), id 5 skips 30 bytes. Returns the positioned stream, or null
     * when the id is absent (the stream is closed first) or on any error.
     */
    public static final DataInputStream findEntry(String filename, int id)
    {
        try
        {
            DataInputStream dataInputStream = openStream(filename);
            int skip = 0;
            for (int c = dataInputStream.readUnsignedByte() - 1; c >= 0; c--)
            {
                int fileID = dataInputStream.readUnsignedByte();
                skip += dataInputStream.readUnsignedShort();
                if (id != fileID)
                    continue;
                dataInputStream.skip(skip);
                return dataInputStream;
            }

            dataInputStream.close();
            return null;
        }
        catch (Exception x)
        {
            return null;
        }
    }

    /**
     * Closes the output, then the input, then the connection, skipping nulls. Each close failure
     * is ignored so that the later closes still run.
     */
    public static void closeQuietly(DataInputStream is, DataOutputStream os, HttpConnection conn)
    {
        if (os != null)
        {
            try
            {
                os.close();
            }
            catch (IOException _ex) { }
        }
        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (IOException _ex) { }
        }
        if (conn != null)
        {
            try
            {
                conn.close();
            }
            catch (IOException _ex) { }
        }
    }

    /**
     * Only a 200 reply gives a stream. If the status cannot be read it counts as 0, which gives
     * null. The reply header (a long, an int, a string and an int) is read and dropped, leaving
     * the stream at the call's own result.
     */
    public static DataInputStream readResponse(HttpConnection conn)
        throws IOException
    {
        int rc = 0;
        try
        {
            rc = conn.getResponseCode();
        }
        catch (IOException _ex)
        {
            rc = 0;
        }
        if (rc == 200)
        {
            DataInputStream dataInputStream = conn.openDataInputStream();
            dataInputStream.readLong();
            dataInputStream.readInt();
            dataInputStream.readUTF();
            dataInputStream.readInt();
            return dataInputStream;
        } else
        {
            return null;
        }
    }

    /**
     * Finds the view by identity among the live views and passes its slot to removeView. Returns
     * null in every case, including when the view is not live.
     */
    public static BitmapFont releaseView(BitmapFont target)
    {
        for (int i = 0; i < viewCount; i++)
            if (target == views[i])
                return removeView(i);

        return null;
    }

    /**
     * Repaints every column of the ring buffer. It starts with the buffer column that shows map
     * column colOffset and wraps at viewCols, and since each column call paints all rows, the
     * whole buffer is refreshed.
     */
    public static void fillRow()
    {
        int startX = colStart;
        for (int col = 0; col < viewCols; col++)
        {
            if (startX >= viewCols)
                startX -= viewCols;
            drawTileColumn(colOffset + col, rowOffset, startX, rowStart);
            startX++;
        }

    }

    public void nextFrame()
    {
        char pages[][][] = getPages();
        int props[] = (int[])getSlot(0);
        int cur = props[2];
        int newSel;
        if (props[1] != -3)
        {
            props[2] = (cur + 1 >= pages.length) ? 0 : cur + 1;
            newSel = countLines(props[2]);
        } else
        {
            // In type -3 the cursor stays where it is and the selection becomes cursor + 1, capped
            // at the last line.
            newSel = Math.min(getTotalLines() - 1, cur + 1);
        }
        props[7] = newSel;
    }

    public void prevFrame()
    {
        char pages[][][] = getPages();
        int props[] = (int[])getSlot(0);
        int cur = props[2];
        int newSel;
        if (props[1] != -3)
        {
            // Page 0 wraps to the last page: cur 0 gives pages.length - 1, and any other cur gives
            // cur - 1.
            props[2] = ((cur - 1 >= 0) ? cur : pages.length) - 1;
            newSel = countLines(props[2]);
        } else
        {
            // In type -3 the selection becomes cursor - 1, but never less than 0.
            newSel = Math.max(0, cur - 1);
        }
        props[7] = newSel;
    }

    /**
     * Outside type -3, the selection moves to the first line of the new page; in type -3 it is
     * left as it is.
     */
    public void setAnimCur(int value)
    {
        int props[] = (int[])getSlot(0);
        props[2] = value;
        if (props[1] != -3)
            props[7] = countLines(props[2]);
    }

    /**
     * Compares by identity. Primary is checked first, so if both slots hold the same object,
     * props[3] is returned. Any other object gives -1.
     */
    public int indexOf(Object t)
    {
        int props[] = (int[])getSlot(0);
        Object primary = getSlot(4);
        Object secondary = getSlot(5);
        int slot;
        if (primary == t || secondary == t)
            slot = primary == t ? 3 : 4;
        else
            return -1;
        return props[slot];
    }

    // Queued events are replayed to a handler by dispatch().
    private void enqueue(Object command)
    {
        // dispatch takes events under the same lock, so events queued from another thread do not
        // interleave with the one being taken.
        synchronized (commands)
        {
            commands.addElement(command);
        }
    }

    /**
     * Stores the MIDlet for the network code and reads the language app property, trimmed; a
     * missing property gives an empty string. openPost sends this language with every request.
     */
    public static void init(MIDlet m)
    {
        midlet = m;
        language = midlet.getAppProperty("UNITYLANGUAGE");
        if (language != null)
            language = language.trim();
        else
            language = "";
    }

    /**
     * An id of -1 means no path. Otherwise the search runs from actor idA toward the frameCounter
     * of actor idB, and the result lists frameCounter ids, not actor indexes.
     */
    public static int[] pathBetween(int idA, int idB)
    {
        if (idA == -1 || idB == -1)
            return null;
        else
            return GameCanvas.actors[idA].findPath(GameCanvas.actors[idB].frameCounter, 1, -1);
    }

    public static boolean isTargetMoved()
    {
        return targetX != camX || targetY != camY;
    }

    public static int tagValue(int idx)
    {
        // Only a negative tag whose low five bits are not 31 carries a value. A tag of -120, whose
        // low bits are 8, gives 264, while -1 (low bits 31) gives -1.
        short tag = tagTable[idx];
        if (tag < 0 && ((tag & 0x1f) != 31))
            return 256 + (tag & 0x1f);
        else
            return -1;
    }

    public static int tagKind(int idx)
    {
        // Bits 5 and 6 give the kind, 0 to 3.
        int kind = (tagTable[idx] & 0x60) >> 5;
        int val = tagValue(idx);
        // A kind-0 tag with no value gets a random kind: a roll of 0 becomes kind 1, a roll of 1
        // becomes kind 2, and any other roll stays kind 0.
        if ((kind == 0) && val == -1)
        {
            int roll = ImageCache.nextRandom(10);
            kind = (roll < 2) ? roll + 1 : 0;
        }
        return kind;
    }

    public static void setTarget(int x, int y)
    {
        // The target is re-clamped only when the requested point differs from the stored target.
        if (x != targetX || y != targetY)
        {
            targetX = ImageCache.clamp(x, boundsMinX, boundsMaxX);
            targetY = ImageCache.clamp(y, boundsMinY, boundsMaxY);
        }
    }

    /**
     * Sets the target and the camera together, so updateCamera has nothing to blend until the
     * target moves again.
     */
    public static void snapTo(int x, int y)
    {
        targetX = ImageCache.clamp(x, boundsMinX, boundsMaxX);
        targetY = ImageCache.clamp(y, boundsMinY, boundsMaxY);
        camX = targetX;
        camY = targetY;
    }

    /**
     * Path nodes with certain record ids name special actors: 100 is the player, 110 the target,
     * 500 the focus and 501 the exit. Node numbers count from 1, hence actors[nodeId - 1]. Any
     * other id does nothing.
     */
    private static void handleCommand(int nodeCode, int nodeId)
    {
        switch (nodeCode)
        {
        case 100:
            GameCanvas.player = GameCanvas.actors[nodeId - 1];
            break;

        case 110:
            GameCanvas.target = GameCanvas.actors[nodeId - 1];
            break;

        case 500:
            GameCanvas.focus = GameCanvas.actors[nodeId - 1];
            // In fast mode the camera jumps onto the focus node, whose frameIndex and flags are
            // the fields that loadLevel fills with a node's x and y, and the smoothing drops to
            // 20.
            if (GameCanvas.fastMode)
            {
                setSmoothing(20);
                snapTo(GameCanvas.focus.frameIndex, GameCanvas.focus.flags);
            }
            break;

        case 501:
            GameCanvas.exit = GameCanvas.actors[nodeId - 1];
            break;
        }
    }

    /**
     * Takes the next free view from the pool of 400 that loadTables fills; viewCount indexes the
     * next free one. glyphId selects the row in the static glyph and frame tables that this view
     * animates.
     */
    public static BitmapFont addView(int glyphId)
    {
        BitmapFont view = views[viewCount];
        view.glyphId = glyphId;
        view.flags = 0;
        view.childCount = 1;
        view.frameIndex = 0;
        view.partIndex = 0;
        view.frameCounter = 0;
        // animState is set to -1 first so that the setAnimState(0) call below is not skipped as
        // unchanged.
        view.animState = -1;
        // An image id of 0 means the glyph entry has no image, so its type-7 shapes draw nothing.
        if (glyphImage[view.glyphId] != 0)
        {
            view.image = ImageCache.getImage(glyphImage[view.glyphId]);
            view.flippedImage = ImageCache.getFlippedImage(glyphImage[view.glyphId]);
        }
        view.setAnimState(0);
        viewCount++;
        return view;
    }

    public static BitmapFont removeView(int index)
    {
        // Releases the view's image and swaps the view with the last live one. Live views stay
        // packed in 0 to viewCount - 1 but change order, and the removed object stays in the pool
        // for reuse.
        if ((index >= 0) && (index < viewCount))
        {
            if (views[index].image != null)
            {
                views[index].image = ImageCache.release(views[index].image);
                views[index].flippedImage = null;
            }
            viewCount--;
            BitmapFont view = views[index];
            views[index] = views[viewCount];
            views[viewCount] = view;
            return null;
        }
        return null;
    }

    /**
     * Shows the ring buffer. The scroll values are the camera's pixel offset inside the tile at
     * colOffset, rowOffset. The buffer is drawn four times, shifted by its own size, so buffer
     * column colStart lands at the left edge and the wrapped columns follow it. With 16 columns
     * and colStart 5, copies at -80 and 176 show buffer columns 5 to 15 and then 0 to 4.
     */
    public static void drawMap(Graphics g)
    {
        int mapX = camX - ScreenConfig.marginX;
        int mapY = camY - ScreenConfig.marginY;
        int scrollX = (mapX - (colOffset * 16 << 8)) * 16 / 16 >> 8;
        int scrollY = (mapY - (rowOffset * 16 << 8)) * 16 / 16 >> 8;
        int tpX = colStart * 16;
        int tpY = rowStart * 16;
        g.setClip(0, ScreenConfig.TOP_BAR, viewPxW, viewPxH);
        g.translate(-scrollX, -scrollY + ScreenConfig.TOP_BAR);
        g.drawImage(tileImage, 0 - tpX, 0 - tpY, 0);
        g.drawImage(tileImage, 0 - tpX, mapPixelH - tpY, 0);
        g.drawImage(tileImage, mapPixelW - tpX, 0 - tpY, 0);
        g.drawImage(tileImage, mapPixelW - tpX, mapPixelH - tpY, 0);
        g.translate(scrollX, scrollY - ScreenConfig.TOP_BAR);
    }

    public static int screenRow(int worldY)
    {
        // The camera sits marginY below the top of the view; >> 8 drops the fraction to give a
        // pixel.
        return ((worldY - camY + ScreenConfig.marginY) * 16 / 16) >> 8;
    }

    public static int screenCol(int worldX)
    {
        // The camera sits marginX from the left of the view; >> 8 drops the fraction to give a
        // pixel.
        return ((worldX - camX + ScreenConfig.marginX) * 16 / 16) >> 8;
    }

    public int getType()
    {
        return ((int[])getSlot(0))[1];
    }

    public int getCursor()
    {
        return ((int[])getSlot(0))[2];
    }

    public int getSelected()
    {
        // props[7], the flat line index that nextFrame, prevFrame and setAnimCur set.
        return ((int[])getSlot(0))[7];
    }

    /**
     * Starts a POST on conn and writes the header that every request here sends: a fixed int, the
     * user id, the device id, the game id, the language, a 0 and key. The caller then writes its
     * command name and arguments.
     */
    public static DataOutputStream openPost(HttpConnection conn, int key)
        throws IOException
    {
        conn.setRequestMethod("POST");
        String ctype = midlet.getAppProperty("UNITYCONTENTTYPE");
        if (ctype != null)
        {
            ctype = ctype.trim();
            if ("NONE".equals(ctype))
                ctype = null;
        } else
        {
            ctype = "*/*";
        }
        if (ctype != null)
            conn.setRequestProperty("content-type", ctype);
        conn.setRequestProperty("accept", "*/*");
        DataOutputStream os = new DataOutputStream(conn.openOutputStream());
        String tag;
        // The user-tag property names which app property holds the user id; when it is absent, a
        // default property name is used.
        if (midlet.getAppProperty("UNITYUSERTAG") != null)
            tag = (midlet.getAppProperty("UNITYUSERTAG")).trim();
        else
            tag = "UNITYUSERID";

        int gameId = -1;
        os.writeInt(0x15f91);
        os.writeUTF(midlet.getAppProperty(tag).trim());
        // A missing or non-numeric device id throws here, and every caller below catches it.
        os.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
        try
        {
            // The game id is optional: if it is missing or cannot be parsed, -1 is sent.
            String prop = midlet.getAppProperty("UNITYGAMEID");
            if (prop != null)
                gameId = Integer.parseInt(prop.trim());
        }
        catch (Exception ex)
        {
            gameId = -1;
        }
        os.writeInt(gameId);
        os.writeUTF(language);
        os.writeInt(0);
        os.writeInt(key);
        return os;
    }

    /**
     * Sends getHighScore with a category, an index and a name. Returns the reply stream positioned
     * after a non-negative status int, and the caller reads the table from there. A negative
     * status, a non-200 reply or any failure gives null.
     */
    public static DataInputStream fetchHighScore(int category, int index, String name)
    {
    	DataInputStream dis = null;
    	DataOutputStream dos = null;
    	HttpConnection conn = null;
    	try{
        	conn = openConnection();
            dos = openPost(conn, 1);
            dos.writeUTF("getHighScore");
            dos.writeInt(category);
            dos.writeInt(index);
            if (name == null)
                name = "";
            dos.writeUTF(name);
            dis = readResponse(conn);
            if (dis.readInt() < 0)
            {
                dis.close();
                dis = null;
            }
            return dis;
    	} catch (Exception ex)
        {
            closeQuietly(dis, dos, conn);
            return null;
    	} finally
        {
            // The table is read after this returns: MIDP keeps a connection open while its stream
            // is, but MicroEmulator's close disconnects at once, so close it only with no table.
            closeQuietly(null, dos, dis == null ? conn : null);
    	}
    }

    /**
     * Returns the server's status int and appends its message string to buf. -1 means the exchange
     * failed before a status was read. The finally closes everything again after the catch has,
     * and any failure of that second close is ignored.
     */
    public static int addHighScore(int score, String name, String email, StringBuffer buf)
    {
    	DataInputStream dis = null;
    	DataOutputStream dos = null;
    	HttpConnection conn = null;
    	int rc = -1;
    	try{
        	conn = openConnection();
        	dos = openPost(conn, 1);
            dos.writeUTF("addHighScore");
            dos.writeInt(score);
            if (name == null)
                name = "";
            dos.writeUTF(name);
            if (email == null)
                email = "";
            dos.writeUTF(email);
            dis = readResponse(conn);
            rc = dis.readInt();
            buf.append(dis.readUTF());
	    } catch (Exception ex){
    	    closeQuietly(dis, dos, conn);
    	    return rc;
	    } finally{
        	closeQuietly(dis, dos, conn);
	    }
    	return rc;
    }

    /**
     * With a null note, nothing follows the tag in the request. Returns 0 if the exchange fails
     * before a status is read; otherwise returns the status, and the reply string is appended to
     * buf.
     */
    public static int registerUser(String userTag, String userNote, StringBuffer buf)
    {
    	DataInputStream dis = null;
    	DataOutputStream dos = null;
    	HttpConnection conn = null;
    	int rc = 0;
        try{
	    	conn = openConnection();
	    	dos = openPost(conn, 1);
	        dos.writeUTF("REGISTERUSER");
	        dos.writeUTF(userTag);
	        if (userNote != null)
	            dos.writeUTF(userNote);
	        dis = readResponse(conn);
	        rc = dis.readInt();
	        buf.append(dis.readUTF());
        } catch(Exception ex){
        	closeQuietly(dis, dos, conn);
        	return rc;
        } finally{
        	closeQuietly(dis, dos, conn);
        }
        return rc;
    }

    /**
     * Sends the property name and returns the status, appending the reply string to buf; returns 0
     * if the exchange fails before a status is read.
     */
    public static int lookupUserProp(String propName, StringBuffer buf)
    {
    	DataInputStream dis = null;
    	DataOutputStream dos = null;
    	HttpConnection conn = null;
        int rc = 0;
        try
        {
            conn = openConnection();
            dos = openPost(conn, 1);
            dos.writeUTF("LookupUserProp");
            dos.writeUTF(propName);
            dis = readResponse(conn);
            rc = dis.readInt();
            buf.append(dis.readUTF());
        } catch (Exception ignored){
        	closeQuietly(dis, dos, conn);
        	return rc;
        } finally{
        	closeQuietly(dis, dos, conn);
        }
        return rc;
    }

    /**
     * The comment is sent only when it is non-null. Any failure returns 0, even when a status had
     * already been read.
     */
    public static int rateGame(int rating, String comment)
    {
    	DataInputStream dis = null;
    	DataOutputStream dos = null;
    	HttpConnection conn = null;
        int rc = 0;
        try{
            conn = openConnection();
            dos = openPost(conn, 1);
            dos.writeUTF("RATEGAME");
            dos.writeInt(rating);
            if (comment != null)
                dos.writeUTF(comment);
            dis = readResponse(conn);
            rc = dis.readInt();
        } catch (Exception ex)
        {
        	closeQuietly(dis, dos, conn);
        	return 0;
        } finally{
        	closeQuietly(dis, dos, conn);
        }
        return rc;
    }

    /**
     * Reads a whole resource in 1024-byte chunks. Full chunks are kept in a vector, then copied
     * together with the partial last chunk into one array, so 2500 bytes give two chunks and 452
     * left over. An empty resource gives an empty array, and a failed read gives null.
     */
    public static byte[] readAllBytes(String resourcePath)
    {
        byte result[] = null;
        int bufferSize = 1024;
        InputStream inputstream;
        try
        {
            inputstream = openDataResource(resourcePath);
        }
        catch (Exception ex)
        {
            return result;
        }
        try
        {
            Vector chunks = new Vector();
            byte buffer[] = new byte[bufferSize];
            int bufferFilled = 0;
            int count = 0;
            do
            {
                // A full chunk is stored before the next read, so read is never asked for 0 bytes;
                // a read of 0 would end the loop early.
                bufferFilled += count;
                if (bufferFilled == bufferSize)
                {
                    chunks.addElement(buffer);
                    buffer = new byte[bufferSize];
                    bufferFilled = 0;
                }
                count = inputstream.read(buffer, bufferFilled, bufferSize - bufferFilled);
            } while (count > 0);
            int chunkCount = chunks.size();
            byte data[] = new byte[(chunkCount * bufferSize) + bufferFilled];
            int i = 0;
            while (i < chunkCount)
            {
                System.arraycopy((byte[])chunks.elementAt(i), 0, data, i * bufferSize, bufferSize);
                i++;
            }
            if (bufferFilled > 0)
                System.arraycopy(buffer, 0, data, chunkCount * bufferSize, bufferFilled);
            result = data;
        }
        catch (Exception ex)
        {
            try
            {
                inputstream.close();
            }
            catch (Exception _ex) { }
            return null;
        }
        try
        {
            inputstream.close();
        }
        catch (Exception e) { }
        return result;
    }

    /**
     * Loads filename.png and filename.font into a font record and appends it to fonts, together
     * with the language ids it serves. The .font header is a skipped byte, the char height, the
     * baseline, the space width, a signed char spacing and the char list, followed by one width
     * byte per char. glyphX holds running start positions along the image rows laid end to end, so
     * char i spans glyphX[i] to glyphX[i + 1]. On any failure the error is printed and nothing is
     * added.
     */
    public static void loadFont(int langIds[], String filename)
    {
        if (fonts == null)
            fonts = new Vector();

        Object result[] = null;
        String binPath = (new StringBuffer()).append(filename).append(".font").toString();
        String imgPath = (new StringBuffer()).append(filename).append(".png").toString();

        System.gc();
        Image fontImg = loadImage(imgPath);
        try
        {
            DataInputStream stream = openDataResource(binPath);
            int charHeight;
            int baseline;
            int spaceWidth;
            int charSpacing;
            String charListStr;
            short glyphX[];
            short rowGaps[];
            try
            {
                stream.readUnsignedByte();
                charHeight = stream.readUnsignedByte();
                baseline = stream.readUnsignedByte();
                spaceWidth = stream.readUnsignedByte();
                charSpacing = stream.readByte();
                charListStr = stream.readUTF();
                glyphX = new short[charListStr.length() + 1];
                // One gap entry for each row of chars in the image.
                rowGaps = new short[fontImg.getHeight() / charHeight];
                int rowEnd = fontImg.getWidth();
                for (int cpIdx = 1; cpIdx < glyphX.length; cpIdx++)
                {
                    glyphX[cpIdx] = (short)(glyphX[cpIdx - 1] + stream.readUnsignedByte());
                    // A glyph crossing the image edge wraps to the next image row.
                    if (glyphX[cpIdx] > rowEnd)
                    {
                        // The crossing glyph moves to the start of the next row and its end moves
                        // with it, and the unused tail of the row is kept in rowGaps for drawText.
                        // A 100 px image, a start of 95 and a width of 8 give a gap of 5,
                        // rowGaps[0] = 5, and a glyph spanning 100 to 108.
                        short prev = glyphX[cpIdx - 1];
                        short wrapped = (short)(rowEnd - prev);
                        rowGaps[(rowEnd - 1) / fontImg.getWidth()] = wrapped;
                        rowEnd += fontImg.getWidth();
                        glyphX[cpIdx] += wrapped;
                        glyphX[cpIdx - 1] += wrapped;
                    }
                }
            }
            finally
            {
                stream.close();
            }

            // This is the layout that drawText and the font constructor read: [0] the metrics
            // {char height, baseline, spacing, space width}, [1] the char list, [2] glyphX, [3]
            // the language ids, [4] the image and [5] the row gaps.
            result = new Object[6];
            result[5] = rowGaps;
            result[0] = (new int[] {
                charHeight, baseline, charSpacing, spaceWidth
            });
            result[1] = charListStr;
            result[2] = glyphX;
            result[4] = fontImg;
        }
        catch (Exception ex)
        {
            System.out.println("Failed loading Font");
            ex.printStackTrace();
        }
        if (result != null)
        {
            result[3] = langIds;
            fonts.addElement(result);
        }
    }

    /**
     * Sizes the tile ring buffer one tile larger than the view in each direction, rounded up, so a
     * view scrolled partway into a tile is still fully covered: a 240 px width gives 16 columns,
     * 256 px. It then reads /t.bin: each tileset's first image index and tile count, the image
     * ids, and each tileset's range in the tag bytes. Read errors are printed and leave the tables
     * partly filled.
     */
    public static void initTiles()
    {
        int w = ScreenConfig.screenWidth;
        int h = ScreenConfig.screenHeight - ScreenConfig.TOP_BAR;
        viewPxW = w;
        viewPxH = h;
        viewCols = (w + 15) / 16 + 1;
        viewRows = (h + 15) / 16 + 1;
        mapPixelW = viewCols * 16;
        mapPixelH = viewRows * 16;
        colDirty = new boolean[viewCols];
        rowDirty = new boolean[viewRows];
        tileImage = Image.createImage(mapPixelW, mapPixelH);
        tileGfx = tileImage.getGraphics();
        extraTilesImage = ImageCache.getImage(40);
        try
        {
        	DataInputStream dataInputStream = openStream("/t.bin");
            try {
				int setCount = dataInputStream.readUnsignedShort();
				int tileCount = dataInputStream.readUnsignedShort();
				int indexCount = dataInputStream.readUnsignedShort();
				int tagCount = dataInputStream.readUnsignedShort();
				tileOffsets = new int[setCount + 1];
				tileSpans = new int[setCount + 1];
				tileImageIds = new int[tileCount];
				tagOffsets = new short[indexCount + 1];
				tileTags = new short[tagCount];

				for (int k = 0; k < setCount; k++)
				    tileOffsets[k] = dataInputStream.readUnsignedShort();
				// These end markers, last + 1, let loadLevel read index [tilesetId + 1] for the
				// last tileset too.
				tileOffsets[setCount] = tileOffsets[setCount - 1] + 1;
				for (int k = 0; k < setCount; k++)
				    tileSpans[k] = dataInputStream.readUnsignedShort();
				tileSpans[setCount] = tileSpans[setCount - 1] + 1;
				for (int k = 0; k < tileCount; k++)
				    tileImageIds[k] = dataInputStream.readUnsignedShort();
				for (int k = 0; k < indexCount; k++)
				    tagOffsets[k] = dataInputStream.readShort();
				tagOffsets[indexCount] = (short)(tagOffsets[indexCount - 1] + 1);
				for (int k = 0; k < tagCount; k++)
				    tileTags[k] = dataInputStream.readByte();

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
                try {
                	dataInputStream.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
        ScreenConfig.refresh();
    }

    /**
     * Runs on the caller's thread and replays the queued events in arrival order until the queue
     * is empty, including events the handler queues during this call. The first pass, with id -1,
     * only fetches an event. The lock is held only while an event is taken, never while a handler
     * runs. Needs the queue that the three-flag constructor creates.
     */
    public void dispatch(CallHandler handler)
    {
        Object cmd[] = null;
        int id = -1;
        do
        {
            switch (id)
            {
            case 0:
                handler.onStatus(((Integer)cmd[1]).intValue(), ((Integer)cmd[2]).intValue(), (String)cmd[3]);
                break;

            case 1:
                handler.onEntry(((Integer)cmd[1]).intValue(), ((Integer)cmd[2]).intValue(), (String)cmd[3]);
                break;

            case 2:
                handler.onBegin(((Integer)cmd[1]).intValue());
                break;

            case 3:
                handler.onViewEvent(((Integer)cmd[1]).intValue(), (BitmapFont)cmd[2], (String)cmd[3], ((Integer)cmd[4]).intValue());
                break;

            case 4:
                handler.onEnd(((Integer)cmd[1]).intValue());
                break;

            case 5:
                handler.onText(((Integer)cmd[1]).intValue(), (String)cmd[2]);
                break;

            case 6:
                handler.onProgress(((Integer)cmd[1]).intValue(), ((Integer)cmd[2]).intValue());
                break;

            case 7:
                handler.onPosition(((Integer)cmd[1]).intValue(), ((Integer)cmd[2]).intValue());
                break;

            case 8:
                handler.onReady(((Integer)cmd[1]).intValue());
                break;

            case 9:
                handler.onList(((Integer)cmd[1]).intValue(), (Vector)cmd[2]);
                break;

            case 10:
                handler.onDone(((Integer)cmd[1]).intValue());
                break;

            case 11:
                handler.onTextPair(((Integer)cmd[1]).intValue(), (String)cmd[2], (String)cmd[3]);
                break;

            case 12:
                handler.onTextValue(((Integer)cmd[1]).intValue(), (String)cmd[2], ((Integer)cmd[3]).intValue());
                break;

            case 13:
                handler.onMessage((String)cmd[1]);
                break;

            default:
                break;
            }
            synchronized (commands)
            {
                if (commands.size() > 0)
                {
                    cmd = (Object[])commands.elementAt(0);
                    commands.removeElementAt(0);
                    id = ((Integer)cmd[0]).intValue();
                } else
                {
                    id = -1;
                }
            }
        } while (id != -1);

    }

    /**
     * Font form: one slot, holding the first loaded font record whose language ids contain fontId.
     * loadFont must have run first, and if no record matches, IllegalArgumentException is thrown.
     */
    public BitmapFont(int fontId, boolean unused)
    {
        this(1);
        int fontCount = fonts.size();
        int i = 0;
        do
        {
            if (i >= fontCount)
                break;
            Object font[] = (Object[])fonts.elementAt(i);
            int langIds[] = (int[])font[3];
            for (int j = 0; j < langIds.length; j++)
            {
                if (langIds[j] != fontId)
                    continue;
                setSlot(0, font);
                return;
            }

            i++;
        } while (true);
        throw new IllegalArgumentException((new StringBuffer()).append("No overloaded graphical font found with id = ").append(fontId).toString());
    }

    public void addChild(BitmapFont child, boolean biDirectional)
    {
        // Allows at most five links; a sixth is dropped without notice. With biDirectional, the
        // reverse link is added first, passing false so that it does not recurse. A child whose
        // frameCounter id is already linked is not added again.
        if (childCount >= 5)
            return;
        if (biDirectional)
            child.addChild(this, false);
        boolean duplicate = false;
        for (int i = 0; i < childCount; i++)
            if (children[i].frameCounter == child.frameCounter)
            {
                duplicate = true;
                break;
            }

        if (!duplicate)
            children[childCount++] = child;
    }

    public void clearChildren()
    {
        // Drops every link and resets the ids, so the node can be reused for a new graph.
        for (int i = 0; i < childCount; i++)
            children[i] = null;

        frameCounter = -1;
        animState = 0;
        frameIndex = -1;
        flags = -1;
        childCount = 0;
    }

    /**
     * Does nothing when animId is already running, so calling it every frame does not restart the
     * animation. Otherwise it jumps to the first step of animation animId of this view's glyph
     * entry, loads that step's delay and clears flag 8, which marks a finished animation.
     */
    public void setAnimState(int animId)
    {
        if (animId != animState)
        {
            animState = animId;
            frameIndex = glyphStart[glyphId] + animId;
            partIndex = frameStart[frameIndex];
            frameCounter = frameDelay[partIndex];
            flags &= -9;
        }
    }

    public void advanceFrames()
    {
        // Flag 4 freezes the view. The step counter is decremented childCount times per call, so
        // for a view childCount works as a speed; when the counter drops below 0, the next step
        // starts.
        if ((flags & 4) != 0)
            return;
        for (int i = 0; i < childCount; i++)
        {
            frameCounter--;
            if (frameCounter < 0)
            {
                partIndex++;
                switch (frameDelay[partIndex])
                {
                default:
                    break;

                case -1:
                	// A delay of -1 marks a loop: the step's frameParts value is an offset from
                	// the animation's first step, so 0 restarts the animation.
                	partIndex = frameStart[frameIndex] + frameParts[partIndex];
                    break;

                case -2:
                    // A delay of -2 marks the end: flag 8 is set and the view goes back to the
                    // last real step, whose delay then restarts the counter.
                    flags |= 8;
                    partIndex -= 1;
                    break;
                }
                frameCounter = frameDelay[partIndex];
            }
        }

    }

    /**
     * Reads a reply of entries, each an int, a string, an int and a string, into vals, names, keys
     * and values, using frameIndex as the entry count. The arrays are replaced only when the new
     * count is larger than the old one. The stream is closed in every case, and the method returns
     * the count, or -1 on an IOException.
     */
    public int readFrom(DataInputStream stream)
    {
        int total = 0;
        try
        {
            stream.readUTF();
            stream.readInt();
            animState = stream.readInt();
            stream.readInt();
            total = stream.readInt();
            if (total > frameIndex)
            {
                vals = new int[total];
                names = new String[total];
                keys = new int[total];
                values = new String[total];
            }
            frameIndex = total;
            for (int i = 0; i < frameIndex; i++)
            {
                vals[i] = stream.readInt();
                names[i] = stream.readUTF();
                keys[i] = stream.readInt();
                values[i] = stream.readUTF();
            }

        }
        catch (IOException _ex)
        {
            total = -1;
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (IOException _ex) { }
        }
        return total;
    }

    /**
     * Fills the view pool, then reads /sprites.bin into the static animation tables in a fixed
     * order with fixed counts, writes the end markers and computes a box for each glyph entry. Any
     * failure is swallowed, so the tables not yet read stay zero.
     */
    public static void loadTables()
    {
        for (int i = 0; i < 400; i++)
            views[i] = new BitmapFont();

        try
        {
            DataInputStream dataInputStream = openStream("/sprites.bin");
            readShorts(glyphStart, 0, 46, 4, dataInputStream);
            dataInputStream.readFully(glyphImage, 0, 46);
            readShorts(frameStart, 0, 1204, 4, dataInputStream);
            readShorts(frameParts, 0, 4859, 4, dataInputStream);
            dataInputStream.readFully(frameDelay, 0, 4859);
            readShorts(partStart, 0, 3174, 4, dataInputStream);
            readShorts(regionIds, 0, 5646, 4, dataInputStream);
            dataInputStream.readFully(regionDx, 0, 5646);
            dataInputStream.readFully(regionDy, 0, 5646);
            dataInputStream.readFully(shapeType, 0, 1397);
            dataInputStream.readFully(shapeColorIdx, 0, 1397);
            readShorts(shapeArg1, 0, 1397, 4, dataInputStream);
            readShorts(shapeArg2, 0, 1397, 4, dataInputStream);
            readShorts(regionW, 0, 1397, 4, dataInputStream);
            readShorts(regionH, 0, 1397, 4, dataInputStream);
            int target[] = palette;
            int count = 0;
            int n = 0;
            try
            {
                n = 0 + count;
                for (int i = 0; i < n;)
                {
                    int val = 0;
                    switch (2)
                    {
                    case 0:
                        val = dataInputStream.readByte();
                        break;

                    case 1:
                        val = dataInputStream.readShort();
                        break;

                    case 2:
                        val = dataInputStream.readInt();
                        break;

                    case 3:
                        val = dataInputStream.readUnsignedByte();
                        break;

                    default:
                        val = dataInputStream.readUnsignedShort();
                        break;
                    }
                    target[i++] = 0 + val;
                }

            }
            catch (Exception _ex) { }
            // The end markers let [i + 1] be read for the last entry of glyphStart, frameStart and
            // partStart.
            glyphStart[46] = 46;
            frameStart[1204] = 4859;
            partStart[3174] = 5646;
            // Compute each glyph's bounding box and shift its regions by the stored offset.
            for (int f = 0; f < 46; f++)
            {
                byte offsetX = dataInputStream.readByte();
                byte offsetY = dataInputStream.readByte();
                glyphLeft[f] = 1024;
                glyphTop[f] = 1024;
                glyphRight[f] = -1024;
                glyphBottom[f] = -1024;
                int startFrame = glyphStart[f];
                int endFrame = glyphStart[f + 1];
                int regionBegin = 5646;
                short regionEnd = -1;
                for (int fr = startFrame; fr < endFrame; fr++)
                {
                    int ps = frameStart[fr];
                    int pe = frameStart[fr + 1];
                    for (int part = ps; part < pe; part++)
                    {
                        // Steps with a negative delay are loop or stop markers whose frameParts
                        // value is not a box, so they are left out.
                        if (frameDelay[part] < 0)
                            continue;
                        short regionIdx = frameParts[part];
                        short regionStart = partStart[regionIdx];
                        if (regionStart < regionBegin)
                            regionBegin = regionStart;
                        short regionStart2 = partStart[regionIdx + 1];
                        if (regionStart2 > regionEnd)
                            regionEnd = regionStart2;
                    }

                }

                // An entry with no drawable step keeps the ±1024 start values and a width and
                // height of 0.
                if (regionEnd == -1)
                    continue;
                // The box uses each region's offset from before this entry's shift is added. Every
                // region between the lowest and highest box bound is included.
                for (int region = regionBegin; region < regionEnd; region++)
                {
                    byte px = regionDx[region];
                    byte py = regionDy[region];
                    short shapeIdx = regionIds[region];
                    int regionRight = regionW[shapeIdx] + px;
                    int regionBottom = py + regionH[shapeIdx];
                    if (px < glyphLeft[f])
                        glyphLeft[f] = px;
                    if (py < glyphTop[f])
                        glyphTop[f] = py;
                    if (regionRight > glyphRight[f])
                        glyphRight[f] = (short)regionRight;
                    if (regionBottom > glyphBottom[f])
                        glyphBottom[f] = (short)regionBottom;
                    glyphWidth[f] = (short)(glyphRight[f] - glyphLeft[f]);
                    glyphHeight[f] = (short)(glyphBottom[f] - glyphTop[f]);
                    regionDx[region] += offsetX;
                    regionDy[region] += offsetY;
                }

            }

            dataInputStream.close();
        }
        catch (Exception ex) { }
        ScreenConfig.refresh();
    }

    /**
     * Reads rows of walls or path segments and turns each row into fixed-point end points: x1, y1,
     * x2, y2 in [0..3], plus the type byte at [4] when columns is 6 or more. In coordWidths, bit 0
     * widens x from a byte to a short, and a value above 1 widens y. Coordinates are in tiles; a
     * tile is 16 px, shifted << 8 for fixed point, and y is pushed 4 px (1024 units) lower.
     * Returns null, after printing the error, when the stream fails.
     */
    private static int[] readTable(DataInputStream dataInputStream, int coordWidths, int rows, int columns)
    {
        try
        {
            int table[] = new int[rows * columns];
            for (int row = 0; row < rows; row++)
            {
                int tileX = (coordWidths % 2 != 0) ? dataInputStream.readUnsignedShort() : dataInputStream.readUnsignedByte();
                int tileY = (coordWidths > 1) ? dataInputStream.readUnsignedShort() : dataInputStream.readUnsignedByte();
                int direction = dataInputStream.readUnsignedByte();
                int type = 0;
                if (columns >= 6)
                    type = dataInputStream.readUnsignedByte();
                int length = dataInputStream.readUnsignedByte();
                // Directions 1, 2, 10 and 11 run right, 3, 4, 12 and 13 run down, 5 and 6 run
                // down-right, and 7 and 8 run up-right, each length tiles long; any other
                // direction leaves the row zero. From tile (2, 3) with length 4 to the right: x1
                // 8192, x2 24576, y1 = y2 = 13312.
                switch (direction)
                {
                case 1:
                case 2:
                case 10:
                case 11:
                    table[row * columns + 0] = (tileX * 16) << 8;
                    table[row * columns + 2] = ((tileX + length) * 16) << 8;
                    table[row * columns + 1] = ((tileY * 16) << 8) + 1024;
                    table[row * columns + 3] = ((tileY * 16) << 8) + 1024;
                    break;

                case 3:
                case 4:
                case 12:
                case 13:
                    table[row * columns + 0] = (tileX * 16) << 8;
                    table[row * columns + 2] = table[row * columns + 0];
                    table[row * columns + 1] = ((tileY * 16) << 8) + 1024;
                    table[row * columns + 3] = (((tileY + length) * 16) << 8) + 1024;
                    break;

                case 5:
                case 6:
                    table[row * columns + 0] = (tileX * 16) << 8;
                    table[row * columns + 2] = ((tileX + length) * 16) << 8;
                    table[row * columns + 1] = ((tileY * 16) << 8) + 1024;
                    table[row * columns + 3] = (((tileY + length) * 16) << 8) + 1024;
                    break;

                case 7:
                case 8:
                    table[row * columns + 0] = (tileX * 16) << 8;
                    table[row * columns + 2] = ((tileX + length) * 16) << 8;
                    table[row * columns + 1] = ((tileY * 16) << 8) + 1024;
                    table[row * columns + 3] = (((tileY - length) * 16) << 8) + 1024;
                    break;
                }
                if (columns >= 6)
                    table[row * columns + 4] = type;
            }
            return table;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Brings the tile buffer in line with the camera, then rates every wall against it. For each
     * whole tile (4096 units) the left edge has moved, colOffset and colStart shift by one and the
     * buffer column that now shows a new map column is marked; marked columns are repainted in
     * full. Rows follow the same way, and marked rows are repainted across every column.
     */
    public static void redraw()
    {
        for (int i = 0; i < colDirty.length; i++)
            colDirty[i] = false;

        for (int i = 0; i < rowDirty.length; i++)
            rowDirty[i] = false;

        int left = camX - ScreenConfig.marginX;
        int top = camY - ScreenConfig.marginY;
        int scrollX = left - (colOffset * 16 << 8);
        int scrollY = top - (rowOffset * 16 << 8);
        // Moving left, the new map column enters at the new colStart.
        while (scrollX <= 0)
        {
            colOffset--;
            colStart--;
            if (colStart < 0)
                colStart = viewCols - 1;
            scrollX += 4096;
            colDirty[colStart] = true;
        }
        // Moving right, the buffer column that was leftmost, just behind the new colStart, takes
        // the new rightmost map column.
        for (; scrollX >= 4096; scrollX -= 4096)
        {
            colOffset++;
            colStart++;
            if (colStart < viewCols)
            {
                colDirty[colStart - 1] = true;
            } else
            {
                colStart = 0;
                colDirty[viewCols - 1] = true;
            }
        }
        int col = colStart;
        for (int i = 0; i < viewCols; i++)
        {
            if (col >= viewCols)
                col -= viewCols;
            if (colDirty[col])
                drawTileColumn(colOffset + i, rowOffset, col, rowStart);
            col++;
        }

        while (scrollY < 0)
        {
            rowOffset--;
            rowStart--;
            if (rowStart < 0)
                rowStart = viewRows - 1;
            scrollY += 4096;
            rowDirty[rowStart] = true;
        }
        for (; scrollY >= 4096; scrollY -= 4096)
        {
            rowOffset++;
            rowStart++;
            if (rowStart < viewRows)
            {
                rowDirty[rowStart - 1] = true;
            } else
            {
                rowStart = 0;
                rowDirty[viewRows - 1] = true;
            }
        }
        int row = rowStart;
        for (int j = 0; j < viewRows; j++)
        {
            if (row >= viewRows)
                row -= viewRows;
            if (rowDirty[row])
            {
                int mapCol = colOffset;
                int mapRow = rowOffset + j;
                int column = colStart;
                for (int tilesLeft = viewCols - 1; tilesLeft >= 0; tilesLeft--)
                {
                    if (mapCol < 0 || mapCol >= mapWidth || mapRow < 0 || mapRow >= mapHeight)
                    {
                        // A cell off the map is black; the walk goes on to the next cell.
                        tileGfx.setClip(column * 16, row * 16, 16, 16);
                        tileGfx.fillRect(column * 16, row * 16, 16, 16);
                        mapCol++;
                        if (++column >= viewCols)
                            column = 0;
                        continue;
                    }
                    // tileIds is stored column by column: map column c, row r sits at r + c *
                    // mapHeight, so with mapHeight 20, column 3 row 5 is index 65.
                    int tileId = tileIds[mapRow + mapCol * mapHeight];
                    short overrideId = tileOverrides[mapRow + mapCol * mapHeight];
                    if (overrideId != -1)
                        tileId = overrideId;
                    tileGfx.setClip(column * 16, row * 16, 16, 16);
                    // Ids below 256 index the folded tileset: with 30 tiles per row, id 65 is row
                    // 2 column 5, and the whole tileset image is offset so that tile lands in the
                    // clipped cell. Ids of 256 and above index the single row of extraTilesImage.
                    if (tileId < 256)
                    {
                        int tileRow = 0;
                        for (; tileId >= tilesetCols; tileRow++)
                            tileId -= tilesetCols;

                        tileGfx.drawImage(tilesetImage, (column - tileId) * 16, (row - tileRow) * 16, 0);
                    } else
                    {
                        tileGfx.drawImage(extraTilesImage, (column - (tileId - 256)) * 16, row * 16, 0);
                    }
                    mapCol++;
                    column++;
                    if (column >= viewCols)
                        column = 0;
                }
            }
            row++;
        }

        // Mark each wall as near the camera (1) or not (-1).
        for (int i = wallCount - 1; i >= 0; i--)
        {
            int idx = i * 6;
            int x1 = wallsA[idx + 0];
            int y1 = wallsA[idx + 1];
            int x2 = wallsA[idx + 2];
            int y2 = wallsA[idx + 3];
            int state;
            // A vertical wall is rated by its horizontal distance from the camera and a horizontal
            // wall by its vertical distance, each compared with viewHeight.
            if (x2 - x1 == 0)
            {
                state = (ImageCache.abs(camX - x1) < ScreenConfig.viewHeight) ? 1 : -1;
            } else
            if (y2 - y1 == 0)
            {
                state = (ImageCache.abs(camY - y1) < ScreenConfig.viewHeight) ? 1 : -1;
            } else
            if (ImageCache.distance(camX - x1, camY - y1) >= ScreenConfig.viewHeight || ImageCache.distance(camX - x2, camY - y2) >= ScreenConfig.viewHeight)
            {
                state = 1;
            } else
            {
                // For a diagonal wall with both ends within viewHeight, offsets from a point
                // viewHeight beyond the camera, shifted by twice marginY, are compared in turn.
                // The first comparison that holds gives 1, and the wall gets -1 only if none
                // holds.
                int dx = (camX + ScreenConfig.viewHeight) - x1;
                int dy = (camY + ScreenConfig.viewHeight) - y1;
                int side = (ImageCache.abs(dx) > ImageCache.abs(dy)) ? 0 : 2;
                int dx2 = dx - (ScreenConfig.marginY << 1);
                if (side < 1 && ImageCache.abs(dx2) > ImageCache.abs(dy) || side > 1 && ImageCache.abs(dx2) < ImageCache.abs(dy))
                {
                    state = 1;
                } else
                {
                    int dy2 = dy - (ScreenConfig.marginY << 1);
                    if (side < 1 && ImageCache.abs(dx2) > ImageCache.abs(dy2) || side > 1 && ImageCache.abs(dx2) < ImageCache.abs(dy2))
                    {
                        state = 1;
                    } else
                    {
                        int dx3 = dx2 + (ScreenConfig.marginY << 1);
                        if (side < 1 && ImageCache.abs(dx3) > ImageCache.abs(dy2) || side > 1 && ImageCache.abs(dx3) < ImageCache.abs(dy2))
                            state = 1;
                        else
                            state = -1;
                    }
                }
            }
            wallsA[idx + 5] = state;
        }

        // The second wall table gets the same rating.
        for (int i = wallCount2 - 1; i >= 0; i--)
        {
            int idx = i * 6;
            int x1 = wallsB[idx + 0];
            int y1 = wallsB[idx + 1];
            int x2 = wallsB[idx + 2];
            int y2 = wallsB[idx + 3];
            int state;
            if (x2 - x1 == 0)
            {
                state = (ImageCache.abs(camX - x1) < ScreenConfig.viewHeight) ? 1 : -1;
            } else
            if (y2 - y1 == 0)
            {
                state = (ImageCache.abs(camY - y1) < ScreenConfig.viewHeight) ? 1 : -1;
            } else
            if (ImageCache.distance(camX - x1, camY - y1) >= ScreenConfig.viewHeight || ImageCache.distance(camX - x2, camY - y2) >= ScreenConfig.viewHeight)
            {
                state = 1;
            } else
            {
                int dx = (camX + ScreenConfig.viewHeight) - x1;
                int dy = (camY + ScreenConfig.viewHeight) - y1;
                int side = (ImageCache.abs(dx) <= ImageCache.abs(dy)) ? 2 : 0;
                int dx2 = dx - (ScreenConfig.marginY << 1);
                if (side < 1 && ImageCache.abs(dx2) > ImageCache.abs(dy) || side > 1 && ImageCache.abs(dx2) < ImageCache.abs(dy))
                {
                    state = 1;
                } else
                {
                    int dy2 = dy - (ScreenConfig.marginY << 1);
                    if (side < 1 && ImageCache.abs(dx2) > ImageCache.abs(dy2) || side > 1 && ImageCache.abs(dx2) < ImageCache.abs(dy2))
                    {
                        state = 1;
                    } else
                    {
                        int dx3 = dx2 + (ScreenConfig.marginY << 1);
                        if (side < 1 && ImageCache.abs(dx3) > ImageCache.abs(dy2) || side > 1 && ImageCache.abs(dx3) < ImageCache.abs(dy2))
                            state = 1;
                        else
                            state = -1;
                    }
                }
            }
            wallsB[idx + 5] = state;
        }
    }

    /**
     * Paints one buffer column from top to bottom: map column mcol, rows from mrow on, into buffer
     * column startCol starting at buffer row startRow and wrapping at viewRows.
     */
    private static void drawTileColumn(int mcol, int mrow, int startCol, int startRow)
    {
        for (int row = viewRows - 1; row >= 0; row--)
        {
            if (mcol < 0 || mcol >= mapWidth || mrow < 0 || mrow >= mapHeight)
            {
                // A cell off the map is black; the walk goes on to the next cell.
                tileGfx.setClip(startCol * 16, startRow * 16, 16, 16);
                tileGfx.fillRect(startCol * 16, startRow * 16, 16, 16);
                mrow++;
                if (++startRow >= viewRows)
                    startRow = 0;
                continue;
            }
            int tile = tileIds[mrow + mcol * mapHeight];
            short override = tileOverrides[mrow + mcol * mapHeight];
            if (override != -1)
                tile = override;
            tileGfx.setClip(startCol * 16, startRow * 16, 16, 16);
            int drawRow;
            Image src;
            int drawX;
            if (tile < 256)
            {
                int tileRow = 0;
                for (; tile >= tilesetCols; tileRow++)
                    tile -= tilesetCols;

                drawX = (startCol - tile) * 16;
                src = tilesetImage;
                drawRow = startRow - tileRow;
            } else
            {
                drawX = (startCol - (tile - 256)) * 16;
                src = extraTilesImage;
                drawRow = startRow;
            }
            // startRow and mrow advance before the draw, which uses the drawRow computed before
            // that step.
            startRow++;
            mrow++;
            tileGfx.drawImage(src, drawX, drawRow * 16, 0);
            if (startRow >= viewRows)
                startRow = 0;
        }

    }

    /**
     * Draws the box of the view's current step at (x, y), one shape per region. Width and height
     * -1 keep each shape's own size. Nothing is drawn while flag 1 is set, with no animation
     * (animState -1), or with flag 2 set while ScreenConfig flag 1 is clear.
     */
    private void drawShapes(int x, int y, int width, int height, Graphics g, boolean skipMargin)
    {
        if ((flags & 1) != 0 || animState == -1 || (flags & 2) != 0 && (ScreenConfig.flags & 1) == 0)
            return;
        short boxId = frameParts[partIndex];
        short start = partStart[boxId];
        // Regions are drawn from last to first, so the first region of a box ends up on top.
        for (int i = partStart[boxId + 1] - 1; i >= start; i--)
        {
            int shapeId = regionIds[i];
            int drawX = regionDx[i] + x;
            int drawY = regionDy[i] + y;
            int drawW = (width == -1) ? regionW[shapeId] : width;
            int drawH = (height == -1) ? regionH[shapeId] : height;
            // A region lying wholly off the screen is skipped.
            if (drawX >= ScreenConfig.screenWidth || drawY >= ScreenConfig.screenHeight || drawX + drawW <= 0 || drawY + drawH <= 0)
                continue;
            g.setClip(drawX, drawY, drawW, drawH);
            // The region's clip is narrowed to the screen, starting below the top bar unless
            // skipMargin is set.
            g.clipRect(0, skipMargin ? 0 : ScreenConfig.TOP_BAR, ScreenConfig.screenWidth - 1, ScreenConfig.screenHeight - 1);
            // Image shapes keep the current colour; every other shape takes its colour from
            // palette.
            if (shapeType[shapeId] != 7)
                g.setColor(palette[shapeColorIdx[shapeId]]);
            switch (shapeType[shapeId])
            {
            case 0:
                g.drawRect(drawX, drawY, drawW - 1, drawH - 1);
                break;

            case 1:
                g.fillRect(drawX, drawY, drawW, drawH);
                break;

            case 2:
                g.drawRoundRect(drawX, drawY, drawW - 1, drawH - 1, shapeArg1[shapeId], shapeArg2[shapeId]);
                break;

            case 3:
                g.fillRoundRect(drawX, drawY, drawW, drawH, shapeArg1[shapeId], shapeArg2[shapeId]);
                break;

            case 4:
                g.drawArc(drawX, drawY, drawW, drawH, shapeArg1[shapeId], shapeArg2[shapeId]);
                break;

            case 5:
                g.fillArc(drawX, drawY, drawW, drawH, shapeArg1[shapeId], shapeArg2[shapeId]);
                break;

            case 6:
                g.drawLine(drawX, drawY, drawX + drawW, drawY + drawH);
                break;

            case 7:
                if (image != null)
                {
                    Image src = image;
                    int srcX = shapeArg1[shapeId];
                    int imgIdx = ImageCache.indexOf(image);
                    short srcW = ImageCache.imageWidths[imgIdx];
                    // Offsets past the image width address the flipped half.
                    if (shapeArg1[shapeId] >= srcW)
                    {
                        srcX -= srcW;
                        src = flippedImage;
                        if (src == null)
                            break;
                    }
                    // shapeArg1 and shapeArg2 are the source x and y inside the image, so the
                    // image is shifted left and up by them, and the clip shows only that part.
                    g.drawImage(src, drawX - srcX, drawY - shapeArg2[shapeId], 0);
                }
                break;
            }
        }

    }

    /**
     * Measures a run of chars in the font held in slot 0 and draws it when given a Graphics. A
     * char found in the font's char list is cut from the font image by clipping; a char not in the
     * list, or one of width 0, advances spaceWidth and draws nothing. Each char adds charSpacing
     * after it, minus one for the last, so widths 5 and 6 with spacing 1 give 12. Returns the
     * width and restores the caller's clip at the end.
     */
    public int drawText(Graphics graphics, char[] chars, int start, int count, int x, int y, int align)
    {
        boolean underline = (align & 0x80) != 0;
        boolean shadow = (align & 0x100) != 0;
        Object font[] = (Object[])slots[0];
        int metrics[] = (int[])font[0];
        int charSpacing = metrics[2];
        int spaceWidth = metrics[3];
        String charStr = (String)font[1];
        short glyphX[] = (short[])font[2];
        Image img = (Image)font[4];
        int imgW = img.getWidth();
        int clipH = 0;
        int clipW = 0;
        int clipY = 0;
        int totalWidth = 0;
        int clipX = 0;
        // Bits 0x80 and 0x100 are the underline and shadow switches; they are masked off before
        // the anchor checks.
        int anchor = align & ~0x180;
        int charHeight = 0;
        if (graphics != null)
        {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipW = graphics.getClipWidth();
            clipH = graphics.getClipHeight();
            charHeight = metrics[0];
            // TOP keeps y, BOTTOM raises it by the char height and BASELINE by the baseline
            // metric. Any other value throws, so align 0 only works when measuring.
            switch (anchor & 0x70)
            {
            case Graphics.TOP:
                break;

            case Graphics.BOTTOM:
                y -= charHeight;
                break;

            case Graphics.BASELINE:
                y -= metrics[1];
                break;

            default:
                throw new IllegalArgumentException("Illegal Alignment value");
            }
            // HCENTER moves left by half the measured width and RIGHT by all of it; the width
            // comes from a recursive call with no Graphics.
            switch (anchor & 0xd)
            {
            case Graphics.HCENTER:
                x -= 1 * drawText(null, chars, start, count, x, y, anchor) / 2;
                break;

            case Graphics.LEFT:
                break;

            case Graphics.RIGHT:
                x -= 2 * drawText(null, chars, start, count, x, y, anchor) / 2;
                break;

            default:
                throw new IllegalArgumentException("Illegal Alignment value");
            }
        }
        int endIdx = start + count;
        for (int i = start; i < endIdx; i++)
        {
            int index = charStr.indexOf(chars[i], 0);
            int w;
            if (index >= 0)
            {
                // A glyph's width is the next glyph's start minus its own. When the next start
                // falls exactly on a row start, loadFont may have pushed it there when wrapping,
                // so the row gap is taken back off: with a 100 px image, a next start of 100 and a
                // gap of 5, the end is 95.
                int next = glyphX[index + 1];
                if (next % imgW == 0)
                    next -= ((short[])font[5])[(next - 1) / imgW];
                w = (next - glyphX[index]) & 0xffff;
            } else
            {
                w = spaceWidth;
            }
            int advance;
            if (w != 0)
            {
                if (graphics != null && index >= 0)
                {
                    graphics.setClip(clipX, clipY, clipW, clipH);
                    int drawX = x + totalWidth;
                    graphics.clipRect(drawX, y, w, charHeight);
                    // A start position p lies in image row p / imgW at column p % imgW. The image
                    // is shifted so that point meets (drawX, y) inside a clip one glyph wide and
                    // one char high.
                    graphics.drawImage(img, drawX - glyphX[index] % imgW, y - glyphX[index] / imgW * charHeight, Graphics.TOP | Graphics.LEFT);
                }
                advance = w;
            } else
            {
                advance = spaceWidth;
            }
            totalWidth += advance + charSpacing;
        }

        if (count > 0)
            totalWidth -= charSpacing;
        if (graphics != null)
        {
            graphics.setClip(clipX, clipY, clipW, clipH);
            // The underline sits just below the chars. With shadow, a one-pixel line in the
            // inverted colour is drawn first, one pixel right and down.
            if (underline)
            {
                int color = graphics.getColor();
                if (shadow)
                {
                    graphics.setColor(color ^ 0xffffff);
                    graphics.fillRect(x + 1, y + charHeight + 1, totalWidth, 1);
                    graphics.setColor(color);
                }
                graphics.fillRect(x, y + charHeight, totalWidth, 1);
            }
        }
        return totalWidth;
    }

    /**
     * Reads level levelID from /levels.bin and rebuilds it in stream order: the tileset image, the
     * tile map, the camera and first sprite, two wall tables with pairs between them, tile-wall
     * sprites, object records and a last list of tile sprites. The tile buffer is then repainted.
     * A read failure is printed and stops the load there, keeping what was built so far, but the
     * repaint runs either way. With fullReset false, records whose id is among the first six
     * GameCanvas.queue entries are skipped.
     */
    public static void loadLevel(int levelID, boolean fullReset){
    	DataInputStream stream = null;
        try {
        	 counterA = 0;
        	 counterB = 0;
             stream = findEntry("/levels.bin", levelID);

				// Header: a skipped byte, the tileset id, the colour mode, another skipped byte,
				// the level flags and a style byte.
				stream.read();
				int tilesetId = stream.read();
				int colorMode = stream.readUnsignedByte();
				stream.readUnsignedByte();
				int levelFlags = stream.readUnsignedByte();
				// The style byte picks the image ids of glyph entries 7, 41, 43, 14 and 23, which
				// addView loads later; any value other than 1 to 3 takes the last set.
				switch (stream.readUnsignedByte()) {
				case 1: {
					glyphImage[7] = 10;
					glyphImage[41] = 12;
					glyphImage[43] = 11;
					glyphImage[14] = 13;
					glyphImage[23] = 26;
					break;
				}
				case 2: {
					glyphImage[7] = 14;
					glyphImage[41] = 16;
					glyphImage[43] = 15;
					glyphImage[14] = 17;
					glyphImage[23] = 27;
					break;
				}
				case 3: {
					glyphImage[7] = 6;
					glyphImage[41] = 8;
					glyphImage[43] = 7;
					glyphImage[14] = 9;
					glyphImage[23] = 28;
					break;
				}
				default: {
					glyphImage[7] = 18;
					glyphImage[41] = 20;
					glyphImage[43] = 19;
					glyphImage[14] = 21;
					glyphImage[23] = 28;
					break;
				}
				}
				// Level flag bit 0 turns on fast mode, which handleCommand uses to snap to the
				// focus node, and bit 1 turns on shadows.
				GameCanvas.fastMode = (levelFlags & 1) != 0;
				GameCanvas.showShadow = (levelFlags & 2) != 0;
				// This tileset's images run from tileOffsets[tilesetId] up to the next tileset's
				// start, and tileSpans gives its tile count.
				int tileImgIndexStart = tileOffsets[tilesetId];
				int tileImgIndexEnd = tileOffsets[tilesetId + 1];
				int bestPrimeIdx = -1;
				int minDelta = -1;
				tilesetRows = 1;
				tilesetCols = tileSpans[tilesetId];
				// Fold the tileset into several rows so no row exceeds 64 tiles.
				while (tilesetCols > 64) {
					// Each pass picks the prime in ImageCache.primes that leaves the smallest
					// remainder, with later primes winning ties, and rounds the column count up:
					// 150 tiles and a prime of 3 give 3 rows of 50, and 151 tiles give 3 rows of
					// 51.
					for (int scanIndex = 0; scanIndex < ImageCache.primes.length; scanIndex++) {
						int delta = tilesetCols % ImageCache.primes[scanIndex];
						if (minDelta == -1 || delta <= minDelta) {
							minDelta = delta;
							bestPrimeIdx = scanIndex;
						}
					}
					tilesetRows *= ImageCache.primes[bestPrimeIdx];
					tilesetCols /= ImageCache.primes[bestPrimeIdx];
					if (minDelta != 0) {
						++tilesetCols;
					}
				}
				tilesetImage = Image.createImage(tilesetCols * 16, tilesetRows * 16);
				Graphics tg = tilesetImage.getGraphics();
				int colsLeft = tilesetCols;
				int dstX = 0;
				int dstY = 0;
				int tagIdx = 0;
				// Copies this tileset's slice of tileTags to the start of tagTable, so tagValue
				// and tagKind index the current tileset's tiles from 0.
				for (int i = tagOffsets[tilesetId]; i < tagOffsets[tilesetId + 1]; i++) {
					tagTable[tagIdx] = tileTags[i];
					++tagIdx;
				}
				// Each source image, with its flipped copy drawn to its right when there is one,
				// is cut into 16 px tiles row by row and laid into tilesetImage left to right,
				// starting a new row every tilesetCols tiles.
				for (int tileImgIndex = tileImgIndexStart; tileImgIndex < tileImgIndexEnd; tileImgIndex++) {
					int imgId = tileImageIds[tileImgIndex];
					Image srcImg = ImageCache.getImage(imgId);
					Image flippedImg = ImageCache.getFlippedImage(imgId);
					int imgW = srcImg.getWidth();
					boolean hasFlip = flippedImg != null;
					if (hasFlip) {
						imgW <<= 1;
					}
					Image tileImg = Image.createImage(imgW, srcImg.getHeight());
					tileImg.getGraphics().setClip(0, 0, imgW, tileImg.getHeight());
					tileImg.getGraphics().drawImage(srcImg, 0, 0, 0);
					if (hasFlip) {
						tileImg.getGraphics().drawImage(flippedImg, imgW >> 1, 0, 0);
					}
					int srcY = 0;
					int srcX = 0;
					int tilesPerRow = imgW / 16;
					int totalTiles = tileImg.getHeight() / 16 * tilesPerRow;
					// Each pass copies, in one clipped draw, as many tiles as fit in both the rest
					// of the source row (tilesPerRow) and the rest of the destination row
					// (colsLeft). With 10 tiles left in the source row and 4 cells left in the
					// destination row, 4 are copied and 6 remain.
					while (totalTiles > 0) {
						int batchTileCount = tilesPerRow;
						if (colsLeft < batchTileCount) {
							tilesPerRow = batchTileCount - colsLeft;
							batchTileCount = colsLeft;
							colsLeft = 0;
						} else {
							colsLeft -= batchTileCount;
							tilesPerRow = 0;
						}
						totalTiles -= batchTileCount;
						tg.setClip(dstX, dstY, batchTileCount * 16, 16);
						tg.drawImage(tileImg, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
						if (colsLeft == 0) {
							colsLeft = tilesetCols;
							dstY += 16;
							dstX = 0;
						} else {
							dstX += batchTileCount * 16;
						}
						srcX += batchTileCount * 16;
						if (srcX >= imgW) {
							tilesPerRow = imgW / 16;
							srcX = 0;
							srcY += 16;
						}
					}
					ImageCache.release(tileImg);
					ImageCache.releaseUnused();
				}
				// The spawn point comes in pixels and << 8 turns it into fixed point; the map size
				// comes in tiles.
				int spawnX = stream.readShort() << 8;
				int spawnY = (stream.readShort() << 8) + 5120;
				mapWidth = stream.readShort();
				mapHeight = stream.readShort();
				// A tile is 16 px, which is 4096 units, so the map spans mapWidth * 4096 units.
				mapFxWidth = mapWidth * 4096;
				mapFxHeight = mapHeight * 4096;
				extraCount = 0;
				int tileDataLen = mapWidth * mapHeight;
				byte[] tileData = new byte[tileDataLen];
				stream.readFully(tileData);
				// Tile ids are unsigned bytes, so the map itself holds only ids 0 to 255, and ids
				// of 256 and up can come only from tileOverrides, which start unset here.
				for (int i = 0; i < tileDataLen; i++) {
					tileIds[i] = (short) (tileData[i] & 255);
					tileOverrides[i] = -1;
				}
				setSmoothing(80);
				setBounds(0, 0, mapFxWidth, mapFxHeight);
				// The level's first sprite is made at the spawn point with the level's colour
				// mode, and the camera snaps onto it plus GameCanvas's offset.
				GameCanvas.createSprite(0, 0, 0, spawnX, spawnY, 0, 0, 0, 0, 0, 0, 6, colorMode, 2);
				GameCanvas.curSprite = GameCanvas.sprites[GameCanvas.spriteCount - 1];
				GameCanvas.curSprite.burstActive = true;
				if (GameCanvas.showShadow) {
					GameCanvas.curSprite.setMask(4096);
				}
				snapTo(GameCanvas.curSprite.posX + GameCanvas.cameraOffset(0), GameCanvas.curSprite.posY + GameCanvas.cameraOffset(1));
				wallCount = stream.readShort();
				// This width code applies to every tile coordinate that follows: walls, pairs,
				// tile walls and the final tile list.
				int coordWidths = stream.readUnsignedByte();
				// The old table is dropped and the garbage collector is run before the new table
				// is read, so the old and new tables need not fit in memory together.
				wallsA = null;
				System.gc();
				wallsA = readTable(stream, coordWidths, wallCount, 6);
				// Pair coordinates are read with the same widths as readTable uses, and hasPair
				// searches them.
				pairCount = stream.readShort();
				pairTable = new int[pairCount << 1];
				int i = 0;
				while (i < pairCount) {
					int pairX = coordWidths % 2 == 0 ? stream.readUnsignedByte() : stream.readUnsignedShort();
					int pairY = coordWidths > 1 ? stream.readUnsignedShort() : stream.readUnsignedByte();
					pairTable[(i << 1) + 0] = pairX;
					pairTable[(i << 1) + 1] = pairY;
					i++;
				}
				wallCount2 = stream.readShort();
				wallsB = readTable(stream, coordWidths, wallCount2, 6);
				// Each tile wall has a signed origin in tiles, where << 12 turns tiles into fixed
				// point and the signs carry two flags. It then has a path of segmentCount
				// readTable rows and wallTileCount triples of x, y and a byte.
				int tileWallCount = stream.readUnsignedByte();
				for (i = tileWallCount - 1; i >= 0; i--) {
					boolean flipY = false;
					boolean positiveX = true;
					int posX = coordWidths % 2 == 0 ? stream.readByte() << 12 : stream.readShort() << 12;
					// A negative x clears positiveX and a negative y sets flipY; both are then
					// made positive.
					if (posX < 0) {
						positiveX = false;
						posX *= -1;
					}
					int posY = coordWidths <= 1 ? stream.readByte() << 12 : stream.readShort() << 12;
					if (posY < 0) {
						posY *= -1;
						flipY = true;
					}
					int segmentCount = stream.readUnsignedByte();
					int wallTileCount = stream.readUnsignedShort();
					int[] pathData = readTable(stream, coordWidths, segmentCount, 4);
					int spanY = 16;
					int spanX = 16;
					int[] wallTiles = new int[wallTileCount * 3];
					// spanX and spanY grow to the farthest tile from the origin, and the bounds
					// add one tile so the last tile is covered: a farthest tile 3 tiles from the
					// origin gives a span of 12288 and bounds of 16384.
					for (int j = 0; j < wallTileCount; j++) {
						int x = coordWidths % 2 != 0 ? stream.readUnsignedShort() : stream.readUnsignedByte();
						wallTiles[(j * 3) + 0] = x;
						if ((x << 12) - posX > spanX) {
							spanX = (x << 12) - posX;
						}
						int y = coordWidths > 1 ? stream.readUnsignedShort() : stream.readUnsignedByte();
						if ((y << 12) - posY > spanY) {
							spanY = (y << 12) - posY;
						}
						wallTiles[(j * 3) + 1] = y;
						wallTiles[(j * 3) + 2] = stream.readUnsignedByte();
					}
					GameCanvas.spawn(4, 0, 0, posX, posY + 5120);
					GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[0] = 0;
					GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[1] = 0;
					GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[2] = spanX + 4096;
					GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[3] = spanY + 4096;
					// The sprite's attributes become its first four values followed by the path
					// rows.
					int[] newParams = new int[GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes.length + pathData.length];
					System.arraycopy(GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes, 0, newParams, 0, 4);
					System.arraycopy(pathData, 0, newParams, 4, pathData.length);
					GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes = newParams;
					GameCanvas.sprites[GameCanvas.spriteCount - 1].path = wallTiles;
					if (positiveX) {
						GameCanvas.sprites[GameCanvas.spriteCount - 1].setMask(8192);
					}
					if (flipY) {
						GameCanvas.sprites[GameCanvas.spriteCount - 1].setMask(16777216);
					}
					GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
				}
				GameCanvas.stats[3] = tileWallCount;
				// Each record has a kind, an x and y in pixels (y pushed 4 px, 1024 units, lower),
				// an id that is signed only for kind 1, and then an argument block that depends on
				// the kind.
				int recordCount = stream.readUnsignedShort();
				int nextNodeId = 1;
				int record;
				int[] nodeIds = new int[GameCanvas.MAX_ACTORS];
				for (record = 0; record < recordCount; record++) {
					int recordKind = stream.readUnsignedByte();
					int recordX = stream.readUnsignedShort() << 8;
					int recordY = (stream.readUnsignedShort() << 8) + 1024;
					int recordId = recordKind == 1 ? stream.readShort() : stream.readUnsignedShort();
					int arg4 = 0;
					int arg1 = 0;
					int arg6 = 0;
					int arg3 = 0;
					int arg5 = 0;
					int arg2 = 0;
					int recordFlags = 0;
					int[] pathArgs = new int[7];
					/**
					 * Kinds 3 and 5 store the id and three more shorts in pathArgs before their
					 * args; kind 24 reads seven neighbour ids; every other kind reads six args and
					 * a flag word.
					 */
					if (recordKind == 24 || recordKind == 3 || recordKind == 5) {
						if (recordKind == 3 || recordKind == 5) {
							pathArgs[0] = recordId;
							for (int pi = 0; pi < 3; pi++) {
								pathArgs[pi + 1] = stream.readUnsignedShort();
							}
							arg4 = stream.readUnsignedShort();
							arg5 = stream.readUnsignedShort();
							arg6 = stream.readUnsignedShort();
							recordFlags = stream.readUnsignedShort();
						} else {
							for (int pi = 0; pi < 7; pi++) {
								pathArgs[pi] = stream.readUnsignedShort();
							}
						}
					} else {
						arg1 = stream.readUnsignedShort();
						arg2 = stream.readUnsignedShort();
						arg3 = stream.readUnsignedShort();
						arg4 = stream.readUnsignedShort();
						arg5 = stream.readUnsignedShort();
						arg6 = stream.readUnsignedShort();
						recordFlags = stream.readUnsignedShort();
					}
					/**
					 * Every field of a record is read before this check, so the stream stays
					 * aligned when a record is skipped.
					 */
					boolean found = false;
					int f = 0;
					while (f < GameCanvas.queueCount && f < 6 && !fullReset) {
						if (GameCanvas.queue[f] != -1 && GameCanvas.queue[f] == recordId) {
							found = true;
							break;
						}
						f++;
					}
					if (!found) {
						switch (recordKind) {
						// In kinds 1 to 5 and 51, the sprite is moved by (arg5, arg6) px and its
						// bounds are set to that same size, starting from 0.
						case 1: {
							if (GameCanvas.spawn(6, 3, recordId, recordX, recordY)) {
								GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[5] = arg1;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].posX += arg5 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].posY += arg6 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[0] = 0;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[1] = 0;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[2] = arg5 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[3] = arg6 << 8;
								applyFlags(recordFlags, 1);
								GameCanvas.addFlag(2097152, GameCanvas.sprites[GameCanvas.spriteCount - 1]);
							}
							break;
						}
						case 2: {
							if (GameCanvas.spawn(6, 7, 0, recordX, recordY)) {
								GameCanvas.sprites[GameCanvas.spriteCount - 1].posX += arg5 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].posY += arg6 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[0] = 0;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[1] = 0;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[2] = arg5 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[3] = arg6 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[6] = arg3;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[0] = arg4 * 15;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[1] = arg2 * 15;
								// Kind 2 uses recordId and arg1 as the origin of its hit box in
								// px, with the box 16 px square.
								GameCanvas.sprites[GameCanvas.spriteCount - 1].hitBox[0] = recordId << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].hitBox[1] = arg1 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].hitBox[2] = 4096;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].hitBox[3] = 4096;
								applyFlags(recordFlags, 2);
								GameCanvas.addFlag(2097152, GameCanvas.sprites[GameCanvas.spriteCount - 1]);
							}
							break;
						}
						case 3: {
							if (GameCanvas.spawn(6, 8, arg4, recordX, recordY)) {
								GameCanvas.sprites[GameCanvas.spriteCount - 1].posX += arg5 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].posY += arg6 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[0] = 0;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[1] = 0;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[2] = arg5 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[3] = arg6 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].path = pathArgs;
								applyFlags(recordFlags, 3);
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
								GameCanvas.addFlag(2097152, GameCanvas.sprites[GameCanvas.spriteCount - 1]);
							}
							break;
						}
						case 4: {
							if (GameCanvas.spawn(6, 9, recordId, recordX, recordY)) {
								GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[5] = arg1;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].posX += arg5 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].posY += arg6 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[0] = 0;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[1] = 0;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[2] = arg5 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[3] = arg6 << 8;
							}
							break;
						}
						case 5: {
							if (GameCanvas.spawn(6, 10, 0, recordX, recordY)) {
								GameCanvas.sprites[GameCanvas.spriteCount - 1].posX += arg5 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].posY += arg6 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[0] = 0;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[1] = 0;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[2] = arg5 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[3] = arg6 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].path = pathArgs;
								applyFlags(recordFlags, 5);
							}
							break;
						}
						case 6: {
							// Kinds 6, 7 and 8 create sprite type 6 half a tile lower and then
							// store arg4, arg5 and arg6 in attributes 0, 1 and 3; the base of
							// attribute 0 is 3, 9 or 15 depending on the kind.
							if (GameCanvas.createSprite(6, 6, recordId, recordX, recordY + 2048, 1, arg2, 2 + arg3,
									arg1, 1, 0, -1, 3, 2)) {
								applyFlags(recordFlags, 6);
								GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[0] = 3 + arg4;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[1] = arg5;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[3] = arg6;
							}
							break;
						}
						case 7: {
							if (GameCanvas.createSprite(6, 6, recordId, recordX, recordY + 2048, 1, 1, 0,
									arg1, 0, 0, -1, 3, 2)) {
								applyFlags(recordFlags, 6);
								GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[0] = 9 + arg4;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[1] = arg5;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[3] = arg6;
							}
							break;
						}
						case 8: {
							if (GameCanvas.createSprite(6, 6, recordId, recordX, recordY + 2048, 1, 0, 1, arg1, 1, 0,
									-1, 3, 2)) {
								applyFlags(recordFlags, 6);
								GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[0] = 15;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[1] = arg5;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[3] = arg6;
							}
							break;
						}
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14: {
							// Kinds 9 to 14 map to createSprite types 3 to 8, and kinds 15, 16, 17
							// and 20 further below map to types 9, 10, 11 and 14.
							if (GameCanvas.createSprite(0, 3 + recordKind - 9, recordId, recordX, recordY + 4096, 0, arg2,
									2 + arg3, arg1, 1, 0, 6, 3, 2)) {
								applyFlags(recordFlags, 9);
								GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[32] = arg4;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[33] = arg5;
							}
							break;
						}
						case 15:
						case 16:
						case 17:
						case 20: {
							if (GameCanvas.createSprite(0, 9 + recordKind - 15, recordId, recordX, recordY + 4096, 1, 1, 0,
									arg1, 0, 0, 6, 3, 2)) {
								applyFlags(recordFlags, 9);
							}
							break;
						}
						case 21: {
							if (GameCanvas.createSprite(0, 15, recordId, recordX, recordY + 4096, 1, 0, 1, arg1, 1, 0,
									6, 3, 2)) {
								applyFlags(recordFlags, 9);
							}
							break;
						}
						case 22: {
							if (GameCanvas.createSprite(0, 1, recordId, recordX, recordY, 0, 0, 0, 3, 0, 0, 6, 3, 2)) {
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
								applyFlags(recordFlags, 9);
							}
							break;
						}
						case 23: {
							if (GameCanvas.createSprite(0, 2, recordId, recordX, recordY, 0, 0, 0, 3, 0, 0, 6, 3, 2)) {
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
								applyFlags(recordFlags, 9);
								if (arg4 != 0 && arg5 != 0) {
									GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[32] = arg4;
									GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[33] = arg5;
									GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[13] = 2;
									GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[12] = 1;
								}
							}
							break;
						}
						case 24: {
							// Path node: reuse a known node with this id or create it, then link its neighbours.
							int nodeId = nextNodeId;
							// nodeIds[n - 1] holds the record id of node n. A match means this id
							// was first seen as a neighbour and given a placeholder node, so only
							// its position is filled in now.
							for (int ti = 0; ti < nextNodeId - 1; ti++) {
								if (nodeIds[ti] == recordId) {
									nodeId = ti + 1;
									break;
								}
							}
							if (nodeId != nextNodeId) {
								GameCanvas.actors[nodeId - 1].frameIndex = recordX;
								GameCanvas.actors[nodeId - 1].flags = recordY;
							} else {
								nodeIds[nextNodeId - 1] = recordId;
								GameCanvas.setActor(nodeId, recordX, recordY);
								++nextNodeId;
								handleCommand(recordId, nodeId);
							}
							// Each neighbour id is negated so that a node number, which is
							// positive once resolved, can be told apart from an unresolved id,
							// which is negative. An id not seen yet gets a new placeholder node,
							// and 0 means no neighbour and becomes -1. Links are added in both
							// directions. With nodes 1 and 2 holding ids 40 and 41, neighbour 41
							// becomes 2 and 42 becomes a new node 3.
							for (int k = 0; k < pathArgs.length; k++) {
								pathArgs[k] *= -1;
								for (int rs = 0; rs < nextNodeId - 1; rs++) {
									if (nodeIds[rs] == -pathArgs[k]) {
										pathArgs[k] = rs + 1;
										GameCanvas.actors[nodeId - 1].addChild(GameCanvas.actors[rs], true);
										break;
									}
								}
								if (pathArgs[k] < 0) {
									nodeIds[nextNodeId - 1] = -pathArgs[k];
									pathArgs[k] = nextNodeId;
									GameCanvas.setActor(nextNodeId, 0, 0);
									handleCommand(nodeIds[nextNodeId - 1], nextNodeId);
									GameCanvas.actors[nodeId - 1].addChild(
											GameCanvas.actors[nextNodeId - 1], true);
									++nextNodeId;
								} else if (pathArgs[k] == 0) {
									pathArgs[k] = -1;
								}
							}
							break;
						}
						case 25: {
							if (GameCanvas.spawn(7, 0, recordId, recordX, recordY)) {
								GameCanvas.addFlag(2097152, GameCanvas.sprites[GameCanvas.spriteCount - 1]);
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
							}
							break;
						}
						case 26: {
							if (GameCanvas.spawn(7, 8, recordId, recordX, recordY)) {
								GameCanvas.addFlag(2097152, GameCanvas.sprites[GameCanvas.spriteCount - 1]);
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
							}
							break;
						}
						case 27: {
							if (GameCanvas.spawn(7, 4, recordId, recordX, recordY)) {
								GameCanvas.addFlag(2097152, GameCanvas.sprites[GameCanvas.spriteCount - 1]);
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
							}
							break;
						}
						case 28: {
							if (GameCanvas.spawn(7, 10, recordId, recordX, recordY)) {
								GameCanvas.addFlag(2097152, GameCanvas.sprites[GameCanvas.spriteCount - 1]);
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
							}
							break;
						}
						case 29: {
							if (GameCanvas.spawn(7, 6, recordId, recordX, recordY)) {
								GameCanvas.addFlag(2097152, GameCanvas.sprites[GameCanvas.spriteCount - 1]);
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
							}
							break;
						}
						case 30: {
							if (GameCanvas.spawn(7, 12, recordId, recordX, recordY)) {
								if ((recordFlags & 32) != 0) {
									GameCanvas.addFlag(2097152, GameCanvas.sprites[GameCanvas.spriteCount - 1]);
								}
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
								if (GameCanvas.showShadow) {
									GameCanvas.sprites[GameCanvas.spriteCount - 1].setMask(4096);
								}
								if (arg1 != 0) {
									GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[3] = arg1;
								}
							}
							break;
						}
						case 31: {
							if (GameCanvas.spawn(7, 2, recordId, recordX, recordY)) {
								GameCanvas.addFlag(2097152, GameCanvas.sprites[GameCanvas.spriteCount - 1]);
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
							}
							break;
						}
						case 32: {
							if (GameCanvas.spawn(7, 13, recordId, recordX, recordY)) {
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
								if (arg1 != 0) {
									GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[3] = arg1;
								}
								GameCanvas.addFlag(2097152, GameCanvas.sprites[GameCanvas.spriteCount - 1]);
							}
							break;
						}
						case 33: {
							int tempType = 0;
							// arg1 of 4 gives type 2, 6 gives type 3, and any other value gives
							// type 0.
							switch (arg1) {
							case 4: {
								tempType = 2;
								break;
							}
							case 6: {
								tempType = 3;
								break;
							}
							}
							if (GameCanvas.spawn(2, tempType, -1, recordX, recordY)) {
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
							}
							break;
						}
						case 34:
						case 35:
						case 36:
						case 37:
						case 38:
						case 39:
						case 40:
						case 41:
						case 42:
						case 43:
						case 44:
						case 45:
						case 46: {
							// Kinds 34 to 46 map to types 13 to 25 and pass the index of the
							// current last sprite as the id.
							if (GameCanvas.spawn(6, 13 + recordKind - 34, GameCanvas.spriteCount - 1, recordX, recordY)) {
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
							}
							break;
						}
						case 47: {
							if (GameCanvas.spawn(6, 26, recordId, recordX, recordY)) {
								applyFlags(recordFlags, 47);
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
							}
							break;
						}
						case 48: {
							if (GameCanvas.spawn(6, 28, recordId, recordX, recordY)) {
								applyFlags(recordFlags, 47);
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
							}
							break;
						}
						case 49: {
							if (GameCanvas.spawn(6, 29, recordId, recordX, recordY)) {
								applyFlags(recordFlags, 47);
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
							}
							break;
						}
						case 50: {
							if (GameCanvas.spawn(6, 30, recordId, recordX, recordY)) {
								applyFlags(recordFlags, 47);
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
							}
							break;
						}
						case 51: {
							if (GameCanvas.spawn(6, 11, recordId, recordX, recordY)) {
								GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[5] = arg1;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].posX += arg5 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].posY += arg6 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[0] = 0;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[1] = 0;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[2] = arg5 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[3] = arg6 << 8;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].hitBox[0] = (recordFlags & 1) == 0 ? -1 : 1;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].hitBox[2] = (recordFlags & 2) == 0 ? -1 : 1;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].hitBox[1] = (recordFlags & 8) != 0 ? 1 : -1;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].hitBox[3] = (recordFlags & 128) != 0 ? 1 : -1;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
							}
							break;
						}
						case 52: {
							if (GameCanvas.spawn(6, 27, recordId, recordX, recordY)) {
								applyFlags(recordFlags, 47);
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = (recordFlags & 32) == 0;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].attributes[15] = arg1;
							}
							break;
						}
						case 53: {
							if (GameCanvas.spawn(6, 32, recordId, recordX, recordY)) {
								// counterA counts the sprites of kinds 53 and 54, and counterB
								// counts kind 55; both are reset at the start of each load.
								++counterA;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
							}
							break;
						}
						case 54: {
							if (GameCanvas.spawn(6, 31, recordId, recordX, recordY)) {
								++counterA;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
							}
							break;
						}
						case 55: {
							if (GameCanvas.spawn(7, 14, recordId, recordX, recordY)) {
								++counterB;
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
								GameCanvas.addFlag(2097152, GameCanvas.sprites[GameCanvas.spriteCount - 1]);
							}
							break;
						}
						case 56: {
							if (GameCanvas.spawn(6, 33, recordId, recordX, recordY)) {
								GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
							}
							break;
						}
						default:
							break;
						}
					}
				}
				// The last list places sprites on whole tiles, with y one tile lower plus 4 px;
				// each of types 0, 1, 4 and 5 sets its own box in bounds.
				int tileCount = stream.readUnsignedByte();
				for (i = tileCount - 1; i >= 0; i--) {
					int tileX = coordWidths % 2 == 0 ? stream.readUnsignedByte() : stream.readUnsignedShort();
					tileX = tileX << 12;
					int tileY = coordWidths <= 1 ? stream.readUnsignedByte() : stream.readUnsignedShort();
					tileY = ((tileY + 1) << 12) + 1024;
					switch (stream.readUnsignedByte()) {
					case 0: {
						if (GameCanvas.spawn(6, 0, 0, tileX, tileY)) {
							GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[2] = 4096;
							GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[3] = 2048;
							GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[1] += 2048;
							GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[0] += 4096;
						}
						break;
					}
					case 1: {
						if (GameCanvas.spawn(6, 1, 0, tileX, tileY)) {
							GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[2] = 4096;
							GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[3] = 2304;
							GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[1] += 2048;
							GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[0] += 4096;
						}
						break;
					}
					case 4: {
						if (GameCanvas.spawn(6, 4, 0, tileX, tileY)) {
							GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[2] = 2048;
							GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[3] = 4096;
							GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[0] += 2048;
							GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[1] += 4096;
						}
						break;
					}
					case 5: {
						if (GameCanvas.spawn(6, 5, 0, tileX, tileY)) {
							GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[2] = 2304;
							GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[3] = 4096;
							GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[0] += 2048;
							GameCanvas.sprites[GameCanvas.spriteCount - 1].bounds[1] += 4096;
						}
						break;
					}
					}
					GameCanvas.sprites[GameCanvas.spriteCount - 1].burstActive = true;
					GameCanvas.addFlag(2097152, GameCanvas.sprites[GameCanvas.spriteCount - 1]);
				}

        } catch (Exception ex) {
        	ex.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                	stream.close();
                } catch (IOException ignored) {
                }
            }
        }
        // The buffer restarts with cell 0 at the map tile under the camera's top-left corner: a
        // left edge of 40960 (160 px) gives colOffset 10.
        colStart = 0;
		rowStart = 0;
		colOffset = ((camX - ScreenConfig.marginX) >> 8) / 16;
		rowOffset = ((camY - ScreenConfig.marginY) >> 8) / 16;
		GameCanvas.addFlag(4);
		GameCanvas.addFlag(0x400000);
		// Colour 0 is also the colour the tile painters use for cells off the map.
		tileGfx.setColor(0);
		tileGfx.setClip(0, 0, mapPixelW, mapPixelH);
		tileGfx.fillRect(0, 0, mapPixelW, mapPixelH);
		fillRow();
		ScreenConfig.refresh();
    }

    /**
     * Numbered slots; their meaning depends on the form the constructor chose (a font record, or
     * the list model's property block, pages, page values and containers).
     */
    public Object slots[];
    /**
     * For views: bit 1 stops drawing, bit 2 draws only while ScreenConfig flag 1 is set, bit 4
     * pauses the animation and bit 8 marks it finished. Path nodes keep their y here.
     */
    public int flags;
    public int keys[];
    /**
     * The running animation of a view, with -1 meaning none and nothing drawn; readFrom stores a
     * reply field here.
     */
    public int animState;
    public Image image;
    public Image flippedImage;
    public BitmapFont children[];
    /**
     * The link count of a node. For a view, it is how many ticks advanceFrames counts per call,
     * and addView sets it to 1.
     */
    public int childCount;
    /**
     * For a view, the frameStart index of the running animation; for a path node, its x; in
     * readFrom, the entry count.
     */
    public int frameIndex;
    /**
     * The ticks left on a view's current step, or the id of a path node.
     */
    public int frameCounter;
    public int glyphId;
    /**
     * The current step of a view, indexing frameDelay and frameParts.
     */
    public int partIndex;
    public int vals[];
    public String names[];
    public String values[];
    private Vector commands;
    public static Image extraTilesImage;
    /**
     * The ring buffer of map tiles, one tile larger than the view each way; drawMap shows it and
     * redraw, fillRow and drawTileColumn paint into it.
     */
    private static Image tileImage;
    public static Image tilesetImage;
    public static Graphics tileGfx;
    public static int viewPxW;
    public static int viewPxH;
    public static int tilesetRows;
    /**
     * Tiles per row of tilesetImage after loadLevel folds the tileset into rows of at most 64.
     */
    public static int tilesetCols;
    public static int viewRows;
    public static int viewCols;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapFxWidth;
    public static int mapFxHeight;
    /**
     * The camera position in 1/256 px, sitting marginX and marginY in from the view's top-left
     * corner.
     */
    public static int camX;
    public static int camY;
    public static int smoothX;
    private static int smoothY;
    private static int invSmoothX;
    private static int invSmoothY;
    private static Vector fonts;
    public static int targetX;
    public static int targetY;
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int boundBottom;
    /**
     * The limits that setTarget and snapTo clamp the camera to, set by setBounds.
     */
    public static int boundsMinX;
    public static int boundsMinY;
    public static int boundsMaxX;
    public static int boundsMaxY;
    /**
     * The buffer column and row that show map tile (colOffset, rowOffset), the tile at the view's
     * top-left corner.
     */
    public static int colStart;
    public static int rowStart;
    public static int colOffset;
    public static int rowOffset;
    public static boolean colDirty[];
    public static boolean rowDirty[];
    public static int tileOffsets[];
    public static int tileSpans[];
    public static int tileImageIds[];
    public static short tagOffsets[];
    public static short tileTags[];
    public static int scrollFlags;
    private static int scrollVelY;
    private static int scrollDecel;
    public static short tileIds[];
    /**
     * A per-cell replacement id for tileIds, where -1 means unset; it is the only source of ids of
     * 256 and above.
     */
    public static short tileOverrides[];
    public static short tagTable[];
    /**
     * Six ints per wall: x1, y1, x2, y2, the type, and the state that redraw writes.
     */
    public static int wallsA[];
    public static int wallCount;
    public static int pairCount;
    public static int pairTable[];
    public static int wallCount2;
    public static int wallsB[];
    public static BitmapFont views[];
    public static int viewCount;
    /**
     * The first frameStart index of each glyph entry, plus an end marker.
     */
    public static short glyphStart[];
    public static byte glyphImage[];
    public static short glyphLeft[];
    public static short glyphTop[];
    public static short glyphRight[];
    public static short glyphBottom[];
    public static short glyphWidth[];
    public static short glyphHeight[];
    public static short frameStart[];
    /**
     * Ticks per step; -1 marks a loop and -2 marks the end of an animation.
     */
    public static byte frameDelay[];
    /**
     * The box id of each step, or for a loop step, the offset to jump back to.
     */
    public static short frameParts[];
    /**
     * The first region index of each box, plus an end marker.
     */
    public static short partStart[];
    public static short regionIds[];
    public static byte regionDx[];
    public static byte regionDy[];
    public static byte shapeType[];
    public static byte shapeColorIdx[];
    public static short shapeArg1[];
    public static short shapeArg2[];
    public static short regionW[];
    public static short regionH[];
    public static final int REGION_DATA[];
    public static int palette[];
    public static boolean enabled;
    public static String language = "";
    public static int counterA;
    public static int counterB;
    public static int extraCount;
    public static int mapPixelW;
    public static int mapPixelH;
    public static MIDlet midlet;

    /**
     * The table sizes match the counts that loadTables reads, plus one spare slot in glyphStart,
     * frameStart and partStart for the end markers it writes; tileIds and tileOverrides cap a map
     * at 10000 cells.
     */
    static
    {
        parseInts(0, "\0");
        REGION_DATA = parseInts(16, "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0");
        enabled = true;
        smoothX = 80;
        smoothY = 80;
        invSmoothX = 256 - smoothX;
        invSmoothY = 256 - smoothY;
        tileIds = new short[10000];
        tileOverrides = new short[10000];
        tagTable = new short[287];
        tilesetRows = -1;
        tilesetCols = -1;
        views = new BitmapFont[400];
        glyphStart = new short[47];
        glyphImage = new byte[47];
        glyphLeft = new short[47];
        glyphTop = new short[47];
        glyphRight = new short[47];
        glyphBottom = new short[47];
        glyphWidth = new short[47];
        glyphHeight = new short[47];
        frameStart = new short[1205];
        frameDelay = new byte[4859];
        frameParts = new short[4859];
        partStart = new short[3175];
        regionIds = new short[5646];
        regionDx = new byte[5646];
        regionDy = new byte[5646];
        shapeType = new byte[1397];
        shapeColorIdx = new byte[1397];
        shapeArg1 = new short[1397];
        shapeArg2 = new short[1397];
        regionW = new short[1397];
        regionH = new short[1397];
        palette = new int[0];
    }

}
