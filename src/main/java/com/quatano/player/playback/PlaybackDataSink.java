/*
 * Forwards each byte array the connection delivers straight to the playback data listener, without
 * copying or parsing it.
 */
package com.quatano.player.playback;

class PlaybackDataSink implements ByteSink {

    final PlaybackClient owner;
    final PlaybackClient.IDataListener listener;

    PlaybackDataSink(PlaybackClient owner, PlaybackClient.IDataListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void accept(byte[] data) {
        listener.onData(data);
    }
}
