/*
 * Contract for a stream source: listeners, device id, start and stop, PTZ, pause, resume and frame
 * reset.
 */
package com.quatano.player;

public interface IDataProvider {
    void setPlayerListener(IPlayerListener listener);

    void setVideoListener(IVideoListener listener);

    void setDeviceId(String deviceId);

    void ptz(String action);

    void resetFrames();

    boolean start(String url, int channel, int stream, StreamTypez streamType);

    void stop();

    void onPause();

    void onResume();
}
