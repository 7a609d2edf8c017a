package com.example.pantrygo;

/**
 * A single person in this store's team.
 */
public class StaffMember {
    /**
     * Passed to the remove call to identify the member.
     */
    public final int id;
    public final String username;
    public final String email;
    public final String role;
    /** True when this row is the signed-in user — they can't be removed. */
    public final boolean isYou;

    public StaffMember(int id, String username, String email, String role, boolean isYou) {
        this.id = id;
        this.username = username;
        this.email = email;
        this.role = role;
        this.isYou = isYou;
    }
}
