// Stand-in for the apixu weather library's data model (not served by any registry): the current.json answer, read by Gson.
package com.weatherlibrary.datamodel;

public class WeatherModel {
    private Current current;

    public Current getCurrent() {
        return current;
    }

    public void setCurrent(Current current) {
        this.current = current;
    }
}
