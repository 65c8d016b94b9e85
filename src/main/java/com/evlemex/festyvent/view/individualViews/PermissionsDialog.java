/*
 * A Dialog whose text, button labels and click handlers depend on a type string set by setType.
 * onCreate reads that type when the content is first built. "NEAREST", "PUSH" and "NOTIFICATIONS"
 * only set text and labels, so the caller must attach handlers to the public ok and gotoSettings
 * buttons. "ENABLE_GPS" makes both buttons cancel the dialog. A null or any other type makes ok
 * cancel and gotoSettings open this app's details screen in system settings.
 */
package com.evlemex.festyvent.view.individualViews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.Button;
import com.evlemex.festyvent.tools.Text;

public class PermissionsDialog extends Dialog {

    Context context;
    public Button ok;
    public Button gotoSettings;
    private String type;
    private Text text;

    public PermissionsDialog(Context context) {
        super(context);
        this.context = context;
    }

    public PermissionsDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    protected PermissionsDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_go_to_settings_dialog);

        // Touching outside does not close the dialog, so it closes only through the buttons or the
        // back key.
        setCanceledOnTouchOutside(false);
        ok = (Button) findViewById(R.id.permission_ok);
        gotoSettings = (Button) findViewById(R.id.permission_settings);

        text = (Text) findViewById(R.id.permissions_text);

        // type is compared exactly, so a different case such as "nearest" falls through to the
        // default branch.
        if (type != null && type.equals("NEAREST")) {
            text.setText(context.getResources().getString(R.string.permissions_go_to_settings_location));
            ok.setText("YES");
            gotoSettings.setText("NO");
        } else if (type != null && type.equals("ENABLE_GPS")) {
            text.setText(context.getResources().getString(R.string.enable_gps));
            ok.setText("OK");
            gotoSettings.setText("CANCEL");
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancel();
                }
            });
            gotoSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancel();
                }
            });
        } else if (type != null && type.equals("PUSH")) {
            text.setText("Go to settings to disable push notifications");
            ok.setText("CANCEL");
        } else if (type != null && type.equals("NOTIFICATIONS")) {
            text.setText("Go to settings to allow notifications");
            ok.setText("CANCEL");
        } else {
            text.setText(context.getResources().getString(R.string.permissions_go_to_settings));
            ok.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancel();
                }
            });
            gotoSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.getPackageName(), null));
                    // The stored context may not be an Activity, and FLAG_ACTIVITY_NEW_TASK lets
                    // startActivity run from it anyway.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Has to be called before the dialog is first shown. onCreate reads type only once, so a later
     * call does not change content that is already built.
     */
    public void setType(String type) {
        this.type = type;
    }
}
