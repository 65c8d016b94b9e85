/*
 * Lays out an information page where the first model uses a header layout and every later model a
 * card with title, description, optional image and optional buttons. Only buttons whose type is
 * "LOCATION" are created, as 40dp navigation icons that pass the button's tag to the listener
 * given at construction. Both holders clear the image when a model has none, so a reused view does
 * not keep an earlier image. Both style the description with 0.07em letter spacing and 0.6dp extra
 * line spacing.
 */
package com.evlemex.festyvent.view.custom_adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.InformationPageModel;
import com.evlemex.festyvent.tools.Button;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;

import java.util.List;

public class InformationPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<InformationPageModel> items;
    private LayoutInflater inflater;
    private OnNavigationButtonClickListener listener;

    /**
     * Receives the tag of the tapped navigation button.
     */
    public interface OnNavigationButtonClickListener {

        public void onButtonClick(String queryTag);

    }

    public InformationPageAdapter(Context context, List<InformationPageModel> items, OnNavigationButtonClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 comes only from position 0, so exactly one header holder is bound per list.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.adapter_information_page_header, parent, false);
            return new FirstCellHolder(view);
        } else {
            View view = inflater.inflate(R.layout.adapter_information_page, parent, false);

            return new CellHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Unlike a list with a synthetic header row, every position here, including 0, maps
        // straight to items.
        InformationPageModel item = items.get(position);
        if (getItemViewType(position) == 0) {
            ((FirstCellHolder) holder).bindCell(item);
        } else {
            CellHolder cellHolder = (CellHolder) holder;
            cellHolder.bindCell(context, item, listener);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    class CellHolder extends RecyclerView.ViewHolder {

        Text titleTextView;
        Text descriptionTextView;
        ImageView imageView;
        LinearLayout buttonsLinearLayout;


        CellHolder(View itemView) {
            super(itemView);
            titleTextView = (Text) itemView.findViewById(R.id.title);
            descriptionTextView = (Text) itemView.findViewById(R.id.description);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            buttonsLinearLayout = (LinearLayout) itemView.findViewById(R.id.buttons);
        }

        void bindCell(Context context, InformationPageModel item, final OnNavigationButtonClickListener listener) {
            titleTextView.setText(item.getTitle());
            descriptionTextView.setLetterSpacing(0.07F);
            descriptionTextView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0.6f, context.getResources().getDisplayMetrics()), 1);
            descriptionTextView.setText(item.getDescription());
            if (item.getImage() != null && !item.getImage().isEmpty()) {
                CustomImageWrapper.displayImage(item.getImage(), imageView);
            } else {
                imageView.setImageDrawable(null);
            }
            // Hidden first so a card without buttons never shows buttons from a previous bind; old
            // buttons are removed only when new ones are added.
            buttonsLinearLayout.setVisibility(View.GONE);
            if (item.getButtons() != null && item.getButtons().size() > 0) {
                buttonsLinearLayout.removeAllViews();
                buttonsLinearLayout.setVisibility(View.VISIBLE);
                for (InformationPageModel.ButtonModel buttonModel : item.getButtons()) {
                    Button button = createButton(context, buttonModel, listener);
                    // Non-location buttons yield null and are skipped, so a card with only such
                    // buttons shows an empty, visible container.
                    if (button != null) {
                        buttonsLinearLayout.addView(button);
                    }
                }
            }
        }

        private Button createButton(Context context, final InformationPageModel.ButtonModel buttonModel, final OnNavigationButtonClickListener listener) {
            // The type match is exact and case-sensitive; a null type also produces no button.
            if (buttonModel.getType() != null && buttonModel.getType().equals("LOCATION")) {
                Button button = new Button(context);

                // A 40dp square with side margins of a third of it; at density 2 that is 80px with
                // 26px margins.
                int sizeInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(sizeInPx, sizeInPx);
                int margin = sizeInPx / 3;
                layoutParams.setMarginEnd(margin);
                layoutParams.setMarginStart(margin);
                button.setLayoutParams(layoutParams);
                button.setBackground(context.getDrawable(R.drawable.icon_navigation));
                // Without a listener the icon is still shown but taps do nothing.
                if (listener != null) {
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            listener.onButtonClick(buttonModel.getTag());
                        }

                    });
                }
                return button;
            } else {
                return null;
            }
        }
    }

    /**
     * Header card for position 0; it has no button row.
     */
    class FirstCellHolder extends RecyclerView.ViewHolder {

        Text titleTextView;
        Text descriptionTextView;
        ImageView imageView;


        FirstCellHolder(View itemView) {
            super(itemView);
            titleTextView = (Text) itemView.findViewById(R.id.title);
            descriptionTextView = (Text) itemView.findViewById(R.id.description);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
        }

        void bindCell(InformationPageModel item) {
            titleTextView.setText(item.getTitle());
            descriptionTextView.setLetterSpacing(0.07F);
            // Reads the outer adapter's context because this bindCell receives none, which relies
            // on this holder being an inner class.
            descriptionTextView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0.6f, InformationPageAdapter.this.context.getResources().getDisplayMetrics()), 1);
            descriptionTextView.setText(item.getDescription());
            if (item.getImage() != null && !item.getImage().isEmpty()) {
                CustomImageWrapper.displayImage(item.getImage(), imageView);
            } else {
                imageView.setImageDrawable(null);
            }
        }
    }
}
