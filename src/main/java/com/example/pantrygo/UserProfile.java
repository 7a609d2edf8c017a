/*
 * Holds the signed-in user's and store's fields as final values, and displayName picks the name to
 * show, preferring the real name over the username.
 */
package com.example.pantrygo;

/**
 * The signed-in user and their store as /api/auth/me gives them; optional fields may be null.
 */
public class UserProfile {
    public final String storeId;
    public final String storeName;
    public final String email;
    public final String username;
    public final String firstName;
    public final String lastName;
    public final String role;
    public final String address;
    public final String phone;
    public final String hours;

    public UserProfile(String storeId, String storeName, String email, String username,
                       String firstName, String lastName, String role, String address,
                       String phone, String hours) {
        this.storeId   = storeId;
        this.storeName = storeName;
        this.email     = email;
        this.username  = username;
        this.firstName = firstName;
        this.lastName  = lastName;
        this.role      = role;
        this.address   = address;
        this.phone     = phone;
        this.hours     = hours;
    }

    /** First and last name where given, else the username. */
    public String displayName() {
        // Missing names count as empty and trim drops the joining space: first "Ana" with last
        // null gives "Ana"; both null gives "", so the username is returned.
        String name = ((firstName != null ? firstName : "") + " "
                + (lastName != null ? lastName : "")).trim();
        return name.isEmpty() ? username : name;
    }
}
