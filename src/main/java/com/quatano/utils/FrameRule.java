package com.quatano.utils;

/**
 * A skip rule for buffers up to bufferThreshold frames: the first allowed frames of every cycle
 * frames are skipped.
 */
public class FrameRule {
	public int bufferThreshold;
	public int allowed;
	public int cycle;

	public FrameRule(int bufferThreshold, int allowed, int cycle) {
		this.bufferThreshold = bufferThreshold;
		this.allowed = allowed;
		this.cycle = cycle;
	}
}
