/*
 * Plays a stream relayed as messages over a streamed client connection. start derives the server
 * address from the media URL, opens a SimpleStreamedClient and sends a request. onGotMsg takes the
 * reply's media URL and sets playing, then feeds every TextBlobMsg payload to a MediaDecoder,
 * which calls onMedia back. onMedia initialises the decoder from the HEAD frame and queues video
 * frames, which decodeLoop decodes into one shared RGB_565 bitmap for the video listener.
 * closeClient tears the session down on stop or when the client goes offline.
 */
package com.quatano.player;

import SuperSight.JMF2.IMsg;
import SuperSight.JMF2.IMsgClient;
import SuperSight.JMF2.IMsgListener;
import SuperSight.JMF2.IStreamedClient;
import SuperSight.JMF2.SimpleStreamedClient;

import android.graphics.Bitmap;
import android.util.Log;

import com.quatano.utils.FrameCallback;
import com.quatano.utils.MediaDecoder;
import com.quatano.utils.StringUtils;
import com.quatano.utils.VideoInfo;
import com.quatano.utils.message.MsgFactory;
import com.quatano.utils.message.OptionalTextMsg;
import com.quatano.utils.message.TextBlobMsg;
import com.quatano.utils.message.TextPairMsg;
import com.quatano.utils.stdmedia.StdFrameTypez;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class MtsDataProvider extends BaseDataProvider implements IMsgListener, FrameCallback {

    AtomicBoolean playing = new AtomicBoolean(false);
    AtomicBoolean stopped = new AtomicBoolean(false);
    AtomicBoolean bitmapReady = new AtomicBoolean(false);

    FileOutputStream outputStream;
    /**
     * This object is the frame callback, so each payload fed in onGotMsg returns as frames through
     * onMedia.
     */
    MediaDecoder mediaParser = new MediaDecoder(this);
    Queue<byte[]> frameQueue = new ConcurrentLinkedQueue<>();

    Thread decodeThread;
    Runnable decodeTask = new MtsDecodeTask(this);

    /**
     * The media URL returned by the server; ptz sends it as the name of each command.
     */
    String mediaUrl;

    VideoDecoder decoder = new VideoDecoder();
    Bitmap bitmap;

    Thread mediaThread;

    IStreamedClient streamClient;

    /**
     * 刷新bitmap尺寸
     *
     * @param width
     * @param height
     */
    private synchronized void recreateBitmap(int width, int height) {
        // Same monitor as releaseBitmap and the copy in decodeLoop, so recycling waits for any
        // copy in progress.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmapReady.set(true);
    }

    /**
     * Tears down: clears playing, disposes the client and releases decode state. It opens no new
     * connection.
     */
    private void closeClient() {
        playing.set(false);
        try {
            if (streamClient != null) {
                streamClient.removeMsgListener(this);
                streamClient.dispose();
                streamClient = null;
            }
        } catch (Exception ex) {
            Log.e(tag + ".closeClient,client dispose,", ex.toString());
        }
        // Decode state is released even when disposing the client failed.
        releaseResources();
    }

    private void releaseResources() {
        mediaUrl = "";
        resetFrames();
        releaseBitmap();
        // stop sets mediaParser to null, hence the check.
        if (mediaParser != null) mediaParser.flush();
        try {
            decoder.dispose();
        } catch (Exception ex) {
            Log.e(tag + ".closeClient,decode lib dispose,", ex.toString());
        }
    }

    private synchronized void releaseBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
            bitmapReady.set(false);
        }
    }


    /**
     * Set by each HEAD frame; video frames are refused until an I-frame arrives, with no minimum
     * size and no initial frame drop.
     */
    boolean waitingIFrame = true;

    final void decodeLoop() {
        // stop sets decodeThread to null, ending the loop at its next check; an empty queue is
        // polled again after 5 ms.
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
            // While paused, frames are decoded but not drawn; after releaseBitmap the bitmap is
            // rebuilt at the decoder's current size.
            if (vBuffer != null && !paused.get()) {
                if (!bitmapReady.get()) {
                    recreateBitmap(vdoDecoder.width, vdoDecoder.height);
                }
                if (shouldSkipFrame()) {
                    Log.e(tag + ".decodeLoop", "drop render");
                    continue;
                }

                // Copied under the lock that releases the bitmap, so a teardown on another thread
                // waits for the copy.
                synchronized (this) {
                    if (bitmap == null || bitmap.isRecycled()) continue;
                    bitmap.copyPixelsFromBuffer(vBuffer);
                    notifyVideo(bitmap, vdoDecoder.width, vdoDecoder.height);
                }
                waitForBuffer();
            }
        }
        Log.e(tag + ".decodeLoop", "decodeLoop end...");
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
    public void onClientOffline(IMsgClient client) {
        // The session is torn down before DisConnected is reported, with no check of stopped.
        closeClient();
        notifyStatus(PlayerStatusz.DisConnected);
    }

    @Override
    public void onClientOnline(IMsgClient client) {
        notifyStatus(PlayerStatusz.Connected);
    }

    @Override
    public void onGotMsg(IMsgClient client, IMsg msg) {
        if (msg instanceof OptionalTextMsg) {
            OptionalTextMsg mediaUrlMsg = (OptionalTextMsg) msg;
            // An empty value means the request failed, so playing is cleared and ReqFailed
            // reported; a non-empty value becomes mediaUrl and lets video frames through in
            // onMedia.
            if (StringUtils.isEmpty(mediaUrlMsg.value)) {
                playing.compareAndSet(true, false);
                mediaUrl = "";
                notifyStatus(PlayerStatusz.ReqFailed);
            } else {
                mediaUrl = mediaUrlMsg.value;
                playing.compareAndSet(false, true);
            }
        } else if (msg instanceof TextBlobMsg) {
            TextBlobMsg blobMsg = (TextBlobMsg) msg;
            mediaParser.feed(blobMsg.payload);
        }
    }

    @Override
    public void onMedia(StdFrameTypez mediaType, byte[] buffer, int offset, int length, long timestamp) {
        switch (mediaType) {
            case HEAD:
                String codecType = "";
                VideoCodec decodeType = VideoCodec.H264;
                if (buffer != null) {
                    // Header bytes read as upper-cased UTF-8 text pick the codec: H264 keeps H264;
                    // MP4, MJPEG, MJPG or JPEG select MP4; anything else, or null, falls back to
                    // H264.
                    codecType = Charset.forName("UTF8").decode(ByteBuffer.wrap(buffer)).toString();
                    codecType = codecType.toUpperCase();
                    //codecType 比如是H264；Use decode lib type:H264
                    if (codecType.contains("H264")) {
                        decodeType = VideoCodec.H264;
                    } else if (codecType.contains("MP4") || codecType.contains("MJPEG") || codecType.contains("MJPG") || codecType.contains("JPEG")) {
                        decodeType = VideoCodec.MP4;
                    }
                }
                waitingIFrame = true;
                decoder.initDecoder(decodeType, channel, subStream, buffer, buffer == null ? 0 : buffer.length);
                Log.e(tag, String.format("Got head:%s;Use decode type:%s", codecType, decodeType));
                // ReqSuccessed is reported on the header, before any frame is queued.
                notifyStatus(PlayerStatusz.ReqSuccessed);
                break;
            case VIDEO_IFRAME:
            case VIDEO_PFRAME:
                // Frames are ignored until the media URL reply has set playing.
                if (!playing.get()) return;
                if (mediaType != StdFrameTypez.VIDEO_IFRAME) {
                    // Over 100 queued frames, P-frames are dropped but I-frames are still queued.
                    if (frameQueue.size() > 100) {
                        Log.e(tag, mediaType + " Drop frname..." + frameQueue.size());
                        return;
                    }
                }
                if (waitingIFrame) {
                    if (mediaType != StdFrameTypez.VIDEO_IFRAME) {
                        Log.e(tag, "Waiting IFrame...");
                        return;
                    }
                }
                // Reached only by an I-frame or by frames after one has been accepted.
                waitingIFrame = false;
                try {
                    // A whole buffer is queued without a copy; a slice is copied out, and one
                    // running past the buffer's end is dropped.
                    if (offset == 0 && length == buffer.length) {
                        frameQueue.offer(buffer);
                    } else {
                        if ((offset + length) > buffer.length) return;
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
    public void onTimeout(IMsgClient client) {
        notifyStatus(PlayerStatusz.Timeout);
    }


    @Override
    public void ptz(String action) {
        if (!playing.get()) return;
        // Every bnd becomes end and every underscore a space, so left_bnd is sent as left end,
        // paired with mediaUrl as the name.
        String actionMsgText = action.replace("bnd", "end").replace("_", " ");
        TextPairMsg pair = new TextPairMsg();
        pair.name = mediaUrl;
        pair.value = actionMsgText;
        streamClient.send(pair);
    }

    @Override
    public void resetFrames() {
        synchronized (frameQueue) {
            frameQueue.clear();
        }
    }

    @Override
    public boolean start(String url, int channel, int stream, StreamTypez streamType) {
        VideoInfo info = new VideoInfo(url);
        String ip = info.getMtsIp();
        int port = info.getMtsPort();
        // StdHik and DS8000 device types are rewritten to MHik and url rebuilt from the changed
        // info.
        if ("StdHik".equals(info.getDeviceType()) || "DS8000".equals(info.getDeviceType())) {
            info.setDeviceType("MHik");
            url = info.toMediaUrl();
        }
        // The server IP and port come from the url as first given; an empty url, an empty IP or
        // port 0 makes start return false.
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(ip) || port == 0) {
            Log.e(tag + ".start", "mediaUrl is null or empty");
            return false;
        }
        // When already playing, start returns true without opening a new client.
        if (!playing.get()) {
            this.channel = channel;
            subStream = stream;
            this.streamType = streamType;
            // A client left by an earlier start that got no media URL, or could not open, is
            // disposed before the new one.
            closeClient();
            streamClient = new SimpleStreamedClient(new MsgFactory());
            streamClient.addMsgListener(this);
            this.url = url;
            notifyStatus(PlayerStatusz.Reqing);
            // If the connection does not open, start returns false and no decode thread is
            // started.
            if (streamClient.open(ip, port, 10000, 6000)) {
                Log.e(tag + ".start", String.format("Connect to %s:%s success!%s", ip, port, this.url));
                if (decodeThread == null) {
                    decodeThread = new Thread(decodeTask);
                    decodeThread.setName("MtsPlayerDecodeThread");
                    decodeThread.setDaemon(true);
                    decodeThread.start();
                }
                OptionalTextMsg outMsg = new OptionalTextMsg();
                // The request carries the video URL from the possibly rewritten info and a fresh
                // random UUID each time.
                outMsg.key = info.toVideoUrl();
                outMsg.value = UUID.randomUUID().toString();
                streamClient.send(outMsg);
                Log.e(tag, "Open with meida url:" + outMsg.key);
            } else {
                Log.e(tag + ".start", String.format("Connect to %s:%s failed!", ip, port));
                return false;
            }
            return true;
        } else {
            Log.e(tag + ".start", "aleady opened!");
            return true;
        }
    }

    @Override
    public void stop() {
        // Only the first call proceeds; clearing decodeThread ends decodeLoop, and closeClient
        // disposes the client and decode state.
        if (!stopped.compareAndSet(false, true)) return;
        decodeThread = null;
        mediaThread = null;
        closeClient();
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
