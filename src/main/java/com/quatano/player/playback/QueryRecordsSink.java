/*
 * Turns a record-query reply into a QueryRecordsRet. The bytes are decoded as UTF-8 JSON and
 * parsed, the result goes to the listener, and the connection is disposed in both outcomes so its
 * read thread stops. A decoding or parse failure disposes the connection without notifying the
 * listener.
 */
package com.quatano.player.playback;

import com.alibaba.fastjson.JSON;
import com.quatano.player.playback.msg.QueryRecordsRet;

class QueryRecordsSink implements ByteSink {

    final PlaybackClient owner;
    final PlaybackClient.IPlaybackMsgListener listener;
    final ConnectClient connection;

    QueryRecordsSink(PlaybackClient owner, PlaybackClient.IPlaybackMsgListener listener, ConnectClient connection) {
        this.owner = owner;
        this.listener = listener;
        this.connection = connection;
    }

    @Override
    public void accept(byte[] data) {
        try {
            String jsonStr = new String(data, "UTF8");
            QueryRecordsRet ret = JSON.parseObject(jsonStr, QueryRecordsRet.class);
            if (listener != null) {
                listener.onMsg(ret);
            }
            // Disposing here stops any further reads once the single reply has been handled.
            connection.dispose();
        } catch (Exception ex) {
            connection.dispose();
        }
    }
}
