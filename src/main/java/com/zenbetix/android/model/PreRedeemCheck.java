/*
 * Holds the server's answer to a pre-redeem check and carries it between Android components as a
 * Parcelable. The JSON constructor fills the public fields from a response object and parses each
 * entry of its "restrictions" array into a nested Restriction. The Parcel constructors rebuild the
 * same fields in the order writeToParcel writes them. A missing string falls back to "error from
 * server", and when the response is not restricted the title, message and restrictions stay null.
 */
package com.zenbetix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreRedeemCheck implements Parcelable {

  public boolean restricted;
  public String title;
  public String message;
  public Restriction[] restrictions;

  public static class Restriction implements Parcelable {

    public String daysDescription;
    public String[] timeDescriptions;

    /**
     * A null src, which optJSONObject returns for a missing or non-object array entry, leaves both
     * fields null rather than failing.
     */
    public Restriction(JSONObject src) {

      if (src != null) {
        daysDescription = src.optString("days_description", "error from server");
        JSONArray timeDescArray = src.optJSONArray("time_descriptions");
        if (timeDescArray != null) {
          timeDescriptions = new String[timeDescArray.length()];
          for (int i = 0, max = timeDescArray.length(); i < max; i++) {
            timeDescriptions[i] = timeDescArray.optString(i, "error from server");
          }
        }
      }
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(daysDescription);
      dest.writeStringArray(timeDescriptions);
    }

    public static final Parcelable.Creator<Restriction> CREATOR = new Parcelable.Creator<Restriction>() {
      @Override
      public Restriction createFromParcel(Parcel in) {
        return new Restriction(in);
      }

      @Override
      public Restriction[] newArray(int size) {
        return new Restriction[size];
      }
    };

    /**
     * Reads the two fields in the order writeToParcel writes them; createStringArray gives back
     * null when a null array was written.
     */
    protected Restriction(Parcel in) {
      daysDescription = in.readString();
      timeDescriptions = in.createStringArray();
    }
  }

  /**
   * src must be non-null. A response without a "restricted" key counts as restricted, so its
   * title, message and restrictions are still read.
   */
  public PreRedeemCheck(JSONObject src) {

    restricted = src.optBoolean("restricted", true);
    if (restricted) {
      title = src.optString("title", "error from server");
      message = src.optString("message", "error from server");
      JSONArray arrayRest = src.optJSONArray("restrictions");
      if (arrayRest != null) {
        restrictions = new Restriction[arrayRest.length()];
        for (int i = 0, max = arrayRest.length(); i < max; i++) {
          restrictions[i] = new Restriction(arrayRest.optJSONObject(i));
        }
      }
    }
  }
  
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByte(restricted ? (byte) 1 : (byte) 0);
    dest.writeString(title);
    dest.writeString(message);
    dest.writeTypedArray(restrictions, flags);
  }

  public static final Parcelable.Creator<PreRedeemCheck> CREATOR =
      new Parcelable.Creator<PreRedeemCheck>() {
        @Override
        public PreRedeemCheck createFromParcel(Parcel in) {
          return new PreRedeemCheck(in);
        }

        @Override
        public PreRedeemCheck[] newArray(int size) {
          return new PreRedeemCheck[size];
        }
      };

  /**
   * The order here must match writeToParcel exactly: the byte flag, title, message, then the typed
   * array, which createTypedArray returns as null if a null array was written.
   */
  protected PreRedeemCheck(Parcel in) {
    restricted = in.readByte() != 0;
    title = in.readString();
    message = in.readString();
    restrictions = in.createTypedArray(Restriction.CREATOR);
  }
}
