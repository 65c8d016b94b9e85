/*
 * A dialog fragment that asks for a friend's phone number and reports the outcome to the hosting
 * context. onAttach takes the listener from the context, setLocation stores a LocationLatLon that
 * is handed back unchanged, and onCreateView wires the two buttons. Submit reports TRUE with the
 * typed number, cancel reports FALSE with an empty string, and both then dismiss the dialog.
 */
package com.evlemex.festyvent.view.individualViews;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.LocationLatLon;

/**
 * This dialog for phoneNumber of friend to find
 */
public class FindFriendDialog extends DialogFragment {

    private EditText phoneNumberInput;
    private Button buttonSubmit;
    private Button buttonCancel;
    /**
     * This is passed back as stored in every callback, and is null if setLocation was not called
     * before a button is pressed.
     */
    private LocationLatLon location;

    /**
     * Listener for dialog submit button
     */
    public interface FindFriendDialogListener {
        public void onPhoneNumberSubmit(Boolean accepted, String phoneNumber, LocationLatLon location);
    }
    // Use this instance of the interface to deliver action events
    private FindFriendDialogListener listener;

    public void setLocation(LocationLatLon location) {
        this.location = location;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.dialog_find_friend, container, true);
        // Taps outside the dialog do not close it, and the window background is the rounded_dialog
        // drawable.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
        phoneNumberInput = (EditText) root.findViewById(R.id.find_friend_phone_number);
        buttonSubmit = (Button) root.findViewById(R.id.find_friend_dialog_btn_done);
        buttonCancel = (Button) root.findViewById(R.id.find_friend_dialog_btn_cancel);

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any non-empty text is submitted and is not checked further. An empty field shows
                // the error on the input, moves focus to it and leaves the dialog open.
                if(phoneNumberInput.getText().length() > 0) {
                    listener.onPhoneNumberSubmit(Boolean.TRUE,phoneNumberInput.getText().toString(),location);
                    FindFriendDialog.this.dismiss();
                } else {
                    phoneNumberInput.setError(getString(R.string.find_friend_phone_number_error));
                    phoneNumberInput.requestFocus();
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel still calls the listener, passing FALSE and an empty number, so the host
                // gets a result in both cases.
                listener.onPhoneNumberSubmit(Boolean.FALSE,"",location);
                FindFriendDialog.this.dismiss();
            }
        });

        return root;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The attaching context must implement FindFriendDialogListener. Otherwise the cast
            // fails and is rethrown with a message that names the activity.
            listener = (FindFriendDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement FindFriendDialogListener");
        }
    }
}
