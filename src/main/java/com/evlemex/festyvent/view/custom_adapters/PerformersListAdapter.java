/*
 * Shows an event's performers as a grid of square artist tiles, with full-width ad tiles mixed in
 * when the tab carries an advertising value. The artist list comes from the event, is turned into
 * cells by setObjects, and is rebuilt by a name search. getItemViewType maps each cell to its enum
 * int, and onCreateViewHolder and onBindViewHolder branch on that int. Tapping an artist image
 * opens one of two performance screens, chosen by a resource flag that remote configuration can
 * override.
 */
package com.evlemex.festyvent.view.custom_adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.TypedEvent;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.Artist;
import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.model.event.TabOverride;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.event.PerformanceNewViewActivity;
import com.evlemex.festyvent.view.event.PerformanceViewActivity;

import java.util.ArrayList;

public class PerformersListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept so name searches are filtered by the same tag the grid was opened with.
     */
    String tag;
    TypedEvent event;
    /**
     * Holds artists and ad cells in display order; setObjects replaces it and every adapter
     * callback indexes into it.
     */
    private ArrayList<PerformersGridCell> objects = new ArrayList<PerformersGridCell>();
    private Context context;
    private LayoutInflater inflater;
    private int height;
    private TabOverride tab;

    /**
     * Swaps the grid contents for the event's name-search results under the stored tag, then
     * redraws everything.
     */
    public void refreshArtistsWithName(String name) {
        setObjects(event.searchArtistsByName(name, tag));
        notifyDataSetChanged();
    }

    /**
     * tab is assigned before setObjects runs, because setObjects reads it to decide whether ad
     * cells are inserted.
     */
    public PerformersListAdapter(Context context, TypedEvent event, int height, String tag, TabOverride tab) {
        this.height = height;
        this.context = context;
        this.event = event;
        this.tag = tag;
        this.tab = tab;

        // A null tag goes to the original lookup; any other tag uses the V2 lookup.
        if(tag == null)
            setObjects(event.getAllArtistsByTag(tag));
        else
            setObjects(event.getAllArtistsByTagV2(tag));

        // The inflater is only used later, when view holders are created, so setting it after
        // setObjects is harmless.
        inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Rebuilds the cell list from scratch. An empty artist list leaves the grid empty, with no
     * ads.
     */
    private void setObjects(ArrayList<Artist> artists) {
        ArrayList<PerformersGridCell> tmp = new ArrayList<PerformersGridCell>();
        // Ads are only possible when the tab exists and its advertising value is non-empty.
        boolean hasAdValue = (tab != null && tab.getAdvertisingUrl() != null && tab.getAdvertisingUrl().length() > 0);
        // Remote configuration may set how many grid rows come before an ad, and 5 is used when it
        // is absent.
        Integer modCount = Utils.getConf() != null ? Utils.getConf().gridRowsBeforeAd : null;
        if(modCount == null)
            modCount = 5;
        objects = new ArrayList<>();
        for(int i=0; i < artists.size(); i++) {

            // Artists sit two per row, so an ad goes in before every 2*modCount-th artist, never
            // before the first. With modCount 5, ads precede artists 10, 20, 30 and so on, which
            // is one ad after every five full rows.
            if(hasAdValue && (i%(2*modCount))==0 && i > 0) {
                objects.add(new PerformersAdCell());
            }

            // Artist is added directly as a grid cell.
            objects.add(artists.get(i));
        }


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View v;
        // The context must be an Activity, because the screen width is read from its window
        // manager.
        if(viewType == PerformersGridCell.ViewTypes.AD.getValue()) {
            v = inflater.inflate(R.layout.performers_grid_ad_item, parent, false);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The ad tile spans the screen width minus 2 pixels.
            int width = displayMetrics.widthPixels-2;
            Resources r = context.getResources();
            // Height is width/1.2 plus 2. On a 1080-pixel screen that gives width 1078 and height
            // (int)898.33+2 = 900.
            v.setLayoutParams(new ViewGroup.LayoutParams(width, (int)(width/1.2)+2));

            vh = new performersGridAdViewHolder(v, context);
        }
        else if(viewType == PerformersGridCell.ViewTypes.ARTIST.getValue()) {
            v = inflater.inflate(R.layout.performers_grid_list_item, parent, false);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // An artist tile is a square, half the screen width, so two fill a row. On a
            // 1080-pixel screen each is 540 by 540.
            int width = displayMetrics.widthPixels/2;

            v.setLayoutParams(new ViewGroup.LayoutParams(width, width));
            vh = new performersGridViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        performersGridViewHolder vh;
        performersGridAdViewHolder advh;
        final Artist currentArtist;

        // Case values follow ViewTypes: 1 is ARTIST, 0 is AD.
        switch (getItemViewType(position)){
            case 1:
                vh = (performersGridViewHolder) holder;
                currentArtist = objects.get(position).getArtist();
                // A missing grid image clears the drawable, so a recycled tile does not keep
                // showing the previous artist's picture.
                Images image = currentArtist.getImage("GRID_ARTIST_IMAGE");
                if(image!=null)
                    CustomImageWrapper.displayImage(image.getUri(), vh.imageView);
                else
                    vh.imageView.setImageDrawable(null);

                // When the customFontName string resource is non-empty, the bold variant is loaded
                // from assets as name + "-Bold.ttf".
                if(context.getResources().getString(R.string.customFontName) != null && !context.getResources().getString(R.string.customFontName).equals(""))
                    vh.textView.setTypeface(Typeface.createFromAsset(context.getResources().getAssets(), context.getResources().getString(R.string.customFontName) + "-Bold.ttf"));

                vh.textView.setText(currentArtist.getName());

                // The resource value is the default, and a non-null remote configuration value
                // overrides it. The text flag below and the new-view flag in the click handler
                // follow the same rule.
                boolean overlayEnabled = context.getResources().getBoolean(R.bool.artistScreenImageOverlayEnabled);
                AppConfigurations conf = Utils.getConf();
                if(conf != null && conf.artistScreenImageOverlayEnabled != null)
                    overlayEnabled = conf.artistScreenImageOverlayEnabled;
                if(!overlayEnabled)
                    vh.overlay.setVisibility(View.INVISIBLE);

                boolean textEnabed = context.getResources().getBoolean(R.bool.artistScreenTextEnabled);
                if(conf != null && conf.artistScreenTextEnabled != null)
                    textEnabed = conf.artistScreenTextEnabled;
                if(!textEnabed)
                    vh.textView.setVisibility(View.INVISIBLE);

                // Only the image takes taps, and it opens the chosen performance screen for this
                // artist.
                vh.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean newViewEnabled = context.getResources().getBoolean(R.bool.performanceNewViewEnabled);
                        AppConfigurations appConf = Utils.getConf();
                        if(appConf != null && appConf.performanceNewViewEnabled != null)
                            newViewEnabled = appConf.performanceNewViewEnabled;

                        Intent intent;
                        if(newViewEnabled)
                            intent = new Intent(context, PerformanceNewViewActivity.class);
                        else
                            intent = new Intent(context, PerformanceViewActivity.class);
                        // The new-task flag is needed because startActivity is called on the
                        // stored context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("performer_id", currentArtist.getId());

                        // The second comma-separated entry of the advertising value is the ad for the detail screen
                        if(tab != null && tab.getAdvertisingUrl() != null && tab.getAdvertisingUrl().length() > 0) {
                            String[] adValues = tab.getAdvertisingUrl().split(",");
                            if(adValues.length > 1)
                                intent.putExtra("ad_url", adValues[1].trim());
                        }
                        context.startActivity(intent);
                    }
                });
                break;
            case 0:
                advh = (performersGridAdViewHolder) holder;
                // Ad cells exist only when the tab's advertising value was non-empty at the last
                // setObjects call. The first comma-separated entry is the grid ad.
                String[] splittedValue = tab.getAdvertisingUrl().split(",");
                // A value made only of commas splits into an empty array, which this check skips.
                if(splittedValue.length > 0)
                    advh.loadAd(splittedValue[0].trim());
                break;
        }

    }

    @Override
    public int getItemViewType(int position) {
        // This int becomes the viewType passed to onCreateViewHolder.
        return objects.get(position).getType().getValue();
    }

    @Override
    public int getItemCount() {
        return objects == null ? 0 : objects.size();
    }
}
