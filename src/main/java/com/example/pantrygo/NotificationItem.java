/*
 * Holds one notification from the server. Every field is final and set once in the constructor,
 * and the type decides the card colour and icon in NotificationAdapter.
 */
package com.example.pantrygo;

/**
 * One notification from the server; extraInfo may be null.
 */
public class NotificationItem {

    /** Names as the server sends them in "type". */
    public enum Type { EXPIRED, EXPIRING, LOW_STOCK, RESTOCK }

    public final String categoryHeader;
    public final String title;
    public final String description;
    public final String extraInfo;
    public final String source;
    public final String timestamp;
    /**
     * This must not be null, because NotificationAdapter switches on it.
     */
    public final Type type;

    public NotificationItem(String categoryHeader, String title, String description, String extraInfo,
                            String source, String timestamp, Type type) {
        this.categoryHeader = categoryHeader;
        this.title          = title;
        this.description    = description;
        this.extraInfo      = extraInfo;
        this.source         = source;
        this.timestamp      = timestamp;
        this.type           = type;
    }
}
