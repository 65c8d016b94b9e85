/*
 * Binds one social post to the newer timeline row layout, filling a sender name, network logo,
 * date line, HTML description and optional image from a SocialItem. The constructor inflates the
 * row and caches its children, and setItem then sets each part, hiding the description and image
 * when the item has none. The sender name is written several times in turn, so the last source
 * that applies wins: first the default name, then a Twitter handle, then the item's own name.
 */
package com.evlemex.festyvent.view.event.listviewItems;

import android.content.Context;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.social.SocialItem;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

public class SocialNewItemView extends RelativeLayout {

    private Text name;
    private Text description;

    private Text time;
    private ImageView logo;
    private LinearLayout contentWrapper;
    private ImageView imageView;

    public SocialNewItemView(Context c) {
        this(c, null);
    }

    public SocialNewItemView(Context c, AttributeSet attrs) {
        this(c, attrs, 0);
    }

    public SocialNewItemView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        LayoutInflater.from(c)
                .inflate(R.layout.adapter_timeline_list_item_social_new, this, true);
        setupChildren();
    }

    /**
     * Returns an unattached row from the wrapper layout, whose root must be a SocialNewItemView or
     * the cast fails.
     */
    public static SocialNewItemView inflate(ViewGroup parent) {
        SocialNewItemView view =
                (SocialNewItemView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_timeline_list_item_social_new_wrapper, parent, false);
        return view;
    }

    private void setupChildren() {
        name = (Text) findViewById(R.id.social_name);
        description = (Text) findViewById(R.id.social_description);
        time = (Text) findViewById(R.id.social_time);
        logo = (ImageView) findViewById(R.id.social_icon);
        contentWrapper = (LinearLayout) findViewById(R.id.social_content_wrapper);
        imageView = (ImageView) findViewById(R.id.social_image);
    }

    public void setItem(SocialItem item) {

        Programme p = EventBus.getDefault().getStickyEvent(Programme.class);

        Calendar cal = Calendar.getInstance();
        cal.setTime(item.getDate());
        // The date and the time are formatted separately and then joined. For example, 14:30 on 5
        // July gives "05 July at 14:30" in an English locale.
        SimpleDateFormat df = new SimpleDateFormat("dd MMMM");
        String dayOfMonth = df.format(cal.getTime());

        SimpleDateFormat dfHour = new SimpleDateFormat("HH:mm");
        String hourOfDay = dfHour.format(cal.getTime());
        String formattedDate =  dayOfMonth + " at " + hourOfDay;

        // On 12-hour devices the whole string is rebuilt with h:mma, so the same post reads "05
        // July at 2:30PM".
        if (!DateFormat.is24HourFormat(getContext())) {
            hourOfDay = new SimpleDateFormat("dd MMMM").format(cal.getTime())+" at "+(new SimpleDateFormat("h:mma").format(cal.getTime()));
            formattedDate = hourOfDay;
        }

        if(!formattedDate.isEmpty()) {
            time.setText(formattedDate);
        }

        if (item.getText() != null && item.getText().length() > 0) {
            description.setText(Html.fromHtml(item.getText()));
            description.setVisibility(VISIBLE);
        } else {
            description.setVisibility(GONE);
        }

        // Cancels any image load still pending for this view from an earlier item before deciding
        // whether to show a new image.
        ImageLoader.getInstance().cancelDisplayTask(imageView);

        if (item.getImage() != null && !item.getImage().isEmpty()) {
            imageView.setVisibility(VISIBLE);
            CustomImageWrapper.displayImage(item.getImage(), imageView, true);
        } else {
            imageView.setVisibility(GONE);
        }

        // The fallback name comes from the fbDefaultName string resource. The app configuration's
        // value replaces it only when both the configuration and that field are non-null.
        AppConfigurations appConf = Utils.getConf();
        String defaultName = getResources().getString(R.string.fbDefaultName);
        if(appConf != null){
            if(appConf.fbDefaultName != null) {
                defaultName = appConf.fbDefaultName;
            }
        }

        name.setText(defaultName);

        switch (item.getIcon()) {
            case "twitter":
                if(item.getHandle() != null) {
                    // Splits the handle at @ and drops the last character of the part after it.
                    // For example, "(@festy)" yields ["(", "festy)"] and then "festy". A handle
                    // without @ leaves the default name in place.
                    String[] handlearray = item.getHandle().split("@");
                    if(handlearray.length >= 2) {
                        String newhandle = handlearray[1].substring(0, handlearray[1].length() - 1);
                        name.setText(newhandle);
                    }
                }
                logo.setImageResource(R.drawable.timeline_twitter);
                break;
            case "fb":
                logo.setImageResource(R.drawable.timeline_facebook);
                break;
            case "instagram":
                logo.setImageResource(R.drawable.timeline_instagram);
                break;
            // A hashtag item reuses the Twitter logo but keeps the default name.
            case "hashtag":
                logo.setImageResource(R.drawable.timeline_twitter);
                break;
            // An unknown icon clears the logo.
            default:
                Log.e("TimelineListAdapter", "Icon not recognised");
                logo.setImageDrawable(null);
                break;
        }

        // Runs after the switch, so a non-empty item name overrides both the default name and the
        // Twitter handle.
        if(item.getName() != null && !item.getName().isEmpty()) {
            name.setText(item.getName());
        }

    }

}
