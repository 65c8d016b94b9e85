// Stand-in for the apixu weather library's data model (not served by any registry): a weather condition, read by Gson.
package com.weatherlibrary.datamodel;

public class Condition {
    private String text;
    private String icon;
    public int code;

    public String getText() {
        return text;
    }

    public String getIcon() {
        return icon;
    }
}
