/*
 * Public engine facade that adapts the IGameEngine interface onto the Object-typed methods of
 * EgretGameEngineBase. The legacy four-argument init writes root, game id and loader URL into the
 * shared GameOptions and then runs the base init, which reads them. The external interface object
 * is created lazily and wraps the base's call and setRuntimeInterface methods. Several entries
 * only forward to deprecated names or do nothing.
 */
package org.egret.egretframeworknative.engine;

import android.app.Activity;
import android.content.Context;

import org.egret.egretframeworknative.DeviceStatReporter;
import org.egret.egretframeworknative.EgretContext;
import org.egret.egretframeworknative.EgretRuntime;

public class EgretGameEngine extends EgretGameEngineBase implements
		IGameEngine {
	/**
	 * Created on first request and reused afterwards, so every caller gets the same wrapper.
	 */
	private IGameExternalInterface externalInterface;

	@Override
	public IGameExternalInterface game_engine_get_externalInterface() {
		if (externalInterface == null) {
			externalInterface = new IGameExternalInterface() {
				@Override
				public void callEgretInterface(String command, String value) {
					// Goes through the deprecated call, which forwards to callEgretInterface and
					// is dropped while no game view exists.
					call(command, value);
				}

				@Override
				public void addCallBack(String command, Object callback) {
					setRuntimeInterface(command, callback);
				}
			};
		}
		return externalInterface;
	}

	@Override
	public IGameEngine game_engine_get_new_instance() {
		// No new instance is created; callers always get null.
		return null;
	}


	/** 开放的初始化方法，传入初始化参数 */
	@Deprecated
	@Override
	public void game_engine_init(Activity activity, String egretRoot, String gameId, String loaderUrl) {
		// The cast selects the Context overload below; without it this method would call itself.
		game_engine_init((Context)activity, egretRoot, gameId, loaderUrl);
	}

	@Deprecated
	@Override
	public void game_engine_init(Context activity, String egretRoot, String gameId, String loaderUrl) {
		GameOptions.getInstance().setOption("egret.runtime.egretRoot", egretRoot);
		GameOptions.getInstance().setOption("egret.runtime.gameId", gameId);
		GameOptions.getInstance().setOption("egret.runtime.loaderUrl", loaderUrl);
		// updateUrl falls back to loaderUrl only when no value was set earlier, for example
		// through game_engine_set_options.
		if (GameOptions.getInstance().getOption("egret.runtime.updateUrl") == null) {
			GameOptions.getInstance().setOption("egret.runtime.updateUrl", loaderUrl);
		}
		// The base init reads the options stored just above, so they must be set before this call.
		game_engine_init(activity);
	}

	/**注册事件侦听器*/
	@Override
	public void game_engine_set_engine_listener(IGameEngineListener engineListener) {
		// The cast picks the base-class Object overload, which keeps the listener only if it has
		// onEngineExit.
		game_engine_set_engine_listener((Object)engineListener);
	}

	/**
	 * 注册错误侦听器
	 * 
	 * @param errorListener
	 */
	@Override
	public void game_engine_set_error_listener(ErrorListener errorListener) {
		game_engine_set_error_listener((Object)errorListener);
	}
	
	/**
	 * The update listener is ignored.
	 */
	@Override
	public void game_engine_set_game_zip_update_listener(IGameZipUpdateListener gameUpdateListener) {
	}

	/**
	 * 设置SOLoader类型<br>
	 * LibraryLoaderType_internal = 0,//内部<br>
	 * LibraryLoaderType_program = 1,//程序加载<br>
	 * LibraryLoaderType_egret_root = 2,//从EgretRoot目录加载<br>
	 */
	@Override
	public void game_engine_set_library_loader_type(int libraryLoaderType) {
		setLibraryLoaderType(libraryLoaderType);
	}

	/** 重新加载游戏主入口文件 */
	public void reLoadGame() {
		reloadGame();
	}

	/**
	 * 设置library的加载模式
	 * @param loaderType LibraryLoaderType
	 */
	@Deprecated
	public void setLibraryLoaderType(int loaderType) {
		// Stored as a string, e.g. 2 becomes "2", which game_engine_init parses back with
		// Integer.parseInt.
		GameOptions.getInstance().setOption("egret.runtime.libraryLoaderType", String.valueOf(loaderType));
	}

	
	/**
	 * 为true时将library加载模式设为内部加载。
	 */
	public void setLoadFromLocal(boolean fromLocal) {
		// True sets loader type 0 (internal); false leaves the current type unchanged, and the
		// deprecation warning is logged either way.
		if(fromLocal){
			setLibraryLoaderType(fromLocal ? 0 : 1);
		}
		EgretContext.warn("Egret Deprecated","EgretGameEngine.setLoadFromLocal");
	}

	/** 获取设备信息 */
	public String game_engine_get_device_info() {
		DeviceStatReporter deviceStatReporter = new DeviceStatReporter();
		String version = EgretRuntime.getRuntimeVersion();
		deviceStatReporter.setRuntimeVersion(version);
		String gameId = GameOptions.getInstance().getStringOption("egret.runtime.gameId");
		// A missing game id is reported as an empty string rather than null.
		if(gameId == null) gameId = "";
		deviceStatReporter.collectDeviceInfo((Context)EgretContext.getObject("app_context"), gameId);
		return deviceStatReporter.getPayloadString();
	}

}
