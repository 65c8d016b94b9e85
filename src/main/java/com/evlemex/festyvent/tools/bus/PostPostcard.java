package com.evlemex.festyvent.tools.bus;

/**
 * Asks for a postcard image (with an optional SoundCloud url) to be uploaded for the event uid.
 */
public class PostPostcard {

    private byte[] imageFile;
    private String audioUrl;
    private String uid;

    public PostPostcard(byte[] imageFile, String uid) {
        this(imageFile, null, uid);
    }

    public PostPostcard(byte[] imageFile, String audioUrl, String uid) {
        this.imageFile = imageFile;
        this.audioUrl = audioUrl;
        this.uid = uid;
    }

    public byte[] getImageFile() {
        return imageFile;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getUid() {
        return uid;
    }
}
