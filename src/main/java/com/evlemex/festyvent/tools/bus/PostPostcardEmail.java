/*
 * Adds nothing to PostPostcard: both constructors pass their arguments straight through, so only
 * the class type differs.
 */
package com.evlemex.festyvent.tools.bus;

public class PostPostcardEmail extends PostPostcard {

    public PostPostcardEmail(byte[] imageFile, String uid) {
        super(imageFile, uid);
    }

    public PostPostcardEmail(byte[] imageFile, String audioUrl, String uid) {
        super(imageFile, audioUrl, uid);
    }
}
