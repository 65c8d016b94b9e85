/*
 * Shows a month divider row in the social timeline, whose only content is a label taken from a
 * SocialItem's text. The constructor inflates the row and caches the label, and inflate builds one
 * from a wrapper layout for a list parent.
 */
package com.evlemex.festyvent.view.event.listviewItems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.social.SocialItem;
import com.evlemex.festyvent.tools.Text;

public class SocialMonthView extends RelativeLayout {

    Text mMonth;

    public SocialMonthView(Context c) {
        this(c, null);
    }

    public SocialMonthView(Context c, AttributeSet attrs) {
        this(c, attrs, 0);
    }

    public SocialMonthView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        LayoutInflater.from(c)
            .inflate(R.layout.adapter_timeline_list_item_month, this, true);
        setupChildren();
    }

    /**
     * The wrapper layout's root must be a SocialMonthView, and the row is returned unattached for
     * the caller to add.
     */
    public static SocialMonthView inflate(ViewGroup parent) {
        SocialMonthView view =
            (SocialMonthView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_timeline_list_item_month_wrapper, parent, false);
        return view;
    }

    private void setupChildren() {
        mMonth = (Text) findViewById(R.id.timeline_list_item_month);
        mMonth.makeBold();
    }

    /**
     * The item's text is shown as plain text, without the HTML parsing used for post rows.
     */
    public void setItem(SocialItem item) {
        mMonth.setText(item.getText());
    }

}
