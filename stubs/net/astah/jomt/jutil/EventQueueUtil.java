// Stand-in for the vendor's event queue helper, which no registry serves: the three calls the
// library makes, over java.awt.EventQueue.
package net.astah.jomt.jutil;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

public final class EventQueueUtil {

	private EventQueueUtil() {
	}

	/** Runs at once when called on the dispatch thread, else waits for the dispatch thread to run it. */
	public static void invokeAndWait(Runnable runnable) throws InterruptedException, InvocationTargetException {
		if (EventQueue.isDispatchThread()) {
			runnable.run();
		} else {
			EventQueue.invokeAndWait(runnable);
		}
	}

	public static void invokeLater(Runnable runnable) {
		EventQueue.invokeLater(runnable);
	}

	public static boolean isDispatchThread() {
		return EventQueue.isDispatchThread();
	}
}
