/*
 * Sets the font of an AppCompat edit text from the app's assets, once, at construction. Each
 * constructor hands its arguments to the superclass and then calls init.
 */
package com.evlemex.festyvent.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.evlemex.festyvent.R;

/**
 * EditText in the app font, like Text: customFontName + "-Regular.ttf", or Open Sans when that
 * string is empty.
 */
public class MyEditText extends AppCompatEditText {

    public MyEditText(Context context) {
        super(context);
        init();
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // In the layout editor preview, the default typeface is kept.
        if (isInEditMode()) {
            return;
        }
        // A name such as "fonts/Foo" loads the asset "fonts/Foo-Regular.ttf".
        String font = getResources().getString(R.string.customFontName);
        // A null or empty name falls back to the bundled Open Sans asset.
        if (font != null && !font.equals("")) {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), font + "-Regular.ttf"));
        } else {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "open-sans/OpenSans-Regular.ttf"));
        }
    }
}
