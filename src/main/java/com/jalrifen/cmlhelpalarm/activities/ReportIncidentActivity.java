/*
 * Builds an incident report from a form and hands it to an email or SMS app through a share
 * chooser. onCreate wires the views and reads the reporter's name, the incident types and the
 * receiver email and number from two preference stores, plus coordinates from the launch extras.
 * Focusing the date field opens a date dialog and then a time dialog, and updateDate writes the
 * chosen time, or the current time on cancel, back into the field. A picked image or video is
 * resolved in onActivityResult and kept in URI as a FileProvider URI. Both send paths need both
 * checkboxes ticked and share the text built by createBody.
 */
package com.jalrifen.cmlhelpalarm.activities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.jalrifen.cmlhelpalarm.R;
import com.jalrifen.cmlhelpalarm.custom_views.CEditText;
import com.evlemex.festyvent.tools.Text;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReportIncidentActivity extends AppCompatActivity {
  private CheckBox firstCheckbox;
  private CheckBox secondCheckbox;
  private CEditText contentEditText;
  private CEditText locationEditText;
  private CEditText dateText;
  private CEditText userNameText;
  private LinearLayout assetWrapper;
  private Text assetName;
  private Spinner spinner;


  /**
   * Store named SHARED_PREFERENCES, read only for the reporter's name; setupSpinner reads a
   * different store named sharedPrefs.
   */
  private SharedPreferences sharedPreferences;
  private String displayName;
  /**
   * Coordinates from the launch extras; if both stay at 0.0, the maps link is left out of the
   * report.
   */
  private double lat = 0.0;
  private double lon = 0.0;
  /**
   * Attachment to send: set from the picker result, rewritten to a FileProvider URI, and cleared
   * by onRemoveAsset.
   */
  private Uri URI = null;
  /**
   * Both are loaded in setupSpinner; an empty or one-character number hides the SMS button.
   */
  private String receiverEmail;
  private String receiverNumber;
  /**
   * Each dialog is built once on first use and only reshown afterwards.
   */
  private DatePickerDialog datePickerDialog;
  /**
   * Picked date and time parts; month is zero-based, as both DatePicker and Calendar use it, so it
   * passes between them unchanged.
   */
  private int day;
  private int month;
  private int year;
  private int hour;
  private int minute;
  private Context context;
  private TimePickerDialog timePickerDialog;

  /**
   * Handles the picker started with request code 232: it queries the returned URI for a file path
   * and display name, shows the name, then turns the path into a FileProvider URI.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == 232 && data != null) {
      Uri selectedUri = data.getData();
      String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
      Cursor cursor = null;

      if (selectedUri != null) {
        cursor = getContentResolver().query(selectedUri, projection, null, null, null);
      }

      if (cursor != null) {
        cursor.moveToFirst();

        int column_index_data = cursor.getColumnIndex(projection[0]);
        int displayName_data = cursor.getColumnIndex(projection[1]);

        // getColumnIndex returns -1 when the provider lacks a column, so each value is read only
        // when its column exists.
        if (displayName_data >= 0) {
          displayName = cursor.getString(displayName_data);
        }

        if (column_index_data >= 0) {
          URI = Uri.parse("file://" + cursor.getString(column_index_data));
        }

        cursor.close();
      }

      if (displayName != null) {
        assetName.setText(displayName);
        assetWrapper.setVisibility(View.VISIBLE);
      }

      // Expose the picked file through the app's FileProvider so other apps can read it
      if (URI != null) {
        // The authority is the package name plus ".provider"; getUriForFile throws
        // IllegalArgumentException if the path is outside the locations that provider exposes.
        if (URI.getPath() != null) {
          File myFile = new File(URI.getPath());
          URI = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", myFile);
        }
      }
    }
  }

  @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Code 211 pairs with the storage permission request in onMediaButton; once it is granted, the
    // picker is opened again.
    if (requestCode == 211) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        onMediaButton(null);
      }
    }
  }

 /**
  * Order matters: setupSpinner loads receiverNumber, which setupButtons then reads to decide
  * whether the SMS button shows.
  */
 @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_report_incident);
    context = this;
    contentEditText = findViewById(R.id.content_text);
    sharedPreferences = getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE);
    setupUsername();
    setupDateTimePicker();
    setupLocation();
    setupSpinner();
    setupMedia();
    setupCheckboxes();
    setupButtons();
  }

  private void setupUsername() {
    // Missing keys default to empty strings, so with no name saved the field shows a single space
    // rather than "null".
    String fullName = String.format("%s %s", sharedPreferences.getString("FIRST_NAME", ""), sharedPreferences.getString("SURNAME", ""));
    userNameText = findViewById(R.id.user_name);
    userNameText.setText(fullName);
  }

  private void setupDateTimePicker() {
    dateText = findViewById(R.id.date_time_text);
    // TYPE_NULL blocks typing, so the field takes its value only from the dialogs, which open on
    // focus gain rather than on click.
    dateText.setInputType(InputType.TYPE_NULL);
    dateText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
              imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
          }
          openDatePicker();
        }
      }
    });
  }

  private void setupButtons() {
    Button smsButton = findViewById(R.id.sms_button);
    if (receiverNumber == null || receiverNumber.length() <= 1) {
      smsButton.setVisibility(View.GONE);
    }
  }

  private void openDatePicker() {
    if (datePickerDialog == null) {
      Calendar now = Calendar.getInstance();
      datePickerDialog = new DatePickerDialog(this, R.style.DatePickerTheme, new DatePickerDialog.OnDateSetListener() {
        @Override public void onDateSet(DatePicker v, int y, int m, int d) {
          // Reads the values from the picker rather than from the callback arguments, then chains
          // straight into the time dialog.
          datePickerDialog.dismiss();
          day = v.getDayOfMonth();
          month = v.getMonth();
          year = v.getYear();
          openTimePicker();
        }
      }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

      // Caps selection at the moment the dialog was first built, which rules out future dates.
      datePickerDialog.getDatePicker().setMaxDate(now.getTime().getTime());
      datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override public void onCancel(DialogInterface dialog) {
          // Cancelling fills the field with the current time, so it never stays blank after the
          // dialog was opened.
          dateText.clearFocus();
          updateDate(true);
        }
      });
    }
    datePickerDialog.show();
  }

  private void openTimePicker() {
    if (timePickerDialog == null) {
      Calendar now = Calendar.getInstance();
      timePickerDialog = new TimePickerDialog(context, R.style.DatePickerTheme, new TimePickerDialog.OnTimeSetListener() {
        @Override public void onTimeSet(TimePicker v, int hour, int minute) {
          // The listener's parameters shadow the fields, so the fields are reached through
          // ReportIncidentActivity.this.
          ReportIncidentActivity.this.hour = v.getCurrentHour();
          ReportIncidentActivity.this.minute = v.getCurrentMinute();
          timePickerDialog.dismiss();
          updateDate(false);
        }
      }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);

      timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override public void onCancel(DialogInterface dialog) {
          dateText.clearFocus();
          updateDate(true);
        }
      });
    }
    timePickerDialog.show();
  }

  private void updateDate(boolean wasCancelled) {
    if (!wasCancelled) {
      // The pattern uses the default locale, so the month abbreviation follows the device
      // language; hour 9 and minute 7 show as "09:07".
      SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm");
      // Starting from the current instant, only the five picked fields are overwritten; seconds
      // remain but are not in the pattern.
      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.YEAR, year);
      calendar.set(Calendar.MONTH, month);
      calendar.set(Calendar.DAY_OF_MONTH, day);
      calendar.set(Calendar.HOUR_OF_DAY, hour);
      calendar.set(Calendar.MINUTE, minute);
      String date = formatter.format(calendar.getTime());
      dateText.setText(date);
    } else {
      String date = new SimpleDateFormat("dd MMM yyyy HH:mm").format(Calendar.getInstance().getTime());
      dateText.setText(date);
    }

    // Dropping focus lets the next tap gain focus again, which is what reopens the dialogs.
    dateText.clearFocus();
  }

  private void setupLocation() {
    // getDouble returns 0.0 for a missing key, and the location field is looked up and filled only
    // when extras exist.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      lat = extras.getDouble("latitude");
      lon = extras.getDouble("longitude");
      locationEditText = findViewById(R.id.current_location);
      // %.5f rounds to five decimals, e.g. 51.123456 shows as 51.12346; the default locale may use
      // a comma as the separator.
      locationEditText.setText(String.format("Location: %.5f %.5f", lat, lon));
    }
  }

  private void setupSpinner() {
    spinner = findViewById(R.id.types_spinner);
    SharedPreferences sharedPreferences = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
    // HashSet has no set order, so the types appear in its iteration order after the hint.
    Set<String> incidentTypes = sharedPreferences.getStringSet("INCIDENT_TYPES", new HashSet<String>());
    receiverEmail = sharedPreferences.getString("INCIDENT_EMAIL", "");
    receiverNumber = sharedPreferences.getString("INCIDENT_NUMBER", "");

    if (incidentTypes.size() > 0) {
      List<String> incidentTypeslist = new ArrayList<>(incidentTypes);
      // Index 0 is the hint, so real types start at position 1.
      incidentTypeslist.add(0, "Select incident type");

      // The first entry is a non-selectable, greyed-out hint
      ArrayAdapter<String> adapter =
          new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, incidentTypeslist) {
            @Override
            public boolean isEnabled(int position) {
              // Disabling position 0 stops the hint being picked from the dropdown, though it
              // stays the initial selection.
              if (position == 0) {
                return false;
              } else {
                return super.isEnabled(position);
              }
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
              View view = super.getDropDownView(position, convertView, parent);
              TextView tv = (TextView) view;
              if (position == 0) {
                tv.setTextColor(Color.GRAY);
              } else {
                tv.setTextColor(Color.BLACK);
              }

              return view;
            }
          };

      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner.setAdapter(adapter);
    }
  }

  private void setupMedia() {
    assetWrapper = findViewById(R.id.asset_wrapper);
    assetName = findViewById(R.id.attached_asset);
  }

  private void setupCheckboxes() {
    firstCheckbox = findViewById(R.id.first_checkbox);
    secondCheckbox = findViewById(R.id.second_checkbox);
  }

  /**
   * Opens a picker for images and videos when storage read permission is held; otherwise asks for
   * it, and onRequestPermissionsResult reopens the picker once the permission is granted.
   */
  public void onMediaButton(View view) {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      Intent mediaIntent = new Intent(Intent.ACTION_PICK);
      mediaIntent.setType("*/*");
      mediaIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
      startActivityForResult(mediaIntent, 232);
    } else {
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 211);
    }
  }

  public void onRemoveAsset(View view) {
    // Clears only the attachment and hides its row; displayName and the shown name text keep their
    // values.
    URI = null;
    assetWrapper.setVisibility(View.GONE);
  }

  public void onEmailButton(View view) {
    // Both consent checkboxes must be ticked before anything is sent.
    if (!firstCheckbox.isChecked() || !secondCheckbox.isChecked()) {
      Toast.makeText(this, "You need to select both checkboxes to continue.", Toast.LENGTH_LONG).show();
    } else {
      Intent emailIntent = new Intent(Intent.ACTION_SEND);
      emailIntent.setType("*/*");
      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiverEmail});
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Incident report");
      emailIntent.putExtra(Intent.EXTRA_TEXT, createBody());

      // The attachment is added only while read permission is held.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        if (URI != null) {
          emailIntent.putExtra(Intent.EXTRA_STREAM, URI);
        }
      }

      startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }
  }

  private String getGoogleUrlWithCoordinates() {
    // Exactly 0,0 counts as no location, and the empty string leaves just the blank lines in the
    // body.
    if (lat == 0 && lon == 0) {
      return "";
    }
    return "Google maps location: https://www.google.com/maps/search/?api=1&query=" + String.valueOf(lat) + "," + String.valueOf(lon);
  }

  private String createBody() {
    // An empty date field is filled with the current time first, so a report sent without opening
    // the dialogs still carries a time.
    if (dateText.getText() != null && dateText.getText().toString().length() <= 0) {
      updateDate(true);
    }

    String defaultName = String.format("Name: %s\n\n", userNameText.getText() != null ? userNameText.getText().toString() : "");
    String defaultDate = String.format("Date and time of incident: %s\n\n", dateText.getText() != null ? dateText.getText().toString() : "");
    String incidentType = "";
    // ArrayAdapter ids equal positions, so id 0 is the hint; with no adapter set the selected item
    // is null and the type line is skipped.
    if(spinner.getSelectedItemId() != 0 && spinner.getSelectedItem() != null) {
      incidentType = String.format("Type of incident: %s\n\n", spinner.getSelectedItem().toString());
    }

    // Sections are name, date, maps line, two newlines, then type and free text; each of the first
    // two ends with its own blank line.
    return String.format("%s%s%s\n\n%s%s",
        defaultName,
        defaultDate,
        getGoogleUrlWithCoordinates(),
        incidentType,
        contentEditText.getText() != null ? contentEditText.getText().toString() : "");
  }

  public void onSmsButton(View view) {
    if (!firstCheckbox.isChecked() || !secondCheckbox.isChecked()) {
      Toast.makeText(this, "You need to select both checkboxes to continue.", Toast.LENGTH_LONG).show();
    } else {
      Intent smsIntent = new Intent(Intent.ACTION_SEND);
      // sms_body and address are extras that messaging apps read; the MIME type comes from the
      // content resolver, falling back to image/png when it is unknown.
      smsIntent.putExtra("sms_body", createBody());
      smsIntent.putExtra("address", receiverNumber);

      if (URI != null) {
        smsIntent.putExtra(Intent.EXTRA_STREAM, URI);
        String type = getContentResolver().getType(URI);
        smsIntent.setType(type != null ? type : "image/png");
      } else {
        smsIntent.setType("text/plain");
      }

      startActivity(Intent.createChooser(smsIntent, "Send"));
    }
  }

  /**
   * Tapping the label text toggles its checkbox, like tapping the box itself.
   */
  public void onFirstPermissionText(View view) {
    firstCheckbox.setChecked(!firstCheckbox.isChecked());
  }

  public void onSecondPermissionText(View view) {
    secondCheckbox.setChecked(!secondCheckbox.isChecked());
  }

  public void onBackButton(View view) {
    finish();
  }
}
