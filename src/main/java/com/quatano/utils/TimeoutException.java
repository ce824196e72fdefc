package com.quatano.utils;

/**
 * Thrown by a TimeoutChecker whose time ran out before it was cancelled.
 */
public class TimeoutException extends RuntimeException {
	public TimeoutException(String message) {
		super(message);
	}
}
