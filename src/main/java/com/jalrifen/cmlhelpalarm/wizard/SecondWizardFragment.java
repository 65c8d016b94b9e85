/*
 * Second wizard page, which collects the user's first name and surname. The first name field can
 * be prefilled from a "USERNAME" entry in a separate "sharedPrefs" file. On next, a non-empty
 * first name is committed together with the surname to "SHARED_PREFERENCES", where the third and
 * fifth pages read FIRST_NAME; an empty first name shows a toast and keeps the user on this page.
 */
package com.jalrifen.cmlhelpalarm.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalrifen.cmlhelpalarm.R;
import com.jalrifen.cmlhelpalarm.custom_views.CEditText;

import java.util.Objects;

public class SecondWizardFragment extends Fragment {
    /**
     * The root view is kept so onNextButton can pass a view of this window to hideKeyboardFrom.
     */
    private View root;
    private CEditText firstName;
    private CEditText surname;

    /**
     * The soft keyboard is closed through the given view's window token, and requireNonNull fails
     * at once if the input method service is missing.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        Objects.requireNonNull(imm).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_second_wizard, container, false);
        firstName = root.findViewById(R.id.first_name);
        surname = root.findViewById(R.id.surname);
        Button nextButton = root.findViewById(R.id.next);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextButton();
            }
        });

        this.root = root;

        setUsername();
        return root;
    }

    private void onNextButton() {
        String first_name = firstName.getEditableText().toString();
        String surname1 = surname.getEditableText().toString();

        // Only the first name is checked, so the surname is saved even when it is empty.
        if (!first_name.isEmpty()) {
            Activity activity = getActivity();
            Objects.requireNonNull(activity);
            SharedPreferences.Editor sharedPreferencesEdit = activity.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE).edit();
            sharedPreferencesEdit.putString("FIRST_NAME", first_name);
            sharedPreferencesEdit.putString("SURNAME", surname1);
            sharedPreferencesEdit.commit();

            // The keyboard is hidden before paging so it does not stay open over the third page.
            hideKeyboardFrom(Objects.requireNonNull(getActivity()), root);
            ((WizardActivity) Objects.requireNonNull(getActivity())).nextPage();
        } else {
            Toast.makeText(getActivity(), "First name is required", Toast.LENGTH_LONG).show();
        }
    }

    private void setUsername() {
        SharedPreferences sharedPreferences = Objects.requireNonNull(getActivity()).getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        String name = sharedPreferences.getString("USERNAME", "");

        // An empty stored value leaves the field as the layout set it instead of overwriting it.
        if (name.length() > 0) {
            firstName.setText(name);
        }
    }
}
