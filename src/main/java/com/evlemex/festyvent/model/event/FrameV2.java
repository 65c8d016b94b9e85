/*
 * Holds four frame strings, a header and a footer for both portrait and landscape, which Gson
 * fills from JSON through the SerializedName keys.
 */
package com.evlemex.festyvent.model.event;

import com.google.gson.annotations.SerializedName;

public class FrameV2 {

    /**
     * Gson reads and writes these fields under the hyphenated keys given here, so the JSON key
     * portrait-header lands in portraitHeader, and renaming a field does not change the JSON
     * format.
     */
    @SerializedName("portrait-header")
    private String portraitHeader;

    @SerializedName("portrait-footer")
    private String portraitFooter;

    @SerializedName("landscape-header")
    private String landscapeHeader;

    @SerializedName("landscape-footer")
    private String landscapeFooter;

    public String getPortraitHeader() {
        return portraitHeader;
    }

    public void setPortraitHeader(String portraitHeader) {
        this.portraitHeader = portraitHeader;
    }

    public String getPortraitFooter() {
        return portraitFooter;
    }

    public void setPortraitFooter(String portraitFooter) {
        this.portraitFooter = portraitFooter;
    }

    public String getLandscapeHeader() {
        return landscapeHeader;
    }

    public void setLandscapeHeader(String landscapeHeader) {
        this.landscapeHeader = landscapeHeader;
    }

    public String getLandscapeFooter() {
        return landscapeFooter;
    }

    public void setLandscapeFooter(String landscapeFooter) {
        this.landscapeFooter = landscapeFooter;
    }
}
