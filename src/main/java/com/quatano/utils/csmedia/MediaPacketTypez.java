package com.quatano.utils.csmedia;

// Media packet types. The order is the type byte of a frame packet (HEADER only comes from the text header)
public enum MediaPacketTypez {
    HEADER,     // 0
    VIDEO,      // 1
    IFRAME,     // 2
    PFRAME,     // 3
    BFRAME,     // 4
    AUDIO,      // 5
    TALK;       // 6

    // type byte -> type, null when out of range
    static MediaPacketTypez valueOf(int value) {
        MediaPacketTypez[] all = values();
        return value >= 0 && value < all.length ? all[value] : null;
    }
}
