package com.evlemex.festyvent.tools.bus;

/**
 * Asks to log in with email and password (JSON keys email, password).
 */
public class UserLogin {

    private String email;
    private String password;

    public UserLogin(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }
}
