package com.evlemex.festyvent.model.social;

import java.util.Date;

/**
 * A row of the social timeline: a post, a sponsor ad, an AdMob slot or a month header.
 */
public interface SocialItem {

    /**
     * value is the list view type, so the values run from 0 to values().length - 1.
     */
    enum ViewTypes {
        AD(0), MONTH(1), SOCIAL(2), ADMOB(3);

        private final int value;

        ViewTypes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    ViewTypes getType();

    long getStableId();

    Date getDate();

    String getText();

    String getName();

    String getHandle();

    /**
     * "twitter", "fb", "tumblr", "instagram" or "hashtag".
     */
    String getIcon();

    String getImage();

    String getUrl();
}
