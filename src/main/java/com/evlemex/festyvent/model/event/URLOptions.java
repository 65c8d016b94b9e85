package com.evlemex.festyvent.model.event;

/**
 * One choice of a URL that offers several links.
 */
public class URLOptions {

    private String option;

    private String link;

    public String getOption() {
        return option;
    }

    public String getLink() {
        return link;
    }
}
