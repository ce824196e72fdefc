/*
 * Playback speed steps encoded as signed ints: negative values are slow steps, positive values are
 * fast steps, and the size doubles from 2 to 16, with 0 as normal speed. valueOf(int) maps an int
 * back to its constant.
 */
package com.quatano.player.playback;

public enum PlaybackSpeed {
    Slow4(-16),
    Slow3(-8),
    Slow2(-4),
    Slow1(-2),
    Normal(0),
    Fast1(2),
    Fast2(4),
    Fast3(8),
    Fast4(16);

    private int value;

    private PlaybackSpeed(int value) {
        this.value = value;
    }
    public int getValue() {
        return this.value;
    }

    /**
     * Any value other than the nine listed, such as 3 or 32, maps to Normal instead of throwing,
     * unlike the name-based valueOf.
     */
    public static PlaybackSpeed valueOf(int value) {
        switch (value) {
            case -16:
                return Slow4;
            case -8:
                return Slow3;
            case -4:
                return Slow2;
            case -2:
                return Slow1;
            case 0:
                return Normal;
            case 2:
                return Fast1;
            case 4:
                return Fast2;
            case 8:
                return Fast3;
            case 16:
                return Fast4;
            default:
                return Normal;
        }
    }

}
