/*
 * Runs the provider's decode loop as a Runnable; any exception ends the task and is only logged
 * under a fixed decode tag.
 */
package com.quatano.player;

import android.util.Log;

class MtsDecodeTask implements Runnable {

    final MtsDataProvider provider;

    MtsDecodeTask(MtsDataProvider provider) {
        this.provider = provider;
    }

    @Override
    public void run() {
        try {
            provider.decodeLoop();
        } catch (Exception ex) {
            Log.e("decode", ex.toString());
        }
    }
}
