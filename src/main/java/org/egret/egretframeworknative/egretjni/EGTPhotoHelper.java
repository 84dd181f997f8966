/*
 * Opens the system picker for any image type from the engine's base activity and stores the
 * caller's request id in promiseId; photoCallback is the native entry that takes a request id and
 * a url.
 */
package org.egret.egretframeworknative.egretjni;

import android.content.Intent;

import org.egret.egretframeworknative.engine.EgretBaseActivity;

public class EGTPhotoHelper {
    private static final String TAG = "EGTPhotoHelper";
    /**
     * Stays -1 until pickImage stores a request id.
     */
    public static int promiseId = -1;

    public EGTPhotoHelper() {
    }

    public static void pickImage(int id) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        if (EgretBaseActivity.instance != null) {
            EgretBaseActivity.instance.startActivityForResult(intent, EgretBaseActivity.PICK_PHOTO);
        }
        promiseId = id;
    }

    public static native void photoCallback(int id, String url);
}
