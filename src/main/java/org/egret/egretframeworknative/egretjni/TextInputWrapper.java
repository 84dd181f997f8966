/*
 * Mirrors edits made in an Android text view into the engine's edit-text operator, which is
 * fetched from EgretContext under "egtEditTextOp". beforeTextChanged snapshots the old text.
 * afterTextChanged compares lengths and then either appends the new tail or deletes that many
 * characters from the end. When the input method is in fullscreen mode, per-keystroke sync is
 * skipped and the whole text is sent on an editor action instead. The done action also returns
 * focus to the GL view stored under "ui_handler".
 */
package org.egret.egretframeworknative.egretjni;

import android.content.Context;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import org.egret.egretframeworknative.EgretContext;
import org.egret.egretframeworknative.GL2JNIView;
import org.egret.egretframeworknative.editor.EditTextOps;

public class TextInputWrapper implements android.text.TextWatcher, TextView.OnEditorActionListener {

    public static String TAG = "EGTTextInputWrapper";

    /**
     * Set by beforeTextChanged, which the TextWatcher contract calls before afterTextChanged, so
     * it is present whenever afterTextChanged reads it.
     */
    private String previousText;
    private String text;

    public TextInputWrapper() {

    }

    /**
     * Asks the InputMethodManager of the edit view's context. If the operator is absent it logs an
     * error and reports false.
     */
    private boolean isFullScreenEdit() {
        EditTextOps editTextOperator = (EditTextOps) EgretContext.getObject("egtEditTextOp");
        if (editTextOperator != null) {
            InputMethodManager imm = (InputMethodManager) editTextOperator.getEditView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            return imm.isFullscreenMode();
        } else {
            EgretContext.error(TAG, "isFullScreenEdit():TextInputOperator is lost");
        }
        return false;
    }


    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void afterTextChanged(Editable s) {
        final EditTextOps editTextOperator = (EditTextOps) EgretContext.getObject("egtEditTextOp");

        // fullscreen
        if (isFullScreenEdit()) {
            return;
        }

        if (editTextOperator == null) {
            return;
        }

        // Only lengths are compared, and only the end of the text is assumed to change. For
        // example, "abc" to "abcde" appends "de", and "abcde" to "abc" deletes two characters.
        long lengthDelta = s.length() - previousText.length();
        if (lengthDelta > 0) {
            CharSequence sub = s.subSequence(previousText.length(), s.length());
            editTextOperator.appendText(sub.toString());
        } else {
            // Runs once for each removed character, that is -lengthDelta times.
            for (long i = lengthDelta; i < 0; i++) {
                editTextOperator.deleteLastChar();
            }
        }

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        previousText = s.toString();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        EditTextOps editTextOperator = (EditTextOps) EgretContext.getObject("egtEditTextOp");
        EditTextView editTextView = null;
        if (editTextOperator != null) {
            editTextView = editTextOperator.getEditView();
        }


        GL2JNIView gl2JNIView = (GL2JNIView) EgretContext.getObject("ui_handler");
        if (editTextView != null && gl2JNIView != null) {
            if (editTextView == v) {
                // In fullscreen mode afterTextChanged sent nothing, so the full text is appended
                // here in one step.
                if (isFullScreenEdit()) {
                    if (actionId == EditorInfo.IME_ACTION_DONE && null != gl2JNIView) {
                        editTextOperator.onEditDone();
                    }
                    editTextOperator.appendText(v.getText().toString());
                }
            }

            // IME_ACTION_DONE hands focus back to the GL view, whichever view raised it.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                gl2JNIView.requestFocus();
            }
        }
        // Returning false leaves the action unconsumed, so the text view's own handling of it
        // still runs.
        return false;
    }
}
