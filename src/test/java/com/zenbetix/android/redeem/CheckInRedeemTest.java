/*
 * Checks check-ins and redemptions on a program's detail screen against the fake backend's rules.
 * open builds the screen for a card and keeps its controller, so a later relaunch can be delivered
 * to the same instance with newIntent. scan calls onActivityResult directly with request code 1,
 * so no scanner runs. wifi records a current access point in the provider before the redemptions
 * that use one. started, dialog and rankButtons poll until the screen reaches the expected state.
 * Results are read back from both the views and the backend's card data.
 */
package com.zenbetix.android.redeem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenbetix.android.AppTest;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.ui.NfcRedemptionFragment;
import com.zenbetix.android.ui.PlaceDetailActivity;
import com.zenbetix.android.ui.ProgramDetailActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Check-ins and redemptions from a program's screen, against the backend's stamp and reward rules. */
public class CheckInRedeemTest extends AppTest {
    /**
     * Replaced together with detail on each open call, so pause and newIntent always reach the
     * screen currently under test.
     */
    private ActivityController<ProgramDetailActivity> controller;
    private ProgramDetailActivity detail;

    @Test
    public void eachCheckInAddsAStampOnScreenAndOnTheBackendUntilTheCardIsFull() {
        signIn("alice@example.com", "alice-pass-1");
        launch();
        open(106);
        TextView total = detail.findViewById(R.id.total_count);
        // Each of six scans must raise the shown total to "k of 6 stamps" and the backend count to
        // k. Each scan must also start PlaceDetailActivity for place 203 with sync_bag set.
        for (int k = 1; k <= 6; k++) {
            String shown = k + " of 6 stamps";
            scan("RAMEN-203");
            waitFor(() -> total.getText().toString().equals(shown));
            assertEquals(k, card(106).get("count").getAsInt());
            Intent place = started(PlaceDetailActivity.class);
            assertEquals(203, place.getLongExtra("id", 0));
            assertTrue(place.getBooleanExtra("sync_bag", false));
        }
        assertEquals(3, rankButtons(3).size());
        // Splitting the log on the upload path gives one more piece than there are occurrences
        // when text follows the last one, so 7 pieces stand for 6 uploads.
        waitFor(() -> backend.log().toString().split("/api5/qr/upload").length == 7);

        // Card 101 reaches 5 after two scans. A third scan is refused with the full-card toast,
        // and the count stays at 5.
        open(101);
        scan("KANDA-COFFEE-201");
        scan("KANDA-COFFEE-201");
        waitFor(() -> card(101).get("count").getAsInt() == 5);
        scan("KANDA-COFFEE-201");
        waitFor(() -> "This card is full. Redeem it first.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, card(101).get("count").getAsInt());
    }

    @Test
    public void anEarnedRewardIsRedeemedAtTheStoreOnceAndConfirmed() {
        // The card has count 2 and one reward at rank_index 0, card_index 0. Only rank 0 is
        // earned.
        String earned = "{\"users\":{\"1\":{\"cards\":{\"106\":{\"added\":true,\"count\":2,"
                + "\"rewards\":[{\"rank_index\":0,\"card_index\":0}]}}}}}";
        backend.patch(earned);
        signIn("alice@example.com", "alice-pass-1");
        launch();
        open(106);
        // Rank 1 is not earned: its confirmation has no "no" button, and its "yes" leaves the one
        // stored reward in place.
        rankButtons(3).get(1).performClick();
        View notEarned = dialog("confirmation_dialog").getDialog().getWindow().getDecorView();
        assertEquals(View.GONE, notEarned.findViewById(R.id.redeem_no).getVisibility());
        notEarned.findViewById(R.id.redeem_yes).performClick();
        settle();
        assertEquals(1, card(106).getAsJsonArray("rewards").size());

        // Touch redemption offers only earned ranks, here the single Egg. Choosing it opens the
        // NFC redemption dialog under the tag "dialog".
        detail.findViewById(R.id.program_redeem_via_touch).performClick();
        List<Button> choice = buttons(dialog("stepup_redeem").getView());
        assertEquals("Egg", choice.get(0).getText().toString());
        assertEquals(1, choice.size());
        choice.get(0).performClick();
        assertTrue(dialog("dialog") instanceof NfcRedemptionFragment);

        // Two access points are recorded, the ramen one stronger (-50 against -80). The later
        // relaunch names place 203.
        wifi("ramen-wifi", "aa:bb:cc:00:02:03", -50);
        wifi("kanda-coffee", "aa:bb:cc:00:02:01", -80);
        // The greedy \[.*\] runs from the first [ to the last ], which here is just the rewards
        // array. The backend therefore holds no reward, and the next redemption is refused as not
        // earned.
        backend.patch(earned.replaceAll("\\[.*\\]", "[]"));
        rankButtons(3).get(0).performClick();
        dialog("confirmation_dialog").getDialog().findViewById(R.id.redeem_yes).performClick();
        waitFor(() -> "This reward has not been earned.".equals(ShadowToast.getTextOfLatestToast()));

        // With the reward restored, redeeming rank 0 empties the backend's rewards. It also
        // relaunches ProgramDetailActivity with wall_post set and place 203.
        backend.patch(earned);
        rankButtons(3).get(0).performClick();
        dialog("confirmation_dialog").getDialog().findViewById(R.id.redeem_yes).performClick();
        Intent relaunch = started(ProgramDetailActivity.class);
        assertEquals(0, card(106).getAsJsonArray("rewards").size());
        assertTrue(relaunch.getBooleanExtra("wall_post", false));
        assertEquals(203, relaunch.getLongExtra("wall_post_place_id", 0));
        // The relaunch intent is delivered to the same screen. That screen then shows
        // confirmed_dialog with the reward's description.
        controller.pause().newIntent(relaunch).resume();
        TextView reward = dialog("confirmed_dialog").getDialog().findViewById(R.id.reward_description);
        assertEquals("A free egg.", reward.getText().toString());

        // Once the reward is used, touch redemption offers no ranks at all.
        detail.findViewById(R.id.program_redeem_via_touch).performClick();
        assertTrue(buttons(dialog("stepup_redeem").getView()).isEmpty());
    }

    @Test
    public void aCouponIsRedeemedOnceAndARestrictedOneShowsItsHours() {
        signIn("alice@example.com", "alice-pass-1");
        launch();
        open(107);
        // Card 107 is restricted, so its redeem check shows its days and its first allowed time
        // range instead of redeeming.
        detail.findViewById(R.id.program_redeem_via_qrscan).performClick();
        View check = dialog("redeem_dialog_tag").getDialog().getWindow().getDecorView();
        assertEquals("Not available now", ((TextView) check.findViewById(R.id.title)).getText().toString());
        assertEquals("Monday to Friday", ((TextView) check.findViewById(R.id.day_description)).getText().toString());
        assertEquals("11:00-14:00", ((TextView) ((ViewGroup) check.findViewById(R.id.time_description)).getChildAt(0))
                .getText().toString());

        open(104);
        // Card 104 is redeemed with an access point recorded. Confirming relaunches the detail
        // screen, and that intent is delivered through newIntent.
        wifi("ramen-wifi", "aa:bb:cc:00:02:03", -60);
        detail.findViewById(R.id.program_redeem_via_qrscan).performClick();
        dialog("confirmation_coupon_redemption").getView().findViewById(R.id.redeem_yes).performClick();
        controller.pause().newIntent(started(ProgramDetailActivity.class)).resume();
        assertTrue(card(104).has("redeemed_at"));
        TextView code = dialog("confirmed_dialog").getDialog().findViewById(R.id.custom_info);
        // The main looper is advanced 4 seconds before the dialog's code text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("RAMEN-104", code.getText().toString());
        // After redemption the qrscan button is disabled and retitled with redeemed_deal_title.
        waitFor(() -> !detail.findViewById(R.id.program_redeem_via_qrscan).isEnabled());
        assertEquals(detail.getString(R.string.redeemed_deal_title), ((TextView) detail.findViewById(
                R.id.program_redeem_via_qrscan_title)).getText().toString());
    }

    /** The program's screen as the card list opens it. */
    private void open(long cardId) {
        // setup runs the activity through resume. settle drains pending work before the screen is
        // inspected.
        Intent intent = new Intent(app, ProgramDetailActivity.class).putExtra("card_id", cardId).putExtra("referer", 6);
        controller = Robolectric.buildActivity(ProgramDetailActivity.class, intent).setup();
        detail = controller.get();
        settle();
    }

    /** The scanner's answer to the screen's check-in scan (request 1). */
    private void scan(String code) {
        // Calls onActivityResult directly with request code 1, the scanned text under SCAN_RESULT
        // and a three-byte IMAGE.
        detail.onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("IMAGE", new byte[] {1, 2, 3}));
    }

