/*
 * Adapts the provider's server connection step to Runnable so it can run on its own thread.
 */
package com.quatano.player;

class H264ConnectTask implements Runnable {

    final H264DataProvider provider;

    H264ConnectTask(H264DataProvider provider) {
        this.provider = provider;
    }

    @Override
    public void run() {
        provider.beginConnToServer();
    }
}
