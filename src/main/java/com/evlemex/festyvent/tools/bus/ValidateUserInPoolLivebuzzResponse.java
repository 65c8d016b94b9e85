/*
 * A server wrapper reporting whether a user was found, along with a username and password.
 * foundUser is a Boolean, so it can be null as well as true or false; unboxing a null in a
 * condition throws NullPointerException.
 */
package com.evlemex.festyvent.tools.bus;

import com.evlemex.festyvent.model.ServerWrapper;

import java.util.Calendar;

public class ValidateUserInPoolLivebuzzResponse implements ServerWrapper {

    private Boolean foundUser;
    private String username;
    private String password;

    public ValidateUserInPoolLivebuzzResponse(Boolean foundUser, String username, String password) {
        this.foundUser = foundUser;
        this.username = username;
        this.password = password;
    }

    public Boolean getFoundUser() {
        return foundUser;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setFoundUser(Boolean foundUser) {
        this.foundUser = foundUser;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The ServerWrapper ETag and expiry members hold nothing. Both getters return null and both
     * setters discard their argument, so no cache tag or expiry is kept on this object.
     */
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
