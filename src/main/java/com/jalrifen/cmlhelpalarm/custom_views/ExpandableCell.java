/*
 * A collapsible cell whose title and scrollable body are filled from string resources chosen by
 * the view's tag. Tapping the title area flips isVisible, which shows or hides the body and swaps
 * the arrow image. The tag set in XML can be read in bindViews because the superclass constructor
 * has already run.
 */
package com.jalrifen.cmlhelpalarm.custom_views;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evlemex.festyvent.tools.Text;
import com.jalrifen.cmlhelpalarm.R;

public class ExpandableCell extends LinearLayout
{
    private Text content;
    private Text title;
    private ImageView arrow;
    private RelativeLayout titleWrapper;

    /**
     * Starts false, so the first tap on the title shows the body.
     */
    private boolean isVisible = false;

    private Context mContext;
    private LayoutInflater layoutInflater;

    public ExpandableCell(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        inflate();
        bindViews();
    }

    public ExpandableCell(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mContext = context;
        inflate();
        bindViews();
    }

    private void inflate() {
        if (layoutInflater == null)
        {
            layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        layoutInflater.inflate(R.layout.expandable_cell, this, true);
    }

    private void bindViews()
    {
        content = findViewById(R.id.content_text);
        arrow = findViewById(R.id.arrow);
        title = findViewById(R.id.title);
        titleWrapper = findViewById(R.id.title_wrapper);

        titleWrapper.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The collapsed state shows arrow_downwards and the expanded state shows
                // arrow_left; the flag flips only after the views have changed.
                if (isVisible)
                {
                    arrow.setImageDrawable(mContext.getDrawable(R.drawable.arrow_downwards));
                    content.setVisibility(GONE);
                }
                else
                {
                    arrow.setImageDrawable(mContext.getDrawable(R.drawable.arrow_left));
                    content.setVisibility(VISIBLE);
                }
                isVisible = !isVisible;
            }
        });

        // Lets the body text scroll inside its own bounds when it is longer than the view.
        content.setMovementMethod(new ScrollingMovementMethod());

        // The view's tag selects which title/content pair is shown
        switch ((String) getTag())
        {
            // A tag other than "1", "2" or "3" matches no case, so the title and content keep
            // whatever the layout gives them.
            case "1":
                String title1 = mContext.getString(R.string.expandable_title_1);
                String content1 = mContext.getString(R.string.expandable_content_1);
                title.setText(title1);
                content.setText(content1);
                break;
            case "2":
                String title2 = mContext.getString(R.string.expandable_title_2);
                String content2 = mContext.getString(R.string.expandable_content_2);
                title.setText(title2);
                content.setText(content2);
                break;
            case "3":
                String title3 = mContext.getString(R.string.expandable_title_3);
                String content3 = mContext.getString(R.string.expandable_content_3);
                title.setText(title3);
                content.setText(content3);
                break;
        }
    }
}
