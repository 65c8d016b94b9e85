package com.evlemex.festyvent.model.event;

import java.util.List;

/**
 * One item of an info screen, parsed from the tab's header text.
 */
public class InformationPageModel {

    private String title;

    private String description;

    private String image;

    private List<ButtonModel> buttons;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public List<ButtonModel> getButtons() {
        return buttons;
    }

    /**
     * A button of an item. Type "LOCATION" opens the map pin named by the tag.
     */
    public static class ButtonModel {

        private String type;

        private String tag;

        public String getType() {
            return type;
        }

        public String getTag() {
            return tag;
        }
    }
}
