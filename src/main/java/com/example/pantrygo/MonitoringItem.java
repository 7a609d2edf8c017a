package com.example.pantrygo;

/**
 * One row of the inventory alerts: the badge text is drawn in colorHex; value is the days left
 * (negative when expired) or the quantity left.
 */
public class MonitoringItem {
    public final String name;
    public final String subtitle;
    public final String badge;
    public final String colorHex;
    public final int value;

    public MonitoringItem(String name, String subtitle, String badge, String colorHex, int value) {
        this.name = name;
        this.subtitle = subtitle;
        this.badge = badge;
        this.colorHex = colorHex;
        this.value = value;
    }
}
