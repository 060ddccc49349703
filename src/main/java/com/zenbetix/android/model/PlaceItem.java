/*
 * Mutable holder with public fields for one map pin; the constructor copies each argument into the
 * field of the same name, and distance arrives as ready-made text like the others.
 */
package com.zenbetix.android.model;

/**
 * One place pin on the map and the texts its info window shows.
 */
public class PlaceItem {

    public long id;
    public long cardId;
    public String cardName;
    public String storeNumber;
    public String distance;
    public String menuSummary;
    public String icon;
    public String friendsText;

    public PlaceItem(long id, long cardId, String cardName, String storeNumber, String distance,
                     String menuSummary, String icon, String friendsText) {
        this.id = id;
        this.cardId = cardId;
        this.cardName = cardName;
        this.storeNumber = storeNumber;
        this.distance = distance;
        this.menuSummary = menuSummary;
        this.icon = icon;
        this.friendsText = friendsText;
    }
}
