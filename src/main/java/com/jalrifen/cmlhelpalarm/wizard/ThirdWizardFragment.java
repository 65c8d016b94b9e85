/*
 * Third wizard page, which greets the user by the first name the second page saved. The greeting
 * is built each time the pager reports the page visible, not in onCreateView, so it uses the
 * latest committed name.
 */
package com.jalrifen.cmlhelpalarm.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.jalrifen.cmlhelpalarm.R;
import com.evlemex.festyvent.tools.Text;

import java.util.Objects;

public class ThirdWizardFragment extends Fragment {
    private Text greetingTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_third_wizard, container, false);
        greetingTextView = root.findViewById(R.id.greeting_text);

        Button button = root.findViewById(R.id.next);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WizardActivity) Objects.requireNonNull(getActivity())).nextPage();
            }
        });

        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            setGreetingText();
        }
    }

    private void setGreetingText() {
        Activity activity = getActivity();
        Objects.requireNonNull(activity);
        SharedPreferences sharedPreferences = activity.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE);
        // With FIRST_NAME "Sam" this gives "Nice to meet you Sam!", and with no saved name it
        // gives "Nice to meet you !".
        String greetingText = String.format("Nice to meet you %s!", sharedPreferences.getString("FIRST_NAME", ""));
        greetingTextView.setText(greetingText);
    }
}
