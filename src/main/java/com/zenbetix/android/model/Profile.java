/*
 * Holds a user's profile settings and account details, builds one from a JSON object, and converts
 * the integer-coded settings to and from their string forms. fromJson copies only keys that are
 * present and not JSON null, so an absent key leaves the field at its default. Age is not stored;
 * getAge computes it from the birthday text on each call. copy and clone produce a field-by-field
 * duplicate through Object.clone.
 */
package com.zenbetix.android.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile implements Serializable, Cloneable {
    /**
     * The four coded settings start at -1, which none of the FromString converters return, so -1
     * marks a value never set. The ToString converters map -1 to "unknown", "public", "on" and
     * "on".
     */
    private int gender = -1;
    private int activity = -1;
    private int myCardsDeals = -1;
    private int storesNearbyDeals = -1;
    private String firstName;
    private String lastName;
    private String postalCode;
    private String facebookUsername;
    private String gplusUsername;
    private String twitterHandle;
    private String digitsHandle;
    private String email;
    private String birthday;
    private String password;
    private boolean verified;
    private boolean hasPassword;
    /**
     * Stored as the raw int from the "sns" key; no converter exists for it here.
     */
    private int sns;
    private String termsOfUse;
    /**
     * Stays 0 unless fromJson finds "needs_tos_date".
     */
    private long needsOfDate;
    private int changeGenderCount;
    private int changeGenderLimit;
    private String verificationSummary;

    /**
     * Parses a month/day/year birthday and returns the whole years elapsed as of the device's
     * current date. It returns -1 for null text, a part count other than three, or a non-numeric
     * part. Example: year part 1990 and current year 2024 start at 34; if the current month is 3
     * and the birth month is 12, the birthday has not come yet and the result is 33. The parts get
     * no range check.
     */
    static int calculateAge(String birthday) {
        int age = 0;
        if (birthday == null)
            age = -1;
        else {
            String[] birthdayParts;
            birthdayParts = TextUtils.split(birthday, "/");
            if (birthdayParts.length != 3) {
                age = -1;
            } else {
                int month;
                int day;
                int year;
                try {
                    month = Integer.parseInt(birthdayParts[0], 10);
                    day = Integer.parseInt(birthdayParts[1], 10);
                    year = Integer.parseInt(birthdayParts[2], 10);
                } catch (NumberFormatException e) {
                    // Returns at once, so the age arithmetic below never runs on unparsed parts.
                    age = -1;
                    return age;
                }
                Calendar cNow = Calendar.getInstance();
                age = cNow.get(Calendar.YEAR) - year;
                // Calendar.MONTH counts from 0, hence the +1 before comparing with the 1-based
                // month in the text.
                int nowMonth = cNow.get(Calendar.MONTH) + 1;
                // One year is taken off while this year's birthday is still ahead: an earlier
                // month, or the same month with an earlier day.
                if (nowMonth < month) {
                    age--;
                } else if (nowMonth == month && cNow.get(Calendar.DAY_OF_MONTH) < day) {
                    age--;
                }
            }
        }
        return age;
    }

    /**
     * Delegates to copy and returns its Profile typed as Object.
     */
    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Maps "male" to 1, "female" to 2 and any other text to 0. Calling equals on the literal means
     * null input returns 0 instead of throwing.
     */
    public static final int genderFromString(String literal) {
        return
                "male".equals(literal) ? 1 :
                        "female".equals(literal) ? 2 :
                                0;
    }

    /**
     * Inverse of genderFromString for 1 and 2; every other value, including 0 and the unset -1,
     * gives "unknown".
     */
    public static final String genderToString(int value) {
        switch (value) {
            case 1:
                return "male";
            case 2:
                return "female";
        }
        return "unknown";
    }

    /**
     * Only "private" maps to 1; anything else, null included, gives 0. activityToString turns
     * every value but 1 back into "public".
     */
    public static final int activityFromString(String literal) {
        return
                "private".equals(literal) ? 1 :
                        0;
    }

    public static final String activityToString(int value) {
        switch (value) {
            case 1:
                return "private";
        }
        return "public";
    }

    /**
     * On by default: only "off" gives 0 and every other text gives 1. The ToString side likewise
     * returns "off" only for 0.
     */
    public static final int myCardsDealsFromString(String literal) {
        return
                "off".equals(literal) ? 0 :
                        1;
    }

    public static final String myCardsDealsToString(int value) {
        switch (value) {
            case 0:
                return "off";
        }
        return "on";
    }

    /**
     * Same on-by-default mapping as myCardsDealsFromString: only "off" gives 0.
     */
    public static final int storesNearbyDealsFromString(String literal) {
        return
                "off".equals(literal) ? 0 :
                        1;
    }

    public static final String storesNearbyDealsToString(int value) {
        switch (value) {
            case 0:
                return "off";
        }
        return "on";
    }

    /**
     * Builds a new Profile from the keys it knows and ignores unknown ones. Each key is read only
     * when present and not JSON null, so a null value leaves the default instead of throwing. A
     * present value that the typed getter cannot coerce still throws JSONException.
     */
    public static Profile fromJson(JSONObject json) throws JSONException {
        Profile p = new Profile();
        if (json.has("facebook_email") && !json.isNull("facebook_email")) {
            p.setFacebookUsername(json.getString("facebook_email"));
        }
        if (json.has("google_email") && !json.isNull("google_email")) {
            p.setGplusUsername(json.getString("google_email"));
        }
        if (json.has("twitter_screen_name") && !json.isNull("twitter_screen_name")) {
            p.setTwitterHandle(json.getString("twitter_screen_name"));
        }
        if (json.has("phone_number") && !json.isNull("phone_number")) {
            p.setDigitsHandle(json.getString("phone_number"));
        }
        if (json.has("email") && !json.isNull("email")) {
            p.setEmail(json.getString("email"));
        }
        if (json.has("first_name") && !json.isNull("first_name")) {
            p.setFirstName(json.getString("first_name"));
        }
        if (json.has("last_name") && !json.isNull("last_name")) {
            p.setLastName(json.getString("last_name"));
        }
        // gender arrives as a number and is stored as is, not passed through genderFromString.
        if (json.has("gender") && !json.isNull("gender")) {
            p.setGender(json.getInt("gender"));
        }
        if (json.has("birthday") && !json.isNull("birthday")) {
            p.setBirthday(json.getString("birthday"));
        }
        if (json.has("postal_code") && !json.isNull("postal_code")) {
            p.setPostalCode(json.getString("postal_code"));
        }
        if (json.has("verified") && !json.isNull("verified")) {
            p.setVerified(json.getBoolean("verified"));
        }
        if (json.has("has_password") && !json.isNull("has_password")) {
            p.setHasPassword(json.getBoolean("has_password"));
        }
        if (json.has("sns") && !json.isNull("sns")) {
            p.setSns(json.getInt("sns"));
        }
        // The three booleans become 1 for true and 0 for false, the same codes the FromString
        // converters produce.
        if (json.has("is_private") && !json.isNull("is_private")) {
            p.setActivity(json.getBoolean("is_private") ? 1 : 0);
        }
        if (json.has("push_notification") && !json.isNull("push_notification")) {
            p.setMyCardsDeals(json.getBoolean("push_notification") ? 1 : 0);
        }
        if (json.has("geofence") && !json.isNull("geofence")) {
            p.setStoresNearbyDeals(json.getBoolean("geofence") ? 1 : 0);
        }
        if (json.has("needs_tos_date") && !json.isNull("needs_tos_date")) {
            p.setNeedsOfDate(json.getLong("needs_tos_date"));
        }
        if (json.has("tos_summary") && !json.isNull("tos_summary")) {
            p.setTermsOfUse(json.getString("tos_summary"));
        }
        if (json.has("changed_gender_count") && !json.isNull("changed_gender_count")) {
            p.setChangeGenderCount(json.getInt("changed_gender_count"));
        }
        if (json.has("change_gender_limit") && !json.isNull("change_gender_limit")) {
            p.setChangeGenderLimit(json.getInt("change_gender_limit"));
        }
        if (json.has("verification_summary") && !json.isNull("verification_summary")) {
            p.setVerificationSummary(json.getString("verification_summary"));
        }
        return p;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public int getActivity() {
        return activity;
    }

    public void setActivity(int activity) {
        this.activity = activity;
    }

    public int getMyCardsDeals() {
        return myCardsDeals;
    }

    public void setMyCardsDeals(int myCardsDeals) {
        this.myCardsDeals = myCardsDeals;
    }

    public int getStoresNearbyDeals() {
        return storesNearbyDeals;
    }

    public void setStoresNearbyDeals(int storesNearbyDeals) {
        this.storesNearbyDeals = storesNearbyDeals;
    }

    public String getFacebookUsername() {
        return facebookUsername;
    }

    public void setFacebookUsername(String facebookUsername) {
        this.facebookUsername = facebookUsername;
    }

    public String getGplusUsername() {
        return gplusUsername;
    }

    public void setGplusUsername(String gplusUsername) {
        this.gplusUsername = gplusUsername;
    }

    public String getTwitterHandle() {
        return twitterHandle;
    }

    public void setTwitterHandle(String twitterHandle) {
        this.twitterHandle = twitterHandle;
    }

    public String getDigitsHandle() {
        return digitsHandle;
    }

    public void setDigitsHandle(String digitsHandle) {
        this.digitsHandle = digitsHandle;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isHasPassword() {
        return hasPassword;
    }

    public void setHasPassword(boolean hasPassword) {
        this.hasPassword = hasPassword;
    }

    public int getSns() {
        return sns;
    }

    public void setSns(int sns) {
        this.sns = sns;
    }

    public String getTermsOfUse() {
        return termsOfUse;
    }

    public void setTermsOfUse(String termsOfUse) {
        this.termsOfUse = termsOfUse;
    }

    public long getNeedsOfDate() {
        return needsOfDate;
    }

    public void setNeedsOfDate(long needsOfDate) {
        this.needsOfDate = needsOfDate;
    }

    public int getChangeGenderCount() {
        return changeGenderCount;
    }

    public void setChangeGenderCount(int changeGenderCount) {
        this.changeGenderCount = changeGenderCount;
    }

    public int getChangeGenderLimit() {
        return changeGenderLimit;
    }

    public void setChangeGenderLimit(int changeGenderLimit) {
        this.changeGenderLimit = changeGenderLimit;
    }

    public String getVerificationSummary() {
        return verificationSummary;
    }

    public void setVerificationSummary(String verificationSummary) {
        this.verificationSummary = verificationSummary;
    }

    /**
     * Recomputed against the current clock on every call, so the same profile can give a different
     * age later. Returns -1 when the birthday is missing or malformed.
     */
    public int getAge() {
        return calculateAge(birthday);
    }

    /**
     * super.clone already copies every field, including those not set below, so these setters
     * reassign the same values, and string fields are shared rather than duplicated. If the clone
     * call threw, the method would return null.
     */
    public Profile copy() {
        Profile copy = null;
        try {
            copy = (Profile) super.clone();
            copy.setBirthday(getBirthday());
            copy.setEmail(getEmail());
            copy.setFirstName(getFirstName());
            copy.setGender(getGender());
            copy.setLastName(getLastName());
            copy.setPassword(getPassword());
            copy.setPostalCode(getPostalCode());
            copy.setActivity(getActivity());
            copy.setMyCardsDeals(getMyCardsDeals());
            copy.setStoresNearbyDeals(getStoresNearbyDeals());
            copy.setVerified(isVerified());
            copy.setSns(getSns());
            copy.setTermsOfUse(getTermsOfUse());
            copy.setNeedsOfDate(getNeedsOfDate());
            copy.setVerificationSummary(getVerificationSummary());
        } catch (CloneNotSupportedException ignored) {

        }
        return copy;
    }

    /**
     * Lists all fields, under labels that carry an m prefix the fields themselves lack.
     */
    @Override
    public String toString() {
        return "Profile{" +
                "mGender=" + gender +
                ", mActivity=" + activity +
                ", mMyCardsDeals=" + myCardsDeals +
                ", mStoresNearbyDeals=" + storesNearbyDeals +
                ", mFirstName='" + firstName + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mPostalCode='" + postalCode + '\'' +
                ", mFacebookUsername='" + facebookUsername + '\'' +
                ", mGplusUsername='" + gplusUsername + '\'' +
                ", mTwitterHandle='" + twitterHandle + '\'' +
                ", mDigitsHandle='" + digitsHandle + '\'' +
                ", mEmail='" + email + '\'' +
                ", mBirthday='" + birthday + '\'' +
                ", mPassword='" + password + '\'' +
                ", mVerified=" + verified +
                ", mHasPassword=" + hasPassword +
                ", mSns=" + sns +
                ", mTermsOfUse='" + termsOfUse + '\'' +
                ", mNeedsOfDate=" + needsOfDate +
                ", mChangeGenderCount=" + changeGenderCount +
                ", mChangeGenderLimit=" + changeGenderLimit +
                ", mVerificationSummary='" + verificationSummary + '\'' +
                '}';
    }
}
