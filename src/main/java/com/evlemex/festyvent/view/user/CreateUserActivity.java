/*
 * Runs the sign-up screen, which checks the form locally and then hands account creation off over
 * the default EventBus. A valid submit shows a progress dialog and posts a UserCreate event. The
 * screen then waits for a UserLoginSuccess or UserLoginError event to come back. The showSpinner
 * LiveData drives the dialog, so both the submit path and the error handler can show or hide it.
 * The bus subscription lasts only from onStart to onStop.
 */
package com.evlemex.festyvent.view.user;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.MyEditText;
import com.evlemex.festyvent.tools.bus.UserCreate;
import com.evlemex.festyvent.tools.bus.UserLoginError;
import com.evlemex.festyvent.tools.bus.UserLoginSuccess;
import com.evlemex.festyvent.view.root.RootViewActivity;
import com.evlemex.festyvent.view.root.StaticDataBuildInfo;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CreateUserActivity extends AppCompatActivity {

    /**
     * Holds the show/hide state for the progress dialog. It is created lazily by getShowSpinner,
     * so every caller gets the same instance.
     */
    private MutableLiveData<Boolean> showSpinner;
    private MyEditText email;
    private MyEditText desired_pass;
    private MyEditText pass;
    private MyEditText username;
    private Button submit;
    private Context context;
    private ImageView bckg;
    /**
     * Built the first time the spinner is shown and reused after that. onDestroy dismisses it so
     * the dialog does not outlive the activity.
     */
    private ProgressDialog pd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_create_account);
        this.context = this;
        this.email = findViewById(R.id.editTextEmail);
        this.desired_pass = findViewById(R.id.editTextPass);
        this.desired_pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        this.pass = findViewById(R.id.editTextPassRepeat);
        this.pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        this.username = findViewById(R.id.editUserName);
        this.bckg = findViewById(R.id.login_bgn);
        this.submit = findViewById(R.id.button_submit);

        // The observer is bound to this activity's lifecycle. A postValue from the submit or error
        // path only reaches the dialog while the screen is started.
        getShowSpinner().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(final Boolean show) {
                if (show) {
                    if (pd == null) {
                        pd = new ProgressDialog(context);
                        pd.setMessage(getString(R.string.creating_user));
                        pd.setCancelable(true);
                    }
                    pd.show();
                } else if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in a fixed order: matching passwords, then email, then password
                // length, then username length. Only the first failing rule is reported in a
                // toast.
                if(pass.getText().toString().equals(desired_pass.getText().toString())) {
                    if(!TextUtils.isEmpty(email.getText()) && Patterns.EMAIL_ADDRESS.matcher(email.getText().toString().trim()).matches()) {
                        // Strictly greater than 6, so a 6-character password like "abcdef" is
                        // rejected and a 7-character one passes.
                        if(pass.getText().length() > 6) {
                            // Strictly greater than 4, so the username needs at least 5
                            // characters: "anna" fails and "annab" passes.
                            if(username.getText().length() > 4) {
                                getShowSpinner().postValue(true);
                                EventBus.getDefault().post(new UserCreate(
                                        email.getText().toString().trim().toLowerCase(), desired_pass.getText().toString(), pass.getText().toString(), username.getText().toString() ));
                            } else{
                                customToast(getString(R.string.login_username_enter_valid));
                            }
                        } else{
                            customToast(getString(R.string.login_password_enter_valid));
                        }
                    } else{
                        customToast(getString(R.string.login_email_enter_valid));
                    }
                } else {
                    customToast(getString(R.string.login_password_enter_same));
                }
            }
        });
        // In the gold variant the background image is removed and replaced by a plain white fill.
        if (FestyventApplication.isGoldApp()){
            this.bckg.setImageDrawable(null);
            this.bckg.setBackgroundColor(getResources().getColor(R.color.WHITE));
        }
    }


    public MutableLiveData<Boolean> getShowSpinner() {
        // Lazy creation lets the observer in onCreate and the event handlers share one LiveData
        // without a field initializer.
        if (showSpinner == null) {
            showSpinner = new MutableLiveData<Boolean>();
        }
        return showSpinner;
    }


    private void customToast(String toast) {

        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means login results posted while the screen
        // is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.pd != null && this.pd.isShowing()) {
            this.pd.dismiss();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final UserLoginSuccess event) {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "Email Login");
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "LOGIN");
        FirebaseAnalytics.getInstance(this.context).logEvent("EMAIL_LOGIN", bundle);

        // Only the "festyvent" app type, compared case-insensitively, opens RootViewActivity.
        // Every other type just closes this screen and returns to whatever started it.
        if (StaticDataBuildInfo.getInstance(this).getAppType().toLowerCase().equals("festyvent")) {
            Intent intent = new Intent(this, RootViewActivity.class);
            // With CLEAR_TOP, an existing RootViewActivity in the task is brought forward and the
            // activities above it are cleared.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            this.finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final UserLoginError event) {
        // The spinner is hidden before the alert appears, so the progress dialog does not sit over
        // the error message.
        getShowSpinner().postValue(false);
        new AlertDialog.Builder(this.context, R.style.AlertDialogTheme)
                .setTitle("Attention!")
                .setMessage(event.errorMessage)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


}
