/*
 * Plain mutable holder of a label, count, sort order, icon URL and detail text, with one getter
 * and setter per field and no logic or validation. Values start at Java defaults: null for strings
 * and 0 for numbers.
 */
package com.zenbetix.android.model;

public class RewardInfo {
    private String label;
    private int count;
    private int sortOrder;
    private String iconUrl;
    private String detailText;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDetailText() {
        return detailText;
    }

    public void setDetailText(String detailText) {
        this.detailText = detailText;
    }

}
