/*
 * Runs the sign-in screen: it builds the layout from boolean resources, with values from
 * Utils.getConf() overriding them when non-null, and themes it from whichever SingleEvent,
 * Programme or Platinum object is held as a sticky EventBus event. The email, Facebook and
 * create-account buttons all pass through a terms-and-conditions screen first; the chosen action
 * is kept in screenToShow and replayed when that screen returns RESULT_OK. Email login is posted
 * as a UserLogin bus event, and the screen reacts to the UserLoginSuccess, ServerUser and
 * UserLoginError events it subscribes to. After a ServerUser arrives, permission screens are
 * chained through startActivityForResult (calendar, then contacts, then safe-at-festival or a
 * one-time sign-up web view) until one of them finishes the activity. A single ProgressDialog
 * field, pd, is shared by the email, Facebook, auth-redirect and login-success paths, and is
 * dismissed in onStop and onDestroy.
 */
package com.evlemex.festyvent.view.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amazonaws.mobile.auth.core.IdentityManager;
import com.amazonaws.mobile.auth.facebook.FacebookSignInProvider;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.HostedUIOptions;
import com.amazonaws.mobile.client.SignInUIOptions;
import com.amazonaws.mobile.client.UserState;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.AutoResizeTextView;
import com.evlemex.festyvent.tools.Button;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.AttendingEventBeforeLogin;
import com.evlemex.festyvent.tools.bus.EventGoing;
import com.evlemex.festyvent.tools.bus.EventRequest;
import com.evlemex.festyvent.tools.bus.ProgrammeRequest;
import com.evlemex.festyvent.tools.bus.RefreshTokens;
import com.evlemex.festyvent.tools.bus.UserLogin;
import com.evlemex.festyvent.tools.bus.UserLoginError;
import com.evlemex.festyvent.tools.bus.UserLoginSuccess;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.individualViews.CalendarPermissionView;
import com.evlemex.festyvent.view.individualViews.ContactPermissionView;
import com.evlemex.festyvent.view.individualViews.SafeAtFestivalPermission;
import com.evlemex.festyvent.view.individualViews.TermsAndConditionsView;
import com.evlemex.festyvent.view.root.StaticDataBuildInfo;
import com.evlemex.festyvent.view.webview.WebViewActivity;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subscribes to the bus from onStart until onDestroy, so it stays registered while stopped and can
 * still receive events posted while another screen, such as a permission screen, is in front.
 */
public class LoginUserActivity extends Activity {
    private EditText email;
    private EditText pass;
    private android.widget.Button submit;
    private String TAGNAME = "LoginActivity";
    Button signUp;
    AutoResizeTextView loginTextHeader;
    Text forgottenPassword, forgottenPasswordLink, privacyPolicy, terms;
    ImageView logo;
    Intent createUserIntent;
    ImageView close, bgn;
    Context context;
    ProgressDialog pd;
    TwitterAuthClient twitterAuthClient;
    SharedPreferences prefs;
    Button fb_login;
    Text logoReplacement;
    LinearLayout createUserLayout;

    /**
     * Per-instance guard that keeps the calendar screen from opening twice when the sticky
     * ServerUser event is delivered again, for example on a later registration; it is not
     * persisted, unlike the calendar_permission_shown preference.
     */
    private Boolean calendarPermissionShown = false;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * getPermissionData also switches on the first three. SAFE_AT_FESTIVAL_PEMISSION has no case
     * there, so it gets "" rather than null whenever any model is loaded.
     */
    private static final int CALENDAR_PERMISSION = 1,
            TERMS_AND_CONDITION_PERMISSION = 2,
            CONTACT_PERMISSION = 3,
            MY_PERMISSIONS_REQUEST_CALENDAR = 4,
            SAFE_AT_FESTIVAL_PEMISSION = 5;
    private boolean contactPermissionShown = false;

    /**
     * Holds "Login", "Create", "Facebook" or "" and is the action buttonClicked replays after the
     * terms screen returns OK; "" matches no case in buttonClicked, so replaying it does nothing.
     */
    String screenToShow;
    /**
     * Chooses between the two layouts; when true, setVersionTheme skips the background image, the
     * tinted create-account panel and the text colours.
     */
    private boolean isNewScreenEnabled = false;
    Boolean livebuzzIntegrationEnabled;

