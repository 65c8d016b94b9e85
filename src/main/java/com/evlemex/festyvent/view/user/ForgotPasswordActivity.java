/*
 * Runs a two-step password reset on one screen: the first submit requests a code for the email,
 * and later submits confirm it with the code and a new password. The codeSent flag chooses the
 * step, and it flips only when the server answers with CONFIRMATION_CODE. Both requests share one
 * callback factory, which re-enables the button and moves the screen on to the next step. A DONE
 * answer closes the screen.
 */
package com.evlemex.festyvent.view.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.results.ForgotPasswordResult;
import com.amazonaws.mobile.client.results.ForgotPasswordState;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.serv.Login;

/**
 * Password reset through the auth server: the email gets a code, then code and new password set
 * the new password.
 */
public class ForgotPasswordActivity extends Activity {

    private EditText email, code, newPassword;
    private TextView message;
    private Button submit;
    /**
     * False until the server reports that the code was sent; the submit listener reads it to
     * choose between requesting and confirming.
     */
    private boolean codeSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        email = (EditText) findViewById(R.id.forgot_email);
        code = (EditText) findViewById(R.id.forgot_code);
        newPassword = (EditText) findViewById(R.id.forgot_new_password);
        message = (TextView) findViewById(R.id.forgot_message);
        submit = (Button) findViewById(R.id.forgot_submit);
        ImageView close = (ImageView) findViewById(R.id.forgot_close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codeSent) {
                    confirm();
                } else {
                    requestCode();
                }
            }
        });
    }

    private void requestCode() {
        // Same rule as the login screen: trimmed, lower-cased, longer than 3 characters.
        String mail = email.getText().toString().trim().toLowerCase();
        // E.g. "  A@b " becomes "a@b", which has 3 characters and is rejected.
        if (mail.length() <= 3) {
            Toast.makeText(this, R.string.login_email_enter_valid, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled during the request so repeated taps don't send a second one; both callback
        // paths turn it back on.
        submit.setEnabled(false);
        Login.forgotPassword(mail, resultCallback());
    }

    private void confirm() {
        // Same minimum as the sign-up screen.
        if (newPassword.getText().toString().length() < 7) {
            Toast.makeText(this, R.string.password_too_short, Toast.LENGTH_SHORT).show();
            return;
        }
        submit.setEnabled(false);
        // The email is normalised as in requestCode, and the field is locked by then, so the same
        // address is sent; the code is trimmed but the password is not.
        Login.confirmForgotPassword(email.getText().toString().trim().toLowerCase(), newPassword.getText().toString(),
                code.getText().toString().trim(), resultCallback());
    }

    private Callback<ForgotPasswordResult> resultCallback() {
        return new Callback<ForgotPasswordResult>() {
            @Override
            public void onResult(final ForgotPasswordResult result) {
                // The callback may run off the main thread, so every view change is posted to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        submit.setEnabled(true);
                        // Any other state leaves the screen as it was, apart from the re-enabled
                        // button.
                        if (result.getState() == ForgotPasswordState.CONFIRMATION_CODE) {
                            codeSent = true;
                            // Locks the email so the confirm step uses the address the code was
                            // sent to.
                            email.setEnabled(false);
                            code.setVisibility(View.VISIBLE);
                            newPassword.setVisibility(View.VISIBLE);
                            message.setText(R.string.forgot_password_code_sent);
                        } else if (result.getState() == ForgotPasswordState.DONE) {
                            Toast.makeText(ForgotPasswordActivity.this, R.string.forgot_password_done, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        submit.setEnabled(true);
                        // Falls back to a generic string when the exception carries no message.
                        message.setText(e.getMessage() != null ? e.getMessage() : getString(R.string.server_error));
                    }
                });
            }
        };
    }
}
