package com.veltadex.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.veltadex.android.R;
import com.veltadex.android.server.oauth.OAuthManager;
import com.veltadex.android.ui.fragment.LoginFragment;

/**
 * Hosts LoginFragment. VeltadexLoginFragment, RegisterFragment and ThirdPartyRegisterFragment
 * replace it in the same container, and back steps out of them again.
 */
public class LoginActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setFragmentContainerId(R.id.container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new LoginFragment())
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The provider logins are started with this activity, so their results arrive here.
        OAuthManager.getInstance(this).handleActivityResult(requestCode, resultCode, data);
    }

}
