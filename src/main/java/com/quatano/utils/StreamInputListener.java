/*
 * Packet listener that MediaDecoder attaches to its StreamParser, passing each parsed packet
 * straight into the decoder's FrameAssembler.
 */
package com.quatano.utils;

import com.quatano.utils.stdmedia.Packet;
import com.quatano.utils.stdmedia.PacketListener;
import com.quatano.utils.stdmedia.StreamParser;

class StreamInputListener implements PacketListener {
	
	final MediaDecoder decoder;
	
	StreamInputListener(MediaDecoder decoder) {
		this.decoder = decoder;
	}
	
	@Override
	public void onPacket(StreamParser std, Packet packet) {
		decoder.stdFrames.feedPacket(packet);
	}

}
