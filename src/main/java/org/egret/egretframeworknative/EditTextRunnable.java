/*
 * Ends the current text edit on the editor registered under "egtEditTextOp", and does nothing when
 * none is registered.
 */
package org.egret.egretframeworknative;

import org.egret.egretframeworknative.editor.EditTextOps;

final class EditTextRunnable implements Runnable {
    @Override
    public void run() {
        EditTextOps op = (EditTextOps) EgretContext.getObject("egtEditTextOp");
        if (op != null)
            op.finishEditing();
    }
}
