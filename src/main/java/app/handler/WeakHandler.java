package app.handler;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler that holds its target weakly and passes every message on to it, so a pending
 * message does not keep a finished activity or fragment alive.
 */
public class WeakHandler extends Handler {
    private final WeakReference<MessageTarget> ref;

    public WeakHandler(MessageTarget target) {
        this.ref = new WeakReference<MessageTarget>(target);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageTarget target = ref.get();
        if (target != null) {
            target.handleMessage(msg);
        }
    }
}
