// Stand-in for the Digits SDK (a sign-in service, not served by any registry): the login-code step, answering with the code and the login request it belongs to.
package com.digits.sdk.android;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.EditText;

class LoginCodeController extends DigitsController {
    private final String requestId;
    private final long userId;
    private final String phoneNumber;

    LoginCodeController(ResultReceiver resultReceiver, StateButton stateButton, EditText editText,
                        String requestId, long userId, String phoneNumber) {
        super(resultReceiver, stateButton, editText);
        this.requestId = requestId;
        this.userId = userId;
        this.phoneNumber = phoneNumber;
    }

    @Override
    Bundle result(String code) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_CODE, code);
        bundle.putString("request_id", requestId);
        bundle.putLong("user_id", userId);
        bundle.putString("phone_number", phoneNumber);
        return bundle;
    }
}
