package com.evlemex.festyvent.tools.bus;

import android.net.Uri;

/**
 * Asks for the delegate gallery picture at this uri to be uploaded for the event.
 */
public class DelegateChangeImageRequest {

    private Uri uri;
    private String eventUid;

    public DelegateChangeImageRequest(Uri uri, String eventUid) {
        this.uri = uri;
        this.eventUid = eventUid;
    }

    public Uri getUri() {
        return uri;
    }

    public String getEventUid() {
        return eventUid;
    }
}
