/*
 * Sink for output frames: frame type, byte slice and timestamp.
 */
package com.quatano.utils;

import com.quatano.utils.stdmedia.StdFrameTypez;

public interface FrameCallback {

	/// 输出一帧媒体数据
    void onMedia(StdFrameTypez type, byte[] buf, int off, int len, long timestamp);
}
