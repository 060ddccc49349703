package com.zenbetix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.zenbetix.android.util.HashUtil;

/**
 * A category, possibly nested under a parent category.
 */
public class Category implements Parcelable {

  /**
   * The identifier of the category.
   */
  @SerializedName("id")
  private int id;

  /**
   * The identifier of the parent category.
   */
  @SerializedName("parent_id")
  private int parentId;

  /**
   * The name of the category.
   */
  @SerializedName("name")
  private String name;

  /**
   * True if the category has been selected by the user, otherwise false.
   */
  @SerializedName("selected")
  private boolean selected;

  public Category(int id, int parentId, String name, boolean selected) {
    this.id = id;
    this.parentId = parentId;
    this.name = name;
    this.selected = selected;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The write order is id, parentId, name, then selected, and it must match the Parcel constructor
   * exactly.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(id);
    out.writeInt(parentId);
    out.writeString(name);
    // Selected is stored as a single byte, 1 or 0. The reader treats only 1 as true.
    byte b = (byte) (selected ? 1 : 0);
    out.writeByte(b);
  }

  public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
    @Override
    public Category createFromParcel(Parcel in) {
      return new Category(in);
    }

    @Override
    public Category[] newArray(int size) {
      return new Category[size];
    }
  };

  /**
   * Reads the fields in the same order that writeToParcel wrote them.
   */
  private Category(Parcel in) {
    id = in.readInt();
    parentId = in.readInt();
    name = in.readString();
    selected = in.readByte() == 1;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Category category = (Category) o;
    // A null name never matches, so a category with a null name equals only its own instance
    // through the identity check above.
    return id == category.id && parentId == category.parentId && name != null
        && name.equals(category.name)
        && selected == category.selected;
  }

  @Override
  public int hashCode() {
    // Seeded with 23, this folds in the same fields that equals compares, so equal categories get
    // equal hashes.
    int hashCode = HashUtil.hashInt(23, id);
    hashCode = HashUtil.hashInt(hashCode, parentId);
    hashCode = HashUtil.hashObject(hashCode, name);
    hashCode = HashUtil.hashBoolean(hashCode, selected);
    return hashCode;
  }

  /**
   * Returns the identifier of the category.
   *
   * @return The identifier of the category.
   */
  public int getId() {
    return id;
  }

  /**
   * Returns the identifier of the parent category.
   *
   * @return The identifier of the parent category.
   */
  public int getParentId() {
    return parentId;
  }

  /**
   * Returns the name of the category.
   *
   * @return The name of the category.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns true if the category has been selected by the user, otherwise false.
   *
   * @return True if the category has been selected by the user, otherwise false.
   */
  public boolean isSelected() {
    return selected;
  }
}
