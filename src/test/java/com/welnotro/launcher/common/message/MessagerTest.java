/*
 * Checks Messager's delivery order. Each receiver filters on a message id with a priority, and the
 * lower number is served first. A receiver that returns true ends delivery, and a run-once
 * receiver gets a single message. The log is read only after the main looper is idled.
 */
package com.welnotro.launcher.common.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class MessagerTest {

	private final List<String> log = new ArrayList<String>();

	private MessageReceiver receiver(final String name, final boolean consume) {
		return new MessageReceiver() {
			@Override
			public boolean handleMessage(Message msg) {
				log.add(name + msg.what);
				return consume;
			}
		};
	}

	@Test
	public void deliversByPriorityStopsWhenConsumedAndDropsRunOnce() {
		Messager.init(false);
		MessageReceiver late = receiver("late", false).addMessageFilter(7, 5);
		MessageReceiver early = receiver("early", false).addMessageFilter(7, 1).addMessageFilter(8, 9);
		MessageReceiver once = receiver("once", false).addMessageFilter(8, 1).setRunOnce(true);
		MessageReceiver eater = receiver("eater", true).addMessageFilter(8, 5);
		for (MessageReceiver r : new MessageReceiver[] { late, early, once, eater }) {
			Messager.addMessageReceiver(r);
		}
		Messager.sendEmptyMessage(7);
		Messager.sendEmptyMessage(9);
		Messager.sendEmptyMessage(8);
		Messager.sendEmptyMessage(8);
		shadowOf(Looper.getMainLooper()).idle();
		// Trace: 7 goes to early (1) then late (5); 9 has no receiver. The first 8 reaches once
		// (1), then eater (5), which consumes it before early (9). The second 8 skips the spent
		// once.
		assertEquals("[early7, late7, once8, eater8, eater8]", log.toString());
		for (MessageReceiver r : new MessageReceiver[] { late, early, eater }) {
			Messager.removeMessageReceiver(r);
		}
	}
}
