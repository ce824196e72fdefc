/*
 * Drives VideoActivity through Robolectric's ActivityController. run builds the Intent and
 * registers StatusPrinter before setup, so the status TextView is watched from creation. It then
 * alternates a real sleep with idling the paused main looper, so that both background threads and
 * main-thread tasks move forward. The first time the loading layout is GONE, it renders the decor
 * view into a PNG once, guarded by saved. At the end it takes the activity through pause, stop and
 * destroy and closes only a server it started itself.
 */
package com.brarelix.zhihuigongdi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.time.Duration;

import standin.MtsServer;

/**
 * The start: opens VideoActivity as its host does, with an Intent carrying mediaUrl, camName and
 * deviceId (-DmediaUrl, -DcamName, -DdeviceId; without a mediaUrl it starts the stand-in MTS
 * server on 127.0.0.1, port -Dmts.port or any free one). It turns the main looper for -Dseconds
 * (default 10), prints each status text the screen shows, and writes the window to
 * target/live-view.png once the video is up. Not a test: surefire's default run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewStart {

    @Test
    public void run() throws Exception {
        String mediaUrl = System.getProperty("mediaUrl");
        MtsServer mts = null;
        if (mediaUrl == null) {
            // Port 0 from Integer.getInteger's default lets MtsServer choose the port. mts.format
            // must name a MtsServer.Format constant, otherwise valueOf throws
            // IllegalArgumentException before anything starts.
            mts = new MtsServer(Integer.getInteger("mts.port", 0), MtsServer.Format.valueOf(System.getProperty("mts.format", "STD")), 600);
            mediaUrl = "127.0.0.1:" + mts.getPort() + ":MHik:cam1:8000:admin:pwd:1:0";
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("mediaUrl", mediaUrl)
                .putExtra("camName", System.getProperty("camName", "Camera 1"))
                .putExtra("deviceId", System.getProperty("deviceId", "cam1"));
        // prints each status text as the screen shows it, from the moment the layout exists
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new StatusPrinter());
        // setup() runs create, start, post-create, resume and visible in that order. So
        // StatusPrinter has already hooked tv_loadMsg before the first looper turn below.
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoActivity activity = controller.get();
        System.out.println("title: " + activity.getTitle());
        boolean saved = false;
        // The int seconds is multiplied by 1000L, so the product is a long and a large -Dseconds
        // cannot overflow int. The default 10 gives a deadline 10000 ms ahead.
        long end = System.currentTimeMillis() + Integer.getInteger("seconds", 10) * 1000L;
        while (System.currentTimeMillis() < end) {
            // The real sleep gives network and player threads wall-clock time. idleFor then runs
            // the main-looper tasks that fall due in the next 50 ms of Robolectric's clock.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The loading layout turning GONE is taken as the sign that video is on screen. saved
            // limits the picture to a single write per run.
            if (!saved && activity.findViewById(R.id.ll_loading).getVisibility() == View.GONE) {
                View window = activity.getWindow().getDecorView();
                Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(picture));
                // try-with-resources closes the file even if compress throws. The target directory
                // must already exist, or FileOutputStream throws FileNotFoundException.
                try (FileOutputStream out = new FileOutputStream("target/live-view.png")) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("video is up: wrote target/live-view.png");
                saved = true;
            }
        }
        // mts is null when -DmediaUrl was given, so a server that this method did not start is
        // never closed here.
        controller.pause().stop().destroy();
        if (mts != null) {
            mts.close();
        }
    }

    /**
     * Registered on the application, so it would see every activity created. Only the post-create
     * callback does anything; the rest are empty overrides the interface requires.
     */
    static class StatusPrinter implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
            ((TextView) activity.findViewById(R.id.tv_loadMsg)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // s is the whole new text of the view, not just the changed span, so each line
                    // shows the full status.
                    System.out.println("status: " + s);
                }
            });
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
