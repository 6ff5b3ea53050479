/*
 * Shows text in a frame on the lower half of the screen, driven once per frame by paint. start
 * sets up geometry and the font, setText supplies the characters, and beginScroll or startPause
 * open the frame. state moves from pause (2) to slide-in (3) to shown (5), and then to slide-out
 * (6) and idle (0). While the frame is shown, paint word-wraps from lineStart, reveals characters
 * according to typeMode, and marks pageFull when the frame overflows. advance either finishes
 * typing, requests the next line, or closes the frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextScroller extends ShapeEffects {
  public static BitmapFont font = null;
  public static char[] text = null;

  private static int offsetY = 0;
  public static int areaWidth = 0;
  public static int areaHeight = 0;
  public static int boxTop = 0;
  public static int cursorX = 0;
  public static int maxX = 0;
  public static int cursorY = 0;
  public static int maxY = 0;

  public static final int boxWidth = ScreenConfig.screenWidth;
  public static final int topY = ScreenConfig.halfScreenHeight;
  public static final int panelHeight = ScreenConfig.halfScreenHeight;
  public static final int textY = topY + 45;
  public static final int textWidth = boxWidth - 15;
  public static final int textBottom = topY + panelHeight - 15;

  /**
   * scrollMode 1 slides the frame and 0 switches it at once. typeMode 0 shows the whole page, 1
   * reveals one character per frame, and 2 reveals three characters per frame, drawn word by word.
   */
  public static int scrollMode = 0;
  public static int typeMode = 0;
  private static int visibleChars = 0;
  private static int cursorTimer = 0;
  public static int state = 0;
  private static int lineStart = 0;
  public static boolean active = false;
  public static boolean advanceRequested = false;
  public static boolean pageFull = false;

  private static int pauseFrames = 0;
  private static int pauseLength = 0;

  public static final void clearText() {
    lineStart = 0;
    text = null;
  }

  public static final void reset() {
    clearText();
    state = 0;
  }

  /**
   * While typing is still running it reveals everything at once. Otherwise, if text remains and
   * the page is full or still revealing, it flags the next line; failing both, it starts the
   * slide-out.
   */
  public static final void advance() {
    if (text == null || pageFull || visibleChars >= text.length || typeMode == 0) {
      if (text != null && visibleChars < text.length && (pageFull || typeMode != 0)) {
        advanceRequested = true;
      } else {
        state = 6;
      }
    } else {
      typeMode = 0;
      visibleChars = text.length;
    }
  }

  /**
   * beginScroll runs on the update after pauseFrames reaches the length. Example: a length of 3
   * counts up over 3 updates and opens the frame on the 4th.
   */
  public static final void startPause(int length) {
    state = 2;
    pauseFrames = 0;
    pauseLength = length;
  }

  public static final void beginScroll() {
    // Without start having run, the frame goes straight to idle.
    if (active) {
      state = 3;
      if (scrollMode == 1) {
        offsetY = ScreenConfig.screenHeight;
      }

      switch (typeMode) {
        case 0:
          visibleChars = text.length;
          break;
        case 1:
        case 2:
          visibleChars = 0;
          break;
        default:
      }
    } else {
      state = 0;
    }
  }

  private static void updateScroll(Graphics graphics) {
    switch (state) {
      case 2:
        if (pauseFrames >= pauseLength) {
          beginScroll();
        } else {
          pauseFrames++;
        }
        break;
      case 3:
        switch (scrollMode) {
          case 1:
            MenuCanvas.drawFrame(graphics, 0, offsetY, areaWidth, areaHeight, false);
            // Example: with boxTop at 160 each step is 16, so the slide from offsetY 320 takes 10
            // frames.
            offsetY -= boxTop / 10;

            // Once the frame reaches boxTop, control falls through to case 0 and the frame is
            // shown.
            if (offsetY <= boxTop) {
              offsetY = boxTop;
            } else {
              break;
            }
          case 0:
            state = 5;
            break;
        }
        break;
      case 5:
        MenuCanvas.drawFrame(graphics, 0, offsetY, areaWidth, areaHeight, false);
        break;
      case 6:
        switch (scrollMode) {
          case 1:
            MenuCanvas.drawFrame(graphics, 0, offsetY, areaWidth, areaHeight, false);
            offsetY += boxTop / 10;
            // Once the frame is fully off screen, control falls into case 0 and goes idle.
            if (offsetY < ScreenConfig.screenHeight) {
              return;
            }
          case 0:
            state = 0;
            break;
        }
      default:
    }
  }

  public static final void setText(char[] newText, int newTypeMode) {
    text = newText;
    typeMode = newTypeMode;
    pageFull = false;

    switch (0) {
      case 0:
        cursorY = textY;
        cursorX = 15;
        maxX = textWidth;
        maxY = textBottom;
        break;
      case 1:
        break;
    }

    // typeMode 1 starts with one character visible, and every other mode starts with all of them
    // visible.
    visibleChars = (newTypeMode == 1) ? 1 : text.length;
  }

  public static void yieldThread() {
    Thread.yield();
  }

  public static final void paint(Graphics graphics) {
    updateScroll(graphics);

    // Text is drawn only while the frame is fully shown.
    if (text != null && state == 5) {
      int endIndex = text.length;
      int y = cursorY;
      int x;
      boolean justWrapped = false;
      int leftX = x = cursorX;
      int wordStart = lineStart;
      int nextLineStart = -1;

      graphics.setClip(0, boxTop, areaWidth, areaHeight);

      if (visibleChars > endIndex) {
        visibleChars = endIndex;
      }

      for (int pos = lineStart; pos < visibleChars; pos++) {
        // Each space, and the last character, closes a word that is measured from wordStart.
        if (text[pos] == ' ' || pos == endIndex - 1) {
          int wordWidth = font.measureText(text, wordStart, pos - wordStart + 1);
          // A " *" just before this space forces a page break.
          boolean newline = pos - 2 > 0 && text[pos - 2] == ' ' && text[pos - 1] == '*';

          if (x + wordWidth > maxX || newline) {
            if (!newline) {
              // wordStart sits on the space before the word, so stepping past it keeps the new
              // line from starting with a space.
              wordStart++;
              justWrapped = true;
              y += font.getLineHeight() + 2; // 2px space between lines
              x = leftX;

              if (nextLineStart == -1) {
                nextLineStart = wordStart;
              }
            }

            // On overflow or a forced break, revealing stops before this word and the page waits
            // for advance.
            if (y + font.getLineHeight() > maxY || newline) {
              visibleChars = pos - 1;
              pageFull = true;

              break;
            }
          }

          if (typeMode == 0 || typeMode == 2) {
            font.drawChars(graphics, text, wordStart, pos + 1 - wordStart, x, y, Graphics.TOP | Graphics.LEFT);

            x += wordWidth;
            wordStart = pos;
          } else {
            wordStart = pos;
          }
        }

        if (typeMode == 1) {
          font.drawChars(graphics, text, pos, 1, x, y, Graphics.TOP | Graphics.LEFT);

          if (!justWrapped) {
            x += font.measureText(text, pos, 1) + 1;
          } else {
            justWrapped = false;
          }
        }
      }

      if (!pageFull) {
        // pisanie dalej
        if (visibleChars < endIndex) {
          // The condition is always true, so the reveal grows every frame.
          if (cursorTimer >= 0 || 0 == 0) {
            switch (typeMode) {
              case 1:
                visibleChars++;
                break;
              case 2:
                visibleChars += 3;
                break;
              default:
            }

            cursorTimer = 0;
          }
        }
      }

      // The arrow shows for 4 frames out of every 8.
      if ((ScreenConfig.frameCount % 8) < 4) {
        graphics.setClip(
            (ScreenConfig.screenWidth >> 1) - 3 + 1,
            ScreenConfig.screenHeight - 14 + 1,
            12,
            15);

        graphics.setColor(0xffffff);
        fillTriangle(
            graphics,
            (ScreenConfig.screenWidth >> 1) - 3,
            ScreenConfig.screenHeight - 14,
            (ScreenConfig.screenWidth >> 1) + 3,
            ScreenConfig.screenHeight - 14,
            (ScreenConfig.screenWidth >> 1),
            ScreenConfig.screenHeight - 10);
      }

      if (pageFull && advanceRequested) {
        advanceRequested = false;
        pageFull = false;

        // newLine
        if (wordStart + 2 < endIndex
            && text[wordStart + 1] == '*'
            && text[wordStart + 2] == ' ') {
          nextLineStart = wordStart + 3;
        }

        // lineStart moves to where the second line began, so each advance shifts the text up by
        // one line.
        lineStart = nextLineStart;

        switch (typeMode) {
          case 0:
            visibleChars = endIndex;
            break;
        }

        updateScroll(graphics);
      }

      cursorTimer++;
    }
  }

  public static void start() {
    areaWidth = boxWidth;
    areaHeight = topY;
    boxTop = panelHeight;

    // An odd screen height places the frame one pixel lower.
    if (ScreenConfig.screenHeight % 2 != 0) {
      boxTop++;
    }

    cursorY = textY;
    cursorX = 15;
    maxX = textWidth;
    maxY = textBottom;

    font = new BitmapFont(PlayCanvas.FONT_ID, false);

    scrollMode = 1;
    lineStart = 0;
    active = true;
  }
}
