/*
 * Converts server JSON and app model objects into ContentProviderOperation entries that are
 * appended to a list the caller owns. Nothing reaches the provider until that list is applied, and
 * it is applied in list order. loadCard is the central path: one card object yields a card row
 * plus rows for its program kind, user data, places, images and themes. loadCard and addPlace call
 * each other, for places nested in cards and for cards nested in places. isCardStored,
 * addPlaceLink and addPlace read stored rows while building, so what they choose depends on what
 * is already stored, not on operations still pending.
 */
package com.zenbetix.android.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;

import com.zenbetix.android.R;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.model.Category;
import com.zenbetix.android.model.ItemRecord;
import com.zenbetix.android.model.SearchResultItem;
import com.zenbetix.android.model.Survey;
import com.zenbetix.android.model.SurveyChoice;
import com.zenbetix.android.model.SurveyQuestion;
import com.zenbetix.android.model.WifiAp;
import com.zenbetix.android.util.AppUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds content provider operations for the app's provider tables.
 */
public class OperationBuilder {

    private static final String TAG = OperationBuilder.class.getSimpleName();

    /**
     * Chooses the kind of operation for the methods that take one. Each such method acts only on
     * the values its switch lists, and any other value appends nothing. addWifiAp is the only
     * method here with an UPDATE case.
     */
    public static enum Operation {
        INSERT,
        UPDATE,
        DELETE
    }

    /**
     * Appends the operations that store one card object: first the rows of its program kind, then
     * the card row in table "a", then user data, places, image paths and themes. Context and json
     * must be non-null, or nothing is appended. Required keys such as "name", "description",
     * "icon_path" and "starts_at" are read with getters that throw JSONException when absent. By
     * then the program rows for this card are already in the list, so a caller that catches the
     * exception keeps a partial card.
     */
    public static void loadCard(Context context,
            ArrayList<ContentProviderOperation> operations, JSONObject json)
            throws JSONException {

        if (context == null || json == null) {
            return;
        }

        // Resources are used only for the display text of kinds 3 and 2, and each of those uses is
        // guarded against a null value.
        Resources res = context.getResources();

        // A missing "type" gives 0, which no case below matches, so the card row is stored with
        // the defaults set just below and with no program rows. Likewise a missing "id" gives card
        // id 0.
        int type = json.optInt("type", 0);
        long cardId = json.optLong("id", 0L);
        boolean isAdded = json.optBoolean("added", false);

        JSONObject program = null;
        String displayText, exchangeImage, redeemMessage;
        boolean isPlaceMarkerRequired, isAddable, isRedeemable, isSpecialUse;

        // These defaults apply when the kind's nested object is missing or a key is absent. A card
        // requires the place marker unless its program says otherwise, and it is neither addable,
        // redeemable nor special use.
        isPlaceMarkerRequired = true;
        isAddable = false;
        isRedeemable = false;
        isSpecialUse = false;
        displayText = null;
        redeemMessage = null;
        exchangeImage = null;

        // Each case reads the nested object named for its kind: type 4 reads "coupon", 5
        // "announcement", 3 "barcode", 2 "membership", 1 "stamp_card" and 6 "stepup_stamp_card". A
        // case breaks early if its key is absent. Otherwise it appends the kind's own rows keyed
        // by cardId and derives the flags and texts written to the card row.
        switch (type) {
        case 4:
            if (json.has("coupon")) {
                program = json.getJSONObject("coupon");
            } else {
                break;
            }

            if (program.has("require_place_marker")) {
                isPlaceMarkerRequired = program.getBoolean("require_place_marker");
            }

            // The coupon row is appended after require_place_marker is read and before addable and
            // redeemable are read; the coupon row also stores those two flags from the same keys.
            addCoupon(operations, program, cardId);

            if (program.has("addable")) {
                isAddable = program.getBoolean("addable");
            }
            // When "redeemable" is present, "message" becomes required, and its absence throws
            // even if redeemable is false.
            if (program.has("redeemable")) {
                isRedeemable = program.getBoolean("redeemable");
                redeemMessage = program.getString("message");
            }
            // is_special_campaign is read only for coupons, so every other kind stores false in
            // "w".
            isSpecialUse = program.optBoolean("is_special_campaign", false);
            break;
        case 5:
            if (json.has("announcement")) {
                program = json.getJSONObject("announcement");
            } else {
                break;
            }
            // isNull is true both for an explicit JSON null and for an absent key, so "url" and
            // "addable" are read only when present with a value. The url becomes the card's "e"
            // column, which stays null for every other kind.
            if (!program.isNull("url")) {
                exchangeImage = program.getString("url");
            }
            if (!program.isNull("addable")) {
                isAddable = program.getBoolean("addable");
            }
            // An announcement row is appended only when "opened" is absent or null, so an
            // announcement object carrying any "opened" value gets no row in table "j".
            if (program.isNull("opened")) {
                addAnnouncement(operations, cardId);
            }
            break;
        case 3:
            if (json.has("barcode")) {
                program = json.getJSONObject("barcode");
            } else {
                break;
            }
            addBarcode(operations, program, cardId);
            // An added barcode card shows the R.string.member text. A card that is not added, or
            // that has no Resources, keeps a null display text.
            if (isAdded && res != null) {
                displayText = res.getString(R.string.member);
            }
            break;
        case 2:
            if (json.has("membership")) {
                program = json.getJSONObject("membership");
            } else {
                break;
            }
            addMembership(operations, program, cardId);
            if (isAdded && res != null) {
                // For memberships the display text is the bare count, so count 12 gives "12". A
                // missing or null count leaves the text null.
                displayText = describeCount(program, res);
            }
            break;
        case 1:
            if (json.has("stamp_card")) {
                program = json.getJSONObject("stamp_card");
            } else {
                break;
            }
            if (program.has("require_place_marker")) {
                isPlaceMarkerRequired = program.getBoolean("require_place_marker");
            }
            addStampCard(operations, program, cardId);
            // Only added stamp cards get display text and a redeem state. With count 7 and
            // challenge_count 10 the text is "7/10" and isChallengeComplete returns false; at
            // count 10 it returns true. "message" is required here once the card is added.
            if (isAdded) {
                displayText = describeStamps(program);
                isRedeemable = isChallengeComplete(program);
                redeemMessage = program.getString("message");
            }
            break;
        case 6:
            if (json.has("stepup_stamp_card")) {
                program = json.getJSONObject("stepup_stamp_card");
            } else {
                break;
            }
            if (program.has("require_place_marker")) {
                isPlaceMarkerRequired = program.getBoolean("require_place_marker");
            }
            addStepUpStampCard(operations, program, cardId);
            // Step-up cards use the same "n/m" text. They are redeemable only when count is above
            // 0 and a non-empty "rewards" array exists, and challenge_count plays no part in that
            // choice.
            if (isAdded) {
                displayText = describeStamps(program);
                isRedeemable = hasRewardsAvailable(program);
                redeemMessage = program.getString("message");
            }
            break;
        }

        // The card row. ContentValues.put with a null value stores SQL NULL, so display text,
        // redeem message and "e" are written as NULL when unset rather than left out.
        ContentValues values = new ContentValues();
        // Column "b" keys the card row. The update below, isCardStored, setCardNew and
        // setCardAdded all select on it.
        values.put("b", Long.valueOf(cardId));
        values.put("c", json.getString("name"));
        values.put("d", json.getString("description"));
        values.put("e", exchangeImage);

        // Optional keys ("notice", "section_id", "is_filtered", "places_count") are put only when
        // present. On an update, the stored column therefore keeps its old value when the server
        // omits the key.
        if (json.has("notice")) {
            values.put("f", json.getString("notice"));
        }

        values.put("g", json.getString("icon_path"));
        values.put("j", Integer.valueOf(type));
        values.put("h", Boolean.valueOf(isAdded));
        values.put("k", displayText);
        values.put("l", Boolean.valueOf(isAddable));
        values.put("m", Boolean.valueOf(isRedeemable));
        values.put("w", Boolean.valueOf(isSpecialUse));
        values.put("p", redeemMessage);
        // "is_new" and "public" default to false when absent; when present they must be booleans,
        // or getBoolean throws.
        values.put("n",
                Boolean.valueOf(json.has("is_new") ?
                        json.getBoolean("is_new") : false));
        values.put("i",
                Boolean.valueOf(json.has("public") ?
                        json.getBoolean("public") : false));
        // The place-marker flag is true unless a coupon, stamp card or step-up card supplied
        // require_place_marker.
        values.put("u",
                Boolean.valueOf(isPlaceMarkerRequired));
        if (json.has("section_id")) {
            values.put("q",
                    Integer.valueOf(json.getInt("section_id")));
        }
        if (json.has("is_filtered")) {
            values.put("o",
                    Boolean.valueOf(json.getBoolean("is_filtered")));
        }
        values.put("r",
                Long.valueOf(json.getLong("starts_at")));
        // An absent "expires_at" also counts as null, so both cases store NULL in "s". "starts_at"
        // has no fallback and must be present.
        if (json.isNull("expires_at")) {
            values.putNull("s");
        } else {
            values.put("s",
                    Long.valueOf(json.getLong("expires_at")));
        }

        // The language column gets whatever AppUtil.getLanguage2() returns at build time, as every
        // language column in this class does.
        values.put("language", AppUtil.getLanguage2());

        if (json.has("places_count")) {
            values.put("t",
                    Integer.valueOf(json.getInt("places_count")));
        }

        // "v" is 1 when "user_data" is present and non-null, and 0 otherwise. The same test
        // decides below whether addCodeDetails runs.
        values.put("v", Integer.valueOf(
                json.has("user_data") && !json.isNull("user_data") ? 1 : 0));

        // The check sees only stored rows, not inserts still pending in this list. A new card
        // passed to loadCard twice before the list is applied therefore yields two inserts.
        if (isCardStored(context, cardId)) {
            operations.add(ContentProviderOperation.newUpdate(
                            StampoProvider.contentUri("a"))
                    .withValues(values)
                    .withSelection(
                            "b=?",
                    new String[]{
                        Long.toString(cardId)
                    })
                    .build());
        } else {
            operations.add(ContentProviderOperation.newInsert(
                            StampoProvider.contentUri("a"))
                    .withValues(values)
                    .build());
        }

        // User data goes to table "g" through addCodeDetails as a fresh insert each time, whether
        // the card row above was inserted or updated.
        if (json.has("user_data") && !json.isNull("user_data")) {
            addCodeDetails(operations, cardId, json.getJSONObject("user_data"));
        }

        // Each place listed on the card is stored through addPlace, which can call back into
        // loadCard for the place's own programs and deals. The place is then linked to this card
        // with selected true and related false, with the card id as the first key and the place id
        // as the second.
        if (json.has("places")) {
            JSONArray list = json.getJSONArray("places");
            int count = list.length();
            for (int i = 0; i < count; i++) {
                JSONObject item = list.getJSONObject(i);

                addPlace(context, operations, item);
                addPlaceLink(context, operations, cardId, item.getLong("id"), type, true,
                        false);
            }
        }

        // Each image path becomes one row in table "m". No existing rows are removed first, so
        // repeated loads append rows for the same path.
        if (json.has("image_paths")) {
            JSONArray paths = json.getJSONArray("image_paths");
            int count = paths.length();
            for (int i = 0; i < count; i++) {
                addImagePath(operations, paths.getString(i), cardId);
            }
        }

        // "generic" and "style" become theme rows distinguished by group 0 and group 1.
        // addCardTheme writes the group only for kinds 1 and 6, and appends nothing for kind 3 or
        // unknown kinds.
        if (json.has("generic")) {
            addCardTheme(operations, json.getJSONObject("generic"), cardId, type, 0);
        }
        if (json.has("style")) {
            addCardTheme(operations, json.getJSONObject("style"), cardId, type, 1);
        }
    }

