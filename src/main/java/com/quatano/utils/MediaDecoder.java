/*
 * Sniffs the first non-empty buffer given to feed to choose a stream format, then routes every
 * buffer by that choice. Std streams go to a StreamParser, whose packets StreamInputListener hands
 * to a FrameAssembler, whose frames MediaFrameForwarder passes to the callback. Cs streams go to
 * CsDecoder; onPacketInput forwards PacketInputs to StreamDecoder, and onMediaPacket maps
 * MediaPackets onto frame types for the callback, with both decoders given this object. Raw
 * buffers reach the callback whole as I-frames. flush resets all four stages. callback and
 * stdFrames are package-visible because the helper listeners read them.
 */
package com.quatano.utils;

import android.util.Log;

import com.quatano.utils.csmedia.CsDecoder;
import com.quatano.utils.csmedia.MediaFeeder;
import com.quatano.utils.csmedia.MediaPacket;
import com.quatano.utils.csmedia.MediaPacketListener;
import com.quatano.utils.csmedia.PacketInput;
import com.quatano.utils.csmedia.StreamDecoder;
import com.quatano.utils.stdmedia.FrameAssembler;
import com.quatano.utils.stdmedia.StdFrameTypez;
import com.quatano.utils.stdmedia.StreamParser;

public class MediaDecoder implements MediaPacketListener, MediaFeeder {
	
	boolean firstPacket = true;
	FrameCallback callback;
	
	private CsDecoder csDecoder = new CsDecoder(this);
	private StreamDecoder streamHandler = new StreamDecoder(this);
	private StreamParser stdDecoder = new StreamParser();
    FrameAssembler stdFrames = new FrameAssembler();
    
    private MediaType mediaType = MediaType.UnkownMedia;

	public MediaDecoder(FrameCallback callback) {
		this(callback, true, MediaType.UnkownMedia);
	}
	
	/**
	 * Passing first as false skips detection, so the given type is used as is; with UnkownMedia,
	 * feed then drops every buffer.
	 */
	public MediaDecoder(FrameCallback callback, boolean first, MediaType type) {
		this.callback = callback;
		firstPacket = first;
		mediaType = type;
		
        stdFrames.addListener(new MediaFrameForwarder(this));
        stdDecoder.addListener(new StreamInputListener(this));
	}
	
	/// 根据数据开头最多100个字节判断媒体流的类型
	private void detectMediaType(byte[] buf, int off, int len) {
		byte[] values;
		if (off != 0 || len != buf.length) {
			values = new byte[len];
			System.arraycopy(buf, off, values, 0, values.length);
		} else {
			values = buf;
		}
		byte[] bs;
		if (values.length > 100) {
			bs = new byte[100];
			System.arraycopy(values, 0, bs, 0, bs.length);
		} else {
			bs = values;
		}
		
		String s = TextCodec.UTF8.decode(bs).toLowerCase();
		if ((s.contains("type=") && s.contains("video="))
			|| s.startsWith("hhdv")
			|| s.startsWith("laun")) {
			mediaType = MediaType.CSMedia;
			if (s.startsWith("hhdv") || s.startsWith("laun")) {
				if (callback != null) {
                    callback.onMedia(StdFrameTypez.HEAD, bs, 0, bs.length, System.currentTimeMillis());
				}
			}
		} else if (s.contains("dt=") && s.contains("vc=")) {
			mediaType = MediaType.StdMedia;
		} else {
			// Any head matching neither rule is treated as raw, and its first bytes go out as
			// HEAD.
			mediaType = MediaType.RawMedia;
			if (callback != null) {
				Log.e("MediaDecoder", "Got raw data:" + s);
                callback.onMedia(StdFrameTypez.HEAD, bs, 0, bs.length, System.currentTimeMillis());
			}
		}
		
		Log.e("MediaDecoder", "Use decoder type:" + mediaType.toString() + "; Head:" + s);
	}
	
	public void flush() {
		stdDecoder.reset();
		stdFrames.reset();
		csDecoder.reset();
		streamHandler.reset();
	}

	@Override
	public void onMediaPacket(MediaPacket mediaPacket) {
        StdFrameTypez stdFrame = StdFrameTypez.UNKNOWN;
		// Packet types not listed here keep UNKNOWN and are still delivered.
		switch (mediaPacket.getType()) {
		case HEADER:
            stdFrame = StdFrameTypez.HEAD;
			break;
		case VIDEO:
		case IFRAME:
            stdFrame = StdFrameTypez.VIDEO_IFRAME;
			break;
		case PFRAME:
		case BFRAME:
            stdFrame = StdFrameTypez.VIDEO_PFRAME;
			break;
		case AUDIO:
		case TALK:
            stdFrame = StdFrameTypez.AUDIO;
			break;
		}
		
		byte[] bv = mediaPacket.getData();
		if (mediaPacket == null || bv == null)
			return;
		
		if (callback != null)
            callback.onMedia(stdFrame, bv, 0, bv.length, mediaPacket.getTimestamp());
	}

	@Override
	public void onPacketInput(PacketInput packetInput) {
		streamHandler.feed(packetInput);
	}
	
	public void feed(byte[] buf) {
		// A null or empty buffer leaves firstPacket set, so detection waits for the first buffer
		// that has data.
		if (firstPacket && buf != null && buf.length != 0) {
			firstPacket = false;
			
			detectMediaType(buf, 0, buf.length);
		}
			
		switch (mediaType) {
		case StdMedia:
			stdDecoder.feed(buf);
			break;
		case CSMedia:
			csDecoder.feed(buf);
			break;
		case RawMedia:
			// For raw streams the first buffer arrives twice: once as HEAD (first 100 bytes, from
			// detection) and here whole as an I-frame stamped with wall-clock time.
			if (callback != null)
                callback.onMedia(StdFrameTypez.VIDEO_IFRAME, buf, 0, buf.length, System.currentTimeMillis());
			break;
		case UnkownMedia:
			break;
		}
	}

}
