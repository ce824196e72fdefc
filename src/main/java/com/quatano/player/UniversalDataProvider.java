/*
 * Provider that plays a stream of images over HTTP. start sends a PlayReqMsg through the client;
 * the client's GotMsg answer arrives in StateChange, which stores playId and playUrl and starts a
 * daemon UniversalImageTask thread. getImage opens the URL and loops reading a 58-byte header, the
 * Content-Length bytes it names and two more bytes, decodes each payload into a Bitmap, queues it
 * and hands it to the video listener. stop tears this down, and the decoding flag backs isStop for
 * the base class.
 */
package com.quatano.player;

import SuperSight.Phone.Common.PlayReqMsg;
import SuperSight.Phone.Common.PlayRespMsg;
import SuperSight.Phone.Common.PtzMsg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quatano.client.IAndroidClient;
import com.quatano.client.IClientStatusListener;
import com.quatano.client.StatusTypez;
import com.quatano.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class UniversalDataProvider extends BaseDataProvider implements IClientStatusListener {
	private final String contentLengthKey = "Content-Length";
	private final int connectTimeout = 10000;// 10s
	private final int readTimeout = 10000;// 10s
	private final int headerLength = 58;
	private String playUrl;
	private String playId;
	private AtomicBoolean started = new AtomicBoolean(false);
	private AtomicBoolean decoding = new AtomicBoolean(false);
	private Thread thread;
	private InputStream inputStream = null;
	private HttpURLConnection connection = null;
	private Queue<Bitmap> bitmapQueue = new LinkedList<Bitmap>();

	/**
	 * Returns upperBound when initialSize is smaller, else 1 when both limits are -1, upperBound
	 * when only minSideLength is -1, otherwise initialSize. For 1920x1080 with maxNumOfPixels
	 * 518400 and minSideLength -1: upperBound = ceil(sqrt(4)) = 2, initialSize = 128, result 2.
	 */
	private int calculateSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = 0;
		double width = options.outWidth;
		double height = options.outHeight;
		int upperBound = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(width * height / maxNumOfPixels));
		if (minSideLength == -1) {
			initialSize = 128;
		} else {
			initialSize = (int) Math.min(Math.floor(width / minSideLength), Math.floor(height / minSideLength));
		}

		return initialSize < upperBound ? upperBound : (maxNumOfPixels == -1 && minSideLength == -1 ? 1 : (minSideLength == -1 ? upperBound : initialSize));
	}

	private IAndroidClient client;

	public UniversalDataProvider(IAndroidClient client) {
		this.client = client;
		if (this.client != null) {
			this.client.addStatusListener(this);
		}
	}

	/**
	 * Rounds up to a power of two up to 8 and to a multiple of 8 above it: 3 gives 4, 5 gives 8,
	 * 10 gives 16.
	 */
	public int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = this.calculateSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;

			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * A missing key throws a NullPointerException at trim and a non-number a
	 * NumberFormatException; both end the decode loop through its catch.
	 */
	private int parseContentLength(byte[] data) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		Properties prop = new Properties();
		prop.load(bais);
		int length = Integer.parseInt(prop.getProperty("Content-Length").trim());
		if (length < 0) {
			throw new IOException("Invalid Content-Length: " + length);
		}
		return length;
	}

	/**
	 * Loops until exactly length bytes are in, pausing 3 ms after each partial read; length 0
	 * returns an empty array, end of stream throws EOFException, and an interrupt from stop()
	 * surfaces as InterruptedException.
	 */
	private byte[] readFully(int length, InputStream is) throws IOException, InterruptedException {
		if (length < 0) {
			throw new IOException("Invalid length: " + length);
		}
		int readIndex = 0;
		int remainingDataSize = length;
		byte[] data = new byte[length];

		while (readIndex != length) {
			int readSize = is.read(data, readIndex, remainingDataSize);
			if (readSize < 0) {
				throw new EOFException("Unexpected end of stream");
			}
			readIndex += readSize;
			remainingDataSize -= readSize;
			if (readIndex != length) {
				Thread.sleep(3L);
			}
		}

		return data;
	}

	@Override
	public void StateChange(StatusTypez status, Object msg) {
		switch (status) {
		case GotMsg: {
			if (msg instanceof PlayRespMsg) {
				PlayRespMsg mediaUrlMsg = (PlayRespMsg) msg;
				if (mediaUrlMsg == null || StringUtils.isEmpty(mediaUrlMsg.getPlayId()) || StringUtils.isEmpty(mediaUrlMsg.getPlayUrl())) {
					notifyStatus(PlayerStatusz.ReqFailed);
					return;
				}

				playId = mediaUrlMsg.getPlayId();

				String url = mediaUrlMsg.getPlayUrl();
				if (!url.startsWith("http://")) {
					url = "http://" + client.getServerIp() + ":" + mediaUrlMsg.getPlayUrl();
				}
				playUrl = url;
				startDecodeThread();
			}
			break;
		}
		}

	}

	/**
	 * Each close is tried separately so one failure does not skip the other; clearing playId makes
	 * ptz do nothing until the next PlayRespMsg.
	 */
	private void closeConnect() {
		try {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		} catch (Exception e) {
		}

		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (Exception e) {
		}
		playId = "";
		playUrl = "";
	}

	private void startDecodeThread() {
		if (decoding.get()) {
			return;
		}
		decoding.set(true);
		thread = new Thread(new UniversalImageTask(this));
		thread.setDaemon(true);
		thread.start();

	}

	@Override
	public void resetFrames() {
	}

	@Override
	public boolean start(String url, int channel, int subStream, StreamTypez streamType) {
		if (started.get()) {
			return true;
		}

		if (url == null) {
			return false;
		}
		this.streamType = streamType;
		if (StringUtils.isEmpty(deviceId) || client == null) {
			return false;
		}
		notifyStatus(PlayerStatusz.Reqing);
		if (!client.play(new PlayReqMsg(deviceId))) {
			return false;
		}

		started.set(true);
		this.url = url;

		return true;
	}

	@Override
	public void stop() {
		if (!started.get()) {
			return;
		}

		// Clearing both flags first makes the getImage loop exit and keeps its catch silent on
		// errors caused by closing the stream.
		started.set(false);
		decoding.set(false);
		closeConnect();
		synchronized (bitmapQueue) {
			for (Bitmap bm : bitmapQueue) {
				bm.recycle();
			}
			bitmapQueue.clear();
		}
		if (thread != null) {
			try {
				thread.interrupt();
			} catch (Exception e) {

			} finally {
				thread = null;
			}
		}
		if (client != null) {
			client.removeStatusListener(this);
		}
		System.gc();
	}

	@Override
	public int getBufferSize() {
		return 0;
	}

	@Override
	public boolean isStop() {
		return !decoding.get();
	}

	@Override
	public void ptz(String chars) {
		if (client == null || StringUtils.isEmpty(playId)) {
			return;
		}
		PtzMsg ptzMsg = new PtzMsg(chars, playId);
		client.ptz(ptzMsg);
	}

	public void getImage() {
		Bitmap bm = null;
		URL url = null;
		try {
			url = new URL(playUrl);
		} catch (MalformedURLException e) {
			notifyStatus(PlayerStatusz.Msg, "连接到[" + playUrl + "]出现错误:" + e.getMessage());
		}
		Log.e("UniversalDataProvider.beginConnToServer", "connect to " + url);
		BitmapFactory.Options opt = null;
		try {
			Thread currentThread = thread;
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.connect();
			inputStream = connection.getInputStream();
			notifyStatus(PlayerStatusz.ReqSuccessed);
			notifyStatus(PlayerStatusz.Connected);

			// currentThread ties this loop to its own thread; stop() nulls thread, so the loop
			// ends even if started is set again.
			for (; started.get() && thread != null && thread.equals(currentThread);) {
				if (paused.get()) {
					Thread.sleep(50);
					continue;
				}

				// Each frame is a fixed header, the payload it sizes, then two bytes that are read
				// and dropped before the next header.
				int contentLength = this.parseContentLength(this.readFully(headerLength, inputStream));
				byte[] data = this.readFully(contentLength, inputStream);
				this.readFully(2, inputStream);
				// keep at most a few decoded frames alive; the queue is shared with stop()
				synchronized (bitmapQueue) {
					Bitmap olderBm = null;
					// At six entries the head is recycled and removed, and the new frame below
					// makes six again.
					if (this.bitmapQueue.size() > 5) {
						olderBm = bitmapQueue.peek();
					}
					if (olderBm != null && !olderBm.isRecycled()) {
						olderBm.recycle();
						bitmapQueue.poll();
					}
				}

				// Bounds are read from the first frame only and inSampleSize is reused after that;
				// with maxNumOfPixels equal to the frame's own pixel count it works out to 1, full
				// size. opt is reset after a failed decode so the next frame measures again.
				if (opt == null) {
					opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					opt.inPurgeable = true;
					opt.inInputShareable = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, opt);
					int pixels = opt.outHeight * opt.outWidth;
					opt.inSampleSize = computeSampleSize(opt, -1, pixels);
					opt.inJustDecodeBounds = false;
				}

				try {
					bm = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
				} catch (Exception e) {
					opt = null;
				} catch (OutOfMemoryError e) {
					System.gc();
					opt = null;
					continue;
				}
				if (bm == null) {
					notifyStatus(PlayerStatusz.Msg, "解码图像失败!");
					stop();
					break;
				}

				synchronized (bitmapQueue) {
					// Checked under the queue lock so no frame is queued after stop() has recycled
					// and cleared the queue.
					if (decoding.get()) {
						bitmapQueue.offer(bm);
						notifyVideo(bm, bm.getWidth(), bm.getHeight());
					} else if (!decoding.get()) {
						stop();
					}
				}
			}
		} catch (Throwable e) {
			// Errors only count while decoding is set; Timeout is reported before stop(), while
			// isStop is still false, so the base class can start a reconnect.
			if (decoding.get()) {
				if (e instanceof SocketTimeoutException || "Connection timed out".equals(e.getMessage())) {
					notifyStatus(PlayerStatusz.Timeout);
				} else {
					notifyStatus(PlayerStatusz.Msg, "获取图像出现错误:" + e.getMessage());
				}
				stop();
				notifyStatus(PlayerStatusz.DisConnected);
			}
		} finally {
			closeConnect();
		}
	}
}
