/*
 * Performs the POST that ConnectClient describes. It opens the connection, writes the optional
 * JSON body, reports Connected with the response headers, then reads the response in chunks of up
 * to 102400 bytes. In streaming mode each chunk goes straight to the client's sink; otherwise the
 * chunks are collected and the whole body is delivered from the finally block. Any exception
 * reports DisConnected and disposes the client, and an opened connection is disconnected at the
 * end either way.
 */
package com.quatano.player.playback;

import android.os.StrictMode;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class ConnectTask implements Runnable {

    final ConnectClient client;
    final String url;

    ConnectTask(ConnectClient client, String url) {
        this.client = client;
        this.url = url;
    }

    @Override
    public void run() {

        ByteArrayOutputStream buffer = null;
        OutputStream output = null;
        InputStream stream = null;
        // Set only when the whole body was read, so a cut-off body is not delivered.
        boolean complete = false;
        // Captured once at the start. dispose nulls client.thread and a new connect replaces it;
        // either change stops this loop at the next check.
        final Thread thread = client.thread;
        try {
            // Disk and network access on this thread is only logged by this policy, not punished.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads().detectDiskWrites().detectNetwork()
                    .penaltyLog().build();
            StrictMode.setThreadPolicy(policy);
            client.notifyState(ConnectClient.ClientStatez.Connecting, url);
            Log.e(client.tag, "Connect to " + url);
            URL urlc = new URL(url);
            client.connection = (HttpURLConnection) urlc.openConnection();
            client.connection.setDoInput(true);
            client.connection.setDoOutput(true);
            client.connection.setUseCaches(false);
            client.connection.setRequestMethod("POST");
            client.connection.setRequestProperty("Content-type",
                    "application/json");
            client.connection.setConnectTimeout(client.connectTimeout);
            client.connection.setReadTimeout(client.readTimeout);
            client.connection.connect();
            // A null or empty body is not written, so no output stream is opened.
            if (client.requestBody != null && client.requestBody.length > 0) {
                output = client.connection.getOutputStream();
                output.write(client.requestBody);
            }
            stream = client.connection.getInputStream();
            client.notifyState(ConnectClient.ClientStatez.Connected,
                    client.connection.getHeaderFields());
            Log.e(client.tag, "ContentLength:" + client.connection.getContentLength());
            // 100 KB read buffer, reused for every read.
            final byte[] buf = new byte[1024 * 100];
            if (!client.streaming) {
                buffer = new ByteArrayOutputStream();
            }
            int n = 0;
            // Read until the client is disposed or restarted on another thread
            while (true) {
                if (thread == null || !thread.equals(this.client.thread)) {
                    break;
                }
                n = stream.read(buf);
                // read returns -1 at end of stream; 0 is treated the same way, so either ends the
                // body as complete.
                if (n <= 0) {
                    complete = true;
                    break;
                }
                byte[] packet;
                // A full 102400-byte read passes buf itself, which the next read refills; a
                // shorter read, for example 500 bytes, gets its own 500-byte copy.
                if (n == buf.length) {
                    packet = buf;
                } else {
                    packet = new byte[n];
                    System.arraycopy(buf, 0, packet, 0, packet.length);
                }
                if (client.streaming) {
                    client.deliver(packet);
                } else {
                    buffer.write(packet, 0, packet.length);
                }
            }
            // Reported both at end of stream and when the loop stopped because the thread field
            // changed.
            client.notifyState(ConnectClient.ClientStatez.Complete, null);
            Log.e(client.tag, this.url + ",complete...");

        } catch (Exception ex) {
            // Any failure, including a connect or read timeout, ends here.
            Log.e(client.tag, ex.toString());
            client.notifyState(ConnectClient.ClientStatez.DisConnected, ex.getMessage());
            this.client.dispose();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                }
            }
            if (buffer != null) {
                // Runs after Complete was already reported, so listeners see completion before the
                // sink gets the body.
                if (!client.streaming && complete) {
                    client.deliver(buffer.toByteArray());
                }
                buffer.reset();
            }
            if (client.connection != null) {
                client.connection.disconnect();
            }
        }
    }
}
