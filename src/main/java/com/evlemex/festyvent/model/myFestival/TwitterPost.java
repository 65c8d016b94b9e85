package com.evlemex.festyvent.model.myFestival;

/**
 * Text of a tweet shown in My Festival; its #tags and @handles are highlighted by TwitterPostView.
 */
public class TwitterPost {

    private String twText;

    public TwitterPost() {
    }

    public TwitterPost(String twText) {
        this.twText = twText;
    }

    public String getTwText() {
        return twText;
    }

    public void setTwText(String twText) {
        this.twText = twText;
    }
}
