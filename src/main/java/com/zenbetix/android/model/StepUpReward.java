package com.zenbetix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A reward that will be received once enough points have been earned.
 */
public class StepUpReward implements Parcelable {

  /*
   * ID of the step-up reward.
   */
  private long id;

  /*
   * The minimum total number of points that need to be accumulated to obtain the reward.
   */
  private int stepCount;

  /*
   * Total points
   */
  private int points;

  /**
   * The fields start at zero and are filled through the setters. The id has no setter, so only the
   * Parcel constructor sets it.
   */
  public StepUpReward() {
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order is id, stepCount, points, and it must match the Parcel constructor.
    dest.writeLong(id);
    dest.writeInt(stepCount);
    dest.writeInt(points);
  }

  public static final Parcelable.Creator<StepUpReward> CREATOR =
      new Parcelable.Creator<StepUpReward>() {
    @Override
    public StepUpReward createFromParcel(Parcel in) {
      return new StepUpReward(in);
    }

    @Override
    public StepUpReward[] newArray(int size) {
      return new StepUpReward[size];
    }
  };

  private StepUpReward(Parcel in) {
    id = in.readLong();
    stepCount = in.readInt();
    points = in.readInt();
  }

  public int getStepCount() {
    return stepCount;
  }

  public void setStepCount(int stepCount) {
    this.stepCount = stepCount;
  }

  public int getPoints() {
    return this.points;
  }

  public void setPoints(int points) {
    this.points = points;
  }
}
