/*
 * Fifth and last wizard page: it fills an editable test message with the saved first name and lets
 * the user open an SMS app addressed to the three contact numbers saved on the fourth page. Both
 * handlers read the same "SHARED_PREFERENCES" file that the earlier pages commit to. Only the skip
 * button advances, through WizardActivity.nextPage, which finishes the activity from this page.
 */
package com.jalrifen.cmlhelpalarm.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.jalrifen.cmlhelpalarm.R;
import com.jalrifen.cmlhelpalarm.custom_views.CEditText;

import java.util.Objects;

public class FifthWizardFragment extends Fragment {
    private CEditText testSms;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fifth_wizard, container, false);

        // The field is bound before setUpTestSms runs, because that method writes the prefilled
        // text into it.
        testSms = root.findViewById(R.id.test_sms);
        setUpTestSms();

        Button nextButton = root.findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPreferences = Objects.requireNonNull(getActivity()).getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE);
                String contactNumber1 = sharedPreferences.getString("CONTACT_NUMBER1", "");
                String contactNumber2 = sharedPreferences.getString("CONTACT_NUMBER2", "");
                String contactNumber3 = sharedPreferences.getString("CONTACT_NUMBER3", "");

                // The three numbers are joined with semicolons in fixed order, and an unset number
                // stays as an empty segment; with only number one set to 555 the URI is
                // "smsto:555;;".
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("smsto:%s;%s;%s", contactNumber1, contactNumber2, contactNumber3)));
                // The body is whatever text the user has left in the field after editing; if there
                // is no text, it is an empty string.
                intent.putExtra("sms_body", testSms != null && testSms.getText() != null ? testSms.getText().toString() : "");
                startActivity(intent);
            }
        });

        Button skipButton = root.findViewById(R.id.skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WizardActivity) Objects.requireNonNull(getActivity())).nextPage();
            }
        });

        return root;
    }

    private void setUpTestSms() {
        Activity activity = getActivity();
        Objects.requireNonNull(activity);
        String firstName = activity.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE).getString("FIRST_NAME", "");
        // R.string.test_sms is used as a format pattern with the first name as its argument, and
        // an unset name is inserted as an empty string.
        testSms.setText(String.format(getString(R.string.test_sms), firstName));
    }
}
