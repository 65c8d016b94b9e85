package com.evlemex.festyvent.tools.bus;

/****
 * Separate event so that we can use the normal upload and tell ui which Platform to post to.
 */
public class PostPostcardTwitter extends PostPostcard {

    public PostPostcardTwitter(byte[] imageFile, String uid) {
        super(imageFile, uid);
    }

    /**
     * Forwards unchanged. This form differs from the other only by passing audioUrl through.
     */
    public PostPostcardTwitter(byte[] imageFile, String audioUrl, String uid) {
        super(imageFile, audioUrl, uid);
    }
}
