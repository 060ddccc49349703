/*
 * Exercises the barcode scanner as it is reached from a program's detail screen: saving a
 * membership barcode to the card, and scanning a store QR code to redeem a reward. detail opens
 * the screen, and scanner builds the scanner activity the screen started and runs its surface
 * callbacks. frame paints a synthetic NV21 preview with zxing, and feed delivers it through the
 * camera shadow's preview callback. Each scanner result is passed back to the detail screen with
 * receiveResult. The tests then wait on the fake backend for the saved or redeemed data.
 */
package com.zenbetix.android.programs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.zenbetix.android.R;
import com.zenbetix.android.ui.ProgramDetailActivity;
import com.zenbetix.android.ui.ScanQrBarcodeActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The scanner: camera preview frames (640 x 480 NV21) made with zxing, as the camera shadow delivers them. */
public class ScannerTest extends ProgramsBase {
    /** The scanner the detail screen started, once the host has made its preview surface. */
    static Activity scanner(Activity from) {
        ScanQrBarcodeActivity scanner = Robolectric.buildActivity(ScanQrBarcodeActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        // previewView and camera are private fields reached by reflection. The fake holder's
        // callbacks are run by hand so the scanner reacts as if its surface had been created. feed
        // reads the camera field, so it must come after scanner.
        ShadowSurfaceView surface = Shadow.extract(ReflectionHelpers.getField(scanner, "previewView"));
        for (SurfaceHolder.Callback callback : surface.getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getFakeSurfaceHolder());
        }
        return scanner;
    }

    static void feed(Activity scanner, byte[] frame) {
        shadowOf((Camera) ReflectionHelpers.getField(scanner, "camera")).invokePreviewCallback(frame);
    }

    /** A grey frame with the code drawn black on white; a CODE_39 code stands upright, as a portrait phone sees it. */
    static byte[] frame(String text, BarcodeFormat format) throws Exception {
        // NV21 holds a 640*480 luminance plane followed by a half-size interleaved chroma plane,
        // so the array is 640*480*3/2 = 460800 bytes. Filling it with 128 gives grey luma and
        // neutral chroma, and only the luminance plane is then drawn.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        if (text != null) {
            boolean qr = format == BarcodeFormat.QR_CODE;
            // A QR code is rendered as a 300 x 300 matrix in the top-left corner. A CODE_39 code
            // is rendered as one 440-wide row of bars and drawn rotated: pixel (x, y) takes bar
            // 479 - y, so every column is the same. For example, row 479 uses bar 0, and rows 0 to
            // 39 (where 479 - y >= 440) stay white.
            BitMatrix code = new MultiFormatWriter().encode(text, format, qr ? 300 : 440, qr ? 300 : 1);
            for (int y = 0; y < 480; y++) {
                for (int x = 0; x < 640; x++) {
                    boolean black = qr ? x < 300 && y < 300 && code.get(x, y) : 479 - y < 440 && code.get(479 - y, 0);
                    nv21[y * 640 + x] = (byte) (black ? 0 : 255);
                }
            }
        }
        return nv21;
    }

    static ProgramDetailActivity detail(long programId) {
        ProgramDetailActivity detail = Robolectric.buildActivity(ProgramDetailActivity.class,
                new Intent().putExtra("card_id", programId).putExtra("referer", 6)).setup().get();
        later(600);
        return detail;
    }

    @Test
    public void code39FrameSavesTheMembershipBarcodeAndLongPressRemovesIt() throws Exception {
        start("\"102\":{\"added\":true,\"count\":6}");
        ProgramDetailActivity detail = detail(102);
        detail.findViewById(R.id.scan_button).performClick();
        // The request intent is kept so the scanner's result can be delivered against it later
        // with receiveResult.
        Intent request = shadowOf(detail).peekNextStartedActivityForResult().intent;
        Activity scanner = scanner(detail);
        // A frame with no code must leave the scanner open. Only the CODE_39 frame finishes it.
        feed(scanner, frame(null, null));
        assertFalse(scanner.isFinishing());
        feed(scanner, frame("GB-0042", BarcodeFormat.CODE_39));
        assertTrue(scanner.isFinishing());
        shadowOf(detail).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Polls the backend until the saved barcode appears in user_data, then waits for the
        // screen to show its number.
        waitFor(() -> backend.user(ALICE).has("user_data"));
        later(600);
        assertEquals("GB-0042", backend.user(ALICE).getAsJsonObject("user_data").getAsJsonObject("402").get("data").getAsString());
        assertEquals("GB-0042", ((TextView) detail.findViewById(R.id.scan_barcode_number)).getText().toString());

        // The long press asks for confirmation. Its positive button deletes entry 402 from
        // user_data, and the scan button is shown again.
        detail.findViewById(R.id.scan_barcode).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !backend.user(ALICE).getAsJsonObject("user_data").has("402"));
        later(600);
        assertTrue(detail.findViewById(R.id.scan_button).isShown());
    }

    @Test
    public void qrFrameRedeemsTheChosenReward() throws Exception {
        // Replacing "}]}", which appears once in STAMPED at the end of its stamps list, inserts a
        // rewards array and keeps the JSON valid.
        start(STAMPED.replace("}]}", "}],\"rewards\":[{\"rank_index\":0,\"card_index\":0}]}"));
        ProgramDetailActivity detail = detail(106);
        detail.findViewById(R.id.program_redeem_via_qrscan).performClick();
        // settle lets the stepup_redeem dialog attach. Clicking its first rank starts the scanner
        // for a result.
        settle();
        ViewGroup ranks = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("stepup_redeem"))
                .getDialog().findViewById(R.id.stepup_redeem_container);
        ranks.getChildAt(0).performClick();
        Intent request = shadowOf(detail).peekNextStartedActivityForResult().intent;
        Activity scanner = scanner(detail);
        feed(scanner, frame("RAMEN-203", BarcodeFormat.QR_CODE));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The scanner reports the code's format under SCAN_RESULT_FORMAT. The redemption is
        // confirmed once card 106's rewards list on the backend is empty.
        assertEquals("QR_CODE", shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
        shadowOf(detail).receiveResult(request, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        waitFor(() -> backend.card(ALICE, 106).getAsJsonArray("rewards").size() == 0);
    }
}
