package com.zenbetix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.zenbetix.android.util.HashUtil;

/**
 * A choice in a multiple choice survey question.
 */
public class SurveyChoice implements Parcelable {

  /**
   * The ID of the choice.
   */
  @SerializedName("id")
  private long id;

  /**
   * The text for this choice (e.g. "Never").
   */
  @SerializedName("answer")
  private String answer;

  public SurveyChoice(long id, String answer) {
    this.id = id;
    this.answer = answer;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The write order is id, then answer, and it must match the Parcel constructor.
    out.writeLong(id);
    out.writeString(answer);
  }

  public static final Parcelable.Creator<SurveyChoice> CREATOR =
      new Parcelable.Creator<SurveyChoice>() {
    @Override
    public SurveyChoice createFromParcel(Parcel in) {
      return new SurveyChoice(in);
    }

    @Override
    public SurveyChoice[] newArray(int size) {
      return new SurveyChoice[size];
    }
  };

  private SurveyChoice(Parcel in) {
    id = in.readLong();
    answer = in.readString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    SurveyChoice surveyChoice = (SurveyChoice) o;
    // A null answer never matches, so such a choice equals only its own instance through the
    // identity check above.
    return id == surveyChoice.id && answer != null && answer.equals(surveyChoice.answer);
  }

  @Override
  public int hashCode() {
    // Seeded with 23, this hashes the same two fields that equals compares, so equal choices get
    // equal hashes.
    int hashCode = HashUtil.hashLong(23, id);
    hashCode = HashUtil.hashObject(hashCode, answer);
    return hashCode;
  }

  /**
   * Returns the ID of the choice.
   *
   * @return The ID of the choice.
   */
  public long getId() {
    return id;
  }

  /**
   * Returns the text for this choice (e.g. "Never").
   *
   * @return The text for this choice (e.g. "Never").
   */
  public String getAnswer() {
    return answer;
  }
}
