/*
 * Codecs a caller can ask VideoDecoder.initDecoder to set up.
 */
package com.quatano.player;

public enum VideoCodec {
    H264,
    H263,
    MP4
}
