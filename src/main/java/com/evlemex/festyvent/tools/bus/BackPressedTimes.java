/*
 * Carries a back-press count: the int passed to the constructor is boxed into an Integer and has
 * no setter.
 */
package com.evlemex.festyvent.tools.bus;

public class BackPressedTimes {

    private Integer backPressedTimes;

    public BackPressedTimes(int times) {
        backPressedTimes = times;
    }

    public Integer getBackPressedTimes() {
        return backPressedTimes;
    }

}
