package unnamed;

import java.util.Vector;

/**
 * Receives the results of the background calls. BitmapFont implements it as a queue whose
 * dispatch hands each queued result on to another handler, the game canvas, on the game thread.
 */
public interface CallHandler {
    void onProgress(int call, int count);

    void onPosition(int call, int rank);

    void onList(int call, Vector rows);

    void onText(int call, String text);

    void onTextPair(int call, String first, String second);

    void onTextValue(int call, String label, int value);

    void onEntry(int call, int rank, String text);

    void onStatus(int call, int value, String text);

    void onViewEvent(int call, BitmapFont table, String title, int count);

    void onReady(int call);

    void onDone(int call);

    void onMessage(String text);

    void onBegin(int call);

    void onEnd(int call);
}
