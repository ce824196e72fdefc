package com.quatano.utils;

/**
 * Runs one task on a daemon thread. stop() only releases the thread: a task that calls it on its
 * own thread goes on to its end.
 */
public class ProxyThread {
	private Thread thread;

	public void start(Runnable task) {
		thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		thread = null;
	}
}
