package com.quatano.client;

/**
 * The client statuses raised to IClientStatusListener. GotMsg carries the received message.
 */
public enum StatusTypez {
    Connected,
    DisConnected,
    Timeout,
    ReConnectSuccess,
    ReConnectFailed,
    GotMsg
}
