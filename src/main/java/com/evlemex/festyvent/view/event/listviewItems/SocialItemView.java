/*
 * Binds one social post to a timeline row. The constructor inflates the row's children and caches
 * them, and setItem then fills them from a SocialItem. setItem writes the post time, loads or
 * hides the main image, and picks the network icon and handle visibility from the item's icon
 * value. It then applies the custom font when one is configured, and shows or hides the text
 * block. The image, icon, handle and text parts each set their visibility both ways, so a refilled
 * row does not keep them from the previous item.
 */
package com.evlemex.festyvent.view.event.listviewItems;

import android.content.Context;
import android.graphics.Typeface;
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
import com.evlemex.festyvent.model.social.SocialItem;
import com.evlemex.festyvent.tools.SquareImageView;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SocialItemView extends RelativeLayout {

    ImageView mImageView;
    ImageView mSmallImage;
    LinearLayout mTextLay;
    Text mText;
    Text mTextHandle;
    Text mPostTime;

    public SocialItemView(Context c) {
        this(c, null);
    }

    public SocialItemView(Context c, AttributeSet attrs) {
        this(c, attrs, 0);
    }

    public SocialItemView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        // Inflates the row layout into this view with attachToRoot true, so setupChildren can find
        // the children by id straight afterwards; running the lookups before this would find
        // nothing.
        LayoutInflater.from(c)
            .inflate(R.layout.adapter_timeline_list_item_social, this, true);
        setupChildren();
    }

    /**
     * Inflates the wrapper layout under parent without attaching it, so the caller adds it; the
     * wrapper's root must itself be a SocialItemView or the cast fails.
     */
    public static SocialItemView inflate(ViewGroup parent) {
        SocialItemView view =
            (SocialItemView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_timeline_list_item_social_wrapper, parent, false);
        return view;
    }

    private void setupChildren() {
        mPostTime = (Text) findViewById(R.id.times_list_item_hour);
        mPostTime.makeBold();
        // The view at this id must be a SquareImageView, though the field holds it as a plain
        // ImageView.
        mImageView = (SquareImageView) findViewById(R.id.timeline_list_item_image);
        mSmallImage = (ImageView) findViewById(R.id.timiline_media_list_thumbnail);
        mText = (Text) findViewById(R.id.timeline_list_item_text);
        mTextHandle = (Text) findViewById(R.id.timeline_list_item_text_handle);
        mTextLay = (LinearLayout) findViewById(R.id.timeline_list_item_text_layout);
    }

    public void setItem(SocialItem item) {


        Calendar cal = Calendar.getInstance();
        cal.setTime(item.getDate());
        // Builds a two-line stamp with the weekday and day over the time. For example, a Friday
        // the 5th at 14:30 gives "Fri 05" over "14:30" in an English locale.
        SimpleDateFormat df = new SimpleDateFormat("EE dd'\n'HH:mm");
        String formattedDate = df.format(cal.getTime());
        // When the device uses 12-hour time the stamp is rebuilt with h:mma, so the same post
        // shows "Fri 05" over "2:30PM".
        if (!DateFormat.is24HourFormat(getContext())) {
            formattedDate = new SimpleDateFormat("EE dd'\n'h:mma").format(cal.getTime());
        }

        mPostTime.setText(formattedDate);

        // Stops any image load still pending for this view from an earlier item, so it cannot
        // finish into the row after the new image is chosen.
        ImageLoader.getInstance().cancelDisplayTask(mImageView);
        // A null or empty image URL hides the image view entirely instead of leaving the old
        // picture in place.
        if (item.getImage() != null && item.getImage().length() > 0) {
            mImageView.setVisibility(VISIBLE);
            CustomImageWrapper.displayImage(item.getImage(), mImageView, true);
        } else {
            mImageView.setVisibility(GONE);
        }


        // Only "twitter" shows the handle. Any other icon value clears the icon and hides the
        // handle.
        switch (item.getIcon()){
            case "twitter":
                mSmallImage.setImageResource(R.drawable.timeline_twitter);
                mTextHandle.setText(item.getHandle());
                mTextHandle.makeBold();
                mTextHandle.setVisibility(VISIBLE);
                break;
            case "fb":
                mSmallImage.setImageResource(R.drawable.timeline_facebook);
                mTextHandle.setVisibility(GONE);
                break;
            case "tumblr":
                mSmallImage.setImageResource(R.drawable.timeline_tumblr);
                mTextHandle.setVisibility(GONE);
                break;
            case "instagram":
                mSmallImage.setImageResource(R.drawable.timeline_instagram);
                mTextHandle.setVisibility(GONE);
                break;
            default:
                Log.e("TimelineListAdapter", "Icon not recognised");
                mSmallImage.setImageDrawable(null);
                mTextHandle.setVisibility(GONE);
                break;
        }

        // The font is applied only when the customFontName resource is non-empty. The regular file
        // goes to the post text and the bold file to the handle, both looked up in assets as the
        // name plus a suffix.
        if(getResources().getString(R.string.customFontName)!=null && !getResources().getString(R.string.customFontName).equals("")) {
            mText.setTypeface(Typeface.createFromAsset(getResources().getAssets(), getResources().getString(R.string.customFontName) + "-Regular.ttf"));
            mTextHandle.setTypeface(Typeface.createFromAsset(getResources().getAssets(), getResources().getString(R.string.customFontName) + "-Bold.ttf"));
        }
        // The text is parsed as HTML, and with no text the whole text layout is hidden, not just
        // the text view.
        if (item.getText() != null && item.getText().length() > 0) {
            mText.setText(Html.fromHtml(item.getText()));
            mTextLay.setVisibility(VISIBLE);
        } else {
            mTextLay.setVisibility(GONE);
        }
    }

}
