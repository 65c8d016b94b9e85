/*
 * Lets the signed-in user edit their email, username and phone, change their avatar or delegate
 * picture, open delegate bio and weblink editors, manage schedule-sharing and blocked users, and
 * request account deletion. Every exchange with the rest of the app goes through EventBus:
 * onCreate reads sticky ServerUser, SingleEvent, Programme and AppConfigurations state, and the
 * click handlers post request events. Replies arrive in main-thread subscribers, which are
 * registered only between onStart and onStop. Picking an image runs permission screen, then
 * gallery, then square crop, then resize, then upload request. One ProgressDialog field is shared
 * by the update, delete and image flows and is dismissed by whichever reply event arrives.
 */
package com.evlemex.festyvent.view.user;

import agency.tango.android.avatarview.IImageLoader;
import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.shareFavourites.RemoveFavouritesSharedWithMe;
import com.evlemex.festyvent.model.shareFavourites.StopSharingSchedule;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.MyEditText;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.DelegateChangeImageRequest;
import com.evlemex.festyvent.tools.bus.DelegateImageChanged;
import com.evlemex.festyvent.tools.bus.DeleteAccountRequestSent;
import com.evlemex.festyvent.tools.bus.GetSocialUnblockAllRequest;
import com.evlemex.festyvent.tools.bus.SendDeleteAccountRequest;
import com.evlemex.festyvent.tools.bus.UserUpdate;
import com.evlemex.festyvent.tools.bus.UserUpdateError;
import com.evlemex.festyvent.tools.bus.UserUpdateSuccess;
import com.evlemex.festyvent.view.individualViews.ProfilePicturePermissionView;
import com.evlemex.festyvent.view.webview.WebViewActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class EditUserActivity extends AppCompatActivity {

    private MyEditText email;
    private MyEditText username;
    private MyEditText phone;
    private Button cancel;
    private Button submit;
    private Button deleteAccount;
    private Context context;
    /**
     * Each of the submit, delete and crop flows creates a new dialog and overwrites this field,
     * and each reply subscriber dismisses whatever dialog it currently holds. Cancelling the
     * dialog in any flow finishes the activity.
     */
    private ProgressDialog pd;
    /**
     * Taken from the sticky ServerUser in onCreate; when there is none the activity finishes
     * instead of filling the form.
     */
    private ServerUser serverUser;
    private Button removeBlocked;

    /**
     * Request code for the avatar gallery pick started by openGallery.
     */
    private static final int PICK_IMAGE = 505;
    /**
     * Request code for the delegate gallery pick; onActivityResult answers it by starting a fixed
     * 1:1 crop of the chosen image.
     */
    private static final int PICK_IMAGE_FOR_RESIZE = 2001;
    private Text actionBarTitle;

    private LinearLayout sharePermissionsWrapper;
    private com.evlemex.festyvent.tools.Button stopMySharedFavourites;
    private com.evlemex.festyvent.tools.Button removeFavouritesSharedWithMe;

    private IImageLoader imageLoader;
    private AvatarView avatarView;
    private Button meetupButton;
    private Button delegateButton;
    private Button bioButton;
    private Button weblinkButton;


    /**
     * Request code for ProfilePicturePermissionView. A RESULT_OK reply carries the "delegate"
     * extra, which decides which gallery opens next.
     */
    private static final int PROFILE_IMAGE_PERMISSION_VIEW_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_edit_account);

        // The field is declared further down the class but is assigned here, before
        // setSupportActionBar uses it.
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The built-in title is hidden; the layout's actionBarTitle view is the one recoloured by
        // the Gold theme code further down.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        imageLoader = new PicassoLoader();

        context = this;

        email = findViewById(R.id.editTextEmail);
        username = findViewById(R.id.editUserName);
        phone = findViewById(R.id.editTextPhone);
        cancel = findViewById(R.id.button_cancel);
        submit = findViewById(R.id.button_submit);
        deleteAccount = findViewById(R.id.delete_account);
        actionBarTitle = findViewById(R.id.actionBarTitle);
        sharePermissionsWrapper = findViewById(R.id.sharing_permissions_wrapper);
        stopMySharedFavourites = findViewById(R.id.stop_my_shared);
        removeFavouritesSharedWithMe = findViewById(R.id.remove_shared_with_me);
        removeBlocked = findViewById(R.id.button_remove_blocked);
        avatarView = findViewById(R.id.avatarView);
        meetupButton = findViewById(R.id.button_meetup);
        delegateButton = findViewById(R.id.button_gallery_delegate);
        bioButton = findViewById(R.id.button_bio_delegate);
        weblinkButton = findViewById(R.id.button_weblink_delegate);


        weblinkButton.setOnClickListener(v -> {
            openDelegateWeblink();
        });

        bioButton.setOnClickListener(v -> {
            openDelegateBio();
        });
        delegateButton.setOnClickListener(v -> {
            // On API 33 (TIRAMISU) and above, image access is checked with READ_MEDIA_IMAGES; on
            // older releases READ_EXTERNAL_STORAGE is checked instead.
            String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU?
                    Manifest.permission.READ_MEDIA_IMAGES :
                    Manifest.permission.READ_EXTERNAL_STORAGE;

            // Without the permission, the request goes through ProfilePicturePermissionView with
            // delegate=true, so a RESULT_OK return reopens the delegate gallery rather than the
            // avatar one.
            if (ContextCompat.checkSelfPermission(context, permission) != PERMISSION_GRANTED) {
                Intent myIntent = new Intent(EditUserActivity.this, ProfilePicturePermissionView.class);
                myIntent.putExtra("delegate", true);
                startActivityForResult(myIntent, PROFILE_IMAGE_PERMISSION_VIEW_CODE);

            } else {
                openDelegateGallery();
            }
        });

        avatarView.setOnClickListener(v -> {
            String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU?
                    Manifest.permission.READ_MEDIA_IMAGES :
                    Manifest.permission.READ_EXTERNAL_STORAGE;

            // Same check as the delegate button, but with delegate=false, so a granted permission
            // leads on to openGallery.
            if (ContextCompat.checkSelfPermission(context, permission) != PERMISSION_GRANTED) {
                Intent myIntent = new Intent(EditUserActivity.this, ProfilePicturePermissionView.class);
                myIntent.putExtra("delegate", false);
                startActivityForResult(myIntent, PROFILE_IMAGE_PERMISSION_VIEW_CODE);

            } else {
                openGallery();
            }
        });

        // Shows a progress dialog and posts SendDeleteAccountRequest; the DeleteAccountRequestSent
        // subscriber dismisses the dialog and reports the outcome. Cancelling the dialog closes
        // the screen.
        deleteAccount.setOnClickListener(view -> {
            pd = new ProgressDialog(context);
            pd.setMessage("Sending request");
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            pd.show();

            EventBus.getDefault().post(new SendDeleteAccountRequest());

        });

        // The resource flag is the default, and conf.shareFavouritesEnabled replaces it only when
        // both conf and that field are non-null. For example, resource true with conf false leaves
        // the wrapper untouched. This code only ever makes the wrapper visible and never hides it.
        boolean shareEnabled = getResources().getBoolean(R.bool.shareFavouritesEnabled);
        AppConfigurations conf = Utils.getConf();
        if (conf != null) {
            if (conf.shareFavouritesEnabled != null) {
                shareEnabled = conf.shareFavouritesEnabled;
            }
        }

        if (shareEnabled) {
            sharePermissionsWrapper.setVisibility(View.VISIBLE);
        }

        serverUser = EventBus.getDefault().getStickyEvent(ServerUser.class);
        if (serverUser != null) {
            // Passes no image URL, only the username, to the Picasso-backed loader.
            imageLoader.loadImage(avatarView, (String)null, serverUser.getUsername());
        }

        // The button is hidden only when the user and the blocked list both exist and the list is
        // empty. A null user or a null list keeps the button and attaches the unblock-all handler.
        if (serverUser != null && serverUser.getBlockedGetSocialUsers() != null && serverUser.getBlockedGetSocialUsers().size() == 0) {
            removeBlocked.setVisibility(View.GONE);
        } else {
            removeBlocked.setOnClickListener(view -> {
                EventBus.getDefault().post(new GetSocialUnblockAllRequest());
                // The confirmation appears as soon as the request is posted; it does not wait for
                // any reply.
                displayMessage("All users unblocked.");

            });
        }

        /* ============= meetup implementation =============*/
        final AppConfigurations appConf = conf;
        // A non-empty meetupAdminUrl shows all four delegate buttons; a null or empty one leaves
        // them as the layout declares. The appConf copy is final so the click listener can capture
        // it.
        String meetupAdminUrl = appConf != null ? appConf.meetupAdminUrl : null;
        if (meetupAdminUrl != null && meetupAdminUrl.length() > 0) {
            delegateButton.setVisibility(View.VISIBLE);
            meetupButton.setVisibility(View.VISIBLE);
            bioButton.setVisibility(View.VISIBLE);
            weblinkButton.setVisibility(View.VISIBLE);

            meetupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String token = null;
                    // Uses the connection manager's current access token. A meetupAdminUrl "A"
                    // with token "t" opens "A?token=t", and with no token the click does nothing.
                    if (FestyventApplication.getConnectionManager().getAccessToken() != null) {
                        token = FestyventApplication.getConnectionManager().getAccessToken().accessToken;
                    }

                    if (token != null) {
                        String url = appConf.meetupAdminUrl + "?token=" + token;
                        WebViewActivity.callUrl(context, url,  "", "#ffffff", "#000000");
                    }
                }
            });
        }

        stopMySharedFavourites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posted as sticky, so the request stays available to subscribers that register
                // after this point. The success dialog shows right away without waiting for any
                // reply.
                EventBus.getDefault().postSticky(new StopSharingSchedule());
                displayMessage(getString(R.string.stopSharingSchedule));
            }
        });

        removeFavouritesSharedWithMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().postSticky(new RemoveFavouritesSharedWithMe());
                displayMessage(getString(R.string.stopSchedulesSharedWithMe));
            }
        });


        // A missing phone number is shown as an empty field. finish() in the else branch only
        // schedules closing, so the rest of onCreate still runs.
        if (serverUser != null) {

            email.setText(serverUser.getEmailAddress());
            username.setText(serverUser.getUsername());
            if(serverUser.getPhoneNumber()!=null)
                phone.setText(serverUser.getPhoneNumber());
            else
                phone.setText("");

        } else {
            finish();
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(email.getText().length()>4){
                    if(username.getText().length()>1){

                        pd = new ProgressDialog(context);
                        pd.setMessage(getString(R.string.updating));
                        pd.setCancelable(true);
                        pd.setCanceledOnTouchOutside(false);
                        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                        pd.show();

                        // The reply is either UserUpdateSuccess, which closes the screen, or
                        // UserUpdateError, which shows a toast and keeps the form open.
                        EventBus.getDefault().post(new UserUpdate(
                                email.getText().toString(),
                                username.getText().toString(),
                                phone.getText().toString(),
                                null));
                    } else {
                        customToast("typed username is not valid");
                    }

                } else {
                    customToast("typed email is not valid");
                }

            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // For Silver builds, the action bar takes the sticky SingleEvent's theme primary colour,
        // but only when the event, its theme and that colour are all non-null.
        if (FestyventApplication.isSilverApp()) {
            SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);

            if (singleEvent != null && singleEvent.getTheme() != null && singleEvent.getTheme().getPrimaryColour() != null) {
                int actionBarBackgroundColor = Color.parseColor(singleEvent.getTheme().getPrimaryColour());
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(actionBarBackgroundColor));
            }
        }
        // For Gold builds, the theme comes from the sticky Programme instead. Its primary colour
        // sets the bar background, and its text colour tints both the title and the back arrow.
        if (FestyventApplication.isGoldApp()) {
            int defaultColor = getResources().getColor(R.color.PINK);
            int defaultTextColor = getResources().getColor(R.color.WHITE);


            Programme singleEvent = EventBus.getDefault().getStickyEvent(Programme.class);
            Theme theme = singleEvent.getTheme();
            if (theme != null) {
                int actionBarBackgroundColor = Color.parseColor(theme.getPrimaryColour());
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(actionBarBackgroundColor));

                // An empty or missing theme text colour falls back to the WHITE colour resource
                // for the title and the back arrow tint.
                int themeTextColor = theme.getTextColour() != null && theme.getTextColour().length() > 0 ?
                        Color.parseColor(theme.getTextColour()) : defaultTextColor;
                actionBarTitle.setTextColor(themeTextColor);

                Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
                upArrow.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            }
        }
    }

    /**
     * The pick is wrapped in a chooser and comes back under PICK_IMAGE_FOR_RESIZE, which leads
     * into the crop step.
     */
    private void openDelegateGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent,"Select Picture"), PICK_IMAGE_FOR_RESIZE);
    }

    private void openDelegateWeblink() {
        // Both endpoints end with the sticky SingleEvent's uid; for example, uid "e1" gives
        // "/user/get-delegate-weblink/e1". EditDataScreen reads these extras, which configure its
        // label, box height, placeholder and endpoints.
        String eventId = EventBus.getDefault().getStickyEvent(SingleEvent.class).getUid();

        Intent i = new Intent(this, EditDataScreen.class);
        i.putExtra("label", "Webpage");
        i.putExtra("textBoxHeight", 120);
        i.putExtra("placeholder", "https://www.mywebpage.com");
        i.putExtra("getEndpoint", "/user/get-delegate-weblink/" + eventId);
        i.putExtra("postEndpoint", "/user/update-delegate-weblink/" + eventId);

        startActivity(i);
    }

    private void openDelegateBio() {
        // Same EditDataScreen setup as the weblink editor, but with a taller 800 text box and the
        // bio endpoints for the current event uid.
        String eventId = EventBus.getDefault().getStickyEvent(SingleEvent.class).getUid();

        Intent i = new Intent(this, EditDataScreen.class);
        i.putExtra("label", "Bio");
        i.putExtra("textBoxHeight", 800);
        i.putExtra("placeholder", "Your bio here....");
        i.putExtra("getEndpoint", "/user/get-delegate-bio/" + eventId);
        i.putExtra("postEndpoint", "/user/update-delegate-bio/" + eventId);

        startActivity(i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A delegate pick with data starts the square crop; the crop result arrives later under
        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE and is handled by the next branch.
        if (requestCode == PICK_IMAGE_FOR_RESIZE && data != null) {
            CropImage.activity(data.getData())
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(1, 1)
                    .setFixAspectRatio(true)
                    .setCropMenuCropButtonTitle("OK")
                    .start(this);

        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {

                Uri resultUri = result.getUri();
                Uri savedBitmapUri = null;

                try {
                    // Decoding, resizing and saving happen only on API 24 (N) and above. On older
                    // releases savedBitmapUri stays null, so the method returns below without
                    // posting anything.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        Bitmap bmp = Utils.getBitmapFromUri(this, resultUri);

                        bmp = Utils.resizeBitmap(bmp, 1.5);
                        savedBitmapUri = Utils.saveBitmapToUri(this, bmp);
                    }
                } catch (IOException e) {
                    // After an IOException savedBitmapUri is still null, so the early return below
                    // also skips the upload once the toast is shown.
                    e.printStackTrace();
                    customToast("The image could not be processed");
                }

                SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);

                if (savedBitmapUri == null){
                    return;
                }

                // The upload request carries the saved image URI and the current event uid;
                // DelegateImageChanged later dismisses the dialog shown next.
                DelegateChangeImageRequest picture = new DelegateChangeImageRequest(savedBitmapUri, event.getUid());
                EventBus.getDefault().post(picture);

                pd = new ProgressDialog(context);
                pd.setMessage(getString(R.string.updating));
                pd.setCancelable(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

                pd.show();



            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                customToast("The image could not be cropped");
            }
        } else if (requestCode == PROFILE_IMAGE_PERMISSION_VIEW_CODE && resultCode == RESULT_OK) {

            // The permission screen echoes back the "delegate" flag it was started with, which
            // picks the gallery to open once access is granted.
            boolean openDelegate = data.getBooleanExtra("delegate", false);

            if (openDelegate) {
                openDelegateGallery();
            } else {
                openGallery();
            }
        }
    }

    private void openGallery() {
        // Picks from the shared image store and returns under PICK_IMAGE.
        Intent photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoIntent, PICK_IMAGE);
    }

    private Toolbar mToolbar;

    /**
     * Builds the dialog with the black-button style; its OK button has an empty handler, so
     * pressing it just closes the dialog.
     */
    private void displayMessage(String title, String message){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.AlertDialogBlackButtons);
        builder1.setTitle(title);
        builder1.setMessage(message);
        builder1.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder1.show();

    }
    /**
     * Used for confirmations, with the title fixed to "Success".
     */
    private void displayMessage(String message){
        displayMessage("Success", message);
    }

    private void customToast(String text){
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Subscribers are active only while the screen is started; replies posted after onStop are
        // not delivered here.
        EventBus.getDefault().register(this);

    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserUpdateSuccess response) {
        // A successful update dismisses any progress dialog and closes the screen.
        if (pd != null) pd.dismiss();
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DeleteAccountRequestSent response) {
        if (pd != null) pd.dismiss();
        // A null reply, or a reply with no error message, is treated as success and shows the
        // email-confirmation text; otherwise the server's message appears under an "Error" title.
        if (response == null || response.getErrorMessage() == null) {

            displayMessage("An email was sent to you. Please click on the link in the email to confirm the deletion of the account.");

        } else {
            displayMessage("Error", response.getErrorMessage());
        }

    }




    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserUpdateError response) {
        if (pd != null) pd.dismiss();
        // The screen stays open after an error so the user can correct the form and submit again.
        customToast(response.errorMessage);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DelegateImageChanged image) {
        if (pd != null) pd.dismiss();

        // The dialog is dismissed whether or not the reply has a message; the toast appears only
        // when there is one.
        if (image.getMessage() != null) {
            Toast.makeText(context, image.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like the back button, and the item is still passed on to
        // the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
