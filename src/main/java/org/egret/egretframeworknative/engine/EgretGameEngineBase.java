/*
 * Core engine host that wraps one EgretRuntime and a SplashController and keeps its settings in
 * the shared GameOptions singleton. game_engine_init loads the native libraries once, registers
 * this object as the runtime listener, enables the JS bridge and starts the runtime.
 * game_engine_get_view must run after that because it sets framelayout, and host-to-JS calls and
 * JS-to-host callbacks are dropped while that field is null. Listeners are plain objects that are
 * checked and invoked by method name through ReflectUtil. game_engine_onStop tears down the
 * executor, bridge, splash and view, and the runtime exit callback also clears the view.
 */
package org.egret.egretframeworknative.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.egret.android.gameloader.GameLoader;
import org.egret.android.gameloader.SplashController;
import org.egret.android.util.FileUtil;
import org.egret.android.util.ReflectUtil;
import org.egret.egretframeworknative.EgretContext;
import org.egret.egretframeworknative.EgretRuntime;
import org.egret.egretframeworknative.EgretRuntimeCollecter;
import org.egret.egretframeworknative.egretjni.BitmapTool;
import org.egret.jsbridge.ExternalCallBridge;
import org.egret.runtime.nest.Nest;
import org.egret.runtime.net.NetContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EgretGameEngineBase implements EgretRuntimeCollecter.EgretRuntimeListener {
	/**
	 * The pause, resume, stop, reload and cache methods below forward to this runtime.
	 */
	private EgretRuntime egretRuntime = new EgretRuntime();
	static final String TAG = EgretGameEngineBase.class.getName();

	/**
	 * Limits native library loading to once per engine object; it is set before loading, so a
	 * failed load is not retried by a later init.
	 */
	private boolean soLoaded;
	private static final String EGRET_JSON = "egret.json";
	/**
	 * Replaced only by game_engine_set_engine_listener when the new object has onEngineExit, and
	 * invoked on runtime exit.
	 */
	Object engineListener;
	/**
	 * Static, so it is shared by all engine objects and reachable from the static onJsError;
	 * onEgretRuntimeCrash clears it after reporting.
	 */
	private static Object errorListener;
	/**
	 * Game view; it is non-null only between game_engine_get_view and stop, exit or finalize, and
	 * it gates all bridge calls.
	 */
	FrameLayout framelayout;
	private SplashController splashController;

	public EgretGameEngineBase() {


		// Runs GameOptions init on each construction, before any option is read or written through
		// this engine.
		GameOptions.getInstance().init();
		this.soLoaded = false;

		this.splashController = new SplashController();

	}

	/**
	 * Each has* helper checks by reflection that the object has a method with the given name and
	 * parameter types, so callers can accept objects of any class.
	 */
	private boolean hasOnEngineExit(Object engineListener) {
		return ReflectUtil.hasMethod(engineListener, GameEngineMethod.ON_ENGINE_EXIT, null);
	}

	private boolean hasOnJsError(Object errorListener) {
		return ReflectUtil.hasMethod(errorListener, GameEngineMethod.ON_JS_ERROR,new Class[]{String.class, int.class, String.class});
	}

	private boolean hasOnGameCrash(Object errorListener) {
		return ReflectUtil.hasMethod(errorListener, GameEngineMethod.ON_GAME_CRASH,new Class[]{String.class});
	}

	private boolean hasOnRuntimeError(Object errorListener) {
		return ReflectUtil.hasMethod(errorListener, GameEngineMethod.ON_RUNTIME_ERROR,new Class[]{String.class, int.class, String.class});
	}

	private boolean hasOnLoadingViewSuccess(View gameZipUpdateListener) {
		return ReflectUtil.hasMethod(gameZipUpdateListener, GameEngineMethod.ON_GAME_ZIP_UPDATE_SUCCESS, null);
	}

	private boolean hasOnLoadingViewError(View gameZipUpdateListener) {
		return ReflectUtil.hasMethod(gameZipUpdateListener, GameEngineMethod.ON_GAME_ZIP_UPDATE_ERROR, null);
	}

	private boolean hasOnLoadingViewProgress(View gameZipUpdateListener) {
		return ReflectUtil.hasMethod(gameZipUpdateListener, GameEngineMethod.ON_GAME_ZIP_UPDATE_PROGRESS, new Class[]{float.class});
	}

	private boolean hasUploadTextureStart(Object uploadTextureListener) {
		return ReflectUtil.hasMethod(uploadTextureListener, GameEngineMethod.ON_UPLOAD_TEXTURE_START, null);
	}

	private boolean hasUploadTextureProgress(Object uploadTextureListener) {
		return ReflectUtil.hasMethod(uploadTextureListener, GameEngineMethod.ON_UPLOAD_TEXTURE_PROGRESS, new Class[]{String.class, boolean.class, int.class, int.class});
	}

	private boolean hasUploadTextureComplete(Object uploadTextureListener) {
		return ReflectUtil.hasMethod(uploadTextureListener, GameEngineMethod.ON_UPLOAD_TEXTURE_COMPLETE, null);
	}

	/** JS 错误和警告回调 */
	public static void onJsError(String time, int code, String text) {
		// The error is logged even when no error listener is registered.
		EgretContext.error(TAG, time + ": " + code + ":" + text);
		String method = GameEngineMethod.ON_JS_ERROR;
		Class[] paramTypes = new Class[]{String.class, int.class, String.class};
		Object[] values = new Object[]{time, code, text};
		// The arguments are boxed to match the (String, int, String) signature checked in
		// hasOnJsError.
		ReflectUtil.invokeMethod(errorListener, method, paramTypes, values);
	}


	/** 游戏各种错误，异常 */
	public void onGameCrash(String content) {
		String method = GameEngineMethod.ON_GAME_CRASH;
		Class[] paramTypes = new Class[]{String.class};
		Object[] values = new Object[]{content};
		ReflectUtil.invokeMethod(errorListener, method, paramTypes, values);
	}

	/** 通知错误侦听器的onRuntimeError */
	public void onRuntimeError(String content1, int content2, String content3) {
		String method = GameEngineMethod.ON_RUNTIME_ERROR;
		Class[] paramTypes = new Class[]{String.class, int.class, String.class};
		Object[] values = new Object[]{content1, content2, content3};
		ReflectUtil.invokeMethod(errorListener, method, paramTypes, values);
	}

	public void game_engine_set_error_listener(Object errorListener) {
		// The listener is kept only if it has all three error methods; otherwise the previous one
		// stays.
		if (hasOnJsError(errorListener)
				&& hasOnGameCrash(errorListener)
				&& hasOnRuntimeError(errorListener)) {
			setErrorListener(errorListener);
		}
	}

	public void setErrorListener(Object errorListener) {
		// Null is ignored, so this method cannot unregister a listener.
		if (errorListener != null) {
			EgretGameEngineBase.errorListener = errorListener;
		}
	}

	/** 引擎关闭事件回调 */
	final void onRuntimeExit() {
		String method = GameEngineMethod.ON_ENGINE_EXIT;
		ReflectUtil.invokeMethod(engineListener, method, null, null);
	}

	@Override
	public void onEgretRuntimeCrash(android.content.Context context, String info) {
		EgretContext.error(TAG, "[" + info + "]");
		onGameCrash(info);
		// Cleared after reporting, so later errors are no longer sent to this listener.
		errorListener = null;
	}

	@Override
	public void onEgretRuntimeExit(android.content.Context context) {
		EgretContext.info("EgretGameEngine", "onEgretRuntimeExit ");
		// The exit listener runs on the UI thread, while framelayout is cleared at once so bridge
		// calls stop immediately.
		EgretNativeUI.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				onRuntimeExit();
			}
		});
		framelayout = null;
	}

	public Object game_engine_get_option(String key) {
		return GameOptions.getInstance().getOption(key);
	}

	/** 返回页面view, 一般做为上下文 */
	public View game_engine_get_view() {
		// Setting framelayout here is what enables callEgretInterface and JS callbacks, and the
		// splash controller is attached to the same view.
		framelayout = this.egretRuntime.getGameView();
		splashController.init(framelayout, this);

		return framelayout;
	}

	/** 返回页面view, 一般做为上下文 & 把layout置于顶层 */
	public View game_engine_get_view_set_top() {
		// Same as game_engine_get_view, but asks the runtime for a view placed on top.
		framelayout = this.egretRuntime.getGameViewOnTop(true);
		splashController.init(framelayout, this);
		return framelayout;
	}

	public void game_engine_init(Context activity) {
		// Turns debug logging on; game_engine_onStop turns it off.
		EgretContext.debugMode = true;
		EgretNativeUI.init(activity);

		GameOptions gameOptions = GameOptions.getInstance();

		EgretContext.info(TAG, "game_engine_init");
		// Writes every current option to the debug log before any of them is used.
		Map options = gameOptions.getOptions();
		for (Map.Entry entry : (Set<Map.Entry>) options.entrySet()) {
			EgretContext.debug(TAG, entry.getKey() + ": " + entry.getValue());
		}

		String loaderTypeOption = gameOptions.getStringOption("egret.runtime.libraryLoaderType");
		// A missing option means type 0; a non-numeric value makes parseInt throw
		// NumberFormatException.
		int libraryLoaderType = 0;
		if (loaderTypeOption != null) {
			libraryLoaderType = Integer.parseInt(loaderTypeOption);
		}

		// 加载so
		if (!soLoaded) {
			soLoaded = true;
			// Type 1 loads nothing here and type 2 loads from a directory; any other value,
			// including 0, loads the bundled egret library through System.loadLibrary.
			switch (libraryLoaderType) {
				case 1:
					break;
				case 2:
					// libraryRoot is preferred, with egretRoot as the fallback.
					String library_path = gameOptions.getStringOption("egret.runtime.libraryRoot");
					if (null == library_path) {
						library_path = gameOptions.getStringOption("egret.runtime.egretRoot");
					}
					boolean loaded = loadSo(library_path);
					if (!loaded) {
						EgretContext.error(TAG, "fails to load egret libraries");
						// Returning here skips listener registration, the bridge and runtime init,
						// so the engine stays unstarted.
						return;
					}
					break;
				default:
					System.loadLibrary("egret");
					break;
			}
		}

		// From here on this object receives the crash, exit and reload events handled by the
		// listener methods in this class.
		EgretRuntimeCollecter.setEgretRuntimeListener(this, activity);

		enableEgretRuntimeInterface();

		egretRuntime.init(activity, this);
	}

	/**
	 * 启用Egret js中的runtimeInterface接口.
	 * 不调用这个方法, 外部无法和egret js通信
	 *
	 */
	public void enableEgretRuntimeInterface() {
		ExternalCallBridge.getInstance().addListener();
	}

	/** 加载so */
	private boolean loadSo(String root) {
		// An explicit egret.runtime.sopath wins; the egret.json list in root is read only when
		// that option is absent or empty.
		return loadSoByLocal() || loadSoByFile(root);
	}

	private boolean loadSoByFile(String root) {
		EgretContext.debug(TAG, "try to load so from " + root);
		boolean result = false;
		ArrayList<String> soList = readSoConfigFile(root);
		if (soList != null && !soList.isEmpty()) {
			for (String soItem : soList) {
				// Libraries load in the listed order; the first missing file stops the loop and
				// gives false, even though earlier files are already loaded.
				File soFile = new File(root, soItem);
				if (!soFile.exists()) {
					EgretContext.error(TAG, "unable to find " + soFile.getAbsolutePath());
					result = false;
					break;
				} else {
					EgretContext.debug(TAG, "try to load library: " + soFile.getAbsolutePath());
					System.load(soFile.getAbsolutePath());
				}
				result = true;
			}
		} else {
			EgretContext.error(TAG, "soList isEmpty ");
		}
		return result;
	}

	private boolean loadSoByLocal() {
		String root = "";
		try {
			// A non-string option makes the cast fail; the catch leaves root as an empty string,
			// so the method returns false.
			root = (String)game_engine_get_option("egret.runtime.sopath");
		} catch (Exception e) {
			EgretContext.debug(TAG, "none egret.runtime.sopath");
		}

		// The literal text "null" counts as unset, the same as a real null.
		if (root != null && !root.isEmpty() && !"null".equals(root)) {
			EgretContext.debug(TAG, "load from "+root);
			System.load(root);
			return true;
		} else {
			return false;
		}
	}

	/** 读取egret.json中runtime.library列出的so文件名 */
	private ArrayList<String> readSoConfigFile(String root) {
		// Expects egret.json shaped as {"runtime":{"library":[{"name":...}]}}; any parse error
		// returns null, and a missing or empty file also returns null.
		File configFile = new File(root, EGRET_JSON);
		String content = FileUtil.readFileText(configFile);
		if (content != null && !content.isEmpty()) {
			try {
				ArrayList<String> soList = new ArrayList<>();
				JSONArray libraries = new JSONObject(new JSONTokener(content)).getJSONObject("runtime")
						.getJSONArray("library");
				for (int i = 0; i < libraries.length(); i++) {
					String name = ((JSONObject) libraries.get(i)).getString("name");
					// A name such as a.so.zip becomes a.so; a name ending in neither .so nor
					// .so.zip is skipped.
					if (name.endsWith(".so.zip")) {
						name = name.substring(0, name.length() - ".zip".length());
					} else if (!name.endsWith(".so")) {
						continue;
					}
					soList.add(name);
				}
				return soList;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		EgretContext.error(TAG, "unable to find " + configFile.getAbsolutePath());
		return null;
	}

	@Deprecated
	public void addCallBack(String key, Object value) {
		setRuntimeInterface(key, value);
	}

	/** 调用例如 callEgretInterface("chosetBgm", "i'm bgm");
	 * JS接口.egret.ExternalInterface对接的方法为egret.ExternalInterface.addCallBack("chosetBgm", function(message){}); */
	@Deprecated
	public void call(String key, String value) {
		callEgretInterface(key,value);
	}

	/** 调用例如 callEgretInterface("chosetBgm", "i'm bgm");
	 * JS接口.egret.ExternalInterface对接的方法为egret.ExternalInterface.addCallBack("chosetBgm", function(message){}); */
	public void callEgretInterface(final String key, final String value) {
		// Calls made before game_engine_get_view, or after stop or exit, are dropped silently.
		if (framelayout == null)
			return;
		// Posting runs the runtime call on the view's thread rather than on the caller's thread.
		framelayout.post(new Runnable() {

			@Override
			public void run() {
				EgretGameEngineBase.this.egretRuntime.callExternalInterface(key,
						value);
			}
		});
	}

	public void game_engine_destory() {
		if (egretRuntime != null) {
			egretRuntime.destroy();
		}
	}

	public void game_engine_onPause() {
		EgretContext.info("EgretGameEngine", "-------handleOnPause");
		if (egretRuntime != null) {
			egretRuntime.onPause();
		}
	}

	public void game_engine_onResume() {
		if (egretRuntime != null) {
			egretRuntime.onResume();
		}
	}

	public void game_engine_onStop() {
		Context activity = (Context) EgretContext.getObject("app_context");
		if (null != activity) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Stores the stop time under phone_end_time in the default shared preferences.
			editor.putLong("phone_end_time", System.currentTimeMillis());
			editor.apply();
		}

		EgretContext.debugMode = false;

		// A running executor is resumed and then shut down; nothing happens if it is not running.
		if (EgretContext.isExecutorRunning()) {
			EgretContext.resumeExecutor();
			EgretContext.shutdownExecutor();
		}

		EgretContext.info(TAG,  " game_engine_onStop 0");
		ExternalCallBridge.destroy();
		EgretContext.info(TAG,  " game_engine_onStop 1");
		// Clearing the view stops further bridge calls and callbacks.
		framelayout = null;

		// Disposed once; the null check keeps a second stop from disposing it again.
		if(splashController!= null){
			splashController.dispose();
			splashController = null;
		}
		EgretNativeUI.destoryLoadingBar();

		if (egretRuntime != null) {
			egretRuntime.onStop();
		}

		System.gc();
	}

	/** 重试下载 */
	public void game_engine_retry_download() {
		GameLoader gameLoader = (GameLoader) EgretContext.getObject("game_loader");
		// Without a game loader in the shared context there is nothing to retry.
		if (gameLoader == null) {
			return;
		}
		gameLoader.reload();
	}

	/** 销毁缓存 */
	public void game_engine_delete_cache() {
		if (egretRuntime != null) {
			egretRuntime.deleteCache();
		}

	}

	@Override
	public void finalize() throws Throwable {
		EgretContext.info("EgretGameEngine", "EgretGameEngineBase finalize");
		// If the view is still held at finalization, its children are removed and the reference is
		// dropped.
		if(framelayout != null){
			framelayout.removeAllViews();
			framelayout = null;
		}
		super.finalize();
	}

	/** 重新加载游戏主入口文件 */
	public void reloadGame() {
		if (egretRuntime != null) {
			egretRuntime.reload();
		}
	}

	/** 强制刷新贴图 */
	public void game_engine_dumpAllTextures() {
		BitmapTool.dumpAllTextures();
	}

	/** 上传所有的贴图 */
	public boolean game_engine_uploadAllTextures(Object uploadTextureListener) {
		// Returns true only when the listener has all three texture methods and the upload was
		// started; otherwise it returns false and logs the expected signatures.
		if (uploadTextureListener == null) {
			return false;
		}
		if (hasUploadTextureStart(uploadTextureListener)
				&& hasUploadTextureProgress(uploadTextureListener)
				&& hasUploadTextureComplete(uploadTextureListener)) {
			BitmapTool.uploadAllTextures(uploadTextureListener);
		} else {
			EgretContext.error("EgretGameEngineBase", "the listener must be have method: "
					+ "public void onUploadTextureStart();\n"
					+ "public void onUploadTextureProgress(final String imgFile, " + "final isSuccess,"
					+ "int currentNum," + "int totalNum);\n"
					+ "public void onUploadTextureComplete();");
			return false;
		}
		return true;
	}

	/** 注册事件侦听器 */
	public void game_engine_set_engine_listener(Object engineListener) {
		// A listener without onEngineExit is ignored, and the previous one stays.
		this.engineListener = hasOnEngineExit(engineListener) ?
				engineListener : this.engineListener;
	}

	public void game_engine_set_game_zip_update_listener(
			Object gameZipUpdateListener) {

	}

	public void game_engine_set_options(HashMap options) {
		GameOptions gameOptions = GameOptions.getInstance();
		EgretContext.debug(TAG, "game_engine_set_options");
		// Each entry overwrites any option with the same key; the map is iterated with unchecked
		// casts to String keys.
		Iterator iterator = options.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator.next();
			EgretContext.debug(TAG, entry.getKey() + ": " + entry.getValue());
			gameOptions.setOption(entry.getKey(), entry.getValue());
		}

	}

	/** 设置loader的超时时间 */
	public void game_engine_set_loader_timeout(int timeoutInfo) {
		NetContext net_context = (NetContext) EgretContext.getObject("net_context");
		net_context.timeout = timeoutInfo;
	}


	/** httpRequest网络请求的重试次数 */
	public void game_engine_set_httpRequest_retry_times(int times) {
		// The accepted range is 0 to 10 inclusive; values outside it are ignored and the current
		// count stays.
		if (times < 0) {
			return;
		}
		if (times > 10) {
			return;
		}
		GameLoader.maxRetries = times;
	}


	/** httpRequest网络请求的超时时间 */
	public void game_engine_set_httpRequest_timeout(int time) {
		// The accepted range is 1 to 30 seconds; for example, 45 or 0 leaves the current timeout
		// unchanged.
		if (time <= 0) {
			return;
		}
		// 30 is max value
		if (time > 30) {
			return;
		}
		GameLoader.timeoutSeconds = time;
	}

	/** 注册自定义loadingview */
	public void game_engine_set_loading_view(View loadingView) {
		game_engine_set_loading_view(loadingView, 0F);
	}

	/** 注册自定义loadingview */
	public void game_engine_set_loading_view(View loadingView, float initLoadingProgressRatio) {
		EgretContext.debug("EgretGameEngineBase", "game_engine_set_loading_view view=" + loadingView);
		// The view is used only if it has the success, error and progress methods; otherwise the
		// call only logs.
		if (hasOnLoadingViewError(loadingView)
				&& hasOnLoadingViewSuccess(loadingView)
				&& hasOnLoadingViewProgress(loadingView)) {
			EgretContext.debug("EgretGameEngineBase", "    -----success");
			this.splashController.setLoadingView(loadingView);
			// A ratio at or below 0.001, including the default 0, leaves GameLoader.progress as it
			// was.
			if (initLoadingProgressRatio > 0.001F) {
				GameLoader.progress = initLoadingProgressRatio;
			}
		}
	}

	/**
	 * 设置密钥。
	 */
	@Deprecated
	public void game_engine_set_secret_key(String key) {
		GameOptions gameOptions = GameOptions.getInstance();
		gameOptions.setOption("egret.runtime.password", key);
	}

	public Object getComponent(String name) {
		// The name is not used; the Nest singleton is returned for any name.
		return Nest.getInstance();
	}

	private interface ICallback {
		public void callBack(final String value);
	}
	public void setRuntimeInterface(final String key, final Object value) {

		final ICallback callback = new ICallback() {
			@Override
			public void callBack(final String content) {
				// While no game view exists, the JS message is discarded.
				if (framelayout == null)
					return;
				// 转到UI线程调用回调对象的callback或callBack方法
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						String method = "callback";
						Class[] paramTypes = new Class[]{String.class};
						Object[] values = new Object[]{content};
						// Prefers a method named callback(String) and falls back to
						// callBack(String), so host objects may use either spelling.
						if (ReflectUtil.hasMethod(value, method, paramTypes) == false) {
							method = "callBack";
						}
						ReflectUtil.invokeMethod(value, method, paramTypes, values);
					}
				};
				// The host callback runs on the view's thread, not on the thread that delivered
				// the message.
				framelayout.post(runnable);
			}

		};

		ExternalCallBridge.getInstance().registerCallback(key, callback);
	}

	public void setRuntimeInterfaceSet(HashMap hashMap) {
		// A null map is ignored; each entry is registered through setRuntimeInterface.
		if (hashMap == null) {
			return;
		}
		Iterator iterator = hashMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator.next();
			setRuntimeInterface(entry.getKey(), entry.getValue());
		}
	}

	@Deprecated
	public void run() {
		enableEgretRuntimeInterface();
	}


	/**
	 * Method names looked up by reflection on listener objects; renaming one breaks every listener
	 * that uses the old name.
	 */
	public class GameEngineMethod {
		public static final String ON_GAME_ZIP_UPDATE_SUCCESS = "onGameZipUpdateSuccess";
		public static final String ON_GAME_ZIP_UPDATE_ERROR = "onGameZipUpdateError";
		public static final String ON_GAME_ZIP_UPDATE_PROGRESS = "onGameZipUpdateProgress";

		public static final String ON_JS_ERROR = "onJsError";
		public static final String ON_GAME_CRASH = "onGameCrash";
		public static final String ON_RUNTIME_ERROR = "onRuntimeError";
		public static final String ON_UPLOAD_TEXTURE_START = "onUploadTextureStart";//();
		public static final String ON_UPLOAD_TEXTURE_PROGRESS = "onUploadTextureProgress";// (final String imgFile, final isSuccess,  int currentNum, int totalNum);
		public static final String ON_UPLOAD_TEXTURE_COMPLETE = "onUploadTextureComplete";//();
		public static final String ON_ENGINE_EXIT = "onEngineExit";
	}

	@Override
	public void onReloadStart() {
		// The loading view is added and its progress set to 1 before any onReloadProgress value
		// arrives.
		splashController.addLoadingView();
		splashController.onLoadingViewProgress(1f);
	}

	@Override
	public void onReloadProgress(float percent) {
		EgretContext.info(TAG, "onReloadProgress percent = " + percent + "%");
		splashController.onLoadingViewProgress(percent);

	}

	@Override
	public void onReloadComplete(boolean success) {
		EgretContext.info(TAG, "onReloadComplete isSuccess = " + success);
		// The loading view is removed whether or not the reload succeeded.
		splashController.removeLoadingView();

	}
}
