/*
 * Runs third-party login for Sina, Weixin, QQ and Douban and reports the outcome as an Observable
 * of ThirdPartyAuth. The first three go through the Umeng share API in two steps, authorisation
 * then profile lookup, each feeding a PlatformAuth from PlatformAuthFactory. Douban uses its own
 * DoubanOAuth client in one step. The host Activity must forward onActivityResult through
 * handleActivityResult, or the SDK callbacks that drive these Observables never fire. A cancel at
 * any step completes the Observable without an item.
 */
package com.veltadex.android.server.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.model.ThirdPartyAuth;
import com.veltadex.android.server.oauth.auth.DoubanOAuth;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import rx.Observable;
import rx.Subscriber;

import java.util.Map;

public class OAuthManager {

    /**
     * Created on the first getInstance call and then kept for the process.
     */
    private static OAuthManager instance;

    private UMShareAPI shareApi;
    private DoubanOAuth doubanAuth;

    private OAuthManager(Context context) {
        shareApi = UMShareAPI.get(context);
        doubanAuth = DoubanOAuth.getInstance();
    }

    public static OAuthManager getInstance(@NonNull Context context) {
        if (instance == null) {
            // The application context is stored so the manager does not keep the calling Activity.
            // Later calls ignore their context argument.
            instance = new OAuthManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Every result goes to both clients in this order; which one acts on it is up to each client.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        shareApi.onActivityResult(requestCode, resultCode, data);
        doubanAuth.onActivityResult(requestCode, resultCode, data);
    }

    public Observable<ThirdPartyAuth> loginSina(Activity activity) {
        return login(activity, SHARE_MEDIA.SINA);
    }

    public Observable<ThirdPartyAuth> loginWeixin(Activity activity) {
        return login(activity, SHARE_MEDIA.WEIXIN);
    }

    public Observable<ThirdPartyAuth> loginQq(Activity activity) {
        return login(activity, SHARE_MEDIA.QQ);
    }

    /**
     * One step only: on success just parseVerifyInfo runs, so the auth holds only the verify
     * fields. Each subscription builds a new DoubanAuth and starts a new login.
     */
    public Observable<ThirdPartyAuth> loginDouban(final Activity activity) {
        return Observable.create(new Observable.OnSubscribe<ThirdPartyAuth>() {
            @Override
            public void call(final Subscriber<? super ThirdPartyAuth> subscriber) {
                final PlatformAuth platformAuth = PlatformAuthFactory.forMedia(SHARE_MEDIA.DOUBAN);
                if (platformAuth == null) {
                    subscriber.onError(new IllegalArgumentException("unsupported platform "
                            + SHARE_MEDIA.DOUBAN.name()));
                } else {
                    doubanAuth.login(activity, new DoubanOAuth.Callback() {

                        @Override
                        public void onSuccess(final Map<String, String> data) {
                            // 填充用户的登录授权信息
                            platformAuth.parseVerifyInfo(data);
                            // 发送第三方登录授权成功事件
                            subscriber.onNext(platformAuth.getAuth());
                            // 发送完成事件
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onError(Throwable error) {
                            DebugLog.error(OAuthManager.this, error.getLocalizedMessage(), error);
                            subscriber.onError(error);
                        }

                        @Override
                        public void onCancel() {
                            // A cancel ends the stream with no item, so subscribers see bare
                            // completion and must not expect a ThirdPartyAuth.
                            DebugLog.info(OAuthManager.this, "OAuth verify cancelled");
                            subscriber.onCompleted();
                        }

                    });
                }
            }
        });
    }

    /**
     * Shared by the Sina, Weixin and QQ logins. An unmapped media fails with
     * IllegalArgumentException at subscription. Otherwise a fresh PlatformAuth collects both
     * steps, so parseVerifyInfo runs before parsePlatformInfo on the same ThirdPartyAuth.
     */
    private Observable<ThirdPartyAuth> login(final Activity activity, final SHARE_MEDIA media) {
        return Observable.create(new Observable.OnSubscribe<ThirdPartyAuth>() {
            @Override
            public void call(final Subscriber<? super ThirdPartyAuth> subscriber) {
                final PlatformAuth platformAuth = PlatformAuthFactory.forMedia(media);
                if (platformAuth == null) {
                    subscriber.onError(new IllegalArgumentException("unsupported platform "
                            + media.name()));
                } else {
                    shareApi.doOauthVerify(activity, media, new UMAuthListener() {

                        @Override
                        public void onComplete(SHARE_MEDIA share_media, int i,
                                               Map<String, String> data) {
                            // 填充用户的登录授权信息
                            platformAuth.parseVerifyInfo(data);
                            // 授权完成后继续获取平台用户信息
                            shareApi.getPlatformInfo(activity, media, new UMAuthListener() {

                                @Override
                                public void onComplete(SHARE_MEDIA share_media, int i,
                                                       Map<String, String> data) {
                                    // 填充授权成功之后的三方平台用户信息
                                    platformAuth.parsePlatformInfo(data);
                                    // 发送第三方登录授权成功事件
                                    subscriber.onNext(platformAuth.getAuth());
                                    // 发送完成事件
                                    subscriber.onCompleted();
                                }

                                @Override
                                public void onError(SHARE_MEDIA share_media, int i, Throwable t) {
                                    // The int code is only logged; subscribers receive just the
                                    // Throwable.
                                    DebugLog.error(OAuthManager.this, i + " " + t.getLocalizedMessage(), t);
                                    subscriber.onError(t);
                                }

                                @Override
                                public void onCancel(SHARE_MEDIA share_media, int i) {
                                    DebugLog.info(OAuthManager.this, "OAuth verify cancelled with " + i);
                                    subscriber.onCompleted();
                                }

                            });
                        }

                        @Override
                        public void onError(SHARE_MEDIA share_media, int i, Throwable t) {
                            DebugLog.error(OAuthManager.this, i + " " + t.getLocalizedMessage(), t);
                            subscriber.onError(t);
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA share_media, int i) {
                            DebugLog.info(OAuthManager.this, "OAuth verify cancelled with " + i);
                            subscriber.onCompleted();
                        }

                    });
                }
            }
        });
    }

}
