/*
 * Retries the connection every 5 seconds while the client is logged out. Each attempt reopens the
 * last server address and resends the last login request. It stops when login succeeds or when the
 * client's reconnectThread no longer refers to the thread that started this worker.
 */
package com.quatano.client;

/** 重连 */
class ReconnectWorker implements Runnable {

    /** 客户端 */
    final SimpleAndroidClient client;

    ReconnectWorker(SimpleAndroidClient client) {
        this.client = client;
    }

    public void run() {

        Thread thread = client.reconnectThread;

        do {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }

            // close and a successful login set reconnectThread to null, which makes this check end
            // the worker.
            if (!thread.equals(client.reconnectThread)) {
                return;
            }

            if (client.loggedIn.get()) {
                return;
            }

            // While the app is in the background no attempt is made, but the loop keeps sleeping
            // and checking.
            if (client.isAppOnForeground()) {
                if (!client.open(client.serverIp, client.serverPort)) {

                    if (!thread.equals(client.reconnectThread)) {
                        return;
                    }
                    // A failed open only notifies listeners. The loop then retries after the next
                    // 5-second sleep.
                    client.raiseStatus(StatusTypez.ReConnectFailed, null);
                } else {
                    if (!thread.equals(client.reconnectThread)) {
                        return;
                    }

                    // After resending the login, waits 5 more seconds so the server's reply can
                    // set loggedIn before the loop condition is tested.
                    if (client.lastLoginMsg != null && !client.loggedIn.get()) {
                        client.login(client.lastLoginMsg);
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        } while (!client.loggedIn.get() && thread != null && thread.equals(client.reconnectThread));

    }
}
