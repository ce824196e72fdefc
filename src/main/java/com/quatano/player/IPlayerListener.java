package com.quatano.player;

/**
 * Receives the player statuses. Providers may call it from any thread.
 */
public interface IPlayerListener {
    void onStatus(PlayerStatusz status, Object obj);
}
