/*
 * Hosts a UserInfoFragment in its container and passes activity results on to the OAuth manager,
 * so sign-in flows started from this screen get their results.
 */
package com.veltadex.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.veltadex.android.R;
import com.veltadex.android.server.oauth.OAuthManager;
import com.veltadex.android.ui.fragment.UserInfoFragment;

public class UserInfoActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        setFragmentContainerId(R.id.container);
        // Adds the fragment only on first creation, since after recreation the fragment manager
        // restores it and adding again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new UserInfoFragment())
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        OAuthManager.getInstance(this).handleActivityResult(requestCode, resultCode, data);
    }

}
