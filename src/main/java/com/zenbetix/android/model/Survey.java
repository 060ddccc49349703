package com.zenbetix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.zenbetix.android.util.HashUtil;

/**
 * A survey.
 */
public class Survey implements Parcelable {

  /**
   * The ID of the survey.
   */
  @SerializedName("id")
  private long id;

  /**
   * The title/name of the survey.
   */
  @SerializedName("name")
  private String name;

  /**
   * The points to credit the user for replying to this survey.
   */
  @SerializedName("points_for_reply")
  private int pointsForReply;

  public Survey(long id, String name, int pointsForReply) {
    this.id = id;
    this.name = name;
    this.pointsForReply = pointsForReply;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The write order is id, name, pointsForReply, and it must match the Parcel constructor.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeLong(id);
    out.writeString(name);
    out.writeInt(pointsForReply);
  }

  public static final Parcelable.Creator<Survey> CREATOR = new Parcelable.Creator<Survey>() {
    @Override
    public Survey createFromParcel(Parcel in) {
      return new Survey(in);
    }

    @Override
    public Survey[] newArray(int size) {
      return new Survey[size];
    }
  };

  /**
   * Reads the fields in exactly the order that writeToParcel wrote them.
   */
  private Survey(Parcel in) {
    id = in.readLong();
    name = in.readString();
    pointsForReply = in.readInt();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Survey survey = (Survey) o;
    // A null name never matches, so a survey with a null name equals only its own instance through
    // the identity check above.
    return id == survey.id && name != null && name.equals(survey.name)
        && pointsForReply == survey.pointsForReply;
  }

  @Override
  public int hashCode() {
    // Seeded with 23, this folds in the same fields that equals compares, so equal surveys get
    // equal hashes.
    int hashCode = HashUtil.hashLong(23, id);
    hashCode = HashUtil.hashObject(hashCode, name);
    hashCode = HashUtil.hashInt(hashCode, pointsForReply);
    return hashCode;
  }

  /**
   * Returns the ID of the survey.
   *
   * @return The ID of the survey.
   */
  public long getId() {
    return id;
  }

  /**
   * Returns the title/name of the survey.
   *
   * @return The title/name of the survey.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the points to credit the user for replying to this survey.
   *
   * @return The points to credit the user for replying to this survey.
   */
  public int getPointsForReply() {
    return pointsForReply;
  }
}
