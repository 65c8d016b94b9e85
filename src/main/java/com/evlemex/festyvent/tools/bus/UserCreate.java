/*
 * The four sign-up fields, fixed at construction. Login sends all four, confirmPassword included,
 * as the body of /user/create, and on success keeps email and password in memory for a later
 * re-login.
 */
package com.evlemex.festyvent.tools.bus;

/**
 * Asks to create an account; the caller has already checked that both passwords match.
 */
public class UserCreate {

    private String email;
    private String password;
    private String confirmPassword;
    private String username;

    public UserCreate(String email, String password, String confirmPassword, String username) {
        this.email = email;
        this.password = password;
        this.confirmPassword = confirmPassword;
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getConfirmPassword() {
        return confirmPassword;
    }

    public String getUsername() {
        return username;
    }
}
