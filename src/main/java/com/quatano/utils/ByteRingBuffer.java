/*
 * Holds bytes in one fixed array as a linear window from readPos to writePos: writes append at
 * writePos, reads advance readPos, and peeks copy without moving it. The window shifts only when a
 * write would run past the array end, and then ensureCapacity slides the unread bytes to index
 * zero. Reads asking for more than is unread throw, and there is no locking.
 */
package com.quatano.utils;

/*
 * 字节缓冲区: readPos 与 writePos 之间是未读数据
 * 写入时若尾部空间不够, 则把未读数据移到缓冲区开头
 */

public class ByteRingBuffer {
	private final byte[] data;
	private int mark = -1;
	
	private int readPos;
	private int writePos;
	
	public ByteRingBuffer(int capacity) {
		data = new byte[capacity];
	}
	
	/**
	 * Example: capacity 10, readPos 6, writePos 9, len 3 gives avail 3. The total of 6 fits, but
	 * 9+3 passes 10, so bytes 6..8 move to 0..2 and the write lands at 3..5.
	 */
	private void ensureCapacity(int len) {
		int avail = available();
		
		/// 容量不够, 抛出异常
		if (avail + len > data.length) {
			throw new RuntimeException("no enough capacity");
		}
		
		/// 写入位置已经到空间尽头了, 将未读数据移到开头
		if (writePos + len > data.length) {
			System.arraycopy(data, readPos, data, 0, avail);
			readPos = 0;
			writePos = avail;
		}
	}
	
	public byte peekByte() {
		if (available() == 0)
			throw new RuntimeException("buffer is empty");
		return data[readPos];
	}
	
	public void write(byte[] buf) {
		if (buf == null)
			return;
		
		writeRange(buf, 0, buf.length);
	}
	
	public void writeRange(byte[] buf, int off, int len) {
		if (buf == null || len <= 0 || off < 0) 
			return;

		ensureCapacity(len);
		System.arraycopy(buf, off, data, writePos, len);
		writePos += len;
	}
	
	public byte readByte() {
		if (available() == 0)
			throw new RuntimeException("buffer is empty");
		return data[readPos++];
	}
	
	public byte[] readBytes(int len) {
		if (available() < len)
			throw new RuntimeException("buffer is empty");
		
		byte[] bs = new byte[len];
		for (int i = 0; i < len; ++i) {
			bs[i] = data[readPos+i];
		}
		readPos += len;
		return bs;
	}
	
	public void peekBytes(byte[] buf) {
		if (available() < buf.length)
			throw new RuntimeException("no enough bytes");
		
		System.arraycopy(data, readPos, buf, 0, buf.length);
	}
	
	public int available() {
		return writePos - readPos;
	}
	
	public void clear() {
		readPos = 0;
		writePos = 0;
	}
}
