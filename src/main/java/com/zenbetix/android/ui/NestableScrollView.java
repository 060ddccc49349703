/*
 * A vertical ScrollView that intercepts a touch only when ScrollView itself would and a gesture
 * detector judges the drag more vertical than horizontal, so mostly horizontal drags stay with the
 * child views.
 */
package com.zenbetix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A {@link ScrollView} that allows nested horizontal scrolling.
 */
public class NestableScrollView extends ScrollView {

	private GestureDetector gestureDetector;

	public NestableScrollView(Context context) {
		this(context, null);
	}

	public NestableScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NestableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(context, new HorizontalScrollListener());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
	    // Because of the short-circuit, the detector only sees events that ScrollView wants to
	    // intercept. For example, a drag of dx 30 and dy 10 makes onScroll return false, so the
	    // child keeps it.
	    return super.onInterceptTouchEvent(event) && gestureDetector.onTouchEvent(event);
	}

	private static class HorizontalScrollListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return Math.abs(distanceY) > Math.abs(distanceX);
		}
	}
}
