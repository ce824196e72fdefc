/*
 * Wraps a native decoder handle from NativeLib. initDecoder creates the handle for a codec. decode
 * feeds one packet, and when the native call reports a frame, readFrame copies the picture into a
 * reused ByteBuffer and records its size in width and height. Every use of the handle happens
 * under a lock on nativeLib, and the disposed flag or a zero handle marks a decoder that must not
 * be used. dispose frees the handle once, and initDecoder always disposes first, so it can be
 * called again to reinitialise.
 */
package com.quatano.player;

import android.util.Log;

import com.rcreations.libffmpeg.NativeLib;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoDecoder {

    /**
     * Size of the frame readFrame last returned; set only after a successful copy.
     */
    public int width;
    public int height;

    /**
     * Native decoder handle; 0 means none is allocated.
     */
    long handle = 0;
    NativeLib nativeLib = new NativeLib();
    /**
     * Starts true, so the decoder counts as disposed until initDecoder flips it to false.
     */
    AtomicBoolean disposed = new AtomicBoolean(true);
    /**
     * Reused across calls and returned by decode, so a caller must finish with its contents before
     * the next decode overwrites them.
     */
    ByteBuffer frameBuffer = null;

    /**
     * Returns a direct buffer only when a 4-byte direct probe exposes a backing array; otherwise
     * returns a heap buffer, which readFrame fills through its array instead.
     */
    private ByteBuffer allocateBuffer(int bytes) {
        ByteBuffer testAbility = ByteBuffer.allocateDirect(4);
        if (testAbility.hasArray() && testAbility.array() != null) {
            return ByteBuffer.allocateDirect(bytes);
        } else {
            return ByteBuffer.allocate(bytes);
        }
    }

    /**
     * Works in two locked phases: it reads the frame size, sizes the buffer outside the lock, then
     * copies the pixels. disposed and handle are checked again in the second phase because dispose
     * can run in between. Returns null when disposed, when no frame is ready, or when the native
     * copy returns 0 or less.
     */
    private ByteBuffer readFrame() {

        int frameWidth;
        int frameHeight;
        byte[] bitmapData = null;

        synchronized (nativeLib) {
            if (disposed.get() || handle == 0) {
                return null;
            }

            if (!nativeLib.isFrameReady(handle)) {
                Log.e("FfmpegLib.getFrame", "frame is unready!");
                return null;
            }

            frameWidth = nativeLib.getDecodedFrameWidth(handle);
            frameHeight = nativeLib.getDecodedFrameHeight(handle);
        }

        // Needs width*2*height bytes, for example 640x480 needs 614400. A smaller buffer is
        // dropped and reallocated, and a larger one is kept and reused.
        if (this.frameBuffer != null && this.frameBuffer.capacity() < frameWidth * 2 * frameHeight) {
            this.frameBuffer.clear();
            this.frameBuffer = null;
        }

        if (this.frameBuffer == null) {
            this.frameBuffer = allocateBuffer(frameWidth * 2 * frameHeight);
        } else {
            this.frameBuffer.clear();
            this.frameBuffer.position(0);
        }

        synchronized (nativeLib) {
            if (disposed.get() || handle == 0) {
                return null;
            }
            if (this.frameBuffer.isDirect()) {
                int ret = nativeLib.getDecodedFrameRGBDirect(
                        handle, this.frameBuffer);
                if (ret <= 0) {
                    Log.e("FfmpegLib.getFrame", "getDecodedFrameRGBDirect failed," + ret);
                    return null;
                }
            } else {
                // The native call fills the backing array, then put writes those bytes through the
                // buffer and moves its position, which is reset to 0 below.
                bitmapData = this.frameBuffer.array();
                final int ret = nativeLib.getDecodedFrameRGB(
                        handle, bitmapData, bitmapData.length);
                if (ret <= 0) {
                    Log.e("FfmpegLib.getFrame", "getDecodedFrameRGB failed," + ret);
                    return null;
                }
                this.frameBuffer.put(bitmapData);
            }
        }

        // Rewinds so the caller reads from the first byte.
        this.frameBuffer.position(0);

        width = frameWidth;
        height = frameHeight;

        return this.frameBuffer;
    }

    /**
     * Passes len bytes of packet, starting at streamIdx, to the native decoder. Returns the frame
     * buffer when decodeFrame returns more than 0, else null. A zero handle, disposed state, null
     * or empty packet, offset past the end or zero len returns null without a native call, and any
     * exception is swallowed and also yields null.
     */
    public ByteBuffer decode(byte[] packet, int streamIdx, int len) {
        try {
            int ret = 0;
            synchronized (nativeLib) {
                if (handle == 0 || disposed.get() || packet == null
                        || packet.length == 0 || streamIdx >= packet.length || len == 0) {
                    return null;
                }

                ret = nativeLib.decodeFrame(handle, packet, streamIdx, len);
            }
            // Called after the lock is released; readFrame takes the lock itself for each native
            // step.
            if (ret > 0) {
                return readFrame();
            }
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * compareAndSet lets only the first of several calls free the handle; later calls do nothing
     * until initDecoder resets the flag. The frame buffer is cleared but kept for reuse.
     */
    public void dispose() {
        if (disposed.compareAndSet(false, true)) {
            synchronized (nativeLib) {
                if (handle != 0) {
                    nativeLib.deallocVideoDecoder(handle);
                    Log.e("FfmpegLib.dispose", "Dispose dealloc Video Decoder," + handle);
                    handle = 0;
                }
                if (this.frameBuffer != null) {
                    this.frameBuffer.clear();
                }
            }
            System.gc();
        }
    }

    /**
     * Disposes any previous decoder, claims the flag by flipping disposed from true to false, then
     * creates the native handle. Returns false if another caller claimed the flag first, or if
     * native init gives a zero handle or a negative result; in those native cases the decoder is
     * disposed again.
     */
    public boolean initDecoder(VideoCodec codec, int width, int height, byte[] sps, int spsLen) {
        dispose();

        if (!disposed.compareAndSet(true, false)) {
            return false;
        }
        int codecId = 0;
        // Only H264 and MP4 are mapped; H263 keeps the default id 0, the same as H264.
        switch (codec) {
            case H264:
                codecId = 0;
                break;
            case MP4:
                codecId = 1;
                break;
        }
        synchronized (nativeLib) {
            handle = nativeLib.initVideoDecoder(codecId, 0, width, height, sps, spsLen);
            if (handle == 0 || nativeLib.getInitVideoResult(handle) < 0) {
                Log.e("FfmpegLib.initLib", "init video decoder failed!");
                // The flag was set to false above, so this call takes the dispose path, frees any
                // handle and sets disposed back to true; the lock is reentrant, so nesting it here
                // does not block.
                dispose();
                return false;
            }
            Log.e("FfmpegLib.initLib", "init video decoder success!");
            nativeLib.setDestVideoColorSpace(handle, 3);
            Log.e("FfmpegLib.initLib", "set dest video color space end!");
            return true;
        }
    }
}
