/*
 * Carries a sponsor id. The constructor and setter name their parameter performance_id but store
 * it as sponsorId.
 */
package com.evlemex.festyvent.tools.bus;

public class OpenMapOnSponsorPin {

    private Long sponsorId;

    public OpenMapOnSponsorPin(Long performance_id) {
       this.sponsorId = performance_id;
    }

    public Long getSponsorId() {
        return sponsorId;
    }

    public void setSponsorId(Long performance_id) {
        this.sponsorId = performance_id;
    }
}
