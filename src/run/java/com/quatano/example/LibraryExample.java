/*
 * Walks the library in order. It opens and logs in a SimpleAndroidClient, plays live video through
 * H264DataProvider over that client, queries a RecordServer through PlaybackClient, and plays the
 * first record found through CssDataProvider. Each stage waits by polling with waitFor rather than
 * with callbacks. Both servers are created on port 0, and getPort supplies the real port to each
 * client. Results are printed, not asserted.
 */
package com.quatano.example;

import SuperSight.Phone.Common.LoginReqMsg;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.quatano.client.SimpleAndroidClient;
import com.quatano.player.CssDataProvider;
import com.quatano.player.H264DataProvider;
import com.quatano.player.StreamTypez;
import com.quatano.player.VideoView;
import com.quatano.player.playback.PlaybackClient;
import com.quatano.player.playback.ProgressTypez;
import com.quatano.player.playback.msg.QueryRecordsCmd;
import com.quatano.player.playback.msg.QueryRecordsRet;
import com.quatano.player.playback.msg.RecordInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import standin.PlatformServer;
import standin.RecordServer;

/**
 * The library example, run under Robolectric against the stand-in servers on 127.0.0.1: logs in
 * through SimpleAndroidClient, plays a camera through H264DataProvider in a VideoView, searches
 * records with PlaybackClient and plays one back through CssDataProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        // Empty group, server and online-device collections: this run only needs login and live
        // video, not browsing or device status.
        PlatformServer platform = new PlatformServer(0, 0, new HashMap<>(), new ArrayList<>(), new HashSet<>(), 60);
        RecordServer records = new RecordServer(0, 6, 1);

        SimpleAndroidClient client = new SimpleAndroidClient(context);
        // A message is printed by class name only; a null message prints the status alone.
        client.addStatusListener((type, msg) -> System.out.println("client: " + type + (msg == null ? "" : " " + msg.getClass().getSimpleName())));
        client.open("127.0.0.1", platform.getPort());
        client.login(new LoginReqMsg("demo", "demo"));
        // waitFor returns silently after 5 s, so a failed login shows only in the session line
        // printed next.
        waitFor(client::isLogin, 5);
        System.out.println("logged in, session " + client.getSessionId());

        H264DataProvider live = new H264DataProvider(client);
        live.setDeviceId("cam1");
        VideoView liveView = new VideoView(context, live, (status, obj) -> System.out.println("live: " + status + (obj == null ? "" : " " + obj)), 320, 240);
        liveView.play("MHik:cam1:8000:admin:pwd:1:0", 320, 240, StreamTypez.Auto);
        waitFor(() -> liveView.getBitmap() != null, 10);
        for (int i = 0; i < 3; i++) {
            Bitmap frame = liveView.getBitmap();
            // (220, 60) lies inside the 320x240 frame. Masking with 0xffffff drops the alpha byte,
            // so %06x prints just the RGB value.
            System.out.printf("live frame %dx%d, pixel of the red bar #%06x%n", frame.getWidth(), frame.getHeight(), frame.getPixel(220, 60) & 0xffffff);
            Thread.sleep(500);
        }
        liveView.stop();

        QueryRecordsCmd query = new QueryRecordsCmd();
        query.Channel = 1;
        query.TimeFrom = "2026-01-01 00:00:00";
        query.TimeTo = "2030-01-01 00:00:00";
        List<RecordInfo> found = new ArrayList<>();
        // Each answer's records are appended to found. The cast assumes every reply passed to the
        // callback is a QueryRecordsRet.
        new PlaybackClient("127.0.0.1", records.getPort(), null).queryRecords(query, msg -> found.addAll(((QueryRecordsRet) msg).Records));
        waitFor(() -> !found.isEmpty(), 5);
        for (RecordInfo r : found) {
            System.out.println("record " + r.Path + " " + r.BeginTime + " - " + r.EndTime + ", " + r.get_file_length() + " bytes");
        }

        // found.get(0) throws IndexOutOfBoundsException if no record arrived within the 5 s wait.
        CssDataProvider playback = new CssDataProvider(found.get(0));
        // A one-element array lets the lambda update the last printed progress, since captured
        // locals must be effectively final.
        float[] played = {0};
        playback.setProgressListener((type, p) -> {
            // Prints roughly every 10%. A value prints when it is at least 0.1 above the last
            // printed one, or when it first reaches 1. For example, after 0.95 is printed, 1.0 is
            // not 0.1 higher, but it still prints once because played[0] is below 1.
            if (type == ProgressTypez.Play && (p >= played[0] + 0.1f || p >= 1f && played[0] < 1f)) {
                played[0] = p;
                System.out.printf("playback progress %.0f%%%n", p * 100);
            }
        });
        VideoView playbackView = new VideoView(context, playback, (status, obj) -> System.out.println("playback: " + status + (obj == null ? "" : " " + obj)), 320, 240);
        playbackView.play("127.0.0.1:" + records.getPort(), 320, 240, StreamTypez.Auto);
        // played[0] reaches 1 only through the progress listener, so this waits up to 30 s for the
        // whole record to play.
        waitFor(() -> played[0] >= 1f, 30);
        playback.dispose();
        client.close();
        platform.close();
        records.close();
    }

    /**
     * Polls every 50 ms until done is true or the deadline passes, and never throws on timeout.
     * The check runs before the first sleep, so a condition that is already true returns at once.
     */
    static void waitFor(java.util.function.BooleanSupplier done, int seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
    }
}
