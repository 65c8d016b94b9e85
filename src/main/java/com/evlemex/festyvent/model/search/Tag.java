/*
 * Plain holder of one tag's numeric id, the same id as text, and its label. It has only getters
 * and setters, and nothing checks that id and idString agree.
 */
package com.evlemex.festyvent.model.search;

/**
 * An event tag; the label is what searches by tag send.
 */
public class Tag {

    private long id;
    private String idString;
    private String label;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
