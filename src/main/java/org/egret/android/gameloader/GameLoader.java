/*
 * Drives the fetch of a game archive into a local folder and reports each stage to a
 * GameLoadListener. A zip URL is downloaded at once unless it matches the version recorded in
 * zipRoot/game_code_version. Any other URL is fetched as a JSON config with the device id
 * appended, and its fields are applied before the GL thread continues. Unpacking copies a bundled
 * asset or uses the downloaded file, decrypts it when a runtime password is set, and unzips it.
 * Requests, unzips and fake progress all run on the executor stored in EgretContext under
 * "executor".
 */
package org.egret.android.gameloader;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.egret.android.util.AesFileCipher;
import org.egret.android.util.FileUtil;
import org.egret.egretframeworknative.EgretContext;
import org.egret.egretframeworknative.egretjni.FileTool;
import org.egret.egretframeworknative.engine.EgretNativeUI;
import org.egret.egretframeworknative.engine.GameOptions;
import org.egret.runtime.executor.TaskExecutor;
import org.egret.runtime.net.HttpRequest;
import org.egret.runtime.net.JsonHeaderRequest;
import org.egret.runtime.net.PendingRequest;
import org.egret.runtime.zip.UnzipTask;
import org.json.JSONException;
import org.json.JSONObject;

public class GameLoader {

    /**
     * Archive on disk that decryption and unzipping read. It is named by the current time in
     * milliseconds inside zipRoot, and is swapped for the decrypted file when a password is set.
     */
    File downloadFile;
    GameLoadListener listener;
    static String TAG = "GameLoader";
    private String gameUrl;
    private String zipRoot;
    private File versionFile;
    private String gameVersion;
    /**
     * Seconds of fake loading still owed. A value above 0.001 makes SplashController.onGameStart
     * wait, and FakeProgressRunnable resets it to zero when done.
     */
    public static float progress;

    /**
     * Makes onStart fire once, whichever of startDownload, unzipAndLoad or startFakeLoading runs
     * first.
     */
    private boolean loadingStarted = false;

    /**
     * Copied, in milliseconds, into the static HttpRequest.timeoutMillis before each config
     * request.
     */
    public static int timeoutSeconds = 30;
    /**
     * Extra attempts for a failed config download; 0 means a single request.
     */
    public static int maxRetries = 0;

    void notifyError(final int level) {
        if (listener != null) {
            listener.onError(level);
        }
    }

    private void notifyGameStart() {
        if (listener != null) {
            listener.onGameStart();
        }
    }

    void notifyUnzipProgress(long current, long total) {
        if (listener != null) {
            listener.onUnzipProgress(current, total);
        }
    }

    private void notifyStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    void notifyProgress(String key, int current, int total) {
        if (listener != null) {
            listener.onProgress(key, current, total);
        }
    }

