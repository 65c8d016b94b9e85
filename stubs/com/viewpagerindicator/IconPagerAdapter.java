// Stand-in for the ViewPagerIndicator library (served only as an apklib on the old support library): pager adapters that give each page's tab an icon.
package com.viewpagerindicator;

public interface IconPagerAdapter {
    /** 0 means no icon. */
    int getIconResId(int index);
}
