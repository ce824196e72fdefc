/*
 * Holds one reassembled encoded frame; its timestamp is a packed calendar value that toTimestamp
 * unpacks.
 */
package com.quatano.utils.stdmedia;

import com.quatano.utils.CalendarTime;

// 编码帧结构
public class MediaFrame {
    public int streamId;
    public StdFrameTypez type;
    public long timestamp;
    public byte[] data;

    /**
     * Reading from the top byte down: year minus 2000, month, day, hour, minute and second, then
     * 16 bits of milliseconds. For example, low 16 bits of 0x01F4 give 500 ms. The parts are
     * passed to CalendarTime, and its getMillis result is returned.
     */
    public long toTimestamp() {
        long year = (this.timestamp & 0xff00000000000000L) >> 56;
        year += 2000;
        int month = (int) ((this.timestamp & 0x00ff000000000000L) >> 48);
        int day = (int) ((this.timestamp & 0x0000ff0000000000L) >> 40);
        int hour = (int) ((this.timestamp & 0x000000ff00000000L) >> 32);
        int minute = (int) ((this.timestamp & 0x00000000ff000000L) >> 24);
        int second = (int) ((this.timestamp & 0x0000000000ff0000L) >> 16);
        int milli = (int) (this.timestamp & 0x000000000000ffffL);
        CalendarTime ct = new CalendarTime((int) year, month, day, hour, minute, second, milli);
        return ct.getMillis();
    }
}
