/*
 * Mutable holder of two public ints, without equals or hashCode.
 */
package com.quatano.utils;

public class IntPair {
	public int first;
	public int second;
	
	public IntPair(int first, int second) {
		this.first = first;
		this.second = second;
	}
}
