/*
 * Sleeps ms milliseconds; an interruption ends the sleep early and is swallowed.
 */
package com.quatano.utils;

public class ThreadUtils {
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