    /**
     * Set only by setVersionTheme on the old layout and passed to WebViewActivity for the terms
     * and privacy pages; both stay null when that theming does not run.
     */
    String backgroundColor, textColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The resource gives the default and the remote configuration wins only when its field is
        // non-null. Every flag below is resolved the same way.
        isNewScreenEnabled= getResources().getBoolean(R.bool.newLoginScreenEnabled);
        AppConfigurations appConfigurations = Utils.getConf();

        if(appConfigurations != null && appConfigurations.newLoginScreenEnabled != null)
            isNewScreenEnabled = appConfigurations.newLoginScreenEnabled;

        // The layout must be set before any findViewById call, because both layouts provide the
        // same view ids.
        if(isNewScreenEnabled)
            setContentView(R.layout.activity_login_account_new);
        else
            setContentView(R.layout.activity_login_account);
        context = this;
        screenToShow = "";
        // The same "sharedPrefs" file holds the terms flag, the one-time sign-up flag, the
        // safe-at-festival answers and the saved username.
        prefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);

        // Copies the organiser, medical, incident and help contact details from the configuration
        // into preferences each time the screen is created, so later reads of preferences see the
        // latest configuration.
        if(appConfigurations != null) {
            Utils.saveNameAndPhoneNumber(prefs,appConfigurations.organiserName,appConfigurations.phoneNumber);
            Utils.saveMedicalNumber(prefs, appConfigurations.medicalNumber);
            Utils.saveMedicalName(prefs, appConfigurations.medicalName);
            Utils.saveIncidentTypes(prefs, appConfigurations.incidentTypes, appConfigurations.incidentEmail);
            Utils.saveHelpMessageNumber(prefs, appConfigurations.helpMessageNumber);
            Utils.saveIncidentNumber(prefs, appConfigurations.incidentNumber);
        }

        logo = (ImageView) findViewById(R.id.login_logo);
        logoReplacement = (Text) findViewById(R.id.login_logo_text_replacement);
        bgn = (ImageView) findViewById(R.id.login_bgn);
        loginTextHeader = (AutoResizeTextView) findViewById(R.id.login_text_header);
        forgottenPassword = (Text) findViewById(R.id.login_text_forgotten_password);
        forgottenPasswordLink = (Text) findViewById(R.id.login_text_forgotten_password_link);
        privacyPolicy = (Text) findViewById(R.id.privacy_policy);
        terms = (Text) findViewById(R.id.terms_conditions);
        close = (ImageView) findViewById(R.id.login_close);
        email = (EditText) findViewById(R.id.editTextEmail);
        pass = (EditText) findViewById(R.id.editTextPassword);
        // Combines the text class with the password variation so input is masked, and the
        // no-suggestions flag so the keyboard offers no word suggestions.
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        submit = (android.widget.Button) findViewById(R.id.buttonSubmit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms flag is read from preferences on every tap, so an acceptance recorded
                // elsewhere takes effect without recreating the screen. Otherwise the action is
                // stored and the terms screen opens, and onActivityResult resumes it on RESULT_OK.
                if(prefs.getBoolean(getResources().getString(R.string.terms_accepted), false))
                    buttonClicked("Login");
                else {
                    screenToShow = "Login";
                    showPermissionScreen(TermsAndConditionsView.class, TERMS_AND_CONDITION_PERMISSION);
                }
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Closing can first route the user to the safe-at-festival screen; its result also
                // finishes the activity, after clearing the pending attendance.
                if(shouldOpenSafeAtFestival())
                    showPermissionScreen(SafeAtFestivalPermission.class, SAFE_AT_FESTIVAL_PEMISSION);
                else {
                    // Drops the attendance queued before login so a later ServerUser event does
                    // not post EventGoing for an event the user walked away from.
                    EventBus.getDefault().removeStickyEvent(AttendingEventBeforeLogin.class);
                    finish();
                }
            }
        });

        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms page in the app's web view, titled with the link's own text and
                // coloured with the theme colours captured by setVersionTheme, which may be null.
                Intent i = new Intent(LoginUserActivity.this, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url_link", getString(R.string.terms_url));
                bundle.putString("url_name", terms.getText().toString());
                bundle.putString("primaryColor", backgroundColor);
                bundle.putString("textColor", textColor);
                i.putExtras(bundle);
                startActivity(i);
            }
        });
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginUserActivity.this, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url_link", getString(R.string.privacy_url));
                bundle.putString("url_name", privacyPolicy.getText().toString());
                bundle.putString("primaryColor", backgroundColor);
                bundle.putString("textColor", textColor);
                i.putExtras(bundle);
                startActivity(i);
            }
        });
        createUserLayout = (LinearLayout) findViewById(R.id.create_user_layout);

        // Silver theming is only chosen when a SingleEvent is already sticky, because the SILVER
        // branch of setVersionTheme reads that event without a null check. A silver app with no
        // event loaded gets no theme at all.
        if (FestyventApplication.isSilverApp() && EventBus.getDefault().getStickyEvent(SingleEvent.class) != null)
            setVersionTheme(EnumVersion.SILVER);
        else if(FestyventApplication.isGoldApp())
            setVersionTheme(EnumVersion.GOLD);
        else if(FestyventApplication.isPlatinumApp())
            setVersionTheme(EnumVersion.PLATINUM);

        signUp = (Button) findViewById(R.id.button_signup);
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(prefs.getBoolean(getResources().getString(R.string.terms_accepted), false))
                    buttonClicked("Create");
                else {
                    screenToShow = "Create";
                    showPermissionScreen(TermsAndConditionsView.class, TERMS_AND_CONDITION_PERMISSION);
                }
            }
        });

        fb_login = (Button) findViewById(R.id.button_facebook);

        // Resolved the same way as the layout flag, resource default first and then the remote
        // override; each true flag hides its control with GONE, so it takes no space in the
        // layout.
        boolean facebookLoginDisabled = getResources().getBoolean(R.bool.facebookLoginDisabled);
        boolean createAccountDisabled = getResources().getBoolean(R.bool.createAccountDisabled);
        boolean hideClose = getResources().getBoolean(R.bool.hideLoginClose);

        if (appConfigurations != null && appConfigurations.facebookLoginDisabled != null)
            facebookLoginDisabled = appConfigurations.facebookLoginDisabled;
        if (appConfigurations != null && appConfigurations.createAccountDisabled != null)
            createAccountDisabled = appConfigurations.createAccountDisabled;
        if (appConfigurations != null && appConfigurations.hideLoginClose != null)
            hideClose = appConfigurations.hideLoginClose;

        if (facebookLoginDisabled)
            fb_login.setVisibility(View.GONE);

        if(createAccountDisabled)
            signUp.setVisibility(View.GONE);

        if (hideClose)
            close.setVisibility(View.GONE);

        fb_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(prefs.getBoolean(getResources().getString(R.string.terms_accepted), false))
                    buttonClicked("Facebook");
                else {
                    screenToShow = "Facebook";
                    showPermissionScreen(TermsAndConditionsView.class, TERMS_AND_CONDITION_PERMISSION);
                }
            }
        });

        twitterAuthClient = new TwitterAuthClient();

        // With the live integration enabled, the reset page opens through an ACTION_VIEW intent on
        // the configured URL, normally in an outside browser. In every other case, including a
        // missing configuration or a null flag, the in-app ForgotPasswordActivity opens.
        forgottenPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppConfigurations appConfigurations = Utils.getConf();
                if (appConfigurations != null && appConfigurations.livebuzzIntegrationEnabled != null) {
                    // Stores the flag in the field as well, although only this listener reads it.
                    livebuzzIntegrationEnabled = appConfigurations.livebuzzIntegrationEnabled;

                    if (livebuzzIntegrationEnabled) {
                        String url = appConfigurations.livebuzzForgotPasswordUrl;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } else
                        startActivity(new Intent(context, ForgotPasswordActivity.class));
                } else
                    startActivity(new Intent(context, ForgotPasswordActivity.class));
            }
        });
    }

    private void submitLogin() {
        // Only basic length checks are made here: the email must be over 3 characters and the
        // password over 2, so "a@b" (3) is rejected as an invalid email. The email is checked
        // first, so at most one toast appears.
        if (email.getText().toString().length() > 3) {
            if (pass.getText().toString().length() > 2) {
                //We create the progress dialog
                pd = new ProgressDialog(context);
                pd.setMessage(getString(R.string.logging_in));
                // Cancelling the dialog with back closes the whole login screen rather than just
                // hiding the dialog; touches outside the dialog are ignored.
                pd.setCancelable(true);
                pd.setCanceledOnTouchOutside(false);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                pd.show();

                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "LOGIN");
                params.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "Email Login");
                FirebaseAnalytics.getInstance(context).logEvent("EMAIL_LOGIN", params);

                //Flurry
                FlurryAgent.logEvent("Login with personal account");

                //we call the login
                EventBus.getDefault().post(new UserLogin(email.getText().toString().trim().toLowerCase(), pass.getText().toString()));
            } else
                Toast.makeText(context,context.getResources().getString(R.string.password_too_short),Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(context,context.getResources().getString(R.string.email_invalid),Toast.LENGTH_SHORT).show();
    }

    private void openSignUpWebView()
    {
        // The sign-up form is prefilled from the logged-in user, so it needs a sticky ServerUser
        // as well as an enabled flag and a non-empty URL. If any of these is missing, nothing
        // happens and the activity stays open.
        ServerUser serverUser = EventBus.getDefault().getStickyEvent(ServerUser.class);
        AppConfigurations appConfigurations = Utils.getConf();

        if (appConfigurations != null && appConfigurations.signupWebviewEnabled != null && appConfigurations.signupWebviewEnabled && serverUser != null
                && appConfigurations.signupWebviewUrl != null && !appConfigurations.signupWebviewUrl.isEmpty())
        {
            String url = String.format("%s?email=%s&username=%s", appConfigurations.signupWebviewUrl, Uri.encode(serverUser.getEmailAddress()), Uri.encode(serverUser.getUsername()));
            // commit() writes the flag synchronously before the web view opens, so
            // shouldOpenSignUpWebView returns false from then on and the form is shown at most
            // once per install.
            getSharedPreferences("sharedPrefs", MODE_PRIVATE).edit().putBoolean("openedSignUpView", true).commit();
            WebViewActivity.callUrl(context, url, "Form","#ffffff", "#000000");
            finish();
        }
    }

    private boolean shouldOpenSignUpWebView()
    {
        // Only checks the one-time flag and the configuration switch; openSignUpWebView re-checks
        // the user and the URL before acting.
        boolean hasOpenedSignupArticle = getSharedPreferences("sharedPrefs", MODE_PRIVATE).getBoolean("openedSignUpView", false);
        AppConfigurations appConfigurations = Utils.getConf();

        return (!hasOpenedSignupArticle && appConfigurations != null && appConfigurations.signupWebviewEnabled != null && appConfigurations.signupWebviewEnabled);
    }

    private boolean shouldOpenSafeAtFestival()
    {
        boolean shouldOpen;

        SharedPreferences sharedPref = getSharedPreferences("sharedPrefs",MODE_PRIVATE);
        boolean userDeniedSafeAtFestival = sharedPref.getBoolean("userDeniedSafeAtFestival", false);
        boolean userAcceptedSafeAtFestival = sharedPref.getBoolean("userAcceptedSafeAtFestival", false);
        // Only launches whose intent carries fromWelcome=true can lead to this screen. A missing
        // extras bundle counts as false.
        boolean openedFromWelcome = (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("fromWelcome", false));
        boolean setupSafeEnabled = getResources().getBoolean(R.bool.setupSafeEnabled);
        AppConfigurations appConfigurations = Utils.getConf();

        if (appConfigurations != null && appConfigurations.setupSafeEnabled != null)
            setupSafeEnabled = appConfigurations.setupSafeEnabled;

        // All four conditions must hold: launched from the welcome flow, no earlier accept or deny
        // recorded, and the feature enabled by resource or by configuration.
        shouldOpen = openedFromWelcome && !userDeniedSafeAtFestival && !userAcceptedSafeAtFestival && setupSafeEnabled;

        return shouldOpen;
    }

    private String getPermissionData(int permissionScreen)
    {
        // Reads the currently loaded models from the bus; a null return tells showPermissionScreen
        // to offer a retry instead of opening the screen.
        SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
        Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);

        if(singleEvent == null && programme == null && platinum == null)
            return null;

        switch (permissionScreen)
        {
            // The most specific loaded model wins, in the order Platinum, then Programme, then
            // SingleEvent. For example, with both a Programme and a SingleEvent sticky, the
            // programme's calendar configuration is used. A null from the chosen getter also ends
            // in the retry dialog.
            case CALENDAR_PERMISSION : return platinum != null ? platinum.getCalendarPermissionConfig():programme != null ? programme.getCalendarPermissionConfig() : singleEvent.getCalendarPermissionConfig();
            case TERMS_AND_CONDITION_PERMISSION : return platinum != null ? platinum.getTermsAndConditionsConfig():programme != null ? programme.getTermsAndConditionsConfig() : singleEvent.getTermsAndConditionsConfig();
            case CONTACT_PERMISSION : return platinum != null ? platinum.getContactsPermissionConfig():programme != null ? programme.getContactsPermissionConfig() : singleEvent.getContactsPermissionConfig();
        }
        // Reached for codes without a case, such as the safe-at-festival code, so those screens
        // open with an empty data string.
        return "";
    }

    public enum EnumVersion {
        GOLD, SILVER, SURFFER, PLATINUM
    }

    private void setVersionTheme(EnumVersion version) {

        // Every value starts as "" so a missing Programme or Platinum leaves nothing to apply. The
        // GOLD fallback below then handles an empty image URL.
        String imageUrl = "", primaryColour = "", textColour = "", header = "", name = "";
        switch (version) {
            case SILVER:
                SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
                // No null check here; the caller only passes SILVER after confirming a SingleEvent
                // is sticky.
                imageUrl = singleEvent.getTheme().getBackgroundSrc();
                primaryColour = singleEvent.getTheme().getPrimaryColour();
                textColour = singleEvent.getTheme().getTextColour();
                header = singleEvent.getImageString();
                name = singleEvent.getName();
                break;
            case GOLD:
                Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
                if (programme != null) {
                    imageUrl = programme.getTheme().getBackgroundSrc();
                    primaryColour = programme.getTheme().getPrimaryColour();
                    textColour = programme.getTheme().getTextColour();
                    header = programme.getImage();
                    name = programme.getName();
                }
                break;
            case PLATINUM:
                Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);
                if (platinum != null) {
                    imageUrl = platinum.getTheme().getBackgroundSrc();
                    primaryColour = platinum.getTheme().getPrimaryColour();
                    textColour = platinum.getTheme().getTextColour();
                    header = platinum.getLogo();
                    name = platinum.getName();
                }
        }
        // A background image decides the themed path; the image, the greyscale filter and the
        // tinted panel only apply to the old layout.
        if (imageUrl != null && imageUrl.length() > 0) {
            if(!isNewScreenEnabled) {
                bgn.setScaleType(ImageView.ScaleType.CENTER_CROP);
                CustomImageWrapper.displayImage(imageUrl, bgn, true);
                ColorMatrix matrix = new ColorMatrix();
                // Setting saturation to 0 turns the background photo into greyscale, so the
                // primary colour overlay sets the tone.
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                bgn.setColorFilter(filter);
                if (primaryColour != null && primaryColour.length() > 0) {
                    // An unparseable colour is silently skipped, and backgroundColor then stays
                    // unset, so the web views get no primary colour.
                    try {
                        // Draws the create-account panel at 90% opacity over the photo; see
                        // addAlpha for the ARGB string this produces.
                        createUserLayout.setBackgroundColor(Color.parseColor(addAlpha(primaryColour, 0.9)));
                        backgroundColor = primaryColour;
                    } catch (Exception ignored) {
                    }
                }
            }
            // If there is no header image, the hidden logo is replaced by the model's name in the
            // auto-resizing header text.
            if (header != null && header.length() > 0)
                CustomImageWrapper.displayImage(header, logo);
            else {
                logo.setVisibility(View.GONE);
                loginTextHeader.setText(name);
                loginTextHeader.setVisibility(View.VISIBLE);
            }

        } else if (FestyventApplication.isGoldApp()) {
            Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
            if(!isNewScreenEnabled)
                bgn.setImageDrawable(null);
            logo.setImageDrawable(null);
            logo.setVisibility(View.GONE);
            logoReplacement.setVisibility(View.VISIBLE);
            if (programme != null) {
                if(!isNewScreenEnabled)
                    bgn.setBackgroundColor(Color.parseColor(programme.getTheme().getPrimaryColour()));
                logoReplacement.setTextColor(Color.parseColor(programme.getTheme().getTextColour()));
                logoReplacement.setText(programme.getName());
            }
        }
        // Text colour applies only to the old layout and is also kept in textColor for the terms
        // and privacy web views.
        if (textColour != null && textColour.length() > 0 && !isNewScreenEnabled) {
            loginTextHeader.setTextColor(Color.parseColor(textColour));
            signUp.setTextColor(Color.parseColor(textColour));
            forgottenPassword.setTextColor(Color.parseColor(textColour));
            forgottenPasswordLink.setTextColor(Color.parseColor(textColour));
            textColor = textColour;
            privacyPolicy.setTextColor(Color.parseColor(textColour));
            terms.setTextColor(Color.parseColor(textColour));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Needed because onStart runs again after onStop while the activity is still registered,
        // and EventBus throws when the same subscriber is registered twice. Each registration also
        // delivers the current sticky events to the sticky subscribers below at once.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
        // Dismissing here keeps a showing dialog from staying attached to a window that is no
        // longer visible.
        if (pd != null && pd.isShowing())
            pd.dismiss();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (pd != null && pd.isShowing())
            pd.dismiss();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserLoginSuccess event) {
        // Reuses the dialog that submitLogin created, with its "logging in" text, when there is
        // one; a new dialog with the loading text is built only when pd is null.
        if (pd == null) {
            pd = new ProgressDialog(context);
            pd.setMessage(getString(R.string.loading));
            pd.setCancelable(true);
        }
        pd.show();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerUser user) {

        // Replays an attendance the user asked for before logging in, then removes it so it is
        // replayed once even if ServerUser is delivered again.
        AttendingEventBeforeLogin attendingEventBeforeLogin = EventBus.getDefault().getStickyEvent(AttendingEventBeforeLogin.class);
        if (attendingEventBeforeLogin != null)
            EventBus.getDefault().post(new EventGoing(attendingEventBeforeLogin.getEvent()));
        EventBus.getDefault().removeStickyEvent(AttendingEventBeforeLogin.class);

        // The GDPR switch decides whether the permission chain runs at all; without it the screen
        // closes as soon as a user arrives.
        boolean requestCalendarPermission = context.getResources().getBoolean(R.bool.gdprEnabled);
        AppConfigurations appConfigurations = Utils.getConf();

        if (appConfigurations != null && appConfigurations.gdprEnabled != null)
            requestCalendarPermission = appConfigurations.gdprEnabled;

        if(requestCalendarPermission)
        {
            // A stored calendar_permission_shown flag means the chain already ran, so the screen
            // simply closes.
            if(prefs.getBoolean(getString(R.string.calendar_permission_shown), false))
                finish();
            else if (!calendarPermissionShown)
            {
                boolean disableCalendar = getResources().getBoolean(R.bool.disableCalendar);

                if (appConfigurations != null && appConfigurations.disableCalendar != null)
                    disableCalendar = appConfigurations.disableCalendar;

                // With calendar disabled, the chain starts at the contacts screen instead. If both
                // screens were already opened in this instance, nothing is shown and the activity
                // stays open.
                if (!disableCalendar)
                {
                    calendarPermissionShown = true;
                    showPermissionScreen(CalendarPermissionView.class, CALENDAR_PERMISSION);
                }
                else if (!contactPermissionShown)
                {
                    contactPermissionShown = true;
                    showPermissionScreen(ContactPermissionView.class, CONTACT_PERMISSION);
                }
            }
        } else
            finish();
        // Runs even after finish() above, since finish only schedules the close; commit() writes
        // the username synchronously.
        if(user!=null && user.getUsername()!=null){
            prefs.edit().putString("USERNAME",user.getUsername()).commit();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserLoginError event) {
        //Update UI, show message
        if(pd!=null && pd.isShowing())
            pd.dismiss();
        // With sticky delivery, an error posted with postSticky before this screen registered is
        // also shown when it registers.
        Toast.makeText(context, event.errorMessage, Toast.LENGTH_SHORT).show();
    }

    private static String addAlpha(String originalColor, double alpha) {
        // Converts a 0–1 opacity to a two-digit hex prefix. For 0.9, round(229.5) = 230 = "e6", so
        // "#336699" becomes "#e6336699", which Color.parseColor reads as ARGB.
        long alphaFixed = Math.round(alpha * 255);
        String alphaHex = Long.toHexString(alphaFixed);
        // Pads single-digit values; for example 0.02 gives round(5.1) = 5, which becomes "05".
        if (alphaHex.length() == 1)
            alphaHex = "0" + alphaHex;
        // Inserts the alpha after every '#'; a colour without '#' is returned unchanged.
        originalColor = originalColor.replace("#", "#" + alphaHex);
        return originalColor;
    }

    private void showPermissionScreen(final Class permissionClass, final int screen)
    {
        String infoString = getPermissionData(screen);
        // The screen receives its configuration text as the "data" extra and reports back through
        // onActivityResult under the same code.
        if (infoString != null) {
            Intent i = new Intent(context, permissionClass);
            i.putExtra("data", infoString);
            startActivityForResult(i, screen);
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.event_not_loaded_title));
            builder.setMessage(getResources().getString(R.string.event_not_loaded));
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.cancel();
                }
            });
            builder.setNeutralButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    // Retries at once, before the load request below is posted, so the retry sees
                    // the models as they are at tap time and may show this dialog again. Platinum
                    // apps get no load request.
                    showPermissionScreen(permissionClass, screen);
                    if (FestyventApplication.isSilverApp())
                        EventBus.getDefault().post(new EventRequest(getResources().getString(R.string.eventId)));
                    else if (FestyventApplication.isGoldApp())
                        EventBus.getDefault().post(new ProgrammeRequest(StaticDataBuildInfo.getInstance(context).getProgrammeId()));
                    arg0.cancel();
                }
            });
            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    // Button colours can only be changed after the dialog is shown, because
                    // getButton returns the buttons only once the dialog has been created.
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.BLACK));
                    alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.BLACK));
                }
            });
            alertDialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        Uri data = intent.getData();

        // Handles the redirect back from the hosted sign-in page, which returns to this activity
        // with a URI in the app's authentication scheme.
        if (data != null && getResources().getString(R.string.authentication_scheme).equals(data.getScheme())) {

            //We create the progress dialog
            pd = new ProgressDialog(context);
            pd.setMessage(getString(R.string.loading));
            pd.setCancelable(true);
            pd.show();

            // handleAuthResponse processes the redirect intent; a "signout" host closes the
            // screen. Any other host leaves the loading dialog up until a later event or onStop
            // dismisses it.
            if (AWSMobileClient.getInstance().handleAuthResponse(intent)) {
                String from = "";
                String uriHost = intent.getData().getHost();
                if (uriHost != null)
                    from = uriHost;

                if (from.equals("signout")) {
                    pd.dismiss();
                    finish();
                }
            }
            // Clearing the data makes later onResume calls, for example after a dialog or another
            // screen, skip this branch instead of processing the same response again.
            intent.setData(null);
        }
    }

    /**
     * Initiates a UI flow to sign in the user using hostedUI. User can choose
     * identity provider by updating this method
     */
    private void showFacebookLoginUi() {
        //We create the progress dialog
        pd = new ProgressDialog(context);
        pd.setMessage(getString(R.string.loading));
        pd.setCancelable(true);
        pd.show();

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "LOGIN");
        params.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "Facebook Login");
        FirebaseAnalytics.getInstance(context).logEvent("login", params);

        //Flurry
        FlurryAgent.logEvent("Login with Facebook");
        // Sends the user straight to Facebook on the hosted sign-in page instead of showing a
        // provider choice, and requests these OAuth scopes.
        HostedUIOptions hostedUIOptions = HostedUIOptions.builder()
                .scopes("openid", "email", "profile", "phone", "aws.cognito.signin.user.admin")
                .identityProvider("Facebook")
                .build();

        SignInUIOptions signInUIOptions = SignInUIOptions.builder()
                .hostedUIOptions(hostedUIOptions)
                .build();

        AWSMobileClient.getInstance().showSignIn(this, signInUIOptions, new Callback<UserStateDetails>() {
            @Override
            public void onResult(final UserStateDetails result) {
                // Only a SIGNED_IN state triggers a token refresh on the bus; any other state does
                // nothing here.
                if (result.getUserState() != null) {
                    if (result.getUserState() == UserState.SIGNED_IN)
                        EventBus.getDefault().post(new RefreshTokens());
                }
            }

            @Override
            public void onError(Exception e) {
                // Errors are only logged; the loading dialog opened above is not dismissed here.
                Log.e("AMAZON_DEBUG", "onFacebook error onError: ", e);
            }
        });
    }

    public void buttonClicked(String loginType)
    {
        // Unknown strings, including the empty screenToShow, match no case and are ignored.
        switch (loginType)
        {
            case "Login" :
                submitLogin();
                break;
            case "Facebook" :
                // The identity manager is rebuilt from the bundled AWS configuration and
                // registered with the Facebook provider on every tap, before the hosted sign-in
                // opens.
                AWSConfiguration awsConfiguration = new AWSConfiguration(this);
                IdentityManager identityManager = new IdentityManager(this, awsConfiguration);
                IdentityManager.setDefaultIdentityManager(identityManager);
                IdentityManager.getDefaultIdentityManager().addSignInProvider(FacebookSignInProvider.class);
                FacebookSignInProvider.setPermissions("public_profile", "email");
                showFacebookLoginUi();
                break;
            case "Create" :
                createUserIntent=new Intent(context,CreateUserActivity.class);
                // Opens account creation without finishing, so the login screen remains
                // underneath.
                context.startActivity(createUserIntent);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == TERMS_AND_CONDITION_PERMISSION)
        {
            // Any other result leaves the user on the login screen with nothing resumed.
            if(resultCode == RESULT_OK)
                buttonClicked(screenToShow);
        }
        else if(requestCode == CALENDAR_PERMISSION)
        {
            // Runs for any result code, so leaving the calendar screen moves the chain on either
            // way; the GDPR switch is re-read here.
            boolean showContactPermission = context.getResources().getBoolean(R.bool.gdprEnabled);
            AppConfigurations config = Utils.getConf();
            if (config != null && config.gdprEnabled != null)
                showContactPermission = config.gdprEnabled;
            if (showContactPermission)
                showPermissionScreen(ContactPermissionView.class, CONTACT_PERMISSION);
            else if (shouldOpenSignUpWebView())
                openSignUpWebView();
        }
        else if (requestCode == CONTACT_PERMISSION)
        {
            // After contacts: the safe-at-festival screen first, then the one-time sign-up form,
            // and otherwise the screen closes.
            if(shouldOpenSafeAtFestival())
                showPermissionScreen(SafeAtFestivalPermission.class, SAFE_AT_FESTIVAL_PEMISSION);
            else if (shouldOpenSignUpWebView())
                openSignUpWebView();
            else
                finish();
        }
        else if(requestCode == SAFE_AT_FESTIVAL_PEMISSION)
        {
            // The safe-at-festival screen always ends the flow, and the pending attendance is
            // dropped first, as on close.
            EventBus.getDefault().removeStickyEvent(AttendingEventBeforeLogin.class);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,  int[] grantResults)
    {
        // Replays the pending login action for this request code only when one was stored.
        if(requestCode == MY_PERMISSIONS_REQUEST_CALENDAR && !screenToShow.equals(""))
            buttonClicked(screenToShow);
    }
}
