// Stand-in for the Digits SDK (a sign-in service, not served by any registry): base of its screens; it checks the extras, shows the layout and wires the views to the controller.
package com.digits.sdk.android;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public abstract class DigitsActivity extends Activity {
    DigitsController controller;

    /** Screens without the extras they need close at once. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (!isValid(extras)) {
            finish();
            return;
        }
        setContentView(getLayoutId());
        controller = init(extras);
    }

    abstract DigitsController init(Bundle bundle);

    abstract int getLayoutId();

    abstract boolean isValid(Bundle bundle);

    void setUpPhoneEditText(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    void setUpSendButton(StateButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.executeRequest(DigitsActivity.this);
            }
        });
    }

    void setUpTermsText(TextView view) {
    }

    /** There is no code service to send a new code, so the offer is hidden. */
    void setUpResendText(TextView view) {
        view.setVisibility(View.GONE);
    }
}
