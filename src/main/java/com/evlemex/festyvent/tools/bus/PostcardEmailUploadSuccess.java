package com.evlemex.festyvent.tools.bus;

/**
 * The postcard was uploaded for email; code is appended to the postcard url.
 */
public class PostcardEmailUploadSuccess {

    public String code;

    public PostcardEmailUploadSuccess(String code) {
        this.code = code;
    }
}
