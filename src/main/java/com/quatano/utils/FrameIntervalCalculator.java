/*
 * Estimates the frame interval from recent timestamps, keeping the newest 100 at most. Until 25
 * are held it answers 40; after that it divides the span by the count minus one.
 */
package com.quatano.utils;

import java.util.LinkedList;
import java.util.Queue;

public class FrameIntervalCalculator implements FrameIntervalProvider {
	Queue<Long> timestamps = new LinkedList<Long>();

	@Override
	public long computeInterval(long timestamp) {
		synchronized (timestamps) {
			timestamps.offer(timestamp);
			if (timestamps.size() < 25)   ///  不足25帧时使用默认值
				return 40;
			if (timestamps.size() > 100)  ///  超过100帧时丢弃最早的一帧
				timestamps.poll();
			long min = Long.MAX_VALUE;
            long max = Long.MIN_VALUE;
			for (long lastStamp : timestamps) {
				min = Math.min(min, lastStamp);
				max = Math.max(max, lastStamp);
			}
			/// 估算出合理的帧间隔值, 避免这些值太大或太小
			long frameInterval = (max - min) / (timestamps.size() - 1);
			if (frameInterval < 30 || frameInterval > 500)
				return 40;
			return frameInterval;
		}
	}
}
