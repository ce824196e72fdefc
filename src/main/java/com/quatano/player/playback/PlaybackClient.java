/*
 * Sends requests to a recorder's record.do endpoint. queryRecords POSTs a JSON record query and
 * passes the parsed reply to a message listener. playback POSTs a JSON playback command and passes
 * the response bytes to a data listener. Both return the ConnectClient running the request, or
 * null when an argument is null, and both use the state listener given to the constructor.
 */
package com.quatano.player.playback;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.quatano.player.playback.msg.IPlaybackMsg;
import com.quatano.player.playback.msg.PlaybackCmd;
import com.quatano.player.playback.msg.QueryRecordsCmd;

public class PlaybackClient {

    private String host;
    private int port;
    /**
     * The two %s placeholders are filled with host and then port when a request is built, and
     * record or playback follows the question mark.
     */
    private final String baseUrl = "http://%s:%s/cgi/record.do?";
    /**
     * Formatting with baseUrl as the argument keeps its two %s placeholders for the later format
     * call.
     */
    private final String recordUrl = String.format("%srecord", baseUrl);
    private final String playbackUrl = String.format("%splayback", baseUrl);

    private ConnectClient.IStateListener stateListener;

    public PlaybackClient(String host, int port, ConnectClient.IStateListener stateListener) {
        this.host = host;
        this.port = port;
        this.stateListener = stateListener;
    }

    /**
     * Returns null only for a null command or listener. An exception while encoding or connecting
     * is swallowed, and the client is still returned.
     */
    public ConnectClient playback(PlaybackCmd playbackCmd, IDataListener dataListener) {
        if (dataListener == null || playbackCmd == null) {
            return null;
        }
        final ConnectClient connectClient = new ConnectClient();
        try {
            String url = String.format(playbackUrl, host, port);
            String jsonMsg = JSON.toJSONString(playbackCmd);
            Log.e("Playback msg:", jsonMsg);
            byte[] data = jsonMsg.getBytes("UTF8");
            connectClient.streaming = true;
            connectClient.connect(url, data, stateListener, new PlaybackDataSink(this, dataListener), false);
        } catch (Exception ex) {

        }
        return connectClient;
    }

    /**
     * 回放查询
     */
    public ConnectClient queryRecords(QueryRecordsCmd queryCmd, IPlaybackMsgListener msgListener) {
        if (queryCmd == null || msgListener == null) {
            return null;
        }
        final ConnectClient connectClient = new ConnectClient();
        try {
            String url = String.format(recordUrl, host, port);
            String body = JSON.toJSONString(queryCmd);
            Log.e("", body);
            byte[] data = body.getBytes("UTF8");

            // The sink receives the client itself so it can dispose the client once the reply is
            // handled.
            connectClient.connect(url, data, stateListener, new QueryRecordsSink(this, msgListener, connectClient), false);
        } catch (Exception ex) {

        }
        return connectClient;
    }

    public static interface IPlaybackMsgListener {
        /**
         * 消息
         */
        void onMsg(IPlaybackMsg msg);

    }

    public static interface IDataListener {
        void onData(byte[] frameData);
    }
}