    /**
     * Appends one row to table "gg" with the given date in "a" and the count in "b". addOffers
     * calls it with the feed's "updated_at" and "total_unopened".
     */
    public static void addUnopened(ArrayList<ContentProviderOperation> operations, long date,
            int count) {
        operations.add(ContentProviderOperation.newInsert(
                StampoProvider.contentUri("gg"))
                .withValue("a", Long.valueOf(date))
                .withValue("b", Integer.valueOf(count))
                .build());
    }

    /**
     * Builds the offer-list rows in table "ii". INSERT reads each field only if present, so a
     * sparse object still yields a row: missing id, starts_at and expires_at become -1 (as does a
     * null expires_at), missing texts become empty strings, and the place marker defaults to
     * required. DELETE ignores json and removes every row of "ii".
     */
    public static void addCardRecord(ArrayList<ContentProviderOperation> operations, JSONObject json,
            Operation op) throws JSONException {

        switch (op) {
        case INSERT:
            if (json == null) {
                return;
            }
            long id = -1, expiresAt = -1, startsAt = -1;
            boolean isNew = false, isAdded = false;
            String description = "";
            String name = "";
            String imagePath = "";
            String notice = "";
            boolean isPlaceRequired = true;

            if (json.has("id")) {
                id = json.getLong("id");
            }
            if (json.has("is_new")) {
                isNew = json.getBoolean("is_new");
            }
            if (json.has("expires_at") && !json.isNull("expires_at")) {
                expiresAt = json.getLong("expires_at");
            }
            if (json.has("added")) {
                isAdded = json.getBoolean("added");
            }
            if (json.has("description")) {
                description = json.getString("description");
            }
            if (json.has("name")) {
                name = json.getString("name");
            }
            if (json.has("starts_at")) {
                startsAt = json.getLong("starts_at");
            }
            // The icon path is passed to AppUtil.loadDashboardImage as soon as it is read. The
            // same call is made for every image path and coupon image below.
            if (json.has("icon_path")) {
                imagePath = json.getString("icon_path");
                AppUtil.loadDashboardImage(imagePath);
            }
            if (json.has("notice")) {
                notice = json.getString("notice");
            }

            // Image path rows and coupon or announcement rows are appended before the offer row
            // itself. All of them are keyed by the same id, which is -1 when the object had no
            // "id".
            if (json.has("image_paths")) {
                addImagePaths(operations, json.getJSONArray("image_paths"), id,
                        Operation.INSERT);
            }
            // Only the coupon's require_place_marker reaches the offer row. The rest of the coupon
            // goes to table "i" through addCoupon, the same method loadCard uses for kind 4.
            if (json.has("coupon")) {
                JSONObject coupon = json.getJSONObject("coupon");
                if (coupon.has("require_place_marker")) {
                    isPlaceRequired = coupon.getBoolean("require_place_marker");
                }
                addCoupon(operations, coupon, id);
            }
            // Unlike loadCard, an "announcement" key here always adds an announcement row,
            // whatever the object contains.
            if (json.has("announcement")) {
                addAnnouncement(operations, id);
            }

            operations.add(ContentProviderOperation.newInsert(
                            StampoProvider.contentUri("ii"))
                    .withValue("a", Long.valueOf(id))
                    .withValue("b", Boolean.valueOf(isNew))
                    .withValue("d", Long.valueOf(expiresAt))
                    .withValue("e", Boolean.valueOf(isAdded))
                    .withValue("f", description)
                    .withValue("g", name)
                    .withValue("c", Long.valueOf(startsAt))
                    .withValue("h", imagePath)
                    .withValue("i", notice)
                    .withValue("k", Boolean.valueOf(isPlaceRequired))
                    .build());
            break;
        case DELETE:
            operations.add(ContentProviderOperation.newDelete(
                            StampoProvider.contentUri("ii"))
                    .build());
            break;
        default:
            break;
        }
    }

    /**
     * INSERT appends one row per path to table "jj", with the owner id in "a" and the path in "b",
     * and passes each path to AppUtil.loadDashboardImage. An empty array appends nothing. DELETE
     * ignores paths and id and removes every row of "jj".
     */
    private static void addImagePaths(ArrayList<ContentProviderOperation> operations,
            JSONArray paths, long id, Operation op) throws JSONException {
        int count;
        String path;
        switch (op) {
        case INSERT:
            count = paths.length();
            for (int i = 0; i < count; i++) {
                path = paths.getString(i);
                AppUtil.loadDashboardImage(path);

                operations.add(ContentProviderOperation.newInsert(
                                StampoProvider
                                        .contentUri("jj"))
                        .withValue("a", Long.valueOf(id))
                        .withValue("b",
                                paths.getString(i))
                        .build());
            }
            break;
        case DELETE:
            operations.add(ContentProviderOperation.newDelete(
                            StampoProvider
                                    .contentUri("jj"))
                    .build());
            break;
        default:
            break;
        }
    }

