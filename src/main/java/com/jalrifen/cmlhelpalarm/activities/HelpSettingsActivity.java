/*
 * Lets the user maintain three emergency contacts, their own first name and surname, and the SMS
 * text, all stored in the "SHARED_PREFERENCES" file. Each text field is locked until its image
 * button is tapped; a second tap locks it again and commits the value. A contact pick is driven by
 * EventBus: an OpenContactsPicker event stores the slot tag and opens the system picker.
 * onActivityResult writes the chosen name and number under that tag and posts UpdateContactView,
 * whose handler refreshes the matching ContactView. The subscribers only receive events between
 * onStart and onStop, and onResume reloads every stored value into the views.
 */
package com.jalrifen.cmlhelpalarm.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jalrifen.cmlhelpalarm.R;
import com.jalrifen.cmlhelpalarm.Util;
import com.jalrifen.cmlhelpalarm.bus.OpenContactsPicker;
import com.jalrifen.cmlhelpalarm.bus.UpdateContactView;
import com.jalrifen.cmlhelpalarm.custom_views.CEditText;
import com.jalrifen.cmlhelpalarm.custom_views.ContactView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HelpSettingsActivity extends AppCompatActivity {

    private Context context;
    private ContactView contactView1;
    private ContactView contactView2;
    private ContactView contactView3;
    private ImageView firstNameEditImage;
    private ImageView smsEditImage;
    private CEditText smsEditText;
    private CEditText firstNameEditText;
    /**
     * Slot tag ("1", "2" or "3") whose contact picker is open; onActivityResult needs it to choose
     * the preference keys, so it is saved and restored across recreation.
     */
    private String currentTag;
    /**
     * Same preference file that saveContact, setUpContactsUI and the event handler open again
     * locally, so all of them read and write one set of keys.
     */
    private SharedPreferences sharedPreferences;
    private ImageView surnameEditImage;
    private CEditText surnameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before any picker result can arrive, so a result delivered to a recreated
        // activity still lands in the slot that was being picked.
        if (savedInstanceState != null) {
            currentTag = savedInstanceState.getString("currentTag");
        }
        setContentView(R.layout.activity_help_settings);

        this.context = this;

        // Shared by the three edit toggles: the pencil shows while a field is locked, the ok image
        // while it is editable.
        Drawable okButton = getDrawable(R.drawable.ok);
        Drawable orangePencil = getDrawable(R.drawable.pencil);
        sharedPreferences = getSharedPreferences("SHARED_PREFERENCES", MODE_PRIVATE);

        Button rateButton = findViewById(R.id.rate_button);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market: scheme targets an installed store app; if no activity handles it,
                // the catch retries with the web address of the same listing.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                // NO_HISTORY keeps the store screen out of the back stack, and NEW_DOCUMENT with
                // MULTIPLE_TASK opens it in a separate task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

        // Order matters: the init methods assign the edit-text fields that setUpSmsBody and the
        // done button read, and sharedPreferences must already be set.
        initContactViews();
        initSmsView(orangePencil, okButton);
        initFirstNameView(orangePencil, okButton);
        initSurnameView(orangePencil, okButton);

        setUpSmsBody();
        setupDoneButton();
    }

    private void setupDoneButton() {
        Button doneButton = findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An enabled text field means its edit mode is still open, so any open field or
                // contact counts as an unsaved change and triggers the dialog.
                if (contactView1.isEditing() || contactView2.isEditing() || contactView3.isEditing() ||
                        smsEditText.isEnabled() || firstNameEditText.isEnabled() || surnameEditText.isEnabled()) {
                    new AlertDialog.Builder(context, R.style.DialogTheme)
                            .setTitle("Changes")
                            .setMessage("You have made changes!")
                            .setNegativeButton("Discard", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // All three contact views are asked to save regardless of
                                    // state; what a non-editing view does on save is left to
                                    // ContactView.
                                    contactView1.save();
                                    contactView2.save();
                                    contactView3.save();
                                    // The SMS body is committed before the first-name step, so
                                    // updateSmsBody then rewrites the body the user just typed
                                    // rather than the older stored one.
                                    if (smsEditText.isEnabled()) {
                                        sharedPreferences.edit().putString("SMS_BODY", smsEditText.getEditableText().toString()).commit();
                                    }
                                    if (firstNameEditText.isEnabled()) {
                                        // The old name must be read before FIRST_NAME is
                                        // overwritten two lines below, or updateSmsBody would have
                                        // nothing to replace.
                                        String oldFirstName = sharedPreferences.getString("FIRST_NAME", "");
                                        String currentFirstName = firstNameEditText.getEditableText().toString();
                                        updateSmsBody(oldFirstName, currentFirstName);
                                        sharedPreferences.edit().putString("FIRST_NAME", currentFirstName).commit();
                                    }
                                    if (surnameEditText.isEnabled()) {
                                        sharedPreferences.edit().putString("SURNAME", surnameEditText.getEditableText().toString()).commit();
                                    }
                                    finish();
                                }
                            })
                            .show();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the picker's slot across recreation; onCreate reads it back.
        outState.putString("currentTag", currentTag);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both subscribers are sticky, so an event posted while unregistered is delivered as soon
        // as this register call runs.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after the picker, so the views always show
        // what is stored; stored names also replace any first-name or surname text that was not
        // committed.
        setUpContactsUI();
        setUpUsername();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Request code 200 matches the startActivityForResult call in the OpenContactsPicker handler.
     * The query asks for the phone number and display name, and the first row is used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request it is that we're responding to
        if (requestCode == 200 && resultCode == RESULT_OK && data.getData() != null) {
            // Get the URI that points to the selected contact
            final Uri contactUri = data.getData();

            final String[] contactFields = {ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.Contacts.DISPLAY_NAME};

            final Cursor c = getContentResolver().query(
                    contactUri, contactFields, null, null, null);

            c.moveToFirst();
            int column = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String number = c.getString(column);
            String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            SharedPreferences sharedPreferences = getSharedPreferences("SHARED_PREFERENCES", MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // With currentTag "2" the keys become "CONTACT_NAME2" and "CONTACT_NUMBER2", the same
            // keys saveContact and setUpContactsUI use for slot 2.
            edit.putString("CONTACT_NAME" + currentTag, name);
            edit.putString("CONTACT_NUMBER" + currentTag, number);
            edit.commit();
            // Posted sticky so the view refresh reaches the subscriber even if it is not yet
            // registered when the result arrives.
            EventBus.getDefault().postSticky(new UpdateContactView(currentTag));
            c.close();
        }
    }

    private void initContactViews() {
        contactView1 = findViewById(R.id.contact_1);
        contactView2 = findViewById(R.id.contact_2);
        contactView3 = findViewById(R.id.contact_3);

        // Each view persists to its own fixed slot tag; these are the tags the event handlers
        // switch on.
        contactView1.setOnScoreSavedListener(new ContactView.OnContactSaveListener() {
            @Override
            public void onContactSave(String name, String number) {
                saveContact(name, number, "1");
            }
        });
        contactView2.setOnScoreSavedListener(new ContactView.OnContactSaveListener() {
            @Override
            public void onContactSave(String name, String number) {
                saveContact(name, number, "2");
            }
        });
        contactView3.setOnScoreSavedListener(new ContactView.OnContactSaveListener() {
            @Override
            public void onContactSave(String name, String number) {
                saveContact(name, number, "3");
            }
        });

        // One listener instance is shared by all three views because the action is the same: raise
        // the keyboard for the field that just got focus.
        ContactView.OnEditButtonPressedListener onEditButtonPressedListener = new ContactView.OnEditButtonPressedListener() {
            @Override
            public void onEditPressed() {
                showKeyboard();
            }
        };
        contactView1.setOnEditPressedListener(onEditButtonPressedListener);
        contactView2.setOnEditPressedListener(onEditButtonPressedListener);
        contactView3.setOnEditPressedListener(onEditButtonPressedListener);

    }

    private void initFirstNameView(final Drawable orangePencil, final Drawable okButton) {
        firstNameEditText = findViewById(R.id.first_name_edit_text);
        firstNameEditImage = findViewById(R.id.first_name_image);

        // The same two surname views are looked up again in initSurnameView, which assigns the
        // same fields.
        surnameEditImage = findViewById(R.id.surname_image);
        surnameEditText = findViewById(R.id.surname_edit_text);

        firstNameEditImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locking commits: the SMS body is rewritten with the new name before FIRST_NAME
                // is stored, since updateSmsBody looks up the old value first.
                if (firstNameEditText.isEnabled()) {
                    firstNameEditText.setEnabled(false);
                    firstNameEditImage.setImageDrawable(orangePencil);
                    String oldFirstName = sharedPreferences.getString("FIRST_NAME", "");
                    String currentFirstName = firstNameEditText.getEditableText().toString();
                    updateSmsBody(oldFirstName, currentFirstName);
                    sharedPreferences.edit().putString("FIRST_NAME", currentFirstName).commit();
                } else {
                    // Unlocking gives the field focus and places the cursor after the last
                    // character (setSelection(length)) so typing continues at the end.
                    firstNameEditImage.setImageDrawable(okButton);
                    firstNameEditText.setEnabled(true);
                    firstNameEditText.requestFocus();
                    int length = firstNameEditText.getEditableText().toString().length();
                    firstNameEditText.setSelection(length);
                    showKeyboard();
                }
            }
        });
    }

    private void initSurnameView(final Drawable orangePencil, final Drawable okButton) {
        surnameEditImage = findViewById(R.id.surname_image);
        surnameEditText = findViewById(R.id.surname_edit_text);

        surnameEditImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the first name, but the surname is stored directly with no change
                // to the SMS body.
                if (surnameEditText.isEnabled()) {
                    surnameEditText.setEnabled(false);
                    surnameEditImage.setImageDrawable(orangePencil);
                    sharedPreferences.edit().putString("SURNAME", surnameEditText.getEditableText().toString()).commit();
                } else {
                    surnameEditImage.setImageDrawable(okButton);
                    surnameEditText.setEnabled(true);
                    surnameEditText.requestFocus();
                    int length = surnameEditText.getEditableText().toString().length();
                    surnameEditText.setSelection(length);
                    showKeyboard();
                }
            }
        });
    }

    private void initSmsView(final Drawable orangePencil, final Drawable okButton) {

        smsEditImage = findViewById(R.id.sms_edit_button);
        smsEditText = findViewById(R.id.sms_edit_text);

        smsEditImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locking stores the edited text as SMS_BODY; unlocking focuses the field with the
                // cursor at the end and shows the keyboard.
                if (smsEditText.isEnabled()) {
                    smsEditText.setEnabled(false);
                    smsEditImage.setImageDrawable(orangePencil);
                    sharedPreferences.edit().putString("SMS_BODY", smsEditText.getEditableText().toString()).commit();
                } else {
                    smsEditText.setEnabled(true);
                    smsEditImage.setImageDrawable(okButton);
                    smsEditText.requestFocus();
                    int length = smsEditText.getEditableText().toString().length();
                    smsEditText.setSelection(length);
                    showKeyboard();
                }
            }
        });
    }

    /**
     * Keeps the stored SMS body in step with a renamed user. Example: body "Help, Anna needs you"
     * with old "Anna" and new "Ann" becomes "Help, Ann needs you"; String.replace changes every
     * occurrence of the old name, and the new body is shown and stored.
     */
    private void updateSmsBody(String oldFirstName, String currentFirstName) {
        String smsBody = sharedPreferences.getString("SMS_BODY", "");
        // With no stored body or no old name there is nothing to rewrite; setUpSmsBody builds
        // one from the template.
        if (!Util.isNullOrEmpty(smsBody) && !Util.isNullOrEmpty(oldFirstName)) {
            smsBody = smsBody.replace(oldFirstName, currentFirstName);
            smsEditText.setText(smsBody);
            sharedPreferences.edit().putString("SMS_BODY", smsBody).commit();
        }
    }

    /**
     * Builds the default body only when none is stored, inserting the first name into the sms_body
     * template with String.format. The result is stored at once, so later name changes can find
     * and replace the name inside it.
     */
    private void setUpSmsBody() {
        String smsBody = sharedPreferences.getString("SMS_BODY", "");
        String firstName = sharedPreferences.getString("FIRST_NAME", "");
        // An empty body counts as missing, so clearing the SMS text and saving brings back the
        // template on the next launch.
        if (smsBody.isEmpty()) {
            smsBody = String.format(getString(R.string.sms_body), firstName);
            sharedPreferences.edit().putString("SMS_BODY", smsBody).commit();
        }
        smsEditText.setText(smsBody);
    }

    /**
     * Keys are suffixed by slot tag, e.g. tag "3" writes "CONTACT_NAME3" and "CONTACT_NUMBER3";
     * commit writes synchronously before returning.
     */
    private void saveContact(String name, String number, String tag) {

        SharedPreferences sharedPreferences = getSharedPreferences("SHARED_PREFERENCES", MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("CONTACT_NAME" + tag, name);
        edit.putString("CONTACT_NUMBER" + tag, number);
        edit.commit();
    }

    private void setUpUsername() {
        String first_name = sharedPreferences.getString("FIRST_NAME", "");
        String surname = sharedPreferences.getString("SURNAME", "");
        firstNameEditText.setText(first_name);
        surnameEditText.setText(surname);
    }

    /**
     * Shows the soft keyboard for the focused view; the enable-and-focus callers set focus first
     * for this reason.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // With no focused view a new, unattached View is passed so the call still has a target.
        if (view == null) {
            view = new View(this);
        }
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Unset slots read as empty strings, which ContactView.updateUI receives as is.
     */
    private void setUpContactsUI() {
        SharedPreferences sharedPreferences = getSharedPreferences("SHARED_PREFERENCES", MODE_PRIVATE);
        String name1 = sharedPreferences.getString("CONTACT_NAME1", "");
        String name2 = sharedPreferences.getString("CONTACT_NAME2", "");
        String name3 = sharedPreferences.getString("CONTACT_NAME3", "");

        String number1 = sharedPreferences.getString("CONTACT_NUMBER1", "");
        String number2 = sharedPreferences.getString("CONTACT_NUMBER2", "");
        String number3 = sharedPreferences.getString("CONTACT_NUMBER3", "");

        contactView1.updateUI(name1, number1);
        contactView2.updateUI(name2, number2);
        contactView3.updateUI(name3, number3);
    }

    /**
     * Refreshes one slot from preferences rather than from the event, so it shows whatever
     * onActivityResult committed. A tag other than "1" to "3" matches no case and updates nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(UpdateContactView event) {
        String tag = event.getTag();
        SharedPreferences sharedPreferences = getSharedPreferences("SHARED_PREFERENCES", MODE_PRIVATE);
        String name = sharedPreferences.getString("CONTACT_NAME" + tag, "");
        String number = sharedPreferences.getString("CONTACT_NUMBER" + tag, "");

        switch (tag) {
            case "1":
                contactView1.updateUI(name, number);
                break;
            case "2":
                contactView2.updateUI(name, number);
                break;
            case "3":
                contactView3.updateUI(name, number);
                break;
        }
        // Removing the sticky event stops it from being delivered again on the next register in
        // onStart.
        EventBus.getDefault().removeStickyEvent(UpdateContactView.class);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(OpenContactsPicker event) {
        // The tag is kept until the picker returns, because the result carries only the contact
        // URI and not the slot.
        this.currentTag = event.getTag();
        Uri contactsUri = Uri.parse("content://contacts");
        Intent intent = new Intent(Intent.ACTION_PICK, contactsUri);
        // Asking for the phone item type makes the picker return a phone data row, which is why
        // onActivityResult can read Phone.NUMBER from it.
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, 200);
    }
}
