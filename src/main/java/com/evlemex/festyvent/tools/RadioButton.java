/*
 * Radio button that swaps its typeface for a font file loaded from the app's assets, choosing the
 * bold or regular file to match its current style.
 */
package com.evlemex.festyvent.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.evlemex.festyvent.R;

public class RadioButton extends AppCompatRadioButton {
    public RadioButton(Context context) {
        super(context);
        init(context);
    }

    public RadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Asset loading is skipped in the layout editor's preview.
        if (!this.isInEditMode()) {
            Typeface face = null;
            // Bold is picked only when the current typeface exists and its style is exactly BOLD;
            // anything else, bold-italic included, gets the regular file. A non-empty
            // customFontName is a file prefix, so a name N loads N-Bold.ttf or N-Regular.ttf. An
            // empty name falls back to the bundled Open Sans files.
            if ((this.getTypeface()!= null) && (this.getTypeface().getStyle()== Typeface.BOLD)) {
                if (!this.getResources().getString(R.string.customFontName).equals("")) {
                    face = Typeface.createFromAsset(this.getContext().getAssets(), this.getResources().getString(R.string.customFontName) + "-Bold.ttf");
                }else {
                    face = Typeface.createFromAsset(this.getContext().getAssets(), "open-sans/OpenSans-Bold.ttf");
                }
            } else {
                if (!this.getResources().getString(R.string.customFontName).equals("")) {
                    face = Typeface.createFromAsset(this.getContext().getAssets(), this.getResources().getString(R.string.customFontName) + "-Regular.ttf");
                } else {
                    face = Typeface.createFromAsset(this.getContext().getAssets(), "open-sans/OpenSans-Regular.ttf");
                }
            }
            this.setTypeface(face);
        }
    }
}
