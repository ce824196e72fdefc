package com.brarelix.zhihuigongdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
        return (Player) ((LinearLayout) a.findViewById(R.id.videoPlayer)).getChildAt(0);
    }

    void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void showsTitleStatusAndVideo() throws Exception {
        VideoActivity a = open("127.0.0.1:" + mts.getPort() + ":MHik:cam1:8000:admin:pwd:1:0");
        assertEquals("Gate", a.getTitle());
        idleUntil(() -> player(a).getBitmap() != null && player(a).getVisibility() == View.VISIBLE);
        assertEquals("请求播放成功", ((TextView) a.findViewById(R.id.tv_loadMsg)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.ll_loading).getVisibility());
        Bitmap frame = player(a).getBitmap();
        assertEquals(320, frame.getWidth());
        int red = frame.getPixel(320 * 5 / 8 + 20, 60);
        assertEquals(1, mts.received("play MHik:cam1").size());
        System.out.println(Integer.toHexString(red));
    }
}
