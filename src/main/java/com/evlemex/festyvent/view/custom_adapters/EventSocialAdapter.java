/*
 * Builds a social feed whose first row is always a header and whose later rows are SocialItems
 * shifted by one position. Each later row's view type is its item type's value, which the four
 * constants map to a sponsor ad view, a header, a social post view or an AdMob slot. Header
 * content comes from the TabOverride passed to setTab. Without one, the header row is left
 * unbound. Tapping a sponsor ad opens one of two performance screens chosen by a flag, and tapping
 * a social post opens its URL with an ACTION_VIEW intent. setItems swaps the list without calling
 * any notify method.
 */
package com.evlemex.festyvent.view.custom_adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.TabOverride;
import com.evlemex.festyvent.model.social.SocialItem;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.event.PerformanceNewViewActivity;
import com.evlemex.festyvent.view.event.PerformanceViewActivity;
import com.evlemex.festyvent.view.event.listviewItems.SocialAdView;
import com.evlemex.festyvent.view.event.listviewItems.SocialNewItemView;

import java.util.ArrayList;

public class EventSocialAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values are matched against SocialItem type values in getItemViewType, so an item whose
     * value is 1 would be handed a header holder and bound as one.
     */
    private static final int SOCIAL_AD_CELL = 0;
    private static final int HEADER_CELL = 1;
    private static final int SOCIAL_CELL = 2;
    private static final int SOCIAL_ADMOB_CELL = 3;
    private LayoutInflater inflater;
    private ArrayList<SocialItem> items;
    private Context context;

    private TabOverride tab;


    public EventSocialAdapter(ArrayList<SocialItem> items, Context context) {
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setTab(TabOverride tab) {
        this.tab = tab;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is reserved for the header; item rows index the list at position minus one,
        // so position 3 binds items[2].
        if (position == 0) {
            return HEADER_CELL;
        } else {
            return items.get(position - 1).getType().getValue();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case SOCIAL_AD_CELL:
                SocialAdView socialAdView = SocialAdView.inflate(parent);
                return new SocialAdViewHolder(socialAdView);
            case HEADER_CELL:
                // Inflated without a parent, so the XML root's layout params are dropped;
                // bindHeaderImage sets width and height itself.
                return new HeaderImageHolder(inflater.inflate(R.layout.fragment_locations_list_image_holder, null));
            case SOCIAL_CELL:
                SocialNewItemView socialNewItemView = SocialNewItemView.inflate(parent);
                return new SocialItemViewHolder(socialNewItemView);
            case SOCIAL_ADMOB_CELL:
                SocialAdView view = SocialAdView.inflate(parent);
                return new SocialAdMobViewHolder(view);
        }
        // Any type value outside the four constants gets no holder.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the position, so each cast matches the holder class that
        // onCreateViewHolder made for that same type.
        switch (getItemViewType(position)) {
            case SOCIAL_AD_CELL:
                SocialAdViewHolder adViewHolder = (SocialAdViewHolder) holder;
                adViewHolder.bind(items.get(position - 1), context);
                break;
            case HEADER_CELL:
                HeaderImageHolder headerImageHolder = (HeaderImageHolder) holder;
                // Without a tab the header keeps whatever its inflated layout shows.
                if (tab != null) {
                    headerImageHolder.bindHeaderImage(tab.getHeaderImage(), tab.getHeaderText(), context);
                }
                break;
            case SOCIAL_CELL:
                SocialItemViewHolder itemViewHolder = (SocialItemViewHolder) holder;
                itemViewHolder.bind(items.get(position - 1), context);
                break;
            case SOCIAL_ADMOB_CELL:
                SocialAdMobViewHolder mobViewHolder = (SocialAdMobViewHolder) holder;
                // The AdMob slot ignores its SocialItem entirely.
                mobViewHolder.bind();
                break;
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header; an empty list still shows the header.
        return items.size() + 1;
    }

    public void setItems(ArrayList<SocialItem> items) {
        this.items = items;
    }

    static class HeaderImageHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private Text description;
        private LinearLayout linearLayout;

        public HeaderImageHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.locations_list_item_header_image);
            description = (Text) itemView.findViewById(R.id.locations_list_item_header_description);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.image_holder_wrapper);
        }

        public void bindHeaderImage(String imageURL, String text, Context context) {
            // Needed because the header view was inflated with no parent and so has no layout
            // params from XML.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(layoutParams);
            // A null URL leaves the image view untouched.
            if (imageURL != null)
                CustomImageWrapper.displayImage(imageURL, imageView);
            if (text != null) {
                description.setText(text);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    description.setLetterSpacing(0.08f);
                }
                // Adds 0.8dp of extra line spacing converted to pixels with multiplier 1; at
                // density 3 that is 2.4px.
                description.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        0.8f, context.getResources().getDisplayMetrics()), 1);
            }
            // Size and colour are applied even when the text is null, so the header label stays
            // styled.
            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            // The colour resource is the default, overridden by a non-null configuration value;
            // Color.parseColor throws on an invalid string.
            String titleColor = context.getResources().getString(R.string.headerTextColor);
            AppConfigurations conf = Utils.getConf();
            if (conf != null && conf.headerTextColor != null) {
                titleColor = conf.headerTextColor;
            }
            description.setTextColor(Color.parseColor(titleColor));
        }
    }

    static class SocialAdViewHolder extends RecyclerView.ViewHolder {

        SocialAdView socialAdView;

        public SocialAdViewHolder(View itemView) {
            super(itemView);
            socialAdView = (SocialAdView) itemView;
        }

        public void bind(final SocialItem socialItem, final Context context) {
            socialAdView.setItem(socialItem);
            socialAdView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is read at tap time, so a configuration change affects later taps
                    // without rebinding.
                    boolean performanceNewViewEnabled = context.getResources().getBoolean(R.bool.performanceNewViewEnabled);
                    AppConfigurations conf1 = Utils.getConf();
                    if (conf1 != null && conf1.performanceNewViewEnabled != null) {
                        performanceNewViewEnabled = conf1.performanceNewViewEnabled;
                    }
                    Intent intent;
                    // Both branches send the same extras and differ only in the activity class
                    // opened.
                    if (performanceNewViewEnabled) {
                        intent = new Intent(context, PerformanceNewViewActivity.class);
                        intent.putExtra("performance_id", socialItem.getStableId());
                        intent.putExtra("type", "sponsor");
                    } else {
                        intent = new Intent(context, PerformanceViewActivity.class);
                        intent.putExtra("performance_id", socialItem.getStableId());
                        intent.putExtra("type", "sponsor");
                    }
                    context.startActivity(intent);
                }
            });
        }
    }

    static class SocialAdMobViewHolder extends RecyclerView.ViewHolder {

        SocialAdView socialAdView;

        SocialAdMobViewHolder(View itemView) {
            super(itemView);
            socialAdView = (SocialAdView) itemView;
        }

        public void bind() {
            socialAdView.setAdmob();
        }
    }

    static class SocialItemViewHolder extends RecyclerView.ViewHolder {

        SocialNewItemView socialNewItemView;

        SocialItemViewHolder(View itemView) {
            super(itemView);
            socialNewItemView = (SocialNewItemView) itemView;
        }

        public void bind(final SocialItem socialItem, final Context context) {
            socialNewItemView.setItem(socialItem);
            socialNewItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any failure, such as a null URL or no app able to open the link, is
                    // swallowed and the tap does nothing.
                    try {
                        String address = socialItem.getUrl();
                        Uri uri = Uri.parse(address);
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(webIntent);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

}
