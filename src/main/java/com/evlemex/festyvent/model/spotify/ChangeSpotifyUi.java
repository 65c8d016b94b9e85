/*
 * Carries a single change-request string, set through the constructor or the setter, with no
 * checks on its value.
 */
package com.evlemex.festyvent.model.spotify;

public class ChangeSpotifyUi {
    private String changeRequest;

    public ChangeSpotifyUi(String type){
        this.changeRequest = type;
    }
    public ChangeSpotifyUi(){};

    public String getChangeRequest() {
        return changeRequest;
    }

    public void setChangeRequest(String changeRequest) {
        this.changeRequest = changeRequest;
    }
}
