/*
 * Plays back a recorded video stream fetched from a "host:port" address. start builds a
 * CacheRecordPlayback whose bytes arrive in onData and go to the MediaDecoder parser, which
 * reports typed frames back through onMedia into frameQueue. A daemon work thread runs the decode
 * loop: it polls frameQueue, decodes each frame with VideoDecoder into one shared RGB_565 bitmap,
 * and reports progress and status. Atomic flags set by the public controls (pause, resume, step,
 * setPosition, stop) steer that loop. The bitmap is guarded by the instance lock, so dispose on
 * another thread cannot recycle it during a copy.
 */
package com.quatano.player;

import android.graphics.Bitmap;
import android.util.Log;

import com.quatano.player.playback.CacheDataListener;
import com.quatano.player.playback.CacheRecordPlayback;
import com.quatano.player.playback.ConnectClient;
import com.quatano.player.playback.ConnectClient.ClientStatez;
import com.quatano.player.playback.IProgressListener;
import com.quatano.player.playback.ISpeedChangeListener;
import com.quatano.player.playback.MediaPacket;
import com.quatano.player.playback.PlaybackSpeed;
import com.quatano.player.playback.ProgressTypez;
import com.quatano.player.playback.msg.RecordInfo;
import com.quatano.utils.Delayer;
import com.quatano.utils.FrameCallback;
import com.quatano.utils.MediaDecoder;
import com.quatano.utils.StringUtils;
import com.quatano.utils.ThreadUtils;
import com.quatano.utils.stdmedia.StdFrameTypez;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives three kinds of callback: connection state from ConnectClient, downloaded bytes and
 * cache progress from the playback, and parsed frames from the MediaDecoder.
 */
public class CssDataProvider extends BaseDataProvider implements ConnectClient.IStateListener, CacheDataListener, FrameCallback {

    final String logTag = this.getClass().getSimpleName();

    // 最大缓存数据包
    final int bufferLimit = 100;

    /**
     * Set by start and resume, cleared by stop; while it is false, onMedia drops frames and the
     * decode loop idles.
     */
    AtomicBoolean started = new AtomicBoolean(false);
    /**
     * While set, onData discards incoming bytes.
     */
    AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Set by pause and cleared only by resume; while set, the decode loop stops taking frames but
     * keeps the queue.
     */
    AtomicBoolean playbackPaused = new AtomicBoolean(false);
    /**
     * Latched when the queue falls to 33 frames or fewer (100 / 3 in integer division), so
     * buffering is requested once per low spell; onMedia clears it when the queue grows past that.
     */
    AtomicBoolean bufferLow = new AtomicBoolean(false);
    /**
     * While set, play progress is not reported and the end-of-record handling in the decode loop
     * is skipped.
     */
    AtomicBoolean seeking = new AtomicBoolean(false);
    AtomicBoolean stepping = new AtomicBoolean(false);
    /**
     * Acts as a one-frame permit in stepping mode: step turns it on, and the decode loop turns it
     * off after letting one frame through.
     */
    AtomicBoolean stepPaused = new AtomicBoolean(false);

    // IFrame才能解码成功
    AtomicBoolean waitingIFrame = new AtomicBoolean(false);

    // 收到的第一个数据是不是媒体信息
    AtomicBoolean headReceived = new AtomicBoolean(false);
    /**
     * Compared in start so that a repeated start with the same address is not reopened.
     */
    String currentUrl;

    CacheRecordPlayback playback;
    RecordInfo recordInfo;

    // 从解码器里取得以后，存缓存的buffer
    MediaDecoder dataBuffer = new MediaDecoder(this);
    // 解码缓存队列
    Queue<MediaPacket> frameQueue = new ConcurrentLinkedQueue<MediaPacket>();

    // 开始解码的时间
    long startTimestamp;
    // 开始解码后，共播放的时间
    float playSec;
    // 总时长
    float totalSec;
    /**
     * When positive, replaces totalSec as the span of seconds that setPosition maps its fraction
     * onto.
     */
    float seekScale;
    /**
     * Second that the current seek aims at; decodeFrame holds back frames that come before it.
     */
    float targetSec;

    VideoDecoder videoDecoder = new VideoDecoder();
    /**
     * Grown only by createFrame and emptied by resetFrames.
     */
    Queue<MediaPacket> framePool = new ConcurrentLinkedQueue<MediaPacket>();
    Bitmap frameBitmap;
    AtomicBoolean bitmapReady = new AtomicBoolean(false);


