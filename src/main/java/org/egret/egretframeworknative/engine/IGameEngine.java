/*
 * Lets a host obtain an instance and its external interface, initialise it with a root path, game
 * id and loader URL, and attach engine, error and zip-update listeners.
 */
package org.egret.egretframeworknative.engine;

import android.app.Activity;
import android.content.Context;

/**
 * The engine API a host app drives.
 */
public interface IGameEngine {
	IGameExternalInterface game_engine_get_externalInterface();

	IGameEngine game_engine_get_new_instance();

	void game_engine_init(Activity activity, String egretRoot, String gameId, String loaderUrl);

	/**
	 * Same arguments as the overload above, but accepts any Context instead of an Activity.
	 */
	void game_engine_init(Context activity, String egretRoot, String gameId, String loaderUrl);

	void game_engine_set_engine_listener(IGameEngineListener engineListener);

	void game_engine_set_error_listener(ErrorListener errorListener);

	void game_engine_set_game_zip_update_listener(IGameZipUpdateListener gameUpdateListener);

	void game_engine_set_library_loader_type(int libraryLoaderType);
}
