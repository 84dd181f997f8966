/*
 * Static bridge between native engine code and the Java loader. The native methods are declared
 * here, and the Java entry points look up the GameLoader stored in EgretContext under
 * "game_loader", returning silently when none is registered.
 */
package org.egret.android.gameloader;

import org.egret.egretframeworknative.EgretContext;
import org.egret.egretframeworknative.GL2JNIView;

public class JniShell {
    public native static void nativeStartGameWithUpdatedUrl();

    public static void reloadGame() {
        GL2JNIView view = GL2JNIView.instance;
        if (view != null) {
            view.reload();
        }
    }

    public native static void nativeOnDownloadGameZipFailed();

    public native static void nativeOnDownloadGameZipSuccess();

    public native static String encode(String content);

    public static void unzip(String source, String dest) {
        GameLoader gameLoader = (GameLoader) EgretContext.getObject("game_loader");
        if (gameLoader == null) {
            return;
        }
        gameLoader.unzipAndLoad(source, dest);
    }

    /**
     * A zip URL is compared directly with the stored version. Any other URL is fetched as a
     * config, and its code_url is compared instead. The URL is saved first so that reload can
     * reuse it.
     */
    public static void isGameVersionEquals(int maxTry, String versionFromApplication) {
        GameLoader gameLoader = (GameLoader) EgretContext.getObject("game_loader");
        if (gameLoader == null) {
            return;
        }
        gameLoader.setGameUrl(versionFromApplication);
        if (versionFromApplication.endsWith(".zip") || versionFromApplication.contains(".zip?")) {
            gameLoader.checkForUpdate(versionFromApplication, maxTry);
        } else {
            gameLoader.loadConfig(versionFromApplication, maxTry);
        }
    }

    /**
     * Starts fake loading only when more than 0.001 seconds of fake progress are pending.
     */
    public static void startFakeLoadingView() {
        if (GameLoader.progress <= 0.001F) {
            return;
        }
        GameLoader gameLoader = (GameLoader) EgretContext.getObject("game_loader");
        if (gameLoader == null) {
            return;
        }

        gameLoader.startFakeLoading();
    }

    /**
     * Stores both arguments before starting, so that GameLoader.reload repeats this exact
     * download.
     */
    public static void download(String src, String zipRoot) {
        GameLoader gameLoader = (GameLoader) EgretContext.getObject("game_loader");
        if (gameLoader == null) {
            return;
        }
        gameLoader.setGameUrl(src);
        gameLoader.setZipRoot(zipRoot);
        gameLoader.startDownload(src, zipRoot);
    }

    public static void startGame() {
        GameLoader gameLoader = (GameLoader) EgretContext.getObject("game_loader");
        if (gameLoader == null) {
            return;
        }
        gameLoader.startGame();
    }

    public native static void setGameUpdateUrl(String code_url, String update_url);

    public native static void setCheckGameUpdateResult(boolean downloadGameZip, int configType);
}
