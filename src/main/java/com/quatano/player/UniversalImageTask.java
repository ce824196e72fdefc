/*
 * Wraps the provider's image fetch in a Runnable so it can run on another thread.
 */
package com.quatano.player;

class UniversalImageTask implements Runnable {

    final UniversalDataProvider provider;

    UniversalImageTask(UniversalDataProvider provider) {
        this.provider = provider;
    }

    @Override
    public void run() {
        provider.getImage();
    }
}
