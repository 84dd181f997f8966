/*
 * doLoadGame creates a TaskExecutor and submits the package download. Its success callback submits
 * an UnzipTask to the same executor, so both steps share the executor field. Every ending shuts
 * the executor down: download failure, unzip error and unzip completion. Only completion deletes
 * the zip, sets the bar to 100 and calls the activity with updateUrl on the UI thread. Progress
 * appears only if setProgressBar was called with a bar.
 */
package org.egret.java.WDESAndroidAS;

import android.util.Log;
import android.widget.ProgressBar;

import java.io.File;

import org.egret.runtime.executor.TaskExecutor;
import org.egret.runtime.net.PendingRequest;
import org.egret.runtime.net.ResponseListener;
import org.egret.runtime.zip.UnzipListener;
import org.egret.runtime.zip.UnzipTask;

/**
 * The app's own update step, used while WDESAndroidAS.UseCustomHotUpdate is true: downloads the
 * game's code package into the egret root, unzips it there, shows the progress on the
 * loading_view bar (download 0-80, unzip 80-100) and then starts the game through
 * WDESAndroidAS.runGameAfterHotUpdate.
 */
public class HotUpdate {
	private static final String TAG = "HotUpdate";
	private static final String EGRET_ROOT = "egret";
	private static final String CODE_ZIP = "game_code_1.zip";

	/** Where the code package is published, as in WDESAndroidAS.setLoaderUrl(1); also the update address given to the engine. */
	static String updateUrl = "http://www.example.com/";

	private final WDESAndroidAS activity;
	private final String gameId;
	private ProgressBar progressBar = null;
	private TaskExecutor executor = null;

	public HotUpdate(WDESAndroidAS activity, String gameId) {
		this.activity = activity;
		this.gameId = gameId;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void doLoadGame() {
		// The package and its unzipped files live in an egret directory under the app's files
		// directory.
		final File egretRoot = new File(activity.getFilesDir(), EGRET_ROOT);
		final File zipFile = new File(egretRoot, CODE_ZIP);
		// The file name is appended directly, so updateUrl must end with a slash.
		final String url = updateUrl + CODE_ZIP;
		Log.d(TAG, "game " + gameId + ": download " + url);

		// Each call replaces the executor field with a new one.
		executor = new TaskExecutor();
		executor.submit(new PendingRequest(url, zipFile.getAbsolutePath(), null, new ResponseListener() {
			@Override
			public void onResponse(byte[] data) {
				// The response bytes are not used; unzipping reads the file at zipFile's path,
				// which was given to the request as its target.
				unzip(zipFile, egretRoot);
			}

			@Override
			public void onFailure(String error) {
				Log.e(TAG, "download failed: " + error);
				executor.shutdown();
			}

			@Override
			public void onResponseHeader(String headers) {
			}

			@Override
			public void onProgress(int current, int total) {
				if (total > 0) {
					// The long multiply avoids int overflow once current passes about 26 million.
					// For example, 5,000,000 of 10,000,000 bytes gives 40.
					showProgress((int) (current * 80L / total));
				}
			}
		}));
	}

	private void unzip(final File zipFile, File egretRoot) {
		executor.submit(new UnzipTask(zipFile.getAbsolutePath(), egretRoot.getAbsolutePath(), new UnzipListener() {
			@Override
			public void onProgress(int current, int total) {
				if (total > 0) {
					// The unzip fills 80 to 100. For example, 3 of 4 gives 80 + 15 = 95.
					showProgress((int) (80 + current * 20L / total));
				}
			}

			@Override
			public void onComplete() {
				// The zip is removed only after a successful unzip; on failure it stays in place.
				zipFile.delete();
				executor.shutdown();
				showProgress(100);
				// The activity method is called on the UI thread, while this callback may run on
				// an executor thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.runGameAfterHotUpdate(updateUrl);
					}
				});
			}

			@Override
			public void onError(String error) {
				Log.e(TAG, "unzip failed: " + error);
				executor.shutdown();
			}
		}));
	}

	/**
	 * Posts to the UI thread because the callbacks may arrive on other threads. With no bar set,
	 * the update does nothing.
	 */
	private void showProgress(final int progress) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressBar != null) {
					progressBar.setProgress(progress);
				}
			}
		});
	}
}
