package com.zenbetix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.zenbetix.android.util.HashUtil;

/**
 * A question in a survey.
 */
public class SurveyQuestion implements Parcelable {

  /**
   * The ID of the question.
   */
  @SerializedName("id")
  private long id;

  /**
   * True if this is a free text question (e.g. "Please specify your gender"), otherwise false for
   * multiple choice questions.
   */
  @SerializedName("is_freetext")
  private boolean freetext;

  /**
   * True if the user must reply to this question, otherwise false.
   */
  @SerializedName("is_required")
  private boolean required;

  /**
   * The text of this question.
   */
  @SerializedName("question")
  private String question;

  public SurveyQuestion(long id, boolean freetext, boolean required, String question) {
    this.id = id;
    this.freetext = freetext;
    this.required = required;
    this.question = question;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The write order is id, freetext, required, question. The two flags are bytes of the same
    // type, so swapping their order here or in the reader would silently exchange them.
    out.writeLong(id);
    out.writeByte((byte) (freetext ? 1 : 0));
    out.writeByte((byte) (required ? 1 : 0));
    out.writeString(question);
  }

  public static final Parcelable.Creator<SurveyQuestion> CREATOR =
      new Parcelable.Creator<SurveyQuestion>() {
    @Override
    public SurveyQuestion createFromParcel(Parcel in) {
      return new SurveyQuestion(in);
    }

    @Override
    public SurveyQuestion[] newArray(int size) {
      return new SurveyQuestion[size];
    }
  };

  private SurveyQuestion(Parcel in) {
    id = in.readLong();
    // Only a byte of 1 reads back as true, which matches the 1 or 0 that writeToParcel wrote.
    freetext = in.readByte() == 1;
    required = in.readByte() == 1;
    question = in.readString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    SurveyQuestion surveyQuestion = (SurveyQuestion) o;
    // A null question text never matches, so such a question equals only its own instance through
    // the identity check above.
    return id == surveyQuestion.id && freetext == surveyQuestion.freetext
        && required == surveyQuestion.required && question != null
        && question.equals(surveyQuestion.question);
  }

  @Override
  public int hashCode() {
    // Seeded with 23, this folds in the same four fields that equals compares, in the same order,
    // so equal questions get equal hashes.
    int hashCode = HashUtil.hashLong(23, id);
    hashCode = HashUtil.hashBoolean(hashCode, freetext);
    hashCode = HashUtil.hashBoolean(hashCode, required);
    hashCode = HashUtil.hashObject(hashCode, question);
    return hashCode;
  }

  /**
   * Returns the ID of the question.
   *
   * @return The ID of the question.
   */
  public long getId() {
    return id;
  }

  /**
   * Returns true if this is a free text question (e.g. "Please specify your gender"), otherwise
   * false for multiple choice questions.
   *
   * @return True if this is a free text question, otherwise false.
   */
  public boolean isFreetext() {
    return freetext;
  }

  /**
   * Returns true if the user must reply to this question, otherwise false.
   *
   * @return True if the user must reply to this question, otherwise false.
   */
  public boolean isRequired() {
    return required;
  }

  /**
   * Returns the text of this question.
   *
   * @return The text of this question.
   */
  public String getQuestion() {
    return question;
  }
}
