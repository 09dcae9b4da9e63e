/*
 * Holds the three profile strings that LoginCallback.done hands over. Each is stored unchecked and
 * fixed after construction, so any may be null if the constructor received null.
 */
package com.alnolix.mpos.sdk.data;

/**
 * The logged in user as the gateway describes it.
 */
public class UserProfile {
    private final String username;
    private final String name;
    private final String email;

    public UserProfile(String username, String name, String email) {
        this.username = username;
        this.name = name;
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
