/*
 * First wizard page: an intro screen whose only behaviour is a next button that asks the hosting
 * WizardActivity to move to the second page.
 */
package com.jalrifen.cmlhelpalarm.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.jalrifen.cmlhelpalarm.R;

import java.util.Objects;

public class FirstWizardFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_first_wizard, container, false);

        Button button = root.findViewById(R.id.next);
        // The cast assumes the host is WizardActivity, and requireNonNull makes a detached
        // fragment fail at once.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WizardActivity) Objects.requireNonNull(getActivity())).nextPage();

            }
        });

        return root;
    }
}
