/*
 * Dialog with one text field and cancel and done buttons, set up by initView from each constructor
 * in this order: content, window size, view lookup, listeners. Callers can prefill or read the
 * text, set a hint, switch to email input or show an error on the field. They get the cancel or
 * done choice through a DistancesPanel.OnButtonClick. Taps on the background, cancel and done all
 * hide the soft keyboard, but only the buttons are reported to the listener. The context must be
 * an Activity because getScreenSize casts it.
 */
package com.evlemex.festyvent.view.individualViews;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.ActionCancelOk;
import com.evlemex.festyvent.view.MMDialog;

public class SingleInputDialog extends MMDialog implements View.OnClickListener{

    private RelativeLayout parent;
    private EditText input;
    private Button cancel;
    private Button done;


    private Context context;
    private int screenWidth;
    private int screenHeight;
    private DistancesPanel.OnButtonClick mListener;


    public SingleInputDialog(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public SingleInputDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        initView();
    }

    public SingleInputDialog(Context context, boolean cancelable,
                             DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
        initView();
    }

    @Override
    protected void initView() {

        setContentView(R.layout.dialog_single_input);

        getScreenSize();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window is a centred square of half the screen height; on a 1920 px tall screen that
        // is 960 by 960.
        params.height = screenHeight/2;
        params.width = screenHeight/2;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);

        getUIRefs();
        loadConfigData();
        fillConfigData();
        setListeners();
    }

    @Override
    protected void getUIRefs() {
        parent = (RelativeLayout) findViewById(R.id.dialog_single_input_parent);
        input = (EditText) findViewById(R.id.dialog_single_input_et);
        cancel = (Button) findViewById(R.id.dialog_single_input_btn_cancel);
        done = (Button) findViewById(R.id.dialog_single_input_btn_done);
    }

    @Override
    protected void loadConfigData() {

    }

    @Override
    protected void fillConfigData() {

    }

    @Override
    protected void setListeners() {
        // The background takes clicks so that tapping outside the field can close the keyboard.
        parent.setOnClickListener(this);
        cancel.setOnClickListener(this);
        done.setOnClickListener(this);
    }

    public void setOnClickListener(DistancesPanel.OnButtonClick listener) {
        mListener = listener;
    }

    private void getScreenSize() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
    }

    public String getDialogText(){
        return input.getText().toString();
    }

    public void setDialogText(String text){
        input.setText(text);
    }

    public void setInputHint(String hint){
        input.setHint(hint);
    }

    public void setEmailInputType(){
        // Combines the text class with the email-address variation so the field is flagged for
        // email entry.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no listener registered, taps do nothing at all, including hiding the keyboard on a
        // background tap.
        if(mListener == null) return;
        switch (v.getId()) {
            case R.id.dialog_single_input_btn_cancel:
                // The listener is told first and the keyboard is hidden afterwards.
                mListener.onClick(ActionCancelOk.ACTION_CANCEL);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                break;
            case R.id.dialog_single_input_btn_done:
                mListener.onClick(ActionCancelOk.ACTION_OK);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                break;
            case R.id.dialog_single_input_parent:
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                break;
            default:
                break;
        }
    }

    public void setInputError(String error){
        // Shows the message on the field; a null message clears it.
        input.setError(error);
    }

}
