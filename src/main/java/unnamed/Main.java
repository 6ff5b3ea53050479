package unnamed;

/**
 * The MIDlet that the phone starts: it makes the game's canvas, which GameMidlet shows.
 */
public final class Main extends GameMidlet {
    public Main() {
        super(new PlayCanvas());
    }
}
