/*
 * Draws a square avatar bitmap filled with a colour picked at random from a fixed palette. A
 * circle in the same colour is drawn on top, then white initials are centred on it. The initials
 * are the first letters of the first two space-separated words of the name, uppercased, or "*" for
 * a null or blank name.
 */
package com.evlemex.festyvent.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

public class AvatarGenerator {


    /**
     * textSize sets the bitmap's width and height in pixels; the letters are always drawn at size
     * 38.
     */
    public static Bitmap generateAvatarImage(int textSize, String name){
        final String text = getLetters(name);

        Paint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(38);

        textPaint.setColor(Color.WHITE);

        Paint circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        Rect rect = new Rect(0,0, textSize, textSize );
        circlePaint.setColor(randomColor());
        Bitmap myBitmap = Bitmap.createBitmap(textSize, textSize, Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(myBitmap);

        myCanvas.drawRect(rect, circlePaint );

        RectF bounds = new RectF(rect);
        // measure text width
        bounds.right = textPaint.measureText(text, 0, text.length());
        // measure text height
        bounds.bottom = textPaint.descent() - textPaint.ascent();

        // Centres the text box: with a 100 px bitmap and text 40 px wide, left becomes (100 - 40)
        // / 2 = 30.
        bounds.left += (rect.width() - bounds.right) / 2.0;
        bounds.top += (rect.height() - bounds.bottom) / 2.0;

        float radius = textSize / 2.0f;
        myCanvas.drawCircle(radius, radius, radius, circlePaint);
        // ascent is negative, so top minus ascent puts the baseline one ascent below the box top,
        // placing the glyph tops at bounds.top.
        myCanvas.drawText(text, bounds.left, bounds.top - textPaint.ascent(), textPaint);

        return myBitmap;
    }

    private static String getLetters(String name) {
        if(name == null || name.trim().isEmpty()) {
            return "*";
        } else {
            // Splits on runs of spaces only, so tabs do not separate words. "ada  lovelace king"
            // gives "AL", and a single word gives one letter.
            String[] parts = name.trim().split(" +");
            if(parts.length >= 2) {
                return String.format("%c%c", parts[0].charAt(0), parts[1].charAt(0)).toUpperCase();
            } else {
                return String.format("%c", parts[0].charAt(0)).toUpperCase();
            }
        }
    }

    private static int randomColor() {
        List<String> baseColors = new ArrayList<String>();
        baseColors.add("#26f39a");
        baseColors.add("#aaf83f");
        baseColors.add("#8511f8");
        baseColors.add("#2625d7");
        baseColors.add("#7bae25");
        baseColors.add("#2f9eaf");
        baseColors.add("#fb5faf");
        baseColors.add("#a9d4c2");
        baseColors.add("#c618f2");
        baseColors.add("#7c591a");
        baseColors.add("#355e69");
        int nColors = baseColors.size();
        // Math.random() is in [0, 1), so m is in [0, 11) and the floor is 0 to 10, always a valid
        // index.
        double m = Math.random() * nColors;
        int k = (int) Math.floor(m);
        return Color.parseColor(baseColors.get(k));
    }
}
