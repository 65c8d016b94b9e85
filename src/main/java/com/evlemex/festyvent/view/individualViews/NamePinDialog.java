/*
 * A LinearLayout that works as the body of a text-entry dialog: one EditText and a close button.
 * initView runs protected steps in a fixed order that subclasses may override. The close click is
 * forwarded as ACTION_CLOSE to the listener set through setOnDialogClickListener, and the soft
 * keyboard is hidden. isValid checks the field against a list of disallowed values, which starts
 * empty and can be replaced by setDissalowedValues.
 */
package com.evlemex.festyvent.view.individualViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.ActionCancelOk;
import com.evlemex.festyvent.tools.OnDialogButtonClick;
import com.evlemex.festyvent.tools.TextValidationObject;

import java.util.ArrayList;
import java.util.List;

public class NamePinDialog extends LinearLayout implements View.OnClickListener {
    private OnDialogButtonClick mListener;
    public EditText textField;
    private List<String> dissalowedValues;
    private ImageView btnClose;
    private TextValidationObject validation;

    public NamePinDialog(Context context) {
        super(context);
        initView();
    }

    public NamePinDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public NamePinDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public NamePinDialog(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();

    }

    /**
     * Order matters: getUIRefs must bind btnClose before setListeners uses it, and loadConfigData
     * creates the empty list that isValid relies on.
     */
    protected void initView() {
        LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inf.inflate(R.layout.name_pin_dialog, this);

        getUIRefs();
        loadConfigData();
        fillConfigData();
        setListeners();
    }

    protected void getUIRefs() {
        textField = (EditText) findViewById(R.id.name_pin_dialog_et);
        btnClose = (ImageView) findViewById(R.id.name_pin_dialog_close);
    }

    protected void loadConfigData() {
        dissalowedValues = new ArrayList<String>();
    }

    protected void fillConfigData() {

    }

    protected void setListeners() {
        btnClose.setOnClickListener(this);
    }

    public void setOnDialogClickListener(OnDialogButtonClick l) {
        mListener = l;
    }

    public String getText() {
        return textField.getText().toString();
    }

    public void resetText() {
        textField.setText(null);
        textField.setError(null);
    }

    @Override
    public void onClick(final View v) {
        // With no listener set, the click does nothing, and the keyboard is not hidden either.
        if (mListener != null) {
            final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (v.getId() == R.id.name_pin_dialog_close) {
                mListener.onClick(ActionCancelOk.ACTION_CLOSE);
                imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
            }
        }
    }


    public boolean isValid() {
        // Builds a new TextValidationObject on each call, so it always uses the current field and
        // the current disallowed list.
        validation = new TextValidationObject(textField, dissalowedValues);
        return validation.isValid();
    }

    /**
     * Stores the caller's list reference itself, so later changes the caller makes to that list
     * affect validation.
     */
    public void setDissalowedValues(List<String> lsDisallowedValues) {
        dissalowedValues = lsDisallowedValues;
    }

    public void setEditText(String s) {
        textField.setText(s);
    }

    public void setColors(String color) {

    }
}
