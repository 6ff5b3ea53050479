package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen: it loads what the game reads, runs the loop thread, shows the menus through
 * MenuCanvas and plays the levels through GameCanvas and Unit.
 */
public final class PlayCanvas extends MenuCanvas implements Runnable {
    /** Screen ids, as MenuCanvas reads them: 0 and 1 are the main screens on a black fill. */
    public static final int SPLASH = 0;
    public static final int MAIN = 1;
    public static final int PAUSE = 2;
    public static final int MESSAGE = 3;
    public static final int SCORES = 4;
    public static final int LEVELS = 6;
    public static final int LOADING = 8;
    public static final int PLAY = 10;

    public static final int FONT_ID = 72;
    public static final int LEVEL_COUNT = 2;
    public static final int TICK_MS = 66;
    public static final int SPLASH_TICKS = 30;
    /** Soft key codes of the phone: the left and the right key under the screen. */
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    public static final String[] MAIN_ROWS = {"PLAY", "LEVEL", "SCORES", "EXIT"};
    public static final String[] PAUSE_ROWS = {"RESUME", "QUIT"};

    public BitmapFont font;
    public BitmapFont item;
    public boolean loaded;
    public volatile boolean running;
    public Thread loop;
    public int ticks;
    public int firstLine;
    public int visibleLines = 1;
    public int scrollOffset;
    public int level = 1;
    /** The screen a text screen leads to when it is closed. */
    public int afterMessage = MAIN;
    /** The direction key held down, as a game action, or 0. */
    public int heldAction;
    /** Ticks left before the screen that ends a level (phase 5) or a life (phase 6). */
    public int endTicks;
    public static final int END_TICKS = 30;
    /** The level that the loading screen loads, on its second tick, once it has been shown. */
    public int pendingLevel;
    public boolean pendingReset;
    public int loadingTicks;
    /** Where the player fell, for the death marker. */
    public int deathX;
    public int deathY;

    public PlayCanvas() {
        screenId = SPLASH;
    }

    // ---------------------------------------------------------------- the MIDlet's calls

