/*
 * Mutable holder for one step-up entry. It holds identity and display text, a validity window as
 * two longs, enabled and visible flags, a nested RewardInfo, lists of tags, ranks and rewards, and
 * progress values such as level and points. A second group of fields serves offer display. There
 * is no logic: each accessor reads or writes one field, and nothing checks that fields agree, for
 * example that the start date precedes the end date.
 */
package com.zenbetix.android.model;

import java.util.List;

public class StepUpDetails {
    private long id;
    private String name;
    private String description;
    private String imageUrl;
    private String linkUrl;
    private int count;
    /**
     * Both dates are plain longs defaulting to 0; this class neither converts nor compares them.
     */
    private long startDate;
    private long endDate;
    private String code;
    private boolean enabled;
    private boolean visible;
    /**
     * Held by reference, so changes made to the RewardInfo after setRewardInfo show through this
     * object.
     */
    private RewardInfo rewardInfo;
    /**
     * The list fields start null, not empty, until their setters run, so callers that iterate them
     * must check for null.
     */
    private List<String> tags;
    private List<StepUpRank> ranks;
    private List<StepUpReward> rewards;

    private int level;
    private int points;
    private String label;
    private String hint;
    private String buttonText;
    private String shareUrl;
    private String terms;
    private String note;
    /**
     * active and enabled are separate flags; nothing here derives one from the other.
     */
    private boolean active;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public RewardInfo getRewardInfo() {
        return rewardInfo;
    }

    public void setRewardInfo(RewardInfo rewardInfo) {
        this.rewardInfo = rewardInfo;
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * Stores the caller's list itself, so later changes to that list, or to the one getTags
     * returns, alter this object's state.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<StepUpRank> getRanks() {
        return ranks;
    }

    public void setRanks(List<StepUpRank> ranks) {
        this.ranks = ranks;
    }

    public List<StepUpReward> getRewards() {
        return rewards;
    }

    public void setRewards(List<StepUpReward> rewards) {
        this.rewards = rewards;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    // Offer fields shown by OfferListFragment.
    private String iconPath;
    /**
     * A raw int; no named codes for it exist here.
     */
    private int type;
    private boolean isNew;
    private boolean liked;
    private String expiresAt;
    /**
     * Like tags, a nullable list that is stored and returned by reference.
     */
    private List<String> images;
    private boolean requireZone;

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The field isNew is exposed as isNew and setNew, so bean-style tools see a property named
     * new.
     */
    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    /**
     * Uses a get prefix for a boolean rather than is; bean introspection still treats this as a
     * readable property named requireZone.
     */
    public boolean getRequireZone() {
        return requireZone;
    }

}
