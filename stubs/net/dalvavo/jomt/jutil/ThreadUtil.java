// Replacement for this project of the maker's library net.dalvavo.jomt.jutil: work on the AWT event
// thread.
package net.dalvavo.jomt.jutil;

import java.awt.EventQueue;

public class ThreadUtil {

	/**
	 * Always runs the task later on the event thread, even when called there.
	 */
	public static void execute(Runnable task) {
		EventQueue.invokeLater(task);
	}

	public static boolean isEventThread() {
		return EventQueue.isDispatchThread();
	}

	/**
	 * Runs the task at once when on the event thread, otherwise later there.
	 */
	public static void runOnEventThread(Runnable task) {
		if (isEventThread()) {
			task.run();
		} else {
			EventQueue.invokeLater(task);
		}
	}
}
