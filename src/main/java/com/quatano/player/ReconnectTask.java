/*
 * Body of the reconnect thread: it waits 2000 ms, then every 6000 ms calls start with the
 * provider's saved settings, until the provider reports connected or stopped.
 */
package com.quatano.player;

import android.util.Log;

class ReconnectTask implements Runnable {
	final BaseDataProvider provider;

	ReconnectTask(BaseDataProvider provider) {
		this.provider = provider;
	}

	@Override
	public void run() {
		final Thread thisThread = provider.reconnectThread;
        int sleepTime = 2000;
		while (true) {
			provider.sleepFor(sleepTime);
			sleepTime = 6000;
			// Also ends once this thread is no longer the provider's reconnectThread.
			if (thisThread == null || !thisThread.equals(provider.reconnectThread) || provider.isStop()) {
				break;
			}
			if (provider.connected) break;
            provider.start(provider.url, provider.channel, provider.subStream, provider.streamType);
		}

		provider.reconnecting.set(false);
		provider.reconnectThread = null;
		Log.e("startReConnect", "Re play success,End Thread!");
	}
}
