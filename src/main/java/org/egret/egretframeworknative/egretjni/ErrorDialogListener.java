/*
 * Click handler for the video error dialog: logs with the owning VideoView's TAG, reached through
 * the VideoErrorListener, then dismisses.
 */
package org.egret.egretframeworknative.egretjni;

import android.content.DialogInterface;
import android.util.Log;

/**
 * The error dialog's button: closes the dialog.
 */
class ErrorDialogListener implements DialogInterface.OnClickListener {
    final VideoErrorListener errorListener;

    ErrorDialogListener(VideoErrorListener videoErrorListener) {
        errorListener = videoErrorListener;
    }

    /**
     * The same action runs whichever button was pressed.
     */
    public void onClick(DialogInterface dialog, int which) {
        Log.d(errorListener.owner.TAG, "error dialog closed");
        dialog.dismiss();
    }
}
