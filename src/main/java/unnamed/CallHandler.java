package unnamed;

import java.util.Vector;

/**
 * Receives the results of the background calls. BitmapFont implements it as a queue whose
 * dispatch hands each queued result on to another handler, the game canvas, on the game thread.
 */
public interface CallHandler {
    void onProgress(int node, int ticks);

    void onPosition(int i, int j);

    void onList(int i, Vector vector);

    void onText(int i, String s);

    void onTextPair(int i, String s, String s1);

    void onTextValue(int i, String s, int j);

    void onEntry(int i, int j, String s);

    void onStatus(int i, int j, String s);

    void onViewEvent(int i, BitmapFont view, String s, int j);

    void onReady(int node);

    void onDone(int node);

    void onMessage(String s);

    void onBegin(int node);

    void onEnd(int node);
}
