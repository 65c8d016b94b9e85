/*
 * An AppCompatEditText that adds no behaviour of its own; its three constructors pass straight
 * through so layouts can inflate it.
 */
package com.jalrifen.cmlhelpalarm.custom_views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The text field of the help alarm screens.
 */
public class CEditText extends AppCompatEditText
{
    public CEditText(Context context)
    {
        super(context);
    }

    public CEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
