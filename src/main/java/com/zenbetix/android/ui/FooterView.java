/*
 * A list footer that inflates view_footer into itself and switches between two states. In the
 * loading state it shows the loading text with a visible spinner. In the load-more state it shows
 * the more-items text with the spinner hidden. Both methods look up the same two child views on
 * every call.
 */
package com.zenbetix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenbetix.android.R;

public class FooterView extends FrameLayout {
    public FooterView(Context context) {
      this(context, null);
    }

    public FooterView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
    }

    public FooterView(Context context, AttributeSet attrs, int defaultStyle) {
      super(context, attrs, defaultStyle);
      // The layout is inflated with attachToRoot false and then added explicitly, so it becomes
      // the single child of this frame.
      addView(LayoutInflater.from(context).inflate(R.layout.view_footer,
              this, false));
    }

    public void showLoading() {
      TextView tv = (TextView) findViewById(R.id.footer_text);
      ProgressBar pb = (ProgressBar) findViewById(R.id.footer_progress);
      tv.setText(R.string.loading);
      pb.setVisibility(View.VISIBLE);
    }

    public void showLoadMoreButton() {
      TextView tv = (TextView) findViewById(R.id.footer_text);
      ProgressBar pb = (ProgressBar) findViewById(R.id.footer_progress);
      tv.setText(R.string.more_items);
      // INVISIBLE rather than GONE keeps the spinner's space, so the text does not move when the
      // state changes.
      pb.setVisibility(View.INVISIBLE);
    }
}
