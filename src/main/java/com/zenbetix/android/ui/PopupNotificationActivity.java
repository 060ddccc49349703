/*
 * Shows a notification as a dialog-sized window that can appear over the lock screen, with title
 * and message taken from the intent extras. Back presses and touches outside are ignored, so only
 * the two buttons close it. The left button sends the task to the back. The right button cancels
 * the notification by its tag and id 0, then opens a place or a program detail screen depending on
 * purpose. On KitKat and below the keyguard is disabled in onCreate and re-enabled by either
 * button.
 */
package com.zenbetix.android.ui;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zenbetix.android.R;

@SuppressLint("NewApi")
public class PopupNotificationActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

    /**
     * Only created when SDK_INT is KitKat or lower, and onClick checks the same condition before
     * using it.
     */
    private KeyguardManager.KeyguardLock keyguardLock;
    private long itemId;
    private int purpose;
    private int referer;
    private String tag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_popup_notification);
        setFinishOnTouchOutside(false);

        Bundle bundle = getIntent().getExtras();

        // The values are pixels: for a 1080 px wide screen, 1080 * 0.8 + 0.5 truncates to 864
        // wide, and 864 * 0.8 + 0.5 truncates to 691 high.
        int dpWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.8 + 0.5);
        int dpHeight = (int) (dpWidth * 0.8 + 0.5);
        getWindow().setLayout(dpWidth, dpHeight);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardLock = keyguardManager.newKeyguardLock("keyguard");
            keyguardLock.disableKeyguard();
        }

        getSupportActionBar().hide();

        TextView title = (TextView) findViewById(R.id.title);
        TextView message = (TextView) findViewById(R.id.message);
        Button btnLeft = (Button) findViewById(R.id.left_button);
        Button btnRight = (Button) findViewById(R.id.right_button);

        title.setText(bundle.getString("title"));
        message.setText(bundle.getString("message"));

        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);

        // Absent extras read as defaults, so a missing purpose of 0 leads to the program detail
        // branch.
        itemId = bundle.getLong("id");
        purpose = bundle.getInt("purpose");
        referer = bundle.getInt("referer");
        tag = bundle.getString("tag");
    }

    @Override
    public void onAttachedToWindow() {
        // These flags let the window show over the lock screen, wake and keep the screen on, and
        // with dimAmount 1.0 the content behind is fully darkened.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 1.0f;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_button:
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                keyguardLock.reenableKeyguard();
            }
            moveTaskToBack(true);
            finish();
            break;
        case R.id.right_button:
            // Cancels the notification posted under this tag with id 0.
            NotificationManagerCompat.from(this).cancel(tag, 0);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                keyguardLock.reenableKeyguard();
            }
            // Posting defers the navigation until the click has been handled. A purpose of 1 opens
            // PlaceDetailActivity with "id"; any other value opens ProgramDetailActivity with
            // "card_id".
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (purpose == 1) {
                        Intent intent = new Intent(PopupNotificationActivity.this, PlaceDetailActivity.class);
                        intent.putExtra("id", itemId);
                        intent.putExtra("referer", referer);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(PopupNotificationActivity.this, ProgramDetailActivity.class);
                        intent.putExtra("card_id", itemId);
                        intent.putExtra("referer", referer);
                        startActivity(intent);
                        finish();
                    }
                }
            });
            break;
        }
    }
}
