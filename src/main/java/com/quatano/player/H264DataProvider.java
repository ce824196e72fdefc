/*
 * Requests an H.264 stream through the client, fetches it over HTTP and turns it into bitmaps for
 * a video listener. start sends a play request and registers for replies, and StateChange takes
 * the returned play id and URL and starts a daemon connect thread. beginConnToServer POSTs to that
 * URL and feeds each chunk of the response to a MediaDecoder, which hands frames back through
 * onMedia. onMedia takes the first buffer after a reset as the codec header and queues video
 * frames in frameQueue. decodeLoop drains the queue, decodes each frame and copies it into one
 * shared RGB_565 bitmap, which is guarded by this object's monitor.
 */
package com.quatano.player;

import SuperSight.Phone.Common.PlayReqMsg;
import SuperSight.Phone.Common.PlayRespMsg;
import SuperSight.Phone.Common.PtzMsg;

import android.graphics.Bitmap;
import android.util.Log;

import com.quatano.client.IAndroidClient;
import com.quatano.client.IClientStatusListener;
import com.quatano.client.StatusTypez;
import com.quatano.utils.FrameCallback;
import com.quatano.utils.MediaDecoder;
import com.quatano.utils.MediaType;
import com.quatano.utils.StringUtils;
import com.quatano.utils.VideoInfo;
import com.quatano.utils.stdmedia.StdFrameTypez;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class H264DataProvider extends BaseDataProvider implements IClientStatusListener, FrameCallback {

    /**
     * Used in beginConnToServer: 20 s to establish the connection, then any single read that waits
     * longer than 5 s throws SocketTimeoutException, which is reported as Timeout.
     */
    private final int connectTimeoutMs = 20 * 1000;
    private final int readTimeoutMs = 5 * 1000;

    private IAndroidClient client;

    /**
     * playing is set by the first onMedia callback and cleared by closeConnect; while it is set,
     * startConnect and start open nothing new. stopped only goes from false to true, in stop.
     */
    AtomicBoolean playing = new AtomicBoolean(false);
    AtomicBoolean stopped = new AtomicBoolean(false);
    AtomicBoolean bitmapReady = new AtomicBoolean(false);

    FileOutputStream outputStream;
    /**
     * Given this object as its frame callback, so each chunk fed in beginConnToServer comes back
     * as frames through onMedia.
     */
    MediaDecoder mediaParser = new MediaDecoder(this, false, MediaType.StdMedia);
    /**
     * Filled by onMedia and emptied by decodeLoop; P-frames are refused once it holds more than
     * 100 entries, but I-frames are always queued.
     */
    Queue<byte[]> frameQueue = new ConcurrentLinkedQueue<>();

    Thread decodeThread;
    Thread playThread;
    Runnable decodeTask = new H264DecodeTask(this);

    String playId;
    String playUrl;

    VideoDecoder decoder = new VideoDecoder();
    private InputStream responseStream = null;
    Bitmap bitmap;

    private Thread connectThread;
    private HttpURLConnection connection = null;

    //开始渲染前先丢弃的帧数
    final int initialDropFrames = 30;
    /**
     * Reset to 30 by start and counted down in decodeLoop for each decoded frame that is neither
     * paused nor skipped; a frame is drawn only once it reaches zero, so decoded frames 1 to 29
     * are discarded and the 30th is the first shown.
     */
    int dropFrames = initialDropFrames;
    boolean headReceived;
    boolean waitingIFrame = true;

    public H264DataProvider(IAndroidClient client) {
        this.client = client;
    }

    /**
     * 刷新bitmap尺寸
     *
     * @param width
     * @param height
     */
    private synchronized void recreateBitmap(int width, int height) {
        // Synchronized on this, the same monitor as releaseBitmap and the copy in decodeLoop, so
        // the old bitmap is not recycled while a frame is being copied into it.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        // RGB_565 takes two bytes per pixel, so copyPixelsFromBuffer needs width*height*2 bytes;
        // 1280x720 needs 1,843,200.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmapReady.set(true);
    }

    /**
     * Reads the header as upper-cased UTF-8 text and picks the codec by substring: H264 keeps
     * H264; MP4, MJPEG, MJPG or JPEG select MP4; anything else, or a null buffer, falls back to
     * H264. The raw bytes also go to initDecoder, with length 0 when null.
     */
    private void handleHead(byte[] buff) {
        headReceived = true;
        String codecType = "";
        VideoCodec decodeType = VideoCodec.H264;
        if (buff != null) {
            codecType = Charset.forName("UTF8").decode(ByteBuffer.wrap(buff)).toString();
            codecType = codecType.toUpperCase();
            if (codecType.contains("H264")) decodeType = VideoCodec.H264;
            else if (codecType.contains("MP4") || codecType.contains("MJPEG") || codecType.contains("MJPG") || codecType.contains("JPEG"))
                decodeType = VideoCodec.MP4;
        }
        waitingIFrame = true;
        decoder.initDecoder(decodeType, channel, subStream, buff, buff == null ? 0 : buff.length);
        Log.e(tag, String.format("Got head:%s;Use decode type:%s", codecType, decodeType));
    }

    /**
     * Replacing connectThread makes any older beginConnToServer loop, which compares it with the
     * thread it captured, stop after its current read.
     */
    private void startConnect() {
        if (playing.get()) return;
        connectThread = new Thread(new H264ConnectTask(this));
        connectThread.setDaemon(true);
        connectThread.start();
    }


    private void closeClient() {
        if (client == null) return;
        try {

            client.removeStatusListener(this);

        } catch (Exception ex) {
            Log.e(tag + ".closeClient,client dispose,", ex.toString());
        }
    }

    /// <summary>
    /// 保持视频同步
    /// </summary>
    final void decodeLoop() {
        // stop sets decodeThread to null, which ends this loop at its next check; an empty queue
        // is polled again after 5 ms.
        Thread currThread = decodeThread;
        byte[] source;
        ByteBuffer vBuffer;
        VideoDecoder vdoDecoder;
        while (currThread != null && currThread.equals(decodeThread)) {
            source = null;
            synchronized (frameQueue) {
                if (frameQueue.size() > 0) source = frameQueue.poll();
            }
            if (source == null) {
                sleepFor(5);
                continue;
            }
            vdoDecoder = decoder;
            if (vdoDecoder == null || source.length == 0)
                continue;
            vBuffer = vdoDecoder.decode(source, 0, source.length);
            // A null result means no picture came from this call. While paused, frames are still
            // decoded but not drawn, and after releaseBitmap the bitmap is rebuilt at the
            // decoder's current size.
            if (vBuffer != null && !paused.get()) {
                if (!bitmapReady.get()) {
                    recreateBitmap(vdoDecoder.width, vdoDecoder.height);
                }
                // Frames skipped here do not count against dropFrames.
                if (shouldSkipFrame()) {
                    Log.e(tag + ".decodeLoop", "drop render");
                    continue;
                }
                if (dropFrames > 0) dropFrames--;
                // Copied under the lock that releases the bitmap, so closeConnect on the connect
                // thread waits for the copy.
                synchronized (this) {
                    if (bitmap == null || bitmap.isRecycled() || dropFrames > 0) continue;
                    bitmap.copyPixelsFromBuffer(vBuffer);
                    notifyVideo(bitmap, vdoDecoder.width, vdoDecoder.height);
                }
                waitForBuffer();
            }
        }
        Log.e(tag + ".decodeLoop", "decodeLoop end...");
    }

    private synchronized void releaseBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
            bitmapReady.set(false);
        }
    }

    /**
     * Clearing playing first lets a later reply start a new connection. Errors while disconnecting
     * or closing are ignored so resources are still released, and DisConnected is reported only
     * when stop has not run.
     */
    private void closeConnect() {
        playing.set(false);
        try {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        } catch (Exception e) {
        }
        try {
            if (responseStream != null) {
                responseStream.close();
                responseStream = null;
            }
        } catch (Exception e) {
        }
        client.removeStatusListener(this);
        releaseResources();
        if (!isStop()) {
            notifyStatus(PlayerStatusz.DisConnected);
        }
    }

    /**
     * Clearing headReceived makes the next stream's first buffer be read as its header.
     */
    private void releaseResources() {
        playId = "";
        playUrl = "";
        resetFrames();
        releaseBitmap();
        if (mediaParser != null) mediaParser.flush();
        try {
            headReceived = false;
            decoder.dispose();
        } catch (Exception ex) {
            Log.e(tag + ".closeConnect,decode lib dispose,", ex.toString());
        }
    }

    @Override
    public void StateChange(StatusTypez type, Object msg) {
        switch (type) {
            case GotMsg:
                if (msg instanceof PlayRespMsg) {
                    PlayRespMsg mediaUrlMsg = (PlayRespMsg) msg;
                    // A reply missing either the play id or the URL ends the request with
                    // DisConnected followed by ReqFailed.
                    if (mediaUrlMsg == null || StringUtils.isEmpty(mediaUrlMsg.getPlayId()) || StringUtils.isEmpty(mediaUrlMsg.getPlayUrl())) {
                        playing.compareAndSet(true, false);
                        playId = null;
                        notifyStatus(PlayerStatusz.DisConnected);
                        notifyStatus(PlayerStatusz.ReqFailed);
                    } else {
                        playId = mediaUrlMsg.getPlayId();
                        String url = mediaUrlMsg.getPlayUrl();
                        if (!url.startsWith("http://"))
                            url = "http://" + client.getServerIp() + ":" + mediaUrlMsg.getPlayUrl() + "&type=es";
                        playUrl = url;
                        startConnect();
                    }
                }
                break;
        }
    }

    /**
     * 连接到流服务器
     */
    public void beginConnToServer() {
        URL streamUrl;
        try {
            streamUrl = new URL(playUrl);
        } catch (MalformedURLException e) {
            notifyStatus(PlayerStatusz.Msg, "连接到[" + playUrl + "]出现错误:" + e.getMessage());
            closeConnect();
            return;
        }
        Log.e(tag + ".beginConnToServer", "connect to " + streamUrl);
        Thread currThread;
        try {
            // Captured before connecting; the read loop exits once stop has run or startConnect
            // has replaced connectThread.
            currThread = connectThread;
            connection = (HttpURLConnection) streamUrl.openConnection();
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.connect();
            responseStream = connection.getInputStream();
            notifyStatus(PlayerStatusz.Connected);
            final int socketBuffer = 1024 * 20;
            byte[] buff = new byte[socketBuffer], tmpBytes;
            int bytesRead;
            while (!stopped.get() && connectThread != null && connectThread.equals(currThread)) {
                bytesRead = responseStream.read(buff, 0, buff.length);
                if (bytesRead < 0) break;//服务器断开，关闭链接
                // feed takes a whole array, so a short read is copied to one of exactly bytesRead
                // bytes: a 7000-byte read feeds a 7000-byte copy, while a full 20480-byte read
                // feeds buff itself.
                if (buff.length == bytesRead) mediaParser.feed(buff);
                else {
                    tmpBytes = new byte[bytesRead];
                    System.arraycopy(buff, 0, tmpBytes, 0, tmpBytes.length);
                    mediaParser.feed(tmpBytes);
                }
            }
        } catch (Throwable ex) {
            // Errors after stop are not reported. A SocketTimeoutException, or the message
            // "Connection timed out", becomes Timeout; any other error becomes a Msg status with
            // its message.
            if (!stopped.get()) {
                if (ex instanceof SocketTimeoutException || "Connection timed out".equals(ex.getMessage())) {
                    notifyStatus(PlayerStatusz.Timeout);
                } else {
                    notifyStatus(PlayerStatusz.Msg, "错误:" + ex.getMessage());
                }
                closeConnect();
            }
        } finally {
            closeConnect();
        }
    }

    @Override
    public int getBufferSize() {
        return frameQueue.size();

    }

    @Override
    public boolean isStop() {
        return stopped.get();
    }

    @Override
    public void onMedia(StdFrameTypez mediaType, byte[] buffer, int offset, int length, long timestamp) {
        // The first buffer after a reset, whatever its frame type, is taken as the codec header
        // and still goes through the switch below.
        if (!headReceived) handleHead(buffer);
        if (!playing.get()) {
            playing.set(true);
            notifyStatus(PlayerStatusz.ReqSuccessed);
        }
        switch (mediaType) {
            case VIDEO_IFRAME:
            case VIDEO_PFRAME:
                if (!playing.get()) break;
                // With more than 100 frames queued, P-frames are dropped while I-frames are still
                // admitted.
                if (mediaType != StdFrameTypez.VIDEO_IFRAME && frameQueue.size() > 100) {
                    Log.e(tag, mediaType + " Drop frname..." + frameQueue.size());
                    break;
                }
                if (waitingIFrame) {
                    Log.e(tag, "Frame:" + buffer.length);
                    // Until the first usable key frame, P-frames and I-frames of 200 bytes or
                    // fewer are skipped: a 150-byte I-frame keeps waiting, a 5000-byte one starts
                    // the queue.
                    if (mediaType != StdFrameTypez.VIDEO_IFRAME || buffer.length <= 200) {
                        Log.e(tag, "Waiting IFrame...");
                        break;
                    }
                    waitingIFrame = false;
                    Log.e(tag, "First IFrame:" + buffer.length);
                }
                try {
                    // A buffer that is exactly the frame is queued without a copy; a slice is
                    // copied out, and a slice running past the buffer's end is dropped.
                    if (offset == 0 && length == buffer.length) {
                        frameQueue.offer(buffer);
                    } else {
                        if ((offset + length) > buffer.length) break;
                        byte[] tmp = new byte[length];
                        System.arraycopy(buffer, offset, tmp, 0, tmp.length);
                        frameQueue.offer(tmp);
                    }
                } catch (Exception ex) {
                    Log.e(tag + ".onMedia,frameQueue.offer,", ex.toString());
                }
                break;
        }
    }


    @Override
    public void ptz(String action) {
        if (!playing.get()) return;
        if (client != null && !StringUtils.isEmpty(playId))
            client.ptz(new PtzMsg(action, playId));
    }

    @Override
    public void resetFrames() {
        synchronized (frameQueue) {
            frameQueue.clear();
        }
    }

    @Override
    public boolean start(String url, int channel, int stream, StreamTypez streamType) {
        // Requires a device id and client, and an empty url returns false. When already playing it
        // returns true without a new request.
        if (!StringUtils.isEmpty(deviceId) && client != null) {
            if (StringUtils.isEmpty(url)) {
                Log.e(tag + ".start", "mediaUrl is null or empty");
                return false;
            }
            if (!playing.get()) {
                this.channel = channel;
                subStream = stream;
                this.streamType = streamType;
                this.url = url;
                // The stream index comes from the url unless the caller forces one: MainStream
                // sends 0 and any other non-Auto type sends 1.
                String streamz = new VideoInfo(url).getStreamz() + "";
                if (streamType != StreamTypez.Auto)
                    streamz = streamType == StreamTypez.MainStream ? "0" : "1";
                if (decodeThread == null) {
                    decodeThread = new Thread(decodeTask);
                    decodeThread.setName("H264PlayerDecodeThread");
                    decodeThread.setDaemon(true);
                    decodeThread.start();
                }
                dropFrames = initialDropFrames;
                notifyStatus(PlayerStatusz.Reqing);
                if (client != null) {
                    // Registered before the request goes out so the PlayRespMsg reply reaches
                    // StateChange.
                    client.addStatusListener(this);
                }
                if (client.isAlive()) {
                    // Device cam1 on the sub stream gives the request text cam1@H264_ES@1.
                    String sendUrl = deviceId + "@H264_ES@" + streamz;
                    PlayReqMsg req = new PlayReqMsg(sendUrl);
                    client.play(req);
                    Log.e(tag + ".start", "Req to server," + sendUrl);
                } else {
                    // start still returns true here, with ReqFailed reported.
                    notifyStatus(PlayerStatusz.ReqFailed);
                }
                return true;
            } else {
                Log.e(tag + ".start", "aleady opened!");
                return true;
            }
        } else {
            Log.e(tag + ".start", "device or client is null");
            return false;
        }
    }

    @Override
    public void stop() {
        if (!stopped.compareAndSet(false, true)) return;
        // Only the first stop call gets here. Clearing decodeThread ends decodeLoop, and since
        // stopped is already true closeConnect reports no DisConnected.
        decodeThread = null;
        playThread = null;
        closeClient();
        closeConnect();
        playId = null;
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputStream = null;
        }
        mediaParser = null;
        System.gc();
    }
}
