/*
 * Shows one Twitter post by inflating twitter_post_view and filling its text view. setModel passes
 * the post text to setTags, which colors every word starting with '#' or '@' using a
 * ClickableSpan. The span draws blue with no underline, and its onClick does nothing, so the tags
 * are styled only. Every constructor calls init so the child views exist before setModel is used.
 */
package com.evlemex.festyvent.view.individualViews;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.myFestival.TwitterPost;
import com.evlemex.festyvent.tools.Text;

/**
 * Custom view for twitter post
 *
 */
public class TwitterPostView extends LinearLayout {
    private ImageView twIcon;
    private Text twTextView;

    /**
     * Constructor
     *
     * @param context context
     */
    public TwitterPostView(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor
     *
     * @param context context
     * @param attrs   attrs
     */
    public TwitterPostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TwitterPostView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TwitterPostView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflating with this as the root attaches the layout, so the lookups below find the icon and
     * text views.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.twitter_post_view, this);

        twIcon = (ImageView) findViewById(R.id.tw_post_icon);
        twTextView = (Text) findViewById(R.id.tw_post_text);
    }

    /**
     * Set model
     *
     * @param pTwitterPost twitterPost
     */
    public void setModel(TwitterPost pTwitterPost) {
        // Only the post text is used; the icon keeps whatever the layout sets.
        setTags(twTextView, pTwitterPost.getTwText());
    }

    /**
     * Build content
     *
     * @param pTextView  textView
     * @param pTagString tagString
     */
    private void setTags(Text pTextView, String pTagString) {
        final SpannableString s = new SpannableString(pTagString);
        // -1 means no tag is open; a '#' or '@' opens one at its index.
        int startPos = -1;
        // For every # or @
        for (int i = 0; i < pTagString.length(); i++) {
            if (pTagString.charAt(i) == '#' || pTagString.charAt(i) == '@') {
                startPos = i;
                // If space or last character
            } else if (pTagString.charAt(i) == ' ' || (i == pTagString.length() - 1 && startPos != -1)) {
                if (startPos != -1) {
                    if (i == pTagString.length() - 1) {
                        // Moves past the last character so the substring and span include it; for
                        // "go @me" the span becomes [3,6) = "@me". This also ends the loop.
                        i++;
                    }
                    final String tag = pTagString.substring(startPos, i);
                    s.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // A fixed blue with no underline marks tags without making them look
                            // like web links.
                            ds.setColor(Color.parseColor("#33b5e5"));
                            ds.setUnderlineText(false);
                        }
                    }, startPos, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    startPos = -1;
                }
            }
        }
        // Without a movement method, ClickableSpans in a TextView do not receive taps.
        pTextView.setMovementMethod(LinkMovementMethod.getInstance());
        pTextView.setText(s);
    }
}
