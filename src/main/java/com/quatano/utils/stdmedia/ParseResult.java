/*
 * Outcome of matchPacket: a packet was consumed, the header is invalid, or more bytes are needed.
 */
package com.quatano.utils.stdmedia;

// 帧头尝试匹配的结果
enum ParseResult {
    True,
    False,
    More,
    ;
}