    public void onStart() {
        if (!loaded) {
            load();
            showSplash();
        }
        GameCanvas.paused = MenuCanvas.paused;
        if (loop == null) {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    public void onPause() {
        if (screenId == PLAY) {
            showPause();
        }
        GameCanvas.paused = true;
    }

    public void onDestroy() {
        running = false;
        loop = null;
    }

    protected void hideNotify() {
        onPause();
    }

    /** Reads what the game needs once: tables, tiles, images, the font and the menu views. */
    public void load() {
        MenuCanvas.loading = true;
        BitmapFont.init(GameMidlet.getInstance());
        ImageCache.loadImageTable();
        BitmapFont.loadTables();
        BitmapFont.initTiles();
        BitmapFont.loadFont(new int[] {FONT_ID}, "/font");
        font = new BitmapFont(FONT_ID, false);
        MenuCanvas.menuFont = BitmapFont.addView(15);
        MenuCanvas.iconSprite = BitmapFont.addView(16);
        GameCanvas.iconFont = BitmapFont.addView(16);
        splashImage = ImageCache.getImage(1);
        background = ImageCache.getImage(2);
        headerImage = ImageCache.getImage(3);
        MenuCanvas.loading = false;
        loaded = true;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                tick();
            }
            repaint();
            serviceRepaints();
            long rest = TICK_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    /** One step of the loop: the splash counts down, the level plays unless paused. */
    public void tick() {
        ticks++;
        ScreenConfig.nextFrame();
        queue.dispatch(this);
        if (screenId == SPLASH && ticks >= SPLASH_TICKS) {
            showMain();
        } else if (screenId == LOADING && ++loadingTicks > 1) {
            startLevel(pendingLevel, pendingReset);
        } else if (screenId == PLAY && !GameCanvas.paused) {
            tickLevel();
        }
    }

    // ---------------------------------------------------------------- screens

    /** A menu item of the given type, with a row (or a body) for each text and optional options. */
    public BitmapFont makeItem(int type, String[] rows, String[] options) {
        BitmapFont it = new BitmapFont(true, true, true, true);
        it.allocTables(rows.length);
        for (int i = 0; i < rows.length; i++) {
            it.setPage(i, wrapText(rows[i].toCharArray(), null, type, 0, false), i);
        }
        it.setType(type);
        if (options != null) {
            char[][] lines = new char[options.length][];
            for (int i = 0; i < options.length; i++) {
                lines[i] = options[i].toCharArray();
            }
            it.setLines(lines);
        }
        return it;
    }

    /** Shows an item on a screen; MenuCanvas works out its layout. */
    public void show(int screen, BitmapFont newItem) {
        int prevType = item == null ? 0 : item.getType();
        screenId = screen;
        item = newItem;
        layoutItem(item, prevType);
        showFocus();
    }

    /**
     * MenuCanvas highlights the focus row of a -2 list only: the -4 and -5 lists name their focus
     * row in the footer.
     */
    public void showFocus() {
        int type = item.getType();
        footerText = type == -4 || type == -5 ? item.getPages()[item.getCursor()][0] : null;
    }

    public void showSplash() {
        ticks = 0;
        show(SPLASH, makeItem(-7, new String[] {""}, null));
    }

    public void showMain() {
        MenuCanvas.paused = false;
        GameCanvas.paused = false;
        GameCanvas.phase = 0;
        show(MAIN, makeItem(-2, MAIN_ROWS, null));
    }

    public void showPause() {
        MenuCanvas.paused = true;
        GameCanvas.paused = true;
        show(PAUSE, makeItem(-4, PAUSE_ROWS, null));
    }

    public void showLevels() {
        String[] rows = new String[LEVEL_COUNT];
        for (int i = 0; i < LEVEL_COUNT; i++) {
            rows[i] = String.valueOf(i + 1);
        }
        BitmapFont it = makeItem(-5, rows, null);
        it.setAnimCur(level - 1);
        show(LEVELS, it);
    }

    /** A text screen of the given type (-3 centred, -10 and -11 left) that leads to next. */
    public void showMessage(int type, String text, String[] options, int next) {
        afterMessage = next;
        firstLine = 0;
        show(MESSAGE, makeItem(type, new String[] {text}, options));
    }

    /** The loading screen, type -6, with the header image. */
    public void showLoading() {
        MenuCanvas.loading = true;
        showLines = false;
        show(LOADING, makeItem(-6, new String[] {""}, null));
    }

    public void keyPressed(int keyCode) {
        synchronized (this) {
            int action = getGameAction(keyCode);
            if (screenId == PLAY) {
                playKeyPressed(keyCode, action);
                return;
            }
            if (screenId == SPLASH) {
                showMain();
                return;
            }
            boolean select = action == Canvas.FIRE || keyCode == SOFT_LEFT || keyCode == Canvas.KEY_NUM5;
            boolean back = keyCode == SOFT_RIGHT;
            if (action == Canvas.UP) {
                moveFocus(-1);
            } else if (action == Canvas.DOWN) {
                moveFocus(1);
            } else if (select) {
                selectRow();
            } else if (back) {
                goBack();
            }
        }
    }

    public void keyReleased(int keyCode) {
        synchronized (this) {
            if (screenId == PLAY) {
                playKeyReleased(getGameAction(keyCode));
            }
        }
    }

    /** Up and down move the focus row of a list or scroll a text. */
    public void moveFocus(int step) {
        int type = item.getType();
        if (type == -3 || type == -10 || type == -11) {
            int last = item.getPages()[0].length - visibleLines;
            firstLine = ImageCache.clamp(firstLine + step, 0, last > 0 ? last : 0);
        } else if (type == -8 || type == -9) {
            focusScoreRow(selectedRow + step);
        } else if (step > 0) {
            item.nextFrame();
        } else {
            item.prevFrame();
        }
        showFocus();
    }

    public void selectRow() {
        int row = item.getCursor();
        switch (screenId) {
            case MAIN:
                if (row == 0) {
                    startGame();
                } else if (row == 1) {
                    showLevels();
                } else if (row == 2) {
                    showScores();
                } else {
                    onDestroy();
                    GameMidlet.getInstance().notifyDestroyed();
                }
                break;
            case LEVELS:
                level = row + 1;
                showMain();
                break;
            case PAUSE:
                if (row == 0) {
                    resume();
                } else {
                    showMain();
                }
                break;
            case MESSAGE:
                closeMessage();
                break;
            default:
                goBack();
                break;
        }
    }

    public void goBack() {
        if (screenId == PAUSE) {
            resume();
        } else if (screenId == MESSAGE) {
            closeMessage();
        } else {
            showMain();
        }
    }

    public void resume() {
        MenuCanvas.paused = false;
        GameCanvas.paused = false;
        screenId = PLAY;
    }

    public void closeMessage() {
        if (afterMessage == PLAY) {
            requestLevel(level, false);
        } else {
            showMain();
        }
    }

    /**
     * The high-score table: shows the rows fetched last and fetches the table in the background;
     * the answers come in through the queue.
     */
    public void showScores() {
        screenId = SCORES;
        selectedRow = 1;
        showScoreRows();
        new ScoreCall(queue, FETCH, 0, userName()).start();
    }

    // ---------------------------------------------------------------- play

    public void startGame() {
        GameCanvas.score = 0;
        for (int i = 0; i < GameCanvas.stats.length; i++) {
            GameCanvas.stats[i] = 0;
        }
        GameCanvas.queueCount = 0;
        requestLevel(level, true);
    }

    /** Shows the loading screen; the loop loads the level once the screen has been drawn. */
    public void requestLevel(int number, boolean fullReset) {
        level = number;
        pendingLevel = number;
        pendingReset = fullReset;
        loadingTicks = 0;
        showLoading();
    }

    public void startLevel(int number, boolean fullReset) {
        level = number;
        GameCanvas.clearWorld();
        if (GameCanvas.cursorImage != null) {
            GameCanvas.cursorImage = BitmapFont.releaseView(GameCanvas.cursorImage);
        }
        GameCanvas.kills = 0;
        GameCanvas.gameOver = false;
        GameCanvas.levelDone = false;
        GameCanvas.endReason = 0;
        GameCanvas.nextPhase = -1;
        GameCanvas.frameTicks = 0;
        BitmapFont.loadLevel(number, fullReset);
        GameCanvas.wallSignature = 0;
        GameCanvas.markTileWalls();
        MenuCanvas.loading = false;
        MenuCanvas.paused = false;
        GameCanvas.paused = false;
        heldAction = 0;
        screenId = PLAY;
        openingText(number);
    }

    /** The level's opening text in the message box over the game: phase 8 until it closes. */
    public void openingText(int number) {
        if (TextScroller.font == null) {
            TextScroller.start();
        }
        TextScroller.reset();
        TextScroller.setText(readText(number).toCharArray(), 1);
        TextScroller.startPause(5);
        GameCanvas.phase = 8;
    }

    /** A level's opening text from the text pack, in the layout of the level pack. */
    public static String readText(int number) {
        java.io.DataInputStream in = BitmapFont.findEntry("/texts.bin", number);
        try {
            return in.readUTF();
        } catch (Exception e) {
            return "";
        } finally {
            BitmapFont.closeQuietly(in, null, null);
        }
    }

    /** One tick of the level: every unit, the pool, the nodes, the beam, events, effects, camera. */
    public void tickLevel() {
        GameCanvas.frameTicks++;
        // A direction key still held sends the player on again once a hit or a punch let it stop.
        Unit player = GameCanvas.curSprite;
        if (heldAction != 0 && player != null && player.attributes != null && !player.hasFlag(1)) {
            move(player, heldAction);
        }
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            GameCanvas.sprites[i].tick();
        }
        if (GameCanvas.nextPhase == 6) {
            deathX = player.posX;
            deathY = player.posY;
        }
        GameCanvas.removeReleased();
        GameCanvas.markTileWalls();
        GameCanvas.updateLastTile();
        GameCanvas.applyHazards();
        GameCanvas.updateBeam();
        GameCanvas.playEvents();
        ScreenBase.update();
        if (GameCanvas.flashTime > 0) {
            GameCanvas.flashTime--;
        }
        if (player != null && player.attributes != null) {
            BitmapFont.setTarget(player.posX + GameCanvas.cameraOffset(0), player.posY + GameCanvas.cameraOffset(1));
        }
        BitmapFont.updateCamera();
        BitmapFont.redraw();
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            GameCanvas.sprites[i].updateActive();
        }
        if (GameCanvas.nextPhase != -1) {
            GameCanvas.phase = GameCanvas.nextPhase;
            GameCanvas.nextPhase = -1;
            endTicks = END_TICKS;
        }
        endOfLevel();
    }

