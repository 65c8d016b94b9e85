/*
 * Shows a popup with a version line and about text, and lets the user close it with a done button
 * or a touch outside. In the gold build the heading is hidden and the content is replaced by
 * gold-specific text. newInstance creates the dialog with an empty argument bundle. onCreateView
 * inflates the layout and sets up the window, and onResume then resizes the window.
 */
package com.evlemex.festyvent.view.individualViews;

import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.Text;

public class AboutDialog extends DialogFragment {

    private Text tvDialogHeading, tvDialogContent;

    public static AboutDialog newInstance() {

        AboutDialog d = new AboutDialog();

        Bundle args = new Bundle();
        d.setArguments(args);
        return d;
    }

    /**
     * Builds the result from the manifest label resource, a space and the package's versionName.
     * If the package lookup fails, versionName stays "" and the result ends with a trailing space.
     */
    private static String getApplicationName(Context context) {
        int stringId = context.getApplicationInfo().labelRes;

        String versionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Couldn't get version.
        }

        return context.getString(stringId) + " " + versionName;
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the fixed popup size from the dimension resources is applied
        // again each time the dialog comes back.
        super.onResume();

        int width = getResources().getDimensionPixelSize(R.dimen.popup_width);
        int height = getResources().getDimensionPixelSize(R.dimen.popup_height);
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_about, container, true);

        // requestFeature only works before the window content is set, which for a DialogFragment
        // happens after onCreateView returns, so it must stay here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);

        final TextView tvVersion = (Text) rootView.findViewById(R.id.about_version);
        tvDialogHeading = (Text) rootView.findViewById(R.id.about_dialog_header);
        tvDialogContent = (Text) rootView.findViewById(R.id.about_dialog_content);

        // Gold build: the layout's heading is hidden and its default content text is overwritten.
        if (FestyventApplication.isGoldApp()) {
            tvDialogHeading.setVisibility(View.GONE);
            tvDialogContent.setText(getResources().getString(R.string.gold_app_about_text));
        }

        // The version line comes from a fixed string resource, not from getApplicationName.
        tvVersion.setText(R.string.about_version);

        Button done_button = (Button) rootView.findViewById(R.id.button_done);
        done_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }
}
