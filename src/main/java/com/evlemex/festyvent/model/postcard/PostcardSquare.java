package com.evlemex.festyvent.model.postcard;

/**
 * One square of a postcard: an image uri, or a text on a colour ("#RRGGBB").
 */
public class PostcardSquare implements java.io.Serializable {

    private String image;
    private String text;
    private String color;

    public PostcardSquare() {
    }

    public PostcardSquare(String image, String text, String color) {
        this.image = image;
        this.text = text;
        this.color = color;
    }

    public String getImage() {
        return image;
    }

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }
}
