package com.evlemex.festyvent.tools;

import com.evlemex.festyvent.model.ServerWrapper;

import java.util.Calendar;

/**
 * A plain server answer. ConnectionManager builds one from the raw body when the body is not a
 * JSON object (e.g. a JSON string such as "my bio"), so data then holds the body as sent,
 * quotes included. Etag and expiry are not kept.
 */
public class GetServerResponse implements ServerWrapper {

    private String data;

    public GetServerResponse() {
    }

    public GetServerResponse(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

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
