/*
 * Base activity that keeps the most recently created instance in a static field and handles the
 * result of a photo pick. When a pick with request code PICK_PHOTO succeeds, it turns the returned
 * URI into a file path. It then hands that path to native code on the engine executor under the
 * key native_select_image_callback.
 */
package org.egret.egretframeworknative.engine;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.egret.android.util.FileUtil;
import org.egret.egretframeworknative.EgretContext;

public abstract class EgretBaseActivity extends Activity {

    /**
     * Request code matched in onActivityResult; the code that starts the pick must use this value
     * for the result to be handled.
     */
    public static int PICK_PHOTO = 101;

    /**
     * Set in onCreate to the latest created activity and not cleared here.
     */
    public static EgretBaseActivity instance;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            Uri uri = data.getData();
            // The path is resolved on the calling thread; only the native callback runs on the
            // executor.
            final String photoPath = FileUtil.getPathFromUri(getApplicationContext(), uri);
            EgretContext.postToExecutor(new Runnable() {
                @Override
                public void run() {
                    nativeCallBack("native_select_image_callback", photoPath);
                }
            });
        }
    }

    /** JNI接口 用于将数据返回给Egret */
    private native boolean nativeCallBack(String key, String data);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }
}
