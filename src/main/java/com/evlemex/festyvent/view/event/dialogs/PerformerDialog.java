/*
 * A title-less dialog with a transparent window that shows one artist: the name (unless a flag
 * hides it), a header image and a list of that artist's performances. Tapping the header opens a
 * performance screen for the artist, and the close button dismisses the dialog. Both flags follow
 * one rule: a resource boolean is the default, and a non-null value from Utils.getConf() overrides
 * it. The views and the adapter are created in onCreate, so setContent and refreshUser depend on
 * onCreate having run.
 */
package com.evlemex.festyvent.view.event.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.Artist;
import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.tools.AnimateFirstDisplayListener;
import com.evlemex.festyvent.tools.PerformersPerformancesListAdapter;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.event.PerformanceNewViewActivity;
import com.evlemex.festyvent.view.event.PerformanceViewActivity;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class PerformerDialog extends Dialog implements View.OnClickListener{

    /**
     * Used for resources and for starting activities; the adapter also receives it.
     */
    Context context;
    Artist artist;

    RelativeLayout layout;
    ImageView dialog_item_bgn;
    ImageView dialog_item_close;
    Text dialog_item_title;
    ListView dialog_list;
    PerformersPerformancesListAdapter performersPerformancesListAdapter;
    // animate first
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    /**
     * No views are built here; they are looked up in onCreate.
     */
    public PerformerDialog(Context context, Artist artist) {
        super(context);
        this.context = context;
        this.artist = artist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_performer);

        layout = (RelativeLayout) findViewById(R.id.dialog_performers_list_item_layout);
        dialog_item_bgn = (ImageView) findViewById(R.id.dialog_performers_list_item_image);
        dialog_item_close = (ImageView) findViewById(R.id.dialog_performers_list_item_close);
        dialog_item_title = (Text) findViewById(R.id.dialog_performers_list_item_title);
        dialog_list = (ListView) findViewById(R.id.dialog_performers_performances_list);


        layout.setOnClickListener(this);
        dialog_item_close.setOnClickListener(this);
        // Transparent window background, so only the layout's own drawing shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        setContent();
    }

    /**
     * Uses the view fields found in onCreate.
     */
    public void setContent(){

        // A non-null config value wins in either direction, so a config false shows the name even
        // if the resource says to hide it.
        boolean hideArtistNameOnDialog = context.getResources().getBoolean(R.bool.hidePerformanceName);
        AppConfigurations conf =  Utils.getConf();
        if (conf !=null){
            Boolean configHideArtistNameOnDialog = conf.hidePerformanceName;
            if (configHideArtistNameOnDialog != null)
                hideArtistNameOnDialog = configHideArtistNameOnDialog;
        }

        if (hideArtistNameOnDialog) {
            dialog_item_title.setVisibility(View.GONE);
        } else {
            dialog_item_title.setVisibility(View.VISIBLE);
        }

        // The text is set even when the title is hidden.
        dialog_item_title.setText(artist.getName());
        // Prefers the ARTIST_CELL image, then BACKGROUND_IMAGE; if neither exists, the image view
        // keeps what the layout gives it.
        Images image = artist.getImage("ARTIST_CELL");
        if (image == null)
            image = artist.getImage("BACKGROUND_IMAGE");
        if (image != null) {
            CustomImageWrapper.displayImage(image.getUri(), dialog_item_bgn, animateFirstListener);
        }

        performersPerformancesListAdapter = new PerformersPerformancesListAdapter(context, artist, this);
        dialog_list.setAdapter(performersPerformancesListAdapter);

        // Caps the list height at four and a half rows. The row at position 1 is measured with
        // unspecified specs (0, 0), and its height is multiplied by 4.5; for example, a 120px row
        // gives 540px, which leaves half a row visible to show that the list scrolls. With four or
        // fewer rows, the list keeps its layout height.
        if (performersPerformancesListAdapter.getCount() > 4){
            View listItem = performersPerformancesListAdapter.getView(1, null, dialog_list);
            listItem.measure ( 0, 0 );
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (listItem.getMeasuredHeight()*4.5));
            dialog_list.setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_performers_list_item_layout:

                // The same override rule picks between the new and the old performance screen.
                boolean performanceNewViewEnabled = context.getResources().getBoolean(R.bool.performanceNewViewEnabled);
                AppConfigurations conf = Utils.getConf();
                if (conf != null) {
                    Boolean configNewPerformance = conf.performanceNewViewEnabled;
                    if (configNewPerformance != null) {
                        performanceNewViewEnabled = configNewPerformance;
                    }
                }

                Intent intent;
                if(performanceNewViewEnabled){
                    intent =  new Intent(context, PerformanceNewViewActivity.class);
                } else {
                    intent =  new Intent(context, PerformanceViewActivity.class);
                }

                // A new task is needed because the context may not be an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The artist id goes under "performer_id"; the dialog stays open behind the
                // started screen.
                intent.putExtra("performer_id", artist.getId());
                context.startActivity(intent);
                break;
            case R.id.dialog_performers_list_item_close:
                dismiss();
                break;
        }
    }

    /**
     * Delegates to the adapter, so it works only after onCreate has created that adapter.
     */
    public void refreshUser(){
        performersPerformancesListAdapter.refreshUser();
    }
}
