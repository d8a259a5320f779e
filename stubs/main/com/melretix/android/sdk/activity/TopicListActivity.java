/*
 * Stand-in for the help-desk SDK's TopicListActivity, its list of support topics (the SDK is not
 * served by the registries). It is a plain screen that says help is not available here.
 */
package com.melretix.android.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class TopicListActivity extends Activity {

    private static final String EXTRA_THEME = "com.melretix.android.sdk.THEME";

    public static void start(Context context, int themeResId) {
        Intent intent = new Intent(context, TopicListActivity.class);
        intent.putExtra(EXTRA_THEME, themeResId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int themeResId = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (themeResId != 0) {
            setTheme(themeResId);
        }
        super.onCreate(savedInstanceState);

        setTitle("Help");

        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setPadding(padding, padding, padding, padding);
        message.setTextSize(16);
        message.setText("Help is not available here.");
        setContentView(message);
    }
}
