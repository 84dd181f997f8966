/*
 * Wraps one EditTextView whose text changes and editor actions both go to a single
 * TextInputWrapper, and exposes the edit operations the engine calls. appendText calls
 * EGTJniShell.insertText on the caller's thread. deleteLastChar and onEditDone post their native
 * calls to the GL thread. finishEditing only hides the soft keyboard and does not report the edit
 * as done.
 */
package org.egret.egretframeworknative.editor;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import org.egret.egretframeworknative.EGTJniShell;
import org.egret.egretframeworknative.EgretContext;
import org.egret.egretframeworknative.egretjni.EditTextView;
import org.egret.egretframeworknative.egretjni.TextInputWrapper;

/**
 * The text field's operations, registered as "egtEditTextOp". Edits of the field reach the engine
 * on the GL thread through EGTJniShell.
 */
public class EditTextOps {
    private final Context context;
    private final EditTextView editView;

    public EditTextOps(Context context) {
        this.context = context;
        this.editView = new EditTextView(context);
        // One wrapper instance serves as both listeners, so text changes and editor actions reach
        // the same object.
        TextInputWrapper textInputWrapper = new TextInputWrapper();
        this.editView.addTextChangedListener(textInputWrapper);
        this.editView.setOnEditorActionListener(textInputWrapper);
    }

    public EditTextView getEditView() {
        return this.editView;
    }

    /**
     * Closes the keyboard.
     */
    public void finishEditing() {
        InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The flag 0 passes no extra hide options.
        imm.hideSoftInputFromWindow(this.editView.getWindowToken(), 0);
    }

    public void appendText(String text) {
        // Unlike the two methods below, this is not posted to the GL thread here.
        EGTJniShell.insertText(text);
    }

    public void deleteLastChar() {
        EgretContext.runOnGlThread(new Runnable() {
            @Override
            public void run() {
                EGTJniShell.nativeDeleteBackward();
            }
        });
    }

    public void onEditDone() {
        EgretContext.runOnGlThread(new Runnable() {
            @Override
            public void run() {
                EGTJniShell.nativeEditDone();
            }
        });
    }
}
