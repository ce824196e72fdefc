/*
 * Exercises recorded-video playback against a local RecordServer. It searches a channel's records
 * through PlaybackClient and plays one with CssDataProvider inside a VideoView. It also checks the
 * provider's rules for speed, pause, step and seek, and for skipping frames and waiting on its
 * frame queue. The before method marks external storage mounted; the played record is cached under
 * SdCardPath's root. The after method disposes the provider and closes the server. search creates
 * the server on first use and blocks on a latch until the query callback fires, so later steps can
 * use its records directly.
 */
package com.quatano.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.quatano.player.playback.MediaPacket;
import com.quatano.player.playback.PlaybackClient;
import com.quatano.player.playback.PlaybackSpeed;
import com.quatano.player.playback.ProgressTypez;
import com.quatano.player.playback.msg.QueryRecordsCmd;
import com.quatano.player.playback.msg.QueryRecordsRet;
import com.quatano.player.playback.msg.RecordInfo;
import com.quatano.utils.SdCardPath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.RecordServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    RecordServer server;
    /**
     * Kept in a field so the after method can dispose it even when an assertion fails partway.
     */
    CssDataProvider provider;

    @Before
    public void mount() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stop() {
        if (provider != null) provider.dispose();
        if (server != null) server.close();
    }

    List<RecordInfo> search(int channel) throws Exception {
        // The default window, from 2024 to 2099, is wide enough to cover the records the tests
        // search for.
        return search(channel, "2024-01-01 00:00:00", "2099-01-01 00:00:00");
    }

    List<RecordInfo> search(int channel, String from, String to) throws Exception {
        // Created once per test on the first search and reused by later searches and by playback.
        if (server == null) server = new RecordServer(0, 5, 1, 2);
        QueryRecordsCmd cmd = new QueryRecordsCmd();
        cmd.Channel = channel;
        cmd.TimeFrom = from;
        cmd.TimeTo = to;
        AtomicReference<QueryRecordsRet> ret = new AtomicReference<>();
        CountDownLatch got = new CountDownLatch(1);
        // The answer arrives through the callback. The latch lets the test wait for it for up to
        // 15 seconds.
        new PlaybackClient("127.0.0.1", server.getPort(), null).queryRecords(cmd, msg -> {
            ret.set((QueryRecordsRet) msg);
            got.countDown();
        });
        assertTrue("no answer to the search", got.await(15, TimeUnit.SECONDS));
        // ret is set before the latch counts down, so it is non-null once the await has succeeded.
        return ret.get().Records;
    }

    static void waitFor(String what, long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void searchReturnsTheChannelsRecords() throws Exception {
        List<RecordInfo> records = search(2);
        assertEquals(1, records.size());
        RecordInfo r = records.get(0);
        assertEquals(Integer.valueOf(2), r.ChannelNo);
        assertTrue(r.file_length > 0);
        // Each record spans exactly 5000 ms. Its Path embeds the channel and the begin time in ms,
        // for example channel 2 beginning at 1000 gives D:\record\ch2_1000.ssv.
        assertEquals(5000, r.EndTime.getTime() - r.BeginTime.getTime());
        assertEquals("D:\\record\\ch2_" + r.BeginTime.getTime() + ".ssv", r.Path);
        assertEquals(1, server.received("search channel 2").size());
        // A window that holds none of the records yields an empty list rather than null, since
        // size is called on it.
        assertEquals(0, search(2, "2019-03-01 00:00:00", "2019-03-02 00:00:00").size());
    }

    @Test
    public void playsRecordWithControlsAndDeletesCache() throws Exception {
        RecordInfo rec = search(1).get(0);
        provider = new CssDataProvider(rec);
        List<PlayerStatusz> statuses = Collections.synchronizedList(new ArrayList<>());
        List<PlaybackSpeed> speeds = Collections.synchronizedList(new ArrayList<>());
        List<Float> play = Collections.synchronizedList(new ArrayList<>());
        // cache is a one-element array so the lambda can write it. It keeps the highest Cache
        // progress seen, so 1f means the download is complete.
        float[] cache = {0};
        provider.setProgressListener((type, p) -> {
            // play collects every Play progress value in order; 1f marks the end of the record, as
            // the later waits rely on.
            if (type == ProgressTypez.Play) play.add(p);
            if (type == ProgressTypez.Cache) cache[0] = Math.max(cache[0], p);
        });
        provider.setSpeedChangeListener(speeds::add);
        VideoView view = new VideoView(RuntimeEnvironment.getApplication(), provider, (s, o) -> statuses.add(s), 320, 240);
        // For playback the URL is only the record server's host and port; the record to play comes
        // from rec.
        assertTrue(view.play("127.0.0.1:" + server.getPort(), 320, 240, StreamTypez.Auto));
        File cacheFile = new File(SdCardPath.getRootPath() + "CacheRecord/" + rec.getFileName());

        waitFor("first frame", 10000, () -> view.getBitmap() != null);
        assertTrue(statuses.containsAll(Arrays.asList(PlayerStatusz.Reqing, PlayerStatusz.ReqSuccessed)));
        waitFor("download", 10000, () -> cache[0] == 1f);
        // The cached file must end up exactly file_length bytes long, fetched through one playback
        // request starting at offset 0.
        assertEquals(rec.file_length, cacheFile.length());
        assertEquals(1, server.received("playback " + rec.Path + " from 0").size());
        Bitmap frame = view.getBitmap();
        assertEquals(320, frame.getWidth());
        int[] bars = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK};
        // Shifts 0, 8 and 16 pick the blue, green and red bytes of each sample; alpha is not
        // checked. Each must lie within 39 of the bar colour.
        for (int i = 0; i < 8; i++) {
            int c = frame.getPixel(40 * i + 20, 90);
            for (int shift = 0; shift < 24; shift += 8) {
                assertTrue("bar " + i + ": " + Integer.toHexString(c),
                        Math.abs((c >> shift & 0xff) - (bars[i] >> shift & 0xff)) < 40);
            }
        }

        // The 150 ms sleep lets frames already on their way be shown. After that, the count must
        // not grow during the next 400 ms while paused.
        provider.pause();
        Thread.sleep(150);
        int n = play.size();
        Thread.sleep(400);
        assertEquals("frames shown while paused", n, play.size());
        provider.resume();
        waitFor("play after resume", 2000, () -> play.size() > n);

        provider.accele();
        provider.decele();
        // The first Normal is reported when playback starts, then accele gives Fast1 and decele
        // returns to Normal.
        assertEquals(Arrays.asList(PlaybackSpeed.Normal, PlaybackSpeed.Fast1, PlaybackSpeed.Normal), speeds);

        // The first step halts playback like pause. The second shows exactly one frame, so the
        // count rises to m + 1 and stays there for 300 ms.
        provider.step();
        Thread.sleep(150);
        int m = play.size();
        Thread.sleep(300);
        assertEquals("frames shown while stepping", m, play.size());
        provider.step();
        waitFor("one step", 2000, () -> play.size() > m);
        Thread.sleep(300);
        assertEquals("one frame a step", m + 1, play.size());
        provider.resume();
        waitFor("play after step", 2000, () -> play.size() > m + 1);

        int k = play.size();
        long t1 = System.currentTimeMillis();
        // From Normal, four accele calls reach Fast4, and the last four reported speeds must show
        // that climb.
        for (int i = 0; i < 4; i++) provider.accele();
        assertEquals(Arrays.asList(PlaybackSpeed.Fast1, PlaybackSpeed.Fast2, PlaybackSpeed.Fast3, PlaybackSpeed.Fast4),
                speeds.subList(speeds.size() - 4, speeds.size()));
        waitFor("end", 10000, () -> play.contains(1f));
        // Time left at Normal speed, from the 5 second record and the progress reached. At
        // progress 0.2, for example, 4 seconds remain, and the end must come within 2.4 seconds.
        float left = 5 * (1 - play.get(k));
        assertTrue("Fast4 plays no faster than Normal", System.currentTimeMillis() - t1 < left * 1000 * 0.6);

        int e = play.size();
        // After seeking to 0.6, the first progress reported must lie between 0.4 and 0.8, and a
        // new 1f must follow it.
        provider.setPosition(0.6f);
        waitFor("play after seek", 3000, () -> play.size() > e + 1);
        assertTrue("resumed at " + play.get(e), play.get(e) > 0.4f && play.get(e) < 0.8f);
        waitFor("end after seek", 5000, () -> play.lastIndexOf(1f) > e);

        // Disposing the provider must delete the cached record file.
        provider.dispose();
        assertFalse(cacheFile.exists());
    }

    @Test
    public void speedStepsThroughAcceleAndDecele() {
        CssDataProvider p = new CssDataProvider(new RecordInfo());
        List<PlaybackSpeed> seen = new ArrayList<>();
        p.setSpeedChangeListener(seen::add);
        // Set directly because start, which sets it, is never called here.
        p.speed = PlaybackSpeed.Normal; // as start sets it
        for (int i = 0; i < 5; i++) p.accele();
        for (int i = 0; i < 9; i++) p.decele();
        for (int i = 0; i < 4; i++) p.accele();
        // Shows that a change at either limit reports nothing. Five accele calls give only Fast1
        // to Fast4. Nine decele calls give eight changes, down to Slow4. Four accele calls then
        // climb back to Normal, for 16 reports in all.
        assertEquals(Arrays.asList(PlaybackSpeed.Fast1, PlaybackSpeed.Fast2, PlaybackSpeed.Fast3, PlaybackSpeed.Fast4,
                PlaybackSpeed.Fast3, PlaybackSpeed.Fast2, PlaybackSpeed.Fast1, PlaybackSpeed.Normal,
                PlaybackSpeed.Slow1, PlaybackSpeed.Slow2, PlaybackSpeed.Slow3, PlaybackSpeed.Slow4,
                PlaybackSpeed.Slow3, PlaybackSpeed.Slow2, PlaybackSpeed.Slow1, PlaybackSpeed.Normal), seen);
    }

    @Test
    public void providerSkipsAndWaitsByBufferSize() {
        CssDataProvider p = new CssDataProvider(new RecordInfo());
        // Queue size against frames skipped out of 12 calls. Up to 25 frames nothing is skipped.
        // From 26 to 50, 4 of 12 are skipped (one in three). From 51 to 100, 6 of 12 (one in two).
        // Above 100, 9 of 12 (three in four).
        int[][] skippedOf12 = {{25, 0}, {26, 4}, {50, 4}, {51, 6}, {100, 6}, {101, 9}};
        for (int[] c : skippedOf12) {
            fill(p, c[0]);
            int skipped = 0;
            for (int i = 0; i < 12; i++) if (p.shouldSkipFrame()) skipped++;
            assertEquals("buffer " + c[0], c[1], skipped);
        }
        // Per call, 5 queued frames mean a wait of at least 20 ms and under 100 ms. 6 frames mean
        // at least 5 ms and under 20 ms. 11 frames mean at least 1 ms and under 5 ms.
        long[][] waitMs = {{5, 200, 1000}, {6, 50, 200}, {11, 10, 50}}; // 10 waits: at least, below
        for (long[] c : waitMs) {
            fill(p, (int) c[0]);
            long t = System.nanoTime();
            for (int i = 0; i < 10; i++) p.waitForBuffer();
            long ms = (System.nanoTime() - t) / 1000000;
            assertTrue("buffer " + c[0] + " waited " + ms, ms >= c[1] && ms < c[2]);
        }
    }

    /**
     * Replaces the queue with empty packets, because only the count is used by the skip and wait
     * rules.
     */
    static void fill(CssDataProvider p, int frames) {
        p.frameQueue.clear();
        for (int i = 0; i < frames; i++) p.frameQueue.add(new MediaPacket());
    }
}
