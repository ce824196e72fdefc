/*
 * Type codes 0 to 5 as carried in the type byte of the packet header.
 */
package com.quatano.utils.stdmedia;

public enum StdFrameTypez {
    DESC(0),
    HEAD(1),
    VIDEO_IFRAME(2),
    VIDEO_PFRAME(3),
    AUDIO(4),
    UNKNOWN(5);

    private int value;

    StdFrameTypez(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Maps a wire code to its constant; any code outside 0 to 4, including 5, gives UNKNOWN. This
     * overloads the enum's built-in valueOf(String) and does not replace it.
     */
    public static StdFrameTypez valueOf(int value) {
        switch (value) {
            case 0:
                return DESC;
            case 1:
                return HEAD;
            case 2:
                return VIDEO_IFRAME;
            case 3:
                return VIDEO_PFRAME;
            case 4:
                return AUDIO;
        }

        return UNKNOWN;
    }
}
