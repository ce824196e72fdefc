/*
 * Runnable that runs its CssDataProvider's decodeLoop on the executing thread.
 */
package com.quatano.player;

class CssReadTask implements Runnable {

	final CssDataProvider provider;

	CssReadTask(CssDataProvider cssDataProvider) {
		provider = cssDataProvider;
	}

	@Override
	public void run() {
		provider.decodeLoop();
	}
}
