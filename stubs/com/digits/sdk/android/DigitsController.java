// Stand-in for the Digits SDK (a sign-in service, not served by any registry): sends what the user entered back to the screen's caller; there is no code service to check it.
package com.digits.sdk.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.EditText;

abstract class DigitsController {
    static final String EXTRA_CODE = "code";

    private final ResultReceiver resultReceiver;
    private final StateButton sendButton;
    private final EditText editText;

    DigitsController(ResultReceiver resultReceiver, StateButton sendButton, EditText editText) {
        this.resultReceiver = resultReceiver;
        this.sendButton = sendButton;
        this.editText = editText;
    }

    /** The caller's receiver gets RESULT_OK and result(code); an empty entry sends nothing. */
    void executeRequest(Activity activity) {
        String code = editText.getText().toString().trim();
        if (code.isEmpty())
            return;
        sendButton.showProgress();
        if (resultReceiver != null)
            resultReceiver.send(Activity.RESULT_OK, result(code));
        sendButton.showFinish();
        activity.finish();
    }

    abstract Bundle result(String code);
}
