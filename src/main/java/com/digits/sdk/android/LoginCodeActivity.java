/*
 * Screen where the user enters a received confirmation code to sign in. init looks up the views,
 * builds a LoginCodeController from the saved bundle, then sets up the code field, sign-in button,
 * hidden terms text and resend link before opening the keyboard. isValid requires the same four
 * bundle keys that initController reads.
 */
package com.digits.sdk.android;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.fabric.sdk.android.services.common.CommonUtils;

public class LoginCodeActivity extends DigitsActivity {
    EditText editText;
    StateButton stateButton;
    TextView termsText;

    @Override
    DigitsController init(Bundle savedInstanceState) {
        editText = (EditText) findViewById(R.id.dgts__confirmationEditText);
        stateButton = (StateButton) findViewById(R.id.dgts__createAccount);
        termsText = (TextView) findViewById(R.id.dgts__termsTextCreateAccount);
        TextView textView = (TextView) findViewById(R.id.dgts__resendConfirmation);

        // Built after the views are looked up because stateButton and editText are passed into the
        // controller, and stored in the inherited field before the setUp calls run.
        controller = initController(savedInstanceState);

        setUpPhoneEditText(editText);
        setUpSendButton(stateButton);
        setUpTermsText(termsText);
        setUpResendText(textView);
        CommonUtils.openKeyboard(this, editText);

        return controller;
    }

    DigitsController initController(Bundle bundle) {
        // getLong gives 0 when user_id is absent, though isValid requires that key.
        return new LoginCodeController((ResultReceiver) bundle.getParcelable("receiver"),
                stateButton, editText,
                bundle.getString("request_id"),
                bundle.getLong("user_id"),
                bundle.getString("phone_number"));
    }

    @Override
    void setUpTermsText(TextView view) {
        // The terms text is hidden on this screen, so no text or link is set on it.
        view.setVisibility(View.GONE);
    }

    @Override
    void setUpSendButton(StateButton button) {
        // The first and third states share the sign-in text, and the second shows signing-in;
        // showStart selects the first state before the shared setup runs.
        button.setStatesText(R.string.dgts__sign_in, R.string.dgts__signing_in, R.string.dgts__sign_in);
        button.showStart();
        super.setUpSendButton(button);
    }

    @Override
    int getLayoutId() {
        return R.layout.dgts__activity_confirmation;
    }

    @Override
    boolean isValid(Bundle bundle) {
        return BundleManager.assertContains(bundle,
                "receiver",
                "phone_number",
                "request_id",
                "user_id");
    }
}
