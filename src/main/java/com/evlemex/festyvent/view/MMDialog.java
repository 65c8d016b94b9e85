/*
 * Base for dialogs that adds control of window transparency and declares five setup hooks; this
 * class never calls the hooks, so each subclass decides when and in what order they run.
 */
package com.evlemex.festyvent.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

public abstract class MMDialog extends Dialog {

    protected Window window = null;

    public MMDialog(Context context) {
        super(context);
    }

    public MMDialog(Context context, int theme) {
        super(context, theme);
    }

    public MMDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * The window is looked up on first use and cached; alpha runs from 0, fully transparent, to 1,
     * opaque.
     */
    public void setAlpha(float value){
        if (window == null){
            window = getWindow();
        }
        WindowManager.LayoutParams wmlp = window.getAttributes();
        wmlp.alpha = value;
        window.setAttributes(wmlp);
    }

    protected abstract void getUIRefs();
    protected abstract void initView();
    protected abstract void setListeners();
    protected abstract void loadConfigData();
    protected abstract void fillConfigData();
}
