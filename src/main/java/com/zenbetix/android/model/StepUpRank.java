package com.zenbetix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A particular step-up rank (e.g. Silver, Gold, etc) with its requirements and display
 * information.
 */
public class StepUpRank implements Parcelable {

  /*
   * ID of the step-up rank.
   */
  private long id;

  /*
   * The rank number (step number) of this level in the sequence of StepUp levels. 10 levels means
   * StepUp ranks 1 to 10.
   */
  private int rank;

  /*
   * The name of the ranking, e.g. "Silver".
   */
  private String title;

  /*
   * The requirements to obtain this ranking, e.g. "Collect 1500 points".
   */
  private String subtitle;

  /*
   * A marketing message associated with this ranking.
   */
  private String description;

  /*
   * True if the user has obtained this rank; otherwise false.
   */
  private boolean achieved;

  private String iconUrl;

  private String badgeUrl;

  /**
   * All fields start at their defaults and are filled through the setters. The id has no setter,
   * so only the Parcel constructor sets it.
   */
  public StepUpRank() {
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The write order is id, rank, title, subtitle, description, achieved, iconUrl, badgeUrl. A new
   * field must go at the same position here and in the Parcel constructor.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id);
    dest.writeInt(rank);
    dest.writeString(title);
    dest.writeString(subtitle);
    dest.writeString(description);
    // Achieved is stored as a single byte, 1 or 0. The reader treats only 1 as true.
    dest.writeByte((byte) (achieved ? 1 : 0));
    dest.writeString(iconUrl);
    dest.writeString(badgeUrl);
  }

  public static final Parcelable.Creator<StepUpRank> CREATOR =
      new Parcelable.Creator<StepUpRank>() {
    @Override
    public StepUpRank createFromParcel(Parcel in) {
      return new StepUpRank(in);
    }

    @Override
    public StepUpRank[] newArray(int size) {
      return new StepUpRank[size];
    }
  };

  /**
   * Reads the fields in exactly the order that writeToParcel wrote them.
   */
  private StepUpRank(Parcel in) {
    id = in.readLong();
    rank = in.readInt();
    title = in.readString();
    subtitle = in.readString();
    description = in.readString();
    achieved = in.readByte() == 1;
    iconUrl = in.readString();
    badgeUrl = in.readString();
  }

  public int getRank() {
    return rank;
  }

  public void setRank(int rank) {
    this.rank = rank;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public boolean isAchieved() {
    return achieved;
  }

  public void setAchieved(boolean achieved) {
    this.achieved = achieved;
  }

  public String getIconUrl() {
    return iconUrl;
  }

  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  public String getBadgeUrl() {
    return badgeUrl;
  }

  public void setBadgeUrl(String badgeUrl) {
    this.badgeUrl = badgeUrl;
  }
}
