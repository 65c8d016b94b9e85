/*
 * Dialog with a spinner, an optional explanation line and cancel and done buttons. Each
 * constructor runs initView, which sets the content, sizes the window from the screen, looks up
 * the views and wires both buttons to this class. The caller fills the spinner with
 * setSpinnerItems and registers a DistancesPanel.OnButtonClick to learn which button was pressed.
 * It reads the chosen string back with getSpinnerValue. The context must be an Activity, since
 * getScreenSize casts it to one.
 */
package com.evlemex.festyvent.view.individualViews;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.ActionCancelOk;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.view.MMDialog;

import java.util.List;

public class SimpleSpinnerDialog extends MMDialog implements View.OnClickListener{
    private Text tvExplanation;
    /**
     * Stays "" until the spinner reports a selection through the listener set in setSpinnerItems.
     */
    private String value = "";
    private Context context;
    private Button cancel;
    private Button done;
    private int screenWidth;
    private int screenHeight;
    /**
     * Called directly in onClick, so it must be set before either button is tapped.
     */
    private DistancesPanel.OnButtonClick mListener;
    private Spinner spinner;

    public SimpleSpinnerDialog(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public SimpleSpinnerDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        initView();
    }

    public SimpleSpinnerDialog(Context context, boolean cancelable,
                               DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
        initView();
    }


    @Override
    protected void initView() {
        setContentView(R.layout.simple_spinner_dialog);
        // The screen size is read before the layout params use it.
        getScreenSize();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Both sides are half the screen height, so a 1920 px tall screen gives a centred 960 by
        // 960 window.
        params.height = screenHeight/2;
        params.width = screenHeight/2;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);

        // Views are looked up before setListeners, which attaches to the button references.
        getUIRefs();
        loadConfigData();
        fillConfigData();
        setListeners();
    }


    @Override
    protected void loadConfigData() {

    }

    @Override
    protected void fillConfigData() {

    }

    @Override
    protected void getUIRefs() {
        spinner = (Spinner)findViewById(R.id.simple_spinner_dialog_spinner);
        cancel = (Button) findViewById(R.id.simple_spinner_dialog_btn_cancel);
        done = (Button) findViewById(R.id.simple_spinner_dialog_btn_done);
        tvExplanation = (Text) findViewById(R.id.simple_spinner_dialog_explanation_tv);
    }

    @Override
    protected void setListeners() {
        cancel.setOnClickListener(this);
        done.setOnClickListener(this);
    }

    private void getScreenSize() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
    }

    public void setOnClickListener(DistancesPanel.OnButtonClick l) {
        mListener = l;
    }

    @Override
    public void onClick(View v) {
        // One listener serves both buttons, so the view id tells which action to report.
        switch (v.getId()) {
            case R.id.simple_spinner_dialog_btn_cancel:
                mListener.onClick(ActionCancelOk.ACTION_CANCEL);
                break;
            case R.id.simple_spinner_dialog_btn_done:
                mListener.onClick(ActionCancelOk.ACTION_OK);
                break;
            default:
                break;
        }
    }

    public void setSpinnerItems(List<String> spinnerItems){
        // Each call replaces both the adapter and the selection listener.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerItems);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinner.setSelection(position);
                // Caches the text of the selected item for getSpinnerValue.
                value = (String) spinner.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    public String getSpinnerValue(){
        return value;
    }

    public void setDescription(String desc){
        tvExplanation.setText(desc);
        // Sets the text and forces the view visible.
        tvExplanation.setVisibility(View.VISIBLE);
    }


}