    /**
     * The message box closes into play; a won level (all targets destroyed, or the exit) waits in
     * phase 5 and a lost life in phase 6, then their screen comes.
     */
    public void endOfLevel() {
        switch (GameCanvas.phase) {
            case 8:
                if (TextScroller.state == 0) {
                    TextScroller.reset();
                    GameCanvas.phase = 2;
                }
                break;
            case 2:
                if (GameCanvas.gameOver || GameCanvas.levelDone) {
                    GameCanvas.phase = 5;
                    endTicks = END_TICKS;
                }
                break;
            case 5:
                if (--endTicks <= 0) {
                    levelWon();
                }
                break;
            case 6:
                if (GameCanvas.cursorImage != null) {
                    GameCanvas.cursorImage.advanceFrames();
                }
                if (--endTicks <= 0) {
                    gameLost();
                }
                break;
            default:
                break;
        }
    }

    public String[] scoreLines() {
        return new String[] {"SCORE " + GameCanvas.score, "KILLS " + GameCanvas.stats[0]};
    }

    /** The next level loads after the message; after the last one the score is sent. */
    public void levelWon() {
        GameCanvas.phase = 0;
        if (level < LEVEL_COUNT) {
            level++;
            showMessage(-10, "LEVEL COMPLETE", scoreLines(), PLAY);
        } else {
            submitScore(GameCanvas.score);
            level = 1;
            showMessage(-3, "ALL LEVELS COMPLETE", scoreLines(), MAIN);
        }
    }

