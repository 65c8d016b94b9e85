/*
 * Builds a performance from a JSON object, reading a numeric id, a string id and three string
 * lists: urls, artists and images. Each list key may hold either a JSON array, whose items are
 * copied in order, or a single value, which becomes a one-item list. The no-argument constructor
 * leaves every field null for the setters to fill.
 */
package com.evlemex.festyvent.model.user;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Performance {
    private double id;
    private String idString;
    private ArrayList<String> urls;
    private ArrayList<String> artists;
    private ArrayList<String> images;

    public Performance() {
    }

    public Performance(JSONObject json) {
        // optDouble gives NaN when the key is absent or not numeric.
        this.id = json.optDouble("id");
        this.idString = json.optString("idString");
        this.urls = new ArrayList<>();
        JSONArray urls = json.optJSONArray("urls");
        if (urls != null) {
            for (int i = 0, size = urls.length(); i < size; i++) {
                // optString turns non-string items into their text form, so numbers in the array
                // are kept as strings.
                String url = urls.optString(i);
                if (url!=null)
                    this.urls.add(url);
            }
        }else {
            // Reached when the key is missing or not an array; optString then returns the value as
            // text, or an empty string when absent, so the list still gets one entry.
            String url= json.optString("urls");
            if (url != null) {
                this.urls.add(url);
            }
        }
        this.artists=new ArrayList<>();
        JSONArray jsonArray = json.optJSONArray("artists");
        if (jsonArray != null) {
            for (int i = 0, size = jsonArray.length(); i < size; i++) {
                String artist = jsonArray.optString(i);
                if (artist!=null)
                    this.artists.add(artist);
            }
        }else {
            String artist = json.optString("artists");
            if (artist != null) this.artists.add(artist);
        }
        this.images=new ArrayList<>();
        JSONArray images = json.optJSONArray("images");
        if (images != null) {
            for (int i = 0, size = images.length(); i < size; i++) {
                String img = images.optString(i);
                if (img!=null)
                    this.images.add(img);
            }
        }else {
            String image = json.optString("images");
            if (image != null) {
                this.images.add(image);
            }
        }

    }

    public double getId() {
        return id;
    }

    public void setId(double id) {
        this.id = id;
    }

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public ArrayList<String> getUrls() {
        return urls;
    }

    public void setUrls(ArrayList<String> urls) {
        this.urls = urls;
    }

    public ArrayList<String> getArtists() {
        return artists;
    }

    public void setArtists(ArrayList<String> artists) {
        this.artists = artists;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }
}
