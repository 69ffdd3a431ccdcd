package app.handler;

import android.os.Message;

/**
 * Receives the messages of a {@link WeakHandler}.
 */
public interface MessageTarget {
    void handleMessage(Message msg);
}
