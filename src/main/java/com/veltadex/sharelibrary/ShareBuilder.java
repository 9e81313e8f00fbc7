/*
 * Wraps one ShareAction per builder: the chained setters fill it in and return the builder, and
 * share() attaches a callback and sends it. The static methods set up the SDK once and route
 * activity results back to it; those results complete shares that go through another screen.
 */
package com.veltadex.sharelibrary;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.veltadex.android.R;

/**
 * Builds one share to one platform through Umeng's ShareAction and tells its result in a toast.
 */
public class ShareBuilder {

    private final Activity activity;
    private final ShareAction action;

    private ShareBuilder(Activity activity) {
        this.activity = activity;
        // The action is tied to the activity passed to create, so a builder serves one share from
        // one screen.
        this.action = new ShareAction(activity);
    }

    /**
     * Sets up the share SDK for the whole app; called once from the application's onCreate.
     */
    public static void initPlatforms(Application application) {
        UMShareAPI.get(application);
    }

    public static ShareBuilder create(Activity activity) {
        return new ShareBuilder(activity);
    }

    /**
     * Hands the result of a platform's own share screen back to the SDK.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Without this call from the hosting activity's onActivityResult, shares completed in a
        // platform's own screen do not reach the callback set in share().
        UMShareAPI.get(activity).onActivityResult(requestCode, resultCode, data);
    }

    public ShareBuilder setPlatform(SHARE_MEDIA platform) {
        action.setPlatform(platform);
        return this;
    }

    public ShareBuilder withTitle(String title) {
        action.withTitle(title);
        return this;
    }

    public ShareBuilder withText(String text) {
        action.withText(text);
        return this;
    }

    public ShareBuilder withTargetUrl(String url) {
        action.withTargetUrl(url);
        return this;
    }

    public ShareBuilder withMedia(UMImage media) {
        action.withMedia(media);
        return this;
    }

    public void share() {
        // The callback is set right before sending, so success, error and cancel each end in
        // exactly one toast.
        action.setCallback(new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA media) {
                showResult(R.string.share_result_success);
            }

            @Override
            public void onError(SHARE_MEDIA media, Throwable t) {
                showResult(R.string.share_result_error);
            }

            @Override
            public void onCancel(SHARE_MEDIA media) {
                showResult(R.string.share_result_cancel);
            }
        }).share();
    }

    private void showResult(int textId) {
        // The toast uses the application context rather than the activity itself.
        Toast.makeText(activity.getApplicationContext(), textId, Toast.LENGTH_SHORT).show();
    }

}
