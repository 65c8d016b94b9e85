package com.evlemex.festyvent.tools;

import android.graphics.drawable.Drawable;

/**
 * Pager adapters shown by TabPageIndicator give each tab its title, icon and colours.
 */
public interface TitleProvider {

    String getTitle(int position);

    int getImage(int position);

    Drawable getBgn(int position);

    String getTextColor();

    String getOverrideIcon(int position);

    String getType(int position);
}
