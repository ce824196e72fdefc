/*
 * Runnable that calls startReconnect on its CssDataProvider when run.
 */
package com.quatano.player;

class CssRetryTask implements Runnable {
	
	final CssDataProvider provider;

	CssRetryTask(CssDataProvider cssDataProvider) {
		provider = cssDataProvider;
	}

	@Override
	public void run() {
		provider.startReconnect();
	}
}
