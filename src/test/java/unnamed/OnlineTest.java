/*
 * Runs the game's online calls against a local Python score server on port 8765. A fresh server is
 * started inside each test that needs one, and stopServer ends it after every test. startServer
 * finds the real interpreter path, launches the server with its output in target/score_server.log,
 * and polls the port until a connection succeeds. Each check method runs inside the emulator
 * through Phone.run and drives the canvas by ticking it until the expected info line appears. The
 * unreachable test runs its first check before any server exists, then starts one and checks that
 * the kept score is sent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/** The game's online calls against the stand-in score server, stubs/score_server.py. */
public class OnlineTest {
    /**
     * Set by startServer; it is null when no server runs, and then stopServer does nothing.
     */
    private Process server;

    /** Starts the stand-in on game.jad's port, fresh for each test, and waits until it listens. */
    private void startServer() throws Exception {
        // python3 may be a launcher script: start the interpreter itself so that destroy stops it.
        Process which = new ProcessBuilder("python3", "-c", "import sys; print(sys.executable)").start();
        // The first output line is the interpreter's own path, printed by the helper process.
        String python = new BufferedReader(new InputStreamReader(which.getInputStream())).readLine();
        which.waitFor();
        server = new ProcessBuilder(python, "stubs/score_server.py", "8765").redirectErrorStream(true)
                .redirectOutput(new File("target/score_server.log")).start();
        // Tries up to 100 times, 50 ms apart (about five seconds), until a connection opens;
        // try-with-resources closes the probe socket at once.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", 8765)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("the stand-in did not start");
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            // Waiting after destroy frees the port before the next test starts its own server.
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    /** Inside the emulator: ticks the canvas until the score screen's info lines start with text. */
    static void tickUntilInfo(PlayCanvas c, String text) throws InterruptedException {
        // Up to 200 ticks 20 ms apart, about four seconds; it returns only when the first info
        // line matches and pendingCalls is 0, so no call is still pending.
        for (int i = 0; i < 200; i++) {
            c.tick();
            if (c.infoLines.length > 0 && text.equals(new String(c.infoLines[0])) && c.pendingCalls == 0) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + text + " on the score screen");
    }

    static String row(PlayCanvas c, int i) {
        return new String(c.item.getPages()[i][0]);
    }

    @Test
    public void sentScoresComeBackRankedOnTheScoreScreen() throws Throwable {
        startServer();
        Phone.run(OnlineTest.class, "checkScores");
    }

    public static void checkScores() throws InterruptedException {
        PlayCanvas c = Phone.canvas();
        // -1 marks no unsent score (checkResent expects it after a resend), so no earlier score
        // goes into this table.
        c.unsentScore = -1;
        c.showMain();
        c.submitScore(300);
        c.submitScore(700);
        // Two DOWN presses and FIRE choose the third main-menu row, which must open the score
        // screen.
        int down = c.getKeyCode(javax.microedition.lcdui.Canvas.DOWN);
        c.keyPressed(down);
        c.keyPressed(down);
        c.keyPressed(c.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        assertEquals(PlayCanvas.SCORES, c.screenId);
        tickUntilInfo(c, "2 SCORES");
        assertEquals(-9, c.item.getType());
        // Rows come back ranked, with the higher score first: 700 above 300.
        assertEquals("1 player 700", row(c, 0));
        assertEquals("2 player 300", row(c, 1));
        assertEquals("YOU 1", new String(c.infoLines[1]));
        c.goBack();
        assertEquals(PlayCanvas.MAIN, c.screenId);
    }

    @Test
    public void userAndRatingCallsReadTheServersAnswer() throws Throwable {
        startServer();
        Phone.run(OnlineTest.class, "checkUsers");
    }

    public static void checkUsers() {
        assertEquals(1, BitmapFont.registerUser("ace", "hi", new StringBuffer()));
        StringBuffer text = new StringBuffer();
        assertEquals(1, BitmapFont.lookupUserProp("note", text));
        assertEquals("hi", text.toString());
        assertEquals(1, BitmapFont.rateGame(4, "fun"));
    }

    @Test
    public void unreachableServerIsReportedAndTheScoreSentLater() throws Throwable {
        Phone.run(OnlineTest.class, "checkUnreachable");
        startServer();
        Phone.run(OnlineTest.class, "checkResent");
    }

    public static void checkUnreachable() throws InterruptedException {
        // With no server yet, the high-score fetch gives null.
        assertNull(BitmapFont.fetchHighScore(0, 0, "ann"));
        PlayCanvas c = Phone.canvas();
        c.showScores();
        tickUntilInfo(c, "NO SERVER");
        assertEquals("-", row(c, 0));
        c.submitScore(250);
        tickUntilInfo(c, "NOT SENT");
        // The failed score is kept in unsentScore; checkResent expects it sent when the score
        // screen opens again.
        assertEquals(250, c.unsentScore);
        c.goBack();
        assertEquals(PlayCanvas.MAIN, c.screenId);
    }

    /** Once the server answers, the score it did not take is sent and shows in the table. */
    public static void checkResent() throws InterruptedException {
        PlayCanvas c = Phone.canvas();
        c.showScores();
        tickUntilInfo(c, "1 SCORES");
        assertEquals("1 player 250", row(c, 0));
        assertEquals(-1, c.unsentScore);
        c.goBack();
    }
}
