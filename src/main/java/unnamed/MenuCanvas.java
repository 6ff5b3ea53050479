/*
 * Lays out and paints menu screens one item at a time, choosing the look from the item's type
 * code: text pages (-3, -10, -11), selectable lists with highlight boxes, icons and scrolling (-2,
 * -4, -5, -8, -9), and splash or header screens with optional lines (-6, -7). layoutItem computes
 * listBottom, which paintMenu then reads for vertical placement, so an item must be laid out
 * before it is painted. Backgrounds come from plain black, a tiled frame or a subclass image. The
 * static sprites, flags and blink counter are shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MenuCanvas extends GameCanvas {
   /**
    * Side panel width on screens 49 and 45, three eighths of the screen (90 on a 240-pixel
    * screen); paintMenu starts list text and icons there, and wrapText subtracts it plus 20 from
    * the wrap width.
    */
   public final int panelWidth = ScreenConfig.screenWidth * 3 / 8;
   /**
    * Shared blink counter for the highlight box on single-step list screens; paintMenu decrements
    * it once for each highlighted row it draws while it is positive, so blinking stops at zero.
    */
   public static int flashTimer = 0;
   /**
    * Tile sprite for the window frame: drawFrame uses its frames 0 to 8 as corners, edges and fill
    * and reads each frame's size, so it must be set before any framed screen paints.
    */
   public static BitmapFont menuFont = null;
   /**
    * List icon sprite: frame 2 sets icon spacing, frame 13 is the row marker, and frames 6, 9 and
    * 10 are panel icons; paintMenu skips all icon drawing while this is null.
    */
   public static BitmapFont iconSprite = null;
   /**
    * This flag and loading make paintBackground draw the frame instead of plain black on screens 0
    * and 1, and keep the list top at 80 instead of 120.
    */
   public static boolean paused = false;
   public static boolean loading = false;
   /**
    * Bottom limit of the text or list area, set by layoutItem from the item type and read by
    * paintMenu; types that layoutItem does not handle keep the previous value.
    */
   public int listBottom;


   /**
    * Draws the header for type -6 items; paintMenu passes offset 0 and ignores the result.
    */
   public abstract int drawHeader(Graphics g, int offset);
    /**
     * Picks one of three backgrounds: plain black on screens 0 and 1 when neither paused nor
     * loading, the full-screen frame on any other screen but 5, and on screen 5 black with the
     * background image centred at the top. Screen 5 never passes the first test, so the flags do
     * not change it.
     */
    public final void paintBackground(Graphics g) {
        if (!MenuCanvas.paused && !MenuCanvas.loading && (super.screenId == 1 || super.screenId == 0)) {
            g.setColor(0);
            g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        } else if (super.screenId != 5) {
            drawFrame(g, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight, true);
        } else {
            g.setColor(0);
            g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            // getBackground is called again for drawing and for its width, so the null test only
            // covers those calls if it returns the same image each time; a null result leaves just
            // the black fill.
            if(getBackground() != null) {
                g.drawImage(this.getBackground(), (ScreenConfig.screenWidth >> 1) - (this.getBackground().getWidth() >> 1), 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            }
        }
    }

    /**
     * May return null, in which case screen 5 shows no image.
     */
    public abstract Image getBackground();
    /**
     * Sets listBottom for the item's type, runs updateLayout unless the previous type was -1, -2,
     * -4 or -5, then calls drawLabel for types other than those four.
     */
    public final void layoutItem(BitmapFont item, int prevType) {
        switch(item.getType()) {
            case -11:
            case -10:
            case -3:
                // Text pages leave room for one line, each header line with its 3-pixel gap, and
                // 60 pixels: screen height 320, line height 12 and two header lines give 320 - 12
                // - 30 - 60 = 218; with no header lines the middle term is 0.
                this.listBottom = ScreenConfig.screenHeight - this.getFont().getLineHeight() - (item.getLines() != null ? 3 * (item.getLines()).length + this.getFont().getLineHeight() * (item.getLines()).length : 0) - 60;
                break;
            case -9:
            case -8:
                // Lists -8 and -9 reserve two lines plus 83 pixels, e.g. 320 - 24 - 83 = 213.
                this.listBottom = ScreenConfig.screenHeight - (this.getFont().getLineHeight() << 1) - 80 - 3;
                break;
            case -5:
            case -4:
            case -2:
                if ((item.getType() == -2 || item.getType() == -4 || item.getType() == -5) && this.getHeaderImage() != null) {
                    this.getHeaderImage().getHeight();
                }

                // footH is the header height, line height plus 3 per line, raised to at least 80
                // except on screen 5, where it is a fixed 120; two lines at height 12 give 30,
                // raised to 80, so listBottom is 320 - 80 - 24 = 216.
                int footH = item.getLines() != null ? 3 * (item.getLines()).length + this.getFont().getLineHeight() * (item.getLines()).length : 0;
                int optH = this.getFont().getLineHeight();
                if (super.screenId != 5) {
                    footH = footH > 80 ? footH : 80;
                } else {
                    footH = 120;
                }

                this.listBottom = ScreenConfig.screenHeight - footH - (optH << 1);
        }

        // Coming from a -1, -2, -4 or -5 item skips updateLayout; every other previous type,
        // including -3 and -8, triggers it.
        if (prevType != -1 && prevType != -2 && prevType != -4 && prevType != -5) {
            this.updateLayout();
        }

        // The label column starts two lines above listBottom with one entry per page, spaced a
        // line plus 3 pixels; types -6 and -7 reach this with whatever listBottom was left before.
        if (item.getType() != -1 && item.getType() != -2 && item.getType() != -4 && item.getType() != -5) {
            int labelY = this.listBottom - 2 * this.getFont().getLineHeight();
            this.drawLabel(labelY, item.getPages().length, this.getFont().getLineHeight() + 3, 0, false);
        }

    }

   /**
    * Draws a tiled window frame from menuFont, resetting the clip to the whole screen before and
    * after. Full-screen mode clears to black and insets the frame 15 pixels on every side, so a
    * 240x320 screen gets a 210x290 frame at (15,15).
    */
   public static final void drawFrame(Graphics g, int startx, int starty, int width, int height, boolean fullscreen) {
      g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
      if(fullscreen) {
         height -= 30;
         starty += 15;
         width -= 30;
         startx += 15;
         g.setColor(0);
         g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
         menuFont.setAnimState(2);
      }

      // columnTrim is 1 only outside full-screen mode, taking one pass off the column loop.
      int columnTrim = !fullscreen?1:0;
      menuFont.setAnimState(2);
      // Rows start below the top edge, whose height comes from corner frame 2, while the row count
      // divides by frame 8's height, e.g. (290 - 16) / 16 = 17 rows.
      int topEdgeH = menuFont.getRegionHeight();
      menuFont.setAnimState(8);

      int k;
      // Each pass fills interior columns with frame 8, skipping the first and last index, and
      // paints left edge frame 3 at startx and right edge frame 7 flush right; frame 8 is restored
      // at the end of each pass because both loop bounds read its size.
      for(int row = 0; row < (height - topEdgeH) / menuFont.getRegionHeight(); ++row) {
         for(k = 0; k < (width / menuFont.getRegionWidth() - columnTrim); ++k) {
            if(k != 0 && k != width / menuFont.getRegionWidth() - columnTrim - 1) {
               menuFont.setAnimState(8);
               menuFont.paintAt(startx + k * menuFont.getRegionWidth(), starty + topEdgeH + row * menuFont.getRegionHeight(), g);
            }

            menuFont.setAnimState(3);
            menuFont.paintAt(startx + 0, starty + topEdgeH + row * menuFont.getRegionHeight(), g);
            menuFont.setAnimState(7);
            menuFont.paintAt(startx + width - menuFont.getRegionWidth(), starty + topEdgeH + row * menuFont.getRegionHeight(), g);
            menuFont.setAnimState(8);
         }
      }

      // The top edge is drawn as left corner (frame 2), right corner (frame 0), then a run of
      // frame 1 between them; the corner widths are read after each setAnimState because frames can
      // differ in size.
      menuFont.setAnimState(2);
      menuFont.paintAt(startx + 0, starty, g);
      int leftCornerW = menuFont.getRegionWidth();
      menuFont.setAnimState(0);
      menuFont.paintAt(startx + width - menuFont.getRegionWidth(), starty, g);
      // k is reused from here on as the right corner's width.
      k = menuFont.getRegionWidth();
      menuFont.setAnimState(1);

      // The +1 rounds the run up so it spans the gap between corners: width 210, 10-pixel corners
      // and 16-pixel tiles give 190 / 16 + 1 = 12 tiles, covering 192 pixels.
      for(int tile = 0; tile < (width - leftCornerW - k) / menuFont.getRegionWidth() + 1; ++tile) {
         menuFont.paintAt(startx + leftCornerW + tile * menuFont.getRegionWidth(), starty, g);
      }

      // The bottom edge repeats the pattern with frames 4, 6 and 5, each placed so its bottom
      // meets the frame's bottom line.
      menuFont.setAnimState(4);
      menuFont.paintAt(startx + 0, starty + (height - menuFont.getRegionHeight()), g);
      leftCornerW = menuFont.getRegionWidth();
      menuFont.setAnimState(6);
      menuFont.paintAt(startx + width - menuFont.getRegionWidth(), starty + (height - menuFont.getRegionHeight()), g);
      k = menuFont.getRegionWidth();
      menuFont.setAnimState(5);

      for(int tile = 0; tile < (width - leftCornerW - k) / menuFont.getRegionWidth() + 1; ++tile) {
         menuFont.paintAt(startx + leftCornerW + tile * menuFont.getRegionWidth(), starty + (height - menuFont.getRegionHeight()), g);
      }

      g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
   }

   /**
    * Draws at most numline lines from firstline, never past the array end, stepping line height
    * plus 3; returns the y below the last drawn line, or y unchanged when none are drawn.
    */
   public static int drawLines(Graphics g, BitmapFont fnt, char[][] lines, int x, int y, int width, int firstline, int numline, boolean center) {
      int nlines = lines.length;

      int lineX;
      for(int iline = firstline; iline < nlines && iline - firstline < numline; ++iline) {
         lineX = x;
         if(center) {
            // The shift binds after the subtraction, so x 20, width 200 and an 80-pixel line give
            // 20 + 60 = 80.
            lineX = x + (width - fnt.measureText(lines[iline], 0, lines[iline].length) >> 1);
         }

         fnt.drawText(g, lines[iline], 0, lines[iline].length, lineX, y, Graphics.TOP | Graphics.LEFT);
         y += fnt.getLineHeight() + 3;
      }

      return y;
   }

   /**
    * Chooses the wrap width by precedence: the title flag first (title font), then rowFlag 7 or
    * screen 52, then screens 49 and 45, then the item type; all but the title use the body font.
    */
   public final char[][] wrapText(char[] text, char[][] wrappedLines, int type, int rowFlag, boolean isTitle) {
      char[][] wrappedText;
      if(isTitle) {
         // String.valueOf and toCharArray copy the title, so wrapLines gets a fresh array rather
         // than text itself.
         String tit = String.valueOf(text);
         int cornerW = this.getTitleFont().measureText("".toCharArray(), 0, "".length());
         // Title width is the screen less 15-pixel margins on both sides and cornerW, the same
         // offset paintMenu adds to header line x.
         int maxw = ScreenConfig.screenWidth - 30 - cornerW;
         wrappedText = GameCanvas.wrapLines(this.getTitleFont(), tit.toCharArray(), maxw, wrappedLines);
      } else if(rowFlag == 7 || super.screenId == 52) {
            // Side-panel layouts subtract half of sidePanelWidth and 20 pixels; screens 49 and 45
            // below subtract the whole panelWidth instead.
            wrappedText = GameCanvas.wrapLines(this.getFont(), text, ScreenConfig.screenWidth - (ScreenConfig.sidePanelWidth >> 1) - 15 - 5, wrappedLines);
      } else if (super.screenId == 49 || super.screenId == 45) {
            wrappedText = GameCanvas.wrapLines(this.getFont(), text, ScreenConfig.screenWidth - panelWidth  - 15 - 5, wrappedLines);
         } else {
            // Every type except -6 and -7 wraps to the screen less 60 pixels; -6 and -7, whose
            // lines paintMenu draws across the full width, use the whole screen width.
            switch(type) {
            case -11:
            case -10:
               wrappedText = GameCanvas.wrapLines(this.getFont(), text, ScreenConfig.screenWidth - 30 - 30, wrappedLines);
               break;
            case -9:
            case -5:
            case -4:
            case -2:
            case -1:
            default:
               wrappedText = GameCanvas.wrapLines(this.getFont(), text, ScreenConfig.screenWidth - 30 - 30, wrappedLines);
               break;
            case -8:
               wrappedText = GameCanvas.wrapLines(this.getFont(), text, ScreenConfig.screenWidth - 30 - 30, wrappedLines);
               break;
            case -3:
               wrappedText = GameCanvas.wrapLines(this.getFont(), text, ScreenConfig.screenWidth - 30 - 30, wrappedLines);
               break;
            case -7:
            case -6:
               wrappedText = GameCanvas.wrapLines(this.getFont(), text, ScreenConfig.screenWidth, wrappedLines);
            }
         }

      return wrappedText;
   }


    /**
     * Paints the item by type with the clip reset to the full screen, then hands the title and
     * footer to drawFooter; types with no case here, such as -1, return without drawing anything.
     * Placement depends on listBottom from layoutItem.
     */
    public final void paintMenu(Graphics g, BitmapFont currentItem) {
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        int infoBox =0;
        char[] titleText;
        char[] footerText;
        switch(currentItem.getType()) {
            case -11:
            case -10:
            case -3:
                {
                this.paintBackground(g);
                // Body text is centred only for -3; -10 and -11 draw it left-aligned from x 20.
                boolean middle = true;
                if (currentItem.getType() == -11 || currentItem.getType() == -10) {
                    middle = false;
                }

                infoBox = 0;
                // Header lines go top-left in the title font, and infoBox becomes their height
                // plus 3, e.g. two lines at height 12 give 3 + 30 = 33; both label rows move down
                // by it.
                if (currentItem.getLines() != null) {
                    int rectH = 3;
                    int cornerW = this.getTitleFont().measureText("".toCharArray(), 0, "".length());
                    rectH += (this.getFont().getLineHeight() + 3) * (currentItem.getLines()).length;
                    g.setColor(0xFFFFFF);

                    for(int j = 0; j < (currentItem.getLines()).length; ++j) {
                        this.getTitleFont()
                                .drawText(g, currentItem.getLines()[j], 0,
                                        currentItem.getLines()[j].length, 15 + cornerW, 15 + this.getTitleFont().getLineHeight() * j,
                                        Graphics.TOP | Graphics.LEFT);
                    }

                    infoBox = rectH;
                }


                int shownLines = 0;
                if (currentItem.getPages()[0].length <= this.getVisibleLines()) {
                    shownLines = (currentItem.getPages()[0]).length;
                } else {
                    shownLines = this.getVisibleLines();
                }

                // The block is centred above listBottom with an 80-pixel lift folded into
                // bodyHeight: five lines at height 12 give 75 - 80 = -5, so with listBottom 218
                // textY is (218 + 5) >> 1 = 111.
                int bodyHeight = shownLines * (this.getFont().getLineHeight() + 3) - 80;
                int textY = (this.listBottom - bodyHeight) >> 1;
                drawLines(g, this.getFont(), currentItem.getPages()[0], 20, textY, ScreenConfig.screenWidth - 40, this.getFirstLine(),
                        this.getVisibleLines(), middle);
                // Both labels are right-aligned and drawn only when not hidden: the primary 80
                // pixels below the header area, the secondary one line above listBottom plus the
                // same header height.
                int primaryLabelX = ScreenConfig.screenWidth - this.getFont().measureText(this.getPrimaryLabel(), 0, this.getPrimaryLabel().length);
                int secondaryLabelY = this.listBottom - this.getFont().getLineHeight() + infoBox;
                int primaryLabelY = infoBox + 80;
                if (!this.isPrimaryHidden()) {
                    this.getFont().drawText(g, this.getPrimaryLabel(), 0, this.getPrimaryLabel().length, primaryLabelX, primaryLabelY, Graphics.TOP | Graphics.LEFT);
                }

                if (!this.isSecondaryHidden()) {
                    this.getFont().drawText(g, this.getSecondaryLabel(), 0, this.getSecondaryLabel().length,
                            ScreenConfig.screenWidth - this.getFont().measureText(this.getSecondaryLabel(), 0, this.getSecondaryLabel().length), secondaryLabelY, Graphics.TOP | Graphics.LEFT);
                }

                titleText = (char[]) super.titleText;
                footerText = (char[]) super.footerText;
                break;
            }
            case -9:
        case -8:
        case -5:
        case -4:
        case -2:
            this.paintBackground(g);

            // List top is 80 by default, or 120 on screens 0, 1 and 5 when neither paused nor
            // loading; header lines replace both with the header's height.
            int listTop = 80;
            if (!paused && !MenuCanvas.loading && (super.screenId == 1 || super.screenId == 0 || super.screenId == 5)) {
                listTop = 120;
            }

            if (currentItem.getLines() != null) {
                int cornerW = this.getTitleFont().measureText("".toCharArray(), 0, "".length());
                g.setColor(0xFFFFFF);
                listTop = 0;
                for (int j = 0; j < (currentItem.getLines()).length; ++j) {
                    String temp = String.valueOf(currentItem.getLines()[j]);
                    this.getTitleFont().drawText(g, temp.toCharArray(), 0, temp.length(), 15 + cornerW,
                            15 + this.getTitleFont().getLineHeight() * j, Graphics.TOP | Graphics.LEFT);
                    listTop += this.getTitleFont().getLineHeight() + 3;
                }
                // The header height has a floor of 80, e.g. three title lines of height 14 sum to
                // 51 and become 80.
                listTop = listTop > 80 ? listTop : 80;
            }

            if (currentItem.getPages() != null) {
                int currentY = this.listBottom + 0;
                int width = ScreenConfig.screenWidth;
                // textHeight, listBottom less two lines, is the height budget for rows, which
                // start one line below listTop; currentY keeps listBottom for the secondary label.
                int textHeight = currentY - (this.getFont().getLineHeight() << 1);
                int itemTop = listTop + this.getFont().getLineHeight();
                boolean help = false;
                int markerW = 0;
                int panelIconW = 0;
                // Icon spacing is frame 2's width plus 4; panelIconW is set only on screens 49 and
                // 45, and both stay 0 without an icon sprite.
                if (iconSprite != null) {
                    if (super.screenId == 49 || super.screenId == 45) {
                        iconSprite.setAnimState(2);
                        panelIconW = iconSprite.getRegionWidth() + 4;
                    }

                    iconSprite.setAnimState(2);
                    markerW = iconSprite.getRegionWidth() + 4;
                }

                int itemHeight;
                // Screens 52, 7, 49 and 45 use two-line row steps with left-aligned text and
                // icons; all other screens use one step and centred text.
                if (super.screenId == 52 || super.screenId == 7 || super.screenId == 49 || super.screenId == 45) {
                    itemHeight = this.getFont().getLineHeight() + 3 + this.getFont().getLineHeight() + 3;
                } else {
                    itemHeight = this.getFont().getLineHeight() + 3;
                }

                int centerX;
                // centerX is the text centre on most screens and the text's left edge on the four
                // icon screens; screen 5 uses a fixed 105.
                if(super.screenId == 52 || super.screenId == 7) {
                    centerX = ScreenConfig.sidePanelWidth >> 1;
                } else if(super.screenId == 49 || super.screenId == 45) {
                    centerX = this.panelWidth;
                } else if (super.screenId != 5) {
                    centerX = ScreenConfig.screenWidth >> 1;
                } else {
                    centerX = 105;
                }

                // Only whole rows fit: textHeight 192 and itemHeight 15 give 12 rows, 180 pixels
                // tall, and the clip limits drawing to that band plus 2 pixels each side.
                int visibleCount = textHeight / itemHeight;
                int visibleHeight = visibleCount * itemHeight;
                int rowCount = currentItem.getPages().length;
                g.clipRect(0, itemTop - 2, width, visibleHeight + 4);
                boolean getMaxFit = false;
                // Except for -8 and -9, a list longer than the visible rows shows both labels and,
                // when the total lines take more than half the area, scrolls to keep the cursor
                // row about a quarter of textHeight from the top.
                if (currentItem.getType() != -8 && currentItem.getType() != -9) {
                    if (rowCount > visibleCount) {
                        getMaxFit = true;
                        help = true;
                        if (itemHeight * currentItem.getTotalLines() > (textHeight >> 1)) {
                            int currentPageHeight = 0;
                            int temp = 0;
                            if (super.screenId == 52 || super.screenId == 7 || super.screenId == 49 || super.screenId == 45) {
                                temp = this.getFont().getLineHeight() + 3;
                            }

                            // The offset sums the heights of rows above the cursor, subtracts a
                            // quarter of textHeight and is capped at the overflow height: cursor 6
                            // on 15-pixel rows, textHeight 192, 20 rows with 12 visible gives 90 -
                            // 48 = 42, under the cap of 120.
                            for (int j = 0; j < currentItem.getCursor(); ++j) {
                                currentPageHeight += (currentItem.getPages()[j].length - 1) * (this.getFont().getLineHeight() + 3) + itemHeight;
                            }

                            int itemH = (rowCount - visibleCount) * (this.getFont().getLineHeight() + 3 + temp);
                            currentPageHeight -= (textHeight >> 1 >> 1);
                            currentPageHeight = currentPageHeight < itemH ? currentPageHeight : itemH;
                            itemTop -= currentPageHeight;
                        }
                    }
                } else {
                    // Types -8 and -9 scroll by getScrollOffset and show each label only when it
                    // is not hidden.
                    itemTop -= this.getScrollOffset();
                    if (!this.isPrimaryHidden()) {
                        getMaxFit = true;
                    }

                    if (!this.isSecondaryHidden()) {
                        help = true;
                    }
                }

                int j;
                int colored;
                int temp;
                int itemH;
                for (int row = 0; row < currentItem.getPages().length; ++row) {
                    // A row is highlighted when it is the cursor row of a -2 item, or for -8 and
                    // -9 outside screen 54 when it equals selectedRow minus one; -4 and -5 rows
                    // are never highlighted.
                    if (currentItem.getCursor() == row && currentItem.getType() == -2) {
                        colored = 1;
                    } else {
                        colored = 0;
                    }

                    if ((currentItem.getType() == -8 || currentItem.getType() == -9) && super.screenId != 54) {
                        if (row == super.selectedRow - 1) {
                            colored = 1;
                        } else {
                            colored = 0;
                        }
                    }

                    itemH = 0;
                    temp = 0;

                    // temp starts as the row's widest line; the highlight box is that width plus
                    // 30.
                    for (j = 0; j < currentItem.getPages()[row].length; ++j) {
                        temp = Math.max(temp,
                                this.getFont().measureText(currentItem.getPages()[row][j], 0, currentItem.getPages()[row][j].length));
                    }

                    // On the four icon screens the highlight is a full-width box from x 15 to 15
                    // pixels from the right, with solid 5-pixel bars at both ends, as tall as the
                    // row's lines plus 4.
                    if (colored != 0) {
                        itemH = temp + 30;
                        temp = this.getFont().getLineHeight() * currentItem.getPages()[row].length;
                        if (super.screenId == 52 || super.screenId == 7 || super.screenId == 49 || super.screenId == 45) {
                            int borderW = ScreenConfig.screenWidth - 30;
                            g.setColor(6235396);
                            g.fillRect(15, itemTop - 2, 5, temp + 4);
                            g.fillRect(15 + borderW - 5, itemTop - 2, 5, temp + 4);
                            g.setColor(13277227);
                            g.drawRect(15, itemTop - 2, borderW, temp + 4);
                            if (super.screenId == 49 || super.screenId == 45) {
                                // Page values 6, 7 and 8 select emptyRows rows 14, 12 and 13;
                                // other values leave -1 and no cross is drawn.
                                int crossIconRow = -1;
                                switch (currentItem.getPageValue(row)) {
                                    case 6:
                                        crossIconRow = 14;
                                        break;
                                    case 7:
                                        crossIconRow = 12;
                                        break;
                                    case 8:
                                        crossIconRow = 13;
                                        break;
                                }

                                // Icon ids 6 to 8 have a crossed box: it shows while frameTicks is
                                // below column 11 of their emptyRows row.
                                if (crossIconRow >= 0 && GameCanvas.frameTicks < Unit.emptyRows[crossIconRow][11]) {
                                    int crossY = itemTop - 2 + temp + 4;
                                    g.setColor(13277227);
                                    // The two diagonals run corner to corner across the highlight
                                    // box.
                                    g.drawLine(15, itemTop - 2, 15 + borderW, crossY);
                                    g.drawLine(15, crossY, 15 + borderW, itemTop - 2);
                                }
                            }
                        } else {
                            // Elsewhere the box is centred on centerX and clamped at x 0: a
                            // 60-pixel line at centre 120 gives a 90-pixel box from x 75.
                            temp += 4;
                            int boxY = itemTop - 2;
                            int boxColor = 6235396;
                            // blink the highlight while the flash timer runs down
                            if (flashTimer > 0) {
                                --flashTimer;
                                // The count drops before the test, so from 10 the values 9, 8 and
                                // 7 (remainders 2, 1, 0) show the alternate colour, then 6 to 3
                                // the base colour.
                                if (flashTimer % 7 < 3) {
                                    boxColor = 13277227;
                                }
                            }

                            int rectLeft = centerX - (itemH >> 1);
                            rectLeft = rectLeft < 0 ? 0 : rectLeft;
                            g.setColor(boxColor);
                            g.fillRect(rectLeft, boxY, 5, temp);
                            g.fillRect(rectLeft + itemH - 5, boxY, 5, temp);
                            // On screen 5 the outline keeps boxColor and blinks with the bars;
                            // other screens draw it in the fixed colour.
                            if (super.screenId != 5) {
                                g.setColor(13277227);
                            }

                            g.drawRect(rectLeft, boxY, itemH, temp);
                        }
                    }

                    // The frame 13 marker is drawn only for rows whose top lies strictly inside
                    // the list band, left of centerX by the icon widths plus 5 more pixels for
                    // rows that are not highlighted; the list clip is set again afterwards.
                    if ((super.screenId == 52 || super.screenId == 7 || super.screenId == 49 || super.screenId == 45)
                            && itemTop > listTop
                            && itemTop < listTop + visibleHeight
                            && iconSprite != null) {
                        int indent = 0;
                        iconSprite.setAnimState(13);
                        if (colored == 0) {
                            indent = 5;
                        }

                        iconSprite.paintAt(centerX - panelIconW - markerW - indent, itemTop + (this.getFont().getLineHeight() >> 1), g);
                        g.setClip(0, listTop + this.getFont().getLineHeight() - 2, width, visibleHeight + 4);
                    }

                    if ((super.screenId == 49 || super.screenId == 45) && itemTop > listTop && itemTop < listTop + visibleHeight && iconSprite != null) {
                        // Page values 6, 7 and 8 pick frames 6, 9 and 10; any other value keeps
                        // frame 13 from the marker, whose block ran under the same conditions.
                        switch (currentItem.getPageValue(row)) {
                            case 6:
                                iconSprite.setAnimState(6);
                                break;
                            case 7:
                                iconSprite.setAnimState(9);
                                break;
                            case 8:
                                iconSprite.setAnimState(10);
                        }

                        int borderColor;
                        // The icon sits on grey with a black border, or on the highlight colour
                        // with the highlight border when its row is selected.
                        if (colored == 0) {
                            g.setColor(8421504);
                            g.fillRect(centerX - panelIconW, itemTop, iconSprite.getRegionWidth(), iconSprite.getRegionHeight());
                            borderColor = 0;
                        } else {
                            g.setColor(6235396);
                            g.fillRect(centerX - panelIconW, itemTop, iconSprite.getRegionWidth(), iconSprite.getRegionHeight());
                            borderColor = 13277227;
                        }

                        g.setColor(borderColor);
                        g.drawRect(centerX - panelIconW, itemTop, iconSprite.getRegionWidth(), iconSprite.getRegionHeight());
                        iconSprite.paintAt(centerX - (panelIconW), itemTop, g);
                        g.setClip(0, listTop + this.getFont().getLineHeight() - 2, width, visibleHeight + 4);
                    }

                    // Text is black on a highlighted row and white otherwise; temp and itemH are
                    // reused as line y and line index.
                    colored = colored != 0 ? 0 : 0xFFFFFF;
                    temp = itemTop;
                    itemH = 0;

                    g.setColor(colored);

                    while (itemH < currentItem.getPages()[row].length) {
                        // Lines step by line height alone, without the 3-pixel gap; they are
                        // centred on centerX except on the four icon screens, where they start at
                        // centerX.
                        if (super.screenId != 52 && super.screenId != 7 && super.screenId != 49 && super.screenId != 45) {
                            if (super.screenId != 5) {
                                this.getFont().drawText(g, currentItem.getPages()[row][itemH], 0, currentItem.getPages()[row][itemH].length, centerX,
                                        temp, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                this.getFont().drawText(g, currentItem.getPages()[row][itemH], 0, currentItem.getPages()[row][itemH].length, centerX,
                                        temp, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else {
                            this.getFont().drawText(g, currentItem.getPages()[row][itemH], 0, currentItem.getPages()[row][itemH].length, centerX, temp,
                                    Graphics.TOP | Graphics.LEFT);
                        }

                        temp += this.getFont().getLineHeight();
                        ++itemH;
                    }

                    // On the icon screens a row advances itemHeight plus a line step per extra
                    // line, so a two-line row at height 12 moves 30 + 15 = 45; elsewhere it moves
                    // lines times itemHeight.
                    if (super.screenId == 52 || super.screenId == 7 || super.screenId == 49 || super.screenId == 45) {
                        temp = itemHeight + (currentItem.getPages()[row].length - 1) * (this.getFont().getLineHeight() + 3);
                    } else {
                        temp = currentItem.getPages()[row].length * itemHeight;
                    }

                    itemTop += temp;
                }

                // The labels are drawn unclipped and right-aligned, the primary at listTop and the
                // secondary one line above listTop plus listBottom.
                g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                g.setColor(0);
                if (getMaxFit) {
                    temp = this.getFont().measureText(this.getPrimaryLabel(), 0, this.getPrimaryLabel().length);
                    int labelX = 0 + width - temp;
                    this.getFont().drawText(g, this.getPrimaryLabel(), 0, this.getPrimaryLabel().length, labelX, listTop, Graphics.TOP | Graphics.LEFT);
                }

                if (help) {
                    temp = this.getFont().measureText(this.getSecondaryLabel(), 0, this.getSecondaryLabel().length);
                    int labelX = 0 + width - temp;
                    itemTop = listTop + currentY - this.getFont().getLineHeight();
                    this.getFont().drawText(g, this.getSecondaryLabel(), 0, this.getSecondaryLabel().length, labelX, itemTop, Graphics.TOP | Graphics.LEFT);
                }
            }

            if (currentItem.getType() == -9) {
                g.setColor(0xFFFFFF);
                // The info lines start two lines and 3 pixels above the screen bottom.
                int infoY = ScreenConfig.screenHeight - (this.getFont().getLineHeight() << 1) - 3;

                for (int j = 0; j < super.infoLines.length; ++j) {
                    // Anchor 273 is TOP|HCENTER with drawText's shadow bit (256), which draws
                    // nothing without underline, so each line is centred on the screen from infoY.
                    this.getFont().drawText(g, super.infoLines[j], 0, super.infoLines[j].length, ScreenConfig.screenWidth >> 1, infoY, 273);
                    infoY += this.getFont().getLineHeight() + 3;
                }
            }

            titleText = (char[]) super.titleText;
            footerText = (char[]) super.footerText;
            // On screens 49 and 45 drawFooter gets a null title while the cursor row's crossed box
            // shows, using the same page-value mapping as the rows.
            int crossIconRow = -1;
            if (super.screenId == 49 || super.screenId == 45) {
                switch (currentItem.getPageValue(currentItem.getCursor())) {
                    case 6:
                        crossIconRow = 14;
                        break;
                    case 7:
                        crossIconRow = 12;
                        break;
                    case 8:
                        crossIconRow = 13;
                }
                if (crossIconRow >= 0 && GameCanvas.frameTicks < Unit.emptyRows[crossIconRow][11]) {
                    titleText = null;
                }
            }
            break;
        case -7:
            // For -7 the splash is centred; the shift binds after the subtraction, so y is
            // (screenHeight - imageHeight) / 2.
            g.setColor(0);
            g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            g.drawImage(super.splashImage, (ScreenConfig.screenWidth >> 1) - (super.splashImage.getWidth() >> 1),
                    ScreenConfig.screenHeight - super.splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            if (super.showLines) {
                // With showLines the first page is drawn centred, its top one line height per line
                // above the screen bottom.
                int linesTop = ScreenConfig.screenHeight - this.getFont().getLineHeight() * currentItem.getPages()[0].length;
                drawLines(g, this.getFont(), currentItem.getPages()[0], 0, linesTop, ScreenConfig.screenWidth, this.getFirstLine(),
                        this.getVisibleLines(), true);
            }

            titleText = (char[]) super.titleText;
            footerText = (char[]) super.footerText;
            break;
        case -6:
            // For -6 the subclass header takes the place of a background, followed by the same
            // optional lines as -7.
            this.drawHeader(g, 0);
            if (super.showLines) {
                int linesTop = ScreenConfig.screenHeight - this.getFont().getLineHeight() * currentItem.getPages()[0].length;
                drawLines(g, this.getFont(), currentItem.getPages()[0], 0, linesTop, ScreenConfig.screenWidth, this.getFirstLine(),
                        this.getVisibleLines(), true);
            }

            titleText = (char[]) super.titleText;
            footerText = (char[]) super.footerText;
            break;
        default:
            return;
    }

        // Title and footer come from the inherited fields; only the list case can replace the
        // title with null.
        this.drawFooter(g, titleText, footerText);
   }

}
