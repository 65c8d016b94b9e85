/*
 * Fourth wizard page, where the user fills up to three contact slots. Each ContactView reports a
 * save through a listener that commits the name and number under preference keys ending in the
 * slot tag "1" to "3". A contact picked from the address book takes another path: WizardActivity
 * stores it and posts a sticky UpdateContactView, which this fragment receives while it is
 * registered on the event bus between onStart and onStop. The slots are reloaded from preferences
 * whenever the page becomes visible, and next only advances when at least one slot has both a name
 * and a number.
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
import com.jalrifen.cmlhelpalarm.Util;
import com.jalrifen.cmlhelpalarm.bus.UpdateContactView;
import com.jalrifen.cmlhelpalarm.custom_views.ContactView;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FourthWizardFragment extends Fragment {
    /**
     * There is one view per slot, and the digit in each field name matches the tag used in its
     * preference keys and in UpdateContactView events.
     */
    private ContactView contactView1;
    private ContactView contactView2;
    private ContactView contactView3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fourth_wizard, container, false);

        contactView1 = root.findViewById(R.id.contact_1);
        contactView2 = root.findViewById(R.id.contact_2);
        contactView3 = root.findViewById(R.id.contact_3);

        // The three save listeners differ only in the tag they pass, which picks the CONTACT_NAMEn
        // and CONTACT_NUMBERn keys.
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

        // One listener is shared by all three views, because raising the keyboard does not depend
        // on which slot is being edited.
        ContactView.OnEditButtonPressedListener onEditButtonPressedListener = new ContactView.OnEditButtonPressedListener() {
            @Override
            public void onEditPressed() {
                showKeyboard();
            }
        };

        contactView1.setOnEditPressedListener(onEditButtonPressedListener);
        contactView2.setOnEditPressedListener(onEditButtonPressedListener);
        contactView3.setOnEditPressedListener(onEditButtonPressedListener);

        Button nextButton = root.findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check reads committed preferences, not the views, so text typed but not yet
                // saved with the view's tick does not count.
                if (checkIfContactPresent()) {
                    ((WizardActivity) Objects.requireNonNull(getActivity())).nextPage();
                }
                else {
                    Toast.makeText(getActivity(), "You must add at least one contact and press the tick or check mark to save changes", Toast.LENGTH_LONG).show();
                }
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            updateUI();
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();

        // When no view has focus, a new unattached View is passed to showSoftInput instead.
        if (view == null) {
            view = new View(getActivity());
        }
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    private boolean checkIfContactPresent() {
        Activity activity = getActivity();
        Objects.requireNonNull(activity);
        SharedPreferences sharedPreferences = activity.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE);

        String name1 = sharedPreferences.getString("CONTACT_NAME1", "");
        String name2 = sharedPreferences.getString("CONTACT_NAME2", "");
        String name3 = sharedPreferences.getString("CONTACT_NAME3", "");
        String number1 = sharedPreferences.getString("CONTACT_NUMBER1", "");
        String number2 = sharedPreferences.getString("CONTACT_NUMBER2", "");
        String number3 = sharedPreferences.getString("CONTACT_NUMBER3", "");

        // A slot counts only when both its name and its number are non-empty; for example, name1
        // set with number1 empty and slots 2 and 3 blank returns false.
        return (!Util.isNullOrEmpty(name1) && !Util.isNullOrEmpty(number1)) ||
                (!Util.isNullOrEmpty(name2) && !Util.isNullOrEmpty(number2)) ||
                (!Util.isNullOrEmpty(name3) && !Util.isNullOrEmpty(number3));
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UpdateContactView updateContactView) {
        String tag = updateContactView.getTag();
        // Name and number are read again from preferences, which WizardActivity committed before
        // posting, rather than taken from the event.
        String name = getActivity().getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE).getString("CONTACT_NAME" + tag, "");
        String number = getActivity().getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE).getString("CONTACT_NUMBER" + tag, "");
        // A tag other than "1", "2" or "3" updates no view, but the sticky event is still removed
        // below.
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

        // Removing the sticky event stops it from being delivered and applied again on the next
        // onStart registration.
        EventBus.getDefault().removeStickyEvent(UpdateContactView.class);
    }

    private void saveContact(String name, String number, String tag) {
        SharedPreferences.Editor sharedPreferencesEdit = getActivity().getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE).edit();
        sharedPreferencesEdit.putString("CONTACT_NAME" + tag, name);
        sharedPreferencesEdit.putString("CONTACT_NUMBER" + tag, number);
        // commit writes synchronously, so a later checkIfContactPresent on the next tap already
        // sees these values.
        sharedPreferencesEdit.commit();
    }

    private void updateUI() {
        SharedPreferences sharedPreferences = Objects.requireNonNull(getActivity()).getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE);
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
}
