/*
 * Shows four image buttons, one per problem type, and reports which one was tapped to the activity
 * through ProblemListener. onViewCreated makes this fragment the click and touch listener of each
 * button. onTouch dims an image while it is pressed, and onClick maps the button id to one of four
 * callbacks.
 */
package com.zenbetix.android.ui;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zenbetix.android.R;
import com.zenbetix.android.ui.helper.ActionBarHelper;

public class SupportProblemFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    private static final String TAG = SupportProblemFragment.class.getSimpleName();

    private ProblemListener listener;

    /**
     * The arguments Bundle is empty, and nothing is read back from it.
     */
    public static SupportProblemFragment newInstance() {
        Bundle bundle = new Bundle();
        SupportProblemFragment fragment = new SupportProblemFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public interface ProblemListener {
        public void onProblem1Selected();

        public void onProblem2Selected();

        public void onProblem3Selected();

        public void onProblem4Selected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_support_problem, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageButton problem1 = (ImageButton) view.findViewById(R.id.problem_1);
        ImageButton problem2 = (ImageButton) view.findViewById(R.id.problem_2);
        ImageButton problem3 = (ImageButton) view.findViewById(R.id.problem_3);
        ImageButton problem4 = (ImageButton) view.findViewById(R.id.problem_4);
        problem1.setOnClickListener(this);
        problem2.setOnClickListener(this);
        problem3.setOnClickListener(this);
        problem4.setOnClickListener(this);

        problem1.setOnTouchListener(this);
        problem2.setOnTouchListener(this);
        problem3.setOnTouchListener(this);
        problem4.setOnTouchListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Any exception from the cast is swallowed, so listener stays null when the activity
            // doesn't implement ProblemListener.
            listener = (ProblemListener) activity;
        } catch (Exception e) {
            //don't care
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ActionBarHelper.setupActionBar(getActivity(), ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar(), 4, 4);
        // Runs on every start, so the title is set again whenever the fragment comes back into
        // view.
        ActionBarHelper.setActionBarTitle(((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().getCustomView(), R.string.title_support_problem_selection);
    }

    @Override
    public void onClick(View view) {
        // Each of the four ids calls its own callback; a view with any other id does nothing.
        switch (view.getId()) {
            case R.id.problem_1:
                listener.onProblem1Selected();
                break;
            case R.id.problem_2:
                listener.onProblem2Selected();
                break;
            case R.id.problem_3:
                listener.onProblem3Selected();
                break;
            case R.id.problem_4:
                listener.onProblem4Selected();
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A press lays a translucent black filter over the button's drawable, dimming it until the
        // finger lifts.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ((ImageButton) view).getDrawable().setColorFilter(0x66000000, PorterDuff.Mode.SRC_ATOP);
                // Invalidating redraws the button so the filter shows at once.
                view.invalidate();
                break;
            // The release or a cancel removes the dimming.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ImageButton selected = (ImageButton) view;
                selected.getDrawable().clearColorFilter();
                selected.invalidate();
        }
        // Returning false leaves the event unconsumed, so the button's own handling still runs and
        // the tap reaches onClick.
        return false;
    }
}