    final void notifySuccess() {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * Returns true only when the asset name matches the stored version, after success has been
     * reported. Otherwise the asset is copied into a fresh timestamped file and the caller goes on
     * to decrypt and unzip it. A name starting with "/" returns false without touching
     * downloadFile.
     */
    private boolean tryLoadAssetZip(String url, String zipRoot)
    {
        if (url.startsWith("/")) {
            return false;
        }
        this.gameVersion = url; //保存gameVersion供比较
        versionFile = new File(zipRoot, "game_code_version");
        if(isVersionMatched()){
            //已经下载过，不用再下载了
            notifySuccess();
            return true;
        }
        downloadFile = new File(zipRoot, String.valueOf(System.currentTimeMillis()));
        InputStream in=null;
        FileOutputStream out=null;
        try {
            AssetManager asset = FileTool.getAssetManager();
            in=asset.open(url);
            out=new FileOutputStream(new File(downloadFile.getAbsolutePath()));
            FileUtil.copyStream(in,out);
        } catch (IOException e) {
            // A failed copy is only logged, and the method still returns false.
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(in);
            FileUtil.closeQuietly(out);
        }
        return false;

    }

    /**
     * The version is the zip URL or asset name itself. A missing version or missing file counts as
     * a mismatch, and surrounding whitespace is ignored.
     */
    private boolean isVersionMatched() {
        String oldVersion = FileUtil.readFileText(versionFile);
        Log.d("gameLoader version_old", "" + oldVersion);
        Log.d("gameLoader version_new",""+ gameVersion);

        if (gameVersion == null || oldVersion == null) {
            return false;
        } else {
            return oldVersion.trim().equals(gameVersion.trim());
        }
    }

    /**
     * Deletes the downloaded archive and records gameVersion as installed. The write is skipped
     * when the delete fails, and true comes back only if both succeed.
     */
    final boolean commitDownloadedVersion() {
        Log.d("gameLoader version_re",""+ gameVersion);

        return this.downloadFile.delete() && FileUtil.writeFileText(this.versionFile, gameVersion);
    }

    public void startGame() {
        notifyGameStart();
    }

    public void setGameUrl(String url) {
        gameUrl = url;
    }

    /**
     * Fetches the config at url only to learn its code_url, which UpdateUrlCallback then compares
     * with the stored version. An empty url or a missing executor skips the request and runs the
     * check with an empty version.
     */
    public void loadConfig(String url, int maxTry) {
        if (url == null || url.isEmpty()) {
            checkForUpdate("", maxTry);
            return;
        }
        String deviceId = EgretNativeUI.getHashDeviceId();
        StringBuilder parsedGameUrlBuilder = new StringBuilder(url);
        // For example, cfg.json becomes cfg.json?egretDeviceId=<id>, while cfg.json?v=2 gets
        // &egretDeviceId=<id> instead.
        parsedGameUrlBuilder.append(url.contains("?") ? "&" : "?");
        parsedGameUrlBuilder.append("egretDeviceId=").append(deviceId);
        TaskExecutor executor = (TaskExecutor) EgretContext.getObject("executor");
        if (executor == null) {
            checkForUpdate("", maxTry);
            return;
        }
        JsonHeaderRequest httpConfigRequest = new JsonHeaderRequest(parsedGameUrlBuilder.toString(), null, null, null, new UpdateUrlCallback(this, maxTry));
        executor.submit(httpConfigRequest);
    }

    /**
     * Rejects empty arguments with error 1. A URL ending in .zip or containing .zip? (such as
     * game.zip?t=1) is fetched as the archive; anything else is fetched as a config with
     * maxRetries retries.
     */
    public void startDownload(String gameUrl, String zipRoot) {
        if (gameUrl == null || zipRoot == null || gameUrl.isEmpty() || zipRoot.isEmpty()) {
            Log.e(TAG, "url or zipRoot maybe null");
            notifyError(1);
            return;
        }
        if (!loadingStarted) {
            loadingStarted = true;
            notifyStart();
        }
        if (gameUrl.endsWith(".zip") || gameUrl.contains(".zip?")) {
            downloadZip(gameUrl, zipRoot);
        } else {
            downloadConfig(gameUrl, zipRoot, maxRetries);
        }

        return;
    }

    /**
     * Package-private so ConfigDownloadCallback can reissue it with a lower maxTry. Without an
     * executor nothing is sent and no error is reported.
     */
    void downloadConfig(String gameUrl, String zipRoot, int maxTry) {
        String deviceId = EgretNativeUI.getHashDeviceId();
        StringBuilder parsedGameUrlBuilder = new StringBuilder(gameUrl);
        parsedGameUrlBuilder.append(gameUrl.contains("?") ? "&" : "?");
        parsedGameUrlBuilder.append("egretDeviceId=").append(deviceId);
        Log.d(TAG, "download config file " + parsedGameUrlBuilder.toString());

        TaskExecutor executor = (TaskExecutor) EgretContext.getObject("executor");
        if (executor == null) {
            return;
        }
        HttpRequest.timeoutMillis = timeoutSeconds * 1000;
        JsonHeaderRequest httpConfigRequest = new JsonHeaderRequest(parsedGameUrlBuilder.toString(), null, null, null, new ConfigDownloadCallback(this, maxTry, gameUrl, zipRoot));
        executor.submit(httpConfigRequest);
    }

    /**
     * Records the URL as the pending version before checking, so commitDownloadedVersion writes
     * this URL. A matching URL reports success with no download; otherwise the body streams into a
     * new timestamped file handled by ZipDownloadListener.
     */
    private void downloadZip(String gameUrl, String zipRoot) {
        Log.d(TAG, "download zip file :" + gameUrl);
        this.gameVersion = gameUrl; //保存gameVersion供比较
        versionFile = new File(zipRoot, "game_code_version");
        if(isVersionMatched()){
            //已经下载过，不用再下载了
            notifySuccess();
            return;
        }
        downloadFile = new File(zipRoot, String.valueOf(System.currentTimeMillis()));
        TaskExecutor executor = (TaskExecutor) EgretContext.getObject("executor");
        if (executor == null) {
            return;
        }
        PendingRequest pendingRequest = new PendingRequest(gameUrl, downloadFile.getAbsolutePath(), null, new ZipDownloadListener(this, zipRoot, gameUrl ));
        executor.submit(pendingRequest);
    }

    /**
     * Does nothing without the egret.runtime.password option, which applyPassword sets from the
     * config. The password goes through the native encode before the AesFileCipher is built. The
     * source file is then deleted and downloadFile points at the output, even after a failure
     * reported as error 20.
     */
    private void decryptZip(String zipRoot) {
        GameOptions option = GameOptions.getInstance();
        String password = option.getStringOption("egret.runtime.password");
        if (password == null || password.isEmpty()) {
            return;
        }
        password = JniShell.encode(password);
        File desFile = new File(zipRoot, String.valueOf(System.currentTimeMillis()) + "1");
        try {
            AesFileCipher cipher = new AesFileCipher(password);
            cipher.decryptFile(desFile, downloadFile);
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(20);
        }
        downloadFile.delete();
        downloadFile = desFile;

    }

    public void setListener(GameLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Repeats startDownload with the URL and folder stored by setGameUrl and setZipRoot.
     */
    public void reload() {
        startDownload(gameUrl, zipRoot);
    }

    public void setZipRoot(String zipRoot) {
        this.zipRoot = zipRoot;
    }

    /**
     * needUpdate is true whenever new_version differs from the stored version after trimming, or
     * when either one is missing. The result goes to UpdateCheckResultTask on the GL thread.
     */
    public void checkForUpdate(final String new_version, final int max_try) {
        final boolean needUpdate = !isSameVersion(new_version);
        EgretContext.runOnGlThread(new UpdateCheckResultTask(this, needUpdate, max_try));
    }

    // 将游戏zip包解压到指定目录
    public void unzipAndLoad(String zipPath, String zipRoot) {
        if (!loadingStarted) {
            loadingStarted = true;
            notifyStart();
        }
        // Clears any leftover fake-loading time before the unzip path starts.
        progress = 0.0F;
        // A version match has already reported success, so nothing is unpacked.
        if (tryLoadAssetZip(zipPath, zipRoot)){
            return;
        }
        // Decryption must come before UnzipTask because it may replace downloadFile with the
        // decrypted copy.
        decryptZip(zipRoot);

        TaskExecutor executor = (TaskExecutor) EgretContext.getObject("executor");
        if (executor == null) {
            return;
        }
        UnzipTask unzipTask = new UnzipTask(downloadFile.getAbsolutePath(), zipRoot, new UnzipListener(this));
        executor.submit(unzipTask);
        return;
    }

    private boolean isSameVersion(String new_version) {
        String oldVersion = FileUtil.readFileText(versionFile);

        Log.d("gameLoader version_old", "" + oldVersion);
        Log.d("gameLoader version_new",""+ new_version);

        if (new_version == null || oldVersion == null) {
            return false;
        } else {
            return oldVersion.trim().equals(new_version.trim());
        }
    }

    /**
     * code_url is required: a missing key throws and is only logged, and an empty one is ignored.
     * A missing update_url is sent to native code as an empty string.
     */
    void applyUpdateUrl(JSONObject object) {
        try {
            String code_url = object.getString("code_url");
            String update_url = object.optString("update_url", null);
            if (code_url == null) {
                return;
            }
            if (code_url.isEmpty()) {
                return;
            }

            if (update_url == null) {
                update_url = "";
            }
            JniShell.setGameUpdateUrl(code_url, update_url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An absent or empty password leaves the current option unchanged.
     */
    void applyPassword(JSONObject object) {
        if (!object.has("password")) {
            return;
        }
        try {
            String password = object.getString("password");
            if (password == null) {
                return;
            }
            if (password.isEmpty()) {
                return;
            }
            GameOptions.getInstance().setOption("egret.runtime.password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each customParams entry into GameOptions as a string, then calls
     * listener.updateOptions so SplashController can pick up options such as customLoading. A
     * parse error stops the loop; keys already copied stay, and the listener is not called.
     */
    void applyCustomParams(JSONObject object) {
        if (!object.has("customParams")) {
            return;
        }
        try {
            JSONObject customParams = object.getJSONObject("customParams");
            Iterator<String> keys = customParams.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                String value = customParams.getString(key);
                GameOptions.getInstance().setOption(key, value);
            }
            listener.updateOptions();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs FakeProgressRunnable on the executor, which reads GameLoader.progress as its duration.
     */
    public void startFakeLoading() {
        if (!loadingStarted) {
            loadingStarted = true;
            notifyStart();
        }
        TaskExecutor executor = (TaskExecutor) EgretContext.getObject("executor");
        executor.execute(new FakeProgressRunnable(this));
    }
}
