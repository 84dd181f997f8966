/*
 * Listens to GameLoader and mirrors its stages on a loading view inside a FrameLayout. init
 * registers the controller, onStart adds the view, and download and unzip events become
 * percentages. Success, error or game start then update or remove the view. View changes are
 * posted to the FrameLayout so they run on the UI thread. With the customLoading option set,
 * native progress fills only 0-50, and progress sent back through callBack fills 50-100, finishing
 * the view when current equals total.
 */
package org.egret.android.gameloader;

import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import org.egret.android.util.ReflectUtil;
import org.egret.android.util.ValueConverter;
import org.egret.egretframeworknative.EgretContext;
import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.egretframeworknative.engine.GameOptions;
import org.egret.runtime.executor.TaskExecutor;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashController implements GameLoadListener {

        private static String TAG = SplashController.class.getSimpleName();
        View loadingView;
        /**
         * Set from the customLoading option. When true, the native stages use half the bar and
         * onGameStart leaves removal to the progress callback.
         */
        Boolean customLoadingFlag = false;
        FrameLayout framelayout = null;

        /**
         * Held weakly so that the controller does not keep the engine alive.
         */
        private WeakReference gameEngine;

        public void callback(final String result) {

                try {
                    Log.d(TAG, result);
                    JSONObject data = new JSONObject(result);
                    final float current = data.getLong("current");
                    float total = data.getLong("total");
                    // Maps current/total onto 50-100; for example, 3 of 4 gives (0.375 + 0.5) *
                    // 100 = 87.5.
                    float progress = (float) (current / total / 2 + 0.5) * 100;
                    onLoadingViewProgress(progress);

                    if (current == total) {
                        removeLoadingView();
                        onLoadingViewSuccess();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

        final void notifyNativeDownloadFailed() {
            EgretContext.runOnGlThread(new NativeDownloadFailedTask(this));
        }

        final void notifyNativeDownloadSuccess() {
            EgretContext.runOnGlThread(new NativeDownloadSuccessTask(this));
        }

        /**
         * Same as callback; its name and String parameter match the callBack(String) signature
         * that ExternalCallBridge requires of registered handlers.
         */
        public void callBack(String str) {
            try {
                JSONObject jsonobject = new JSONObject(str);
                float current  = jsonobject.getLong("current");
                float total = jsonobject.getLong("total");
                float progress = (float) (current / total / 2 + 0.5) * 100;
                onLoadingViewProgress(progress);

                if (current == total) {
                    removeLoadingView();
                    onLoadingViewSuccess();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void setLoadingView(View view) {
            loadingView = view;
        }

        /**
         * Must run before loading starts so that GameLoader has a listener; dispose detaches it
         * again.
         */
        public void init(FrameLayout framelayout, EgretGameEngineBase gameEngine) {
            this.framelayout = framelayout;
            this.gameEngine = new WeakReference(gameEngine);
            GameLoader gameLoader = (GameLoader) EgretContext.getObject("game_loader");
            if (gameLoader != null) {
                gameLoader.setListener(this);
            }
        }

        public void dispose() {
            GameLoader gameLoader = (GameLoader) EgretContext.getObject("game_loader");
            if (gameLoader != null) {
                gameLoader.setListener(null);
            }
            loadingView = null;
            framelayout = null;
        }

        /**
         * Needs init and setLoadingView first. A view that already has a parent is not added
         * again, since Android rejects adding a view to a second parent.
         */
        public void addLoadingView() {
            if (framelayout == null) {
                return;
            }
            if (loadingView == null) {
                return;
            }
            if (loadingView.getParent() != null) {
                EgretContext.warn(TAG, "addLoadingView: the parent of loadingView is't null. ");
                return;
            }
            framelayout.post(new AddLoadingViewTask(this));
        }

        public void removeLoadingView() {
            if (framelayout != null) {
                framelayout.post(new RemoveLoadingViewTask(this));
            }
        }

        public void onLoadingViewProgress(float progress) {
            if (framelayout != null) {
                framelayout.post(new LoadingProgressTask(this, progress));
            }
        }

        public void onLoadingViewSuccess() {
            ReflectUtil.invokeMethod(loadingView, "onGameZipUpdateSuccess", null, null);
        }

        public void onLoadingViewError() {
            ReflectUtil.invokeMethod(loadingView, "onGameZipUpdateError", null, null);
        }

        @Override
        public void onGameStart() {
            // With custom loading, the view is removed by the progress callback when it reaches
            // the end.
            if (customLoadingFlag) return;

            Object option = GameOptions.getInstance().getOption("egret.runtime.loadingdelay");
            // Defaults to 16 ms, overridden by egret.runtime.loadingdelay, which must hold an
            // Integer.
            int delay = 16;
            if (option != null) {
                delay = ((Integer)option).intValue();
            }

            // Pending fake progress defers removal; FakeProgressRunnable calls this again after
            // clearing it.
            if (GameLoader.progress > 0.001F) {
                return;
            }
            TaskExecutor executor = (TaskExecutor) EgretContext.getObject("executor");
            executor.execute(new DelayedRemoveRunnable(this, delay));
        }

        @Override
        public void onUnzipProgress(long current, long total) {
            EgretContext.info(TAG, "unzip: " + current + "/" + total);
            // download fills 0-80, unzip fills 80-100
            float progress = (float) (current * 20.0 / total + 80.0);
            onLoadingViewProgress(customLoadingFlag ? progress/2 : progress );
        }

        @Override
        public void onStart() {
            addLoadingView();
            customLoadingFlag = ValueConverter.toBoolean(GameOptions.getInstance().getOption("customLoading"));
            if(customLoadingFlag && gameEngine != null && gameEngine.get() != null){
                ((EgretGameEngineBase)(gameEngine.get())).addCallBack("customLoadingFlag", this);
            }
        }

        @Override
        public void onProgress(String url, int current, int total) {
            // Download maps onto 0-80: 40 of 100 gives 32, or 16 with custom loading.
            float progress = (float) (current * 80.0 / total);
            progress = customLoadingFlag ? progress/2 : progress;
            EgretContext.info(TAG, "download progress " + current + "/" + total);
            onLoadingViewProgress(progress);
        }

        @Override
        public void onSuccess() {
            EgretContext.info(TAG, " ---onSuccess");
            if (framelayout != null) {
                framelayout.post(new LoadingSuccessTask(this));
            }
        }

        @Override
        public void updateOptions() {
            // Only switches custom loading on, never off; once it is on, the engine is given this
            // controller under customLoadingFlag.
            if(customLoadingFlag) return;
            customLoadingFlag = ValueConverter.toBoolean(GameOptions.getInstance().getOption("customLoading"));
            ((EgretGameEngineBase)( gameEngine.get())).setRuntimeInterface("customLoadingFlag", this);
        }

        @Override
        public void onError(int level) {
            if(framelayout != null) {
                framelayout.post(new LoadingErrorTask(this));
            }
        }
    }
