/*
 * Full-screen activity that hosts the Egret game engine. When the static flag UseCustomHotUpdate
 * is false, onCreate picks the loader and update URLs, passes them to the engine as options,
 * registers the "loadStr" runtime interface, starts the engine and shows its view. When the flag
 * is true, it shows a loading layout and starts HotUpdate. runGameAfterHotUpdate repeats the
 * engine start with a given update URL. The engineInited flag keeps pause and resume from reaching
 * an engine that has not started, and the "loadStr" interface lets game script save or load one
 * string through FileHandle.
 */
package org.egret.java.WDESAndroidAS;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.io.File;
import java.util.HashMap;

import org.egret.egretframeworknative.engine.EgretBaseActivity;
import org.egret.egretframeworknative.engine.EgretGameEngine;

public class WDESAndroidAS extends EgretBaseActivity {
	private static final String EGRET_ROOT = "egret";
	protected static final String TAG = "WDESAndroidAS";

	private boolean bUsingPlugin = false;
	private EgretGameEngine gameEngine;
	private String gameId;
	private String egretRoot;
	private String loaderUrl;
	private String updateUrl;
	private static final String EGRET_PUBLISH_ZIP = "game_code_1.zip";
	private boolean engineInited = false;
	private FileHandle fileHandle = null;
	private HotUpdate hotUpdate = null;

	/**
	 * Static and false, so onCreate takes the built-in loading path unless this value changes.
	 */
	private static boolean UseCustomHotUpdate = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A window feature has to be requested before setContentView, which both branches below
		// call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		egretRoot = new File(getFilesDir(), EGRET_ROOT).getAbsolutePath();
		gameId = "local";

		gameEngine = new EgretGameEngine();
		if (UseCustomHotUpdate) {
			setContentView(R.layout.loading_view);

			this.hotUpdate = new HotUpdate(this, this.gameId);
			this.hotUpdate.doLoadGame();

			ProgressBar progressBar = this.findViewById(R.id.bar);
			this.hotUpdate.setProgressBar(progressBar);
		} else {
			// Source 0 reaches the default case, so code loads from the game_code_1.zip packaged
			// with the app.
			setLoaderUrl(0);

			HashMap<String, Object> options = this.getGameOptions();
			gameEngine.game_engine_set_options(options);
			gameEngine.game_engine_set_loading_view(new GameLoadingView(this));
			// The callback reads the fileHandle field at call time, so the field must be set
			// before the game sends its first message.
			setInterfaces();
			gameEngine.game_engine_init(this);
			fileHandle = new FileHandle(this);
			engineInited = true;

			View gameView = gameEngine.game_engine_get_view();
			setContentView(gameView);
		}
	}

	public void runGameAfterHotUpdate(String updateUrl) {
		// An empty loaderUrl with only the update URL set; unlike onCreate, no loading view is
		// given to the engine here.
		this.loaderUrl = "";
		this.updateUrl = updateUrl;

		HashMap<String, Object> options = this.getGameOptions();

		// 启动游戏
		gameEngine.game_engine_set_options(options);
		setInterfaces();
		gameEngine.game_engine_init(this);
		fileHandle = new FileHandle(this);
		engineInited = true;

		View gameView = gameEngine.game_engine_get_view();
		setContentView(gameView);
	}

	private void setInterfaces() {
		// If the message is exactly "loadType", the saved string is sent to the game's
		// "startHandler"; any other message becomes the new file contents. For example, after
		// "level=3" is sent, a later "loadType" returns "level=3".
		gameEngine.setRuntimeInterface("loadStr", new IRuntimeInterface() {

			@Override
			public void callback(String type) {
				Log.d("111", type);
				if(type.equals("loadType")){
					Log.d("1111", "11");
					String egretReadStr = fileHandle.readfileData();
					Log.d("1111", egretReadStr);
					gameEngine.callEgretInterface("startHandler",egretReadStr);
					Log.d("111", "22");
				}else{
					fileHandle.writeTxtToFileData(type);
				}
			}


		});
	}


	private interface IRuntimeInterface {
		void callback(String message);
	}

	/**
	 * Builds a new map from the current fields, so loaderUrl and updateUrl must be set before each
	 * call.
	 */
	private HashMap<String, Object> getGameOptions() {
		HashMap<String, Object> options = new HashMap<String, Object>();

		options.put("egret.runtime.egretRoot", egretRoot);
		options.put("egret.runtime.gameId", gameId);
		options.put("egret.runtime.loaderUrl", loaderUrl);
		options.put("egret.runtime.updateUrl", updateUrl);
		options.put("egret.runtime.publishZip", EGRET_PUBLISH_ZIP);
		return options;
	}

	private void setLoaderUrl(int source) {

		switch (source) {
		case 1: { // 从指定地址加载代码
			loaderUrl = "http://www.example.com/" + EGRET_PUBLISH_ZIP;
			updateUrl = "http://www.example.com/";
			break;
		}

		case 2: { // 从手机默认的存储目录加载代码
			loaderUrl = "";
			updateUrl = ""; // 检查更新地址
			break;
		}

		default: { // 从程序包内加载代码
			loaderUrl = EGRET_PUBLISH_ZIP;
			updateUrl = "";
			break;
		}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Guarded because the hot-update path starts the engine later, after onCreate has
		// returned.
		if (engineInited) {
			gameEngine.game_engine_onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (engineInited) {
			gameEngine.game_engine_onResume();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so it does not close the activity; every other key
		// goes to the base class.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
