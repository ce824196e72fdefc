/*
 * Plays a live camera stream at full width and drives the camera's pan, tilt and zoom from
 * on-screen buttons. onCreate reads the stream URL, camera name and device id, binds the buttons
 * in setEventListener, and then calls playVideoChangeScreen. That method builds a VideoView on the
 * shared MtsDataProvider and starts playback on a background thread. Player status callbacks and
 * button presses both become Handler messages, so view updates and ptz calls run on the handler's
 * thread in the order they were posted. On rotation the layout is inflated again and the same
 * setup runs again, and the capture button saves the current frame as a PNG under DCIM.
 */
package com.brarelix.zhihuigongdi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.quatano.client.PtzCommandz;
import com.quatano.player.IDataProvider;
import com.quatano.player.IPlayerListener;
import com.quatano.player.MtsDataProvider;
import com.quatano.player.Player;
import com.quatano.player.PlayerStatusz;
import com.quatano.player.StreamTypez;
import com.quatano.player.VideoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoActivity extends Activity {

	/**
	 * Stream address handed to player.play; it comes from the launching intent or, after the
	 * activity is recreated, from the saved state.
	 */
	private String mediaUrl;
	private String camName;
	/**
	 * Set on the data provider before each player is created, so every new player is built on a
	 * provider that already holds it.
	 */
	private String deviceId;
	// 十字键盘
	private Button btn_turn_up;
	private Button btn_turn_right;
	private Button btn_turn_down;
	private Button btn_turn_left;
	// 镜头放大缩小
	private Button btn_zoom; // 放大
	private Button btn_reduce; // 缩小
	private Button btn_screen_shot;
	private ImageView lv_back_up;
	private TextView tv_loadMsg;
	private LinearLayout ll, ll_loading;

	/**
	 * The current player. A new one replaces it on each rotation, and the handler, the capture
	 * button and onDestroy all read it.
	 */
	private Player player;
	/**
	 * Created once in onCreate and shared by every player made afterwards.
	 */
	private IDataProvider dataProvider;
	/**
	 * Holds the thread of the latest play call; each playback start overwrites it.
	 */
	private Thread workThread;
	private Display display;
	private int orientation;

	/**
	 * Codes for handler messages: the player listener and the buttons post them, and handleMessage
	 * dispatches on them.
	 */
	private final int DIS_CONNECTED = 0; // 连接断开
	private final int CONNECTED = 1; // 连接成功
	private final int FPS = 2; // 视频统计
	private final int TIMEOUT = 3; // 播放超时
	private final int OPEN_FAILED = 4; // 播放失败
	private final int STRING_MSG = 5; // 通知信息
	private final int HIDE_PROGRESS = 6; // 隐藏进度条
	private final int SHOW_MSG = 7; // 提示信息
	/**
	 * The message's obj carries the ptz command string, either a PtzCommandz name or a speed line.
	 */
	private final int PTZ = 8; // Ptz信息

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);

		// 通过携带的参数--初始化摄相头的URL
		mediaUrl = this.getIntent().getStringExtra("mediaUrl") != null ? this.getIntent().getStringExtra("mediaUrl")
				: savedInstanceState != null ? savedInstanceState.getString("mediaUrl") : null;
		// As with mediaUrl, the intent extra wins over the saved bundle, and a value found in
		// neither stays null, so setTitle can receive null.
		camName = this.getIntent().getStringExtra("camName") != null ? this.getIntent().getStringExtra("camName")
				: savedInstanceState != null ? savedInstanceState.getString("camName") : null;
		deviceId = this.getIntent().getStringExtra("deviceId") != null ? this.getIntent().getStringExtra("deviceId")
				: savedInstanceState != null ? savedInstanceState.getString("deviceId") : null;
		setTitle(camName);
		// ll must be set before playVideoChangeScreen, which adds the player to it.
		// setEventListener must run first as well, because the handler writes to ll_loading and
		// tv_loadMsg as soon as status arrives.
		ll = (LinearLayout) this.findViewById(R.id.videoPlayer);
		setEventListener();
		// The provider has to exist before playVideoChangeScreen gives it the device id.
		dataProvider = new MtsDataProvider();
		playVideoChangeScreen();
	}

	// 播放具体事件
	private void playVideoAction() {
		// Builds the same views, listeners and player as setEventListener plus
		// playVideoChangeScreen, except that it binds no capture button and asks for the Auto
		// stream type instead of MainStream.
		ll = (LinearLayout) this.findViewById(R.id.videoPlayer);
		ll_loading = (LinearLayout) this.findViewById(R.id.ll_loading);
		lv_back_up = (ImageView) this.findViewById(R.id.lv_back_up);
		tv_loadMsg = (TextView) this.findViewById(R.id.tv_loadMsg);
		btn_turn_right = (Button) this.findViewById(R.id.turn_right);// 向右
		btn_turn_left = (Button) this.findViewById(R.id.turn_left);// 向左
		btn_turn_up = (Button) this.findViewById(R.id.turn_up);// 向上
		btn_turn_down = (Button) this.findViewById(R.id.turn_down);// 向下
		btn_zoom = (Button) this.findViewById(R.id.Btn_zoom);// 放大
		btn_reduce = (Button) this.findViewById(R.id.Btn_reduce);// 缩小
		// 向左旋转
		btn_turn_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				handler.sendMessage(handler.obtainMessage(PTZ, PtzCommandz.turn_left_begin.name()));
				handler.sendMessage(
						handler.obtainMessage(PTZ, String.format("speed %s %s", 120, 150)));
				handler.sendMessageDelayed(handler.obtainMessage(PTZ, PtzCommandz.turn_left_end.name()), 200);

			}
		});
		// 向右旋转
		btn_turn_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				handler.sendMessage(handler.obtainMessage(PTZ, PtzCommandz.turn_right_begin.name()));
				handler.sendMessage(
						handler.obtainMessage(PTZ, String.format("speed %s %s", 120, 150)));
				handler.sendMessageDelayed(handler.obtainMessage(PTZ, PtzCommandz.turn_right_end.name()), 200);

			}
		});

		// 向上旋转
		btn_turn_up.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				handler.sendMessage(handler.obtainMessage(PTZ, PtzCommandz.turn_up_begin.name()));
				handler.sendMessage(
						handler.obtainMessage(PTZ, String.format("speed %s %s", 120, 150)));
				handler.sendMessageDelayed(handler.obtainMessage(PTZ, PtzCommandz.turn_up_bnd.name()), 200);

			}
		});

		// 向下旋转
		btn_turn_down.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				handler.sendMessage(handler.obtainMessage(PTZ, PtzCommandz.turn_down_begin.name()));
				handler.sendMessage(
						handler.obtainMessage(PTZ, String.format("speed %s %s", 120, 150)));
				handler.sendMessageDelayed(handler.obtainMessage(PTZ, PtzCommandz.turn_down_end.name()), 200);

			}
		});
		// 放大镜头
		btn_zoom.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				handler.sendMessage(handler.obtainMessage(PTZ, PtzCommandz.zoom_in_begin.name()));
				handler.sendMessage(
						handler.obtainMessage(PTZ, String.format("speed %s %s", 120, 150)));
				handler.sendMessageDelayed(handler.obtainMessage(PTZ, PtzCommandz.zoom_in_end.name()), 200);

			}
		});

		// 缩小镜头
		btn_reduce.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				handler.sendMessage(handler.obtainMessage(PTZ, PtzCommandz.zoom_out_begin.name()));
				handler.sendMessage(
						handler.obtainMessage(PTZ, String.format("speed %s %s", 120, 150)));
				handler.sendMessageDelayed(handler.obtainMessage(PTZ, PtzCommandz.zoom_out_end.name()), 200);
			}
		});

		// 回退视频播放
		lv_back_up.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				VideoActivity.this.finish();
			}
		});

		display = this.getWindowManager().getDefaultDisplay();
		int w = display.getWidth();
		int h = isLandscape() ? display.getHeight() : display.getWidth() * 3 / 4; // 视频宽高比为4:3,可根据实际需要调整

		LayoutParams params = new LayoutParams(w, h);
		dataProvider.setDeviceId(deviceId);
		player = new VideoView(this, dataProvider, playerListener, w, h);
		player.setKeepScreenOn(true);
		player.setVisibility(View.GONE);
		ll.addView(player, params);

		workThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The blocking play call runs on the worker, off the UI thread; a false result
				// posts the failure text.
				if (!player.play(mediaUrl, w, h, StreamTypez.Auto)) {
					handler.sendMessage(handler.obtainMessage(STRING_MSG, "连接播放失败"));
					handler.sendEmptyMessage(OPEN_FAILED);
				}
			}
		});

		workThread.setDaemon(true);
		workThread.start();

	}

	private void setEventListener() {
		// Fetches every control from the layout that is set now. After each setContentView the old
		// views are gone, so this must run again before the buttons respond.
		ll_loading = (LinearLayout) this.findViewById(R.id.ll_loading);
		lv_back_up = (ImageView) this.findViewById(R.id.lv_back_up);
		tv_loadMsg = (TextView) this.findViewById(R.id.tv_loadMsg);
		btn_turn_right = (Button) this.findViewById(R.id.turn_right);// 向右
		btn_turn_left = (Button) this.findViewById(R.id.turn_left);// 向左
		btn_turn_up = (Button) this.findViewById(R.id.turn_up);// 向上
		btn_turn_down = (Button) this.findViewById(R.id.turn_down);// 向下
		btn_zoom = (Button) this.findViewById(R.id.Btn_zoom);// 放大
		btn_reduce = (Button) this.findViewById(R.id.Btn_reduce);// 缩小
		// Only this method binds the capture button.
		btn_screen_shot = (Button) this.findViewById(R.id.screen_shot);// 截屏

		// 向左旋转
		btn_turn_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A tap sends the begin command, then the line "speed 120 150", then the matching
				// end command 200 ms later. Each tap therefore moves the camera for about 200 ms,
				// and all three go through the handler in that order.
				handler.sendMessage(handler.obtainMessage(PTZ, PtzCommandz.turn_left_begin.name()));
				handler.sendMessage(
						handler.obtainMessage(PTZ, String.format("speed %s %s", 120, 150)));
				handler.sendMessageDelayed(handler.obtainMessage(PTZ, PtzCommandz.turn_left_end.name()), 200);

			}
		});

		// 向右旋转
		btn_turn_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				handler.sendMessage(handler.obtainMessage(PTZ, PtzCommandz.turn_right_begin.name()));
				handler.sendMessage(
						handler.obtainMessage(PTZ, String.format("speed %s %s", 120, 150)));
				handler.sendMessageDelayed(handler.obtainMessage(PTZ, PtzCommandz.turn_right_end.name()), 200);
			}
		});

		// 向上旋转
		btn_turn_up.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				handler.sendMessage(handler.obtainMessage(PTZ, PtzCommandz.turn_up_begin.name()));
				handler.sendMessage(
						handler.obtainMessage(PTZ, String.format("speed %s %s", 120, 150)));
				handler.sendMessageDelayed(handler.obtainMessage(PTZ, PtzCommandz.turn_up_bnd.name()), 200);

			}
		});

		// 向下旋转
		btn_turn_down.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				handler.sendMessage(handler.obtainMessage(PTZ, PtzCommandz.turn_down_begin.name()));
				handler.sendMessage(
						handler.obtainMessage(PTZ, String.format("speed %s %s", 120, 150)));
				handler.sendMessageDelayed(handler.obtainMessage(PTZ, PtzCommandz.turn_down_end.name()), 200);

			}
		});

		// 放大镜头
		btn_zoom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				handler.sendMessage(handler.obtainMessage(PTZ, PtzCommandz.zoom_in_begin.name()));
				handler.sendMessage(
						handler.obtainMessage(PTZ, String.format("speed %s %s", 120, 150)));
				handler.sendMessageDelayed(handler.obtainMessage(PTZ, PtzCommandz.zoom_in_end.name()), 200);

			}
		});

		// 缩小镜头
		btn_reduce.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				handler.sendMessage(handler.obtainMessage(PTZ, PtzCommandz.zoom_out_begin.name()));
				handler.sendMessage(
						handler.obtainMessage(PTZ, String.format("speed %s %s", 120, 150)));
				handler.sendMessageDelayed(handler.obtainMessage(PTZ, PtzCommandz.zoom_out_end.name()), 200);
			}
		});

		// 截屏
		btn_screen_shot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				screenshot();
			}
		});

		// 回退视频播放
		lv_back_up.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Finishing leads to onDestroy, which stops the player.
				VideoActivity.this.finish();
			}
		});
	}

	private void playVideoChangeScreen() {
		display = this.getWindowManager().getDefaultDisplay();
		// w and h are final because the Runnable below captures them.
		final int w = display.getWidth();
		// In portrait, a 1080-pixel-wide display gives h = 1080 * 3 / 4 = 810; in landscape the
		// full display height is used instead.
		final int h = isLandscape() ? display.getHeight() : display.getWidth() * 3 / 4; // 视频宽高比为4:3,可根据实际需要调整

		LayoutParams params = new LayoutParams(w, h);
		// The id is set on the shared provider before the new VideoView is built on it.
		dataProvider.setDeviceId(deviceId);
		player = new VideoView(this, dataProvider, playerListener, w, h);
		player.setKeepScreenOn(true);
		// The player starts hidden behind the loading panel. It becomes visible only when
		// HIDE_PROGRESS reaches hideProgress.
		player.setVisibility(View.GONE);
		ll.addView(player, params);

		// play blocks, so it runs off the UI thread, and its outcome reaches the screen only
		// through handler messages.
		workThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// A false return only replaces the loading text; the panel stays up because
				// nothing here sends HIDE_PROGRESS.
				if (!player.play(mediaUrl, w, h, StreamTypez.MainStream)) {
					handler.sendMessage(handler.obtainMessage(STRING_MSG, "连接播放失败"));
					handler.sendEmptyMessage(OPEN_FAILED);
				}
			}
		});

		// As a daemon, this thread does not hold the VM open at exit.
		workThread.setDaemon(true);
		workThread.start();
	}

	private void screenshot() {
		// A null frame makes the method do nothing, not even show a toast.
		Bitmap bitmap = player.getBitmap();
		if (bitmap != null) {
			try {
				// 图片路径
				String dir = Environment.getExternalStorageDirectory()
						+ File.separator
						+ Environment.DIRECTORY_DCIM + File.separator
						+ "Camera" + File.separator;
				// If the directory cannot be made, the FileOutputStream below throws and the catch
				// shows the failure toast.
				new File(dir).mkdirs();
				Date date = new Date(System.currentTimeMillis());
				// 指定时间显示和构造对象
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				// The 14-digit timestamp has one-second resolution, so two captures in the same
				// second share a name and the later one overwrites the earlier.
				String imageName = "screenshot" + simpleDateFormat.format(date);

				// === 创建图片文件 ===
				String path = dir + imageName + ".png";
				File pictureFile = new File(path);
				FileOutputStream fileOutputStream = new FileOutputStream(pictureFile);
				// PNG is lossless, so the quality argument of 100 has no effect.
				bitmap.compress(CompressFormat.PNG, 100, fileOutputStream);
				Toast.makeText(VideoActivity.this, "抓拍成功", Toast.LENGTH_SHORT)
						.show();

				// 最后通知图库更新
				Intent mediaScanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri fileUri = Uri.fromFile(pictureFile);
				mediaScanIntent.setData(fileUri);
				// The broadcast asks the media scanner to index the new file so that gallery apps
				// list it.
				sendBroadcast(mediaScanIntent);

				fileOutputStream.flush();
				fileOutputStream.close();
			} catch (Exception e) {
				// Any exception from building the path, writing the file or sending the broadcast
				// ends here.
				Log.e("VideoActivity.screenshot", e.toString());
				Toast.makeText(VideoActivity.this, "抓拍失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void savePic(Bitmap b, String strFileName) {
		if (b == null) {
			return;
		}
		try {
			Log.i("TAG", "start savePic");
			FileOutputStream fOut = new FileOutputStream("aaa");
			Toast.makeText(VideoActivity.this, "2222222", Toast.LENGTH_SHORT)
					.show();
			Log.i("TAG", "strFileName = " + strFileName);
			Toast.makeText(VideoActivity.this, "333333", Toast.LENGTH_SHORT)
					.show();
			b.compress(CompressFormat.PNG, 90, fOut);
			fOut.flush();
			fOut.close();
			Log.i("TAG", "save pic");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The handler is built while the activity is constructed on the main thread, so handleMessage
	 * may touch views. Other threads post here instead of touching views themselves.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DIS_CONNECTED:
				// After a drop, the loading panel covers the player again until a later
				// HIDE_PROGRESS hides it.
				showProgress();
				tv_loadMsg.setText("连接断开");
				break;
			case CONNECTED:
				tv_loadMsg.setText("连接成功");
				break;
			case TIMEOUT:
				tv_loadMsg.setText("连接播放超时");
				break;
			case STRING_MSG:
				// obj must not be null here; every sender shown passes a string.
				tv_loadMsg.setText(msg.obj.toString());
				break;
			case HIDE_PROGRESS:
				hideProgress();
				break;
			case SHOW_MSG:
				Toast.makeText(VideoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case PTZ:
				if (player != null) {
					System.out.println("###############ptz=" + msg.obj.toString());
					// The string goes to the player unchanged, whether it is a command name or a
					// speed line.
					player.ptz(msg.obj.toString());
				}
				break;
			default:
				break;
			}
		}

	};

	private void showProgress() {
		// clearAnimation stops any running animation so the visibility change takes effect at
		// once.
		ll_loading.clearAnimation();
		ll_loading.setVisibility(View.VISIBLE);
		if (player != null)
			player.setVisibility(View.GONE);
	}

	private void hideProgress() {
		ll_loading.clearAnimation();
		ll_loading.setVisibility(View.GONE);
		if (player != null)
			player.setVisibility(View.VISIBLE);
	}

	/**
	 * Translates player status into handler messages. Nothing here touches views, so it works on
	 * whatever thread the player calls it from.
	 */
	IPlayerListener playerListener = new IPlayerListener() {

		@Override
		public void onStatus(PlayerStatusz status, Object obj) {
			switch (status) {
			case Connected:
				handler.sendEmptyMessage(CONNECTED);
				break;
			case DisConnected:
				handler.sendEmptyMessage(DIS_CONNECTED);
				break;
			case Timeout:
				handler.sendMessage(handler.obtainMessage(STRING_MSG, "请求数据超时"));
				break;
			case Fps:
				handler.sendMessage(handler.obtainMessage(FPS, obj));
				break;
			case ReqSuccessed:
				handler.sendMessage(handler.obtainMessage(STRING_MSG, "请求播放成功"));
				// The 800 ms delay keeps the success text on screen briefly before the panel is
				// hidden and the video is shown.
				handler.sendEmptyMessageDelayed(HIDE_PROGRESS, 800);
				break;
			case ReqFailed:
				handler.sendMessage(handler.obtainMessage(STRING_MSG, "请求播放失败"));
				break;
			case Reqing:
				handler.sendMessage(handler.obtainMessage(STRING_MSG, "正在发送播放请求"));
				break;
			case Msg:
				handler.sendMessage(handler
						.obtainMessage(STRING_MSG, obj != null ? obj.toString() : ""));
				break;
			default:
				break;
			}
		}
	};

	 @Override
     public void onSaveInstanceState(Bundle savedInstanceState){
		 super.onSaveInstanceState(savedInstanceState);
		 // These keys are the ones onCreate reads back when the intent lacks them.
		 savedInstanceState.putString("mediaUrl", mediaUrl);
		 savedInstanceState.putString("camName", camName);
		 savedInstanceState.putString("deviceId", deviceId);
     } 
     @Override
     public void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);
		 
		 // Re-inflating the layout replaces every view. The container, the view fields and all
		 // click listeners have to be fetched and bound again, and a new player is created at the
		 // size for the new orientation. Video that was shown is shown again on the new player.
		 // The old player is taken out of the old layout but not stopped: both players share the
		 // one provider, whose stream the new player goes on showing.
		 boolean videoShown = ll_loading != null && ll_loading.getVisibility() == View.GONE;
		 setContentView(R.layout.video);
		 ll = (LinearLayout) this.findViewById(R.id.videoPlayer);
		 if (dataProvider != null) {
			 dataProvider.resetFrames();
		 }
		 // With no player, the method returns right after the new layout is set.
		 if (player == null)
			 return;
		 	((LinearLayout) player.getParent()).removeView(player);
		 	player.postInvalidate();
		 	
		 	setEventListener();
			playVideoChangeScreen();
			if (videoShown)
				handler.sendEmptyMessage(HIDE_PROGRESS);
     }  
     
	private boolean isLandscape() {
		// Only landscape returns true. Portrait and undefined orientations both return false, so
		// the height follows the 4:3 rule.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		}
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			return false;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the player referenced at destroy time.
		if (player != null)
			player.stop();
	}
}