    /**
     * Handles INSERT only; other Operation values and a null json append nothing. The unopened
     * summary row is added only when both "total_unopened" and "updated_at" exist. Each entry of
     * "offers" then goes through addCardRecord in array order, and an empty or absent array adds
     * no offer rows.
     */
    public static void addOffers(ArrayList<ContentProviderOperation> operations,
            JSONObject json, Operation op) throws JSONException {
        switch (op) {
            case INSERT:
                if (json == null) {
                    return;
                }

                if (json.has("total_unopened") && json.has("updated_at")) {
                    addUnopened(operations, json.getLong("updated_at"),
                            json.getInt("total_unopened"));
                }
                if (json.has("offers")) {
                    JSONArray list = json.getJSONArray("offers");
                    if (list != null && list.length() > 0) {
                        int count = list.length();
                        for (int i = 0; i < count; i++) {
                            addCardRecord(operations, list.getJSONObject(i), Operation.INSERT);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Appends one row of table "m" per card image, with the card id in "a" and the path in "b".
     * loadCard calls it once per entry of a card's "image_paths".
     */
    private static void addImagePath(ArrayList<ContentProviderOperation> operations,
            String path, long cardId) {
        operations.add(ContentProviderOperation.newInsert(StampoProvider
                .contentUri("m"))
                .withValue("a", Long.valueOf(cardId))
                .withValue("b", path)
                .build());
    }

    /**
     * Appends at most one row to table "n" for a card theme, choosing columns by card kind. Kind 2
     * writes the card image and theme number. Kinds 1 and 6 also write the stamp image, the stamp
     * positions as JSON text and the group. Kinds 4 and 5 use "deal_image_path" with the stamp
     * image. Any other kind appends nothing.
     */
    private static void addCardTheme(ArrayList<ContentProviderOperation> operations,
            JSONObject json,
            long cardId, int type, int group) throws JSONException {

        switch (type) {
        // For kind 2, a missing "card_image_path" or "theme" throws JSONException to loadCard's
        // caller rather than being skipped.
        case 2:
            operations.add(ContentProviderOperation.newInsert(
                            StampoProvider.contentUri("n"))
                    .withValue("a", Long.valueOf(cardId))
                    .withValue("b", json.getString("card_image_path"))
                    .withValue("e", Integer.valueOf(json.getInt("theme")))
                    .build());
            break;
        case 1:
        case 6:
            // The images are passed to AppUtil.loadDashboardImage before the row is built. They
            // are passed even when the catch below then skips the row.
            if (json.has("card_image_path")) {
                AppUtil.loadDashboardImage(json.getString("card_image_path"));
            }
            if (json.has("stamp_image_path")) {
                AppUtil.loadDashboardImage(json.getString("stamp_image_path"));
            }
            try {
                operations
                .add(ContentProviderOperation
                        .newInsert(
                                StampoProvider
                                        .contentUri("n"))
                        .withValue("a", Long.valueOf(cardId))
                        .withValue("b",
                                json.getString("card_image_path"))
                        .withValue("c",
                                json.getString("stamp_image_path"))
                        .withValue(
                                "d",
                                json.getJSONArray("stamp_positions")
                                .toString())
                                .withValue("e",
                                        Integer.valueOf(json.getInt("theme")))
                                        .withValue("j", Integer.valueOf(group))
                                        .build());
            } catch (Exception exc) {
                // the theme is skipped when any of its fields is missing
            }
            break;
        case 4:
        case 5:
            // Kinds 4 and 5 require "deal_image_path", "stamp_image_path" and "theme", and a
            // missing one throws out of loadCard.
            operations
            .add(ContentProviderOperation
                    .newInsert(StampoProvider.contentUri("n"))
                    .withValue("a", Long.valueOf(cardId))
                    .withValue("b", json.getString("deal_image_path"))
                    .withValue("c", json.getString("stamp_image_path"))
                    .withValue("e", Integer.valueOf(json.getInt("theme")))
                    .build());
            break;
        }
    }

    /**
     * Appends one row to table "b". "challenge_count" and "message" are required. A missing count
     * stores 0, missing stamps store the text "[]", and the two reward times store 0 when absent.
     * Step-up cards reuse this method for their base row.
     */
    private static void addStampCard(ArrayList<ContentProviderOperation> operations, JSONObject json,
            long cardId) throws JSONException {

        ContentValues values = new ContentValues();
        values.put("a", Long.valueOf(cardId));
        values.put("d", Integer.valueOf(json.getInt("challenge_count")));
        values.put("e", json.getString("message"));
        values.put("c", Integer.valueOf(json.has("count") ? json.getInt("count")
                : 0));
        values.put("f",
                json.has("stamps") ? json.getString("stamps")
                        : "[]");
        values.put("language",
                AppUtil.getLanguage2());

        values.put("g",
                Long.valueOf(json.optLong("most_recent_reward_expired_at", 0)));
        values.put("h",
                Long.valueOf(json.optLong("next_reward_expires_at", 0)));

        operations.add(ContentProviderOperation.newInsert(
                StampoProvider.contentUri("b"))
                .withValues(values).build());
    }

    /**
     * Stores a step-up card as a plain stamp card row, followed by one rank row per "ranks" entry
     * and one reward row per "rewards" entry. "ranks" is required, so its absence throws after the
     * stamp card row is already appended. "rewards" is optional and may be absent or not an array.
     */
    private static void addStepUpStampCard(ArrayList<ContentProviderOperation> operations,
            JSONObject json,
            long cardId) throws JSONException {

        addStampCard(operations, json, cardId);

        JSONArray list = json.getJSONArray("ranks");
        int count = list.length();
        for (int i = 0; i < count; i++) {
            addRank(operations, list.getJSONObject(i), cardId);
        }

        list = json.optJSONArray("rewards");
        if (list != null) {
            count = list.length();
            for (int i = 0; i < count; i++) {
                addReward(operations, list.getJSONObject(i), cardId);
            }
        }
    }

    /**
     * Appends one row to table "c" for a step-up rank. A rank without "image" gets the path
     * "images/default_rank.png", which is passed to AppUtil.loadDashboardImage like a given image
     * would be. Threshold, title, description, notice and is_only_first_time are required, and a
     * missing redeem code is stored as an empty string.
     */
    private static void addRank(ArrayList<ContentProviderOperation> operations,
            JSONObject json,
            long cardId) throws JSONException {

        String image = json.has("image") ? json.getString("image")
                : "images/default_rank.png";

        AppUtil.loadDashboardImage(image);

        ContentValues values = new ContentValues();
        values.put("a", Long.valueOf(cardId));
        values.put("b", Integer.valueOf(json.getInt("threshold")));
        values.put("d", json.getString("title"));
        values.put("e", json.getString("description"));
        values.put("f", json.getString("notice"));
        values.put("g", Boolean.valueOf(json.getBoolean("is_only_first_time")));
        values.put("h", image);
        values.put("language", AppUtil.getLanguage2());
        String redeemCode = json.optString("redeem_code", "");
        values.put("i", redeemCode);

        operations.add(ContentProviderOperation.newInsert(
                StampoProvider.contentUri("c"))
                .withValues(values).build());
    }

    /**
     * Appends one row of table "d" per reward, pairing a rank_index with a card_index for the
     * card. Both must be present as integers.
     */
    private static void addReward(ArrayList<ContentProviderOperation> operations,
            JSONObject json,
            long cardId) throws JSONException {

        operations.add(ContentProviderOperation.newInsert(
                StampoProvider.contentUri("d"))
                .withValue("a", Long.valueOf(cardId))
                .withValue("b", Integer.valueOf(json.getInt("rank_index")))
                .withValue("c", Integer.valueOf(json.getInt("card_index")))
                .build());
    }

    /**
     * Appends the membership row to table "e", then one row to "f" per rank. "count" and
     * "current_rank" are optional, but when "current_rank" exists all four of its fields are
     * required. "ranks" is required and is read after the membership row is appended, so its
     * absence throws with that row already in the list.
     */
    private static void addMembership(ArrayList<ContentProviderOperation> operations,
            JSONObject json,
            long cardId) throws JSONException {

        ContentValues values = new ContentValues();
        values.put("a", Long.valueOf(cardId));
        values.put("language", AppUtil.getLanguage2());

        if (json.has("count")) {
            values.put("b", Integer.valueOf(json.getInt("count")));
        }

        if (json.has("current_rank")) {
            JSONObject rank = json.getJSONObject("current_rank");
            values.put("c", Integer.valueOf(rank.getInt("threshold")));
            values.put("d", rank.getString("title"));
            values.put("f", rank.getString("description"));
            values.put("g", rank.getString("background"));
        }

        operations.add(ContentProviderOperation.newInsert(
                StampoProvider.contentUri("e"))
                .withValues(values).build());

        JSONArray list = json.getJSONArray("ranks");
        int count = list.length();
        for (int i = 0; i < count; i++) {
            addMembershipRank(operations, list.getJSONObject(i), cardId);
        }
    }

    /**
     * Membership rank rows carry threshold, title, description, notice and background, all
     * required, plus the language value.
     */
    private static void addMembershipRank(ArrayList<ContentProviderOperation> operations,
            JSONObject json,
            long cardId) throws JSONException {

        operations.add(ContentProviderOperation.newInsert(
                StampoProvider.contentUri("f"))
                .withValue("a", Long.valueOf(cardId))
                .withValue("b", Integer.valueOf(json.getInt("threshold")))
                .withValue("c", json.getString("title"))
                .withValue("d", json.getString("description"))
                .withValue("e", json.getString("notice"))
                .withValue("g", json.getString("background"))
                .withValue("language", AppUtil.getLanguage2())
                .build());
    }

    /**
     * Appends one row to table "h" with the required "format" text and, when present, the "code".
     */
    private static void addBarcode(ArrayList<ContentProviderOperation> operations,
            JSONObject json,
            long cardId) throws JSONException {

        ContentValues values = new ContentValues();
        values.put("a", Long.valueOf(cardId));
        values.put("b", json.getString("format"));
        if (json.has("code")) {
            values.put("c", json.getString("code"));
        }

        operations.add(ContentProviderOperation.newInsert(
                StampoProvider.contentUri("h"))
                .withValues(values).build());
    }

    /**
     * Appends one coupon row to table "i" keyed by cardId, and is called from both loadCard and
     * addCardRecord. "one_time" and "message" are required. Addable, redeemable and opened are
     * stored as false when absent, because && skips the getter. "redeemed_at" is read as an int
     * and stored only when present. The image is stored and passed to AppUtil.loadDashboardImage
     * when present.
     */
    public static void addCoupon(ArrayList<ContentProviderOperation> operations, JSONObject json,
            long cardId) throws JSONException {

        ContentValues values = new ContentValues();
        values.put("a", Long.valueOf(cardId));
        values.put("b", Boolean.valueOf(json.getBoolean("one_time")));
        values.put("c", json.getString("message"));
        values.put("d", Boolean.valueOf(
                json.has("addable") && json.getBoolean("addable")));
        values.put("f",
                Boolean.valueOf(json.has("redeemable") &&
                        json.getBoolean("redeemable")));
        values.put("g",
                Boolean.valueOf(json.has("opened") && json.getBoolean("opened")));

        if (json.has("redeemed_at")) {
            values.put("h",
                    Integer.valueOf(json.getInt("redeemed_at")));
        }
        if (json.has("image")) {
            values.put("i", json.getString("image"));
            AppUtil.loadDashboardImage(json.getString("image"));
        }
        values.put("language", AppUtil.getLanguage2());

        // A missing redeem code becomes an empty string and a missing require_pre_redeem_check
        // becomes false, so both columns are always written.
        String redeemCode = json.optString("redeem_code", "");
        values.put("j", redeemCode);
        boolean pre = json.optBoolean("require_pre_redeem_check", false);
        values.put("k", pre);

        operations.add(ContentProviderOperation.newInsert(
                StampoProvider.contentUri("i"))
                .withValues(values).build());
    }

    /**
     * Adds a card representing an announcement.
     * @param operations the pending provider operations
     * @param cardId the card unique ID
     */
    public static void addAnnouncement(ArrayList<ContentProviderOperation> operations, long cardId) {
        // The row carries only the card id. loadCard adds it only while an announcement is
        // unopened; addCardRecord adds it whenever an announcement key exists.
        operations.add(ContentProviderOperation.newInsert(
                StampoProvider.contentUri("j"))
                .withValue("a", Long.valueOf(cardId))
                .build());

    }

    /**
     * Adds a card section.
     * @param operations the pending provider operations
     * @param sectionId the section ID
     * @param description the section description
     * @param position the section position
     */
    public static void addSection(ArrayList<ContentProviderOperation> operations,
            int sectionId, String description, int position) {
        // Section id, description and position are stored as given, with no check for an existing
        // section with the same id.
        operations.add(ContentProviderOperation.newInsert(
                StampoProvider.contentUri("p"))
                .withValue("a", Integer.valueOf(sectionId))
                .withValue("b", description)
                .withValue("c", Integer.valueOf(position))
                .build());
    }

    /**
     * Adds a place together with its images, programs and deals.
     * @param context the application context
     * @param operations the pending provider operations
     * @param json the place record in JSON form
     * @throws JSONException
     */
    public static void addPlace(Context context,
            ArrayList<ContentProviderOperation> operations,
            JSONObject json) throws JSONException {

        // Only "id" and "name" are required. Every other place field is put only when present, so
        // the place row lists just the columns the server sent.
        ContentValues values = new ContentValues();

        // placeId keys the item sync, the image rows, the place row and every link made below.
        long placeId = json.getLong("id");

        values.put("a", Long.valueOf(placeId));
        values.put("b", json.getString("name"));

        if (json.has("icon_path")) {
            values.put("c", json.getString("icon_path"));
        }
        if (json.has("image")) {
            values.put("d", json.getString("image"));
        }

        if (json.has("latitude")) {
            values.put("e", Double.valueOf(json.getDouble("latitude")));
        }
        if (json.has("longitude")) {
            values.put("f", Double.valueOf(json.getDouble("longitude")));
        }
        if (json.has("phone_number")) {
            values.put("g",
                    json.getString("phone_number"));
        }
        if (json.has("address")) {
            values.put("h", json.getString("address"));
        }
        if (json.has("url")) {
            values.put("i", json.getString("url"));
        }
        if (json.has("business_hours")) {
            values.put("j",
                    json.getString("business_hours"));
        }
        if (json.has("description")) {
            values.put("k",
                    json.getString("description"));
        }

        if (json.has("deal_description")) {
            values.put("l",
                    json.getString("deal_description"));
        }
        if (json.has("reward_description")) {
            values.put("m",
                    json.getString("reward_description"));
        }
        if (json.has("friends")) {
            values.put("n", json.getJSONArray("friends")
                    .toString());
        }
        if (json.has("map_marker_path")) {
            values.put("s",
                    json.getString("map_marker_path"));
        }

        if (json.has("related_places_count")) {
            values.put("t",
                    Integer.valueOf(json.getInt("related_places_count")));
        }

        if (json.has("is_my_place")) {
            values.put("o",
                    Boolean.valueOf(json.getBoolean("is_my_place")));
        }
        if (json.has("is_friend_place")) {
            values.put("p",
                    Boolean.valueOf(json.getBoolean("is_friend_place")));
        }
        // When the server sends no "is_filtered", the flag is copied from the rows
        // StampoQueries.queryVersion returns for this place. If several rows come back, the last
        // one's value wins. If none come back, or the read throws, "q" is left out of the row.
        if (json.has("is_filtered")) {
            values.put("q",
                    Boolean.valueOf(json.getBoolean("is_filtered")));
        } else {
            // keep the flag already stored for this place
            Cursor cursor = null;
            try {
                cursor = StampoQueries.queryVersion(context, placeId);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        values.put("q",
                                Boolean.valueOf(cursor.getInt(cursor
                                        .getColumnIndexOrThrow("q")) > 0));
                    }
                }
            } catch (Exception exc) {
                // nothing else to do
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Category items are handed to ItemRecord.syncItems with this place id, and that method
        // decides what it appends.
        if (json.has("categories")) {
            ItemRecord.syncItems(context, operations,
                    json.getJSONArray("categories"), placeId);
        }
        // With a "map_marker_path", every image row also carries that marker path. The choice is
        // made per image but depends only on the place, so all images of one place take the same
        // branch.
        if (json.has("image_paths")) {
            JSONArray images = json.getJSONArray("image_paths");
            int count = images.length();
            for (int i = 0; i < count; i++) {
                if (json.has("map_marker_path")) {
                    String groupPath = json.getString("map_marker_path");
                    addPlaceImageWithMarker(operations, images.getString(i), groupPath, placeId);
                } else {
                    addPlaceImage(operations, images.getString(i), placeId);
                }
            }
        }

        // related records whether this place came with a "related_places" array. The array itself
        // is stored in "r" as JSON text, and the flag is passed to every link made for the place's
        // programs and deals.
        boolean related = false;
        if (json.has("related_places")) {
            JSONArray related_places = json.getJSONArray("related_places");
            values.put("r",
                    related_places.toString());
            related = true;
        }

        values.put("language", AppUtil.getLanguage2());

        // The place row is always an insert. It is appended after its item and image rows and
        // before the rows of its programs and deals.
        operations.add(ContentProviderOperation.newInsert(
                StampoProvider.contentUri("v"))
                .withValues(values).build());

        // Each program and deal is stored as a full card through loadCard, which may reach
        // addPlace again for places nested in it. Each is then linked to this place with selected
        // false. Both need "type" and "id": the type is read before loadCard and the id after it.
        if (json.has("programs")) {
            JSONArray programs = json.getJSONArray("programs");
            int count = programs.length();
            for (int i = 0; i < count; i++) {
                JSONObject program = programs.getJSONObject(i);
                int programType = program.getInt("type");

                loadCard(context, operations, program);

                addPlaceLink(context, operations, program.getLong("id"),
                        placeId, programType, false, related);
            }
        }
        if (json.has("deals")) {
            JSONArray deals = json.getJSONArray("deals");
            for (int i = 0; i < deals.length(); i++) {
                JSONObject deal = deals.getJSONObject(i);
                int dealType = deal.getInt("type");

                loadCard(context, operations, deal);

                addPlaceLink(context, operations, deal.getLong("id"),
                        placeId, dealType, false, related);
            }
        }
    }

    /**
     * Appends one image row in table "l" for a place that has no marker path.
     */
    private static void addPlaceImage(ArrayList<ContentProviderOperation> operations, String path,
            long placeId) {
        operations.add(ContentProviderOperation.newInsert(
                StampoProvider.contentUri("l"))
                .withValue("a", Long.valueOf(placeId))
                .withValue("b", path)
                .build());
    }

    /**
     * Works like addPlaceImage but also stores the place's marker path in "c" next to the image.
     */
    private static void addPlaceImageWithMarker(ArrayList<ContentProviderOperation> operations,
            String path, String markerPath, long placeId) {
        operations.add(ContentProviderOperation.newInsert(
                StampoProvider.contentUri("l"))
                .withValue("a", Long.valueOf(placeId))
                .withValue("b", path)
                .withValue("c", markerPath)
                .build());
    }

    /**
     * Links a card id and a place id in table "k", storing the card kind in "j" and two flags: "c"
     * for selected and "d" for related. loadCard links its listed places with selected true, and
     * addPlace links its programs and deals with selected false. Any exception, including one from
     * the count query, is swallowed and appends nothing.
     */
    public static void addPlaceLink(Context context, ArrayList<ContentProviderOperation> operations,
            long storeCardId, long placeId,
            int type, boolean selected, boolean related) {
        Cursor cursor = null;
        try {
            // with more than one existing link, only a flag is updated instead of inserting
            cursor = StampoQueries.countPair(context, storeCardId, placeId);
            // A count of 0 or 1, or a null or empty cursor, falls through to the insert below;
            // only a count of 2 or more reaches the update.
            if (cursor != null && cursor.moveToFirst()
                    && cursor.getInt(0) > 1) {
                // The update touches one flag only. selected sets "c" true for every row of the
                // pair; otherwise "d" is overwritten with related. The other flag and the kind
                // keep their stored values.
                if (selected) {
                    operations.add(ContentProviderOperation.newUpdate(
                            StampoProvider.contentUri("k"))
                            .withValue("c", Boolean.valueOf(true))
                            .withSelection("a=? AND b=?", new String[]{
                                Long.toString(storeCardId), Long.toString(placeId)
                            })
                            .build());
                } else {
                    operations
                            .add(ContentProviderOperation
                                    .newUpdate(
                                            StampoProvider
                                                    .contentUri("k"))
                                    .withValue(
                                            "d",
                                            Boolean.valueOf(related))
                                    .withSelection("a=? AND b=?", new String[]{
                                        Long.toString(storeCardId), Long.toString(placeId)
                                    })
                                    .build());
                }
            } else {
                operations.add(ContentProviderOperation.newInsert(
                        StampoProvider.contentUri("k"))
                        .withValue("a", Long.valueOf(storeCardId))
                        .withValue("b", Long.valueOf(placeId))
                        .withValue("j", Integer.valueOf(type))
                        .withValue("c", Boolean.valueOf(selected))
                        .withValue("d", Boolean.valueOf(related))
                        .build());
            }
        } catch (Exception e) {
            // nothing else to do
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Appends one row to table "g" for a card's user data. Only the card id is always written.
     * Every other field is put only when present and non-null, so JSON nulls never reach the row
     * as values. "id" is read as a long and "format" as an int.
     */
    public static void addCodeDetails(ArrayList<ContentProviderOperation> operations,
            long cardId, JSONObject json) throws JSONException {

        ContentValues values = new ContentValues();
        values.put("a", Long.valueOf(cardId));

        if (json.has("id") && !json.isNull("id")) {
            values.put("b", Long.valueOf(json.getLong("id")));
        }
        if (json.has("data") && !json.isNull("data")) {
            values.put("c", json.getString("data"));
        }
        if (json.has("format") && !json.isNull("format")) {
            values.put("d",
                    Integer.valueOf(json.getInt("format")));
        }
        if (json.has("title") && !json.isNull("title")) {
            values.put("e", json.getString("title"));
        }
        if (json.has("subtitle") && !json.isNull("subtitle")) {
            values.put("f",
                    json.getString("subtitle"));
        }
        if (json.has("delete_confirmation")
                && !json.isNull("delete_confirmation")) {
            values.put("h",
                    json.getString("delete_confirmation"));
        }
        if (json.has("scan_message") && !json.isNull("scan_message")) {
            values.put("i",
                    json.getString("scan_message"));
        }
        if (json.has("sample_data") && !json.isNull("sample_data")) {
            values.put("j",
                    json.getString("sample_data"));
        }

        operations.add(ContentProviderOperation.newInsert(
                StampoProvider.contentUri("g"))
                .withValues(values).build());
    }

    /**
     * Appends one geofence row to table "u". Required are the geofence's id, latitude, longitude
     * and radius, and the nested "program" and "place" objects with their ids and names. A null or
     * absent program "expires_at" stores NULL.
     */
    public static void addGeofence(ArrayList<ContentProviderOperation> operations,
            JSONObject json) throws JSONException {

        JSONObject card = json.getJSONObject("program");
        JSONObject place = json.getJSONObject("place");

        ContentValues values = new ContentValues();
        values.put("a",
                Long.valueOf(json.getLong("id")));
        values.put("b",
                Double.valueOf(json.getDouble("latitude")));
        values.put("c",
                Double.valueOf(json.getDouble("longitude")));
        values.put("d",
                Long.valueOf(json.getLong("radius")));
        values.put("e",
                Long.valueOf(card.getLong("id")));
        values.put("f",
                card.getString("name"));
        values.put("g",
                Long.valueOf(place.getLong("id")));
        values.put("h",
                place.getString("name"));

        if (card.isNull("expires_at")) {
            values.putNull("i");
        } else {
            values.put("i",
                    Long.valueOf(card.getLong("expires_at")));
        }

        values.put("language", AppUtil.getLanguage2());

        operations.add(ContentProviderOperation.newInsert(
                StampoProvider.contentUri("u"))
                .withValues(values).build());
    }

    /**
     * Stores a search result's id, type and name in table "y", read through the SearchResultItem
     * getters.
     */
    public static void addRecord(ArrayList<ContentProviderOperation> operations,
            SearchResultItem record) {

        ContentValues values = new ContentValues();
        values.put("a",
                Long.valueOf(record.getId()));
        values.put("j",
                Integer.valueOf(record.getType()));
        values.put("c", record.getName());

        operations.add(ContentProviderOperation.newInsert(
                StampoProvider.contentUri("y"))
                .withValues(values).build());
    }

    /**
     * INSERT writes id, parent_id, name and selected to table "w". DELETE removes only rows
     * matching id, parent_id and name together, so a row whose name differs is kept. UPDATE
     * appends nothing.
     */
    public static void addCategory(ArrayList<ContentProviderOperation> operations,
            Category category, Operation op) {

        switch (op) {
        case INSERT:
            operations.add(ContentProviderOperation.newInsert(
                            StampoProvider.contentUri("w"))
                    .withValue("id", Integer.valueOf(category.getId()))
                    .withValue("parent_id", Integer.valueOf(category.getParentId()))
                    .withValue("name", category.getName())
                    .withValue("selected", Boolean.valueOf(category.isSelected()))
                    .build());
            break;
        case DELETE:
            operations.add(ContentProviderOperation.newDelete(
                            StampoProvider.contentUri("w"))
                    .withSelection("id=? AND parent_id=? AND name=?",
                            new String[]{
                        String.valueOf(category.getId()),
                        String.valueOf(category.getParentId()), category.getName()
                    })
                    .build());
            break;
        default:
            break;
        }
    }

    /**
     * INSERT stores an owner id, item id and item name in table "x". DELETE removes by owner id
     * and item id only, ignoring the name. UPDATE appends nothing.
     */
    public static void addItemRecord(ArrayList<ContentProviderOperation> operations,
            ItemRecord record, Operation op) {

        switch (op) {
        case INSERT:
            operations.add(ContentProviderOperation.newInsert(
                            StampoProvider.contentUri(
                                    "x"))
                    .withValue("a",
                            Long.valueOf(record.getOwnerId()))
                    .withValue("b",
                            Integer.valueOf(record.getItemId()))
                    .withValue("c",
                            record.getItemName())
                    .build());
            break;
        case DELETE:
            operations.add(ContentProviderOperation.newDelete(StampoProvider
                            .contentUri("x"))
                    .withSelection(
                            "a=? AND b=?",
                            new String[]{
                        Long.toString(record.getOwnerId()),
                        Integer.toString(record.getItemId())
                    })
                    .build());
            break;
        }
    }

    /**
     * Owner rows in table "q" hold only the owner id, and DELETE removes every row with that id.
     */
    public static void addOwnerRecord(ArrayList<ContentProviderOperation> operations,
            long ownerId, Operation op) {

        switch (op) {
        case INSERT:
            operations.add(ContentProviderOperation.newInsert(StampoProvider
                            .contentUri("q"))
                    .withValue("a",
                            Long.valueOf(ownerId))
                    .build());
            break;
        case DELETE:
            operations.add(ContentProviderOperation.newDelete(StampoProvider
                            .contentUri("q"))
                    .withSelection("a=?",
                            new String[]{
                        String.valueOf(ownerId)
                    })
                    .build());
            break;
        }
    }

    /**
     * Sets column "n" of the card row in table "a" whose "b" equals cardId; loadCard fills that
     * column from "is_new". The id is written into the selection text itself, with no selection
     * arguments.
     */
    public static void setCardNew(ArrayList<ContentProviderOperation> operations,
            long cardId, boolean value) {
        operations.add(ContentProviderOperation.newUpdate(StampoProvider
                        .contentUri("a"))
                .withValue("n", Boolean.valueOf(value))
                .withSelection(
                        "b = " + cardId, null)
                .build());
    }

    /**
     * Works like setCardNew but for column "h", which loadCard fills from the card's "added" flag.
     */
    public static void setCardAdded(ArrayList<ContentProviderOperation> operations,
            long cardId, boolean value) {
        operations.add(ContentProviderOperation.newUpdate(StampoProvider
                        .contentUri("a"))
                .withValue("h", Boolean.valueOf(value))
                .withSelection(
                        "b = " + cardId, null)
                .build());
    }

    /**
     * Survey rows in table "r" are keyed by survey id and owner id together, and DELETE needs both
     * to match.
     */
    public static void addSurvey(ArrayList<ContentProviderOperation> operations,
            Survey survey, long ownerId, Operation op) {

        switch (op) {
        case INSERT:
            operations.add(ContentProviderOperation.newInsert(StampoProvider
                            .contentUri("r"))
                    .withValue("a",
                            Long.valueOf(survey.getId()))
                    .withValue("b",
                            Long.valueOf(ownerId))
                    .withValue("c",
                            survey.getName())
                    .withValue("d",
                            Integer.valueOf(survey.getPointsForReply()))
                    .build());
            break;
        case DELETE:
            operations.add(ContentProviderOperation.newDelete(StampoProvider
                            .contentUri("r"))
                    .withSelection("a=? AND b=?",
                            new String[]{
                                String.valueOf(survey.getId()),
                                String.valueOf(ownerId)
                            })
                    .build());
            break;
        }
    }

    /**
     * Question rows in table "s" hold the free-text flag, the required flag and the question text.
     * They are keyed like surveys, by id and owner id.
     */
    public static void addSurveyQuestion(ArrayList<ContentProviderOperation> operations,
            SurveyQuestion question, long ownerId, Operation op) {

        switch (op) {
            case INSERT:
                operations.add(ContentProviderOperation.newInsert(StampoProvider
                    .contentUri("s"))
                        .withValue("a",
                                Long.valueOf(question.getId()))
                        .withValue("b",
                                Long.valueOf(ownerId))
                        .withValue("c",
                                Boolean.valueOf(question.isFreetext()))
                        .withValue("d",
                                Boolean.valueOf(question.isRequired()))
                        .withValue("e",
                                question.getQuestion())
                        .build());
                break;
            case DELETE:
                operations.add(ContentProviderOperation.newDelete(StampoProvider
                    .contentUri("s"))
                    .withSelection("a=? AND b=?",
                        new String[]{
                            String.valueOf(question.getId()),
                            String.valueOf(ownerId)
                        })
                    .build());
                break;
        }
    }

    /**
     * Choice rows in table "t" hold only the answer text next to the id and owner id key.
     */
    public static void addSurveyChoice(ArrayList<ContentProviderOperation> operations,
            SurveyChoice choice, long ownerId, Operation op) {

        switch (op) {
            case INSERT:
                operations.add(ContentProviderOperation.newInsert(StampoProvider
                    .contentUri("t"))
                        .withValue("a",
                                Long.valueOf(choice.getId()))
                        .withValue("b",
                                Long.valueOf(ownerId))
                        .withValue("c",
                                choice.getAnswer())
                        .build());
                break;
            case DELETE:
                operations.add(ContentProviderOperation.newDelete(StampoProvider
                    .contentUri("t"))
                    .withSelection("a=? AND b=?",
                        new String[]{
                            String.valueOf(choice.getId()),
                            String.valueOf(ownerId)
                        })
                        .build());
                break;
        }
    }

    /**
     * INSERT stores data, the type flag as 1 or 0, and the build time in "c". DELETE removes rows
     * whose "c" is earlier than the moment the delete is built, so an entry stamped in that same
     * millisecond is kept. Both times are read when the operation is built, not when it is
     * applied.
     */
    public static void addTimedEntry(ArrayList<ContentProviderOperation> operations,
            String data, boolean type, Operation op) {
        switch (op) {
        case INSERT:
            operations.add(ContentProviderOperation
                    .newInsert(StampoProvider.contentUri("z"))
                    .withValue("a", data)
                    .withValue("b",
                            Integer.valueOf(type ? 1 : 0))
                    .withValue("c",
                            Long.valueOf(System.currentTimeMillis()))
                    .build());
            break;
        case DELETE:
            operations.add(ContentProviderOperation
                    .newDelete(StampoProvider.contentUri("z"))
                    .withSelection("c < ?",
                            new String[]{
                                String.valueOf(System.currentTimeMillis())
                            })
                    .build());
            break;
        default:
            break;
        }
    }

    /**
     * Only INSERT appends a row. It stores the coordinates as the given ints, the build time in
     * "h", and locationLong multiplied by 1000 in "g", so 1500 becomes 1500000. The product is a
     * long, so only values beyond Long.MAX_VALUE / 1000 overflow.
     */
    public static void addTrackingEntry(ArrayList<ContentProviderOperation> operations,
            String exchangeToken,
            String exchangeDescription, int latitude, int longitude, int eventSeconds,
            long locationLong, boolean hasReported, Operation op) {

        switch (op) {
        case INSERT:
            // The description is lower-cased with the default locale and stripped of every
            // double-quote character, so Shop "A" becomes shop a. A null description throws
            // NullPointerException while the operation is built.
            operations.add(ContentProviderOperation
                    .newInsert(StampoProvider.contentUri("aa"))
                    .withValue("a",
                            exchangeToken)
                    .withValue(
                            "b",
                            exchangeDescription.toLowerCase()
                                    .replaceAll("\"", ""))
                    .withValue("c",
                            Integer.valueOf(latitude))
                    .withValue("d",
                            Integer.valueOf(longitude))
                    .withValue("h",
                            Long.valueOf(System.currentTimeMillis()))
                    .withValue("e",
                            Integer.valueOf(eventSeconds))
                    .withValue("g",
                            Long.valueOf(1000L * locationLong))
                    .withValue("f",
                            Integer.valueOf(hasReported ? 1 : 0))
                    .build());
            break;
        default:
            break;
        }
    }

    /**
     * INSERT stores the token, the manual and reported flags as 1 or 0, and the build time. DELETE
     * selects rows whose "b" is 0 or 1, the only values INSERT writes there, so it clears every
     * row this method inserted.
     */
    public static void addFlaggedEntry(ArrayList<ContentProviderOperation> operations,
            String exchangeToken, boolean exchangeManual, boolean hasReported,
            Operation op) {

        switch (op) {
        case INSERT:
            operations.add(ContentProviderOperation
                    .newInsert(StampoProvider.contentUri("cc"))
                    .withValue("a", exchangeToken)
                    .withValue("b",
                            Integer.valueOf(exchangeManual ? 1 : 0))
                    .withValue("c",
                            Integer.valueOf(hasReported ? 1 : 0))
                    .withValue("d",
                            Long.valueOf(System.currentTimeMillis()))
                    .build());
            break;
        case DELETE:
            operations.add(ContentProviderOperation
                    .newDelete(StampoProvider.contentUri("cc"))
                    .withSelection(
                            "b = 0 OR b = 1 ", null)
                    .build());
            break;
        default:
            break;
        }
    }

    /**
     * Appends one row to table "dd" with the category stored as text (3 becomes "3") and the given
     * time in "d".
     */
    public static void addLogEntry(ArrayList<ContentProviderOperation> operations,
            int logCategory,
            String logDescription, String logStamp, long logTime) {
        operations.add(ContentProviderOperation.newInsert(
                StampoProvider.contentUri("dd"))
                .withValue("a",
                        String.valueOf(logCategory))
                .withValue("b",
                        logDescription)
                .withValue("c", logStamp)
                .withValue("d",
                        Long.valueOf(logTime))
                .build());
    }

    /**
     * Stores a location log in table "dd" with category "6", who and action in "b" and "c", and
     * latitude, longitude and accuracy in "e", "f" and "g". location must be non-null, and the
     * time is taken when the operation is built.
     */
    public static void addLocationLog(ArrayList<ContentProviderOperation> operations,
            String who,
            String action, Location location) {
        operations.add(ContentProviderOperation
                .newInsert(StampoProvider.contentUri("dd"))
                .withValue("a", "6")
                .withValue("b", who)
                .withValue("c", action)
                .withValue("e",
                        Double.valueOf(location.getLatitude()))
                .withValue("f",
                        Double.valueOf(location.getLongitude()))
                .withValue("g",
                        Float.valueOf(location.getAccuracy()))
                .withValue("d",
                        Long.valueOf(System.currentTimeMillis()))
                .build());
    }

    /**
     * Also uses category "6", but the actor, action, stamp, app name and version go to "h" through
     * "l" instead of "b" and "c". Both forms share the coordinate and time columns.
     */
    public static void addDetailedLocationLog(ArrayList<ContentProviderOperation> operations,
            String logActor, String logAction, String logStamp, String logAppName,
            String logAppVersion, Location location) {
        operations.add(ContentProviderOperation
                .newInsert(StampoProvider.contentUri("dd"))
                .withValue("a", "6")
                .withValue("h", logActor)
                .withValue("i", logAction)
                .withValue("j", logStamp)
                .withValue("k", logAppName)
                .withValue("l", logAppVersion)
                .withValue("e",
                        Double.valueOf(location.getLatitude()))
                .withValue("f",
                        Double.valueOf(location.getLongitude()))
                .withValue("g",
                        Float.valueOf(location.getAccuracy()))
                .withValue("d",
                        Long.valueOf(System.currentTimeMillis()))
                .build());
    }

    /**
     * A shorter category "6" form with the action in "h" and the stamp in "i". Here "i" receives
     * the stamp, whereas addDetailedLocationLog puts the action there.
     */
    public static void addLocationLogBasic(ArrayList<ContentProviderOperation> operations,
            String logAction, String logStamp, Location location) {
        operations.add(ContentProviderOperation
                .newInsert(StampoProvider.contentUri("dd"))
                .withValue("a", "6")
                .withValue("h", logAction)
                .withValue("i", logStamp)
                .withValue("e",
                        Double.valueOf(location.getLatitude()))
                .withValue("f",
                        Double.valueOf(location.getLongitude()))
                .withValue("g",
                        Float.valueOf(location.getAccuracy()))
                .withValue("d",
                        Long.valueOf(System.currentTimeMillis()))
                .build());
    }

    /**
     * A category "7" text log with the same "h" through "l" layout as addDetailedLocationLog, with
     * the text in "i" and no coordinates.
     */
    public static void addTextLog(ArrayList<ContentProviderOperation> operations,
            String logAction, String text, String logStamp, String logAppName, String logAppVersion) {
        operations.add(ContentProviderOperation
                .newInsert(StampoProvider.contentUri("dd"))
                .withValue("a", "7")
                .withValue("h", logAction)
                .withValue("i", text)
                .withValue("j", logStamp)
                .withValue("k", logAppName)
                .withValue("l", logAppVersion)
                .withValue("d",
                        Long.valueOf(System.currentTimeMillis()))
                .build());
    }

    /**
     * A category "7" log with only the action in "h", the stamp in "i" and the build time in "d".
     */
    public static void addSimpleLog(ArrayList<ContentProviderOperation> operations,
            String logAction, String logStamp) {
        operations.add(ContentProviderOperation
                .newInsert(StampoProvider.contentUri("dd"))
                .withValue("a", "7")
                .withValue("h", logAction)
                .withValue("i", logStamp)
                .withValue("d",
                        Long.valueOf(System.currentTimeMillis()))
                .build());
    }

    /**
     * Removes every "dd" row whose time column "d" is at or before the cutoff. The bound is
     * inclusive, so a row stamped exactly at the cutoff is removed too.
     */
    public static void deleteLogsBefore(ArrayList<ContentProviderOperation> operations,
            long artifactDeletionCutoff) {
        operations.add(ContentProviderOperation
            .newDelete(StampoProvider.contentUri("dd"))
                .withSelection("d <= ? ",
                        new String[]{
                            String.valueOf(artifactDeletionCutoff)
                        })
                        .build());
    }

    /**
     * Event rows in table "ee" store the actor, the action, the given level in "c" and the build
     * time in "d".
     */
    public static void addEventLog(ArrayList<ContentProviderOperation> operations,
            String actor, String action, int level) {
        operations.add(ContentProviderOperation.newInsert(
                StampoProvider.contentUri("ee"))
                .withValue("a", actor)
                .withValue("b", action)
                .withValue("c", Integer.valueOf(level))
                .withValue("d",
                        Long.valueOf(System.currentTimeMillis()))
                .build());
    }

    /**
     * Writes to the same table as addEventLog, with the fixed value 630 in "c", the column
     * addEventLog fills from level, plus latitude, longitude and accuracy.
     */
    public static void addEventLocation(ArrayList<ContentProviderOperation> operations,
            String actor,
            String action, Location location) {
        operations
                .add(ContentProviderOperation
                        .newInsert(StampoProvider.contentUri("ee"))
                        .withValue("a", actor)
                        .withValue("b", action)
                        .withValue("c",
                                Integer.valueOf(630))
                        .withValue("e",
                                Double.valueOf(location.getLatitude()))
                        .withValue("f",
                                Double.valueOf(location.getLongitude()))
                        .withValue("g",
                                Float.valueOf(location.getAccuracy()))
                        .withValue("d",
                                Long.valueOf(System.currentTimeMillis()))
                        .build());
    }

    /**
     * Uses the same inclusive cutoff as deleteLogsBefore, applied to table "ee".
     */
    public static void deleteEventsBefore(ArrayList<ContentProviderOperation> operations,
            long artifactDeletionCutoff) {
        operations.add(ContentProviderOperation
            .newDelete(StampoProvider.contentUri("ee"))
                .withSelection("d <= ? ",
                        new String[]{
                            String.valueOf(artifactDeletionCutoff)
                        })
                        .build());
    }

    /**
     * Coordinates are stored as text: 52.5 becomes "52.5", and a null location stores empty
     * strings. INSERT stamps "b" with the build time. DELETE ignores every other argument and
     * removes each "ff" row whose "b" is at or before the build time.
     */
    public static void addFeatureEntry(ArrayList<ContentProviderOperation> operations,
            long entryId,
            Location location, int entrytype, int status, Operation op) {

        String latitude = "", longitude = "";

        if (location != null) {
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        }

        switch (op) {
        case INSERT:
            operations.add(ContentProviderOperation
                    .newInsert(StampoProvider.contentUri("ff"))
                    .withValue("a",
                            Integer.valueOf(entrytype))
                    .withValue("b",
                            Long.valueOf(System.currentTimeMillis()))
                    .withValue("f",
                            Integer.valueOf(status))
                    .withValue("d", latitude)
                    .withValue("e", longitude)
                    .withValue("c", Long.valueOf(entryId))
                    .build());
            break;
        case DELETE:
            operations
                    .add(ContentProviderOperation
                            .newDelete(StampoProvider.contentUri("ff"))
                            .withSelection(
                                    "b <= ? ",
                                    new String[]{
                                        String.valueOf(System.currentTimeMillis())
                                    })
                                    .build());
            break;
        default:
            break;
        }
    }

    /**
     * Deletes every row of table "ff", the table addFeatureEntry fills, whose "b" is at or before
     * time. The bound is inclusive.
     */
    public static void deleteTrackingBefore(ArrayList<ContentProviderOperation> operations, long time) {
        operations.add(ContentProviderOperation
            .newDelete(StampoProvider.contentUri("ff"))
            .withSelection("b <= ? ",
                    new String[]{
                        String.valueOf(time)
                    })
            .build());
    }

    /**
     * INSERT stores a session row in "ll" with token, exchange, luid, battery, scanned flag, bars
     * and entered time as given. DELETE removes rows matching token and exchange together and
     * ignores the other arguments.
     */
    public static void addSessionRecord(ArrayList<ContentProviderOperation> operations,
            String token,
            String exchange, int luid, int battery, boolean scanned, int bars,
            long entered, Operation op) {

        switch (op) {
        case INSERT:

            operations.add(ContentProviderOperation
                    .newInsert(StampoProvider.contentUri("ll"))
                    .withValue("a", token)
                    .withValue("b", exchange)
                    .withValue("c", Integer.valueOf(luid))
                    .withValue("d",
                            Integer.valueOf(battery))
                    .withValue("e",
                            Boolean.valueOf(scanned))
                    .withValue("f", Integer.valueOf(bars))
                    .withValue("g", Long.valueOf(entered))
                    .build());
            break;
        case DELETE:
            operations
                    .add(ContentProviderOperation
                            .newDelete(StampoProvider.contentUri("ll"))
                            .withSelection("a = ? AND b = ?",
                                    new String[]{
                                            token, exchange
                                    })
                                    .build());
            break;
        default:
            break;
        }
    }

    /**
     * INSERT stores the component id in "b" and the time in "a". DELETE removes rows whose "a" is
     * at or before the build time, so entries with a later time stay.
     */
    public static void addNamedTimestamp(ArrayList<ContentProviderOperation> operations,
            String componentId, long time, Operation op) {

        switch (op) {
        case INSERT:
            operations.add(ContentProviderOperation.newInsert(
                            StampoProvider.contentUri("mm"))
                    .withValue("b", componentId)
                    .withValue("a", Long.valueOf(time))
                    .build());
            break;
        case DELETE:
            operations.add(ContentProviderOperation.newDelete(
                            StampoProvider.contentUri("mm"))
                    .withSelection("a <= ?",
                            new String[]{
                        String.valueOf(System.currentTimeMillis())
                    })
                    .build());
            break;
        default:
            break;
        }
    }

    /**
     * INSERT writes the whole access point row, keyed by SSID and BSSID. UPDATE rewrites only
     * level, active flag and update time, leaving place type and report setting as stored. DELETE
     * removes by SSID and BSSID together.
     */
    public static void addWifiAp(ArrayList<ContentProviderOperation> operations, WifiAp accessPoint,
            Operation op) {

        switch (op) {
        case INSERT:
            operations.add(ContentProviderOperation.newInsert(
                            StampoProvider.contentUri("bb"))
                    .withValue("a", accessPoint.getSsid())
                    .withValue("b", accessPoint.getBssid())
                    .withValue("d",
                            Integer.valueOf(accessPoint.getPlaceType()))
                    .withValue("c",
                            Integer.valueOf(accessPoint.getLevel()))
                    .withValue("h",
                            Integer.valueOf(accessPoint.getSendReports()))
                    .withValue("f",
                            Boolean.valueOf(accessPoint.isActive()))
                    .withValue("g",
                            Long.valueOf(accessPoint.getUpdatedAt()))
                    .build());
            break;
        case UPDATE:
            operations.add(ContentProviderOperation.newUpdate(
                            StampoProvider.contentUri("bb"))
                    .withSelection("a = ? AND b = ? ", new String[]{
                        accessPoint.getSsid(), accessPoint.getBssid()
                    })
                    .withValue("c",
                            Integer.valueOf(accessPoint.getLevel()))
                    .withValue("f",
                            Boolean.valueOf(accessPoint.isActive()))
                    .withValue("g",
                            Long.valueOf(accessPoint.getUpdatedAt()))
                    .build());
            break;
        case DELETE:
            operations.add(ContentProviderOperation.newDelete(
                            StampoProvider.contentUri("bb"))
                    .withSelection("a = ? AND b = ? ", new String[]{
                        accessPoint.getSsid(), accessPoint.getBssid()
                    })
                    .build());
            break;
        }
    }

    /**
     * Sets column "e" to 1 or 0 for the access point's rows. addWifiAp never writes "e", so this
     * method is the only writer of it in this class.
     */
    public static void setOfferEnabled(ArrayList<ContentProviderOperation> operations,
            boolean value, WifiAp accessPoint) {
        operations.add(ContentProviderOperation
                .newUpdate(StampoProvider.contentUri("bb"))
                .withSelection("a = ? AND b = ? ",
                        new String[]{
                                accessPoint.getSsid(), accessPoint.getBssid()
                        })
                        .withValue("e", Integer.valueOf(value ? 1 : 0)).build());
    }

    /**
     * Counts stored card rows in table "a" whose "b" equals cardId and reports whether there is at
     * least one. A null cursor or an empty result gives false. The query runs immediately through
     * the ContentResolver, and any exception it throws passes to the caller.
     */
    private static boolean isCardStored(Context context, long cardId) {
        Cursor cursor = null;
        boolean status = false;
        try {
            cursor = context.getContentResolver()
                    .query(StampoProvider.contentUri("a"),
                            new String[]{"count(*) AS count"},
                            "b=?",
                            new String[] {
                                Long.toString(cardId)
                            }, null);
            if (cursor == null) {
                status = false;
            } else {
                status = cursor.moveToFirst()
                        && cursor.getInt(0) > 0;
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }

    /**
     * Builds the count/challenge text: count 4 with challenge_count 12 gives "4/12". Without
     * "count" it returns null.
     */
    private static String describeStamps(JSONObject json) throws JSONException {
        if (json.has("count")) {
            return json.getInt("count") + "/"
                    + json.getString("challenge_count");
        } else {
            return null;
        }
    }

    /**
     * Returns true once count reaches challenge_count: 10 of 10 or 11 of 10 give true, and 9 of 10
     * gives false. A missing count gives false.
     */
    private static boolean isChallengeComplete(JSONObject json) throws JSONException {

        if (json.has("count")) {
            return (json.getInt("challenge_count") <= json.getInt("count"));
        } else {
            return false;
        }
    }

    /**
     * Returns true only when "count" exists and is above 0 and "rewards" exists with at least one
     * entry. Count 3 with an empty rewards array gives false.
     */
    private static boolean hasRewardsAvailable(JSONObject json) throws JSONException {
        if (json.has("count")) {
            if (json.getInt("count") > 0) {
                if (json.has("rewards")) {
                    JSONArray list = json.getJSONArray("rewards");
                    return (list.length() > 0);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the count as decimal text (25 gives "25"), or null when "count" is absent or null.
     */
    private static String describeCount(JSONObject json, Resources res) throws JSONException {
        String count = null;
        if (json.has("count") && !json.isNull("count")) {
            count = String.valueOf(json.getInt("count"));
        }
        return count;
    }
}
