/*
 * Read-only title, description and image for a tab's first-use help, with getters only and no
 * logic.
 */
package com.evlemex.festyvent.model.event;

/**
 * The first-use instructions shown for a tab.
 */
public class TabInstructions {

    private String title;

    private String description;

    private String image;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }
}
