/*
 * Runs a survey from card 101's detail screen through SurveyActivity to the backend. Once synced,
 * the detail screen shows the survey button, whose click starts SurveyActivity with program_id.
 * answer builds that activity from the same intent each time, optionally fills it in, submits and
 * settles. An empty submission is refused on the phone, the first full one is stored and rewarded
 * with stamps, and a later one gets an already-answered dialog.
 */
package com.zenbetix.android.redeem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenbetix.android.AppTest;
import com.zenbetix.android.R;
import com.zenbetix.android.ui.ProgramDetailActivity;
import com.zenbetix.android.ui.SurveyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A program's survey: synced with the card, answered on SurveyActivity, rewarded by the backend. */
public class SurveyTest extends AppTest {
    @Test
    public void theSurveyOfACardIsAnsweredOnceAndGivesItsStamps() {
        signIn("alice@example.com", "alice-pass-1");
        Intent open = new Intent(app, ProgramDetailActivity.class).putExtra("card_id", 101L).putExtra("referer", 6);
        Activity detail = Robolectric.buildActivity(ProgramDetailActivity.class, open).setup().get();
        TextView button = detail.findViewById(R.id.program_survey);
        waitFor(() -> button.isShown());
        assertEquals("Take the survey and get 2 stamps", button.getText().toString());
        button.performClick();
        Intent start = shadowOf(detail).getNextStartedActivity();
        assertEquals(101, start.getLongExtra("program_id", 0));

        // Submitting with nothing chosen names the first unanswered question in a toast. Nothing
        // reaches the backend, so the user has no surveys entry.
        Activity survey = answer(start, null);
        assertEquals("Please answer: How often do you drink coffee?", ShadowToast.getTextOfLatestToast());
        assertFalse(backend.user("alice@example.com").has("surveys"));

        survey = answer(start, "More seats");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Answers are stored under survey 301 and then by question id. The second radio choice
        // arrives as 30112, and the free text is kept as typed. The two stamps raise card 101's
        // count to 5.
        assertEquals("{\"301\":{\"3011\":\"30112\",\"3012\":\"More seats\"}}",
                backend.user("alice@example.com").get("surveys").toString());
        assertEquals(5, backend.card("alice@example.com", 101).get("count").getAsInt());
        AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Thank you for answering. 2 stamps were added.",
                ((TextView) thanks.findViewById(android.R.id.message)).getText().toString());
        // Confirming the thanks dialog finishes the survey and starts the detail screen for card
        // 101, with mark_new_stamps set to 2.
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(survey.isFinishing());
        Intent back = shadowOf(survey).getNextStartedActivity();
        assertEquals(101, back.getLongExtra("card_id", 0));
        assertEquals(2, back.getIntExtra("mark_new_stamps", 0));

        answer(start, "Again");
        // A repeat answer is recognised by waiting for any dialog newer than thanks.
        waitFor(() -> ShadowDialog.getLatestDialog() != thanks);
        assertEquals("You have answered this survey.", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }

    /** Opens the survey and sends it: the second choice and this text when text is given, else nothing. */
    private Activity answer(Intent start, String text) {
        Activity survey = Robolectric.buildActivity(SurveyActivity.class, start).setup().get();
        ViewGroup questions = survey.findViewById(R.id.survey_questions);
        // Child 1 of the questions view is the radio group and child 3 the text field. The radio
        // group's child 1 is its second choice. With null text nothing is filled in, so the
        // submission is empty.
        if (text != null) {
            ((RadioGroup) questions.getChildAt(1)).getChildAt(1).performClick();
            ((EditText) questions.getChildAt(3)).setText(text);
        }
        survey.findViewById(R.id.survey_submit).performClick();
        settle();
        return survey;
    }
}
