/*
 * Shows artist links as rows of a name and a favicon. Tapping a row hands the link, its name and
 * the theme colours to WebViewActivity.callUrl. At construction, links are filtered down to those
 * an installed app can view, or whose scheme WebViewActivity.getPackage recognises. A row whose
 * favicon setup throws is hidden.
 */
package com.evlemex.festyvent.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.URL;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.webview.WebViewActivity;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class ArtistLinksListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<URL> urls;
    private Context context;
    private String primaryColor, textColor;

    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public ArtistLinksListAdapter(Context context, ArrayList<URL> urls, String primaryColor, String textColor){
        this.context = context;
        this.urls = urls;
        // Swaps the field for a new filtered list; the loop still walks the caller's list, which
        // is left unchanged.
        this.urls = new ArrayList<>();
        for (URL cUrl: urls) {
            Uri cUri = Uri.parse(cUrl.getLink());
            Intent intent = new Intent(Intent.ACTION_VIEW, cUri);

            // A link stays if either test passes: an activity resolves ACTION_VIEW on its URI, or
            // the helper returns non-null for its scheme.
            if(intent.resolveActivity(context.getPackageManager()) != null || WebViewActivity.getPackage(cUri.getScheme()) != null){
                this.urls.add(cUrl);
            }
        }

        this.primaryColor = primaryColor;
        this.textColor = textColor;

        inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Uses the position itself as the row id.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // Inflates a new row each time instead of reusing the given view. The root must be a
        // LinearLayout for the cast to hold.
        view = inflater.inflate(R.layout.activity_artist_links_item, null);
        final LinearLayout layout = (LinearLayout)view;

        TextView textView = (TextView)view.findViewById(R.id.artist_list_item_links_text);
        ImageView imageView = (ImageView) view.findViewById(R.id.artist_list_item_links_image);

        textView.setText(urls.get(i).getName());

        // If favicon lookup or display throws, the click listener is never attached. The row is
        // collapsed with GONE even though its text was already set.
        try {
            CustomImageWrapper.displayImage(Utils.getFavIcon(urls.get(i).getLink()), imageView);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view1) {
                    // Reads the link and name at click time from the filtered list, by the
                    // captured position.
                    String webUrl = urls.get(i).getLink();
                    String urlName = urls.get(i).getName();

                    WebViewActivity.callUrl(context, webUrl, urlName, primaryColor, textColor);
                }
            });
        } catch (Exception e){
            layout.setVisibility(View.GONE);
        }

        return layout;
    }
}
