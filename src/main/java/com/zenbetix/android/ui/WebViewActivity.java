/*
 * Shows the page named by the "url" extra in a full-screen WebView. The action bar title can come
 * from an optional "title_id" string resource. A timed analytics event runs while the screen is
 * visible, and a custom slide animation plays on back.
 */
package com.zenbetix.android.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.ui.helper.ActionBarHelper;

public class WebViewActivity extends StampoBaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        final Bundle args = getIntent().getExtras();
        if (args != null) {
            final String url = args.getString("url");
            // With no URL, the WebView stays blank.
            if (url != null) {
                webView.loadUrl(url);
            }
        }

        ActionBarHelper.setupActionBar(this, getSupportActionBar(), 4, 4);
        // The title is written into the action bar's custom view, so this comes after
        // setupActionBar.
        if (args != null && args.containsKey("title_id")) {
            ActionBarHelper.setActionBarTitle(getSupportActionBar().getCustomView(), args.getInt("title_id"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().logTimedEventStart("WebViewActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.getInstance().endTimedEvent("WebViewActivity");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set after super.onBackPressed() has finished the activity, so it
        // replaces the default exit animation.
        overridePendingTransition(R.anim.entrer_from_left, R.anim.exit_to_right);
    }
}
