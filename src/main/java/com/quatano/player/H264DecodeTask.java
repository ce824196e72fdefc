/*
 * Runs the provider's decode loop as a Runnable, and logs any exception under the provider's tag
 * with a decode suffix so the task ends instead of the thread failing.
 */
package com.quatano.player;

import android.util.Log;

class H264DecodeTask implements Runnable {

    final H264DataProvider provider;

    H264DecodeTask(H264DataProvider provider) {
        this.provider = provider;
    }

    @Override
    public void run() {
        try {
            provider.decodeLoop();
        } catch (Exception ex) {
            Log.e(provider.tag + ",decode", ex.toString());
        }
    }
}
