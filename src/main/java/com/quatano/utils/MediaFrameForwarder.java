/*
 * Frame listener that MediaDecoder registers on its FrameAssembler. Each assembled frame with
 * non-null data goes whole to the decoder's callback, with the frame's own type and the timestamp
 * from toTimestamp. Frames without data, or arriving while no callback is set, are dropped.
 */
package com.quatano.utils;

import com.quatano.utils.stdmedia.FrameAssembler;
import com.quatano.utils.stdmedia.FrameListener;
import com.quatano.utils.stdmedia.MediaFrame;

class MediaFrameForwarder implements FrameListener {

					final MediaDecoder decoder;
	
					MediaFrameForwarder(MediaDecoder decoder) {
						this.decoder = decoder;
					}
					
					@Override
					public void onFrame(FrameAssembler fa, MediaFrame frame) {
						if (frame != null && frame.data != null) {
                            byte[] mediaData = frame.data;
                            if (decoder.callback != null)
                                decoder.callback.onMedia(frame.type, mediaData, 0, mediaData.length, frame.toTimestamp());
						}
					}
				}
