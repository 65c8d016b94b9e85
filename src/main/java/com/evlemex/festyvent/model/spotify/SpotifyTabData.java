/*
 * Describes one tab: its kind (single, multiple or weather), name, tab details, an optional url
 * and weather settings. The kind can be given as an enum or as a string, and getStringType turns
 * it back into that string.
 */
package com.evlemex.festyvent.model.spotify;

import com.evlemex.festyvent.model.event.TabDetails;

import java.util.ArrayList;

public class SpotifyTabData {
    private SpotifyTabType type;
    private String tabName;
    private String weatherCode;
    private String weatherApiKey;

    public String getWeatherCode() {
        return weatherCode;
    }

    public void setWeatherCode(String weatherCode) {
        this.weatherCode = weatherCode;
    }

    public String getWeatherApiKey() {
        return weatherApiKey;
    }

    public void setWeatherApiKey(String weatherApiKey) {
        this.weatherApiKey = weatherApiKey;
    }

    public enum SpotifyTabType {
        SINGLE(0),
        MULTIPLE(1),
        WEATHER(2);
        private final int value;
        private SpotifyTabType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    public String getStringType(){
        // Maps the enum back to its name; anything that is neither MULTIPLE nor WEATHER reads as
        // "SINGLE", and a null type throws NullPointerException.
        if (this.type.equals(SpotifyTabType.MULTIPLE)){
            return "MULTIPLE";
        }else if(this.type.equals(SpotifyTabType.WEATHER)){
            return "WEATHER";
        }
        return "SINGLE";
    }
    private ArrayList<TabDetails> tabDetails;
    private String url;

    public SpotifyTabData(ArrayList<TabDetails> details, SpotifyTabType type){
        this.tabDetails = details;
        this.type = type;
    }

    /**
     * Leaves url and weather fields unset; the enum constructor above also leaves tabName null.
     */
    public SpotifyTabData(ArrayList<TabDetails> details, String type, String tabName){
        this.tabDetails = details;

        this.tabName = tabName;
        // Matching is exact and case-sensitive: any other string, including "MULTIPLE" or a
        // lower-case name, becomes MULTIPLE, and a null type throws NullPointerException. Passing
        // getStringType's result back in gives the same kind.
        if(type.equals("WEATHER")){
            this.type = SpotifyTabType.WEATHER;
        }else if(type.equals("SINGLE")){
            this.type = SpotifyTabType.SINGLE;
        }else{
            this.type = SpotifyTabType.MULTIPLE;
        }
    }
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public SpotifyTabType getType() {
        return type;
    }

    public void setType(SpotifyTabType type) {
        this.type = type;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public ArrayList<TabDetails> getTabDetails() {
        return tabDetails;
    }

    public void setTabDetails(ArrayList<TabDetails> tabDetails) {
        this.tabDetails = tabDetails;
    }
}
