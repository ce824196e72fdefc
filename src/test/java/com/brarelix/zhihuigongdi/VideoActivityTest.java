/*
 * Checks VideoActivity end to end under Robolectric against a fresh MtsServer per test on a free
 * port. A test opens the activity with an Intent. playing() then alternates real sleeps with
 * main-looper idling until the player shows a frame. Assertions read the views and the commands
 * the server recorded, which mts.received looks up by command prefix. @After destroys whatever
 * controller is still set and closes the server. A test that tears the activity down itself
 * therefore sets controller to null first.
 */
package com.brarelix.zhihuigongdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatano.player.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

import java.time.Duration;

import standin.MtsServer;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    MtsServer mts;
    ActivityController<VideoActivity> controller;

    @Before
    public void startServer() throws Exception {
        mts = new MtsServer(0, MtsServer.Format.STD, 60);
    }

    @After
    public void stop() {
        if (controller != null) controller.destroy();
        mts.close();
    }

    VideoActivity open(String mediaUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("mediaUrl", mediaUrl).putExtra("camName", "Gate").putExtra("deviceId", "d1");
        controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        return controller.get();
    }

    Player player(VideoActivity a) {
        // The activity's Player is the first child of the videoPlayer layout. After a rotation
        // this returns the new player, not the one held earlier.
        return (Player) ((LinearLayout) a.findViewById(R.id.videoPlayer)).getChildAt(0);
    }

    void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of a 50 ms sleep plus 100 ms of looper time. It never fails by
        // itself; the assertions that follow it do.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    VideoActivity playing() throws InterruptedException {
        VideoActivity a = open("127.0.0.1:" + mts.getPort() + ":MHik:cam1:8000:admin:pwd:1:0");
        // Waits until a frame has been decoded into the player and the player has been made
        // visible.
        idleUntil(() -> player(a).getBitmap() != null && player(a).getVisibility() == View.VISIBLE);
        return a;
    }

    String status(VideoActivity a) {
        return ((TextView) a.findViewById(R.id.tv_loadMsg)).getText().toString();
    }

    @Test
    public void showsTitleStatusAndVideo() throws Exception {
        VideoActivity a = playing();
        assertEquals("Gate", a.getTitle());
        assertEquals("请求播放成功", status(a));
        assertEquals(View.GONE, a.findViewById(R.id.ll_loading).getVisibility());
        Bitmap frame = player(a).getBitmap();
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
        // If the check fails, the message shows the pixel in hex. The frame MtsServer sends is
        // expected to be strongly red at (220, 60).
        assertTrue(Integer.toHexString(frame.getPixel(220, 60)), Color.red(frame.getPixel(220, 60)) > 200 && Color.green(frame.getPixel(220, 60)) < 50);
        // The part of the URL after host:port reaches the server as exactly one play command.
        assertEquals(Arrays.asList("play MHik:cam1:8000:admin:pwd:1:0"), mts.received("play"));
    }

    @Test
    public void ptzButtonsSendBeginSpeedAndEnd() throws Exception {
        VideoActivity a = playing();
        int[] buttons = {R.id.turn_up, R.id.turn_down, R.id.turn_left, R.id.turn_right, R.id.Btn_zoom, R.id.Btn_reduce};
        String[] moves = {"turn up", "turn down", "turn left", "turn right", "zoom in", "zoom out"};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Each button adds three ptz commands, begin, speed and end, so button i owns entries
            // 3*i to 3*i+2. For example, turn_left (i = 2) owns entries 6, 7 and 8.
            int at = i * 3;
            idleUntil(() -> mts.received("ptz").size() >= at + 3);
            // Each ptz command goes on past ' @mts/' with more text, so only the prefix is
            // compared.
            String url = " @mts/";
            assertTrue(mts.received("ptz").get(at).startsWith("ptz " + moves[i] + " begin" + url));
            assertTrue(mts.received("ptz").get(at + 1).startsWith("ptz speed 120 150" + url));
            assertTrue(mts.received("ptz").get(at + 2).startsWith("ptz " + moves[i] + " end" + url));
        }
    }

    @Test
    public void snapshotWritesPngUnderDcimCamera() throws Exception {
        // Storage is mounted and DCIM/Camera exists before the activity starts, because the
        // snapshot is written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        VideoActivity a = playing();
        a.findViewById(R.id.screen_shot).performClick();
        // No looper idling follows the click, so the file must already exist by the time
        // performClick returns. Exactly one match means one screenshot.
        File[] shots = dir.listFiles((d, name) -> name.startsWith("screenshot") && name.endsWith(".png"));
        assertEquals(1, shots.length);
        byte[] bytes = java.nio.file.Files.readAllBytes(shots[0].toPath());
        Bitmap png = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(320, png.getWidth());
        assertEquals("抓拍成功", ShadowToast.getTextOfLatestToast());
        // get(0) expects the media-scanner broadcast to be the first broadcast the app sent in
        // this test.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(shots[0]), scan.getData());
    }

    @Test
    public void backRotateAndLeave() throws Exception {
        VideoActivity a = playing();
        Player before = player(a);
        // setQualifiers switches the resources to landscape, and configurationChange delivers the
        // new configuration to the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration land = new Configuration(a.getResources().getConfiguration());
        controller.configurationChange(land);
        Player after = player(a);
        assertNotSame(before, after);
        // The old player is detached from the layout and the new one is sized to the whole
        // display.
        assertNull(before.getParent());
        assertEquals(a.getWindowManager().getDefaultDisplay().getWidth(), after.getLayoutParams().width);
        assertEquals(a.getWindowManager().getDefaultDisplay().getHeight(), after.getLayoutParams().height);
        idleUntil(() -> after.getBitmap() != null && after.getVisibility() == View.VISIBLE);
        assertTrue(after.getBitmap() != null);
        assertEquals(View.VISIBLE, after.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_loading).getVisibility());
        // The replacement player shows video without a second play command reaching the server.
        assertEquals(1, mts.received("play").size());

        a.findViewById(R.id.lv_back_up).performClick();
        assertTrue(a.isFinishing());
        // controller is cleared after this manual teardown so that @After does not destroy the
        // activity a second time.
        controller.pause().stop().destroy();
        controller = null;
        idleUntil(() -> !mts.received("closed").isEmpty());
        // Destroying the activity closes its server connection once.
        assertEquals(1, mts.received("closed").size());
    }

    @Test
    public void failedOpenShowsText() throws Exception {
        // A URL without a leading host:port never reaches a server, and the status shows the
        // failure text.
        VideoActivity noMts = open("MHik:cam1:8000:admin:pwd:1:0");
        idleUntil(() -> status(noMts).equals("连接播放失败"));
        assertEquals("连接播放失败", status(noMts));
        // Destroyed here because the next open replaces controller, and @After only destroys the
        // last one.
        controller.destroy();

        int closedPort;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // connect is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        VideoActivity unreachable = open("127.0.0.1:" + closedPort + ":MHik:cam1:8000:admin:pwd:1:0");
        idleUntil(() -> status(unreachable).equals("连接播放失败"));
        assertEquals("连接播放失败", status(unreachable));
    }
}
