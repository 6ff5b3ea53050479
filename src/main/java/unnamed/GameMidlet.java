/*
 * Hands MIDlet lifecycle events to one shared GameCanvas. The constructor records the only
 * instance and the canvas, then makes the canvas the current display. pauseApp, startApp and
 * destroyApp each forward to the matching canvas callback, so the canvas must be passed in before
 * the platform calls any of them.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet {
  public static GameMidlet getInstance() {
    return instance;
  }

  public void pauseApp() {
    GameMidlet.canvas.onPause();
  }

  public void startApp() {
    GameMidlet.canvas.onStart();
  }

  public void destroyApp(boolean unconditional) {
    GameMidlet.canvas.onDestroy();
  }

  public GameMidlet(GameCanvas canvas) {
    GameMidlet.instance = this;
    GameMidlet.canvas = canvas;
    Display.getDisplay(this).setCurrent(GameMidlet.canvas);
  }

  private static GameMidlet instance;
  private static GameCanvas canvas;
}
