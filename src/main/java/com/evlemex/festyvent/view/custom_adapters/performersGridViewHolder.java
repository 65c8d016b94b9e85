/*
 * Holds the image, text and overlay views of one performers grid cell. They are looked up by id
 * once, when the holder is made, so an adapter can bind them without searching the item view
 * again.
 */
package com.evlemex.festyvent.view.custom_adapters;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.Text;

public class performersGridViewHolder extends RecyclerView.ViewHolder {
    protected ImageView imageView;
    protected Text textView;
    protected View overlay;



    public performersGridViewHolder(View itemView) {
        super(itemView);

        imageView = (ImageView) itemView.findViewById(R.id.performers_grid_list_item_image);
        textView = (Text) itemView.findViewById(R.id.performers_grid_list_item_text);
        overlay = itemView.findViewById(R.id.performers_grid_list_item_overlay);

    }
}
