/*
 * View that draws the provider's latest frame, scaled to the show size. The constructor registers
 * the view as the provider's video listener and passes the player listener on. onVideo, called on
 * the provider's thread, stores the bitmap, rebuilds the matrix when the frame size changes and
 * posts a redraw; onDraw paints it and counts frames for an Fps report.
 */
package com.quatano.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

public class VideoView extends Player implements IVideoListener {
	private IDataProvider dataProvider;
	private Bitmap bitmap;
	private Matrix matrix;

	private int showWidth;
	private int showHeight;
	private int videoWidth;
	private int videoHeight;
	private long lastFpsTime;
	private int frameCount;
	private IPlayerListener playerListener;

	public VideoView(Context context, IDataProvider dataProvider, IPlayerListener playerListener, int showWidth, int showHeight) {
		super(context);
		this.dataProvider = dataProvider;
		this.playerListener = playerListener;
		this.showWidth = showWidth;
		this.showHeight = showHeight;
		if (dataProvider != null) {
			this.dataProvider.setVideoListener(this);
			this.dataProvider.setPlayerListener(playerListener);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Recycled frames are skipped because the provider recycles queued bitmaps when they age
		// out or on stop.
		if (bitmap != null && !(bitmap.isRecycled())) {
			try {
				canvas.drawBitmap(bitmap, matrix, null);
				updateFps();
			} catch (Exception e) {
				Log.e("VideoView.onDraw", "ERROR:" + e.toString());
			}
		}
	}

	@Override
	public void onVideo(Bitmap bitmap, int width, int height) {
		if (matrix == null) {
			matrix = new Matrix();
		}
		if (this.videoWidth != width || this.videoHeight != height) {
			this.videoWidth = width;
			this.videoHeight = height;
			updateMatrix(showWidth, showHeight, width, height);
		}
		this.bitmap = bitmap;
		this.postInvalidate();
	}

	private void updateMatrix(int showWidth, int showHeight, int width, int height) {
		matrix.reset();
		// Width and height scale separately, so aspect ratio is not kept: 640x480 shown at
		// 1280x720 scales by 2.0 and 1.5.
		matrix.postScale((float) showWidth / (float) width, (float) showHeight / (float) height);
	}

	@Override
	public boolean play(String url, int channel, int subStream, StreamTypez streamType) {
		if (dataProvider == null) {
			return false;
		}
		return dataProvider.start(url, channel, subStream, streamType);
	}

	@Override
	public void stop() {
		if (dataProvider != null) {
			dataProvider.stop();
		}
	}

	@Override
	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public void setShowSize(int width, int height) {
		this.showWidth = width;
		this.showHeight = height;
		// Before the first frame there is no matrix; onVideo makes it at this size.
		if (matrix != null)
			updateMatrix(showWidth, showHeight, videoWidth, videoHeight);
	}

	@Override
	public void ptz(String chars) {
		if (dataProvider != null) {
			dataProvider.ptz(chars);
		}
	}
	
	/**
	 * The first drawn frame only starts the clock; after that, once 1000 ms have passed, the count
	 * since the last report, first frame included, goes out as Fps and restarts.
	 */
	private void updateFps() {
		if (playerListener == null) {
			return;
		}
		frameCount++;
		long now = System.currentTimeMillis();
		long interval = now - this.lastFpsTime;

		if (this.lastFpsTime == 0) {
			lastFpsTime = now;
		} else {
			if (interval < 1000) {
				return;
			}
			playerListener.onStatus(PlayerStatusz.Fps, frameCount);
			frameCount = 0;
			lastFpsTime = now;
		}
	}
}
