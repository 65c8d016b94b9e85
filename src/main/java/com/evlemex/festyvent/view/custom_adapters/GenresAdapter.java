/*
 * Shows a list of genres where tapping a label toggles its Genre's selected flag, calls the
 * OnGenreItemClick callback and rebinds every row. Selected genres draw white text on a black fill
 * with a white border, and unselected ones the reverse. The context must be an Activity, because
 * binding reads the display width through its window manager to size each label to a third of the
 * screen.
 */
package com.evlemex.festyvent.view.custom_adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.custom_serializable_models.Genre;

import java.util.ArrayList;

public class GenresAdapter extends RecyclerView.Adapter<GenreViewHolder> {


    private ArrayList<Genre> data;
    private Context context;
    private OnGenreItemClick genreClick;


    public GenresAdapter(ArrayList<Genre> data, Context context, OnGenreItemClick genreClick) {
        this.data = data;
        this.context = context;
        this.genreClick = genreClick;
    }

    /**
     * Mutates the Genre object held in data, then rebinds every row.
     */
    public void setSelected(int position, boolean isSelected) {
        getItem(position).setSelected(isSelected);
        notifyDataSetChanged();
    }

    public void setData(ArrayList<Genre> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public Genre getItem(int position) {
        return data.get(position);
    }

    @Override
    public GenreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.genre_filter_item, parent, false);
        return new GenreViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(GenreViewHolder holder, int position) {
        final Genre genre = data.get(position);
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag changes before the callback runs, so the callback sees the new
                // selection state.
                genre.setSelected(!genre.isSelected());
                genreClick.onItemClick();
                notifyDataSetChanged();
            }
        });
        holder.textView.setText(genre.getGenre());
        holder.textView.setTextColor(genre.isSelected() ? Color.WHITE : Color.BLACK);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Screen width minus 20px, split three ways; a 1080px-wide display gives (1080 - 20) / 3 =
        // 353px per label.
        int width = (displayMetrics.widthPixels - 2 * 10) / 3;
        holder.textView.setWidth(width);
        // The cast needs the label's background to be a GradientDrawable; stroke and fill are
        // changed on it directly.
        GradientDrawable border = (GradientDrawable) holder.textView.getBackground();
        border.setStroke(2, genre.isSelected() ? Color.WHITE : Color.BLACK);
        border.setColor(genre.isSelected() ? Color.BLACK : Color.WHITE);

    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
