// Stand-in for the Digits SDK (a sign-in service, not served by any registry): a button that shows a start, progress or finish label.
package com.digits.sdk.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class StateButton extends Button {
    private int startText;
    private int progressText;
    private int finishText;

    public StateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStatesText(int startText, int progressText, int finishText) {
        this.startText = startText;
        this.progressText = progressText;
        this.finishText = finishText;
    }

    public void showStart() {
        show(startText, true);
    }

    public void showProgress() {
        show(progressText, false);
    }

    public void showFinish() {
        show(finishText, true);
    }

    private void show(int text, boolean enabled) {
        if (text != 0)
            setText(text);
        setEnabled(enabled);
    }
}
