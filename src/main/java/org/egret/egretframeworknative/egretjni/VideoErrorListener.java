/*
 * Handles playback errors for a VideoView's MediaPlayer. It marks both the current and the target
 * state as -1 (error) and lets the app's error listener handle the error first. Otherwise, if the
 * view is attached to a window, it shows a non-cancelable dialog built from Android framework
 * string resources looked up by name. It always returns true, which tells MediaPlayer the error
 * was handled, so the completion listener is not called.
 */
package org.egret.egretframeworknative.egretjni;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.util.Log;

class VideoErrorListener implements android.media.MediaPlayer.OnErrorListener {
    final VideoView owner;

    VideoErrorListener(VideoView videoView) {
        owner = videoView;
    }

    public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
        Log.d(owner.TAG, "Error: " + framework_err + "," + impl_err);
        owner.currentState = -1;
        owner.targetState = -1;

        // When the app's listener returns true, the error is treated as handled and no dialog is
        // shown.
        if (owner.errorListener != null
                && owner.errorListener.onError(owner.mediaPlayer, framework_err,
                impl_err)) {
            return true;
        }

        // A window token exists only while the view is attached, and a dialog needs that window to
        // show.
        if (owner.getWindowToken() != null) {
            Resources r = owner.context.getResources();
            int messageId;

            if (framework_err == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
                messageId = r
                        .getIdentifier(
                                "VideoView_error_text_invalid_progressive_playback",
                                "string", "android");
            } else {
                messageId = r.getIdentifier(
                        "VideoView_error_text_unknown", "string", "android");
            }

            new AlertDialog.Builder(owner.context)
                    .setTitle(
                            r.getString(r.getIdentifier("VideoView_error_title",
                                    "string", "android")))
                    .setMessage(messageId)
                    .setPositiveButton(
                            r.getString(r.getIdentifier("VideoView_error_button",
                                    "string", "android")),
                            new ErrorDialogListener(this))
                    .setCancelable(false).show();
        }
        return true;
    }
}
