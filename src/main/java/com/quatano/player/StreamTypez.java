package com.quatano.player;

/**
 * Auto takes the stream named in the URL; any value other than Auto and MainStream means the sub
 * stream.
 */
public enum StreamTypez {
    Auto,
    MainStream,
    SubStream
}