    /** A Wi-Fi access point the phone is connected to now, as the Wi-Fi scans record it. */
    private void wifi(String ssid, String bssid, int level) {
        // The row is written through the content resolver with the given signal level and the
        // current time, so a stronger point has a higher level, such as -50 against -80.
        ContentValues ap = new ContentValues();
        ap.put("a", ssid);
        ap.put("b", bssid);
        ap.put("c", level);
        ap.put("e", 1);
        ap.put("g", System.currentTimeMillis());
        app.getContentResolver().insert(StampoProvider.contentUri("bb"), ap);
    }

    private JsonObject card(long programId) {
        return backend.card("alice@example.com", programId);
    }

    /** Waits for the screen to start an activity of this type (other starts are skipped). */
    private Intent started(Class<?> type) {
        // A one-element array lets the lambda keep what it finds, because captured locals must be
        // effectively final. Each poll drains started intents until one's component class matches
        // type. Non-matching intents are consumed, and intents without a component never match.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i = shadowOf(detail).getNextStartedActivity(); found[0] == null && i != null;
                    i = shadowOf(detail).getNextStartedActivity()) {
                found[0] = i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private DialogFragment dialog(String tag) {
        // Waits for the tagged fragment, then requires that its dialog exists, so a fragment
        // without a dialog fails the test.
        waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(dialog.getDialog());
        return dialog;
    }

    private List<Button> rankButtons(int count) {
        // Polls until the rank container holds exactly count buttons, then collects them again in
        // layout order.
        waitFor(() -> buttons(detail.findViewById(R.id.fragment_rank_container)).size() == count);
        return buttons(detail.findViewById(R.id.fragment_rank_container));
    }

    /**
     * Collects Button instances depth-first in child order. A Button's own children are not
     * searched. A null view, or one that is neither a Button nor a ViewGroup, yields an empty
     * list.
     */
    private static List<Button> buttons(View view) {
        List<Button> found = new ArrayList<>();
        if (view instanceof Button) {
            found.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(buttons(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
