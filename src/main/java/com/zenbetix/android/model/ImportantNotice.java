/*
 * Immutable id, title and message that travel between components as a Parcelable: writeToParcel
 * writes the three fields, and CREATOR reads them back in the same order.
 */
package com.zenbetix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An important notice from the server, shown once as a dialog on the main screen.
 */
public class ImportantNotice implements Parcelable {

  private final long id;
  private final String title;
  private final String message;

  public ImportantNotice(long id, String title, String message) {
    this.id = id;
    this.title = title;
    this.message = message;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeLong(id);
    out.writeString(title);
    out.writeString(message);
  }

  public static final Parcelable.Creator<ImportantNotice> CREATOR =
      new Parcelable.Creator<ImportantNotice>() {
    @Override
    public ImportantNotice createFromParcel(Parcel in) {
      // Java evaluates arguments left to right, so the reads follow writeToParcel's order;
      // changing either order would swap title and message.
      return new ImportantNotice(in.readLong(), in.readString(), in.readString());
    }

    @Override
    public ImportantNotice[] newArray(int size) {
      return new ImportantNotice[size];
    }
  };

  public long getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public String getMessage() {
    return message;
  }
}
