package org.egret.egretframeworknative;

import org.egret.egretframeworknative.input.EditTextOps;

final class EditTextRunnable implements Runnable {
    @Override
    public void run() {
        EditTextOps op = (EditTextOps) EgretContext.getObject("egtEditTextOp");
        if (op != null)
            op.finishEditing();
    }
}
