/*
 * Holds back messages that arrive while no Activity is attached and replays them once one is.
 * pause() clears the Activity, after which handleMessage() copies each incoming message into a
 * buffer. resume() stores the new Activity and re-sends the buffered messages in arrival order.
 * Subclasses act on messages only through processMessage(), which always receives a non-null
 * Activity.
 */
package torvinor.apk.Menu.WebService;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PauseHandler extends Handler {
	private Activity activity;
	private final List<Message> messageQueueBuffer
		= Collections.synchronizedList(new ArrayList<Message>());

	final synchronized public void resume(final Activity activity) {
		this.activity = activity;
		while (messageQueueBuffer.size() > 0) {
			Message msg = messageQueueBuffer.get(0);
			messageQueueBuffer.remove(0);
			sendMessage(msg);
		}
	}

	final synchronized public void pause() {
		this.activity = null;
	}

	@Override
	final synchronized public void handleMessage(final Message message) {
		if (activity == null) {
			// A copy is kept because the Looper recycles the original Message once handleMessage
			// returns.
			final Message msg = new Message();
			msg.copyFrom(message);
			messageQueueBuffer.add(msg);
		} else {
			processMessage(activity, message);
		}
	}

	protected abstract void processMessage(final Activity activity,
										   final Message message);
}
