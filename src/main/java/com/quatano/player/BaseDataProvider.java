/*
 * Shared base for stream providers: it keeps the listeners, pause flag and stream settings, tracks
 * connected state from status reports, and paces or drops frames by buffer size. Timeout or
 * DisConnected starts a daemon ReconnectTask, unless isStop is true, which retries start with the
 * saved url, channel, subStream and streamType until Connected is reported. Subclasses supply
 * getBufferSize and isStop and call notifyVideo and notifyStatus from their decode threads.
 */
package com.quatano.player;

import android.graphics.Bitmap;
import android.util.Log;

import com.quatano.player.playback.PlaybackSpeed;
import com.quatano.utils.FrameIntervalCalculator;
import com.quatano.utils.FrameIntervalProvider;
import com.quatano.utils.FrameRule;
import com.quatano.utils.IntPair;
import com.quatano.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseDataProvider implements IDataProvider {

    private IVideoListener videoListener;
    private IPlayerListener playerListener;
    protected String deviceId;
    /**
     * Only set here; subclass loops, such as UniversalDataProvider's, poll it and idle while it is
     * true.
     */
    protected AtomicBoolean paused = new AtomicBoolean(false);
    protected StreamTypez streamType;
    protected String url;
    protected int channel;
    protected int subStream;
    protected final String tag = getClass().getSimpleName();
    AtomicBoolean reconnecting = new AtomicBoolean(false);
    boolean connected;
    Thread reconnectThread;
    
    /**
     * Both lists are scanned in order and the first entry whose threshold is at or above the
     * current buffer size applies, so entries must stay sorted by rising threshold.
     */
    final List<FrameRule> fastRules = new ArrayList<FrameRule>();
    final List<IntPair> slowRules = new ArrayList<IntPair>();
	final FrameIntervalProvider frameTimer = new FrameIntervalCalculator();
	int frameCounter = 0;
    
    public BaseDataProvider() {
        fastRules.add(new FrameRule(25    , 0, 1));
        fastRules.add(new FrameRule(50    , 1, 3));
        fastRules.add(new FrameRule(100   , 1, 2));
        fastRules.add(new FrameRule(Integer.MAX_VALUE, 3, 4));

        slowRules.add(new IntPair(5  , 20));
        slowRules.add(new IntPair(10  , 5));
        slowRules.add(new IntPair(Integer.MAX_VALUE, 1));
    }
    
    public abstract int getBufferSize();
    public abstract boolean isStop();
    
    @Override
	public void onPause() {
		paused.set(true);
		Log.e(getClass().getSimpleName(), "Pause...");
	}

	@Override
	public void onResume() {
		paused.set(false);
		Log.e(getClass().getSimpleName(), "Resume...");
	}

    private void startReconnect() {
        if (!reconnecting.get() && !isStop()) {
            // Re-checking with compareAndSet makes the flip atomic, so only one racing caller
            // starts a thread; ReconnectTask clears the flag when it ends.
            if (!reconnecting.compareAndSet(false, true)) return;
            reconnectThread = new Thread(new ReconnectTask(this));
            reconnectThread.setDaemon(true);
            reconnectThread.start();
        }
    }
    
    @Override
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
    
    @Override
    public void setVideoListener(IVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    @Override
    public void setPlayerListener(IPlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    protected void sleepFor(int ms) {
        if (ms > 0) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Sleeps for what is left of one frame interval after spentUs; pts is divided by 10000 before
     * computeInterval. A negative speed stretches the interval and a positive one shrinks it: an
     * interval of 40000 becomes 80000 at speed -1 and 20000 at speed 1.
     */
    void throttle(final long spentUs, final long pts, final PlaybackSpeed speed) {
        long frameUs = frameTimer.computeInterval(pts / 10000L);
        if (speed.getValue() < 0) {
            frameUs *= (1 - speed.getValue());
        }
        if (speed.getValue() > 0) {
            frameUs /= (speed.getValue() + 1);
        }
        if (frameUs > spentUs) {
            ThreadUtils.sleep((int) (frameUs - spentUs));
        }
    }

    protected void notifyVideo(Bitmap bitmap, int width, int height) {
        if (videoListener != null) {
            videoListener.onVideo(bitmap, width, height);
        }
    }

    /**
     * Timeout and DisConnected clear connected and try to start a reconnect; Connected sets it,
     * which ends a running ReconnectTask at its next check.
     */
    protected void notifyStatus(PlayerStatusz status) {
        switch (status) {
            case Timeout:
            case DisConnected: {
                connected = false;
                startReconnect();
                break;
            }
            case Connected: {
                connected = true;
                break;
            }
        }
        if (playerListener != null) {
            playerListener.onStatus(status, null);
        }
    }

    protected void notifyStatus(PlayerStatusz status, Object msg) {
        if (playerListener != null) {
            playerListener.onStatus(status, msg);
        }
    }
    
    boolean shouldSkipFrame() {
        int bufferSize = getBufferSize();
        FrameRule rule = null;
        for (Iterator<FrameRule> iterator = fastRules.iterator(); iterator.hasNext(); ) {
			FrameRule matchedRule = iterator.next();
			if (matchedRule.bufferThreshold >= bufferSize) {
				rule = matchedRule;
				break;
			}
		}
        if (rule == null) return false;
        if (rule.allowed <= 0) return false;

        // frameCounter runs modulo the matched rule's cycle and the frame is skipped while it is
        // below allowed; with allowed 1 and cycle 3 it steps 1, 2, 0, so every third call skips.
        frameCounter = (frameCounter + 1) % rule.cycle;
        return frameCounter < rule.allowed;
    }

    void waitForBuffer() {
        int bufferSize = getBufferSize();
        IntPair rule = null;
        for (Iterator<IntPair> iterator = slowRules.iterator(); iterator.hasNext(); ) {
			IntPair matchedRule = iterator.next();
			if (matchedRule.first >= bufferSize) {
				rule = matchedRule;
				break;
			}
		}
        // No match or a non-positive second means no wait; otherwise second is the sleep in
        // milliseconds.
        if (rule == null || rule.second <= 0) return;
        sleepFor(rule.second);
    }

}
