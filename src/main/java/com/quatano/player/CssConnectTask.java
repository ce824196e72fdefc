/*
 * Runnable that calls startReconnect on its CssDataProvider when run.
 */
package com.quatano.player;

/**
 * @see CssDataProvider
 * */
class CssConnectTask implements Runnable {
	
	final CssDataProvider provider;

	CssConnectTask(CssDataProvider cssDataProvider) {
		provider = cssDataProvider;
	}

	@Override
	public void run() {
		provider.startReconnect();
	}
}
