/*
 * Holds the single genre label of a genre filter item, looked up by id once so GenresAdapter can
 * rebind it.
 */
package com.evlemex.festyvent.view.custom_adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.Text;

class GenreViewHolder extends RecyclerView.ViewHolder {

    protected Text textView;


    public GenreViewHolder(View itemView) {
        super(itemView);


        textView = (Text) itemView.findViewById(R.id.genre_text_view);


    }

}
