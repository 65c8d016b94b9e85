/*
 * Carries the upload image URL from a server response while meeting the ServerWrapper contract,
 * keeping no ETag or expiry state.
 */
package com.evlemex.festyvent.tools.serv;

import com.evlemex.festyvent.model.ServerWrapper;

import java.util.Calendar;

public class DelegateImageUrlResponse implements ServerWrapper{
    private String uploadImageUrl;

    public String getUploadImageUrl() {
        return uploadImageUrl;
    }

    public void setUploadImageUrl(String uploadImageUrl) {
        this.uploadImageUrl = uploadImageUrl;
    }

    /**
     * The ETag and expiry accessors do nothing: the getters always return null and the setters
     * drop their argument.
     */
    @Override
    public String getEtag() {
        return null;
    }

    @Override
    public void setEtag(String eTag) {

    }

    @Override
    public Calendar getExpired() {
        return null;
    }

    @Override
    public void setExpired(Calendar expired) {

    }
}
