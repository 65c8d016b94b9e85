package com.evlemex.festyvent.tools.bus;

/**
 * The postcard was uploaded for Twitter; code is appended to the postcard url.
 */
public class PostcardTwitterUploadSuccess {

    public String code;

    public PostcardTwitterUploadSuccess(String code) {
        this.code = code;
    }
}