    /**
     * Stays H264 unless a HEAD frame names one of the MP4 or JPEG variants.
     */
    VideoCodec mediaType = VideoCodec.H264;

    // 回放速度
    PlaybackSpeed speed;

    ISpeedChangeListener speedListener;

    // 显示进度
    IProgressListener progressListener;

    // 解码线程
    Thread workThread;
    /**
     * Runnable given to each new work thread created in startThread.
     */
    private Runnable playbackLoop=new CssReadTask(this);

    // 数据播完后，是否还在等待设置进度的结果
    boolean endPending;

    /**
     * recordInfo supplies the file length used by setPosition and the begin and end times that
     * start turns into the total duration.
     */
    public CssDataProvider(RecordInfo recordInfo) {
        this.recordInfo = recordInfo;
    }

    /**
     * Synchronized with the copy block in decodeFrame and with recycleBitmap; any earlier bitmap
     * is recycled before a new one of the decoded size is made.
     */
    private synchronized void createBitmap(int width, int height) {
        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
        frameBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.RGB_565);
        bitmapReady.set(true);
    }

    /**
     * Passes the chosen codec plus the channel and subStream fields kept by the base provider.
     */
    private void configureDecoder(VideoCodec cd) {
        videoDecoder.initDecoder(cd, this.channel, this.subStream, null, 0);
    }

    private void notifySpeedChange(PlaybackSpeed bs) {
        if (this.speedListener != null) {
            this.speedListener.onSpeendChange(bs);
        }
    }

    /**
     * Listeners are optional; with none set, the progress report is dropped.
     */
    private void notifyProgress(ProgressTypez ps, float p) {
        if (this.progressListener != null) {
            this.progressListener.onProgress(ps, p);
        }
    }

    /**
     * 解码当前帧
     *
     * @param f 要解码的帧
     * @return true成功, false失败
     */
    private boolean decodeFrame(MediaPacket f) {
        // Converts milliseconds since the first frame after the last HEAD into seconds, e.g.
        // timestamp 12500 with startTimestamp 10000 gives 2.5.
        playSec = (f.getTimestamp() - startTimestamp) / 1000f;

        // 抽帧
        if (playSec + 3f <= targetSec) {
            // Frames 3 s or more before the seek target are skipped without decoding, e.g. with
            // targetSec 60, a frame at 57 s is dropped here.
            Log.e(logTag, String.format("Drop sec:%s->%s", playSec, targetSec));
            return false;
        }

        // 解码
        ByteBuffer dataByteBuffer = this.videoDecoder.decode(f.getData(), 0, f.getData().length);

        // A null buffer means the decoder gave no picture, so the frame counts as failed and the
        // loop neither reports progress nor throttles.
        if (dataByteBuffer == null) {
            return false;
        }

        if (playSec + 1f < targetSec) {
            // Frames from just over 2 s to just under 1 s before the target, such as 58 s for a 60
            // s target, pass through the decoder but are not shown.
            Log.e(logTag, String.format("Drop sec:%s->%s", playSec, targetSec));
            return false;
        }

        // The bitmap is made only after a successful decode, when the decoder knows the picture
        // size.
        if (!bitmapReady.get()) {
            createBitmap(videoDecoder.width, videoDecoder.height);
        }

        // Copied under the lock that recycles the bitmap, so dispose on another thread waits for
        // the copy.
        synchronized (this) {
            // dispose may already have recycled the bitmap, so the copy and the display call are
            // skipped in that case.
            if (frameBitmap != null && !frameBitmap.isRecycled()) {
                // 显示
                frameBitmap.copyPixelsFromBuffer(dataByteBuffer);
                this.notifyVideo(this.frameBitmap, this.videoDecoder.width, this.videoDecoder.height);
            }
        }

        return true;
    }

    /**
     * @see CacheRecordPlayback
     */
    final void startReconnect() {
        // Does nothing until start has created the playback; asks for data first, then lets it
        // run.
        if (playback != null) {
            playback.requestData();
            playback.resume();
        }
    }

    private void startThread() {
        // Only one work thread exists at a time; after dispose clears workThread, a later start
        // makes a new one.
        if (workThread != null) {
            return;
        }
        frameQueue.clear();
        // The new thread begins in the buffering state, so nothing is decoded until the queue
        // fills or the record ends.
        waitingDecode.set(true);
        workThread = new Thread(this.playbackLoop);
        // Daemon, so it does not keep the process alive on its own.
        workThread.setDaemon(true);
        workThread.start();
    }

    /**
     * 关闭解码器
     */
    private void releaseVideoDecoder() {
        this.videoDecoder.dispose();
    }

    // 等待缓冲够了再解码
    AtomicBoolean waitingDecode = new AtomicBoolean(false);

    private MediaPacket createFrame() {
        // Each call adds a new packet to framePool and logs the pool's size.
        MediaPacket f = new MediaPacket();
        framePool.offer(f);
        Log.e(logTag, "create frame:" + framePool.size());
        return f;
    }

    /**
     * 解码线程循环，直到解码线程被替换或清空
     */
    final void decodeLoop() {
        // Captures its own thread; the loop ends once dispose nulls workThread or startThread
        // replaces it, and only then is the decoder released.
        Thread thread = this.workThread;
        endPending = false;
        while (thread != null && thread.equals(this.workThread)) {
            if (waitingDecode.get()) {
                // Leaves the buffering state once 100 frames are queued, or, when the whole record
                // has been read, as soon as any frame is queued.
                if (this.isBufferFull() || (frameQueue.size() != 0 && (playback == null || playback.isFinished()))) {
                    // Ends buffering; continue skips the sleep so decoding starts on the next
                    // pass.
                    waitingDecode.set(false);
                    notifyStatus(PlayerStatusz.EndBuffing, "\u6b63\u5728\u89e3\u7801\u89c6\u9891");
                    continue;
                }
            } else if (!this.playbackPaused.get() && started.get()) {
                // 如果有数据，优先解码
                if (frameQueue.size() > 0) {
                    // 如果之前没有发现缓冲小，看当前缓冲是不是小了
                    if (!bufferLow.get() && isBufferLow() && !playback.isFinished()) {
                        // Requests more data ahead of time while the record is not yet fully read.
                        bufferLow.set(true);
                        Log.e(logTag, "Buffer low...");
                        scheduleBuffering();
                    }
                    // 逐帧时，每次只放一帧
                    if (stepping.get()) {
                        // In stepping mode, waits in 10 ms steps until step grants the next frame,
                        // then takes the permit back.
                        if (!stepPaused.get()) {
                            ThreadUtils.sleep(10);
                            continue;
                        }
                        stepPaused.set(false);
                    }
                    MediaPacket f = frameQueue.poll();
                    if (f != null && f.getData() != null) {
                        long rt = System.currentTimeMillis();
                        long oldTimestamp = f.getTimestamp();
                        boolean decoded = this.decodeFrame(f);
                        // The packet's data and timestamp are cleared after use, whether or not
                        // decoding succeeded.
                        f.setData(null);
                        f.setTimestamp(0);
                        f.setValid(true);
                        if (decoded) {
                            if (!seeking.get()) {
                                // Fraction of the total duration, e.g. 30 s played of 120 s gives
                                // 0.25.
                                float process = playSec / this.totalSec;
                                notifyProgress(ProgressTypez.Play, process);
                            }
                            // Hands the base class the time spent decoding, the frame's own
                            // timestamp and the current speed.
                            throttle((int) (System.currentTimeMillis() - rt), oldTimestamp, this.speed);
                        }
                    }
                    // 继续快速解码，不要间隔
                    continue;
                }
                // 没数据了，就停掉解码，等数据
                waitingDecode.set(true);
                // The queue is empty, so the loop falls back to buffering before checking whether
                // more data can come.
                Log.e(logTag, "Buffer...");

                // More data is expected, so this only shows loading and asks for more.
                if (playback != null && !playback.isFinished()) {
                    notifyStatus(PlayerStatusz.ShowLoad, null);
                    this.scheduleBuffering();
                    continue;
                }
                // 当前时间，就是播放结点时间
                totalSec = playSec;

                // The record is fully read: totalSec has just been set to the last played second
                // so later ratios use the real length, and no end is reported during a seek.
                if (this.seeking.get()) {
                    continue;
                }
                // If data runs out while a seek still waits for an I-frame, endPending makes the
                // next end-of-data pass skip the end notice once, then it is cleared.
                if (waitingIFrame.get()) {
                    endPending = true;
                    continue;
                }
                if (!endPending) {
                    // Reports the end of playback as full progress; waitingDecode is already set,
                    // so the next pass waits for new frames.
                    notifyStatus(PlayerStatusz.EndBuffing, null);
                    notifyProgress(ProgressTypez.Play, 1f);
                    continue;
                }
                endPending = false;
            }

            // 定时去取那些缓冲回来的数据
            ThreadUtils.sleep(10);
        }
        // Runs on the work thread after the loop exits.
        releaseVideoDecoder();
    }

    /**
     * 当数据缓冲
     */
    private void scheduleBuffering() {
       // Called by the decode loop whenever the queue runs low or empty and more data is expected.
       new Delayer( new CssRetryTask(this), 0L);
    }

    /**
     * Clears bitmapReady as well, so the next decoded frame makes a fresh bitmap.
     */
    private synchronized void recycleBitmap() {
        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
            bitmapReady.set(false);
        }
    }

    /**
     * 快放。 播放速度增加一级
     */
    public void accele() {
        // Normal (0) is treated as 1 and doubled, positive values double, negative values halve
        // toward zero, and a result of ±1 becomes 0: 0 goes to 2, 2 to 4, −4 to −2, and −2 gives
        // −1, which is mapped to 0.
        switch (this.speed) {
            case Fast4:
                break;
            default:
                int v = this.speed.getValue();
                if (v == 0) {
                    v = 1;
                }
                if (v > 0) {
                    v *= 2;
                } else {
                    v /= 2;
                }
                // 没有倍速-1，直接跳到1倍速
                if (v == -1 || v == 1) {
                    v = 0;
                }
                speed = PlaybackSpeed.valueOf(v);
                notifySpeedChange(speed);
                Log.e(logTag, "accele:" + speed.getValue());
        }
    }

    /**
     * 慢放。 播放速度减小一级
     */
    public void decele() {
        // Mirror of accele: 0 is treated as −1 and doubled to −2, negatives double, positives
        // halve, and ±1 becomes 0, so 4 goes to 2 and 2 to 0.
        switch (this.speed) {
            case Slow4:
                break;
            default:
                int v = this.speed.getValue();
                if (v == 0) {
                    v = -1;
                }
                if (v > 0) {
                    v /= 2;
                } else {
                    v *= 2;
                }
                // 没有倍速-1，直接跳到1倍速
                if (v == -1 || v == 1) {
                    v = 0;
                }
                speed = PlaybackSpeed.valueOf(v);
                notifySpeedChange(speed);
                Log.e(logTag, "decele:" + speed.getValue());
        }
    }

    /**
     * stop runs first so later bytes and frames are ignored; nulling workThread last lets the
     * decode loop exit on its next check.
     */
    public void dispose() {
        this.stop();
        if (playback != null) {
            playback.dispose();
        }
        try {
            videoDecoder.dispose();
        } catch (Exception e) {
            Log.e(logTag, "decode lib dispose," + e.toString());
        }

        this.resetFrames();
        recycleBitmap();
        workThread = null;
        System.gc();
        Log.e(logTag, "dispose...");
    }

    /**
     * 获取数据当前缓冲区大小
     */
    @Override
    public int getBufferSize() {
        return frameQueue.size();
    }

    /**
     * 是否已经缓存满了
     */
    @Override
    public boolean isDataFull() {
        return isBufferFull();
    }

    public boolean isOnSteping() {
        return stepping.get();
    }

    public boolean isPause() {
        return playbackPaused.get();
    }

    @Override
    public boolean isStop() {
        return stopped.get();
    }

    /**
     * 给解码器提供数据后，解码线程会自动取缓冲的数据编码，并提供方法
     */
    @Override
    public void onData(byte[] data) {
        // Bytes go to dataBuffer, which was built with this object as its callback and returns
        // parsed frames through onMedia.
        if (stopped.get()) {
            return;
        }
        if (this.dataBuffer != null) {
            dataBuffer.feed(data);
        }
    }

    @Override
    public void onDownloadProgress(float progress) {
        this.notifyProgress(ProgressTypez.Cache, progress);
    }

    /**
     * 解码后，输出的帧计到这里
     */
    @Override
    public void onMedia(StdFrameTypez type, byte[] data, int offset,
                        int length, long timestamp) {
        // Frames that arrive before start or after stop are dropped.
        if (data != null && started.get()) {
            switch (type) {
                case DESC:
                    Log.e(logTag, "DESC:" + new String(data, Charset.forName("UTF8")));
                    break;
                case HEAD:
                    // The header text is upper-cased before matching, so "mjpeg" also selects MP4;
                    // a header naming neither codec family keeps the previous mediaType.
                    notifyStatus(PlayerStatusz.Msg, "\u6b63\u5728\u521b\u5efa\u89e3\u7801\u5668");

                    String header = "";
                    if (data != null) {
                        Charset charset = Charset.forName("UTF8");
                        header = charset.decode(ByteBuffer.wrap(data))
                                .toString().toUpperCase();
                        if (header.contains("H264")) {
                            this.mediaType = VideoCodec.H264;
                        } else if (header.contains("MP4")
                                || header.contains("MJPEG")
                                || header.contains("MJPG")
                                || header.contains("JPEG")) {
                            this.mediaType = VideoCodec.MP4;
                        }
                    }
                    // Arms the timestamp reset so the next video frame becomes time zero for
                    // playSec.
                    headReceived.set(true);
                    this.configureDecoder(mediaType);
                    notifyStatus(PlayerStatusz.Buffing, "\u6b63\u5728\u7f13\u51b2\u6570\u636e");
                    Log.e(logTag, "MediaType:" + this.mediaType + " Head:"
                            + header);
                    break;
                case VIDEO_IFRAME:
                case VIDEO_PFRAME:
                    // 在进行设置进度，需要I帧才能解码的时候，丢弃非I帧
                    if (waitingIFrame.get()) {
                        // After a seek, P-frames are discarded until the first I-frame arrives,
                        // and that I-frame clears the wait.
                        if (type != StdFrameTypez.VIDEO_IFRAME) {
                            return;
                        }
                        Log.e(logTag, "Got IFrame..");
                        waitingIFrame.set(false);
                    }
                    // 如果解码已经开始，就不再覆盖这个时间
                    if (headReceived.get()) {
                        headReceived.set(false);
                        this.startTimestamp = timestamp;
                    }
                    // Each frame gets a new packet marked not valid, and the decode loop sets it
                    // valid once the packet is used.
                    MediaPacket f = new MediaPacket();
                    f.setValid(false);
                    f.setTimestamp(timestamp);
                    f.setData(data);
                    frameQueue.offer(f);
                    if (bufferLow.get()) {
                        // Clears the low-buffer latch once the queue holds more than 33 frames.
                        bufferLow.set(this.isBufferLow());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onStateChange(ClientStatez state, Object data) {
        // Connected reports request success before the buffering status; states not listed are
        // ignored.
        PlayerStatusz ps;
        String msg = null;
        switch (state) {
            case Connecting:
                ps = PlayerStatusz.Reqing;
                break;
            case Connected:
                this.notifyStatus(PlayerStatusz.ReqSuccessed, null);
                ps = PlayerStatusz.Buffing;
                msg = "\u6b63\u5728\u63a5\u6536\u6570\u636e";

                break;
            case DisConnected:
                ps = PlayerStatusz.ReqFailed;

                break;
            default:
                return;
        }
        notifyStatus(ps, msg);
    }

    /**
     * Pauses the network side as well; frames already queued stay queued.
     */
    public void pause() {
        if (this.playback != null) {
            playback.pause();
        }
        playbackPaused.set(true);
    }

    @Override
    public void ptz(String args) {
    }

    @Override
    public void resetFrames() {
        this.frameQueue.clear();
        framePool.clear();
    }

    /**
     * Besides clearing stop and pause, it leaves stepping mode and resets the speed to Normal; if
     * the queue is low, a connect task is started at once.
     */
    public void resume() {
        stopped.set(false);
        started.set(true);
        if (playback != null) {
            playback.resume();
        }
        if (this.isBufferLow()) {
            bufferLow.set(true);
            new  Delayer(new CssConnectTask(this), 0L);
        }
        if (playbackPaused.get()) {
            playbackPaused.set(false);
        }
        if (stepping.get()) {
            stepping.set(false);
            stepPaused.set(false);
            speed = PlaybackSpeed.Normal;
            this.notifySpeedChange(speed);
        }
    }

    /**
     * Lets at most one seek a second through; rejected calls do not refresh it.
     */
    private long lastSeekTime;

    /**
     * 设置到 0～1之间
     *
     * @param p (0~1)
     */
    public void setPosition(float p) {
        if (System.currentTimeMillis() - lastSeekTime < 1000) {
            return;
        }
        if (playback == null) {
            return;
        }
        // 按进度栏计算字节位置，会有偏差，要往前倒。 倒的大小和进度有关。越接近1，偏差越小
        float o = p - (p >= 0.5f ? 0.023f : 0.015f);
        // 文件长度
        long l = this.recordInfo.get_file_length();
        // 文件位置
        long pos = (long) (o * l);
        // The target is pulled back before turning it into a byte offset, e.g. p 0.6 on a
        // 10,000,000-byte file gives 0.577 and byte 5,770,000, while p 0.01 gives −0.005 and is
        // clamped to 0.
        if (pos < 0) {
            pos = 0;
        }
        // When caching to a file, a seek more than 512,000 bytes past the bytes received so far
        // fails, e.g. with 2,000,000 bytes received, byte 2,600,000 is refused.
        if (playback.isCacheToFile()) {
            // 请求位置比已经收到的数据大太多时，设置失败
            if (pos > this.playback.getReceivedBytes() + 1024 * 500) {
                notifyProgress(ProgressTypez.SetFailed, 0);
                seeking.set(false);
                return;
            }
        }
        Log.e(logTag, "SetPosition:" + p);
        // Pausing, then flushing the parser and the queue, keeps old-position frames out of the
        // decoder before the seek.
        lastSeekTime = System.currentTimeMillis();
        // Pausing the playback, then flushing the parser and the queue before the seek, keeps
        // frames from the old position out of the decoder.
        playback.pause();
        dataBuffer.flush();
        frameQueue.clear();
        seeking.set(true);
        playback.seek(pos);
        // Uses the unadjusted p, e.g. 0.5 of a 120 s record aims at 60 s.
        targetSec = p * (this.seekScale > 0 ? seekScale : totalSec);
        // 等待I帧
        waitingIFrame.set(true);
        playback.resume();
        // seeking covers only the seek call itself; afterwards the I-frame wait and targetSec
        // handle the move.
        seeking.set(false);
    }

    private boolean isBufferFull() {
        return this.frameQueue.size() >= this.bufferLimit;
    }

    /**
     * With a limit of 100, this means 33 queued frames or fewer.
     */
    private boolean isBufferLow() {
        return this.frameQueue.size() <= this.bufferLimit / 3;
    }

    public void setProgressListener(IProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setSpeedChangeListener(
            ISpeedChangeListener speedListener) {
        this.speedListener = speedListener;
    }

    /**
     * An active start on the same address returns true at once; any other address stops first,
     * then the address is split at its first colon, e.g. "host:8000", and a port that does not
     * parse returns false.
     */
    @Override
    public boolean start(String url, int channel, int subStream, StreamTypez streamType) {
        if (this.started.get() && !this.isStop()) {
            if (StringUtils.isEmpty(url) || !this.currentUrl.equals(url)) {
                stop();
            } else {
                Log.e(logTag + ".start", "aleady opened!");
                return true;
            }
        }
        boolean result = false;

        int i = url.indexOf(":");
        if (i < 0) {
            return false;
        }
        String ip;
        int port;
        try {
            ip = url.substring(0, i);
            port = Integer.parseInt(url.substring(i + 1));
        } catch (Exception e) {
            Log.e(logTag, e.toString());
            return false;
        }

        currentUrl = url;

        // 默认快进是原速
        speed  =PlaybackSpeed.Normal;
        this.notifySpeedChange(speed);

        // Duration in seconds from the record's begin and end times, made positive by abs.
        totalSec = Math.abs((float) (recordInfo.EndTime.getTime() - recordInfo.BeginTime
                .getTime()) / 1000);
        // Made once and reused on later starts.
        if (playback == null) {
            playback = new CacheRecordPlayback(ip, port, this.recordInfo, this,
                    this);
        }
        // 先定位到0
        playback.seek(0);
        stopped.set(false);
        this.startReconnect();
        started.set(true);
        this.startThread();
        result = true;
        return result;
    }

    /**
     * 逐帧如果是第一次，就是开始逐帧，再一次就是播放
     */
    public void step() {
        // The first call enters stepping with no permit, which halts decoding; each later call
        // toggles the permit, and turning it on releases exactly one frame.
        if (stepping.get()) {
            stepPaused.set(!stepPaused.get());
            Log.e(logTag, "Step:" + this.stepPaused.get());
        } else {
            stepping.set(true);
            Log.e(logTag, "Steping");
        }
    }

    @Override
    public void stop() {
        // The work thread keeps running; playback is rewound, and the parser, queue and play times
        // are reset.
        stopped.set(true);
        started.set(false);
        if (playback != null) {
            playback.pause();
            playback.seek(0);
        }
        if (dataBuffer != null) {
            this.dataBuffer.flush();
        }

        this.frameQueue.clear();
        playSec = 0;
        targetSec = 0;

        Log.e(logTag, "Stop...");
    }

    /**
     * Keeps progress reports and end handling off until the next accepted setPosition clears the
     * flag.
     */
    public void waiteReset() {
        seeking.set(true);
    }
}