    public void gameLost() {
        GameCanvas.phase = 0;
        submitScore(GameCanvas.score);
        showMessage(-11, "GAME OVER", scoreLines(), MAIN);
    }

    public void playKeyPressed(int keyCode, int action) {
        if (keyCode == SOFT_RIGHT || keyCode == SOFT_LEFT) {
            showPause();
            return;
        }
        if (GameCanvas.phase == 8) {
            TextScroller.advance();
            return;
        }
        if (GameCanvas.phase != 2) {
            return;
        }
        Unit p = GameCanvas.curSprite;
        if (p == null || p.attributes == null) {
            return;
        }
        if (action == Canvas.FIRE) {
            useAction(p);
        } else if (move(p, action)) {
            heldAction = action;
        }
    }

    /** A direction key sends the player that way at its speed; false for other keys. */
    public static boolean move(Unit p, int action) {
        int speed = p.attributes[6];
        switch (action) {
            case Canvas.RIGHT:
                p.queueMove(0, speed, 0);
                return true;
            case Canvas.UP:
                p.queueMove(1, 0, -speed);
                return true;
            case Canvas.LEFT:
                p.queueMove(2, -speed, 0);
                return true;
            case Canvas.DOWN:
                p.queueMove(3, 0, speed);
                return true;
            default:
                return false;
        }
    }

    /** Letting go of the held direction stops the player. */
    public void playKeyReleased(int action) {
        Unit p = GameCanvas.curSprite;
        if (action == heldAction && p != null && p.attributes != null) {
            heldAction = 0;
            p.clearParams();
        }
    }

