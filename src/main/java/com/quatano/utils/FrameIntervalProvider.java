/*
 * Turns each incoming frame timestamp into an estimated frame interval.
 */
package com.quatano.utils;

public interface FrameIntervalProvider {
	long computeInterval(long timestamp);
}
