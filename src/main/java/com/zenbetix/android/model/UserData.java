/*
 * Carries one user data record between a content provider cursor, a JSON object and an Android
 * Parcel. loadFromCursor fills the fields from the first row, and loadFromJson then overlays any
 * keys present in the JSON. writeToParcel and the private Parcel constructor round-trip all nine
 * fields in the same fixed order.
 */
package com.zenbetix.android.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData implements Parcelable {

    /**
     * Fields start at 0 or null and keep those values unless a loader or the Parcel constructor
     * replaces them.
     */
    public long userDataId = 0;
    public long rowId = 0;
    public String data = null;
    public int format = 0;
    public String title = null;
    public String subtitle = null;
    public String deleteMessage = null;
    public String scanMessage = null;
    public String sampleData = null;

    public UserData() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering one side without
     * the other shifts every later value into the wrong field.
     */
    private UserData(Parcel in) {
        userDataId = in.readLong();
        rowId = in.readLong();
        data = in.readString();
        format = in.readInt();
        title = in.readString();
        subtitle = in.readString();
        deleteMessage = in.readString();
        scanMessage = in.readString();
        sampleData = in.readString();
    }

    /**
     * Reads only the first row and does nothing for a null or empty cursor. Only column "a" is
     * fetched with getColumnIndexOrThrow, so a missing "a" throws IllegalArgumentException, while
     * the other columns are looked up without that check.
     */
    public void loadFromCursor(Cursor cursor) {
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                this.userDataId = cursor.getLong(cursor.getColumnIndex("b"));
                this.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("a"));
                this.data = cursor.getString(cursor.getColumnIndex("c"));
                this.format = cursor.getInt(cursor.getColumnIndex("d"));
                this.title = cursor.getString(cursor.getColumnIndex("e"));
                this.subtitle = cursor.getString(cursor.getColumnIndex("f"));
                this.deleteMessage = cursor.getString(cursor.getColumnIndex("h"));
                this.scanMessage = cursor.getString(cursor.getColumnIndex("i"));
                this.sampleData = cursor.getString(cursor.getColumnIndex("j"));
            }
        }
    }

    /**
     * Copies only keys that are present and not JSON null; the other fields keep their previous
     * values, so this can run on top of loadFromCursor. rowId has no JSON key here and is never
     * changed.
     */
    public void loadFromJson(JSONObject json) throws JSONException {
        if (json != null) {
            if (json.has("id") && !json.isNull("id")) {
                this.userDataId = json.getLong("id");
            }
            // Like the other keys, "data" is checked for presence and for JSON null.
            if (json.has("data") && !json.isNull("data")) {
                this.data = json.getString("data");
            }

            if (json.has("format") && !json.isNull("format")) {
                this.format = json.getInt("format");
            }

            if (json.has("title") && !json.isNull("title")) {
                this.title = json.getString("title");
            }

            if (json.has("subtitle") && !json.isNull("subtitle")) {
                this.subtitle = json.getString("subtitle");
            }

            if (json.has("delete_message") && !json.isNull("delete_message")) {
                this.deleteMessage = json.getString("delete_message");
            }

            if (json.has("scan_message") && !json.isNull("scan_message")) {
                this.scanMessage = json.getString("scan_message");
            }

            if (json.has("sample_data") && !json.isNull("sample_data")) {
                this.sampleData = json.getString("sample_data");
            }
        }
    }

    /**
     * Lets Android rebuild instances from a Parcel through the private constructor.
     */
    public static final Creator<UserData> CREATOR = new Creator<UserData>() {
        @Override
        public UserData createFromParcel(Parcel in) {
            return new UserData(in);
        }

        @Override
        public UserData[] newArray(int size) {
            return new UserData[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(userDataId);
        dest.writeLong(rowId);
        dest.writeString(data);
        dest.writeInt(format);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(deleteMessage);
        dest.writeString(scanMessage);
        dest.writeString(sampleData);
    }

    /**
     * Leaves out rowId.
     */
    @Override
    public String toString() {
        return "UserData{" +
                "userDataId=" + userDataId +
                ", data='" + data + '\'' +
                ", format=" + format +
                ", title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", deleteMessage='" + deleteMessage + '\'' +
                ", scanMessage='" + scanMessage + '\'' +
                ", sampleData='" + sampleData + '\'' +
                '}';
    }
}
