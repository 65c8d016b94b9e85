// Stand-in for the apixu weather library's data model (not served by any registry): the current weather, read by Gson.
package com.weatherlibrary.datamodel;

public class Current {
    private double temp_c;
    private double temp_f;
    private Condition condition;

    public double getTempC() {
        return temp_c;
    }

    public double getTempF() {
        return temp_f;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }
}
