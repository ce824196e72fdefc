package com.quatano.client;

/**
 * Receives the client statuses, on the thread that raised them.
 */
public interface IClientStatusListener {
    void StateChange(StatusTypez type, Object msg);
}
