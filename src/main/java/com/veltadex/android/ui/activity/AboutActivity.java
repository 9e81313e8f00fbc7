/*
 * Sets the toolbar title, fills the version label from BuildConfig.VERSION_NAME, and opens
 * RecommendAppActivity when the recommend row is tapped.
 */
package com.veltadex.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.BuildConfig;
import com.veltadex.android.R;

/**
 * The app's version, and the way to the recommended apps.
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookups below, which search it for the version and
        // recommend views.
        setContentView(R.layout.activity_about);
        setToolbarTitle("关于");

        TextView versionView = findView(R.id.about_version);
        versionView.setText("版本 " + BuildConfig.VERSION_NAME);
        findView(R.id.about_recommend_app).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                // Reports the tap to the GrowingIO agent first, then opens the recommended apps
                // screen from this activity.
                VdsAgent.onClick(this, v);
                startActivity(new Intent(AboutActivity.this, RecommendAppActivity.class));
            }
        });
    }

}