    /**
     * The action key takes the pickup the player stands on, or takes or leaves the turret; beside
     * an object that breaks, it hits that object as the player's melee hits an enemy.
     */
    public void useAction(Unit p) {
        Unit partner = p.partner;
        if (partner != null && partner.state == 7) {
            p.applyPickup(partner);
        } else if (partner != null && partner.state == 2) {
            if (p.hasMask(0x200000)) {
                p.restoreFromPartner();
            } else {
                p.swapWithPartner();
            }
        } else {
            Unit object = GameCanvas.objectInReach(p);
            if (object != null) {
                object.issueCommand(9, false, 0, 0);
                ScreenBase.addEffect(73, 3, object.posX + object.bounds[0], object.posY + object.bounds[1], 0);
            }
        }
    }

    // ---------------------------------------------------------------- painting

    public void paint(Graphics g) {
        synchronized (this) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            if (!loaded) {
                g.setColor(0);
                g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            } else if (screenId == PLAY) {
                paintLevel(g);
            } else {
                paintMenu(g, item);
            }
        }
    }

    /** The map under the top bar, the effects under the units, the units, the effects over them. */
    public void paintLevel(Graphics g) {
        BitmapFont.drawMap(g);
        ScreenBase.draw(g, 1);
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Unit u = GameCanvas.sprites[i];
            if (u.active) {
                ScreenConfig.apply(g);
                u.draw(g);
            }
        }
        ScreenBase.draw(g, 3);
        GameCanvas.drawBeam(g);
        if (GameCanvas.phase == 6 && GameCanvas.cursorImage != null) {
            ScreenConfig.apply(g);
            GameCanvas.cursorImage.paintAt(BitmapFont.screenCol(deathX), BitmapFont.screenRow(deathY), g);
        }
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        if (GameCanvas.flashTime > 0 && (GameCanvas.flashTime & 1) != 0) {
            g.setColor(0xFFFFFF);
            g.drawRect(0, ScreenConfig.TOP_BAR, ScreenConfig.screenWidth - 1, ScreenConfig.viewH - 1);
        }
        g.setColor(0);
        g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.TOP_BAR);
        char[] bar = ("SCORE " + GameCanvas.score).toCharArray();
        font.drawText(g, bar, 0, bar.length, 2, 2, Graphics.TOP | Graphics.LEFT);
        if (GameCanvas.phase == 8) {
            TextScroller.paint(g);
        }
        Unit p = GameCanvas.curSprite;
        if (p != null && p.attributes != null) {
            g.setColor(0x404040);
            g.fillRect(ScreenConfig.screenWidth - 52, 6, 50, 8);
            g.setColor(0x00FF00);
            g.fillRect(ScreenConfig.screenWidth - 52, 6, 50 * ImageCache.clamp(p.attributes[0], 0, p.attributes[1])
                    / p.attributes[1], 8);
        }
    }

    // ---------------------------------------------------------------- what MenuCanvas asks

    public int drawHeader(Graphics g, int offset) {
        Image header = getHeaderImage();
        g.setColor(0);
        g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        g.drawImage(header, (ScreenConfig.screenWidth - header.getWidth()) >> 1, offset, Graphics.TOP | Graphics.LEFT);
        return offset + header.getHeight();
    }

    /** The menus' background and header, loaded once with the splash image. */
    public Image background;
    public Image headerImage;

    public Image getBackground() {
        return background;
    }

    public Image getHeaderImage() {
        return headerImage;
    }

    public BitmapFont getFont() {
        return font;
    }

    public BitmapFont getTitleFont() {
        return font;
    }

    public char[] getPrimaryLabel() {
        return "OK".toCharArray();
    }

    public char[] getSecondaryLabel() {
        return "BACK".toCharArray();
    }

    public boolean isPrimaryHidden() {
        return screenId == SPLASH || screenId == LOADING;
    }

    public boolean isSecondaryHidden() {
        return screenId == SPLASH || screenId == LOADING || screenId == MAIN;
    }

    public int getFirstLine() {
        return firstLine;
    }

    public int getVisibleLines() {
        return visibleLines;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    /** A new kind of screen starts at its top. */
    public void updateLayout() {
        firstLine = 0;
        scrollOffset = 0;
    }

    /** Text screens show as many body lines as fit above the label line. */
    public void drawLabel(int y, int count, int step, int x, boolean selected) {
        visibleLines = Math.max(1, (y - ScreenConfig.TOP_BAR * 2) / step);
    }

    /** The title on top and the soft key labels at the bottom corners. */
    public void drawFooter(Graphics g, char[] title, char[] footer) {
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        g.setColor(0xFFFFFF);
        int bottom = ScreenConfig.screenHeight - font.getLineHeight() - 2;
        if (title != null) {
            font.drawText(g, title, 0, title.length, ScreenConfig.screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (footer != null) {
            font.drawText(g, footer, 0, footer.length, ScreenConfig.screenWidth >> 1, bottom, Graphics.TOP | Graphics.HCENTER);
        }
        if (!isPrimaryHidden()) {
            char[] left = getPrimaryLabel();
            font.drawText(g, left, 0, left.length, 2, bottom, Graphics.TOP | Graphics.LEFT);
        }
        if (!isSecondaryHidden()) {
            char[] right = getSecondaryLabel();
            font.drawText(g, right, 0, right.length, ScreenConfig.screenWidth - 2, bottom, Graphics.TOP | Graphics.RIGHT);
        }
    }

    // ---------------------------------------------------------------- the score server's answers

    /** The ids the background calls report under: the table fetch and a sent score. */
    public static final int FETCH = 1;
    public static final int SUBMIT = 2;

    /** What the background calls found, handed to this canvas by dispatch on the game thread. */
    public final BitmapFont queue = new BitmapFont(true, true, true);
    /** The score screen's rows ("RANK NAME SCORE") and the info lines under them. */
    public String[] scoreRows = {"-"};
    public java.util.Vector scoreInfo = new java.util.Vector();
    /** Background calls started and not yet ended. */
    public int pendingCalls;
    /** A score still to send (-1 none). */
    public int unsentScore = -1;

    /** Sends a finished game's score under the player's name (UNITYUSERID) in the background. */
    public void submitScore(int score) {
        unsentScore = -1;
        new ScoreCall(queue, SUBMIT, score, userName()).start();
    }

    public static String userName() {
        String name = BitmapFont.midlet == null ? null : BitmapFont.midlet.getAppProperty("UNITYUSERID");
        return name == null ? "" : name.trim();
    }

    /** The rows of a table read by BitmapFont.readFrom: rank, name and score. */
    public static java.util.Vector rowsOf(BitmapFont table, int count) {
        java.util.Vector rows = new java.util.Vector();
        for (int i = 0; i < count; i++) {
            rows.addElement(table.vals[i] + " " + table.names[i] + " " + table.keys[i]);
        }
        return rows;
    }

    /** Puts the rows and info lines on the score screen (type -9) when it is the one shown. */
    public void showScoreRows() {
        if (screenId != SCORES) {
            return;
        }
        int row = selectedRow;
        show(SCORES, makeItem(scoreInfo.isEmpty() ? -8 : -9, scoreRows, null));
        focusScoreRow(row);
        infoLines = new char[scoreInfo.size()][];
        for (int i = 0; i < infoLines.length; i++) {
            infoLines[i] = ((String) scoreInfo.elementAt(i)).toCharArray();
        }
    }

    /** The focus goes to a row of the score table (from 1), and the table scrolls to it. */
    public void focusScoreRow(int row) {
        selectedRow = ImageCache.clamp(row, 1, item.getPages().length);
        scrollOffset = (selectedRow - 1) * (font.getLineHeight() + 3);
    }

    public void setInfo(String line) {
        scoreInfo.removeAllElements();
        addInfo(line);
    }

    public void addInfo(String line) {
        scoreInfo.addElement(line);
        showScoreRows();
    }

    /** A call started: the screen waits for it. */
    public void onBegin(int call) {
        pendingCalls++;
        if (call == FETCH) {
            setInfo("WAIT");
        }
    }

    /** A call ended, whatever it found. */
    public void onEnd(int call) {
        pendingCalls = Math.max(0, pendingCalls - 1);
    }

    /** The server answered: a score it did not take before is sent again now. */
    public void onReady(int call) {
        if (unsentScore >= 0) {
            submitScore(unsentScore);
        }
    }

    /** The table's rows, best first. */
    public void onList(int call, java.util.Vector rows) {
        scoreRows = new String[Math.max(1, rows.size())];
        scoreRows[0] = "-";
        rows.copyInto(scoreRows);
        showScoreRows();
    }

    /** A whole table read by readFrom: its rows go on the screen. */
    public void onViewEvent(int call, BitmapFont table, String title, int count) {
        onList(call, rowsOf(table, count));
    }

    /** How many rows the table holds. */
    public void onProgress(int call, int count) {
        setInfo(count + " SCORES");
    }

    /** The player's own row in the table: the focus goes to it. */
    public void onPosition(int call, int rank) {
        selectedRow = rank;
        showScoreRows();
    }

    public void onTextValue(int call, String label, int value) {
        addInfo(label + " " + value);
    }

    /** The table is empty. */
    public void onDone(int call) {
        scoreRows = new String[] {"-"};
        setInfo("NO SCORES");
    }

    /** The server could not be reached: the screen says so, and a score not sent is kept. */
    public void onStatus(int call, int value, String text) {
        if (call == SUBMIT) {
            unsentScore = value;
        } else {
            scoreRows = new String[] {"-"};
        }
        setInfo(text);
    }

    /** A sent score was ranked: the table shown is fetched again to show it. */
    public void onEntry(int call, int rank, String text) {
        setInfo(text);
        if (screenId == SCORES) {
            new ScoreCall(queue, FETCH, 0, userName()).start();
        }
    }

    public void onText(int call, String text) {
        setInfo(text);
    }

    public void onTextPair(int call, String first, String second) {
        setInfo(first);
        addInfo(second);
    }

    public void onMessage(String text) {
        setInfo(text);
    }

    /** One call to the score server, off the game thread; what it finds goes to the queue. */
    static final class ScoreCall extends Thread {
        final BitmapFont queue;
        final int call;
        final int score;
        final String name;

        ScoreCall(BitmapFont queue, int call, int score, String name) {
            this.queue = queue;
            this.call = call;
            this.score = score;
            this.name = name;
        }

        public void run() {
            queue.onBegin(call);
            if (call == FETCH) {
                fetch();
            } else {
                StringBuffer text = new StringBuffer();
                int rank = BitmapFont.addHighScore(score, name, null, text);
                if (rank > 0) {
                    queue.onEntry(call, rank, text.toString());
                } else if (text.length() > 0) {
                    queue.onText(call, text.toString());
                } else {
                    queue.onStatus(call, score, "NOT SENT");
                }
            }
            queue.onEnd(call);
        }

        void fetch() {
            java.io.DataInputStream in = BitmapFont.fetchHighScore(0, 0, name);
            if (in == null) {
                queue.onStatus(call, -1, "NO SERVER");
                return;
            }
            queue.onReady(call);
            BitmapFont table = new BitmapFont();
            int count = table.readFrom(in);
            if (count < 0) {
                queue.onStatus(call, -1, "NO SERVER");
            } else if (count == 0) {
                queue.onDone(call);
            } else {
                queue.onList(call, rowsOf(table, count));
                queue.onProgress(call, count);
                if (table.animState > 0) {
                    queue.onPosition(call, table.animState);
                    queue.onTextValue(call, "YOU", table.animState);
                }
            }
        }
    }
}
