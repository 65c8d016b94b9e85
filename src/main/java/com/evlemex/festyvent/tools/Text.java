/*
 * A text view that swaps its typeface for asset fonts when constructed. A bold style chosen from
 * XML or the constructor loads the font named by the customFontName string resource with
 * "-Bold.ttf" appended, and any other style uses "-Regular.ttf". When that name is empty, bundled
 * Open Sans is used instead. makeBold, makeItalic and makeLight replace the face later, and the
 * italic and light faces always come from Open Sans.
 */
package com.evlemex.festyvent.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.evlemex.festyvent.R;

public class Text extends AppCompatTextView {
    Context context;

    public Text(Context context) {
        super(context);
        this.context = context;
        init(context);
    }

    public Text(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Text(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void makeBold(){
        Typeface tp = null;
        if(this.getResources().getString(R.string.customFontName) != null && !this.getResources().getString(R.string.customFontName).equals("")) {
            // The asset path is the resource name plus a suffix, so a name of "MyFont" loads
            // "MyFont-Bold.ttf" from the assets root.
            tp = Typeface.createFromAsset(this.getContext().getAssets(), this.getResources().getString(R.string.customFontName) + "-Bold.ttf");
        }else{
            tp = Typeface.createFromAsset(this.getContext().getAssets(),"open-sans/OpenSans-Bold.ttf");
        }
        this.setTypeface(tp);
    }

    public void makeItalic(){
        Typeface tp = Typeface.createFromAsset(this.getContext().getAssets(),"open-sans/OpenSans-Italic.ttf");
        this.setTypeface(tp);
    }

    public void makeLight(){
        Typeface tp = Typeface.createFromAsset(this.getContext().getAssets(),"open-sans/OpenSans-Light.ttf");
        this.setTypeface(tp);
    }

    private void init(Context context) {

        // Skipped in the layout editor preview, where loading assets is not done.
        if (!isInEditMode()) {
            Typeface tf = null;
            // Only the exact BOLD style maps to the bold file. BOLD_ITALIC or ITALIC falls through
            // to the regular font, dropping the italic.
            if (this.getTypeface() != null && this.getTypeface().getStyle() == Typeface.BOLD){
                if(this.getResources().getString(R.string.customFontName) != null && !this.getResources().getString(R.string.customFontName).equals("")) {
                    tf = Typeface.createFromAsset(this.getContext().getAssets(), this.getResources().getString(R.string.customFontName) + "-Bold.ttf");
                }else{
                    tf = Typeface.createFromAsset(this.getContext().getAssets(),"open-sans/OpenSans-Bold.ttf");
                }
            }
                else{
                if(this.getResources().getString(R.string.customFontName) != null && !this.getResources().getString(R.string.customFontName).equals("")) {
                    tf = Typeface.createFromAsset(this.getContext().getAssets(), this.getResources().getString(R.string.customFontName) + "-Regular.ttf");
                }else{
                    tf = Typeface.createFromAsset(this.getContext().getAssets(),"open-sans/OpenSans-Regular.ttf");
                }
            }
            setTypeface(tf);

        }
    }
}
