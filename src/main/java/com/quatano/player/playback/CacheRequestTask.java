/*
 * Runnable that calls requestData on its owner, used to resume downloading after a completed
 * segment.
 */
package com.quatano.player.playback;

class CacheRequestTask implements  Runnable{
    private  final CacheRecordPlayback owner;
    CacheRequestTask(CacheRecordPlayback owner){
        this.owner =owner;
    }

    @Override
    public void run() {
        this.owner.requestData();
    }
}
