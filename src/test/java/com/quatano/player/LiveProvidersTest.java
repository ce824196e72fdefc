/*
 * Runs the live video providers against a local PlatformServer under Robolectric and checks both
 * the requests the server received and the statuses the listener heard. Each test starts from the
 * before method, which opens a SimpleAndroidClient on the server's port, logs in and waits until
 * the client is alive. The after method stops any view, then closes the client and then the
 * server. Status callbacks collect in statuses and play ids from PlayRespMsg answers collect in
 * playIds. Both are copy-on-write lists, so callbacks can add to them while the test thread reads.
 * waitFor polls a condition while advancing the main looper, so work posted there gets to run.
 */
package com.quatano.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.quatano.client.SimpleAndroidClient;
import com.quatano.client.StatusTypez;
import com.quatano.utils.stdmedia.StdFrameTypez;

import SuperSight.Phone.Common.LoginReqMsg;
import SuperSight.Phone.Common.PlayRespMsg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class LiveProvidersTest {
    /**
     * Same field layout that VideoInfo parses in the stream rules test: device type, device host,
     * port 8000, user, password, channel 1 and stream 0, with no MTS prefix and no remark.
     */
    static final String URL = "MHik:cam1:8000:admin:pwd:1:0";
    final Context context = RuntimeEnvironment.getApplication();
    final List<PlayerStatusz> statuses = new CopyOnWriteArrayList<>();
    final List<String> playIds = new CopyOnWriteArrayList<>();
    final IPlayerListener listener = (status, obj) -> statuses.add(status);
    PlatformServer server;
    SimpleAndroidClient client;
    VideoView view;
    /**
     * login reads this each time it builds a server. The reconnect test lowers it to 2 and logs in
     * again, so its streams end soon.
     */
    int streamSeconds = 60;

    @Before
    public void login() throws Exception {
        // A new server is built on every login call, taking streamSeconds as it stands at that
        // moment.
        server = new PlatformServer(0, 0, new HashMap<>(), List.of(), Set.of(), streamSeconds);
        client = new SimpleAndroidClient(context);
        // Keeps the play id of each PlayRespMsg the client sees; the PTZ check expects the first
        // one to be carried in the ptz command.
        client.addStatusListener((type, msg) -> {
            if (msg instanceof PlayRespMsg) playIds.add(((PlayRespMsg) msg).getPlayId());
        });
        // open must succeed before login is sent. Login has no return value to check, so its
        // success is awaited by polling isAlive for up to 5 seconds.
        assertTrue(client.open("127.0.0.1", server.getPort()));
        client.login(new LoginReqMsg("user", "pwd"));
        waitFor("login", 5, client::isAlive);
    }

    @After
    public void stop() {
        // view stays null in tests that never build one, so it is stopped only when present.
        if (view != null) view.stop();
        client.close();
        server.close();
    }

    /**
     * The condition is checked before the deadline, so one that already holds returns at once.
     * Each failed check sleeps 50 ms on the test thread and then idles the main looper by 50 ms,
     * so handlers posted there run. The assertion fails on the first check made after the
     * deadline.
     */
    static void waitFor(String what, int seconds, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Plays d1 through the provider, checks the request, the shown test picture and PTZ. */
    void playShowsBarsAndSendsPtz(IDataProvider provider, String request) throws Exception {
        view = new VideoView(context, provider, listener, 320, 240);
        provider.setDeviceId("d1");
        assertTrue(view.play(URL, 320, 240, StreamTypez.Auto));
        waitFor("frame", 30, () -> view.getBitmap() != null);
        // Exactly one play request is expected, and its text depends on the provider: the H264
        // provider asks for "d1@H264_ES@0", the universal one for "d1".
        assertEquals(List.of("play " + request), server.received("play"));
        assertTrue(statuses.contains(PlayerStatusz.ReqSuccessed));
        provider.onPause(); // holds the shown frame: the image provider recycles older ones
        Bitmap frame = view.getBitmap();
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
        // The frame is 320 pixels wide and holds eight bars 40 pixels each. x = i * 40 + 20
        // samples each bar's centre, from 20 for bar 0 to 300 for bar 7, on row 90. Each colour
        // channel may differ by up to 48.
        int[] expected = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN,
                Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK};
        for (int i = 0; i < 8; i++) {
            int p = frame.getPixel(i * 40 + 20, 90), e = expected[i];
            String at = "bar " + i + ": " + Integer.toHexString(p);
            assertEquals(at, Color.red(e), Color.red(p), 48);
            assertEquals(at, Color.green(e), Color.green(p), 48);
            assertEquals(at, Color.blue(e), Color.blue(p), 48);
        }

        // The ptz command must carry the play id from the first play answer, for example "ptz
        // turn_up_begin " followed by that id.
        view.ptz("turn_up_begin");
        waitFor("ptz", 5, () -> !server.received("ptz").isEmpty());
        assertEquals(List.of("ptz turn_up_begin " + playIds.get(0)), server.received("ptz"));
    }

    @Test
    public void h264ProviderPlaysEsStreamAndSendsPtz() throws Exception {
        playShowsBarsAndSendsPtz(new H264DataProvider(client), "d1@H264_ES@0");
    }

    @Test
    public void universalProviderPlaysImageStreamAndSendsPtz() throws Exception {
        playShowsBarsAndSendsPtz(new UniversalDataProvider(client), "d1");
    }

    /** A stream that ends is asked for again as start asked for it: the reconnect reads what start kept. */
    @Test
    public void h264ReconnectAsksForTheSameStream() throws Exception {
        // Throws away the state the before method set up and rebuilds it with streams that end
        // after 2 seconds.
        client.close();
        server.close();
        streamSeconds = 2;
        login();
        H264DataProvider provider = new H264DataProvider(client);
        view = new VideoView(context, provider, listener, 320, 240);
        provider.setDeviceId("d1");
        assertTrue(view.play(URL, 320, 240, StreamTypez.Auto));
        // A second play request only comes once the first stream has ended. Both requests must be
        // identical, so a reconnect must reuse the request start sent.
        waitFor("reconnect", 20, () -> server.received("play").size() == 2);
        assertEquals(List.of("play d1@H264_ES@0", "play d1@H264_ES@0"), server.received("play"));
    }

    @Test
    public void playAnswerWithoutUrlFailsTheRequest() {
        // The client is never opened. StateChange is called directly with a play answer whose
        // second field is empty.
        SimpleAndroidClient offline = new SimpleAndroidClient(context);
        H264DataProvider h264 = new H264DataProvider(offline);
        UniversalDataProvider universal = new UniversalDataProvider(offline);
        h264.setPlayerListener(listener);
        h264.setDeviceId("d1");
        h264.StateChange(StatusTypez.GotMsg, new PlayRespMsg("id", ""));
        // On that answer the H264 provider reports DisConnected and then ReqFailed, while the
        // universal provider reports only ReqFailed.
        assertEquals(List.of(PlayerStatusz.DisConnected, PlayerStatusz.ReqFailed), statuses);
        statuses.clear();
        universal.setPlayerListener(listener);
        universal.StateChange(StatusTypez.GotMsg, new PlayRespMsg("id", ""));
        assertEquals(List.of(PlayerStatusz.ReqFailed), statuses);
        // An empty URL makes start return false.
        assertFalse(h264.start("", 0, 0, StreamTypez.Auto));
        h264.stop();
    }

    @Test
    public void emptyHeadAndShowSizeBeforeTheFirstFrameAreTaken() {
        MtsDataProvider mts = new MtsDataProvider();
        H264DataProvider h264 = new H264DataProvider(new SimpleAndroidClient(context));
        mts.setPlayerListener(listener);
        h264.setPlayerListener(listener);
        // A HEAD frame with null data and zero length still counts as a successful request for
        // both providers.
        mts.onMedia(StdFrameTypez.HEAD, null, 0, 0, 0);
        h264.onMedia(StdFrameTypez.HEAD, null, 0, 0, 0);
        assertEquals(List.of(PlayerStatusz.ReqSuccessed, PlayerStatusz.ReqSuccessed), statuses);
        h264.stop();
        // The test passes as long as setting the show size before any frame has arrived throws
        // nothing.
        new VideoView(context, mts, listener, 320, 240).setShowSize(640, 480);
    }

    @Test
    public void mtsRestartClosesTheLinkThatGotNoMediaUrl() throws Exception {
        // Listens on loopback on a port the system picks, and never answers, so the provider never
        // receives a media URL.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            MtsDataProvider mts = new MtsDataProvider();
            // Prefixing host and port gives the nine-field form whose first two fields VideoInfo
            // reads as the MTS address.
            String url = "127.0.0.1:" + silent.getLocalPort() + ":" + URL;
            assertTrue(mts.start(url, 0, 0, StreamTypez.Auto));
            Socket first = silent.accept();
            // Starting a second time opens a second link. That link is accepted and closed at
            // once, which leaves the first link to be checked.
            assertTrue(mts.start(url, 0, 0, StreamTypez.Auto));
            silent.accept().close();
            // Reading the first link to end of stream proves the restart closed it. If the link
            // stays open, the read blocks and the 5 second timeout throws, failing the test.
            first.setSoTimeout(5000);
            InputStream in = first.getInputStream();
            while (in.read() >= 0) {} // the play request, then the end: a timeout throws
            mts.stop();
        }
    }
}
