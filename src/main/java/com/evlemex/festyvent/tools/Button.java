/*
 * A button that replaces its typeface with a font loaded from assets during construction. All
 * three constructors store the context and call init. A bold typeface from XML selects the
 * "-Bold.ttf" file and anything else selects "-Regular.ttf". The customFontName string is the path
 * prefix when it is non-empty; otherwise the bundled Open Sans files are used.
 */
package com.evlemex.festyvent.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.evlemex.festyvent.R;

public class Button extends AppCompatButton {
    Context context;
    public Button(Context context) {
        super(context);

        this.context = context;

        init(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        init(context);
    }

    public Button(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        init(context);
    }

    private void init(Context context){
        // The layout editor preview keeps the default typeface.
        if (!isInEditMode()) {
            // Only exact BOLD picks the bold file; BOLD_ITALIC gets the regular one.
            if(getTypeface()!= null && getTypeface().getStyle() == Typeface.BOLD){
                if(getResources().getString(R.string.customFontName) != null && !getResources().getString(R.string.customFontName).equals("")){
                    // A prefix of "fonts/Roboto" loads "fonts/Roboto-Bold.ttf". createFromAsset
                    // throws a RuntimeException when the file is missing.
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(),getResources().getString(R.string.customFontName) +"-Bold.ttf"));
                } else {
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(),"open-sans/OpenSans-Bold.ttf"));
                }
            } else {
                if(getResources().getString(R.string.customFontName) != null && !getResources().getString(R.string.customFontName).equals("")){
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(),getResources().getString(R.string.customFontName) +"-Regular.ttf"));
                } else {
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(),"open-sans/OpenSans-Regular.ttf"));
                }
            }
        }
    }
}
