/*
 * Holds the settings and listeners for one HTTP POST that ConnectTask runs on a daemon thread.
 * connect stores the body, listener, sink and streaming mode, then starts that thread. The task
 * reports progress through notifyState and passes data to deliver. The thread field also serves as
 * a stop signal: the task stops reading once the field no longer matches the thread it captured.
 */
package com.quatano.player.playback;

import java.net.HttpURLConnection;

public class ConnectClient {

    public static enum ClientStatez {
        Unkown,
        Connecting,
        Connected,
        DisConnected,
        Disposed,
        Complete
    }

    public static interface IStateListener {
        void onStateChange(ClientStatez state, Object detail);
    }

    /**
     * True hands each chunk to the sink as it is read; false collects the whole body and delivers
     * it once.
     */
    boolean streaming;

    ConnectClient.IStateListener stateListener;
    ByteSink sink;
    byte[] requestBody;
    Thread thread;
    final String tag = getClass().getSimpleName();

    /**
     * Timeouts in milliseconds applied to the connection by ConnectTask.
     */
    final int connectTimeout = 10000;
    final int readTimeout = 15000;
    HttpURLConnection connection = null;

    public void connect(String url, byte[] requestBody, ConnectClient.IStateListener stateListener, ByteSink sink, boolean streaming) {
        this.streaming = streaming;
        this.sink = sink;
        this.stateListener = stateListener;
        this.requestBody = requestBody;
        startConnection(url);
    }

    /**
     * Copies the listener to a local once, so the null check and the call use the same reference.
     */
    final void notifyState(ConnectClient.ClientStatez state, Object detail) {
        final ConnectClient.IStateListener stateListener = this.stateListener;
        if (stateListener != null) {
            stateListener.onStateChange(state, detail);
        }
    }

    void deliver(byte[] packet) {
        final ByteSink sink = this.sink;
        if (sink != null) {
            sink.accept(packet);
        }
    }

    private void startConnection(String url) {
        Runnable connectTask = new ConnectTask(this, url);
        thread = new Thread(connectTask);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Nulling thread makes the running task stop before its next read; listeners then get
     * Disposed.
     */
    public void dispose() {
        thread = null;
        if (this.connection != null) {
            this.connection.disconnect();
        }
        notifyState(ConnectClient.ClientStatez.Disposed, null);
    }
}
