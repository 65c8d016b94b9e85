package com.evlemex.festyvent.tools.bus;

/***
 * Sent out when the user logs out.
 */
public class UserLogout {

    private Boolean terms;

    public UserLogout() {
        this.terms = false;
    }

    /**
     * Accepts null, unlike the no-arg form, which stores false.
     */
    public UserLogout(Boolean termsDropOut) {
        this.terms = termsDropOut;
    }

    public Boolean getTerms() {
        return terms;
    }
}
