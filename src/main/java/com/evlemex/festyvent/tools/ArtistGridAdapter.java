/*
 * Backs a grid with one ImageView per entry of an image list and loads each URI asynchronously
 * through CustomImageWrapper with one shared listener. Tapping a loaded image opens a title-less
 * dialog that loads the same URI into a larger ImageView and closes on an outside touch. Only the
 * count and the views carry data; getItem and getItemId return constants.
 */
package com.evlemex.festyvent.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class ArtistGridAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<Images> images;
    private Context context;
    /**
     * One listener instance is passed to every load, for grid cells and zoom dialogs alike.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public ArtistGridAdapter(Context context, ArrayList<Images> images){
        this.inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        // The caller's list is kept by reference, so the grid shows later changes to it once the
        // adapter is notified.
        this.images = images;
        this.context = context;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        View rowView = null;

        // Inflates a fresh cell on every call and never reuses the recycled view. The layout's
        // root must be an ImageView, or the cast throws ClassCastException.
        rowView = inflater.inflate(R.layout.fragment_image_gallery1, null, false);
        ImageView imageView = (ImageView)rowView;

        // A null URI leaves the cell blank, with no click handler.
        if(images.get(i).getUri()!=null){
            CustomImageWrapper.displayImage(images.get(i).getUri(), imageView, animateFirstListener);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View viewDialog = inflater.inflate(R.layout.dialog_zoom_image, null);

                    Dialog customDialog = new Dialog(context);
                    // requestFeature must run before setContentView, or the window throws
                    // AndroidRuntimeException.
                    customDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    customDialog.setContentView(viewDialog);

                    ImageView imageViewDialog = (ImageView) viewDialog.findViewById(R.id.imageView);

                    // Reads the list at click time using the captured position.
                    CustomImageWrapper.displayImage(images.get(i).getUri(), imageViewDialog, animateFirstListener);

                    customDialog.show();
                    customDialog.setCanceledOnTouchOutside(true);
                }
            });
        }

        return rowView;
    }
}
