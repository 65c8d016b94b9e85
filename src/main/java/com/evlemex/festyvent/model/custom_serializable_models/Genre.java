package com.evlemex.festyvent.model.custom_serializable_models;

/**
 * A performance genre shown as a filter chip; selected is the chip's on/off state.
 */
public class Genre {

    private String genre;
    private boolean selected;

    public Genre() {
    }

    public Genre(String genre) {
        this.genre = genre;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
