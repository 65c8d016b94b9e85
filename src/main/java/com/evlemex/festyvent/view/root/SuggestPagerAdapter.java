/*
 * Feeds a ViewPager with one page per event in the shared list. Each page shows the event's
 * thumbnail and name, and tapping it opens the event screen. instantiateItem inflates a page and
 * attaches it, destroyItem detaches it, and the page view itself serves as the key the pager
 * matches pages by. updateEvents swaps the list. Because getItemPosition reports every page as
 * gone, that swap makes the pager rebuild all pages. On the icon-adapter side, every page gets the
 * same indicator drawable and an empty title.
 */
package com.evlemex.festyvent.view.root;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.tools.AnimateFirstDisplayListener;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SuggestPagerAdapter extends PagerAdapter implements IconPagerAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Read by getCount and instantiateItem, and replaced by updateEvents.
     */
    ArrayList<Events> events;

    public SuggestPagerAdapter(Context context, ArrayList<Events> events)
    {
        this.context = context;
        this.events = events;
        inflater = LayoutInflater.from(context);
    }


    public void updateEvents(ArrayList<Events> events)
    {
        String message = "Updating with events: " + events.size();
        this.events = events;
        // The pager then asks getItemPosition about each live page, gets POSITION_NONE, destroys
        // them and instantiates new pages from the new list.
        notifyDataSetChanged();
    }

    @Override

    public Object instantiateItem(ViewGroup collection, int position)
    {
        // attachToRoot is false because the page is added to the pager explicitly below.
        View layout = inflater.inflate(R.layout.root_gallery_item, collection, false);
        final ImageView view = (ImageView) layout.findViewById(R.id.tabImageView);
        final Text textView = (Text) layout.findViewById(R.id.tabTextView);
        // The pager only asks for positions below getCount, so position stays within 0 to size
        // minus 1.
        final Events event = events.get(position);

        // With a null thumbnail nothing is loaded and the ImageView keeps the layout's default.
        if (event.getThumbnailImage() != null) {
            CustomImageWrapper.displayImage(event.getThumbnailImage(), view, true);
        }
        // getName must not be null here. An empty name hides the label with INVISIBLE, so it still
        // keeps its space in the layout.
        if (event.getName().isEmpty())
        {
            textView.setVisibility(View.INVISIBLE);
        }
        else
        {
            textView.setText(event.getName());
        }

        // The listener captures this page's event, so it keeps opening that event even after
        // updateEvents replaces the list.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, EventViewActivity.class);
                intent.putExtra("event_id", event.getUid());
                intent.putExtra("event_thumbnail_image", event.getThumbnailImage());
                intent.putExtra("event_image", event.getImage());
                intent.putExtra("event_name", event.getName());
                // Posted sticky so a subscriber that registers after this, such as one in the new
                // activity, still receives it.
                EventBus.getDefault().postSticky(new ApplicationLevel(false));
                context.startActivity(intent);
            }
        });
        ((ViewPager) collection).addView(layout, 0);
        return layout;
    }



    @Override
    public void destroyItem(ViewGroup collection, int position, Object view)
    {

        ((ViewPager) collection).removeView((View) view);
    }



    @Override
    public int getItemPosition(Object object)
    {
        // Every page counts as removed, which forces a full rebuild on each notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public int getCount()
    {

        return events.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {

        // Pages are matched by identity, because instantiateItem returns the view itself as the
        // key.
        return view == object;
    }

    @Override
    public float getPageWidth(int position)
    {

        // 1f makes each page take the full pager width.
        return(1f);
    }

    @Override
    public int getIconResId(int index) {
        // The same selector drawable is returned for every index, so indicator icons differ only
        // by selection state.
        return R.drawable.root_pager_indicator_selector;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }


}
