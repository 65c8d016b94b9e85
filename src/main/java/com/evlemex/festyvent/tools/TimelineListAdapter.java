/*
 * Backs a list of social timeline rows with a List of SocialItem and picks a row view class by
 * each item's type. getItemViewType and getViewTypeCount let the list recycle views per type, so
 * getView can cast a recycled view to the class for that type. SOCIAL rows open the item's URL in
 * an outside viewer, AD rows open a performance screen for the item's stable id, ADMOB rows show
 * an ad view, and every other type shows a month row. setObjects swaps the whole list and asks the
 * list to redraw.
 */
package com.evlemex.festyvent.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.social.SocialItem;
import com.evlemex.festyvent.view.event.PerformanceNewViewActivity;
import com.evlemex.festyvent.view.event.PerformanceViewActivity;
import com.evlemex.festyvent.view.event.listviewItems.SocialAdView;
import com.evlemex.festyvent.view.event.listviewItems.SocialMonthView;
import com.evlemex.festyvent.view.event.listviewItems.SocialNewItemView;

import java.util.ArrayList;
import java.util.List;

public class TimelineListAdapter extends BaseAdapter {

    private Context context;
    List<SocialItem> objects = new ArrayList<>();
    String TAGNAME = "EventTimelineAdapter";

    /**
     * The caller's list is kept by reference, so later changes to it show up here, but the list
     * only redraws after notifyDataSetChanged.
     */
    public TimelineListAdapter(Context context, ArrayList<SocialItem> data) {
        this.context = context;
        this.objects = data;
    }

    @Override
    public int getItemViewType(int position) {
        // Android requires this value to lie between zero and getViewTypeCount() minus one, so
        // each ViewTypes value must map into that range.
        return objects.get(position).getType().getValue();
    }

    @Override
    public int getViewTypeCount() {
        // There is one view type per ViewTypes constant, so a recycled view passed to getView
        // always comes from a row of the same type, and that is what lets the casts there succeed.
        return SocialItem.ViewTypes.values().length;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the Integer position itself, not the SocialItem at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // ids come from the items themselves, not from their positions
        return objects.get(position).getStableId();
    }

    @Override
    public boolean hasStableIds() {
        // Tells the list that getItemId values keep identifying the same items across data
        // changes.
        return true;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup parent) {
        RelativeLayout root;
        if (objects.get(pos).getType() == SocialItem.ViewTypes.SOCIAL) {
            root = (SocialNewItemView) view;
            if (root == null) {
                root = SocialNewItemView.inflate(parent);
            }
            ((SocialNewItemView) root).setItem(objects.get(pos));
            // A new listener is set on every bind because it captures pos, so a recycled view
            // opens the URL of its current row and not the row it showed before.
            root.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A null or unparsable URL, or no app able to handle ACTION_VIEW, ends up in
                    // the catch, and the tap then does nothing.
                    try {
                        Uri uri = Uri.parse(objects.get(pos).getUrl());
                        Intent openURL = new Intent(android.content.Intent.ACTION_VIEW, uri);
                        context.startActivity(openURL);

                    } catch (Exception e) {
                        return;
                    }
                }
            });
        } else if (objects.get(pos).getType() == SocialItem.ViewTypes.ADMOB) {
            // The ad is set up only when the view is first inflated, so a recycled view of this
            // type keeps that setup. No click listener is set for this type.
            root = (SocialAdView) view;
            if (root == null) {
                root = SocialAdView.inflate(parent);
                ((SocialAdView) root).setAdmob();
            }

        } else if (objects.get(pos).getType() == SocialItem.ViewTypes.AD) {
            root = (SocialAdView) view;
            if (root == null) {
                root = SocialAdView.inflate(parent);
            }
            ((SocialAdView) root).setItem(objects.get(pos));
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The resource value is the default. It is replaced only when both the
                    // configuration and its performanceNewViewEnabled field are non-null.
                    Boolean performanceNewViewEnabled = context.getResources().getBoolean(R.bool.performanceNewViewEnabled);
                    AppConfigurations conf = Utils.getConf();
                    if(conf != null){
                        if(conf.performanceNewViewEnabled != null){
                            performanceNewViewEnabled = conf.performanceNewViewEnabled;
                        }
                    }
                    Intent intent = null;
                    // Both branches put the same extras, the stable id and type "sponsor". Only
                    // the target activity differs.
                    if(performanceNewViewEnabled){
                        intent = new Intent(context, PerformanceNewViewActivity.class);
                        intent.putExtra("performance_id", objects.get(pos).getStableId());
                        intent.putExtra("type", "sponsor");
                    }else{
                        intent = new Intent(context, PerformanceViewActivity.class);
                        intent.putExtra("performance_id", objects.get(pos).getStableId());
                        intent.putExtra("type", "sponsor");
                    }

                    context.startActivity(intent);
                }
            });
        } else {
            // Any type other than SOCIAL, ADMOB or AD is shown as a month row.
            root = (SocialMonthView) view;
            if (root == null) {
                root = SocialMonthView.inflate(parent);
            }
            ((SocialMonthView) root).setItem(objects.get(pos));
        }
        return root;
    }

    /**
     * Replaces the list reference and redraws. A null list would fail at the next getCount.
     */
    public void setObjects(ArrayList<SocialItem> objects) {
        this.objects = objects;
        this.notifyDataSetChanged();
    }
}
