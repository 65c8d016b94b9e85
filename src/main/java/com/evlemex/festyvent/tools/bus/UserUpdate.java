/*
 * Login builds the /user/update body from these fields. The three strings always go in as
 * properties, even when null. tabsUnlocked is added only when it is not null.
 */
package com.evlemex.festyvent.tools.bus;

import java.util.Set;

/**
 * Asks to change the account. Null fields are left as they are; the keys match ServerUser's.
 */
public class UserUpdate {

    private String emailAddress;
    private String username;
    private String phoneNumber;
    /**
     * Stored by reference as given; Login turns it into a JSON array with Gson, and a null set
     * leaves the key out of the request.
     */
    private Set<String> tabsUnlocked;

    public UserUpdate(String emailAddress, String username, String phoneNumber, Set<String> tabsUnlocked) {
        this.emailAddress = emailAddress;
        this.username = username;
        this.phoneNumber = phoneNumber;
        this.tabsUnlocked = tabsUnlocked;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getUsername() {
        return username;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Set<String> getTabsUnlocked() {
        return tabsUnlocked;
    }
}
