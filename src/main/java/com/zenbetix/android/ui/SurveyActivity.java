/*
 * Builds a survey form at runtime from stored data and submits the answers. onCreate loads the
 * survey and its questions and finishes at once when either is missing. For each question it adds
 * a label and an answer view and records the pair in answerViews. onClick walks that map and
 * collects the non-empty answers keyed by question id. It stops at the first required question
 * left blank, showing a toast that names it. answerOf turns each answer view into a string, and it
 * handles exactly the two view kinds onCreate creates.
 */
package com.zenbetix.android.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbetix.android.R;
import com.zenbetix.android.model.Survey;
import com.zenbetix.android.model.SurveyChoice;
import com.zenbetix.android.model.SurveyQuestion;
import com.zenbetix.android.sync.StampoQueries;
import com.zenbetix.android.task.ProgramLoadTask;
import com.zenbetix.android.ui.helper.ActionBarHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the stored survey of one program (extra "program_id"): a text field or a list of choices
 * per question. The answers (question id -> text, or the chosen choice's id) are sent through
 * ProgramLoadTask once every required question has one.
 */
public class SurveyActivity extends StampoBaseActivity implements View.OnClickListener {
    private Survey survey;
    /**
     * Insertion order is kept, so submit checks questions in screen order and the toast names the
     * first blank required question as it appears on screen.
     */
    private final Map<SurveyQuestion, View> answerViews = new LinkedHashMap<SurveyQuestion, View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);

        ActionBarHelper.setupActionBar(this, getSupportActionBar(), 4, 4);
        ActionBarHelper.setActionBarTitle(getSupportActionBar().getCustomView(), R.string.title_survey);

        // Without a stored survey for the program there is nothing to answer.
        survey = StampoQueries.loadSurvey(this, getIntent().getLongExtra("program_id", -1L));
        // A missing survey skips loadQuestions entirely; a null result from either step ends the
        // activity. A missing extra looks up program id -1.
        List<SurveyQuestion> questions = survey == null ? null
                : StampoQueries.loadQuestions(this, survey.getId());
        if (questions == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.survey_name)).setText(survey.getName());
        LinearLayout container = (LinearLayout) findViewById(R.id.survey_questions);
        for (SurveyQuestion question : questions) {
            TextView questionView = new TextView(this);
            // Required questions get the survey_required_question format around their text, so the
            // label shows they are required.
            questionView.setText(question.isRequired()
                    ? getString(R.string.survey_required_question, question.getQuestion())
                    : question.getQuestion());
            container.addView(questionView);

            View answerView;
            // Free-text questions get an EditText; every other question gets a RadioGroup, which
            // answerOf reads as a checked choice.
            if (question.isFreetext()) {
                answerView = new EditText(this);
            } else {
                RadioGroup group = new RadioGroup(this);
                List<SurveyChoice> choices = StampoQueries.loadChoices(this, question.getId());
                // A null choice list leaves an empty group, whose answer is always null.
                if (choices != null) {
                    for (SurveyChoice choice : choices) {
                        RadioButton button = new RadioButton(this);
                        button.setText(choice.getAnswer());
                        // The choice id, not the visible label, is what gets submitted for this
                        // button.
                        button.setTag(choice.getId());
                        group.addView(button);
                    }
                }
                answerView = group;
            }
            container.addView(answerView);
            // Each question is tied to the view that answerOf will read on submit.
            answerViews.put(question, answerView);
        }

        findViewById(R.id.survey_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Keys are question ids as strings, for example question 7 answered "  yes " becomes "7"
        // -> "yes".
        Map<String, String> answers = new HashMap<String, String>();
        for (Map.Entry<SurveyQuestion, View> entry : answerViews.entrySet()) {
            SurveyQuestion question = entry.getKey();
            String answer = answerOf(entry.getValue());
            // Text that is only whitespace trims to empty and counts as unanswered; optional
            // questions without an answer are left out of the map.
            if (!TextUtils.isEmpty(answer)) {
                answers.put(String.valueOf(question.getId()), answer);
            } else if (question.isRequired()) {
                Toast.makeText(this, getString(R.string.survey_answer_required,
                        question.getQuestion()), Toast.LENGTH_LONG).show();
                // Nothing is sent until every required question has an answer; the check resumes
                // from the top on the next tap.
                return;
            }
        }

        // Runs on the shared thread pool, so it does not wait behind tasks queued on the serial
        // executor.
        new ProgramLoadTask(this, survey.getId(), answers)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The trimmed text of a free-text field, or the id of the checked choice (null if none).
     */
    private static String answerOf(View view) {
        if (view instanceof EditText) {
            return ((EditText) view).getText().toString().trim();
        }
        RadioGroup group = (RadioGroup) view;
        // When nothing is checked the id is -1, and findViewById returns null for it.
        View checked = group.findViewById(group.getCheckedRadioButtonId());
        // Uses the tag's string form, for example "12" for a choice whose id is 12.
        return checked == null ? null : String.valueOf(checked.getTag());
    }
}
