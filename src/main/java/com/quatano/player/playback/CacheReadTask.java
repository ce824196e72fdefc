/*
 * Runnable for the cache read thread that just calls readCacheFile on the given playback.
 */
package com.quatano.player.playback;

class CacheReadTask implements  Runnable{
      private  final   CacheRecordPlayback playback;
    CacheReadTask(CacheRecordPlayback playback){
        this.playback =playback;
    }

    @Override
    public void run() {
        playback.readCacheFile();
    }
}
